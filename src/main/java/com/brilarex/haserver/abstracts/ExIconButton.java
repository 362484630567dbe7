/*
 * Builds a clickable TextView that draws one icon by setting a glyph string in a shared icon
 * typeface. The typeface is loaded from the app's assets the first time any button is created and
 * kept in Main.iconFont for reuse. Callers pick the glyph with one of the BTN constants, which
 * setIcon maps to the text shown.
 */
package com.brilarex.haserver.abstracts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brilarex.haserver.Main;
import com.brilarex.haserver.utils.ResolutionHandler;

public class ExIconButton extends TextView {
    private Context c;

    public ExIconButton(Context context, int iconType, View.OnClickListener onClickListener) {
        super(context);
        c = context;
        // Loads the asset only once per process; later buttons reuse the cached typeface.
        if (Main.iconFont == null) {
            Main.iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        }
        setTypeface(Main.iconFont);
        setIcon(iconType);
        setGravity(Gravity.CENTER);
        setTextSize(ResolutionHandler.fontsize_mid);
        // The vertical padding value is used on all four sides; ExTitle overrides this with its
        // own padding.
        setPadding(ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingH());
        setOnClickListener(onClickListener);
    }

    public static int
            BTN_CROSS = 1,
            BTN_ADD = 2,
            BTN_SEARCH = 3,
            BTN_PLAY = 4,
            BTN_POWER = 5,
            BTN_CLOCK = 6,
            BTN_CONFIG = 7,
            BTN_CUBES = 8,
            BTN_COPY = 9,
            BTN_TICK = 10,
            BTN_PAUSE = 11,
            BTN_SHOPPING_CART = 12,
            BTN_SIGN_OUT = 13;

    /**
     * Each constant selects a fixed string drawn in the icon font, while BTN_POWER shows the word
     * "Power"; an unknown code leaves the current text unchanged.
     */
    public void setIcon(int icon) {
        if (icon == BTN_CROSS) {
            setText("");
        } else if (icon == BTN_ADD) {
            setText("");
        } else if (icon == BTN_SEARCH) {
            setText("");
        } else if (icon == BTN_PLAY) {
            setText("");
        } else if (icon == BTN_POWER) {
            setText("Power");
        } else if (icon == BTN_CLOCK) {
            setText("");
        } else if (icon == BTN_CONFIG) {
            setText("");
        } else if (icon == BTN_CUBES) {
            setText("");
        } else if (icon == BTN_COPY) {
            setText("");
        } else if (icon == BTN_TICK) {
            setText("");
        } else if (icon == BTN_PAUSE) {
            setText("");
        } else if (icon == BTN_SHOPPING_CART) {
            setText("");
        } else if (icon == BTN_SIGN_OUT) {
            setText("");
        }
    }

    public void setColor(int fontcolor, int bgcolor) {
        setTextColor(fontcolor);
        setBackgroundColor(bgcolor);
    }
}
