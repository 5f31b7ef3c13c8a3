package com.AltaRel.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.AltaRel.app.bluetooth.LocalFragmentManager;
import com.AltaRel.application.R;
import com.AltaRel.bt.Device;

/**
 * The start screen: holds the device and the fragment manager the screens use, opens on the
 * control page and switches the screens from a bar of four tabs.
 */
public class BTMusicLight extends FragmentActivity implements View.OnClickListener {
    /**
     * Both are null until onCreate has run; the screens read them through the getters below.
     */
    private Device device;
    private LocalFragmentManager localFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both are set before the first screen is added, since the screens read them once they
        // are attached.
        device = Device.getInstance(this);
        // The manager keeps the device so it can pick the control page class from the connected
        // device.
        localFragmentManager = new LocalFragmentManager(this, device);

        findViewById(R.id.tab_control).setOnClickListener(this);
        findViewById(R.id.tab_effect).setOnClickListener(this);
        findViewById(R.id.tab_music).setOnClickListener(this);
        findViewById(R.id.tab_settings).setOnClickListener(this);

        // Tab switches are never put on the back stack, so the back key does not step between tabs
        // and reaches onBackPressed instead.
        localFragmentManager.showFragment(LocalFragmentManager.TAG_CONTROL, 1, false);
    }

    public Device getDevice() {
        return device;
    }

    public LocalFragmentManager getLocalFragmentManager() {
        return localFragmentManager;
    }

    @Override
    public void onClick(View view) {
        // Ids of other views fall through and change nothing.
        switch (view.getId()) {
            case R.id.tab_control:
                localFragmentManager.showFragment(LocalFragmentManager.TAG_CONTROL, 1, false);
                break;
            case R.id.tab_effect:
                localFragmentManager.showFragment(LocalFragmentManager.TAG_EFFECT, 1, false);
                break;
            case R.id.tab_music:
                localFragmentManager.showFragment(LocalFragmentManager.TAG_MUSIC, 1, false);
                break;
            case R.id.tab_settings:
                localFragmentManager.showFragment(LocalFragmentManager.TAG_SETTING, 1, false);
                break;
        }
    }

    /**
     * The screen on show handles back first; when it does not, the activity goes back as usual.
     */
    @Override
    public void onBackPressed() {
        if (!localFragmentManager.rollBack()) {
            super.onBackPressed();
        }
    }
}
