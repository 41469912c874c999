/*
 * Drives MainActivity's settings dialog under Robolectric and checks that saved choices take
 * effect. Speed, pitch, volume and tone reach the AudioTrack and Equalizer of the next spoken
 * tile. Tile size changes the grid and persists. The exit checkbox decides whether Back finishes
 * the activity. openSettings returns the form inside the dialog's ScrollView, save presses its
 * positive button, and the two shadows record the track and equalizer playback used.
 */
package com.gartara.tapeytalk;

import static com.gartara.tapeytalk.BundledTextToSpeechTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.PlaybackParams;
import android.media.audiofx.Equalizer;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFloatAudioTrack.class, ShadowTrackedEqualizer.class})
public class SettingsTest {
    // Menu item 2 opens the settings dialog. The form children are addressed by position in every
    // test, so a change in the order the form is built breaks them all.
    private static ViewGroup openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return (ViewGroup) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
    }

    private static void save() {
        PhraseEditingTest.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void savedVoiceSettingsReachTheNextUtterance() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup form = openSettings(activity);
        ((SeekBar) form.getChildAt(1)).setProgress(9);
        assertEquals("Speed: 1.5×", ((TextView) form.getChildAt(0)).getText().toString());
        ((SeekBar) form.getChildAt(3)).setProgress(0);
        ((SeekBar) form.getChildAt(5)).setProgress(40);
        assertEquals("Volume: 40%", ((TextView) form.getChildAt(4)).getText().toString());
        ((Spinner) form.getChildAt(6)).setSelection(VoiceSettings.TONE_CLEAR);
        save();

        // The counter is static and shared by all tracks and tests, so it is zeroed here to make
        // the wait below see only samples from this click.
        ShadowFloatAudioTrack.samplesWritten.set(0);
        activity.grid.getChildAt(0).performClick();
        // The test polls until samples reach a track; only then is lastTrack set and its playback
        // parameters meaningful.
        waitFor(() -> ShadowFloatAudioTrack.samplesWritten.get() > 0);
        PlaybackParams params = ShadowFloatAudioTrack.lastTrack.getPlaybackParams();
        assertEquals(1.5f, params.getSpeed(), 0.001f);
        assertEquals(0.8f, params.getPitch(), 0.001f);
        Equalizer equalizer = ShadowTrackedEqualizer.lastEqualizer;
        short[] range = equalizer.getBandLevelRange();
        boolean shaped = false;
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            // getCenterFreq reports millihertz while toneBandLevel takes hertz, hence the division
            // by 1000; for example the 60000 band becomes 60 Hz.
            int expected = VoiceSettings.toneBandLevel(VoiceSettings.TONE_CLEAR,
                    equalizer.getCenterFreq(band) / 1000, range[0], range[1]);
            assertEquals(expected, equalizer.getBandLevel(band));
            // Requiring at least one non-zero band means an equalizer left flat fails, even though
            // flat bands would match a zero expectation.
            shaped |= expected != 0;
        }
        assertTrue(shaped);
    }

    @Test
    public void largerTileSizeGivesFewerColumnsAndTallerTiles() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        int columns = activity.grid.getColumnCount();
        int height = activity.grid.getChildAt(0).getLayoutParams().height;
        ((Spinner) openSettings(activity).getChildAt(7)).setSelection(LayoutSizing.LARGE);
        save();
        assertTrue(activity.grid.getColumnCount() < columns);
        assertTrue(activity.grid.getChildAt(0).getLayoutParams().height > height);
        controller.destroy();

        // The activity created after destroy must match the larger-tile column count, which shows
        // the tile size was saved and not only applied in memory.
        assertEquals(activity.grid.getColumnCount(),
                Robolectric.setupActivity(MainActivity.class).grid.getColumnCount());
    }

    @Test
    public void backStaysOnTheBoardOnlyWhilePreventAccidentalExitsIsOn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((CheckBox) openSettings(activity).getChildAt(8)).setChecked(true);
        save();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        ((CheckBox) openSettings(activity).getChildAt(8)).setChecked(false);
        save();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
