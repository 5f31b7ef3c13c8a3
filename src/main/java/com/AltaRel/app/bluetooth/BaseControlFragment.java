/*
 * Shared base for the control screens. It wires a title bar, a back button and a device-list
 * button from the inflated layout, and it takes the device, its command manager and the host
 * manager from the activity. It also offers helpers to send an RGB color and to show a
 * device-choosing dialog. Subclasses call bindViews from onCreateView, and onActivityCreated then
 * fills deviceManager, connection and fragmentHost, so sendColor and showListDialog depend on that
 * step having run. The back button calls onRollBack, which subclasses override to go back.
 */
package com.AltaRel.app.bluetooth;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.AltaRel.app.BTMusicLight;
import com.AltaRel.application.R;
import com.AltaRel.bt.Device;
import com.AltaRel.bt.protocol.command.ColorCommand;
import com.AltaRel.bt.connection.CommandManager;
import com.AltaRel.bt.view.DeviceChooseDialog;

public class BaseControlFragment extends Fragment {
    /**
     * Set in onActivityCreated only when the activity's device is non-null; sendColor uses it
     * without a check.
     */
    protected CommandManager connection = null;
    protected Device deviceManager = null;
    protected LocalFragmentManager fragmentHost = null;
    protected TextView titleView = null;
    protected Button backButton = null;
    protected DeviceChooseDialog listDialog = null;
    private boolean listVisible = false;
    /**
     * Static, so one value is shared by every instance of every subclass; each setHostFragment
     * call overwrites it.
     */
    private static Fragment hostFragment;

    /**
     * Does nothing until onActivityCreated has set fragmentHost.
     */
    private void refreshControlPage(){
        if(fragmentHost != null){
            fragmentHost.refreshControlPage();
        }
    }

    public static void setHostFragment(Fragment fragment){
        hostFragment = fragment;
    }

    /**
     * Null-safe version of the title and back-button setup in bindViews; before bindViews has run
     * it does nothing.
     */
    protected void updateTitle(int resId,boolean backEnabled){
        if(titleView != null){
            titleView.setText(resId);
        }
        if (backButton != null) {
            backButton.setVisibility(backEnabled?Button.VISIBLE:Button.INVISIBLE);
        }
    }

    /**
     * The view must contain the ids title, back and btn_show_list, because each lookup is used
     * directly. A hidden back button uses INVISIBLE and keeps its space, while a hidden list
     * button uses GONE and gives its space up.
     */
    public void bindViews(View view,int titleRes,boolean backEnabled,boolean listButtonVisible){
        titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(titleRes);

        backButton = (Button)view.findViewById(R.id.back);
        if(backEnabled){
            backButton.setVisibility(Button.VISIBLE);
        }else{
            backButton.setVisibility(Button.INVISIBLE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("apps", "button onRollBack");
                onRollBack();
            }
        });
        Button button = (Button)view.findViewById(R.id.btn_show_list);
        button.setVisibility(listButtonVisible?View.VISIBLE:View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListDialog();
            }
        });
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Back-button hook that returns whether the subclass handled it; this version does nothing,
     * and the click listener ignores the result.
     */
    protected boolean onRollBack(){
        return false;
    }
    /**
     * Shows at most one dialog at a time, returning early while one is showing. Falls back to the
     * Device singleton when onActivityCreated left deviceManager null.
     */
    public void showListDialog(){
        if(listDialog != null && listDialog.isShowing()){
            return;
        }
        if(deviceManager == null){
            deviceManager = Device.getInstance(getActivity());
        }
        listDialog = new DeviceChooseDialog(getActivity(),deviceManager,deviceManager.getAdapter());
        // On cancel, the host view is hidden and the control page refreshed, and the dialog is
        // removed from the device's listeners through the listDialog field, which by then holds
        // the newest dialog.
        listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                fragmentHost.hideView();
                refreshControlPage();
                deviceManager.getListenerManager().removeListener(listDialog);
            }
        });
        // Paired with the hideView call in the cancel listener.
        if(fragmentHost != null){
            fragmentHost.showView();
        }
        listDialog.show();
    }
    /**
     * Each 0..255 channel is cast to a byte, so 200 goes out as -56 with the same bit pattern.
     * BulbControlFragment overrides this method.
     */
    public void sendColor(int color){
        byte r = (byte)Color.red(color);
        byte g = (byte)Color.green(color);
        byte b = (byte)Color.blue(color);
        connection.send(new ColorCommand((byte)18,r,g,b));
    }
    /**
     * Replaces a trailing "(n)" suffix: "Light(3)" with value 5 becomes "Light(5)", and "Light"
     * becomes "Light(5)". A "(" at index 0 is not cut, so "(3)" becomes "(3)(5)".
     */
    public void appendTitleValue(int value){
        if(titleView != null){
            String text = titleView.getText().toString();
            if(text != null){
                int index = text.indexOf("(");
                if(index>0){
                    text = text.substring(0, index);
                }
                text += "(" + value + ")";
                titleView.setText(text);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle b){
		super.onActivityCreated(b);
        // The host activity must be a BTMusicLight; any other activity makes this cast throw.
        BTMusicLight app = (BTMusicLight)getActivity();
        deviceManager = app.getDevice();
        fragmentHost = app.getLocalFragmentManager();
        if(deviceManager != null){
            connection = deviceManager.getCommandManager();
        }
    }
    @Override
    public void onDestroy(){
		super.onDestroy();
    }

}
