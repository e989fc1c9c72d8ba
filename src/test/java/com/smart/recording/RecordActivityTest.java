/*
 * Exercises RecordActivity through Host's helpers. Covered here: the timer, waveform and
 * notification while listening; snips cut from the running recording by the length buttons, the
 * mic button and night-mode taps; keeping or dropping the whole recording; notes, the tutorial
 * pages and the ad purchase. The microphone hands out sample n as (short) n, so
 * assertCutFromRecording can tell from a snip's name fields exactly which samples it must hold.
 * Times are real, and tests sleep so the recording has the length a snip needs.
 */
package com.smart.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

public class RecordActivityTest extends Host {

    @Test
    public void listeningRecordsTheMicrophoneAndShowsIt() throws Exception {
        long opened = System.currentTimeMillis();
        RecordActivity activity = listen("TALK").get();
        sleep(1300);
        // The shown seconds must lie between two bounds: the time since date_start, taken before
        // idling, and the time since just before the screen opened, taken after.
        long least = System.currentTimeMillis() - RecordActivity.date_start.getTime();
        idle(100);
        long most = System.currentTimeMillis() - opened;

        String timer = ((TextView) activity.findViewById(R.id.timer)).getText().toString();
        assertTrue(timer.startsWith("00:00:"));
        int shown = Integer.parseInt(timer.substring(6));
        // Example: with least at 1300 ms and most at 1450 ms, the timer may only show 01.
        assertTrue(least / 1000 <= shown && shown <= most / 1000);
        assertTrue(frames > 1);
        File recording = RecordActivity.recordingFile;
        assertEquals(session("TALK"), recording.getParentFile());
        assertTrue(recording.length() > 0);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        String text = shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text");
        // The notification text must end with a space followed by the is_listening string.
        assertTrue(text.endsWith(" " + activity.getString(R.string.is_listening)));
    }

    @Test
    public void snipsCutExactlyTheLastSecondsOfTheRecording() throws Exception {
        // The first length button cuts two seconds.
        prefs().edit().putInt("length1", 2).commit();
        RecordActivity activity = listen("TALK").get();
        sleep(3000);
        snip(activity, R.id.lenght3_button, "x".repeat(300)); // no file can take this name
        snip(activity, R.id.lenght1_button, "first");
        // The underscore is dropped and the name upper-cased, which the file lookup below relies
        // on.
        snip(activity, R.id.lenght2_button, "more_than all");
        stop(activity, false);

        File first = file(session("TALK"), "_FIRST_22050.pcm");
        assertEquals("2000", fields(first)[1]);
        assertCutFromRecording(first);
        File all = file(session("TALK"), "_MORETHAN ALL_22050.pcm");
        // The duration equals the end stamp minus date_start, so this snip reaches back to the
        // recording's start.
        assertEquals(Long.parseLong(fields(all)[0]) - RecordActivity.date_start.getTime(), Long.parseLong(fields(all)[1]));
        assertCutFromRecording(all);
    }

