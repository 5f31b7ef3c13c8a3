/*
 * Shows five effect tabs, each a layout holding an icon and a label, and keeps one of them
 * selected. A click, the first activity creation and the COLOR_BLOCK_VISIBLE_ACTION broadcast all
 * go through selectEffect. selectEffect restyles every tab, stores the index in selectedMode and
 * asks fragmentHost to switch to the child fragment whose tag sits at that index. When this
 * fragment is hidden or shown, the change is forwarded to the selected child. Back navigation
 * shows the fragment tagged tag.control.
 */
package com.AltaRel.app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.AltaRel.application.R;
import com.AltaRel.config.AppConfig;

public class EffectFragment extends BaseControlFragment implements OnClickListener {

    /**
     * Mode values are array indices from 0 to 4 into effectLayouts, normalIcons, pressedIcons and
     * effectTags, so the order of all four arrays must match these constants.
     */
    private final int MODE_FLICKER = 0;
    private final int MODE_PULSATION = 1;
    private final int MODE_RAINBOW = 2;
    private final int MODE_SPECTRUM = 3;
    private final int MODE_BOUGIE = 4;

    /**
     * Index of the tab last switched to; onHiddenChanged reads it to find the child fragment to
     * forward to.
     */
    private int selectedMode = MODE_FLICKER;

    /**
     * Filled by initViews; selectEffect dereferences every slot, so it must not run before
     * initViews has bound all five.
     */
    private LinearLayout[] effectLayouts = new LinearLayout[5];

    /**
     * Entry 3 (MODE_SPECTRUM) uses the gradient icons, matching the gradient tag at the same index
     * in effectTags.
     */
    private int[] normalIcons = { R.drawable.third_icon_flicker_default, R.drawable.third_icon_pulsation_default,
            R.drawable.third_icon_rainbow_default, R.drawable.third_icon_gradient_default,
            R.drawable.third_icon_bougie_default };

    private int[] pressedIcons = { R.drawable.third_icon_flicker_pressed, R.drawable.third_icon_pulsation_pressed,
            R.drawable.third_icon_rainbow_pressed, R.drawable.third_icon_gradient_pressed,
            R.drawable.third_icon_bougie_pressed };

    private TextView titleText;

    /**
     * Child fragment tags in mode order; selectEffect passes the selected one to fragmentHost.
     */
    private String[] effectTags = { "tag.effect.flicker", "tag.effect.pulsation", "tag.effect.rainbow",
            "tag.effect.gradient", "tag.effect.bougie" };

    private void initViews(View contentView) {
        bindViews(contentView, R.string.title_effect, false, true);

        effectLayouts[MODE_FLICKER] = (LinearLayout) contentView.findViewById(R.id.layout_flicker);
        effectLayouts[MODE_FLICKER].setOnClickListener(this);

        effectLayouts[MODE_PULSATION] = (LinearLayout) contentView.findViewById(R.id.layout_pulsation);
        effectLayouts[MODE_PULSATION].setOnClickListener(this);

        effectLayouts[MODE_RAINBOW] = (LinearLayout) contentView.findViewById(R.id.layout_rainbow);
        effectLayouts[MODE_RAINBOW].setOnClickListener(this);

        effectLayouts[MODE_SPECTRUM] = (LinearLayout) contentView.findViewById(R.id.layout_spectrum);
        effectLayouts[MODE_SPECTRUM].setOnClickListener(this);

        effectLayouts[MODE_BOUGIE] = (LinearLayout) contentView.findViewById(R.id.layout_bougie);
        effectLayouts[MODE_BOUGIE].setOnClickListener(this);

        // The flicker label doubles as the title that selectEffect rewrites on each selection.
        titleText = (TextView) contentView.findViewById(R.id.text_flicker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.third_fragment_effect, container, false);

        initViews(view);

        // Registered on every view creation and unregistered in onDestroy(); the two must stay paired or
        // the receiver leaks or unregistering throws.
        getActivity().registerReceiver(colorBlockReceiver, new IntentFilter("COLOR_BLOCK_VISIBLE_ACTION"));

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the selected child is told of the change; the other effect children are not.
        Fragment fragment = fragmentHost.findFragment(effectTags[selectedMode]);
        if (fragment != null) {
            fragment.onHiddenChanged(hidden);
        }
    }

    private void selectEffect(int index) {
        // Every tab is restyled, not just the old and new ones, so no earlier state carries over.
        // For example, selecting index 2 gives layout 2 its pressed icon and the selected text
        // color, and resets the other four to their normal icons and the default color.
        for (int i = 0; i < effectLayouts.length; i++) {
            for (int j = 0; j < effectLayouts[i].getChildCount(); j++) {
                if (effectLayouts[i].getChildAt(j) instanceof ImageView) {
                    if (i == index) {
                        // On smart box devices the flicker slot is shown as the fantasy effect
                        if (AppConfig.smartBoxEnabled && index == MODE_FLICKER) {
                            ((ImageView) effectLayouts[i].getChildAt(j))
                                    .setBackgroundResource(R.drawable.third_icon_flicker_default_smart_box3);

                            titleText.setText(R.string.text_title_fantasy);
                        } else {
                            ((ImageView) effectLayouts[i].getChildAt(j)).setBackgroundResource(pressedIcons[i]);

                            titleText.setText(R.string.text_title_flicker);
                        }
                    } else {
                        ((ImageView) effectLayouts[i].getChildAt(j)).setBackgroundResource(normalIcons[i]);
                    }
                }

                // Label children only change color; their text stays as laid out.
                if (effectLayouts[i].getChildAt(j) instanceof TextView) {
                    if (i == index) {
                        ((TextView) effectLayouts[i].getChildAt(j)).setTextColor(getResources()
                                .getColor(R.color.color_tab_title_selected));
                    } else {
                        ((TextView) effectLayouts[i].getChildAt(j)).setTextColor(getResources()
                                .getColor(R.color.color_tab_title_defalut));
                    }
                }
            }
        }

        // Set after restyling and before switching, so the tag passed below is the new one.
        selectedMode = index;

        fragmentHost.switchChildFragment(effectTags[selectedMode], 1, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists, so the first tab is styled and its child fragment shown
        // before any click.
        selectEffect(MODE_FLICKER);
    }

    @Override
    protected boolean onRollBack() {
        fragmentHost.showFragment("tag.control", 1, false);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view fall through with no change.
        switch (view.getId()) {
        case R.id.layout_flicker:
            selectEffect(MODE_FLICKER);
            break;
        case R.id.layout_pulsation:
            selectEffect(MODE_PULSATION);
            break;
        case R.id.layout_rainbow:
            selectEffect(MODE_RAINBOW);
            break;
        case R.id.layout_spectrum:
            selectEffect(MODE_SPECTRUM);
            break;
        case R.id.layout_bougie:
            selectEffect(MODE_BOUGIE);
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreateView.
        getActivity().unregisterReceiver(colorBlockReceiver);
    }

    /**
     * Each time the broadcast arrives while registered, the selection returns to flicker and its
     * child fragment is switched in.
     */
    private BroadcastReceiver colorBlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("COLOR_BLOCK_VISIBLE_ACTION".equals(action)) {
                selectEffect(MODE_FLICKER);
            }
        }
    };
}
