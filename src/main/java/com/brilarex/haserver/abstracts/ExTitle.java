/*
 * Builds a title bar as a one-row table: a stretching label in column 0, followed by up to two
 * optional icon buttons. genLayout creates the row once at construction and records the buttons in
 * tvArr, slot 0 for the "left" button and slot 1 for the "right" one, so setShowBtn can later hide
 * or show them. Both buttons sit after the label, so they appear on its right side in that order.
 */
package com.brilarex.haserver.abstracts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilarex.haserver.utils.ResolutionHandler;
import com.brilarex.haserver.utils.Theme;

public class ExTitle extends TableLayout {
    private Context c;

    public ExTitle(Context context, String title) {
        super(context);
        c = context;
        // Passing 0 and null means no buttons are added, so both tvArr slots stay null.
        genLayout(title, 0, null, 0, null);
    }

    public ExTitle(Context context, String title, int leftIcon, View.OnClickListener leftOCL, int rightIcon, View.OnClickListener rightOCL) {
        super(context);
        c = context;
        genLayout(title, leftIcon, leftOCL, rightIcon, rightOCL);
    }

    /**
     * These copy the ExIconButton codes when the class is initialized, so callers can name icons
     * through ExTitle.
     */
    public static int
            BTN_CROSS = ExIconButton.BTN_CROSS,
            BTN_ADD = ExIconButton.BTN_ADD,
            BTN_SEARCH = ExIconButton.BTN_SEARCH,
            BTN_PLAY = ExIconButton.BTN_PLAY,
            BTN_POWER = ExIconButton.BTN_POWER,
            BTN_CLOCK = ExIconButton.BTN_CLOCK;
    private ExLabel el;
    private TextView tvArr[];

    private void genLayout(String title, int leftIcon, View.OnClickListener leftOCL, int rightIcon, View.OnClickListener rightOCL) {
        tvArr = new TextView[2];
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setBackgroundColor(Theme.titleBgColor);
        // Column 0 is the label, so it takes all spare width and pushes the buttons to the end of
        // the row.
        setColumnStretchable(0, true);
        TableRow tr = new TableRow(c);
        TableRow.LayoutParams trParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        el = new ExLabel(c, title);
        el.setColor(Color.WHITE, Color.TRANSPARENT);
        tr.addView(el, trParams);
        // A button is added only when both an icon code and a listener are given; otherwise its
        // slot stays null.
        if (leftIcon != 0 && leftOCL != null) {
            ExIconButton ib = new ExIconButton(c, leftIcon, leftOCL);
            ib.setColor(Color.WHITE, Color.TRANSPARENT);
            ib.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
            tr.addView(ib);
            tvArr[0] = ib;
        }
        if (rightIcon != 0 && rightOCL != null) {
            ExIconButton ib = new ExIconButton(c, rightIcon, rightOCL);
            // With both buttons present, the padding between them is halved on each side: with
            // width padding W the left button gets W/2 on its right and the right button W/2 on
            // its left, so the gap between them is W.
            if (tvArr[0] != null) tvArr[0].setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW() / 2, ResolutionHandler.getPaddingH());
            ib.setPadding(ResolutionHandler.getPaddingW() / 2, ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
            ib.setColor(Color.WHITE, Color.TRANSPARENT);
            tr.addView(ib);
            tvArr[1] = ib;
        }
        addView(tr);
        setLayoutParams(params);
    }

    /**
     * Recolors only the label; the buttons and the bar's own background keep their colors.
     */
    public void setColor(int fontcolor, int bgcolor) {
        el.setColor(fontcolor, bgcolor);
    }

    public void setShowBtn(int index, boolean b) {
        try {
            if (tvArr[index] != null) {
                // INVISIBLE keeps the button's space in the row, so the label does not widen; an
                // index outside 0 and 1 is caught and printed, and an empty slot is ignored.
                tvArr[index].setVisibility(b ? VISIBLE : INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