    @Test
    public void aSnipStillUnnamedWhenTheScreenClosesIsKeptWhole() throws Exception {
        // a microphone in step with the activity's clock: sample i is heard i / RATE s after date_start
        RecordActivity.date_start = null;
        // date_start is static and may still hold the previous screen's value, so it is cleared
        // above; this source waits until the new screen sets it.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                while (RecordActivity.date_start == null) sleep(1);
                // Sleeps until the last sample of this read is due: with 11025 already fed and
                // 11025 asked for, that is date_start plus 1000 ms.
                sleep(Math.max(0, RecordActivity.date_start.getTime() + (fed.get() + size) * 1000L / RATE - System.currentTimeMillis()));
                if (micUnplugged) throw new IllegalStateException("the test is over");
                for (int i = 0; i < size; i++) data[offset + i] = (short) fed.getAndIncrement();
                return size;
            }
        });
        ActivityController<RecordActivity> controller = listen("TALK");
        // cut and close in the last 170 ms of the tenth half-second read, which the recording's
        // stream still buffers
        sleep(Math.max(0, RecordActivity.date_start.getTime() + 4840 - System.currentTimeMillis()));
        click(controller.get().findViewById(R.id.lenght1_button));
        // The screen closes before the snip is named, so it must be saved as UNTITLED.
        controller.pause().stop().destroy();
        drain(); // the snip is cut while the main thread is busy
        awaitFinish(controller.get());
        assertCutFromRecording(file(session("TALK"), "_UNTITLED_22050.pcm"));
    }

    /** The snip holds the recording's samples from its start to its end, and no others. */
    private void assertCutFromRecording(File snip) throws Exception {
        // Example: an end 3000 ms after date_start with a duration of 2000 gives start 1000 and
        // from 22050. The snip must then hold 66150 - 22050 = 44100 samples, valued (short) 22050
        // onwards.
        long end = Long.parseLong(fields(snip)[0]) - RecordActivity.date_start.getTime();
        long start = end - Long.parseLong(fields(snip)[1]);
        // Converted through float and truncated toward zero, the same way the expected end index
        // is taken below.
        int from = (int) (start / 1000f * RATE);
        short[] samples = samples(snip);
        assertEquals((int) (end / 1000f * RATE) - from, samples.length);
        for (int i = 0; i < samples.length; i++) assertEquals((short) (from + i), samples[i]);
    }

    @Test
    public void theMicButtonRecordsUntilTappedAgain() throws Exception {
        RecordActivity activity = listen("TALK").get();
        View mic = activity.findViewById(R.id.rec_button);
        betweenReads();
        click(mic);
        // The mic background switches to mic_on while recording and back to mic_off after the
        // second tap.
        assertEquals(R.drawable.mic_on, shadowOf(mic.getBackground()).getCreatedFromResId());
        sleep(400);
        betweenReads();
        long stopped = System.currentTimeMillis();
        click(mic);
        assertEquals(R.drawable.mic_off, shadowOf(mic.getBackground()).getCreatedFromResId());
        name("memo");

        File memo = file(session("TALK"), "_MEMO_22050.pcm");
        // The end stamp must be within 100 ms of the second tap.
        assertEquals(stopped, Long.parseLong(fields(memo)[0]), 100);
        assertTrue(Long.parseLong(fields(memo)[1]) >= 400);
        short[] samples = samples(memo);
        assertTrue(samples.length > 0);
        // The memo holds whole microphone reads: its length is a multiple of the count
        // getMinBufferSize returns, and its values run on consecutively.
        assertEquals(0, samples.length % AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        for (int i = 0; i < samples.length; i++) assertEquals((short) (samples[0] + i), samples[i]);
    }

    /** Waits until the microphone has just handed out a buffer, so that a tap falls between two reads. */
    private void betweenReads() {
        // Waits for the counter to move, then 50 ms more, so the next tap lands just after a read
        // has returned.
        int before = fed.get();
        while (fed.get() == before) sleep(1);
        sleep(50);
    }

    @Test
    public void stopListeningKeepsTheWholeRecordingAndShowsTheTracks() throws Exception {
        RecordActivity activity = listen("TALK").get();
        sleep(1000);
        snip(activity, R.id.lenght1_button, "snip");
        click(activity.findViewById(R.id.stop_button));
        // The stop dialog shows keep_rec on its text button.
        assertEquals(activity.getString(R.string.keep_rec), ((Button) dialogView(R.id.text_button)).getText().toString());
        click(dialogView(R.id.dialogButtonYes));
        // Yes is followed by a name dialog for the whole recording.
        name("whole");
        awaitFinish(activity);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(session("TALK").getPath(), play.getStringExtra("path"));
        assertEquals("TALK", play.getStringExtra("sessionName"));
        File whole = file(session("TALK"), "_WHOLE_22050.pcm");
        // The whole track's start, end minus duration, must be within 50 ms of date_start.
        assertEquals(RecordActivity.date_start.getTime(), Long.parseLong(fields(whole)[0]) - Long.parseLong(fields(whole)[1]), 50);
        short[] samples = samples(whole);
        // Every sample fed, from 0 on, must be in the track, in order.
        assertEquals(fed.get(), samples.length);
        for (int i = 0; i < samples.length; i++) assertEquals((short) i, samples[i]);
        // The working recording file is gone once the whole track is saved.
        assertFalse(RecordActivity.recordingFile.exists());
        assertTrue(file(session("TALK"), "_SNIP_22050.pcm").length() > 0);
    }

    @Test
    public void backAsksAndDropsTheRecording() {
        RecordActivity activity = listen("TALK").get();
        sleep(600);
        activity.onBackPressed();
        click(dialogView(R.id.dialogButtonNo));
        awaitFinish(activity);

        // When back drops the recording, no PlayActivity is started and the working file is
        // deleted.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(RecordActivity.recordingFile.exists());
    }

    @Test
    public void notesNeedTheAdsRemovedAndAreSavedByTitle() throws Exception {
        RecordActivity activity = listen("TALK").get();
        click(activity.findViewById(R.id.note));
        // Without the ads_off purchase, the note button shows a confirmation dialog holding the
        // sure text, and no note is written.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.sure)));
        clickText(activity.getString(R.string.ok));
        assertEquals(0, session("TALK").list((dir, name) -> name.endsWith(".txt")).length);

        store.owned.add("ads_off");
        // Built after the store owns ads_off; the notes below must then be saved.
        Robolectric.buildActivity(SessionActivity.class).setup();
        note(activity, "idea", "buy milk");
        note(activity, "", "no title");
        note(activity, "", "");
        // Of these four notes, only "idea" and the untitled one with text become files: an empty
        // text saves nothing, and a 300-character title leaves no file.
        note(activity, "x".repeat(300), "a name too long for a file");

        assertEquals("buy milk", new String(Files.readAllBytes(file(session("TALK"), "_IDEA.txt").toPath())));
        // An empty title is saved as UNTITLED.
        assertEquals("no title", new String(Files.readAllBytes(file(session("TALK"), "_UNTITLED.txt").toPath())));
        assertEquals(2, session("TALK").list((dir, name) -> name.endsWith(".txt")).length);
    }

    @Test
    public void nightModeHidesTheControlsAndSnipsByTaps() throws Exception {
        prefs().edit().putInt("length1", 1).putInt("length2", 2).putInt("length3", 3).commit();
        RecordActivity activity = listen("TALK").get();
        // Night mode blackens the full view and hides the length and stop buttons.
        click(activity.findViewById(R.id.night_button));
        View fullView = activity.findViewById(R.id.fullView);
        assertEquals(Color.BLACK, ((ColorDrawable) fullView.getBackground()).getColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lenght1_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stop_button).getVisibility());
        sleep(3200);
        // Two taps on the dark screen cut one NIGHT MODE snip of the second length, two seconds.
        taps(fullView, 2);

        // A press without a release brings the controls back within a second.
        touch(fullView, MotionEvent.ACTION_DOWN);
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lenght1_button).getVisibility());
        stop(activity, false);
        assertEquals(Collections.singletonList(2000L), nightSnips());
    }

    @Test
    public void nightTapsPastThreeTakeTheThirdLength() throws Exception {
        prefs().edit().putInt("length1", 1).putInt("length2", 2).putInt("length3", 3).commit();
        RecordActivity activity = listen("TALK").get();
        click(activity.findViewById(R.id.night_button));
        sleep(4300);
        View fullView = activity.findViewById(R.id.fullView);
        // Four taps take the third length, three seconds, and one tap takes the first, one second.
        taps(fullView, 4);
        taps(fullView, 1);

        activity.onBackPressed();
        stop(activity, false);
        List<Long> snips = nightSnips();
        // Sorted because listFiles has no set order.
        Collections.sort(snips);
        assertEquals(List.of(1000L, 3000L), snips);
    }

    /**
     * Each tap is a down and an up at the same point; a second of looper time then runs what the
     * taps posted.
     */
    private static void taps(View view, int count) {
        for (int i = 0; i < count; i++) {
            touch(view, MotionEvent.ACTION_DOWN);
            touch(view, MotionEvent.ACTION_UP);
        }
        idle(1000);
    }

    private static void touch(View view, int action) {
        // The event is at (100, 100) with zero times; only the action differs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
    }

    /**
     * Collects the duration field of each NIGHT MODE file in the session.
     */
    private static List<Long> nightSnips() {
        List<Long> durations = new ArrayList<>();
        for (File file : session("TALK").listFiles()) {
            if (file.getName().contains("_NIGHT MODE_")) durations.add(Long.parseLong(fields(file)[1]));
        }
        return durations;
    }

    @Test
    public void theTutorialShowsOnFirstUseAndClosesOnItsLastPage() {
        prefs().edit().putBoolean("first_time", true).putBoolean("first_time_night", true).commit();
        RecordActivity activity = listen("TALK").get();
        // With first_time set, opening the screen shows the tutorial on its first page with the
        // close button gone.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        ViewFlipper pages = tutorial.findViewById(R.id.viewFlipper1);
        View ok = tutorial.findViewById(R.id.close_button);
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(View.GONE, ok.getVisibility());
        // A swipe from x 300 to 100 turns forward; three turns reach page 3, the last day page.
        for (int i = 0; i < 3; i++) swipe(pages, 300, 100);

        assertEquals(3, pages.getDisplayedChild());
        assertEquals(app().getString(R.string.instr_3), ((Button) tutorial.findViewById(R.id.instructions_button)).getText().toString());
        click(ok);
        assertFalse(tutorial.isShowing());
        // Closing clears first_time, and night mode then opens its own tutorial at page 4.
        assertFalse(prefs().getBoolean("first_time", true));

        click(activity.findViewById(R.id.night_button));
        assertEquals(4, ((ViewFlipper) ShadowDialog.getLatestDialog().findViewById(R.id.viewFlipper1)).getDisplayedChild());
    }

    @Test
    public void tutorialPagesStayWithinDayOrNight() {
        RecordActivity activity = listen("TALK").get();
        click(activity.findViewById(R.id.header_info));
        ViewFlipper pages = ShadowDialog.getLatestDialog().findViewById(R.id.viewFlipper1);
        // Swiping backward on page 0 stays there, and five forward swipes stop at page 3.
        swipe(pages, 100, 300);
        assertEquals(0, pages.getDisplayedChild());
        for (int i = 0; i < 5; i++) swipe(pages, 300, 100);
        assertEquals(3, pages.getDisplayedChild());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.close_button));

        click(activity.findViewById(R.id.night_info));
        pages = ShadowDialog.getLatestDialog().findViewById(R.id.viewFlipper1);
        // The night pages run from 4 to 6 and never go back into the day pages.
        assertEquals(4, pages.getDisplayedChild());
        swipe(pages, 100, 300);
        assertEquals(4, pages.getDisplayedChild());
        for (int i = 0; i < 5; i++) swipe(pages, 300, 100);
        assertEquals(6, pages.getDisplayedChild());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.close_button));
        // Closing the night tutorial clears first_time_night.
        assertFalse(prefs().getBoolean("first_time_night", true));
    }

    private static void swipe(View view, float from, float to) {
        // A press and a move with no release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10, 0));
    }

    @Test
    public void aPurchaseHereRemovesTheAdsForGood() {
        RecordActivity activity = listen("TALK").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // Delivers a purchase result whose data names ads_off; the ad view hides at once.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"ads_off\"}"));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        activity.onBackPressed();
        click(dialogView(R.id.dialogButtonNo));
        awaitFinish(activity);

        // show_ads is set back to true, so the reopened screen must find the purchase without that
        // static flag.
        SessionActivity.show_ads = true;
        activity = listen("TALK").get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        click(activity.findViewById(R.id.note));
        // A note now opens straight to its entry dialog, showing the insert_title hint.
        assertEquals(activity.getString(R.string.insert_title), ((EditText) dialogView(R.id.title)).getHint().toString());
    }
}
