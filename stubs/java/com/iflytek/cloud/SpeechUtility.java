/*
 * Stand-in for the cloud speech SDK (com.iflytek.cloud), which is not served by any package
 * registry and needs its cloud service: the SDK set-up, which only keeps the app id.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private String params;

    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility();
        utility.params = params;
        return utility;
    }
}
