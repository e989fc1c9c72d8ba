/*
 * Shared base for the activity tests under Robolectric. plugIn runs before each test: it binds the
 * in-app billing intent to store, installs a microphone that hands out counting samples at
 * real-time pace, and marks both tutorials as seen. unplug runs after each test: it makes the
 * microphone throw and waits for the queued AsyncTasks. The static helpers drive the screens by
 * clicking views and idling the main looper. They also read back what the activities wrote: files
 * found by the end of their names, samples as big-endian shorts, and the underscore-separated name
 * fields. Recording tests start with listen, which also swaps RecordActivity's drawing holder for
 * one that counts frames.
 */
package com.smart.recording;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** The parts of the host that Robolectric lacks (../shared/JOBS.md), for the tests to share. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    /**
     * The sample rate the tests expect in the recordings' names and use to turn milliseconds into
     * sample positions.
     */
    static final int RATE = 22050;
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Bound for every test in plugIn; tests add product ids to its owned set.
     */
    StoreBillingService store = new StoreBillingService();
    /** How many samples the microphone has handed out; sample i has the value (short) i. */
    final AtomicInteger fed = new AtomicInteger();
    /**
     * Volatile because the microphone source reads it on the recording thread while the test
     * thread sets it.
     */
    volatile boolean micUnplugged;
    /**
     * Counted in the holder's unlockCanvasAndPost, one for each frame posted.
     */
    int frames;

    @Before
    public void plugIn() {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "Billing"), store);
        // Every AudioRecord built after this reads from this source, so a recording's content is
        // known exactly: the n-th short handed out is (short) n, which wraps to negative past
        // 32767.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                if (micUnplugged) throw new IllegalStateException("the test is over");
                // Sleeps as long as the samples would take to hear: 11025 shorts at 22050 Hz take
                // 500 ms.
                sleep(size * 1000L / record.getSampleRate());
                for (int i = 0; i < size; i++) data[offset + i] = (short) fed.getAndIncrement();
                return size;
            }
        });
        // With both flags false, the tutorial dialogs do not open on their own; the tutorial tests
        // set them back to true.
        prefs().edit().putBoolean("first_time", false).putBoolean("first_time_night", false).commit();
    }

    /** Ends the recording thread and waits for the AsyncTasks queued behind it, so tests don't overlap. */
    @After
    public void unplug() throws Exception {
        // Takes effect at the microphone's next read.
        micUnplugged = true;
        drain();
    }

    /** Waits for the AsyncTasks queued so far, without letting the main looper run. */
    static void drain() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this empty task
        // has run, every task queued before it has finished.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        // Gives up with a TimeoutException after 10 s rather than hanging the run.
        drained.get(10, TimeUnit.SECONDS);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    static File session(String name) {
        // The same name always gives the same folder, so tests can compare it with the paths the
        // activities use.
        File folder = new File(app().getFilesDir(), name);
        folder.mkdirs();
        return folder;
    }

    /** Opens RecordActivity on the session as SessionActivity does, with a display to draw on. */
    ActivityController<RecordActivity> listen(String name) {
        Intent intent = new Intent(app(), RecordActivity.class).putExtra("path", session(name).getPath()).putExtra("sessionName", name);
        // create() runs before the holder is replaced, so that RecordActivity.v exists. The
        // replacement is then in place before start, resume and visible run.
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class, intent).create();
        final Surface surface = new Surface(new SurfaceTexture(false));
        RecordActivity.v.holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                // Each frame draws on a fresh 400 by 160 bitmap, which nothing reads back.
                return new Canvas(Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888));
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                frames++;
            }
        };
        return controller.start().resume().visible();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns the checked exception into an unchecked one, so the microphone source and
            // other callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by the given time, running every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the AsyncTasks have let the activity finish. */
    static void awaitFinish(Activity activity) {
        // At most 1000 rounds of about 10 ms, so roughly ten seconds. Each round runs whatever
        // background threads have posted to the main looper.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue(activity.isFinishing());
    }

    static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static void click(View view) {
        // Fails when the view has no click listener, then runs what the click posted to the main
        // looper.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view in the latest dialog whose text is the given one (dialogs built without ids). */
    static void clickText(String text) {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    static void clickText(View root, String text) {
        click(find(root, text));
    }

    static String flat(View view) {
        // Collapses the line break and spaces that Html gives a label, so a two-line track label
        // reads as one line, name first.
        return ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ");
    }

    static void name(String name) {
        ((EditText) dialogView(R.id.track_name)).setText(name);
        click(dialogView(R.id.dialogButtonOK));
    }

    /** Taps a length button and names the snip when its dialog comes up. */
    static void snip(Activity activity, int button, String name) {
        click(activity.findViewById(button));
        // Half a second of looper time lets the name dialog come up before its field is filled.
        idle(500);
        name(name);
    }

    static void stop(RecordActivity activity, boolean keep) {
        click(activity.findViewById(R.id.stop_button));
        // Yes keeps the whole recording and No drops it; either way the activity then finishes.
        click(dialogView(keep ? R.id.dialogButtonYes : R.id.dialogButtonNo));
        awaitFinish(activity);
    }

    static void note(Activity activity, String title, String text) {
        click(activity.findViewById(R.id.note));
        ((EditText) dialogView(R.id.title)).setText(title);
        ((EditText) dialogView(R.id.custom_text)).setText(text);
        click(dialogView(R.id.dialogButtonOK));
        sleep(2);
    }

    static View find(View view, String text) {
        // contentEquals compares characters, so a styled label matches its plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Searches depth first, and the first match in child order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The session's file whose name ends with the given text. */
    static File file(File folder, String end) {
        // listFiles gives no set order, so when several files share the ending, any one of them
        // may come back.
        for (File file : folder.listFiles()) {
            if (file.getName().endsWith(end)) return file;
        }
        throw new AssertionError("no file ending " + end + " in " + java.util.Arrays.toString(folder.list()));
    }

    static short[] samples(File file) throws IOException {
        // An odd trailing byte is left out.
        short[] samples = new short[(int) file.length() / 2];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // DataInputStream reads big-endian, the order RecordActivity writes.
            for (int i = 0; i < samples.length; i++) samples[i] = in.readShort();
        }
        return samples;
    }

    /** The name's fields: {@code <ms>_<durationMs>_<NAME>_<rate>.pcm}. */
    static String[] fields(File file) {
        // "5000_2000_TWO_22050.pcm" gives 5000, 2000, TWO and 22050.
        return file.getName().replace(".pcm", "").split("_");
    }
}
