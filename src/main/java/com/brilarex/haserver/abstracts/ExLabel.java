/*
 * Provides a full-width text label that can be switched between off, on and disabled looks, and
 * can carry string key-value data for callers. The six-entry color table holds text and background
 * colors for each look, and setOn and setEnable pick the pair to apply. setOn changes nothing
 * while the label is disabled, and re-enabling restores whichever on or off state was last set.
 */
package com.brilarex.haserver.abstracts;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarex.haserver.Main;
import com.brilarex.haserver.utils.ResolutionHandler;
import com.brilarex.haserver.utils.Theme;

import org.json.JSONObject;

public class ExLabel extends TextView {
    private boolean isOn = false, isEnable = true;
    private JSONObject dataObj = new JSONObject();
    /**
     * Index pairs: 0 and 1 are off text and background, 2 and 3 are on, 4 and 5 are disabled.
     */
    private int color[] = {Theme.titleBgColor, Theme.contentBgColor, Color.WHITE, Theme.btnBlueColor, Theme.btnGrayColor, Theme.btnOnPressBgColor};

    public ExLabel(Context c, String s) {
        super(c);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setText(s);
        setTypeface(Main.defaultFont);
        setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
        setTextSize(ResolutionHandler.fontsize_default);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Applies the off colors so a new label starts in the off look.
        setOn(false);
    }

    public void setData(String s, String val) {
        try {
            dataObj.put(s, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key returns an empty string after printing the exception.
     */
    public String getData(String s) {
        try {
            return dataObj.getString(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only the off colors change, yet they are applied at once, even if the label is currently on
     * or disabled.
     */
    public void setColor(int fontcolor, int bgcolor) {
        color[0] = fontcolor;
        color[1] = bgcolor;
        setTextColor(color[0]);
        setBackgroundColor(color[1]);
    }

    public void setOn(boolean b) {
        // While disabled the call is ignored entirely, so isOn keeps its earlier value.
        if (isEnable) {
            isOn = b;
            if (b) {
                setTextColor(color[2]);
                setBackgroundColor(color[3]);
            } else {
                setTextColor(color[0]);
                setBackgroundColor(color[1]);
            }
        }
    }

    public void setEnable(boolean b) {
        isEnable = b;
        if (b) {
            // Reapplies the last on or off state, since disabling had overwritten the colors.
            setOn(isOn());
        } else {
            setTextColor(color[4]);
            setBackgroundColor(color[5]);
        }
    }

    public boolean isOn() {
        return isOn;
    }

    public boolean isEnable() {
        return isEnable;
    }
}
