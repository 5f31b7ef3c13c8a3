/*
 * Drives the app under Robolectric over the SppLink test link and checks, frame by frame, what the
 * bulb, lamp, camera and sleep mode screens send. start keeps the link's input stream in sink, and
 * each expect reads the next frame from it in send order, so every frame a step sends must be
 * consumed before the next check. nothingSent waits, then asserts that the stream is empty.
 * EffectsTest reuses these static helpers. AppConfig.coolWarmMode is static state that one test
 * sets, so it is reset after each test.
 */
package com.AltaRel.app.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.AltaRel.app.BTMusicLight;
import com.AltaRel.app.service.MusicBackgroundService;
import com.AltaRel.application.R;
import com.AltaRel.bt.Device;
import com.AltaRel.bt.SppLink;
import com.AltaRel.config.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Issue 4: the bulb, lamp and camera pages, and the sleep mode calls they make. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightControlsTest {
    /**
     * Static so the helpers and EffectsTest share it; each start replaces it with the new link's
     * stream.
     */
    static InputStream sink;

    /** Connects a device of the name, then starts the app. */
    static ActivityController<BTMusicLight> start(String name) throws Exception {
        // The device name decides which control fragment the app shows: the lamp test checks this
        // with Smart-Lamp2.
        sink = SppLink.connect(SppLink.freshDevice(), "00:11:22:33:44:5A", name);
        // setup runs create, start, resume and visible before the looper is drained.
        ActivityController<BTMusicLight> c = Robolectric.buildActivity(BTMusicLight.class).setup();
        SppLink.idle();
        return c;
    }

    /** Checks the next frame and waits for its send to end (the app drops a send made meanwhile). */
    static void expect(int... frame) throws Exception {
        // Compared as text, so a mismatch prints both frames in full.
        assertEquals(Arrays.toString(frame), Arrays.toString(SppLink.readFrame(sink)));
        SppLink.settle(Device.getInstance(null).getCommandManager());
    }

    static void nothingSent() throws Exception {
        // The 300 ms wait gives a pending send time to arrive; a frame sent later than that would
        // pass unnoticed.
        Thread.sleep(300);
        assertEquals(0, sink.available());
    }

    static void click(View root, int id) {
        // performClick runs the listener at once; idle then drains whatever work it posted to the
        // looper.
        root.findViewById(id).performClick();
        SppLink.idle();
    }

    static void bar(View root, int id, int progress) {
        ((SeekBar) root.findViewById(id)).setProgress(progress);
        SppLink.idle();
    }

    static View page(BTMusicLight a, String tag) {
        return a.getLocalFragmentManager().findFragment(tag).getView();
    }

    @After
    public void tearDown() {
        // Reset here because the cool/warm test sets this static flag and later tests in the same
        // process would otherwise start in cool/warm mode.
        AppConfig.coolWarmMode = false;
    }

    @Test
    public void bulbPageSendsWhiteLevelsPresetsWheelColourAndSwitch() throws Exception {
        BTMusicLight a = start("Smart-Bulb2").get();
        View v = page(a, "tag.control");
        bar(v, R.id.seekBar, 50);
        // Bar 50 sends level 49 and angle 180, as high byte 0 and low byte 180. The angle is the
        // bar percent times 3.6: 40 gives 144, and 100 gives 360, sent as 1, 104 because 1 * 256 +
        // 104 = 360.
        expect(11, 49, 0, 180, 0);
        for (int percent : new int[]{25, 50, 75, 100, 0}) {
            // Repeated white presses step the last byte through 25, 50, 75 and 100, then wrap to
            // 0, while the level stays the same.
            click(v, R.id.btn_white);
            expect(11, 49, 0, 180, percent);
        }
        // The level table's 128..4096 is scaled to a byte, so the full bar sends 255.
        bar(v, R.id.seekBar, 100);
        expect(11, 255, 1, 104, 0);
        bar(v, R.id.seekBar, 40);
        expect(11, 34, 0, 144, 0);
        click(v, R.id.btn_red);
        // With the bar at 40, red goes out as 102, 0, 0, since 255 * 40 / 100 = 102.
        expect(8, 102, 0, 0);
        click(v, R.id.btn_blue);
        expect(8, 0, 0, 102);
        View wheel = v.findViewById(R.id.color_picker_view);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 120, 0));
        // The wheel colour is also scaled by the bar: at 40 it sends 102, 61, 0, and moving the
        // bar to 80 doubles this to 204, 122, 0.
        expect(8, 102, 61, 0);
        bar(v, R.id.seekBar, 80);
        expect(8, 204, 122, 0);
        // The first white press after a colour only goes back to white.
        click(v, R.id.btn_white);
        // Back to white, the frame carries the level and angle of bar 80: level 141 and angle 288,
        // sent as 1, 32.
        expect(11, 141, 1, 32, 0);
        click(v, R.id.btn_switch);
        expect(14, 1);
        // The second switch press sends the last white frame again, not another switch frame.
        click(v, R.id.btn_switch);
        expect(11, 141, 1, 32, 0);
        click(v, R.id.btn_camera);
        assertFalse(a.getLocalFragmentManager().findFragment("tag.camera.pick.color").isHidden());
        assertTrue(a.getLocalFragmentManager().findFragment("tag.control").isHidden());
    }

    @Test
    public void coolWarmBarDropsThePickedColourAndTakesOverTheBrightnessBar() throws Exception {
        BTMusicLight a = start("Smart-Bulb2").get();
        View v = page(a, "tag.control");
        // Set before the broadcast, because the page reads the flag when the broadcast arrives.
        AppConfig.coolWarmMode = true;
        a.sendBroadcast(new Intent("COOL_WARM_SEEKBAR_VISIBLE_ACTION"));
        SppLink.idle();
        assertTrue(v.findViewById(R.id.third_control_cool_warm_layout).isShown());
        click(v, R.id.btn_red);
        // Red at the starting bar level sends 26, 0, 0; the sleep tests see the same frame.
        expect(8, 26, 0, 0);
        bar(v, R.id.adjust_cool_warm_seekBar, 55);
        expect(11, 200, 0, 0, 0);
        bar(v, R.id.seekBar, 50);
        // In this mode the cool/warm bar supplies the level of 200, and the brightness bar only
        // changes the angle bytes: 50 gives 180, as in the bulb test.
        expect(11, 200, 0, 180, 0);
    }

    @Test
    public void lampPageSwitchesOnAndOffAndSendsBrightness() throws Exception {
        BTMusicLight a = start("Smart-Lamp2").get();
        assertTrue(a.getLocalFragmentManager().findFragment("tag.control") instanceof LampControlFragment);
        View v = page(a, "tag.control");
        // The lamp starts so that its first switch press sends 14, 0 and its second sends 14, 1.
        click(v, R.id.light_swtich);
        expect(14, 0);
        click(v, R.id.light_swtich);
        expect(14, 1);
        bar(v, R.id.seekBar, 50);
        expect(11, 49, 0, 180, 0);
        bar(v, R.id.seekBar, 75);
        // Bar 75 gives angle 270, sent as 1, 14 because 1 * 256 + 14 = 270.
        expect(11, 119, 1, 14, 0);
        bar(v, R.id.seekBar, 100);
        expect(11, 255, 1, 104, 0);
        // A switch press after the brightness changes sends 14, 1 again.
        click(v, R.id.light_swtich);
        expect(14, 1);
    }

    /** A 640x480 NV21 frame, dark but for the centre pixel. */
    static byte[] frame(int y, int u, int v) {
        // NV21 holds a full Y plane of width * height bytes, followed by an interleaved V/U plane
        // at half resolution in each direction, which adds half as many bytes again.
        byte[] f = new byte[640 * 480 * 3 / 2];
        // Luma 16 is black in the video range, and chroma 128 carries no colour, so every pixel
        // but the centre one is black.
        Arrays.fill(f, 0, 640 * 480, (byte) 16);
        Arrays.fill(f, 640 * 480, f.length, (byte) 128);
        // The centre pixel sits at row 240, column 320.
        f[240 * 640 + 320] = (byte) y;
        // Its chroma pair sits in the V/U plane at row 120 and byte offset 320, with V first and U
        // second as NV21 orders them.
        f[640 * 480 + 120 * 640 + 320] = (byte) v;
        f[640 * 480 + 120 * 640 + 321] = (byte) u;
        return f;
    }

    static CameraPickFragment openCamera(BTMusicLight a) {
        click(page(a, "tag.control"), R.id.btn_camera);
        CameraPickFragment cam = (CameraPickFragment) a.getLocalFragmentManager().findFragment("tag.camera.pick.color");
        // Robolectric creates no real surface, so the test calls each surfaceCreated callback
        // itself and then reports a 640x480 size that matches the frames below.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) cam.getView().findViewById(R.id.CameraView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 640, 480);
        SppLink.idle();
        return cam;
    }

    @Test
    public void cameraPickSendsTheCentreColourOfThePreviewAndBackReturns() throws Exception {
        BTMusicLight a = start("Smart-Bulb2").get();
        CameraPickFragment cam = openCamera(a);
        assertTrue(cam.getView().findViewById(R.id.pick_color_btn).isShown());
        // Reads the fragment's private camera field by reflection, so that preview frames can be
        // pushed into its callback.
        Camera camera = ReflectionHelpers.getField(cam, "camera");
        shadowOf(camera).invokePreviewCallback(frame(81, 90, 240));
        click(cam.getView(), R.id.pick_color_btn);
        // The centre pixel Y 81, U 90, V 240 is the BT.601 video-range value for red and is sent
        // as 254, 0, 0; the next frame, 145, 54, 34, is green.
        expect(8, 254, 0, 0);
        shadowOf(camera).invokePreviewCallback(frame(145, 54, 34));
        click(cam.getView(), R.id.pick_color_btn);
        expect(8, 0, 255, 0);
        a.onBackPressed();
        SppLink.idle();
        assertTrue(cam.isHidden());
        assertFalse(a.getLocalFragmentManager().findFragment("tag.control").isHidden());
    }

    /** A phone without a back camera: Camera.open() gives null. */
    @Implements(Camera.class)
    public static class NoCamera {
        /**
         * Replaces the static Camera.open so the page receives null.
         */
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void withoutCameraTheCameraPageReturnsToTheControlPage() throws Exception {
        BTMusicLight a = start("Smart-Bulb2").get();
        CameraPickFragment cam = openCamera(a);
        assertEquals("Your phone does not allow our application to open the camera", ShadowToast.getTextOfLatestToast());
        assertTrue(cam.isHidden());
        assertFalse(a.getLocalFragmentManager().findFragment("tag.control").isHidden());
        // Without a camera the pick button stays invisible, so no colour can be sent from this
        // page.
        assertEquals(View.INVISIBLE, cam.getView().findViewById(R.id.pick_color_btn).getVisibility());
    }

    @Test
    public void colourChangesRestartTheMusicStopTimerAndTheSwitchEndsSleepMode() throws Exception {
        // Binds the real service, so the music stop timer the sleep mode uses is running.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicBackgroundService.class),
                Robolectric.setupService(MusicBackgroundService.class).onBind(null));
        BTMusicLight a = start("Smart-Bulb2").get();
        View tabs = a.getWindow().getDecorView();
        click(tabs, R.id.tab_settings);
        click(page(a, "tag.setting.list"), R.id.layout_sleep_mode);
        CompoundButton sleep = page(a, "tag.setting.sleepmode").findViewById(R.id.turn);
        sleep.performClick();
        // Turning sleep mode on sends on, together with the default of 30 minutes.
        expect(19, 1, 30);
        click(tabs, R.id.tab_control);
        View v = page(a, "tag.control");
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        click(v, R.id.btn_red);
        expect(8, 26, 0, 0);
        // This is 35 minutes after sleep mode started but only 15 after the colour, and nothing is
        // sent, so the colour restarted the 30-minute timer.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        nothingSent();
        // 30 minutes after the colour, the timer ends sleep mode and the page sends it off.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        expect(19, 0, 30);
        sleep.performClick();
        expect(19, 1, 30);
        // With sleep mode on, the switch first sends sleep mode off with its minutes, then its own
        // frame, and leaves the sleep toggle unchecked.
        click(v, R.id.btn_switch);
        expect(19, 0, 30);
        expect(14, 1);
        assertFalse(sleep.isChecked());
    }

    @Test
    public void sleepModeWorksWhileTheMusicServiceIsNotBound() throws Exception {
        // bindService fails for this service, so the sleep mode screen must work without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicBackgroundService.class));
        BTMusicLight a = start("Smart-Bulb2").get();
        View tabs = a.getWindow().getDecorView();
        click(tabs, R.id.tab_settings);
        click(page(a, "tag.setting.list"), R.id.layout_sleep_mode);
        View sleep = page(a, "tag.setting.sleepmode");
        click(sleep, R.id.turn);
        expect(19, 1, 30);
        click(sleep, R.id.layout_down_time);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.time_list)).performItemClick(null, 0, 0);
        SppLink.idle();
        expect(19, 1, 10);
        click(tabs, R.id.tab_control);
        click(page(a, "tag.control"), R.id.btn_red);
        expect(8, 26, 0, 0);
        // The switch resets sleep mode: its listener and resetSleepSwitch both cancel the timer.
        click(page(a, "tag.control"), R.id.btn_switch);
        // The off frame keeps the 10 minutes chosen before.
        expect(19, 0, 10);
        expect(14, 1);
    }
}
