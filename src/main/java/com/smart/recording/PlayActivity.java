/*
 * Lists a recording session's folder as buttons, one per track and one per note, in the order the
 * sorted file names give, and plays a track or shows a note on tap. onCreate splits each file name
 * into fields, which addTrackButton and addNoteButton turn into HTML labels through addButton. A
 * track tap runs stopPlaying and then, unless that track was the one playing, startPlaying, which
 * streams the file to an AudioTrack on its own thread. The two share the audioTrack field, and the
 * thread keeps writing only while that field still holds its own track; onDestroy stops playback
 * the same way.
 */
package com.smart.recording;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * A session's recordings: the tracks that RecordActivity names
 * {@code <endMs>_<durationMs>_<NAME>_<rate>.pcm} and the notes named {@code <ms>_<TITLE>.txt},
 * oldest first. A tap plays a track, or stops it when it is the one playing; a tap on a note shows
 * its text.
 */
public class PlayActivity extends Activity {

    private LinearLayout dynamiclayout;
    private Typeface font, font_bold;
    /**
     * Formats in the default time zone, so a track's end stamp shows as local time.
     */
    private SimpleDateFormat inputFormat = new SimpleDateFormat("MMM dd - HH:mm");
    /**
     * Set to UTC in onCreate so that a duration in milliseconds formats as elapsed time: 2000
     * becomes 00:00:02, and a duration of a day or more wraps around.
     */
    private SimpleDateFormat lengthFormat = new SimpleDateFormat("HH:mm:ss");
    private Dialog dialog;
    private File playingFile;
    /**
     * Volatile because the playback thread compares its own track against this field on every
     * chunk while the main thread swaps it.
     */
    private volatile AudioTrack audioTrack;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_play);
        font_bold = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");
        lengthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Button header = (Button) findViewById(R.id.header_text);
        header.setTypeface(Typeface.createFromAsset(getAssets(), "Cinzel-Regular.otf"));
        header.setText(getIntent().getStringExtra("sessionName"));
        header.setEnabled(false);

        dynamiclayout = (LinearLayout) findViewById(R.id.dynamic);
        File[] list = new File(getIntent().getStringExtra("path")).listFiles();
        if (list != null) {
            // File compares by path, so names that start with millisecond counts of the same
            // length come out oldest first.
            Arrays.sort(list);
            for (File file : list) {
                String name = file.getName();
                // The last four characters are the extension, so "5000_2000_TWO_22050.pcm" splits
                // into 5000, 2000, TWO and 22050. A .pcm name containing RecordActivity.mFileName
                // gets no button.
                if (name.endsWith(".pcm") && !name.contains(RecordActivity.mFileName)) {
                    addTrackButton(file, name.substring(0, name.length() - 4).split("_"));
                } else if (name.endsWith(".txt")) {
                    // A note such as "5000_IDEA.txt" splits into 5000 and IDEA.
                    addNoteButton(file, name.substring(0, name.length() - 4).split("_"));
                }
            }
        }
    }

    private void addTrackButton(final File file, String[] parts) {
        // parts[3] is the sample rate and parts[2] the shown name; parts[0] is the end time and
        // parts[1] the duration, both in milliseconds.
        final int rate = Integer.parseInt(parts[3]);
        String text = parts[2] + "<br> <small> <font color='" + getString(R.string.app_color_grey) + "'>"
                + inputFormat.format(new Date(Long.parseLong(parts[0]))) + " - "
                + lengthFormat.format(new Date(Long.parseLong(parts[1]))) + "</font></small>";
        addButton(text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before stopPlaying, which clears playingFile and audioTrack. A track that
                // finished on its own is no longer PLAYSTATE_PLAYING, so tapping it again replays
                // it. Tapping another track stops the current one and starts the new one.
                boolean was_playing = file.equals(playingFile) && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                stopPlaying();
                if (!was_playing) {
                    startPlaying(file, rate);
                }
            }
        });
    }

    private void addNoteButton(final File file, final String[] parts) {
        String text = parts[1] + "<br> <small> <font color='" + getString(R.string.app_color_grey) + "'>"
                + inputFormat.format(new Date(Long.parseLong(parts[0]))) + "</font></small>";
        addButton(text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNote(file, parts[1]);
            }
        });
    }

    /**
     * Buttons are appended to the layout in call order, so the list keeps the sorted file order.
     */
    private Button addButton(String text) {
        Button button = new Button(PlayActivity.this);
        // Keeps the labels' letters as written instead of the button style's capitals.
        button.setAllCaps(false);
        button.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        button.setTypeface(font);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dynamiclayout.addView(button);
        return button;
    }

    /**
     * Plays the 16-bit mono samples that RecordActivity wrote as big-endian shorts. AudioTrack
     * takes bytes in the device's order, little-endian, so each pair is swapped on the way.
     */
    private void startPlaying(final File file, int rate) {
        // The minimum size in bytes serves both as the track's buffer and as the chunk read from
        // the file for each write.
        final int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // Set before the thread starts, so the thread's first identity check sees this track.
        audioTrack = track;
        playingFile = file;
        track.play();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RandomAccessFile raf = new RandomAccessFile(file, "r");
                    byte[] bytes = new byte[bufferSize];
                    // Rounded down to whole samples: a 7-byte file plays 6 bytes, so the swap
                    // never pairs a byte with one past the data.
                    long left = raf.length() / 2 * 2;
                    while (left > 0 && track == audioTrack) {
                        int n = (int) Math.min(bytes.length, left);
                        raf.readFully(bytes, 0, n);
                        // A big-endian sample 0x0102 stored as 01 02 leaves as 02 01, which
                        // little-endian reads back as 0x0102.
                        for (int i = 0; i < n; i += 2) {
                            byte high = bytes[i];
                            bytes[i] = bytes[i + 1];
                            bytes[i + 1] = high;
                        }
                        // In stream mode this write blocks until the track has room, which paces
                        // the loop to playback speed.
                        track.write(bytes, 0, n);
                        left -= n;
                    }
                    raf.close();
                    // When stopPlaying has taken the track away, it has already stopped and
                    // released it, so only a track that is still current is stopped here.
                    if (track == audioTrack) {
                        track.stop();
                    }
                } catch (IOException e) {
                    Log.e("audio", e.toString());
                }
            }
        }).start();
    }

    private void stopPlaying() {
        // Clearing the field before stop and release makes the playback thread's identity check
        // fail, so the thread leaves its loop after the chunk in hand.
        if (audioTrack != null) {
            AudioTrack track = audioTrack;
            audioTrack = null;
            track.stop();
            track.release();
        }
        // Cleared even when nothing is playing, so the next tap on any track starts playback.
        playingFile = null;
    }

    private void showNote(File file, String title) {
        // Kept in a field so the OK listener can dismiss it.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_note);
        Button textButton = (Button) dialog.findViewById(R.id.text_button);
        textButton.setText(title);
        textButton.setTypeface(font_bold);
        textButton.setEnabled(false);
        // The layout is shared with note entry. Here the title field and the share button are
        // hidden, and the title shows on the disabled button instead.
        dialog.findViewById(R.id.title).setVisibility(View.GONE);
        dialog.findViewById(R.id.dialogButtonSHARE).setVisibility(View.GONE);
        EditText text = (EditText) dialog.findViewById(R.id.custom_text);
        text.setTypeface(font);
        // With no key listener, the note's text cannot be edited.
        text.setKeyListener(null);
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            // The whole file is read at once and decoded with the platform's default charset. On
            // an IOException the dialog still opens, without the note's text.
            byte[] bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
            raf.close();
            text.setText(new String(bytes));
        } catch (IOException e) {
            Log.e("audio", e.toString());
        }
        Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        okButton.setTypeface(font);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Stopping here ends the playback thread and releases the track along with the screen.
        stopPlaying();
        super.onDestroy();
    }
}
