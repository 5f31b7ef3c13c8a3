/*
 * Controls a lamp's on/off state and brightness from a switch button and a bar whose progress is
 * read as 0 to 100. Moving the bar maps its progress through brightnessSteps to a level and scales
 * it to one byte. It then adds a phase, marks the lamp on and sends a BrightnessCommand. Pressing
 * the switch flips isOn, restyles the button, resets the sleep switch through SleepModeFragment
 * and sends a SwitchCommand.
 */
package com.AltaRel.app.bluetooth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.command.BrightnessCommand;
import com.AltaRel.bt.protocol.command.SwitchCommand;

public class LampControlFragment extends BaseControlFragment implements OnClickListener, OnSeekBarChangeListener {

    private SeekBar brightnessBar;
    /**
     * Tracks the switch state locally; it starts off and turns on whenever the bar moves.
     */
    private boolean isOn = false;

    private Button switchButton;

    /**
     * 81 rising levels from 128 to 4096; progress 0 to 100 picks an index from 0 to 80.
     */
    private final int[] brightnessSteps = { 128, 134, 140, 146, 153, 160, 167, 175, 183, 192, 201, 210, 220, 230, 241,
            252, 264, 276, 289, 303, 317, 332, 348, 364, 381, 399, 418, 438, 459, 481, 504, 528, 553, 579, 606, 634,
            664, 695, 727, 761, 796, 833, 872, 912, 954, 998, 1044, 1092, 1142, 1194, 1248, 1304, 1362, 1423, 1486,
            1552, 1620, 1691, 1765, 1841, 1920, 2002, 2087, 2175, 2266, 2360, 2457, 2557, 2660, 2767, 2877, 2990, 3106,
            3225, 3348, 3474, 3603, 3735, 3870, 4008, 4096 };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.third_fragment_lamp_control, container, false);

        bindViews(view, R.string.title_control, false, true);
        initViews(view);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.light_swtich:
            toggleSwitch();
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress maps to a phase of 0 to 360 and an index of 0 to 80. For example, progress 100
        // gives index 80, level 4096 and phase 360, sent as bytes 1 and 104. Progress 0 gives
        // level 128, sent as 7. Progress must stay within 0 to 100, or the index passes the last
        // entry.
        int phase = progress * 360 / 100;
        int index = (brightnessSteps.length - 1) * progress / 100;
        int brightness = brightnessSteps[index];

        // Any bar movement counts as switching on, so the button shows the on style without a
        // SwitchCommand being sent.
        isOn = true;
        updateSwitchBackground();

        // Brightness is scaled to one byte, so 4096 is sent as 255 and 796 as 49; the phase goes
        // high byte first.
        connection.send(new BrightnessCommand((byte) 11, (byte) (brightness * 255 / 4096),
                (byte) (phase >> 8), (byte) (phase & 0xFF), (byte) 0x0));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void initViews(View contentView) {
        brightnessBar = (SeekBar) contentView.findViewById(R.id.seekBar);
        brightnessBar.setOnSeekBarChangeListener(this);

        switchButton = (Button) contentView.findViewById(R.id.light_swtich);
        switchButton.setOnClickListener(this);
    }

    private void toggleSwitch() {
        if (isOn) {
            isOn = false;
        } else {
            isOn = true;
        }

        updateSwitchBackground();

        // Resets the sleep switch through SleepModeFragment before the command goes out.
        SleepModeFragment.resetSleepSwitch(fragmentHost);

        // On is sent as 0 and off as 1.
        connection.send(new SwitchCommand((byte) 14, (byte) (isOn ? 0 : 1)));
    }

    private void updateSwitchBackground() {
        if (isOn) {
            switchButton.setBackgroundResource(R.drawable.second_light_control_switch_on_selector);
        } else {
            switchButton.setBackgroundResource(R.drawable.second_light_control_switch_selector);
        }
    }
}
