/*
 * Sends a gradient effect whose only input is a speed bar. Each send is a ModeCommand followed by
 * a DeviceCommand carrying the speed byte and the red components of Color.RED. Sends happen when
 * the speed bar moves, when the fragment is shown again, and on resume while this fragment is
 * visible and the tag.effect fragment is absent or visible. Back navigation shows tag.control.
 */
package com.AltaRel.app.bluetooth;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.command.DeviceCommand;
import com.AltaRel.bt.protocol.command.ModeCommand;

public class GradientFragment extends BaseControlFragment implements OnClickListener, OnSeekBarChangeListener {

    private SeekBar speedBar;

    private void sendGradientCommand() {
        // Speed 50 is used if the bar cannot be read. The color is always red (255, 0, 0),
        // whatever the bar shows.
        byte speed = (byte) 50;
        try {
            speed = (byte) speedBar.getProgress();
        } catch (Exception exception) {
            speed = (byte) 50;
        } finally {
            byte red = (byte) Color.red(Color.RED);
            byte green = (byte) Color.green(Color.RED);
            byte blue = (byte) Color.blue(Color.RED);
            // The ModeCommand is always sent before the DeviceCommand. A failure in either is
            // swallowed, and if the first throws, the second is skipped.
            try {
                connection.send(new ModeCommand((byte) 12, (byte) 1));
                connection.send(new DeviceCommand((byte) 17, (byte) 4, speed, red, green, blue));
            } catch (Exception exception) {

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.third_fragment_gradient, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            sendGradientCommand();
        }
    }

    private void initViews(View contentView) {
        speedBar = (SeekBar) contentView.findViewById(R.id.speedBar);
        speedBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected boolean onRollBack() {
        fragmentHost.showFragment("tag.control", 1, false);

        return true;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reference comparison; the speed bar is the only bar this fragment listens to.
        if (speedBar == seekBar) {
            sendGradientCommand();
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        super.onResume();

        Fragment effectFragment = fragmentHost.findFragment("tag.effect");
        if (!isHidden() && (effectFragment == null || effectFragment != null && !effectFragment.isHidden())) {
            sendGradientCommand();
        }
    }

}
