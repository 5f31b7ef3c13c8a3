/*
 * Shows a power-saving switch and a down-time setting, and sends both to the connected device as
 * DurationCommand messages. When the switch changes, it sends the new on/off state together with
 * the current minutes. The time row opens a SleepTimeDialog. When the dialog closes with a choice,
 * the minutes change, the highlighted label is redrawn and, only if the switch is on, the command
 * is sent again with the new value. downTimeMinutes is the state shared by the switch listener,
 * the dialog listener and the label.
 */
package com.AltaRel.app.bluetooth;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.command.DurationCommand;
import com.AltaRel.bt.view.SleepTimeDialog;
import com.AltaRel.bt.view.Switch;

/**
 * Saving power fragment.
 */
public class SavingPowerFragment extends BaseControlFragment implements OnClickListener {
    private Switch powerSaveSwitch;
    private TextView downTimeText;
    private RelativeLayout downTimeLayout;
    /**
     * Choices offered by the dialog, indexed by its selected index. Each one fits in a signed
     * byte, so the (byte) casts below keep the value; for example, 90 stays 90.
     */
    private final int[] downTimeOptions = { 10, 20, 30, 60, 90 };
    /**
     * Minutes that are shown and sent until the dialog picks another value; it starts at 30, which
     * is one of the listed options.
     */
    private int downTimeMinutes = 30;
    protected SleepTimeDialog downTimeDialog = null;

    /**
     * Update the down time
     */
    private void updateDownTimeText() {
        if (downTimeText != null) {
            String suffix = getActivity().getResources().getString(R.string.label_saving_power_time_suffix);
            String downTime = String.format(suffix, downTimeMinutes);

            SpannableStringBuilder strBuilder = new SpannableStringBuilder(downTime);
            // The span starts where the placeholder sits in the unformatted suffix and covers two
            // characters. It lands on the number only while nothing before the placeholder changes
            // length, and every option has two digits; for example, a suffix that begins with the
            // placeholder formats 30 into positions 0 to 2.
            int index = suffix.indexOf("%");
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(
                    R.color.pulsation_color_yellow));
            strBuilder.setSpan(colorSpan, index, index + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
            strBuilder.setSpan(boldSpan, index, index + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            downTimeText.setText(strBuilder);
        }
    }

    /**
     * Init the child views of the fragment.
     * 
     * @param parent The parent view.
     */
    private void initViews(View parent) {
        downTimeLayout = (RelativeLayout) parent.findViewById(R.id.layout_down_time);
        downTimeLayout.setOnClickListener(this);

        powerSaveSwitch = (Switch) parent.findViewById(R.id.turn);
        powerSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sends the new switch state with the minutes current at that moment; the first
                // argument is always 20, here and in the dialog listener.
                connection.send(new DurationCommand((byte) 20,
                        (isChecked ? (byte) 0x01 : (byte) 0x00), (byte) downTimeMinutes));
            }
        });

        downTimeText = (TextView) parent.findViewById(R.id.text_down_time);
        // Runs after downTimeText has been found, so the label shows the default 30 minutes as
        // soon as the view is built.
        updateDownTimeText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.third_fragment_saving_power_mode, container, false);
        initViews(parent);
        return parent;
    }

    @Override
    protected boolean onRollBack() {
        fragmentHost.showSettingFragment("tag.setting.list", 1, false);
        return true;
    }

    public void showDownTimeDialog() {
        try {
            if (downTimeDialog != null && downTimeDialog.isShowing()) {
                return;
            }
            downTimeDialog = new SleepTimeDialog(getActivity());
            downTimeDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    final int selectedIndex = downTimeDialog.getSelectedIndex();
                    // -1 means nothing was selected, and an index past the array is ignored too;
                    // in both cases the minutes, the label and the device keep their old values.
                    if (selectedIndex != -1 && selectedIndex < downTimeOptions.length) {
                        downTimeMinutes = downTimeOptions[selectedIndex];
                        updateDownTimeText();
                        // With the switch off, only the label changes; the new minutes reach the
                        // device the next time the switch is turned on.
                        if (powerSaveSwitch.isChecked()) {
                            connection.send(new DurationCommand(
                                    (byte) 20, (byte) 0x01,
                                    (byte) downTimeMinutes));
                        }
                    }
                }
            });
            downTimeDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_down_time:
                showDownTimeDialog();
                break;
        }
    }
}
