/*
 * Inflates the Bluetooth tone screen, binds its title through bindViews and, on roll back, asks
 * the host to show the settings list again.
 */
package com.AltaRel.app.bluetooth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.AltaRel.application.R;

/**
 * Sound tone fragment.
 */
public class SoundToneFragment extends BaseControlFragment implements OnClickListener {
    private void initViews(View parent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.third_fragment_sound_tone, container, false);
        bindViews(parent, R.string.label_bluetooth_tone_text, true, false);
        initViews(parent);
        return parent;
    }

    @Override
    protected boolean onRollBack() {
        // Uses the same tag, 1 and false that the other setting screens use when they go back to
        // the list.
        fragmentHost.showSettingFragment("tag.setting.list", 1, false);
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }
}
