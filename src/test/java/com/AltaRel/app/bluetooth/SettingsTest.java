/*
 * Robolectric tests of the settings list in BTMusicLight and of the pages it opens inside the
 * list's own content area. Before the activity is built, the music service is bound so the
 * settings tab can start. Each test then works from the list view that setUp opens. Page tests
 * connect a device through SppLink, make choices in the time dialogs, and compare the frames
 * written to the link with the text and preferences shown. The touch helper sends one- and
 * two-finger events to ImageViewTouch to check fitting, zoom limits and pan clamping.
 */
package com.AltaRel.app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.AltaRel.app.BTMusicLight;
import com.AltaRel.app.service.MusicBackgroundService;
import com.AltaRel.application.R;
import com.AltaRel.bt.Device;
import com.AltaRel.bt.SppLink;
import com.AltaRel.bt.view.ImageViewTouch;
import com.AltaRel.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** Issue 6: the settings list and its pages, driven from the settings tab of BTMusicLight. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private BTMusicLight activity;
    private LocalFragmentManager pages;
    private Device device;
    private View list;

    /**
     * The service binding has to exist before setupActivity, or the activity's bind finds no
     * service.
     */
    @Before
    public void openSettings() throws Exception {
        device = SppLink.freshDevice();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicBackgroundService.class),
                Robolectric.setupService(MusicBackgroundService.class).onBind(null));
        activity = Robolectric.setupActivity(BTMusicLight.class);
        pages = activity.getLocalFragmentManager();
        click(activity.findViewById(R.id.tab_settings));
        list = pages.findFragment("tag.setting.list").getView();
    }

    /**
     * Idling after each click lets fragment transactions and link writes finish before the next
     * assertion.
     */
    private static void click(View v) {
        v.performClick();
        SppLink.idle();
    }

    /**
     * The returned stream yields each frame the app sends to the connected bulb.
     */
    private InputStream connect() throws InterruptedException {
        return SppLink.connect(device, "00:11:22:33:44:5A", "Smart-Bulb2");
    }

    private View open(int row, String tag) {
        click(list.findViewById(row));
        return pages.findFragment(tag).getView();
    }

    private String title() {
        return ((TextView) list.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Clicks the row at index in the time list of the most recent dialog.
     */
    private void pickTime(int index) {
        ListView times = ShadowDialog.getLatestDialog().findViewById(R.id.time_list);
        shadowOf(times).performItemClick(index);
        SppLink.idle();
    }

    @Test
    public void listOpensEachPageInItsContentAndBackReturns() {
        // The saving-power row is shown by default and the wake-up row hidden, until the config
        // says otherwise.
        for (int id : new int[]{R.id.layout_sleep_mode, R.id.layout_specification, R.id.layout_saving_power, R.id.tone_turn}) {
            assertTrue(list.findViewById(id).isShown());
        }
        assertFalse(list.findViewById(R.id.layout_wakeup_mode).isShown());
        assertEquals("Version 1.0", ((TextView) list.findViewById(R.id.version_tv)).getText().toString());
        int[] rows = {R.id.layout_sleep_mode, R.id.layout_specification, R.id.layout_saving_power};
        String[] tags = {"tag.setting.sleepmode", "tag.specification.view", "tag.saving.power.view"};
        int[] titles = {R.string.label_sleep_mode_text, R.string.title_specification, R.string.label_saving_power_mode_text};
        // Each page is placed inside setting_content and hides the list. It must restore the list,
        // the settings title and an invisible back button both through the page's back button
        // (first page) and through the system back.
        for (int i = 0; i < rows.length; i++) {
            View page = open(rows[i], tags[i]);
            assertTrue(page.isShown());
            assertEquals(list.findViewById(R.id.setting_content), page.getParent());
            assertEquals(activity.getString(titles[i]), title());
            assertFalse(list.findViewById(R.id.setting_list_layout).isShown());
            if (i == 0) {
                click(list.findViewById(R.id.back));
            } else {
                activity.onBackPressed();
            }
            SppLink.idle();
            assertTrue(list.findViewById(R.id.setting_list_layout).isShown());
            assertEquals(activity.getString(R.string.title_settings), title());
            assertEquals(View.INVISIBLE, list.findViewById(R.id.back).getVisibility());
        }
    }

    @Test
    public void wakeUpEntryReplacesSavingPowerWhenConfigSaysSo() {
        // The flag is static and read when the tab is built again, so the tabs are switched.
        // finally restores it for other tests.
        AppConfig.savingPowerSupported = false;
        try {
            click(activity.findViewById(R.id.tab_control));
            click(activity.findViewById(R.id.tab_settings));
            assertTrue(list.findViewById(R.id.layout_wakeup_mode).isShown());
            assertFalse(list.findViewById(R.id.layout_saving_power).isShown());
        } finally {
            AppConfig.savingPowerSupported = true;
        }
    }

    @Test
    public void toneSwitchKeepsItsStateAndSendsTone() throws Exception {
        InputStream sink = connect();
        View tone = list.findViewById(R.id.tone_turn);
        // The switch starts on. Each click sends {13, state} and stores the state under "on" in
        // the "tone" preferences.
        assertTrue(((android.widget.CompoundButton) tone).isChecked());
        click(tone);
        assertArrayEquals(new int[]{13, 0}, SppLink.readFrame(sink));
        assertFalse(activity.getSharedPreferences("tone", 0).getBoolean("on", true));
        click(tone);
        assertArrayEquals(new int[]{13, 1}, SppLink.readFrame(sink));
        assertTrue(activity.getSharedPreferences("tone", 0).getBoolean("on", false));
    }

    @Test
    public void sleepModeSendsStateWithChosenMinutes() throws Exception {
        InputStream sink = connect();
        View page = open(R.id.layout_sleep_mode, "tag.setting.sleepmode");
        click(page.findViewById(R.id.turn));
        // Switching on sends the default of 30 minutes. A cancelled dialog leaves that value, and
        // index 3 gives 60. The 60 appears both in the text, coloured by the one span, and in the
        // next frame.
        assertArrayEquals(new int[]{19, 1, 30}, SppLink.readFrame(sink));
        click(page.findViewById(R.id.layout_down_time));
        ShadowDialog.getLatestDialog().cancel();
        SppLink.idle();
        click(page.findViewById(R.id.layout_down_time));
        pickTime(3);
        Spanned text = (Spanned) ((TextView) page.findViewById(R.id.text_down_time)).getText();
        assertEquals("Sleep after 60 minutes", text.toString());
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("60", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        // a cancelled dialog changed nothing: the first frame after it carries the picked time
        assertArrayEquals(new int[]{19, 1, 60}, SppLink.readFrame(sink));
        click(page.findViewById(R.id.turn));
        assertArrayEquals(new int[]{19, 0, 60}, SppLink.readFrame(sink));
    }

    @Test
    public void savingPowerKeepsTimeWhileOffAndSendsItWhenOn() throws Exception {
        InputStream sink = connect();
        View page = open(R.id.layout_saving_power, "tag.saving.power.view");
        click(page.findViewById(R.id.layout_down_time));
        // Index 0 is 10 minutes. The real sleeps and looper steps give any send about 300 ms to
        // happen, yet the stream must stay empty while the switch is off.
        pickTime(0);
        assertEquals("Turn off after 10 minutes", ((TextView) page.findViewById(R.id.text_down_time)).getText().toString());
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals("nothing is sent while off", 0, sink.available());
        click(page.findViewById(R.id.turn));
        // Switching on sends the kept time. A new choice while on (index 4, 90 minutes) is sent at
        // once.
        assertArrayEquals(new int[]{20, 1, 10}, SppLink.readFrame(sink));
        click(page.findViewById(R.id.layout_down_time));
        pickTime(4);
        assertArrayEquals(new int[]{20, 1, 90}, SppLink.readFrame(sink));
    }

    /** One finger at (100, y), or two at (x0, 150) and (x1, 150) when x1 is given; returns the image matrix. */
    private static float[] touch(ImageViewTouch image, int action, float y, float... x) {
        // With two fingers, the pointer ids are 0 and 1 and both points share y. The obtain call
        // sets pointer count 2 and unit precision, with zero meta state, buttons, device, edge
        // flags, source and flags.
        MotionEvent e;
        if (x.length == 0) {
            e = MotionEvent.obtain(0, 0, action, 100, y, 0);
        } else {
            MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            ids[1].id = 1;
            for (int i = 0; i < 2; i++) {
                at[i].x = x[i];
                at[i].y = y;
            }
            e = MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        }
        image.dispatchTouchEvent(e);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        return m;
    }

    @Test
    public void specificationImageDragsAndZoomsWithinLimits() {
        ImageViewTouch image = open(R.id.layout_specification, "tag.specification.view").findViewById(R.id.image);
        assertTrue(image.getDrawable() != null && image.isShown());
        // The pre-draw pass runs the first fit, so the first touch reads the fitted scale.
        image.getViewTreeObserver().dispatchOnPreDraw();
        float fit = touch(image, MotionEvent.ACTION_DOWN, 150)[Matrix.MSCALE_X];
        // the first fit is by width
        assertEquals((float) image.getWidth() / image.getDrawable().getIntrinsicWidth(), fit, 1e-3);
        // Fingers at 110 and 210 are 100 px apart. Moving them to 60 and 260 (200 px) doubles the
        // scale. At 0 and 1000 (1000 px) the zoom would pass the limit, and at 150 and 170 (20 px)
        // it would fall below the fit.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 110, 210);
        assertEquals(2 * fit, touch(image, MotionEvent.ACTION_MOVE, 150, 60, 260)[Matrix.MSCALE_X], 1e-3);
        // beyond the 5x limit the last zoom stays; below the fit it snaps back to the fit
        assertEquals(2 * fit, touch(image, MotionEvent.ACTION_MOVE, 150, 0, 1000)[Matrix.MSCALE_X], 1e-3);
        assertEquals(fit, touch(image, MotionEvent.ACTION_MOVE, 150, 150, 170)[Matrix.MSCALE_X], 1e-3);
        touch(image, MotionEvent.ACTION_UP, 150);
        // a drag moves the (taller than the view) image, but neither its top nor its bottom edge enters the view
        touch(image, MotionEvent.ACTION_DOWN, 150);
        assertEquals(-10, touch(image, MotionEvent.ACTION_MOVE, 140)[Matrix.MTRANS_Y], 1e-3);
        assertEquals(0, touch(image, MotionEvent.ACTION_MOVE, 250)[Matrix.MTRANS_Y], 1e-3);
        float bottom = image.getHeight() - fit * image.getDrawable().getIntrinsicHeight();
        assertEquals(bottom, touch(image, MotionEvent.ACTION_MOVE, -5000)[Matrix.MTRANS_Y], 1e-3);
        touch(image, MotionEvent.ACTION_UP, 150);
        // a new bitmap drops the old zoom and pan, also for the next touch
        image.setImageBitmap(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        assertTrue(image.getImageMatrix().isIdentity());
        assertEquals(1, touch(image, MotionEvent.ACTION_DOWN, 150)[Matrix.MSCALE_X], 1e-3);
    }

    @Test
    public void anotherImageViewFitsTheBitmapSetAfterItsFirstDraw() {
        open(R.id.layout_specification, "tag.specification.view").findViewById(R.id.image)
                .getViewTreeObserver().dispatchOnPreDraw();
        ImageViewTouch later = new ImageViewTouch(activity);
        later.layout(0, 0, 300, 400);
        later.getViewTreeObserver().dispatchOnPreDraw();
        later.setImageBitmap(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        later.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(0.5f, touch(later, MotionEvent.ACTION_DOWN, 150)[Matrix.MSCALE_X], 1e-3);
    }

    @Test
    public void testingEntryAppearsAfterTheTitleTapCount() {
        // The taps needed come from a resource; one fewer than that count must leave the testing
        // row hidden.
        int count = activity.getResources().getInteger(R.integer.test_model_helper_count);
        View title = list.findViewById(R.id.title);
        for (int i = 1; i < count; i++) {
            title.performClick();
            assertFalse(list.findViewById(R.id.layout_testing).isShown());
        }
        title.performClick();
        assertTrue(list.findViewById(R.id.layout_testing).isShown());
    }

    @Test
    public void soundToneFragmentOpensWithItsLayout() {
        // The fragment is added by itself to the activity's fragment_content, so its layout is
        // checked outside the settings list.
        SoundToneFragment tone = new SoundToneFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, tone, "tone").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        View page = tone.getView();
        assertEquals(activity.getString(R.string.label_bluetooth_tone_text),
                ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.back).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_show_list).getVisibility());
    }
}
