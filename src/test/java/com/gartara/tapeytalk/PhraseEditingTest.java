package com.gartara.tapeytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhraseEditingTest {
    private static ViewGroup form(AlertDialog dialog) {
        return (ViewGroup) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
    }

    private static AlertDialog openAddDialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(1);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static AlertDialog openEditDialog(MainActivity activity, int tile) {
        activity.grid.getChildAt(tile).performLongClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(MainActivity activity, AlertDialog dialog, Uri uri) {
        form(dialog).getChildAt(6).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static List<String> grants(Context context) {
        List<String> uris = new ArrayList<>();
        for (UriPermission grant : context.getContentResolver().getPersistedUriPermissions()) {
            uris.add(grant.getUri().toString());
        }
        return uris;
    }

    @Test
    public void addedPhraseShowsInItsCategoryAndAfterANewLaunch() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = openAddDialog(first.get());
        ((EditText) form(dialog).getChildAt(1)).setText("Sleepy");
        ((EditText) form(dialog).getChildAt(2)).setText("I feel sleepy");
        ((Spinner) form(dialog).getChildAt(3)).setSelection(3);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("💬\nSleepy", MainActivityTest.tileText(first.get(), 8));
        first.destroy();

        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        second.categoryRow.getChildAt(3).performClick();
        assertEquals("💬\nSleepy", MainActivityTest.tileText(second, 8));
    }

    @Test
    public void editedPhraseKeepsItsIdAndShowsThePickedPicture() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri first = Uri.parse("content://pictures/1");
        Uri second = Uri.parse("content://pictures/2");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(second,
                () -> new ByteArrayInputStream(png.toByteArray()));

        AlertDialog dialog = openEditDialog(activity, 0);
        ((EditText) form(dialog).getChildAt(1)).setText("Yes please");
        pick(activity, dialog, first);
        assertEquals(List.of(first.toString()), grants(activity));
        pick(activity, dialog, second);
        assertEquals(List.of(second.toString()), grants(activity));
        assertTrue(dialog.isShowing());
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        TextView tile = (TextView) activity.grid.getChildAt(0);
        assertEquals("Yes please", tile.getText().toString());
        assertNotNull(tile.getCompoundDrawables()[1]);
        JSONArray saved = new JSONArray(activity.getSharedPreferences("tapeytalk", Context.MODE_PRIVATE)
                .getString("phrases", null));
        assertEquals("built-in-yes", saved.getJSONObject(0).getString("id"));
        assertEquals(second.toString(), saved.getJSONObject(0).getString("imageUri"));
    }

    @Test
    public void deletedBuiltInIsNotBackAfterANewLaunch() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        press(openEditDialog(first.get(), 0), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("❌\nNo", MainActivityTest.tileText(first.get(), 0));
        first.destroy();

        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        assertEquals(9, second.grid.getChildCount());
        assertTrue(second.getSharedPreferences("tapeytalk", Context.MODE_PRIVATE)
                .getStringSet("dismissed_ids", null).contains("built-in-yes"));
    }

    @Test
    public void openingASecondCaregiverDialogClosesTheFirst() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog edit = openEditDialog(controller.get(), 0);
        AlertDialog add = openAddDialog(controller.get());
        assertFalse(edit.isShowing());
        assertTrue(add.isShowing());
        controller.destroy();
        assertFalse(add.isShowing());
    }
}
