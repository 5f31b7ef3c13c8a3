/*
 * Lets the user turn sleep mode on or off and pick a sleep time from fixed minute options. Each
 * change is sent to the device as a SleepModeCommand and also drives the stop timer of a bound
 * MusicBackgroundService. The switch listener and the dialog's dismiss listener share
 * sleepTimeMinutes and musicService. musicService stays null until the binding connects, and every
 * call on the service checks for that. Sleep mode can also be turned off from outside, through the
 * refresh broadcast or the static resetSleepSwitch helper; both end in turnSleepModeOff.
 */
package com.AltaRel.app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AltaRel.app.service.MusicBackgroundService;
import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.command.SleepModeCommand;
import com.AltaRel.bt.view.SleepTimeDialog;
import com.AltaRel.bt.view.Switch;

/**
 * Sleep mode fragment.
 */
public class SleepModeFragment extends BaseControlFragment implements OnClickListener {
    private Switch sleepSwitch;
    private TextView sleepTimeText;
    private RelativeLayout sleepTimeLayout;
    /**
     * Dialog choices indexed by the selected index; each one fits in a signed byte for the
     * command.
     */
    private final int[] sleepTimeOptions = { 10, 20, 30, 60, 90 };
    /**
     * Minutes sent to the device and passed to the service timer; the value is 30 until the dialog
     * picks another option.
     */
    private int sleepTimeMinutes = 30;
    private MusicBackgroundService musicService = null;
    protected SleepTimeDialog timeDialog = null;

    /**
     * Start the music timer.
     * 
     * @param manager Local fragment manager.
     */
    public static void startSleepTimer(LocalFragmentManager manager) {
        // Looks the fragment up by its tag; if there is no manager, no fragment, or a fragment of
        // another type, nothing happens.
        if (manager != null) {
            Fragment f = manager.findFragment("tag.setting.sleepmode");
            if (f != null && f instanceof SleepModeFragment) {
                ((SleepModeFragment) f).startMusicStopTimer();
            }
        }
    }

    /**
     * Update the sleep time.
     */
    private void updateTimeText() {
        if (sleepTimeText != null) {
            String suffix = getActivity().getResources().getString(R.string.label_sleep_time_suffix);
            String sleepTime = String.format(suffix, sleepTimeMinutes);

            SpannableStringBuilder strBuilder = new SpannableStringBuilder(sleepTime);
            // The bold colour span covers the two characters starting where the placeholder sits
            // in the unformatted suffix. This matches the two-digit number only while nothing
            // before the placeholder changes length.
            int index = suffix.indexOf("%");
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(
                    R.color.pulsation_color_yellow));

            strBuilder.setSpan(colorSpan, index, index + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
            strBuilder.setSpan(boldSpan, index, index + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            sleepTimeText.setText(strBuilder);
        }
    }

    /**
     * Start music timer.
     */
    private void startMusicStopTimer() {
        Log.i("apps", "startMusicStopTimer");
        // Before the service is bound, or after it disconnects, there is no timer to start.
        if (musicService != null) {
            // Passes the current minutes, so a timer started after a dialog change uses the new
            // value.
            musicService.startStopTimer(sleepTimeMinutes);
        }
    }

    /**
     * Service connection instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MusicBackgroundService.MusicBinder; a binder of another type
            // throws here.
            musicService = ((MusicBackgroundService.MusicBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that later calls skip the service until it connects again.
            musicService = null;
        }
    };

    /**
     * Broadcast receiver for listen to switch close.
     */
    private BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored; this one turns the switch off and cancels the timer.
            if ("action.sleepmode.refresh.switch.state".equals(action)) {
                Log.e("apps", "reset switch state");
                turnSleepModeOff();
            }
        }
    };

    /**
     * Register switch broadcast receiver.
     */
    private void registerSwitchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.sleepmode.refresh.switch.state");
        getActivity().registerReceiver(switchReceiver, filter);
    }

    /**
     * Unregister switch broadcast receiver.
     */
    private void unregisterSwitchReceiver() {
        getActivity().unregisterReceiver(switchReceiver);
    }

    /**
     * Init all the child views. Also, setup their click listener.
     * 
     * @param parent The parent view.
     */
    private void initViews(View parent) {
        sleepTimeLayout = (RelativeLayout) parent.findViewById(R.id.layout_down_time);
        sleepTimeLayout.setOnClickListener(this);
        sleepSwitch = (Switch) parent.findViewById(R.id.turn);
        sleepTimeText = (TextView) parent.findViewById(R.id.text_down_time);

        sleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle sends the new state with the current minutes; the first argument is
                // always 19, here and in the dialog listener.
                connection.send(new SleepModeCommand((byte) 19,
                        (isChecked ? (byte) 0x01 : (byte) 0x00), (byte) sleepTimeMinutes));

                if (musicService != null) {
                    musicService.setSleepMode(isChecked);
                }
                // Switching on starts the timer with the current minutes; switching off cancels
                // it, but only while the service is bound.
                if (isChecked) {
                    startMusicStopTimer();
                } else if (musicService != null) {
                    musicService.cancelStopTimer();
                }
            }
        });

        // Shows the default minutes once the label view has been found.
        updateTimeText();
    }

    /**
     * Turn off the switch of the sleep mode fragment, if there is one.
     * 
     * @param manager Local fragment manager.
     */
    public static void resetSleepSwitch(LocalFragmentManager manager) {
        if (manager != null) {
            // Same lookup as startSleepTimer; nothing happens if no SleepModeFragment is
            // registered under that tag.
            Fragment f = manager.findFragment("tag.setting.sleepmode");
            if (f != null && f instanceof SleepModeFragment) {
                ((SleepModeFragment) f).turnSleepModeOff();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.third_fragment_sleep_mode, container, false);
        initViews(parent);
        return parent;
    }

    public void turnSleepModeOff() {
        if (sleepSwitch != null) {
            // Unchecking may run the switch listener, which sends the off command and cancels the
            // timer.
            sleepSwitch.setChecked(false);
        }
        // Called again after the listener's own cancel, when the service is bound.
        if (musicService != null) {
            musicService.cancelStopTimer();
        }
    }

    public void showTimeDialog() {
        try {
            // A dialog that is already showing is kept, so repeated clicks open only one.
            if (timeDialog != null && timeDialog.isShowing()) {
                return;
            }
            timeDialog = new SleepTimeDialog(getActivity());
            timeDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    final int selectedIndex = timeDialog.getSelectedIndex();
                    // -1 means no choice was made, and an index past the options is ignored too;
                    // in both cases the minutes, the label and the device stay unchanged.
                    if (selectedIndex != -1 && selectedIndex < sleepTimeOptions.length) {
                        sleepTimeMinutes = sleepTimeOptions[selectedIndex];
                        updateTimeText();
                        // With the switch off, only the label changes; with it on, the device gets
                        // the new minutes and the timer is started again with them.
                        if (sleepSwitch.isChecked()) {
                            connection.send(new SleepModeCommand(
                                    (byte) 19, (byte) 0x01,
                                    (byte) sleepTimeMinutes));
                            startMusicStopTimer();
                        }
                    }
                }
            });
            timeDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Receiver and binding set up here are released in onDestroy(); keep both pairs matched.
        registerSwitchReceiver();
        Intent intent = new Intent(getActivity(), MusicBackgroundService.class);
        // BIND_AUTO_CREATE creates the service if needed; musicService is filled in only later, in
        // onServiceConnected.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_down_time:
                showTimeDialog();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSwitchReceiver();
        // Released after the receiver so both registrations made in onActivityCreated end here.
        getActivity().unbindService(serviceConnection);
    }
}
