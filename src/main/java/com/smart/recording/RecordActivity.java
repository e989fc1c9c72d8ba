package com.smart.recording;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends Activity {

    /**
     * Filled in onCreate and fetched again by iconOn; iconOff cancels the ongoing notification
     * through it.
     */
    private NotificationManager notificationManger;
    private static final String CHANNEL_ID = "snipback_channel_id";

    private AdView mAdView;

    public Handler handler;

    /**
     * Wall-clock ms. time_start is the zero point for pins, the timer and size estimates;
     * time_stop is stamped when the user asks to stop or go back, and it names the kept full
     * track.
     */
    private long time_start, time_stop;

    /**
     * Raw recording temp file holding big-endian 16-bit mono samples at frequency Hz; TrimAudio
     * reads snips out of it and then renames or deletes it.
     */
    public static File recordingFile;
    /**
     * The snip file TrimAudio is writing at the moment; reassigned for each pin.
     */
    public static File sectionFile;
    public String duration;
    /**
     * Temp path the record button writes to; renameFile moves each finished take away, so the next
     * take reopens this same path.
     */
    private File recordingFileStd;

    public static boolean conversione_finita;
    public static boolean risposto_popup;

    private Point displaySize = new Point();

    /**
     * Seconds of audio per wave bar, wave_time / wave_points, set when recording starts: 60 s over
     * 100 bars is 0.6 s. Cuts divide a snip length by it to find how many bars back the snip
     * begins.
     */
    public float intervalTime;
    /**
     * Raw file size guess: elapsed seconds × frequency × 2 bytes per sample.
     */
    private long estimated_size_b;

    private TextView timer;
    private TextView tv;

    private Button closeButton;

    private ImageButton headerButtonInfo, nightButtonInfo;


    // === other stuff ===

    private Animation slide_up, slide_up_up;

    private ViewGroup.LayoutParams params, params2;

    private LayoutAnimationController controller;

    /**
     * Snip lengths in seconds for the three cut buttons and for one, two or three night taps, read
     * from preferences in onCreate.
     */
    private int length1, length2, length3;

    private boolean exiting = false;

    private ViewFlipper flip, flip_bullets;
    private Button instructionsButton;

    /**
     * Tutorial swipe state: lastX is the x of the finger-down, and swipe_ended limits one gesture
     * to one page turn.
     */
    protected boolean swipe_ended;
    private float lastX;
    /**
     * Horizontal travel in px needed to turn a tutorial page, a twentieth of screen width: 54 px
     * on a 1080 px screen.
     */
    private int MOVE_THRESH;
    /**
     * Set when back led to the keep-track dialog, so onDestroy does not queue a second trim.
     */
    public  boolean back_pressed;

    /**
     * Night-mode press timing in ms; a press shorter than LONG_TOUCH_DURATION counts as a tap.
     */
    protected long time_down, time_up;
    /**
     * BIG_FILE_SIZE is 100 MiB, 104,857,600 bytes; above it the keep-track dialog also shows the
     * estimated size.
     */
    private long now, BIG_FILE_SIZE = 100 * 1024 * 1024;

    private File path;
    public File newPath, pathFile;

    /**
     * first_time flags mirror the preferences that trigger the tutorials; dont_animate suppresses
     * the entrance animations on the next focus gain and is set as dialogs close.
     */
    private boolean first_time, first_time_night, dont_animate;
    protected boolean nameSet;

    /**
     * Explicit requests for the day or night tutorial pages; showFlipper sets or reads them and
     * its dismiss listener clears both.
     */
    protected boolean day_tutorial, night_tutorial;

    /**
     * Sample rate in Hz from the quality preference; used by the recorder, for byte offsets in
     * TrimAudio and as the last field of every output file name.
     */
    public static int frequency;
    public static int channelConfiguration = AudioFormat.CHANNEL_IN_MONO, audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Surface the waveform is drawn on; its isItOk flag gates the draw loop.
     */
    public static MySurfaceView v;
    private Canvas c;
    /**
     * Period of the draw loop in ms, also the time step that advances the scroll offset each
     * frame.
     */
    protected long desired_loop_time = 27;

    private int canvas_x, canvas_y;
    /**
     * Canvas height is 0.4 × width; canvas_y_drawable is the share of half the height a full-scale
     * bar reaches, e.g. 0.85 × 216 = 183.6 px on a 432 px canvas.
     */
    private float canvas_ratio = .4f, canvas_y_drawable;
    /**
     * Bar heights for the visible window, index 0 oldest; RecordAudio writes it on its thread and
     * the draw loop reads it on the UI thread.
     */
    private float[] wave;
    private int wave_points, wave_index_start, wave_index_stop;
    /**
     * wave_speed is px per ms the bars scroll; buffer_time_unit and wave_time are seconds;
     * bar_width is half of one bar slot.
     */
    private float wave_speed, buffer_time_unit, wave_time, bar_width, bar_width_perc;
    private int wave_time_desired;
    /**
     * min_y is a floor for the normalising peak so quiet input is not stretched to full height;
     * max_y is the largest bar, or min_y if that is larger.
     */
    private float min_y, max_y;
    /**
     * Pixels the bars have drifted left since RecordAudio last added a point; it gets more
     * negative each frame and is reset to 0 when the array shifts.
     */
    private float shift;

    private int width_max = 1000;

    private int wave_color_light, wave_color_dark, snipback_color, snipback_color_dark;
    private Paint wavePaint = new Paint(), gridPaint = new Paint(), gridPaint2 = new Paint(), textPaint = new Paint(), screenPaint = new Paint(), waveHighlightPaint = new Paint(), backgroundHighlightPaint = new Paint();

    private int time_text;

    private Button button1, button2, button3, stopButton;
    private ImageButton buttonRec;
    private Button buttonNote, buttonUsers;
    private Button headerButton, headerButtonEmpty;
    private Button nightButton, nightButtonEmpty;
    private Button fakeStatusBar;
    private RelativeLayout fullView;
    private LinearLayout buttonList;
    private RelativeLayout buttonList2;

    private boolean night_mode;

    private boolean isRecordingStd;

    private InputFilter inputFilter;

    private String sessionName;
    public static String filePathString;
    public static String mFileName = "SnipBackRawAudio";
    public static String mFileNameStd = "SnipBackRawAudioStd";

    public SimpleDateFormat inputFormat;
    private SimpleDateFormat inputFormatTimer;

    private Typeface font, font_bold;

    public ArrayList<String> nameList = new ArrayList<>();

    private Dialog dialogThanks;

    /**
     * Both in ms: a press this long returns night mode to day, and taps are grouped until this
     * much time passes without a new one.
     */
    protected long LONG_TOUCH_DURATION = 1000, DOUBLE_TOUCH_MAX_TIME = 1000;
    protected boolean isDown;
    protected boolean oook;
    private long time_from_beginning;
    protected Runnable long_touch_runnable;
    /**
     * When true, TrimAudio renames the raw recording into a kept track instead of deleting it.
     */
    protected boolean keep_full_track = false;

    private Dialog dialog;
    private EditText input, inputText, inputTitle;

    //audiotrack
    private TrimAudio trimTask;
    RecordAudio recordTask;
    private float first_wave_point_time;
    private Runnable runnable;

    // recorded normally

    public DataOutputStream dos;
    public RandomAccessFile raf;
    public int bufferSize;
    /**
     * Byte offsets into the raw file of the snip being copied.
     */
    public int start_point;
    public int end_point;
    /**
     * Snip start and end in ms after time_start; the start is clamped at 0.
     */
    private long seek_value, stop_value;
    public Date data;

    // recorded for snip

    private int record_sessions_count;
    private long start_time_std, stop_time_std;
    private DataOutputStream dosStd;
    /**
     * Bar indices where each record-button take starts and stops; the _temp arrays are scratch for
     * growing by one. RecordAudio decrements them as the wave scrolls, so they go negative for
     * audio that has left the screen.
     */
    private int ind_start_std_temp[] = new int[0], ind_stop_std_temp[] = new int[0];
    private int ind_start_std[] = new int[0], ind_stop_std[] = new int[0];
    private String nameStd;
    private String sectionFileName;

    /**
     * Bar indices of each snip's first and last bar, grown by cut and cutDelayed and shifted by
     * RecordAudio like the take indices.
     */
    private int ind_start_temp[] = new int[0], ind_stop_temp[] = new int[0];
    private int ind_start[] = new int[0], ind_stop[] = new int[0];
    /**
     * Index of the newest bar. RecordAudio sets it to wave_points − 1 and only raises it while
     * below that, so once recording starts it stays 99 and new points always land in the last
     * slot.
     */
    public int ind_wave_current;
    /**
     * pin holds each snip's end as ms after time_start and pin_length its length in ms; index k in
     * both, and in nameList, describes the same snip.
     */
    private long [] pin_temp;
    private long [] pin = new long[0];
    private long [] pin_length = new long[0];
    private float x_start, x_stop;

    public AudioRecord audioRecord;

    /**
     * Largest positive sample in the last buffer read; negative excursions do not count.
     */
    public int max_value;
    public float media;

    //rendering

    public int giri;
    /**
     * Copy buffers for TrimAudio: bufferBig is one maxSize chunk, bufferShort the remainder of a
     * snip after whole chunks.
     */
    public byte[] buffer, bufferBig, bufferShort;

    public static boolean mono = true;

    boolean isRecording;

    /**
     * wave_point is the latest smoothed peak and wave_old the one before it, used to interpolate
     * bars when several intervals pass during one read.
     */
    public float wave_point, wave_old;
    /**
     * waveAnimation runs from 1 down to 0 while the newest snip's highlight grows; the rate is
     * canvas width / 10000 per frame, 0.108 on a 1080 px screen, so about ten frames.
     */
    private float waveAnimation, waveAnimationDecreaseRate;

    protected boolean stop_registration;

    /**
     * TrimAudio chunk size in bytes.
     */
    public int maxSize = 50000;

    /**
     * Delay in ms between a cut button press and its naming dialog.
     */
    private long popUpDelay = 500;

    // Billing

    public IInAppBillingService mService;
    /**
     * mService is null until this connection's onServiceConnected runs, and again after a
     * disconnect.
     */
    public ServiceConnection mServiceConn;
    /**
     * Set when the stop button began the shutdown; TrimAudio then opens the track list instead of
     * just closing, and onDestroy skips trimming.
     */
    private boolean stop_listening_pressed;
    /**
     * Wall-clock start of recording; TrimAudio adds pin offsets to it to get each snip's end time
     * for its file name.
     */
    public static Date date_start;
    private Bundle ownedItems;
    private View mDecorView;


    /**
     * Stores "ads" = false so later screens start without ads, clears the shared flag openNote
     * checks, and hides the banner now.
     */
    private void removeAds() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putBoolean("ads", false);
        editor.commit();

        SessionActivity.show_ads = false;
        mAdView.setVisibility(View.GONE);

    }

    // smoothing coefficient pairs (a + b = 1) for the waveform envelope
    public static float a_30 = 0.2231f, a_10 = 0.6065f, a_5 = 0.7788f, a_3 = 0.8607f, a_1 = 0.9512f, a_no = 0f;
    /**
     * Only the _30 pair is used in this class: RecordAudio mixes b_30 of the new peak with a_30 of
     * the previous point, so a peak of 10000 after a point of 0 gives 7769.
     */
    public static float b_30 = 0.7769f, b_10 = 0.3935f, b_5 = 0.2212f, b_3 = 0.1393f, b_1 = 0.04877f, b_no = 1f;


    /**
     * Handles only request 1001, the purchase flow launched in thanksDialog. On RESULT_OK the
     * purchase JSON must parse and contain productId for ads to be removed; otherwise the failure
     * toast shows. Any other result code does nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        if (requestCode == 1001) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {

                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    removeAds();
                    Toast.makeText(this, "Thank you! :)", Toast.LENGTH_LONG).show();
                    SessionActivity.logEventFirebase("buy_remove_ads");

                } catch (JSONException e) {

                    Toast.makeText(getApplicationContext(), "Purchase Failed", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    SessionActivity.logEventFirebase("fail_remove_ads");

                }
            }
        }
    }


    // === UI ===

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        // The channel has to exist before startRecording posts the ongoing notification on Android
        // O and later.
        setUpNotifications();

        snipback_color = ContextCompat.getColor(getApplicationContext(), R.color.app_colorA1);
        wave_color_light = ContextCompat.getColor(getApplicationContext(), R.color.app_colorW1);
        wave_color_dark = ContextCompat.getColor(getApplicationContext(), R.color.app_colorW2);
        snipback_color_dark = ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2);

        length1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length1", SessionActivity.DEFAULT_LENGTH1);
        length2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length2", SessionActivity.DEFAULT_LENGTH2);
        length3 = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length3", SessionActivity.DEFAULT_LENGTH3);

        // Read before setUpWave, which derives the wave timing from the sample rate.
        frequency = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("quality", SessionActivity.DEFAULT_QUALITY);
        SessionActivity.show_ads = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("ads", true);
        // The stored session count goes up by one each time this screen is created.
        record_sessions_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("record_sessions_count", 0) + 1;
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putInt("record_sessions_count", record_sessions_count).commit();

        // Keeps the display awake while listening.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler = new Handler();

        font_bold = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");

        // The touch listener below posts these runnables, so they must exist before any touch
        // arrives.
        setRunnables();

        notificationManger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Animation slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slide_up_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_up);

        buttonList = (LinearLayout) findViewById(R.id.button_list);


        // filePathString and sessionName come from the launching intent; without a path,
        // createRecFile falls back to a default folder.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filePathString = extras.getString("path");
            sessionName = extras.getString("sessionName");
        }


        mDecorView = getWindow().getDecorView();
        mDecorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        // Every view lookup below depends on this layout being set first.
        setContentView(R.layout.activity_rec);

        createFakeStatusBar();

        defineCanvasSize();
        // Needs canvas_x and canvas_y from defineCanvasSize and frequency from the preferences
        // read above.
        setUpWave();

        button1 = (Button) findViewById(R.id.lenght1_button);
        button1.setTypeface(font);

        button2 = (Button) findViewById(R.id.lenght2_button);
        button2.setTypeface(font);

        button3 = (Button) findViewById(R.id.lenght3_button);
        button3.setTypeface(font);

        buttonRec = (ImageButton) findViewById(R.id.rec_button);
        buttonRec.setBackgroundResource(R.drawable.mic_off);

        buttonNote = (Button) findViewById(R.id.note);
        buttonNote.setBackgroundResource(R.drawable.note_button);

        buttonUsers = (Button) findViewById(R.id.users);
        buttonUsers.setBackgroundResource(R.drawable.users_button);

        timer = (TextView) findViewById(R.id.timer);
        timer.setTypeface(font);
        timer.setTextSize(35);
        timer.setTextColor(wave_color_light);

        headerButton = (Button) findViewById(R.id.header_text);
        headerButtonEmpty = (Button) findViewById(R.id.header_empty);
        headerButtonInfo = (ImageButton) findViewById(R.id.header_info);

        headerButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                day_tutorial = true;
                showFlipper();

                SessionActivity.logEventFirebase("require_std_tutorial");
            }
        });


        headerButton.setEnabled(false);
        headerButtonEmpty.setEnabled(false);

        stopButton = (Button) findViewById(R.id.stop_button);
        nightButton = (Button) findViewById(R.id.night_button);

        nightButtonInfo = (ImageButton) findViewById(R.id.night_info);

        nightButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                night_tutorial = true;
                showFlipper();

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                editor.putBoolean("first_time_night", false);
                editor.commit();

                SessionActivity.logEventFirebase("require_night_tutorial");
            }
        });


        fullView = (RelativeLayout) findViewById(R.id.fullView);

        // night mode: a long press goes back to day mode, short taps (up to 3) cut a snip
        fullView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Presses count only in night mode. ACTION_DOWN stamps the time and arms
                // long_touch_runnable, which returns to day mode if the finger is still down after
                // LONG_TOUCH_DURATION.
                if (night_mode) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        time_down = Calendar.getInstance().getTimeInMillis();
                        isDown = true;
                        handler.postDelayed(long_touch_runnable, LONG_TOUCH_DURATION);

                    }
                }

                if (night_mode) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        isDown = false;
                        time_up = Calendar.getInstance().getTimeInMillis();

                        // A short press is a tap: the counter stops at 3 and the grouping timer
                        // restarts, so taps closer together than DOUBLE_TOUCH_MAX_TIME form one
                        // group. Two quick taps make touch_runnable fire once with 2, cutting a
                        // length2 snip.
                        if ((time_up - time_down) < LONG_TOUCH_DURATION) {

                            if (touch_counter < 3) {
                                touch_counter++;
                            }

                            handler.removeCallbacks(touch_runnable);
                            handler.postDelayed(touch_runnable, DOUBLE_TOUCH_MAX_TIME);

                        }

                    }

                }

                // false leaves the event unconsumed by this listener.
                return false;
            }
        });

        setButtonText();
        // The raw and take files must exist before the recording task opens them, so file creation
        // comes first.
        createRecFile();
        startRecording();

        // Zero point for pins, the on-screen timer and the size estimate.
        time_start = Calendar.getInstance().getTimeInMillis();

        date_start = Calendar.getInstance().getTime();

        // UTC keeps the local offset out of an elapsed-time format: 3,725,000 ms shows as
        // 01:02:05.
        inputFormatTimer = new SimpleDateFormat("HH:mm:ss");
        inputFormatTimer.setTimeZone(TimeZone.getTimeZone("UTC"));

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int mScreenWidth = displaymetrics.widthPixels;
        MOVE_THRESH = (int)(mScreenWidth/20f);

        // Shows the day tutorial on first run, since night_mode is still false here.
        showFlipper();

        setCharFilter();


        // responsive grafics
        params = buttonRec.getLayoutParams();
        // Record and cut buttons become squares a 4.8th of screen width wide, 225 px on a 1080 px
        // screen; they all share one LayoutParams object.
        params.height = (int)((float)mScreenWidth / 4.8f);
        params.width = params.height;
        buttonRec.setLayoutParams(params);

        button1.setLayoutParams(params);
        button2.setLayoutParams(params);
        button3.setLayoutParams(params);

        params2 = buttonNote.getLayoutParams();
        params2.height = (int)((float)mScreenWidth / 4.8f);
        params2.width = params2.height;
        buttonNote.setLayoutParams(params2);

        // === BILLING ===

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        // Binds the in-app billing service by action and package; mService stays null until the
        // connection callback runs.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);



    }



    /**
     * Taps seen in the current night-mode group, 0 to 3; reset after each delayed cut.
     */
    protected int touch_counter;
    protected Runnable touch_runnable;

    /**
     * Sizes the spacer to the status bar height, so content laid out fullscreen starts below the
     * bar.
     */
    private void createFakeStatusBar() {

        fakeStatusBar = (Button) findViewById(R.id.status_bar_empty);
        params = fakeStatusBar.getLayoutParams();
        params.height = SessionActivity.titleBarHeight;
        fakeStatusBar.setLayoutParams(params);
    }


    /**
     * Fixes the drawing buffer at screen width × canvas_ratio, e.g. 1080 × 432, so all drawing
     * math works in those pixel sizes whatever size the view is laid out at.
     */
    private void defineCanvasSize() {

        v = (MySurfaceView) findViewById(R.id.sv);
        v.isItOk=true;
        Display display = getWindowManager().getDefaultDisplay();

        display.getSize(displaySize);
        v.getHolder().setFixedSize(displaySize.x, (int)(displaySize.x * canvas_ratio));
        canvas_x = displaySize.x;
        canvas_y = (int) (displaySize.x * canvas_ratio);

    }



    // === SIZING AND DRAFING ===

    private void setUpWave() {

        // 100 bars covering about 60 s; each bar fills half its slot, 5.4 px of a 10.8 px slot on
        // a 1080 px screen.
        wave_points = 100;
        wave_time_desired = 60;
        bar_width_perc = .5f;
        waveAnimationDecreaseRate = ((float)canvas_x/1000)/10;

        // Time of one minimum recorder buffer, its size divided by the sample rate: a size of 4410
        // at 44100 Hz gives 0.1.
        buffer_time_unit = 1f / frequency * AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);

        // Window length rounded down to whole units: with a 0.1 unit 60 s stays 60, with a 0.7
        // unit floor(85.7) × 0.7 gives 59.5.
        wave_time = (float) (Math.floor(wave_time_desired / buffer_time_unit) * buffer_time_unit);

        bar_width = (float) canvas_x / wave_points * bar_width_perc;

        // Px per ms so the wave crosses the screen in wave_time: 1080 / 60 / 1000 = 0.018, about
        // 0.49 px per 27 ms frame.
        wave_speed = (float)canvas_x / wave_time / 1000;
        wave = new float[wave_points];
        min_y = 1000;
        canvas_y_drawable = .85f;

        shift = 0;

        // Replaces the handler made in onCreate; listeners read the field when they fire, so they
        // post to this one.
        handler = new Handler();

        // Draw loop: reschedules itself every desired_loop_time ms while the surface is usable and
        // night mode is off. Once either check fails it stops, and startAnimation or onResume must
        // post it again.
        runnable = new Runnable() {
            @Override
            public void run () {

                if (v.isItOk && !night_mode) {

                    // Posting before drawing makes the next frame's delay count from the start of
                    // this one.
                    handler.postDelayed(this, desired_loop_time);

                    // Skips the frame, but keeps the loop alive, while the surface is not ready.
                    if (v.holder.getSurface().isValid()) {

                        c = v.holder.lockCanvas();

                        drawStuffOnCanvas();
                        updateTimer();

                        v.holder.unlockCanvasAndPost(c);

                    }

                }

            }

        };

        /* === !!! ===
        *
        *       SET THE PARAMETERS !!!
        *
        * === !!! === */

        wavePaint.setColor(wave_color_light);
        wavePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        waveHighlightPaint.setColor(snipback_color);
        // The gradient spans the full bar height range, center ± canvas_y_drawable of half the
        // height: 32.4 to 399.6 px on a 432 px canvas.
        waveHighlightPaint.setShader(new LinearGradient(0, canvas_y/2-(canvas_y/2 * canvas_y_drawable), 0, canvas_y/2 + (canvas_y/2 * canvas_y_drawable), snipback_color, snipback_color_dark, Shader.TileMode.MIRROR ));
        waveHighlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        gridPaint.setColor(wave_color_light);
        gridPaint.setStrokeWidth(1);

        gridPaint2.setColor(wave_color_light);
        gridPaint2.setStrokeWidth(3);

        backgroundHighlightPaint.setStrokeWidth(20);

        textPaint.setTypeface(font);
        textPaint.setColor(wave_color_light);
        // Label text is a twentieth of the canvas height.
        textPaint.setTextSize(canvas_y / 20f);

        screenPaint.setColor(Color.WHITE);
        screenPaint.setAlpha(30);

    }


    /**
     * Shows time_from_beginning, which drawStuffOnCanvas refreshes, so the timer advances only
     * while frames are drawn.
     */
    private void updateTimer() {

        String formatted = inputFormatTimer.format(time_from_beginning);
        timer.setText(formatted);
    }


    /**
     * Draws one frame on the locked canvas c: background, time grid, every bar in the wave color,
     * then highlighted bars for finished takes, the running take and snips. Bar i runs from slot i
     * + bar_width/2 + shift across one bar width, and reaches wave[i] / max_y of the drawable half
     * height above and below the center line.
     */
    protected void drawStuffOnCanvas() {

        c.drawColor(Color.parseColor("#3e3e3e"));

        // Normalises to the tallest bar but never below min_y, so bars under 1000 all scale
        // against 1000.
        max_y = min_y;

        int i;

        for (i=0; i< wave.length; i++) {

            if (wave[i] > max_y) max_y = wave[i];

        }

        // Labels read seconds back from now: the left edge shows 60 and each 10 s grid line to the
        // right 10 less, 50 down to 10 for a 60 s window.
        time_text = wave_time_desired;
        c.drawText(Integer.toString(time_text), (float)canvas_x/100, canvas_y * 31f / 32, textPaint);

        for (i=1; i< (wave_time/10); i++) {

            time_text-=10;

            c.drawLine((canvas_x / wave_time) * 10 * i, 0, (canvas_x / wave_time) * 10 * i, canvas_y, gridPaint);
            c.drawText(Integer.toString(time_text), (canvas_x / wave_time) * 10 * i + ((float)canvas_x/100), canvas_y * 31f / 32, textPaint);

        }

        // Horizontal guide lines are spaced an eighth of the canvas height apart.
        for (i=1; i< (canvas_y/8f); i++) {

            c.drawLine(0, i*(canvas_y/8f), canvas_x, i*(canvas_y/8f), gridPaint);

        }

        c.drawLine(0, canvas_y/2f, canvas_x, canvas_y/2f, gridPaint2);

        // The offset moves by one frame's travel each call; RecordAudio zeroes it when a new bar
        // is shifted in, so bars glide left between data points.
        shift = shift - desired_loop_time *wave_speed;

        for (i=0; i< wave.length; i++) {

            c.drawRect(((float)canvas_x/wave_points * i + bar_width/2 + shift), canvas_y/2 - (canvas_y/2 * canvas_y_drawable * wave[i] / max_y), (float)canvas_x/wave_points*i+bar_width*3f/2 + shift, canvas_y/2 + (canvas_y/2 * canvas_y_drawable * wave[i] / max_y), wavePaint);

        }

        // Elapsed time is refreshed here for updateTimer.
        time_from_beginning = Calendar.getInstance().getTimeInMillis() - time_start;
        first_wave_point_time = Math.max(0, time_from_beginning - wave_time*1000);


        // Finished takes: a stop index at or below 0 means the whole take has scrolled off; a
        // start below 0 is clamped so only its visible part is drawn.
        for (int k = 0; k < ind_stop_std.length ; k++) {

            if (ind_stop_std[k] > 0) {

                int start_ok = Math.max(ind_start_std[k], 0);

                for (i = start_ok; i <= ind_stop_std[k]; i++) {

                    c.drawRect((float) canvas_x / wave_points * i + bar_width / 2 + shift, canvas_y / 2 - (canvas_y / 2 * canvas_y_drawable * wave[i] / max_y), (float) canvas_x / wave_points * i + bar_width * 3f / 2 + shift, canvas_y / 2 + (canvas_y / 2 * canvas_y_drawable * wave[i] / max_y), waveHighlightPaint);
                }
            }

        }

        // A running take is highlighted from its start to the newest bar; standardRec appends that
        // start before setting isRecordingStd, so the array is not empty here.
        if (isRecordingStd) {

            int start_ok = Math.max(ind_start_std[ind_start_std.length-1], 0);

            for (i = start_ok; i <= ind_wave_current; i++) {

                c.drawRect((float) canvas_x / wave_points * i + bar_width / 2 + shift, canvas_y / 2 - (canvas_y / 2 * canvas_y_drawable * wave[i] / max_y), (float) canvas_x / wave_points * i + bar_width * 3f / 2 + shift, canvas_y / 2 + (canvas_y / 2 * canvas_y_drawable * wave[i] / max_y), waveHighlightPaint);
            }

        }


        for (int k = 0; k < ind_start.length ; k++) {

            // The newest snip is drawn here only after its animation has finished; while
            // waveAnimation > 0 the block below draws it instead.
            if (ind_stop[k] > 0 && !(k == ind_start.length - 1 && waveAnimation > 0)) {

                int start_ok = Math.max(ind_start[k], 0);

                for (i = start_ok; i <= ind_stop[k]; i++) {

                    c.drawRect((float) canvas_x / wave_points * i + bar_width / 2 + shift, canvas_y / 2 - (canvas_y / 2 * canvas_y_drawable * wave[i] / max_y), (float) canvas_x / wave_points * i + bar_width * 3f / 2 + shift, canvas_y / 2 + (canvas_y / 2 * canvas_y_drawable * wave[i] / max_y), waveHighlightPaint);
                }
            }

            // the newest snip is highlighted progressively while the animation runs
            if (waveAnimation > 0 && k == ind_start.length-1) {

                // The highlight grows leftward from the snip's end as waveAnimation falls: a
                // 20-bar snip at waveAnimation 0.75 starts at stop − 20 × 0.25 = stop − 5. The
                // span is capped at one screen of bars.
                int start_ok = (int) Math.max(ind_stop[k] - (Math.min(wave_points, ind_stop[k] - ind_start[k]) * (1 - waveAnimation)), 0);

                for (i = start_ok; i <= ind_stop[k]; i++) {

                    c.drawRect((float) canvas_x / wave_points * i + bar_width / 2 + shift, canvas_y / 2 - (canvas_y / 2 * canvas_y_drawable * wave[i] / max_y), (float) canvas_x / wave_points * i + bar_width * 3f / 2 + shift, canvas_y / 2 + (canvas_y / 2 * canvas_y_drawable * wave[i] / max_y), waveHighlightPaint);

                }

                // Ends after about 1 / rate frames; cutDelayed does not set it, so night-mode
                // snips show fully highlighted when drawing resumes.
                waveAnimation -= waveAnimationDecreaseRate;

            }

        }

    }


    /**
     * Background capture loop: records until isRecording is cleared, writing every sample to the
     * raw file and, during a take, to the take file, while feeding the waveform. onPostExecute or
     * onCancelled then stops the recorder and closes the raw stream.
     */
    private class RecordAudio extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Set on the worker thread; convertTracks and closeActivity clear it to end the loop.
            isRecording = true;

            try {

                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordingFile)));
                // Minimum recorder buffer in bytes; the read array below holds that many shorts
                // and each read asks for that many.
                int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
                float bufferTime = 1f / frequency * bufferSize;

                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        frequency, channelConfiguration,
                        audioEncoding, bufferSize);

                short[] buffer = new short[bufferSize];

                int progress = 0;

                audioRecord.startRecording();

                ind_wave_current = wave_points - 1;
                float record_time = 0, last_point_time = 0;
                intervalTime = wave_time / wave_points;
                // Peak carried across reads until the next bar is emitted, so a bar shows the
                // loudest buffer in its interval.
                float max_punto = 0;

                int k_max;

                long time_before, time_now;

                time_before = Calendar.getInstance().getTimeInMillis();

                while (isRecording) {

                    // Blocks until samples arrive; the result is the count read, and a negative
                    // error code makes the write loop below do nothing.
                    int bufferReadResult = audioRecord.read(buffer, 0,bufferSize);

                    max_value = 0;

                    for (int s : buffer) {

                        if (s > max_value) max_value = s;

                    }

                    if (max_value > max_punto) max_punto = max_value;


                    time_now = Calendar.getInstance().getTimeInMillis();

                    // Recording clock in seconds, summed from wall time between reads.
                    record_time += ((float) (time_now - time_before)) / 1000;

                    time_before = time_now;

                    // A bar is due once a full interval has passed since the last one.
                    if (record_time >= (last_point_time + intervalTime)) {

                        wave_point = b_30 * max_punto + a_30 * wave_old;

                        // Intervals elapsed, normally 1; after a stall it can be more, and each
                        // missed slot gets an interpolated bar.
                        k_max = (int) Math.floor((record_time - last_point_time) / intervalTime);

                        for (int k = 0; k < k_max; k++) {

                            // Since the index starts at the last slot, the else branch is the one
                            // taken: the array scrolls one slot left and every snip and take index
                            // is decremented so it still points at the same audio.
                            if (ind_wave_current < wave_points - 1) {

                                ind_wave_current++;

                            } else {

                                // remove the first one
                                System.arraycopy(wave, 1, wave, 0, wave_points - 1);

                                int i;

                                for (i = 0; i < ind_start.length; i++) {
                                    ind_stop[i]--;
                                    ind_start[i]--;
                                }

                                for (i = 0; i < ind_start_std.length; i++) {
                                    ind_start_std[i]--;
                                }

                                for (i = 0; i < ind_stop_std.length; i++) {
                                    ind_stop_std[i]--;
                                }

                            }

                            // Linear fill from the previous point: with k_max 2, wave_old 100 and
                            // wave_point 300, the bars get 200 then 300.
                            wave[ind_wave_current] = wave_old + ((k + 1f) / k_max * (wave_point - wave_old));

                        }

                        wave_old = wave_point;
                        // Time past the last whole interval is dropped here, not carried over to
                        // the next bar.
                        last_point_time = record_time;
                        max_punto = 0;

                        // New data has moved the array one slot, so the draw offset restarts from
                        // 0.
                        shift = 0;

                    }

                    //WRITE BYTES ON FILE
                    for (int i = 0; i < bufferReadResult; i++) {

                        // writeShort emits the high byte first, so both files hold big-endian
                        // 16-bit PCM.
                        dos.writeShort(buffer[i]);

                        // Checked for every sample, so the take stream receives only samples read
                        // while the flag is set.
                        if (isRecordingStd) {
                            dosStd.writeShort(buffer[i]);
                        }

                    }

                    publishProgress(progress);
                    progress++;
                }
                // TrimAudio runs next on the serial executor, before onPostExecute closes dos
                dos.flush();
            }

            catch (Throwable t) {
                // Any failure ends capture; doInBackground still returns, so onPostExecute runs
                // its cleanup.
                Log.e("AudioRecord","Recording Failed");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Void result) {

            closeAudioFiles();
        }

        /**
         * Cancellation takes the same cleanup path as normal completion.
         */
        @Override
        protected void onCancelled() {

            closeAudioFiles();

        }

    }

    /**
     * Runs after RecordAudio's loop has ended, since both share the serial executor. For each pin
     * it copies the matching byte range of the raw file into a new .pcm file named after the snip,
     * then renames or deletes the raw file and leaves the screen.
     */
    private class TrimAudio extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Read-only access; a failure here is only logged.
                raf = new RandomAccessFile(recordingFile, "r");
                inputFormat = new SimpleDateFormat("MMM dd - HH:mm");

            } catch (Exception e) {

                Log.e("audio",e.toString());
            }


            int k;
            // each snip gets a stream of its own: RecordAudio's onPostExecute closes the field dos,
            // which must still be the recording's
            DataOutputStream dos = null;
            for (k = 0; k < pin.length; k++) {

                // Snip window in ms after time_start: the pin is its end and it reaches back
                // pin_length, clamped at the start of recording.
                seek_value = pin[k] - pin_length[k];
                stop_value = pin[k];

                if (seek_value < 0) seek_value = 0;

                // Converts ms to a byte offset at whole samples of 2 bytes: a pin at 90,000 ms
                // with 30,000 ms length at 44,100 Hz gives bytes 5,292,000 to 7,938,000.
                start_point = ((int)((seek_value / 1000f * frequency)))*2;
                end_point = ((int) ((stop_value / 1000f * frequency)))*2;


                try {
                    // Rewinding and then skipping positions each snip from the start of the file.
                    raf.seek(0);
                    raf.skipBytes(start_point);

                } catch (IOException e) {
                    e.printStackTrace();

                }

                // a snip whose name dialog never closed (the screen ended first) is untitled
                sectionFileName = Long.toString(date_start.getTime() + pin[k]) + "_" + Long.toString(stop_value - seek_value) + "_" + (k < nameList.size() ? nameList.get(k) : str(R.string.untitled)) + "_" + Integer.toString(frequency);
                sectionFile = new File(filePathString, sectionFileName + ".pcm");

                try {

                    dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sectionFile)));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A snip whose file cannot be created is skipped, and the loop moves on to the
                    // next pin.
                    continue;
                }


                bufferBig = new byte[maxSize];
                // Size of the tail after whole chunks: a 2,646,000-byte snip is 52 chunks of
                // 50,000 plus 46,000 bytes here.
                bufferShort = new byte[(end_point-start_point)%maxSize];

                try {

                    // Copies full chunks while more than one chunk remains before end_point; the
                    // tail read below finishes the snip.
                    while (end_point-raf.getFilePointer()>maxSize) {
                        raf.read(bufferBig);
                        dos.write(bufferBig);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {

                    raf.read(bufferShort);
                    dos.write(bufferShort);

                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            try {
                // The raw file is released before onPostExecute renames or deletes it.
                raf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {


                // Runs on the UI thread after every snip has been written.
                if (keep_full_track) {

                    // The full track is named with time_stop as its end, time_stop − time_start as
                    // its length and the newest name, which the keep-entire dialog appended just
                    // before it queued this task.
                    sectionFileName = Long.toString(time_stop) + "_" + Long.toString(time_stop - time_start) + "_" + nameList.get(nameList.size() - 1) + "_" + Integer.toString(frequency);
                    newPath = new File(filePathString, sectionFileName + ".pcm");
                    recordingFile.renameTo(newPath);
                }

                else
                {

                    recordingFile.delete(); // delete the entire recorded track

                }

            // after all is done:


            if (stop_listening_pressed) {
                // The stop button leads to the track list; back, onDestroy and the stop dialog
                // only close the screen.
                goToTracks();
            }

            else {
                closeActivity();
            }

        }


    }

    /**
     * Ends capture and leaves: clearing isRecording stops RecordAudio's loop if it is still
     * running, and errors from closing the raw stream are ignored.
     */
    protected void closeActivity() {

        iconOff();
        isRecording = false;

        try {
            dos.close();
        } catch (Exception e) {

        }

        finish();

    }

    /**
     * Posts the ongoing notification, then starts capture on AsyncTask's default serial executor;
     * every later execute queues behind it.
     */
    private void startRecording() {

        iconOn();

        recordTask = new RecordAudio();
        recordTask.execute();

    }


    /**
     * Record-button toggle for a manual take. Starting appends a start bar index and opens a
     * stream on recordingFileStd; stopping appends the stop index, closes the stream and opens the
     * naming dialog that renames the file. Start and stop arrays grow in pairs, the last start
     * having no stop while a take runs.
     */
    public void standardRec(View v) {

        if (isRecordingStd) {

            // Grows the array by one copy; the newest stop pairs with the newest start.
            ind_stop_std_temp = Arrays.copyOf(ind_stop_std, ind_stop_std.length+1);
            ind_stop_std_temp[ind_stop_std_temp.length-1] = ind_wave_current;
            ind_stop_std = ind_stop_std_temp;

            stop_time_std = Calendar.getInstance().getTimeInMillis();

            buttonRec.setBackgroundResource(R.drawable.mic_off);
            // Cleared before the stream is closed so RecordAudio, which checks it per sample,
            // stops writing to the take stream.
            isRecordingStd = false;

            try {
                dosStd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            stopRecordingStd();

        }

        else {

            //puntatore primo start current
            ind_start_std_temp = Arrays.copyOf(ind_start_std, ind_start_std.length+1);
            ind_start_std_temp[ind_start_std_temp.length-1] = ind_wave_current;
            ind_start_std = ind_start_std_temp;


            start_time_std = Calendar.getInstance().getTimeInMillis();

            try {
                // FileOutputStream creates the file anew at the temp path, or truncates it if it
                // is still there.
                dosStd = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( recordingFileStd ) ) );
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            buttonRec.setBackgroundResource(R.drawable.mic_on);
            // Set only after the stream exists, since RecordAudio writes to dosStd as soon as this
            // is true.
            isRecordingStd = true;

        }


    }



    /**
     * Asks whether to keep the whole recording. Yes sets keep_full_track and opens the naming
     * dialog, whose dismissal queues the trim; No queues the trim at once, and the raw file is
     * deleted after the snips are copied.
     */
    private void askForKeepEntire() {

        dialogDelete = new Dialog(this);
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.custom_confirm);

        Button textButton = (Button) dialogDelete.findViewById(R.id.text_button);
        textButton.setTypeface(font);


        // Bytes so far at 2 per sample: 20 minutes at 44,100 Hz is 105,840,000, over
        // BIG_FILE_SIZE, so the label gets the suffix "(100.9 MB)".
        estimated_size_b = (long)(((Calendar.getInstance().getTimeInMillis() - time_start) / 1000f) * frequency * 2);


        if (estimated_size_b < BIG_FILE_SIZE) textButton.setText(R.string.keep_rec);

        else textButton.setText(str(R.string.keep_rec_big) + " (" + readableFileSize(estimated_size_b) + ")");


        textButton.setEnabled(false);

        Button YESButton = (Button) dialogDelete.findViewById(R.id.dialogButtonYes);
        YESButton.setTypeface(font);
        YESButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                keep_full_track = true;

                dialogDelete.dismiss();

                // Elapsed whole seconds become the length shown in the naming dialog.
                displayPopup((int)((Calendar.getInstance().getTimeInMillis()-time_start)/1000));

                // Focus returning from the dialog must not replay the entrance animations.
                dont_animate = true;

            }

        });

        Button NOButton = (Button) dialogDelete.findViewById(R.id.dialogButtonNo);
        NOButton.setTypeface(font);
        NOButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                keep_full_track = false;

                dialogDelete.dismiss();
                dont_animate = true;

                convertTracks();
            }

        });

        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogDelete.show();

    }

    /**
     * Opens the track list for this session's folder, clearing activities above it, and finishes
     * this screen.
     */
    public void goToTracks() {

        Intent mIntent = new Intent(getApplicationContext(), PlayActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("path", filePathString);
        mIntent.putExtra("sessionName", sessionName);

        startActivity(mIntent);
        finish();
    }


    /**
     * Holds whichever confirm dialog is showing; askForKeepEntire and askForBack both reuse it.
     */
    private Dialog dialogDelete;

    /**
     * In night mode back only returns to day mode; otherwise it stamps the stop time and asks
     * about the full track, and back_pressed keeps onDestroy from trimming a second time.
     */
    @Override
    public void onBackPressed() {


        if (night_mode) goDayMode();

        else {
            time_stop = Calendar.getInstance().getTimeInMillis();
            back_pressed = true;
            askForKeepEntire();
        }

    }


    /**
     * Yes discards the full track, queues trimming and closes at once; the queued TrimAudio still
     * writes the snips and then calls closeActivity again, since stop_listening_pressed is false.
     * No only closes the dialog.
     */
    private void askForBack() {

        dialogDelete = new Dialog(this);
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.custom_confirm);

        Button textButton = (Button) dialogDelete.findViewById(R.id.text_button);
        textButton.setTypeface(font);
        textButton.setText(R.string.stop_rec);
        textButton.setEnabled(false);

        Button YESButton = (Button) dialogDelete.findViewById(R.id.dialogButtonYes);
        YESButton.setTypeface(font);
        YESButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                keep_full_track = false;
                exiting = true;

                convertTracks();

                dialogDelete.dismiss();

                back_pressed = true;

                closeActivity();

            }

        });

        Button NOButton = (Button) dialogDelete.findViewById(R.id.dialogButtonNo);
        NOButton.setTypeface(font);
        NOButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialogDelete.dismiss();

                dont_animate = true;

            }

        });

        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogDelete.show();
    }



    /**
     * Records a snip that ends now and reaches back t_to_cut seconds. The pin is elapsed ms and
     * the length is in ms; the bar range ends at the newest bar and starts floor(t / intervalTime)
     * bars earlier. With 30 s and 0.6 s bars that is 50 bars, start 49, stop 99. A snip longer
     * than the window starts below 0 and is clamped when drawn.
     */
    public void cut(int t_to_cut) {

        pin_temp = Arrays.copyOf(pin, pin.length+1);
        pin_temp[pin_temp.length-1] = Calendar.getInstance().getTimeInMillis()-time_start;
        pin = pin_temp;

        pin_temp = Arrays.copyOf(pin_length, pin_length.length+1);
        pin_temp[pin_temp.length-1] = t_to_cut*1000;
        pin_length = pin_temp;

        ind_start_temp = Arrays.copyOf(ind_start, ind_start.length+1);
        ind_start_temp[ind_start_temp.length-1] = ind_wave_current - (int)Math.floor((float)t_to_cut/intervalTime);
        ind_start = ind_start_temp;

        ind_stop_temp = Arrays.copyOf(ind_stop, ind_stop.length+1);
        ind_stop_temp[ind_stop_temp.length-1] = ind_wave_current ;

        ind_stop = ind_stop_temp;

        waveAnimation = 1;

    }


    /**
     * Night-mode cut, run DOUBLE_TOUCH_MAX_TIME after the last tap; the count 1 to 3 picks length1
     * to length3, and the runnable is posted only after a tap is counted. Everything is moved back
     * by that delay so the snip ends at the last tap: with 0.6 s bars floor(1 / 0.6) = 1 bar, so a
     * 30 s snip spans bars 48 to 98 and its pin is elapsed ms − 1000.
     */
    public void cutDelayed(int counter) {

        int t_to_cut = 0;

        if (counter == 1) t_to_cut = length1;
        if (counter == 2) t_to_cut = length2;
        if (counter == 3) t_to_cut = length3;

        pin_temp = Arrays.copyOf(pin, pin.length+1);
        pin_temp[pin_temp.length-1] = Calendar.getInstance().getTimeInMillis()-time_start - DOUBLE_TOUCH_MAX_TIME;
        pin = pin_temp;

        pin_temp = Arrays.copyOf(pin_length, pin_length.length+1);
        pin_temp[pin_temp.length-1] = t_to_cut*1000;
        pin_length = pin_temp;

        ind_start_temp = Arrays.copyOf(ind_start, ind_start.length+1);
        ind_start_temp[ind_start_temp.length-1] = ind_wave_current - (int)Math.floor((float)DOUBLE_TOUCH_MAX_TIME/1000/intervalTime) - (int)Math.floor((float)t_to_cut/intervalTime);
        ind_start = ind_start_temp;

        ind_stop_temp = Arrays.copyOf(ind_stop, ind_stop.length+1);
        ind_stop_temp[ind_stop_temp.length-1] = ind_wave_current - (int)Math.floor((float)DOUBLE_TOUCH_MAX_TIME/1000/intervalTime);
        ind_stop = ind_stop_temp;

        // The name is added at once, so this snip needs no dialog and keeps its position in
        // nameList.
        nameList.add(str(R.string.night_mode));

    }


    /**
     * The pin is taken at the tap; the naming dialog opens popUpDelay ms later and does not move
     * it. cutLenght2 and cutLenght3 do the same with their lengths.
     */
    public void cutLenght1(View v) {

        cut(length1);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                displayPopup(length1);

            }
        }, popUpDelay);

    }


    public void cutLenght2(View v) {

        cut(length2);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                displayPopup(length2);

            }
        }, popUpDelay);

    }

    public void cutLenght3(View v) {

        cut(length3);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                displayPopup(length3);

            }
        }, popUpDelay);

    }

    /**
     * Stop button: stamps the stop time, marks the stop path so TrimAudio ends in the track list
     * and onDestroy skips trimming, then asks about the full track.
     */
    public void stopListening(View v) {

        time_stop = Calendar.getInstance().getTimeInMillis();

        stop_listening_pressed = true;
        askForKeepEntire();

    }

    /**
     * Clearing isRecording ends RecordAudio's loop; TrimAudio, on the same serial executor, starts
     * only after that loop has flushed the raw file.
     */
    private void convertTracks() {

        isRecording = false;
        iconOff();

        trimTask = new TrimAudio();
        trimTask.execute();

    }


    /**
     * If the screen ends without back or stop, the snips are still extracted and the raw recording
     * is deleted, since keep_full_track is forced false first.
     */
    @Override
    public void onDestroy() {

        keep_full_track = false;

        if (!back_pressed && !stop_listening_pressed) {

            convertTracks();
        }


        super.onDestroy();

        SessionActivity.logEventFirebase("stop_listening");
    }



    /**
     * While ads are on, the note button offers the ad-removal purchase instead of a note.
     */
    public void openNote (View view) {

        if (SessionActivity.show_ads) {
            thanksDialog();
        }

        else {
            insertNewNote();
        }

    }

    /**
     * Purchase prompt: confirming asks the bound billing service, API version 3, for a buy intent
     * for the no-ads item and launches it with request code 1001, answered in onActivityResult.
     * Any exception, including one from a service that is not yet bound, is printed and nothing
     * else happens.
     */
    private void thanksDialog() {

        SessionActivity.logEventFirebase("popup_remove_ads");

        new FancyGifDialog.Builder(this)
            .setTitle(getString(R.string.sure))
            .setMessage(getString(R.string.thanks))
            .setNegativeBtnText(getApplicationContext().getString(android.R.string.cancel))
            .setPositiveBtnBackground("#FF4081")
            .setPositiveBtnText(getString(R.string.ok))
            .setNegativeBtnBackground("#FFA9A7A8")
            .setGifResource(R.drawable.gif2)   //pass your gif, png or jpg
            .isCancellable(true)
            .OnPositiveClicked(new FancyGifDialogListener() {
                @Override
                public void OnClick() {

                    try {
                        Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                                SessionActivity.noAdsSKU, "inapp", SessionActivity.devPayload);

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), 0, 0, 0);
                        SessionActivity.logEventFirebase("click_remove_ads");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            })
            .OnNegativeClicked(new FancyGifDialogListener() {
                @Override
                public void OnClick() {

                    dont_animate = true;
                }
            })
            .build();



    }


    /**
     * Note dialog; saving happens in the dismiss listener, so every way of closing it saves when
     * either field has text.
     */
    public void insertNewNote() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_note);

        Button textButton = (Button) dialog.findViewById(R.id.text_button);
        textButton.setTypeface(font);

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);

        Button shareButton = (Button) dialog.findViewById(R.id.dialogButtonSHARE);
        shareButton.setTypeface(font);
        shareButton.setVisibility(View.GONE);


        inputTitle = (EditText) dialog.findViewById(R.id.title);
        // The title is upper-cased and limited to letters, digits and spaces, since it becomes
        // part of a file name.
        inputTitle.setFilters(new InputFilter[]{new InputFilter.AllCaps(), inputFilter});
        inputTitle.setTypeface(font);

        inputText = (EditText) dialog.findViewById(R.id.custom_text);
        inputText.setTypeface(font);


        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dont_animate = true;
                dialog.dismiss();

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (!inputTitle.getText().toString().isEmpty() || !inputText.getText().toString().isEmpty()) {

                    saveNote(inputText.getText().toString(), inputTitle.getText().toString());

                }

                dont_animate = true;

            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();

    }

    /**
     * Writes content to <now ms>_<title>.txt in the session folder; an empty title becomes the
     * untitled label. Returns the file name.
     */
    private String saveNote(String content, String title) {

        if (title.isEmpty()) title = str(R.string.untitled);

        String fileName = Long.toString(Calendar.getInstance().getTimeInMillis()) + "_" + title + ".txt";
        File file = new File(filePathString, fileName);

        writeText(file, content);

        return fileName;

    }

    /**
     * Writes info in the platform default charset; if the file cannot be opened nothing is written
     * and the error is only printed.
     */
    public void writeText(File file, String info) {

        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            stream.write(info.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    //Stops the recorder and closes the raw output stream
    public void closeAudioFiles() {

        // An exception stops the remaining steps here, but the notification is still removed
        // below.
        try {
            audioRecord.stop();
            audioRecord.release();
            dos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        iconOff();

    }



    /**
     * Naming dialog for a finished take; the length shows in seconds under a minute, otherwise in
     * rounded minutes, so 90 s shows as 2 minutes. OK and every other way of closing end in
     * renameFile; nameSet lets the dismiss listener, which also runs after OK, keep the name OK
     * chose.
     */
    public void stopRecordingStd() {

        nameSet = false;

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_text);

        Button textButton = (Button) dialog.findViewById(R.id.text_button);
        textButton.setTypeface(font);

        int lenght_snip = (int)((stop_time_std - start_time_std) / 1000);


        if (lenght_snip < 60) {
            textButton.setText(str(R.string.you_saved_the_last) + " " + lenght_snip + " " + str(R.string.seconds) + "\n" + str(R.string.insert_title));

        } else {
            textButton.setText(str(R.string.you_saved_the_last) + " " + Math.round(lenght_snip / 60f) + " " + str(R.string.minutes) + "\n" + str(R.string.insert_title));
        }


        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);

        input = (EditText) dialog.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), inputFilter});
        input.setTypeface(font);


        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (input.getText().toString().isEmpty()) {
                    nameStd = str(R.string.untitled);

                } else {
                    nameStd = input.getText().toString();
                }

                nameSet = true;
                dialog.dismiss();

                dont_animate = true;

                renameFile();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (!nameSet) {

                    if (input.getText().toString().isEmpty()) {
                        nameStd = str(R.string.untitled);

                    } else {
                        nameStd = input.getText().toString();
                    }

                }

                dont_animate = true;

                renameFile();

            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }


    /**
     * Moves the take to <stop epoch ms>_<length ms>_<name>_<frequency>.pcm in the session folder,
     * freeing the temp path for the next take.
     */
    private void renameFile() {

        sectionFileName = Long.toString(stop_time_std) + "_" + Long.toString(stop_time_std - start_time_std) + "_" + nameStd + "_" + Integer.toString(frequency);
        newPath = new File(filePathString, sectionFileName + ".pcm");
        recordingFileStd.renameTo(newPath);

    }


    /**
     * Naming dialog for a snip or for the kept full track. Each dialog appends one name: OK
     * appends and sets nameSet, and the dismiss listener appends only when OK did not. TrimAudio
     * pairs names with pins by position, so names arrive in the order dialogs close.
     */
    public void displayPopup(int lenght_snip) {

        nameSet = false;

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_text);

        Button textButton = (Button) dialog.findViewById(R.id.text_button);
        textButton.setTypeface(font);

        if (lenght_snip < 60) {
            textButton.setText(str(R.string.you_saved_the_last) + " " + lenght_snip + " " + str(R.string.seconds) + "\n" + str(R.string.insert_title));


        } else {
            textButton.setText(str(R.string.you_saved_the_last) + " " + Math.round(lenght_snip/60f) + " " + str(R.string.minutes) + "\n" + str(R.string.insert_title));

        }

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);

        input = (EditText) dialog.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), inputFilter});
        input.setTypeface(font);


        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (input.getText().toString().isEmpty()) {
                    nameList.add(str(R.string.untitled));

                } else {
                    nameList.add(input.getText().toString());
                }


                nameSet = true;

                dialog.dismiss();

                dont_animate = true;

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (!nameSet) {

                    if (input.getText().toString().isEmpty()) {
                        nameList.add(str(R.string.untitled));

                    } else {
                        nameList.add(input.getText().toString());
                    }

                }

                // Only the keep-entire path sets this, so its name is the last entry, the one
                // TrimAudio uses for the full track.
                if (keep_full_track) {
                    convertTracks();
                }

            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }


    // === NIGHT MODE ===


    public void startAnimation() {

        // Restarts the draw loop; removing pending posts first leaves only one loop running.
        v.isItOk = true;
        handler.removeCallbacks(runnable);
        handler.post(runnable);

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {

                if (!night_mode) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
                    anim.setAnimationListener(this);
                }

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }

        });


    }


    /**
     * Blanks the screen: immersive fullscreen, black background, and every control disabled and
     * hidden. The draw loop stops by itself once night_mode is true, and touches on fullView now
     * drive cuts and the return to day mode.
     */
    public void goNightMode(View view) {

        mDecorView = getWindow().getDecorView();
        mDecorView.setSystemUiVisibility(

                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        fullView.setBackgroundColor(Color.BLACK);

        button1.setEnabled(false);
        button2.setEnabled(false);
        button3.setEnabled(false);
        stopButton.setEnabled(false);
        headerButton.setEnabled(false);
        headerButtonEmpty.setEnabled(false);
        nightButton.setEnabled(false);
        fakeStatusBar.setEnabled(false);

        v.setVisibility(View.INVISIBLE);
        button1.setVisibility(View.INVISIBLE);
        button2.setVisibility(View.INVISIBLE);
        button3.setVisibility(View.INVISIBLE);
        buttonRec.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        headerButton.setVisibility(View.INVISIBLE);
        headerButtonEmpty.setVisibility(View.INVISIBLE);
        headerButtonInfo.setVisibility(View.INVISIBLE);
        nightButtonInfo.setVisibility(View.INVISIBLE);
        nightButton.setVisibility(View.INVISIBLE);
        fakeStatusBar.setVisibility(View.INVISIBLE);
        buttonNote.setVisibility(View.INVISIBLE);
        buttonUsers.setVisibility(View.INVISIBLE);
        timer.setVisibility(View.INVISIBLE);


        // Checked before night_mode is set, so calling this again while already dark does not show
        // the tutorial again.
        if (!night_mode && PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("first_time_night", true)) {
            night_tutorial = true;
            showFlipper();
        }

        night_mode = true;

        SessionActivity.logEventFirebase("go_night_mode");

    }

    /**
     * Undoes night mode: standard system UI flags, controls enabled and visible, a white
     * background, and the draw loop restarted.
     */
    protected void goDayMode() {

        mDecorView = getWindow().getDecorView();
        mDecorView.setSystemUiVisibility(

                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        night_mode = false;




        button1.setEnabled(true);
        button2.setEnabled(true);
        button3.setEnabled(true);
        buttonRec.setEnabled(true);
        stopButton.setEnabled(true);
        nightButton.setEnabled(true);

        v.setVisibility(View.VISIBLE);
        button1.setVisibility(View.VISIBLE);
        button2.setVisibility(View.VISIBLE);
        button3.setVisibility(View.VISIBLE);
        buttonRec.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        stopButton.requestLayout();
        headerButton.setVisibility(View.VISIBLE);
        headerButtonEmpty.setVisibility(View.VISIBLE);
        headerButtonInfo.setVisibility(View.VISIBLE);
        nightButtonInfo.setVisibility(View.VISIBLE);
        nightButton.setVisibility(View.VISIBLE);
        fakeStatusBar.setVisibility(View.VISIBLE);
        buttonNote.setVisibility(View.VISIBLE);
        timer.setVisibility(View.VISIBLE);


        fullView.setBackgroundColor(Color.WHITE);

        startAnimation();


    }


    // === NOTIFICATIONS ===
    private void setUpNotifications () {

        // Notification channels exist only from Android O; earlier versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name) + str(R.string.is_listening);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }


    }
    // === NOTIFICATIONS ===

    private void iconOn() {

        // Ongoing notification with id 0 that reopens this screen when tapped; O and later need
        // the channel id, earlier versions use the plain builder.
        Intent onIntent = new Intent(getApplicationContext(), RecordActivity.class);
        PendingIntent onPending = PendingIntent.getActivity(getApplicationContext(), 0, onIntent, 0);

        Notification n;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
            builder.setContentTitle("SnipBack");
            builder.setContentText("SnipBack " + str(R.string.is_listening));
            builder.setNumber(101);
            builder.setContentIntent(onPending);
            builder.setSmallIcon(R.drawable.mic);
            builder.setAutoCancel(false);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setOngoing(true);

            n = builder.build();

        }

        else {

            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setContentTitle("SnipBack");
            builder.setContentText("SnipBack " + str(R.string.is_listening));
            builder.setNumber(101);
            builder.setContentIntent(onPending);
            builder.setSmallIcon(R.drawable.mic);
            builder.setAutoCancel(false);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setOngoing(true);

            n = builder.build();

        }

        notificationManger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManger.notify(0, n);
    }

    /**
     * Removes notification 0; several shutdown paths call this, and cancelling an absent
     * notification has no effect.
     */
    private void iconOff() {

        notificationManger.cancel(0);

    }


    // === OTHER FUNCTIONS ===


    public static String readableFileSize(long size) {

        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // Base-1024 unit index from the digit count: 1536 gives a ratio of 1.06, index 1, shown as
        // "1.5 kB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    public String str(int res_id) {
        return getResources().getString(res_id);
    }

    /**
     * Builds the filter for titles and names: characters other than letters, digits and spaces are
     * dropped, so "A/B_C" becomes "ABC", and returning null keeps input that needed no change.
     * Titles sit between underscores in file names, so neither underscores nor path separators get
     * through.
     */
    private void setCharFilter() {

        inputFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c))
                        sb.append(c);
                    else
                        keepOriginal = false;
                }
                if (keepOriginal)
                    return null;
                else {
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        // Carries styling spans of the source over onto the filtered text.
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }

            private boolean isCharAllowed(char c) {
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };
    }

    /**
     * Stops the draw loop at its next tick; onResume restarts it.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        v.isItOk = false;
    }

    /**
     * touch_runnable closes a night-mode tap group: cutDelayed with the count, then a reset.
     * long_touch_runnable leaves night mode only if the finger is still down when it fires;
     * lifting the finger clears isDown, so a stale post does nothing.
     */
    private void setRunnables () {


        touch_runnable = new Runnable() {

            @Override
            public void run() {

                cutDelayed(touch_counter);
                touch_counter = 0;

            }

        };

        long_touch_runnable = new Runnable() {

            @Override
            public void run() {

                if (isDown) {
                    goDayMode();
                }

            }

        };


    }



    /**
     * Applies the ad flag, reads the sample rate preference again, leaves night mode and restarts
     * the draw loop.
     */
    @Override
    public void onResume() {

        mAdView = (AdView) findViewById(R.id.adView);
        if (!SessionActivity.show_ads) mAdView.setVisibility(View.GONE);

        frequency = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("quality", SessionActivity.DEFAULT_QUALITY);

        risposto_popup = false;
        conversione_finita = false;

        if (night_mode) goDayMode();

        super.onResume();

        v.isItOk=true;

        handler.removeCallbacks(runnable);
        handler.post(runnable);


        SessionActivity.logEventFirebase("start_listening");

    }

    /**
     * When focus returns in day mode, replays the entrance animations and restarts drawing; in
     * night mode it applies night mode again, which restores the immersive flags. dont_animate,
     * set by dialogs as they close, skips one focus gain and is then cleared.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);


        if (hasFocus && !night_mode && !dont_animate) {

            findViewById(R.id.stop_button).startAnimation(slide_up);
            findViewById(R.id.linear_footer).startAnimation(slide_up_up);

            controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);
            buttonList = (LinearLayout) findViewById(R.id.button_list);
            buttonList.setLayoutAnimation(controller);
            buttonList.startLayoutAnimation();

            buttonList2 = (RelativeLayout) findViewById(R.id.button_list_2);
            buttonList2.setLayoutAnimation(controller);
            buttonList2.startLayoutAnimation();

            startAnimation();

        }

        else if (hasFocus && night_mode && !dont_animate) {

            goNightMode(this.getCurrentFocus());

        }

        if (dont_animate) {
            dont_animate = false;
        }

    }





    /**
     * Makes the session folder and two uniquely named temp .pcm files, one for the raw recording
     * and one for takes. new File(null) throws NullPointerException, so a missing path extra falls
     * back to an untitled folder under the main path. If the temp files cannot be made, the user
     * is sent back to the session screen.
     */
    private void createRecFile() {

        try {

            path = new File(filePathString);

        } catch (Exception e) {

            try {

                path = new File(SessionActivity.mainPathString, getString(R.string.untitled).toUpperCase());

            } catch (Exception e1) {

                path = new File(SessionActivity.mainPathString, "TRACKS");

            }
        }

        path.mkdirs();

        File file = new File(path.getPath() + "/" + mFileName);

        if (file.exists()) {
        }

        try {
            // createTempFile inserts a unique number between prefix and suffix, so separate
            // sessions get separate files.
            recordingFile = File.createTempFile(mFileName, ".pcm", path);
            recordingFileStd = File.createTempFile(mFileNameStd, ".pcm", path);

        } catch (Exception e)    {

            Toast.makeText(getApplicationContext(), getString(R.string.error_create_rec_file), Toast.LENGTH_LONG).show();

            Intent mIntent = new Intent(getApplicationContext(), SessionActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);

            finish();

        }


    }


    /**
     * Labels each cut button with its length, in seconds under a minute and rounded minutes
     * otherwise, and sets the header to the session name.
     */
    public void setButtonText() {

        if (length1 < 60) {
            button1.setText(length1 + "\n" + str(R.string.seconds));

        } else {
            button1.setText(Math.round(length1/60f) + "\n" + str(R.string.minutes));
        }


        if (length2 < 60) {
            button2.setText(length2 + "\n" + str(R.string.seconds));

        } else {
            button2.setText(Math.round(length2/60f) + "\n" + str(R.string.minutes));
        }


        if (length3 < 60) {
            button3.setText(length3 + "\n" + str(R.string.seconds));

        } else {
            button3.setText(Math.round(length3/60f) + "\n" + str(R.string.minutes));
        }

        headerButton.setText(sessionName);
    }



    /**
     * Tutorial dialog, shown when the current mode's first-time preference is still true or a
     * tutorial was requested. It cannot be dismissed until the last page of its set is reached,
     * page 3 for day and 6 for night, which enables cancelling and shows the close button.
     * Dismissal records the tutorial as seen and clears both request flags.
     */
    private void showFlipper() {

        first_time = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("first_time", true);
        first_time_night = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("first_time_night", true);



        if ((!night_mode && first_time) || (night_mode && first_time_night) || day_tutorial || night_tutorial) {

            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_tutorial);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // An automatic showing picks the page set for the current mode.
            if (!day_tutorial && !night_tutorial) {

                if (night_mode) {
                    night_tutorial = true;

                } else {
                    day_tutorial = true;

                }
            }

            instructionsButton = (Button) dialog.findViewById(R.id.instructions_button);
            Button textButton = (Button) dialog.findViewById(R.id.text_button);
            textButton.setText(R.string.tutorial);
            textButton.setTypeface(font);

            flip_bullets = (ViewFlipper) dialog.findViewById(R.id.viewFlipper2);

            // day tutorial uses pages 0-3, night tutorial pages 4-6
            flip = (ViewFlipper) dialog.findViewById(R.id.viewFlipper1);
            // ACTION_DOWN returns true so the flipper keeps receiving MOVE events. A move left or
            // right by more than MOVE_THRESH turns one page within the set's bounds, and
            // swipe_ended ignores the rest of that gesture.
            flip.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent touchevent) {
                    switch (touchevent.getAction()) {

                        case MotionEvent.ACTION_DOWN: {

                            lastX = touchevent.getX();

                            swipe_ended = false;

                            return true;
                        }

                        case MotionEvent.ACTION_MOVE: {

                            if (!swipe_ended) {

                                float currentX = touchevent.getX();

                                if (lastX > MOVE_THRESH + currentX) {

                                    flip.setInAnimation(getApplicationContext(), R.anim.slide_in_left);
                                    flip.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);

                                    // && binds tighter than ||, so each mode is checked only
                                    // against its own bound.
                                    if (day_tutorial && flip.getDisplayedChild()<3 || night_tutorial && flip.getDisplayedChild()<6) {

                                        flip.showNext();
                                        flip_bullets.showNext();

                                        swipe_ended = true;
                                    }

                                }

                                if (lastX < currentX - MOVE_THRESH) {

                                    flip.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
                                    flip.setOutAnimation(getApplicationContext(), R.anim.slide_out_right);

                                    if (day_tutorial && flip.getDisplayedChild()>0 || night_tutorial && flip.getDisplayedChild()>4) {

                                        flip.showPrevious();
                                        flip_bullets.showPrevious();

                                        swipe_ended = true;
                                    }

                                }

                                if (flip.getDisplayedChild()==0) {

                                    instructionsButton.setText(R.string.instr_0);
                                } else if (flip.getDisplayedChild()==1) {

                                    instructionsButton.setText(R.string.instr_1);
                                } else if (flip.getDisplayedChild()==2) {

                                    instructionsButton.setText(R.string.instr_2);
                                } else if (flip.getDisplayedChild()==3) {

                                    instructionsButton.setText(R.string.instr_3);

                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    closeButton.setVisibility(View.VISIBLE);


                                }

                                else if (flip.getDisplayedChild()==4) {

                                    instructionsButton.setText(R.string.instr_4);
                                } else if (flip.getDisplayedChild()==5) {

                                    instructionsButton.setText(R.string.instr_5);

                                } else if (flip.getDisplayedChild() == 6) {

                                    instructionsButton.setText(R.string.instr_6);

                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    closeButton.setVisibility(View.VISIBLE);

                                }

                            }

                            break;
                        }

                    }
                    return false;
                }

            });


            closeButton = (Button) dialog.findViewById(R.id.close_button);
            closeButton.setTypeface(font);
            closeButton.setText(getString(R.string.ok));

            closeButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    dialog.dismiss();

                }
            });


            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

                    // first_time is cleared only for a day showing, first_time_night for a night
                    // showing or an explicit night tutorial.
                    if (first_time && !night_mode) {
                        editor.putBoolean("first_time", false);
                    }

                    if (first_time_night && (night_mode || night_tutorial)) {
                        editor.putBoolean("first_time_night", false);
                    }

                    editor.commit();

                    day_tutorial=false;
                    night_tutorial=false;

                    // Keeps the coming focus gain from running goNightMode again.
                    if (night_mode) {
                        dont_animate = true;
                    }


                }
            });


            // When both blocks apply, as on the first night entry from day mode, the second one
            // runs last and the night pages show.
            if (!night_mode || day_tutorial) {
                instructionsButton.setText(R.string.instr_0);
                flip.setDisplayedChild(0);
                flip_bullets.setDisplayedChild(0);

            }

            if (night_mode || night_tutorial) {
                instructionsButton.setText(R.string.instr_4);
                flip.setDisplayedChild(4);
                flip_bullets.setDisplayedChild(4);

            }


            instructionsButton.setTypeface(font);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();
        }


    }

}
