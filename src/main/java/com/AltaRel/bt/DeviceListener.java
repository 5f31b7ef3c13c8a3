package com.AltaRel.bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.AltaRel.app.service.MusicBackgroundService;

/**
 * Pauses the music handed to it when SppConnection reports that its link to the device failed
 * ("action.close.a2dp").
 */
public class DeviceListener extends BroadcastReceiver {
    /** Implemented by the screens that hand their music service over. */
    public interface Callback {
    }

    private MusicBackgroundService musicService;

    public DeviceListener(Context context) {
        // The constructor registers the receiver, so building one is enough to start listening.
        context.registerReceiver(this, new IntentFilter("action.close.a2dp"));
    }

    public void setMusicService(MusicBackgroundService service) {
        this.musicService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Until setMusicService hands a service over, or while it is null, the broadcast is
        // ignored.
        if (musicService != null) {
            musicService.pause();
        }
    }
}
