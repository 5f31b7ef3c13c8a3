package com.AltaRel.widget.attr;

/**
 * Attribute set read by com.AltaRel.bt.view.Switch: Android is the text appearance attributes in
 * ascending id order (0 textSize, 1 typeface, 2 textStyle, 3 textColor).
 */
public final class ThemeStyleables {
    /**
     * Keep the ids in ascending order: obtainStyledAttributes expects sorted ids, and Switch reads
     * by these indices.
     */
    public static final int[] Android = {
        android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
        android.R.attr.textColor
    };

    private ThemeStyleables() {
    }
}
