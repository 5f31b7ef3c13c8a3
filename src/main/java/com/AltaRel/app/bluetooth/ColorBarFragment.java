/*
 * Screen with a single color bar. Its selected color is sent as a MusicLightCommand with the fixed
 * arguments 17, 5 and 50, followed by red, green and blue. Dragging sends on every progress
 * change, and resendColor repeats the current color when the fragment becomes visible again or
 * resumes while showing, falling back to red. Back returns to "tag.control".
 */
package com.AltaRel.app.bluetooth;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.command.MusicLightCommand;
import com.AltaRel.bt.view.MarkSeekBar;

public class ColorBarFragment extends BaseControlFragment implements
        SeekBar.OnSeekBarChangeListener{
    private MarkSeekBar colorBar = null;

    /**
     * Any exception while reading the bar keeps the red default. The send in finally runs either
     * way, and its own exceptions are swallowed, for example while connection is still null.
     */
    private void resendColor(){
        // red is sent when the bar cannot report a color
        byte btr = (byte)255,btg = (byte)0,btb = (byte)0,btt = 50;
        try {
            int col = colorBar.getColor();
            btr = (byte)Color.red(col);
            btg = (byte)Color.green(col);
            btb = (byte)Color.blue(col);
        } catch (Exception e) {
        }finally{
            try {
                connection.send(new MusicLightCommand((byte)17,(byte)5,btt,btr,btg,btb));
            } catch (Exception e) {
            }
        }
    }
    private void initColorBar(View view){
        colorBar = (MarkSeekBar)view.findViewById(R.id.colorBar);
        colorBar.setOnSeekBarChangeListener(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.third_fragment_bougie, container, false);
        initColorBar(view);
        return view;
    }
    @Override
    public void onHiddenChanged(boolean hidden){
        if(!hidden){
            resendColor();
        }
    }
    @Override
    protected boolean onRollBack(){
        fragmentHost.showFragment("tag.control", 1, false);
        return true;
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if(seekBar.equals(colorBar)){
            int col = colorBar.getColor();
            // A color of -1 sends nothing; resendColor has no such check.
            if(col == -1)return;
            byte btr = (byte)Color.red(col);
            byte btg = (byte)Color.green(col);
            byte btb = (byte)Color.blue(col);
            // The same 50 is used in resendColor, so dragging and re-showing produce
            // identical commands.
            byte btt = (byte)50;
            connection.send(new MusicLightCommand((byte)17,(byte)5,btt,btr,btg,btb));
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        
    }
    @Override
    public void onResume(){
		super.onResume();
        // Resends only when this fragment is visible and the "tag.effect" fragment is absent or
        // not hidden; a hidden effect fragment suppresses the resend.
        Fragment effect = fragmentHost.findFragment("tag.effect");
        if(!isHidden() && (effect == null || (effect != null && !effect.isHidden()))){
            resendColor();
        }
    }
    
}
