/*
 * Records a session with a one-second snip, a two-second snip and a note, drops the whole
 * recording, and opens PlayActivity with the intent RecordActivity started. It checks the three
 * rows in file order, plays TWO and compares the bytes handed to AudioTrack with the file's
 * samples, then opens the note.
 */
package com.smart.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;

public class PlayActivityTest extends Host {

    @Test
    public void aSessionsTracksPlayAndItsNotesShow() throws Exception {
        prefs().edit().putBoolean("ads", false).putInt("length1", 1).putInt("length2", 2).commit();
        RecordActivity activity = listen("TALK").get();
        // 2.5 s of sound, so both snip lengths fit inside the recording.
        sleep(2500);
        snip(activity, R.id.lenght1_button, "one");
        snip(activity, R.id.lenght2_button, "two");
        note(activity, "idea", "buy milk");
        stop(activity, false);

        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("TALK", flat(player.findViewById(R.id.header_text)));
        LinearLayout list = player.findViewById(R.id.dynamic);
        assertEquals(3, list.getChildCount());
        // The label flattens to the name, the local end stamp and the duration.
        assertTrue(flat(list.getChildAt(0)).matches("ONE \\w{3} \\d\\d - \\d\\d:\\d\\d - 00:00:01"));
        assertTrue(flat(list.getChildAt(1)).matches("TWO .* - 00:00:02"));
        assertTrue(flat(list.getChildAt(2)).matches("IDEA \\w{3} \\d\\d - \\d\\d:\\d\\d"));

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            assertEquals(RATE, format.getSampleRate());
            played.write(data, 0, data.length);
        });
        click(list.getChildAt(1));
        short[] two = samples(file(session("TALK"), "_TWO_22050.pcm"));
        // Waits up to about 5 s for playback to hand over every byte.
        for (int i = 0; i < 500 && played.size() < two.length * 2; i++) sleep(10);
        // The played bytes are little-endian while the file holds big-endian shorts, so equal
        // values show that the bytes were swapped.
        ByteBuffer heard = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(two.length * 2, heard.remaining());
        for (short sample : two) assertEquals(sample, heard.getShort());

        click(list.getChildAt(2));
        assertEquals("buy milk", ((EditText) dialogView(R.id.custom_text)).getText().toString());
    }
}
