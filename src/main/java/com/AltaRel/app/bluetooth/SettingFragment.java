package com.AltaRel.app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.AltaRel.application.R;

/**
 * Setting main fragment.
 */
public class SettingFragment extends BaseControlFragment implements OnClickListener {
    /**
     * Broadcast receiver used for the show action; refreshes the setting list.
     */
    private BroadcastReceiver showReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("fragment.fragmentsetting.show.action".equals(intent.getAction())) {
                refreshSettingList();
            }
        }
    };

    /**
     * Show the setting list.
     */
    private void showSettingList() {
        fragmentHost.showSettingFragment("tag.setting.list", 1, false);
    }

    /**
     * Register show receiver.
     */
    private void registerShowReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("fragment.fragmentsetting.show.action");
        // Registered here and unregistered in onDestroy(); the two calls must stay paired or the receiver
        // leaks or unregister throws.
        getActivity().registerReceiver(showReceiver, filter);
    }

    /**
     * Unregister show receiver.
     */
    private void unregisterShowReceiver() {
        getActivity().unregisterReceiver(showReceiver);
    }

    /**
     * Refresh the entries of the setting list.
     */
    private void refreshSettingList() {
        final SettingListFragment list = (SettingListFragment) fragmentHost
                .findFragment("tag.setting.list");
        if (list != null) {
            // Re-applies which of saving power or wake up entries is visible in the list.
            list.updatePowerEntries();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.third_fragment_setting, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Refreshes the list each time this fragment becomes visible again.
        if (!hidden) {
            refreshSettingList();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list fragment is shown before the receiver is registered, so a refresh broadcast can
        // find it.
        showSettingList();
        registerShowReceiver();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterShowReceiver();
    }
}
