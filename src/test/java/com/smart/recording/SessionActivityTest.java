/*
 * Exercises the session screen under Robolectric by building SessionActivity, driving its list,
 * popups, option dialog, billing result and back key, then checking views, toasts, preferences,
 * session folders and the intents it starts. Session folders live under the app's files folder,
 * and the list view holds an "add new" entry at index 0 followed by one button per session. Each
 * test opens a fresh activity; a test that opens it twice sees the folders and preferences the
 * first one left behind. Intents are read from the Robolectric shadow in the order they were
 * started, so each check consumes one.
 */
package com.smart.recording;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SessionActivityTest extends Host {

    /**
     * setup() runs the activity through create, start and resume, so the list and the default
     * session are already built when this returns.
     */
    private static SessionActivity open() {
        return Robolectric.buildActivity(SessionActivity.class).setup().get();
    }

    private static LinearLayout list(Activity activity) {
        return activity.findViewById(R.id.dynamic);
    }

    private static String startText(Activity activity) {
        return flat(activity.findViewById(R.id.start_listening_button));
    }

    private static String folder(String name) {
        return new File(app().getFilesDir(), name).getPath();
    }

    /**
     * Takes the next started intent off the shadow's queue and checks its target class, so a
     * second call looks at the following start, not the same one.
     */
    private static Intent started(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theListShowsEachSessionAndHighlightsTheDefault() throws Exception {
        // The first open, with no session folders at all, makes UNTITLED as a starting session.
        open();
        assertTrue(new File(folder("UNTITLED")).isDirectory());
        Files.write(new File(session("BETA"), "a.pcm").toPath(), new byte[2048]);

        SessionActivity activity = open();
        LinearLayout list = list(activity);
        // Three children: the "add new" entry, then BETA before UNTITLED; 2048 bytes shows as "2
        // kB".
        assertEquals(3, list.getChildCount());
        assertEquals("BETA 1 file - 2 kB", flat(list.getChildAt(1)));
        assertEquals("UNTITLED 0 files - 0 kB", flat(list.getChildAt(2)));
        int highlight = activity.getColor(R.color.app_colorA1);
        // Only the default session, here UNTITLED, gets the highlight colour.
        assertEquals(highlight, ((Button) list.getChildAt(2)).getCurrentTextColor());
        assertTrue(highlight != ((Button) list.getChildAt(1)).getCurrentTextColor());
        assertEquals("Start listening in (UNTITLED)", startText(activity));
    }

    @Test
    public void theFirstShownSessionIsTheDefaultWhenNoneIsStored() throws Exception {
        // A plain file in the files folder is not listed as a session, so MUSIC is the first shown
        // and becomes the default.
        Files.write(new File(app().getFilesDir(), "LOG_1.txt").toPath(), new byte[1]);
        session("MUSIC");
        assertEquals("Start listening in (MUSIC)", startText(open()));
    }

    @Test
    public void addNewNamesASessionAndListensInIt() {
        grantPermissions();
        SessionActivity activity = open();
        click(list(activity).getChildAt(0));
        EditText name = (EditText) dialogView(R.id.track_name);
        // A name of only spaces is refused: the dialog stays open and nothing is started.
        name.setText("   ");
        click(dialogView(R.id.dialogButtonOK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        name.setText("road trip_2!");
        // The field upper-cases as it is typed and drops '_' and '!', keeping the space: "road
        // trip_2!" becomes "ROAD TRIP2".
        assertEquals("ROAD TRIP2", name.getText().toString());
        click(dialogView(R.id.dialogButtonOK));
        Intent listen = started(activity, RecordActivity.class);
        assertEquals(folder("ROAD TRIP2"), listen.getStringExtra("path"));
        assertEquals("ROAD TRIP2", listen.getStringExtra("sessionName"));
        assertTrue(new File(folder("ROAD TRIP2")).isDirectory());
    }

    @Test
    public void startListeningAsksForThePermissionsFirst() {
        SessionActivity activity = open();
        click(activity.findViewById(R.id.start_listening_layout));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        // The permission request shows up as a started activity with this action; taking it here
        // keeps the null check below meaningful.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // One denied permission out of two is enough to refuse: a toast and no RecordActivity.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("Missing Permissions!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        grantPermissions();
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Once both are granted, the answer to request 0 goes on to listen in the default session.
        assertEquals(folder("UNTITLED"), started(activity, RecordActivity.class).getStringExtra("path"));
        // With permissions already held, the button starts listening with no new request.
        click(activity.findViewById(R.id.start_listening_button));
        assertEquals("UNTITLED", started(activity, RecordActivity.class).getStringExtra("sessionName"));
    }

    /** Opens the popup of the session shown second in the list (the first after "add new"). */
    private static SessionActivity popup() {
        session("BETA");
        session("GAMMA");
        SessionActivity activity = open();
        // BETA sorts before GAMMA, so child 1 opens BETA's popup.
        click(list(activity).getChildAt(1));
        assertEquals("BETA", flat(dialogView(R.id.text_button)));
        return activity;
    }

    @Test
    public void aSessionsPopupListensInIt() {
        grantPermissions();
        SessionActivity activity = popup();
        click(dialogView(R.id.listening_button));
        Intent listen = started(activity, RecordActivity.class);
        assertEquals(folder("BETA"), listen.getStringExtra("path"));
        assertEquals("BETA", listen.getStringExtra("sessionName"));
    }

    @Test
    public void aSessionsPopupShowsItsRecordings() {
        SessionActivity activity = popup();
        click(dialogView(R.id.traks_button));
        Intent play = started(activity, PlayActivity.class);
        assertEquals(folder("BETA"), play.getStringExtra("path"));
        assertEquals("BETA", play.getStringExtra("sessionName"));
    }

    @Test
    public void aSessionsPopupRenamesIt() {
        SessionActivity activity = popup();
        click(dialogView(R.id.edit_button));
        // The typed name is upper-cased, so the folder is renamed to ALPHA, and the list entry and
        // start text follow it.
        name("alpha");
        assertTrue(new File(folder("ALPHA")).isDirectory());
        assertFalse(new File(folder("BETA")).exists());
        assertEquals("ALPHA 0 files - 0 kB", flat(list(activity).getChildAt(1)));
        assertEquals("Start listening in (ALPHA)", startText(activity));
    }

    @Test
    public void aSessionsPopupDeletesItWithItsFilesOnceConfirmed() throws Exception {
        Files.write(new File(session("BETA"), "a.pcm").toPath(), new byte[2]);
        SessionActivity activity = popup();
        click(dialogView(R.id.delete_button));
        // The first click only asks; nothing is deleted until Yes.
        assertEquals("Delete BETA?", flat(dialogView(R.id.text_button)));
        click(dialogView(R.id.dialogButtonYes));
        assertFalse(new File(folder("BETA")).exists());
        // Only "add new" and GAMMA remain, and the default falls to GAMMA.
        assertEquals(2, list(activity).getChildCount());
        assertEquals("Start listening in (GAMMA)", startText(activity));
    }

    @Test
    public void optionsSetTheQualityAndLengthsThatListeningUses() {
        SessionActivity activity = open();
        click(activity.findViewById(R.id.options_button));
        Button quality = (Button) dialogView(R.id.quality_button);
        assertEquals("Good quality", flat(quality));
        // Each click moves the quality label on; starting from Good it goes to High, then to Low.
        click(quality);
        assertEquals("High quality", flat(quality));
        click(quality);
        assertEquals("Low quality", flat(quality));
        click(quality);
        // Four clicks in all leave the setting that RecordActivity reads as 44100 Hz.
        click(quality);
        ((SeekBar) dialogView(R.id.seekBar1)).setProgress(0);
        assertEquals("5 seconds", flat(dialogView(R.id.time_button1)));
        ((SeekBar) dialogView(R.id.seekBar3)).setProgress(10);
        assertEquals("30 minutes", flat(dialogView(R.id.time_button3)));
        click(dialogView(R.id.dialogButtonOk));

        // The second length was not touched, so RecordActivity shows 30 seconds for it.
        RecordActivity record = listen("UNTITLED").get();
        assertEquals(44100, RecordActivity.frequency);
        assertEquals("5 seconds", flat(record.findViewById(R.id.lenght1_button)));
        assertEquals("30 seconds", flat(record.findViewById(R.id.lenght2_button)));
        assertEquals("30 minutes", flat(record.findViewById(R.id.lenght3_button)));
    }

    @Test
    public void lengthsMapBetweenSecondsAndSliderSteps() {
        // A stored 7 is not on any slider step, and 11025 is stored as the quality.
        prefs().edit().putInt("length1", 7).putInt("length3", 1800).putInt("quality", 11025).commit();
        SessionActivity activity = open();
        // Steps map seconds both ways: 10 s is step 1, 1800 s is step 10, 15 s is step 2 and 60 s
        // ("1 minutes") is step 5.
        assertEquals(1, activity.getProgressIndex(10));
        assertEquals(10, activity.getProgressIndex(1800));
        assertEquals(0, activity.getProgressIndex(5));
        // A value between steps, 7 s, falls back to step 0 just like 5 s, which is why the dialog
        // below shows "5 seconds".
        assertEquals(0, activity.getProgressIndex(7));
        assertEquals("15 seconds", activity.convertLength(2));
        assertEquals("1 minutes", activity.convertLength(5));

        click(activity.findViewById(R.id.options_button));
        assertEquals("5 seconds", flat(dialogView(R.id.time_button1)));
        assertEquals("30 minutes", flat(dialogView(R.id.time_button3)));
        // The default button resets quality to Good and the three sliders to steps 1, 4 and 7.
        click(dialogView(R.id.dialogButtonDefault));
        assertEquals("Good quality", flat(dialogView(R.id.quality_button)));
        assertEquals(1, ((SeekBar) dialogView(R.id.seekBar1)).getProgress());
        assertEquals(4, ((SeekBar) dialogView(R.id.seekBar2)).getProgress());
        assertEquals(7, ((SeekBar) dialogView(R.id.seekBar3)).getProgress());
    }

    @Test
    public void sizesReadInBinaryUnits() {
        SessionActivity activity = open();
        // Zero is written as "0 kB", not in bytes.
        assertEquals("0 kB", activity.readableFileSize(0));
        // Below 1024 the size stays in bytes, with a grouping separator.
        assertEquals("1,023 B", activity.readableFileSize(1023));
        assertEquals("1.5 kB", activity.readableFileSize(1536));
        // 1500000 / 1048576 is about 1.43, shown with one decimal as "1.4 MB".
        assertEquals("1.4 MB", activity.readableFileSize(1500000));
    }

    @Test
    public void removeAdsGoesToTheStoreAndThanksForADeliveredPurchase() {
        SessionActivity activity = open();
        clickText(activity.getWindow().getDecorView(), "Remove ads");
        clickText(activity.getString(R.string.ok));
        // Confirming does not start a purchase screen for a result, and ads stay on.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(SessionActivity.show_ads);

        // Request 1001 with purchase data that is not valid JSON gives "Purchase Failed" and
        // leaves ads on.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{"));
        assertEquals("Purchase Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(SessionActivity.show_ads);
        // A purchase whose productId is ads_off turns ads off.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"ads_off\"}"));
        assertEquals("Thank you! :)", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionActivity.show_ads);
        // A newly opened activity still reads ads as off.
        open();
        assertFalse(SessionActivity.show_ads);
    }

    @Test
    public void backAfterAListeningSessionAsksForARating() {
        // A listening session first, so the next back press offers a rating instead of closing.
        listen("UNTITLED");
        SessionActivity activity = open();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        clickText(activity.getString(R.string.yes));
        assertEquals("market://details?id=com.smart.recording", shadowOf(activity).getNextStartedActivity().getDataString());
        // Agreeing opens the store page for this package and stores rated, so the next back press
        // finishes at once.
        assertTrue(prefs().getBoolean("rated", false));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledRatingAsksAgainThreeSessionsLater() {
        listen("UNTITLED");
        SessionActivity activity = open();
        activity.onBackPressed();
        clickText(activity.getString(android.R.string.cancel));
        // Cancelling stores 4 as the point at which to ask again and lets the activity finish.
        assertEquals(4, prefs().getInt("next_ask_for_rate", 0));
        assertTrue(activity.isFinishing());

        // With no listening session since the cancel, the next back press finishes without asking.
        activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherAppsOpensTheDevelopersStorePage() {
        SessionActivity activity = open();
        click(activity.findViewById(R.id.try_other_layout));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the store's developer-page prefix is checked; the id after it is not.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
    }
}
