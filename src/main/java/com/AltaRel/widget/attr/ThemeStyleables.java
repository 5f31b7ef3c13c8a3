package com.AltaRel.widget.attr;

import com.AltaRel.application.R;

/**
 * Attribute sets read by com.AltaRel.bt.view.Switch: Switch is the app's own 12 attributes
 * (res/values/attrs.xml, indices 0 offDrawable .. 11 track), Android the text appearance
 * attributes in ascending id order (0 textSize, 1 typeface, 2 textStyle, 3 textColor).
 */
public final class ThemeStyleables {
    public static final int[] Switch = R.styleable.Switch;

    public static final int[] Android = {
        android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
        android.R.attr.textColor
    };

    private ThemeStyleables() {
    }
}
