/*
 * Holds the app's ARGB colors for buttons, list items, content, title bar and spinner backgrounds
 * as public static ints other code reads and may change.
 */
package com.brilarex.haserver.utils;

public class Theme {

    public static int btnBlueColor = 0xbb4594da;
    public static int btnRedColor = 0xffdd0000;
    public static int btnGrayColor = 0xff666666;
    public static int btnWithIconColor = 0xff666666;  //item button text color
    public static int btnOnPressBgColor = 0xffcccccc;

    public static int contentBgColor = 0xffeeeeee;

    public static int listItemBgColor = 0xffeeeeee;
    public static int listItemOnPressBgColor = 0xff99ccff;
    public static int listLineColor = 0xffaaaaaa;

    public static int titleBgColor = 0xff454545;

    public static int spinnerBgColor = 0xffeeeeee;

}
