/*
 * Main bulb screen: a color wheel, preset color buttons, a brightness bar, an optional cool/warm
 * bar, a power toggle and a camera shortcut, each turned into commands on the inherited
 * connection. Two flags decide what is sent. colorPicked chooses between replaying the last picked
 * color scaled by brightness (applyColor) and a level command (sendLevel), and switchedOff tracks
 * the power toggle, which any later send clears. A broadcast receiver shows or hides the cool/warm
 * bar from AppConfig.coolWarmMode, and onResume checks the same flag. Most actions restart the
 * sleep timer through SleepModeFragment.
 */
package com.AltaRel.app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.command.ColorCommand;
import com.AltaRel.bt.protocol.command.SwitchCommand;
import com.AltaRel.bt.protocol.command.WarmColorCommand;
import com.AltaRel.bt.view.GColorPickView;
import com.AltaRel.config.AppConfig;

public class BulbControlFragment extends BaseControlFragment implements
        View.OnClickListener,SeekBar.OnSeekBarChangeListener,GColorPickView.OnColorChangedListener{
    private GColorPickView colorPickView;
    private SeekBar brightnessBar = null;
    private SeekBar coolWarmBar = null;
    private Button switchButton;
    private LinearLayout coolWarmLayout;

    /**
     * Brightness levels indexed by percent*80/100, rising from 128 to 4096. Each entry is scaled
     * to one byte, 0..255, when sent (see sendLevel).
     */
    private final int levelTable[] = 
    { 
            128,
            134,
            140,
            146,
            153,
            160,
            167,
            175,
            183,
            192,
            201,
            210,
            220,
            230,
            241,
            252,
            264,
            276,
            289,
            303,
            317,
            332,
            348,
            364,
            381,
            399,
            418,
            438,
            459,
            481,
            504,
            528,
            553,
            579,
            606,
            634,
            664,
            695,
            727,
            761,
            796,
            833,
            872,
            912,
            954,
            998,
            1044,
            1092,
            1142,
            1194,
            1248,
            1304,
            1362,
            1423,
            1486,
            1552,
            1620,
            1691,
            1765,
            1841,
            1920,
            2002,
            2087,
            2175,
            2266,
            2360,
            2457,
            2557,
            2660,
            2767,
            2877,
            2990,
            3106,
            3225,
            3348,
            3474,
            3603,
            3735,
            3870,
            4008,
            4096};
    /**
     * Set after a color is applied and cleared by the white button and the cool/warm bar; while
     * false, brightness changes go through sendLevel.
     */
    private boolean colorPicked = false;
    /**
     * Last color passed to adjustBrightness, replayed by onProgressChanged while colorPicked is
     * true; starts as white.
     */
    private int pickedColor = Color.rgb(255, 255, 255);
    private boolean switchedOff = false;
    
    /**
     * Steps 0, 25, 50, 75, 100, then back to 0 on repeated white presses, and is sent as the last
     * byte of the level command.
     */
    private int actionPercent = 0;

    /**
     * The cool/warm progress is inverted into the level, so progress 55 sends 200. Brightness
     * percent maps to an angle of 0..360 split into a high and a low byte: brightness 50 gives
     * angle 180, sent as 0 and 180 (byte -76).
     */
    private void sendCoolWarm(){
        int level = 255 - coolWarmBar.getProgress();
        
        int angle = (int)(brightnessBar.getProgress()/100f*360);
        Log.e("apps", "coolValue = " + level + "  angleValue = " + angle);
        connection.send(new WarmColorCommand((byte)11, (byte)level, (byte)(angle>>8), (byte)angle,(byte)0));
    }

    /**
     * Reacts only to this action string; the null check covers a broadcast that arrives before
     * initViews has run.
     */
    private BroadcastReceiver visibilityReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if("COOL_WARM_SEEKBAR_VISIBLE_ACTION".equals(intent.getAction())){
                if(coolWarmLayout != null){
                    coolWarmLayout.setVisibility(
                            AppConfig.coolWarmMode ? View.VISIBLE:View.GONE);
                }
            }
        }};
    
    /**
     * Every id must exist in the layout. The brightness bar reports to this class's
     * onProgressChanged, while the cool/warm bar has its own listener that drops any picked color.
     */
    private void initViews(View view){
        colorPickView = (GColorPickView)view.findViewById(R.id.color_picker_view);
        colorPickView.setOnColorChangedListener(this);
        brightnessBar = (SeekBar)view.findViewById(R.id.seekBar);
        brightnessBar.setOnSeekBarChangeListener(this);
        coolWarmBar = (SeekBar)view.findViewById(R.id.adjust_cool_warm_seekBar);
        coolWarmBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekbar, int seekValue,
                    boolean fromUser) {
                // With colorPicked cleared, later brightness changes send level commands instead
                // of the picked color.
                colorPicked = false;
                sendCoolWarm();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }});
        
        Button button;
        button = (Button)view.findViewById(R.id.btn_white);
        button.setOnClickListener(this);
        button = (Button)view.findViewById(R.id.btn_red);
        button.setOnClickListener(this);
        button = (Button)view.findViewById(R.id.btn_green);
        button.setOnClickListener(this);
        button = (Button)view.findViewById(R.id.btn_blue);
        button.setOnClickListener(this);
        switchButton = (Button)view.findViewById(R.id.btn_switch);
        switchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Switching the light back on restores the state from the brightness bar. Switching
                // it off sends SwitchCommand 14/1. Both paths reset the sleep switch first.
                if(switchedOff){
                    SleepModeFragment.resetSleepSwitch(fragmentHost);
                    // Replays the current brightness as a level or as the picked color, depending
                    // on colorPicked, and restarts the sleep timer.
                    onProgressChanged(brightnessBar, brightnessBar.getProgress(),true);
                    switchedOff = false;
                    switchButton.setBackgroundResource(R.drawable.third_icon_switch_default);
                }else{
                    SleepModeFragment.resetSleepSwitch(fragmentHost);
                    connection.send(new SwitchCommand((byte)14,(byte)1));
                    switchedOff = true;
                    switchButton.setBackgroundResource(R.drawable.third_icon_switch_pressed);
                }
            }});
        button = (Button)view.findViewById(R.id.btn_camera);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fragmentHost.showFragment(
                        "tag.camera.pick.color", 1, false);
            }
        });
        coolWarmLayout = (LinearLayout)view.findViewById(R.id.third_control_cool_warm_layout);
    }
    /**
     * Sends the color scaled to the current brightness, marks it as picked, restarts the sleep
     * timer and turns an off switch button back to its on image.
     */
    private void applyColor(int orgColor){
        int color = adjustBrightness(orgColor);
        byte red = (byte)Color.red(color);
        byte green = (byte)Color.green(color);
        byte blue = (byte)Color.blue(color);
        connection.send(new ColorCommand((byte)8,red,green,blue));
        colorPicked = true;
        SleepModeFragment.startSleepTimer(fragmentHost);
        if(switchedOff){
            switchedOff = false;
            switchButton.setBackgroundResource(R.drawable.third_icon_switch_default);
        }
    }
    /**
     * Keeps hue and saturation and replaces the HSV value with the brightness percent, floored at
     * 10, so red at progress 50 becomes a half-intensity red. Progress 5 counts as 10, so the
     * color never goes fully black. It also stores orgColor in pickedColor as a side effect.
     */
    private int adjustBrightness(int orgColor){
        float hsv[] = new float[3];
        pickedColor = orgColor;
        Color.RGBToHSV(Color.red(orgColor), Color.green(orgColor), Color.blue(orgColor), hsv);
        float progress = brightnessBar.getProgress();
        if(progress <= 10){
            progress = 10;
        }
        hsv[2] = progress / 100;
        return Color.HSVToColor(hsv);
    }
    private void sendLevel(int percent){
        if (AppConfig.coolWarmMode) {// 对此灯特殊处理，使用冷暖度控制
            sendCoolWarm();
            return;
        }
        // Below 10 the percent becomes 1: the angle is 1*360/100 = 3, the index is 80*1/100 = 0,
        // the table gives 128, and 128*255/4096 = 7 is sent.
        if(percent < 10){
            percent = 1;
        }
        int angle = percent*360/100;
        // For example, percent 50 gives index 40, and 796 is sent as 796*255/4096 = 49, so the
        // level rises with the table up to 255 at 4096.
        int level = (levelTable.length-1)*percent/100;
        level = levelTable[level];
        // The top entry, 4096, scales to 255, which as a byte is -1 with the same bits.
        byte levelByte = (byte)(level*255/4096); 
        Log.e("apps", "actionPercent = " + actionPercent);
        connection.send(new WarmColorCommand((byte)11, levelByte,(byte)(angle>>8),(byte)angle,(byte)actionPercent));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.third_fragment_bulb_control, container, false);
        // On this screen the back button is hidden and the device-list button is shown.
        bindViews(view, R.string.title_control, false,true);
        initViews(view);
        // Registered here and unregistered in onDestroy(). The two must stay paired, or unregisterReceiver
        // throws.
        getActivity().registerReceiver(visibilityReceiver, new IntentFilter("COOL_WARM_SEEKBAR_VISIBLE_ACTION"));
        return view;
    }
    @Override
    public void sendColor(int color){
        applyColor(color);
    }
    @Override
    public void onClick(View view) {
        // Every case below either overwrites this value or returns.
        int color = Color.RED;
        switch(view.getId()){
        case R.id.btn_white:
            // Each press made while no color is picked steps actionPercent by 25, wrapping to 0
            // after 100. A press right after a picked color only clears colorPicked, so stepping
            // resumes on the next press.
            if(!colorPicked){
                actionPercent = actionPercent + 25;
                if(actionPercent > 100){
                    actionPercent = 0;
                }
            }
            colorPicked = false;
            // With colorPicked now false, this sends a level command.
            onProgressChanged(brightnessBar, brightnessBar.getProgress(),true);
            return;
        case R.id.btn_red:
            color = Color.RED;
            break;
        case R.id.btn_green:
            color = Color.GREEN;
            break;
        case R.id.btn_blue:
            color = Color.BLUE;
            break;
        default:
            return;
        }
        sendColor(color);
    }
    @Override
    public void onProgressChanged(SeekBar seekbar, int seekValue,boolean fromUser) {
        if(!colorPicked){
            sendLevel(seekValue);
        }else{
            applyColor(pickedColor);
        }
        if(switchedOff){
            switchedOff = false;
            switchButton.setBackgroundResource(R.drawable.third_icon_switch_default);
        }
        SleepModeFragment.startSleepTimer(fragmentHost);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {}

    @Override
    public void onResume(){
		super.onResume();
        // Applies the same visibility rule as the receiver on every resume.
        coolWarmLayout.setVisibility(
                AppConfig.coolWarmMode ? View.VISIBLE:View.GONE);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        getActivity().unregisterReceiver(visibilityReceiver);
    }
}
