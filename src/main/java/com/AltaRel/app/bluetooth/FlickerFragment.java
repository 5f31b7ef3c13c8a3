/*
 * Drives a flicker effect from a speed bar and a color bar. It sends a DeviceCommand over
 * connection built from the speed progress and the color's red, green and blue bytes. Commands go
 * out when either bar moves, when the fragment is shown again, and on resume if this fragment is
 * visible and the tag.effect fragment is absent or visible. The color bar row is hidden on smart
 * box builds; this is rechecked at view creation, on showing and on the COLOR_BLOCK_VISIBLE_ACTION
 * broadcast. Back navigation shows tag.control.
 */
package com.AltaRel.app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.AltaRel.application.R;
import com.AltaRel.config.AppConfig;
import com.AltaRel.bt.protocol.command.DeviceCommand;
import com.AltaRel.bt.view.MarkSeekBar;

public class FlickerFragment extends BaseControlFragment implements OnSeekBarChangeListener {

    private SeekBar speedBar;

    private MarkSeekBar colorBar;
    private LinearLayout colorBarLayout;

    /**
     * INVISIBLE rather than GONE keeps the row's space in the layout.
     */
    private void updateColorBarVisibility() {
        if (AppConfig.smartBoxEnabled) {
            colorBarLayout.setVisibility(View.INVISIBLE);
        } else {
            colorBarLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.third_fragment_flicker, container, false);

        initViews(view);

        // Unregistered in onDestroy, so view creations and destroys must balance.
        getActivity().registerReceiver(colorBlockReceiver, new IntentFilter("COLOR_BLOCK_VISIBLE_ACTION"));

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // The command is sent when the fragment is shown again, not when it is hidden.
        if (!hidden) {
            sendFlickerCommand();
            updateColorBarVisibility();
        }
    }

    private void initViews(View contentView) {
        speedBar = (SeekBar) contentView.findViewById(R.id.speedBar);
        speedBar.setOnSeekBarChangeListener(this);

        colorBar = (MarkSeekBar) contentView.findViewById(R.id.colorBar);
        colorBar.setOnSeekBarChangeListener(this);

        colorBarLayout = (LinearLayout) contentView.findViewById(R.id.color_seek_bar_layout);
        updateColorBarVisibility();
    }

    @Override
    protected boolean onRollBack() {
        fragmentHost.showFragment("tag.control", 1, false);
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // Speed changes go through sendFlickerCommand and its fallback; color changes build the
        // command here.
        if (seekBar.equals(speedBar)) {
            sendFlickerCommand();
        } else if (seekBar.equals(colorBar)) {
            int color = colorBar.getColor();
            // A pure white color sends no command at all.
            if (color != Color.WHITE) {
                byte red = (byte) Color.red(color);
                byte green = (byte) Color.green(color);
                byte blue = (byte) Color.blue(color);
                // Progress is cast to a byte, so values above 127 become negative; for example,
                // 200 is sent as -56.
                byte speed = (byte) speedBar.getProgress();

                connection.send(new DeviceCommand((byte) 17, (byte) 1, speed, red, green, blue));
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void sendFlickerCommand() {
        // Defaults used if reading a bar throws: Color.RED splits into 255, 0, 0.
        int color = Color.RED;
        byte speed = (byte) 50;

        // Falls back to red at speed 50 when the bars cannot be read
        try {
            color = colorBar.getColor();
            speed = (byte) speedBar.getProgress();
        } catch (Exception exception) {
            exception.printStackTrace();
            color = Color.RED;
            speed = (byte) 50;
        } finally {
            // The send happens in finally, so a command goes out with either the bar values or the
            // defaults; 255 cast to a byte keeps the bit pattern 0xFF.
            byte red = (byte) Color.red(color);
            byte green = (byte) Color.green(color);
            byte blue = (byte) Color.blue(color);

            // A failing send is swallowed, so it does not propagate to onHiddenChanged, onResume
            // or the bar listener.
            try {
                connection.send(new DeviceCommand((byte) 17, (byte) 1, speed, red, green, blue));
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Fragment effectFragment = fragmentHost.findFragment("tag.effect");
        // Sends only when this fragment is not hidden and the tag.effect fragment is absent or not
        // hidden.
        if (!isHidden() && (effectFragment == null || effectFragment != null && !effectFragment.isHidden())) {
            sendFlickerCommand();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(colorBlockReceiver);
    }

    private BroadcastReceiver colorBlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("COLOR_BLOCK_VISIBLE_ACTION".equals(action)) {
                // Skips the update while colorBarLayout is still null.
                if (colorBarLayout != null)
                    updateColorBarVisibility();
            }
        }
    };
}
