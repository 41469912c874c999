package com.gartara.tapeytalk;

import static com.gartara.tapeytalk.BundledTextToSpeechTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFloatAudioTrack.class)
public class MainActivityTest {
    static String tileText(MainActivity activity, int index) {
        return ((TextView) activity.grid.getChildAt(index)).getText().toString();
    }

    @Test
    public void startShowsCoreTiles() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(CategoryCatalog.categories().size(), activity.categoryRow.getChildCount());
        assertEquals(10, activity.grid.getChildCount());
        assertEquals("✅\nYes", tileText(activity, 0));
    }

    @Test
    public void categoryButtonSwapsTheTiles() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.categoryRow.getChildAt(3).performClick();
        assertEquals(8, activity.grid.getChildCount());
        assertEquals("😊\nHappy", tileText(activity, 0));
    }

    @Test
    public void tileTapSpeaks() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowFloatAudioTrack.samplesWritten.set(0);
        activity.grid.getChildAt(0).performClick();
        waitFor(() -> ShadowFloatAudioTrack.samplesWritten.get() > 0);
    }

    @Test
    public void typedMessageSpeaksButBlankTextDoesNot() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText message = activity.findViewById(R.id.custom_message);
        View speak = ((ViewGroup) message.getParent()).getChildAt(1);
        ShadowFloatAudioTrack.samplesWritten.set(0);
        message.setText("Hello");
        speak.performClick();
        waitFor(() -> ShadowFloatAudioTrack.samplesWritten.get() > 0);
        Thread.sleep(100);

        ShadowFloatAudioTrack.samplesWritten.set(0);
        message.setText("   ");
        speak.performClick();
        Thread.sleep(100);
        assertEquals(0, ShadowFloatAudioTrack.samplesWritten.get());
    }

    @Test
    public void voiceThatCannotLoadShowsItsMessageAndRefusals() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getFilesDir(), "bundled-tts").createNewFile());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> activity.status.getText().toString().equals(
                "The built-in English voice is unavailable on this device."));
        activity.grid.getChildAt(0).performClick();
        assertEquals("The built-in voice is not available.", activity.status.getText().toString());
    }

    @Test
    public void secondLaunchReadsTheSavedListSkippingRejectedEntries() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().getSharedPreferences("tapeytalk", Context.MODE_PRIVATE).edit().putString("phrases",
                "[{\"id\":\"mine\",\"icon\":\"⭐\",\"label\":\"Mine\",\"speech\":\"My phrase\"},"
                        + "{\"id\":\"broken\",\"label\":\"No speech\"}]").apply();
        first.destroy();

        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, second.grid.getChildCount());
        assertEquals("⭐\nMine", tileText(second, 0));
    }
}
