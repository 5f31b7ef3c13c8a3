/*
 * Live camera preview that samples the color at the center of each frame and sends it to the light
 * when the pick button is pressed. surfaceCreated opens the camera and installs a preview
 * callback. decodeYuvFrame converts each frame's middle row from NV21 to ARGB and stores the
 * center pixel under colorLock. onClick reads that color under the same lock, plays a click sound
 * loaded in onCreateView, and sends a ColorCommand. surfaceChanged starts the preview and shows
 * the controls, surfaceDestroyed releases the camera, and the back button or a camera failure
 * returns to "tag.control".
 */
package com.AltaRel.app.bluetooth;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.command.ColorCommand;

import java.io.IOException;

public class CameraPickFragment extends BaseControlFragment implements
        View.OnClickListener,SurfaceHolder.Callback {
    /**
     * Written from the preview callback and read in onClick, with colorLock guarding both. A pick
     * made before any frame sends channels 0, 0 and 1 from this initial value.
     */
    private int currentColor = 1;
    private Object colorLock = new Object();
    private Button pickButton;
    private SurfaceView previewView;
    private SurfaceHolder previewHolder;
    private Camera camera;
    private ImageView targetView;
    private RelativeLayout titleLayout;
    
    private SoundPool soundPool;
    /**
     * Stays -1 when loading the asset throws, and play is then called with -1.
     */
    private int clickSoundId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.second_camera_pick_color_fragment, container, false);

        soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
        AssetManager am = getActivity().getAssets();
        try {
            clickSoundId = soundPool.load(am.openFd("di.wav"), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The back button is shown and the device-list button is hidden.
        bindViews(view, R.string.title_camera_pick, true,false);
        previewView = (SurfaceView)view.findViewById(R.id.CameraView);
        previewHolder = previewView.getHolder();
        // Needed by Camera previews on older Android versions; newer versions ignore it.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        previewHolder.addCallback(this);
        pickButton = (Button)view.findViewById(R.id.pick_color_btn);
        pickButton.setOnClickListener(this);
        targetView = (ImageView)view.findViewById(R.id.target);
        titleLayout = (RelativeLayout)view.findViewById(R.id.title_layout);
        return view;
    }
    // Converts one row of an NV21 frame to ARGB and reports its middle pixel as the picked color.
    public void decodeYuvFrame(int[] rgb, byte[] yuv420sp, int width, int height)  
    {  
        final int frameSize = width * height;
        // Only this middle row is decoded, so every other entry of rgb stays 0.
        final int row = height / 2;
        // In NV21, the interleaved V/U plane starts at frameSize, and each chroma row covers two
        // luma rows. For example, width 640 and height 480 give row = 240 and uvp = 307200 +
        // 120*640.
        int uvp = frameSize + (row >> 1) * width, u = 0, v = 0;
        for (int i = 0, yp = row * width; i < width; i++, yp++)  
        {  
            // Removes the video-range luma offset of 16 and clamps at 0.
            int y = (0xff & yuv420sp[yp]) - 16;  
            if (y < 0){
                y = 0;
            }
            // One V/U pair serves two neighboring pixels, so it is read only on even i, V before U
            // as NV21 stores them.
            if ((i & 1) == 0)  
            {  
                v = (0xff & yuv420sp[uvp++]) - 128;  
                u = (0xff & yuv420sp[uvp++]) - 128;  
            }  
              
            // Fixed-point conversion with coefficients scaled by 1024 (1192/1024 ≈ 1.164,
            // 1634/1024 ≈ 1.596). The clamps below keep each channel within 18 bits, 262143 =
            // 2^18-1, which is 8 bits once the 10 fraction bits are dropped.
            int y1192 = 1192 * y;  
            int r = (y1192 + 1634 * v);  
            int g = (y1192 - 833 * v - 400 * u);  
            int b = (y1192 + 2066 * u);  
              
            if(r < 0)r = 0; else if(r > 262143)r = 262143;  
            if(g < 0)g = 0; else if(g > 262143)g = 262143;  
            if(b < 0)b = 0; else if(b > 262143)b = 262143;  
                  
            // The shifts take the top 8 of each channel's 18 bits: r<<6 moves bits 10..17 to
            // 16..23, g>>2 to 8..15 and b>>10 to 0..7, with alpha forced to 0xff. For example, r =
            // 262143 gives 0xff in red.
            rgb[yp] = (0xff000000) | ((r << 6) & 0xff0000)  
                                | ((g >> 2) & 0xff00)  
                                | ((b >> 10) & 0xff);  
                      
            // For width 640, the pixel at i = 320 becomes the current color.
            if(i == (width/2)){
                setCurrentColor(rgb[yp]);
            }
        }  
    }
    @Override
    protected boolean onRollBack(){
        fragmentHost.showFragment("tag.control", 1, false);
        return true;
    }
    /**
     * Skips the lock when the value is unchanged; otherwise it stores the color under colorLock
     * for onClick.
     */
    private void setCurrentColor(int color){
        if(currentColor == color)return;
        synchronized (colorLock) {
            currentColor = color;
        }
    }
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.pick_color_btn){
            byte[] bt = new byte[3];
            // Copying all three channels inside the lock makes them come from the same color.
            synchronized (colorLock) {
                bt[0] = (byte)Color.red(currentColor);
                bt[1] = (byte)Color.green(currentColor);
                bt[2] = (byte)Color.blue(currentColor);
            }
            // Volume 0.1 on both sides, priority 0, no loop, normal rate.
            soundPool.play(clickSoundId, 0.1f, 0.1f, 0, 0,1); //播放声音
            connection.send(new ColorCommand((byte)8,bt[0],bt[1],bt[2],false,true));
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Only runs after surfaceCreated has opened a camera, so the controls become visible only
        // then.
        if (camera != null) {
            camera.startPreview();
            pickButton.setVisibility(View.VISIBLE);
            targetView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null on a device with no back-facing camera; the next call
            // then throws, and the catch below handles it.
            camera = Camera.open();
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] frameData, Camera camera) {
                    // The preview size is read and a width*height buffer allocated on every frame.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    Log.d("SnopShot","len = " + frameData.length + " size = " + size);
                    int[] rgb = new int[size.width*size.height];
                     
                    decodeYuvFrame(rgb, frameData, size.width, size.height);
                }
            });
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            Configuration con = getResources().getConfiguration();
            // In portrait, the display is rotated 90 degrees and captured images are marked with
            // the same rotation.
            if (con.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                parameters.set("orientation", "portrait");
                camera.setDisplayOrientation(90);
                parameters.setRotation(90);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            // Any failure releases the camera, shows a toast and returns to the control screen.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            e.printStackTrace();
            Toast.makeText(getActivity(), "Your phone does not allow our application to open the camera", Toast.LENGTH_SHORT).show();
            fragmentHost.showFragment("tag.control", 1, false);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            // The callback is cleared before release so that no frame is delivered to a released
            // camera.
            camera.setPreviewCallback(null);
            camera.release();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Frees the sound pool created in onCreateView.
        soundPool.release();
    }
}
