/*
 * Builds the settings list screen and switches between the list and a content frame in which the
 * host shows one setting fragment at a time. A click on an entry maps its view id to a fragment
 * tag and a title, hides the list, shows the frame and asks fragmentHost for that fragment.
 * onRollBack reverses these steps, and onPause runs it, so leaving the screen returns it to the
 * list. The tone switch stores its state in the "tone" preferences and sends a ToneCommand, and a
 * configuration flag decides whether the saving-power entry or the wake-up entry appears.
 */
package com.AltaRel.app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.command.ToneCommand;
import com.AltaRel.bt.view.Switch;
import com.AltaRel.config.AppConfig;

/**
 * This is the list of all settings.
 */
public class SettingListFragment extends BaseControlFragment implements OnClickListener {
    private RelativeLayout testingLayout;
    private RelativeLayout savingPowerLayout;
    private RelativeLayout wakeUpLayout;
    private FrameLayout contentFrame;
    private LinearLayout listLayout;
    /**
     * Number of title taps needed to reveal the testing entry, read from an integer resource in
     * onCreateView.
     */
    private int testModelHelperCount;
    /**
     * Starts at 1 and only grows, so with a needed count of 5 the fifth tap reveals the entry, and
     * with a count of 1 or less the first tap does.
     */
    private int titleTapCount = 1;
    private TextView savingPowerDivider;
    private SharedPreferences preferences;

    /**
     * Setup the title tap listener.
     * 
     * @param parent The parent view.
     */
    private void setupTitleTapListener(View parent) {
        TextView title = (TextView) parent.findViewById(R.id.title);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (testingLayout != null) {
                    // Below the count, each tap keeps the entry hidden and advances the counter.
                    // Nothing here resets the counter, so if initViews hides the entry again on
                    // the same instance, one tap brings it back.
                    if (titleTapCount >= testModelHelperCount) {
                        testingLayout.setVisibility(View.VISIBLE);
                    } else {
                        testingLayout.setVisibility(View.GONE);
                        ++titleTapCount;
                    }
                }
            }
        });
    }

    /**
     * Init child views.
     * 
     * @param parent The parent view.
     */
    private void initViews(View parent) {
        contentFrame = (FrameLayout) parent.findViewById(R.id.setting_content);
        listLayout = (LinearLayout) parent.findViewById(R.id.setting_list_layout);
        RelativeLayout sleepModeLayout = (RelativeLayout) parent
                .findViewById(R.id.layout_sleep_mode);
        sleepModeLayout.setOnClickListener(this);

        RelativeLayout specificationLayout = (RelativeLayout) parent
                .findViewById(R.id.layout_specification);
        specificationLayout.setOnClickListener(this);

        testingLayout = (RelativeLayout) parent.findViewById(R.id.layout_testing);
        testingLayout.setOnClickListener(this);
        // Hidden until the title has been tapped enough times.
        testingLayout.setVisibility(View.GONE);

        savingPowerLayout = (RelativeLayout) parent.findViewById(R.id.layout_saving_power);
        savingPowerLayout.setOnClickListener(this);
        savingPowerDivider = (TextView) parent.findViewById(R.id.saving_power_divide);
        wakeUpLayout = (RelativeLayout) parent.findViewById(R.id.layout_wakeup_mode);
        wakeUpLayout.setOnClickListener(this);

        Switch toneTurn = (Switch) parent.findViewById(R.id.tone_turn);
        // The stored state is applied before the listener is attached, so restoring it neither
        // rewrites the preference nor sends a ToneCommand; the default is on.
        toneTurn.setChecked(preferences.getBoolean("on", true));
        toneTurn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("on", isChecked);
                // commit writes synchronously, so the preference is saved before the command is
                // sent.
                edit.commit();
                
                connection.send(new ToneCommand(isChecked ? (byte) 0x01 : (byte) 0x00));
            }
        });

        // Needs savingPowerLayout, savingPowerDivider and wakeUpLayout, so it must run after they
        // are looked up above.
        updatePowerEntries();

        TextView tvVersion = (TextView) parent.findViewById(R.id.version_tv);
        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.current_version) + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.third_fragment_setting_list, container, false);
        testModelHelperCount = getResources().getInteger(R.integer.test_model_helper_count);
        // Must be set before initViews, which reads it to restore the tone switch.
        preferences = getActivity().getSharedPreferences("tone", Context.MODE_PRIVATE);
        bindViews(parent, R.string.title_settings, false, true);
        initViews(parent);
        setupTitleTapListener(parent);
        return parent;
    }

    @Override
    protected boolean onRollBack() {
        contentFrame.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        updateTitle(R.string.title_settings, false);

        fragmentHost.removeSettingFragment();
        return true;
    }

    /**
     * Shows either the saving power entry or the wake up entry, depending on the configuration.
     */
    public void updatePowerEntries() {
        // Exactly one of the two entries is visible, and the divider follows the saving-power
        // entry.
        if (AppConfig.savingPowerSupported) {
            savingPowerLayout.setVisibility(View.VISIBLE);
            savingPowerDivider.setVisibility(View.VISIBLE);
            wakeUpLayout.setVisibility(View.GONE);
        } else {
            savingPowerDivider.setVisibility(View.GONE);
            savingPowerLayout.setVisibility(View.GONE);
            wakeUpLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed leave tag null, so such a click changes nothing and the -1 title is never
        // used.
        String tag = null;
        int title = -1;
        switch (view.getId()) {
        case R.id.layout_specification:
            tag = "tag.specification.view";
            title = R.string.title_specification;
            break;
        case R.id.layout_wakeup_mode:
            tag = "tag.wake.up.view";
            title = R.string.label_wake_up_mode_text;
            break;
        case R.id.layout_sleep_mode:
            tag = "tag.setting.sleepmode";
            title = R.string.label_sleep_mode_text;
            break;
        case R.id.layout_saving_power:
            tag = "tag.saving.power.view";
            title = R.string.label_saving_power_mode_text;
            break;
        case R.id.layout_testing:
            tag = "tag.testing.view";
            title = R.string.title_device_list;
            break;
        default:
            break;
        }
        if (tag != null) {
            listLayout.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);

            fragmentHost.showSettingFragment(tag, 1,
                    false);
            // Passes true for the opened entry, while onRollBack restores the list title with
            // false.
            updateTitle(title, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        fragmentHost.hideFloatingFragments();
        // Before pausing, hides any floating fragments, then returns the screen to the list and
        // removes the shown setting fragment.
        onRollBack();
        super.onPause();
    }
}
