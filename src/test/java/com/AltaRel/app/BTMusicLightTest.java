/*
 * Builds the main activity under Robolectric with native graphics so that views really draw. It
 * checks the control fragment, its title and colour wheel, the four tab labels and the device
 * object, then saves the rendered window as a PNG.
 */
package com.AltaRel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.AltaRel.app.bluetooth.BulbControlFragment;
import com.AltaRel.application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app starts on the control page with its four tabs. The README's start command runs this
 * class: it also writes what the screen shows to target/btmusiclight.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BTMusicLightTest {
    @Test
    public void startsOnControlPageWithFourTabs() throws Exception {
        // setupActivity runs create, start, resume and visible, so the fragments and their views
        // exist when the asserts run.
        BTMusicLight activity = Robolectric.setupActivity(BTMusicLight.class);

        assertTrue(activity.getLocalFragmentManager().findFragment("tag.control") instanceof BulbControlFragment);
        View control = activity.getLocalFragmentManager().findFragment("tag.control").getView();
        assertEquals(activity.getString(R.string.title_control),
                ((TextView) control.findViewById(R.id.title)).getText().toString());
        assertTrue(control.findViewById(R.id.color_picker_view).isShown());
        // tabs and titles are parallel arrays: index i pairs each tab view with its label string.
        int[] tabs = {R.id.tab_control, R.id.tab_effect, R.id.tab_music, R.id.tab_settings};
        int[] titles = {R.string.title_control, R.string.title_effect, R.string.text_title_music, R.string.title_settings};
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = activity.findViewById(tabs[i]);
            assertTrue(tab.isShown());
            assertEquals(activity.getString(titles[i]), tab.getText().toString());
        }
        assertNotNull(activity.getDevice());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; createBitmap throws if either side
        // is zero, so this relies on the layout pass that setupActivity has run.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        // mkdirs creates the target directory when it is missing, because FileOutputStream does
        // not create parent directories.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/btmusiclight.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
