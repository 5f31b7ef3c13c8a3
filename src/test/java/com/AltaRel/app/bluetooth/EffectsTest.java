/*
 * Checks the effects page through LightControlsTest's static helpers: each test connects a
 * Smart-Bulb2, opens the effect tab and reads the link frame by frame. The first test walks the
 * five rows; the second drives each effect's controls and checks that the effect on show is sent
 * again when its tab is reopened or the activity resumes.
 */
package com.AltaRel.app.bluetooth;

import static com.AltaRel.app.bluetooth.LightControlsTest.*;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.AltaRel.app.BTMusicLight;
import com.AltaRel.application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Issue 4: the effects page, its five rows and their children's commands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest {
    /**
     * ROWS and TAGS are parallel: index i pairs a row with its child fragment's tag, so the
     * spectrum row at index 3 shows the fragment tagged gradient.
     */
    static final int[] ROWS = {R.id.layout_flicker, R.id.layout_pulsation, R.id.layout_rainbow, R.id.layout_spectrum, R.id.layout_bougie};
    static final String[] TAGS = {"tag.effect.flicker", "tag.effect.pulsation", "tag.effect.rainbow", "tag.effect.gradient", "tag.effect.bougie"};

    @Test
    public void eachRowShowsItsEffectHighlightsTheRowAndSendsTheEffect() throws Exception {
        BTMusicLight a = start("Smart-Bulb2").get();
        click(a.getWindow().getDecorView(), R.id.tab_effect);
        // The colour bar has no size yet, so flicker falls back to red at speed 50.
        expect(17, 1, 50, 255, 0, 0);
        View effects = page(a, "tag.effect");
        // sent[row - 1] is the first frame of rows 1 to 4; the spectrum row sends the mode frame
        // 12, 1 before its effect frame, which the check inside the loop reads.
        int[][] sent = {{17, 2, 50, 0, 0, 0}, {17, 3, 50, 0, 0, 255}, {12, 1}, {17, 5, 50, 255, 0, 0}};
        // Row 0 is skipped because flicker is already shown and sent when the tab opens.
        for (int row = 1; row < 5; row++) {
            click(effects, ROWS[row]);
            expect(sent[row - 1]);
            if (row == 3) {
                expect(17, 4, 50, 255, 0, 0);
            }
            for (int i = 0; i < 5; i++) {
                Fragment child = a.getLocalFragmentManager().findFragment(TAGS[i]);
                // A missing child fragment counts as hidden, so only the clicked row's fragment
                // may be both present and visible.
                assertEquals(TAGS[i], i == row, child != null && !child.isHidden());
                TextView label = (TextView) ((ViewGroup) effects.findViewById(ROWS[i])).getChildAt(1);
                assertEquals(a.getResources().getColor(i == row ? R.color.color_tab_title_selected
                        : R.color.color_tab_title_defalut), label.getCurrentTextColor());
            }
        }
        a.onBackPressed();
        com.AltaRel.bt.SppLink.idle();
        assertTrue(a.getLocalFragmentManager().findFragment("tag.effect").isHidden());
        assertFalse(a.getLocalFragmentManager().findFragment("tag.control").isHidden());
    }

    @Test
    public void effectControlsSendAndTheShownEffectResendsWhenShownAgainOrResumed() throws Exception {
        ActivityController<BTMusicLight> c = start("Smart-Bulb2");
        BTMusicLight a = c.get();
        click(a.getWindow().getDecorView(), R.id.tab_effect);
        expect(17, 1, 50, 255, 0, 0);
        View effects = page(a, "tag.effect");
        View flicker = page(a, TAGS[0]);
        bar(flicker, R.id.speedBar, 80);
        expect(17, 1, 80, 255, 0, 0);
        // The colour frame keeps the speed of 80 set just before; only the last three bytes
        // change.
        bar(flicker, R.id.colorBar, 75);
        expect(17, 1, 80, 0, 130, 123);

        click(effects, ROWS[1]);
        expect(17, 2, 50, 0, 0, 0);
        View pulsation = page(a, TAGS[1]);
        int[] buttons = {R.id.btn_white, R.id.btn_yellow, R.id.btn_red, R.id.btn_sky_blue, R.id.btn_blue, R.id.btn_green, R.id.btn_purple, R.id.btn_light_blue};
        int[][] colours = {{255, 255, 255}, {255, 255, 0}, {255, 0, 0}, {135, 206, 235}, {0, 0, 255}, {0, 255, 0}, {128, 0, 128}, {173, 216, 230}};
        // Each colour button sends its RGB at the default speed of 50; light blue is pressed last
        // and stays selected, so the speed change below sends 173, 216, 230.
        for (int i = 0; i < 8; i++) {
            click(pulsation, buttons[i]);
            expect(17, 2, 50, colours[i][0], colours[i][1], colours[i][2]);
        }
        bar(pulsation, R.id.speedBar, 20);
        expect(17, 2, 20, 173, 216, 230);

        click(effects, ROWS[2]);
        expect(17, 3, 50, 0, 0, 255);
        bar(page(a, TAGS[2]), R.id.speedBar, 90);
        expect(17, 3, 90, 0, 0, 255);

        click(effects, ROWS[3]);
        expect(12, 1);
        expect(17, 4, 50, 255, 0, 0);
        bar(page(a, TAGS[3]), R.id.speedBar, 10);
        // The gradient row sends 12, 1 before every effect frame, a speed change included.
        expect(12, 1);
        expect(17, 4, 10, 255, 0, 0);

        click(effects, ROWS[4]);
        expect(17, 5, 50, 255, 0, 0);
        bar(page(a, TAGS[4]), R.id.colorBar, 50);
        expect(17, 5, 50, 0, 255, 0);

        // Flicker comes back with the speed 80 and colour 0, 130, 123 set earlier, so each effect
        // keeps its own settings across row changes.
        click(effects, ROWS[0]);
        expect(17, 1, 80, 0, 130, 123);
        click(a.getWindow().getDecorView(), R.id.tab_control);
        // Leaving for the control tab sends nothing; reopening the effect tab, and a pause
        // followed by a resume, each send the effect on show once.
        nothingSent();
        click(a.getWindow().getDecorView(), R.id.tab_effect);
        expect(17, 1, 80, 0, 130, 123);
        c.pause().resume();
        expect(17, 1, 80, 0, 130, 123);
        nothingSent();

        // the colour bar is attached, so progress set off the main thread is drawn and sent
        SeekBar colour = flicker.findViewById(R.id.colorBar);
        Thread other = new Thread(() -> colour.setProgress(50));
        other.start();
        // join waits for the off-thread setProgress to finish before the looper is drained.
        other.join();
        com.AltaRel.bt.SppLink.idle();
        // A drawable level runs from 0 to 10000, so 5000 means the bar is drawn half full.
        assertEquals(5000, colour.getProgressDrawable().getLevel());
        // A colour bar at 50 sends green, the same value the bougie colour bar sent at 50 above.
        expect(17, 1, 80, 0, 255, 0);
    }
}
