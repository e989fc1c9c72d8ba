/*
 * Shows each session folder under the app's internal files directory as a button and lets the user
 * create, open, rename or delete sessions. One session is the default "listening" session; its
 * path is kept in shared preferences under "listening_path" and shown on the start button.
 * fillWithButtons rebuilds the whole list from disk on start, on return to the activity and after
 * every change. The parallel lists nameList and indexList map each button id back to its folder,
 * and a chosen folder's path is passed to RecordActivity or PlayActivity as intent extras. The
 * activity also keeps recording options in preferences, binds to the in-app billing service to
 * check for and buy the ads-off item, and may show a rating prompt on back.
 */
package com.smart.recording;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;
import com.smart.recording.util.IabHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionActivity extends Activity {

    /**
     * Index into nameList of the session whose popup is open. It is taken from the clicked
     * button's id, which fillWithButtons numbers from 0 in display order.
     */
    protected int current_session;
    private int record_sessions_count;
    /**
     * nameList, fileList and indexList run in parallel, one entry per shown session. indexList
     * holds each session's position in the sorted array list, which is the index setDefButton and
     * renameDialog expect.
     */
    public ArrayList<String> nameList = new ArrayList<String>();
    public ArrayList<File> fileList = new ArrayList<File>();
    public ArrayList<Integer> indexList = new ArrayList<Integer>();
    public ArrayList<Long> durationList = new ArrayList<Long>();
    /**
     * Selectable recording lengths in seconds, filled by initializeLengths. A seek bar's progress
     * is an index into this list.
     */
    public ArrayList<Integer> lengthList = new ArrayList<Integer>();
    public ArrayList<Integer> qualityList = new ArrayList<Integer>();
    private WindowManager.LayoutParams params;
    public LinearLayout dynamiclayout;
    private Animation slide_down, slide_up;
    private Dialog dialog, dialogDelete, dialogRename, dialogThanks;
    private int i, ind_k;
    private ScrollView scrollView;
    /**
     * Root folder for all sessions, set in onCreate to the app's internal files directory. Each
     * direct child folder is one session.
     */
    public static String mainPathString;
    public static int titleBarHeight;
    private EditText input;
    private boolean rated, redraw_buttons;
    private int next_ask_for_rate;
    public static boolean show_ads, timeToShowADS;
    private Button start_listening_button, options;
    private File[] childfile;
    private View mDecorView;
    private Runnable r, ADSrunnable;
    private long total_size;
    private Handler handler;
    private boolean found_listening_path;
    private SeekBar seekBar0, seekBar1, seekBar2, seekBar3;
    private Typeface font_header, font_bold, font;
    private String listening_path;
    private LinearLayout start_listening_layout;
    private Button qualityButton, addButton, timeButton0, timeButton1, timeButton2, timeButton3, titleButton, defaultButton, okButton, header, adsButton;
    private TextView start_listening_text;
    protected String sessionName;
    /**
     * The default lengths must appear in lengthList; otherwise getProgressIndex maps them to index
     * 0. 10, 30 and 300 are at indexes 1, 4 and 7.
     */
    public static final int DEFAULT_LENGTH1 = 10;
    public static final int DEFAULT_LENGTH2 = 30;
    public static final int DEFAULT_LENGTH3 = 300;
    public static final int DEFAULT_QUALITY = 22050;
    public static final int last_day = 900;
    public static FirebaseAnalytics mFirebaseAnalytics;
    protected int quality;
    private LayoutAnimationController controller;
    private int padding_5dp, padding_10dp, padding_20dp, padding_30dp, padding_40dp;
    protected int current_file_index;
    private InputFilter inputFilter;
    protected File folderFile;
    private File mfile;
    protected File newNameFile;
    protected boolean nameSet;
    private static int ADScounter = 2, timesBeforeAds = 3;
    private boolean create_default_buttons, optionMods, free_app_version;
    private float scale;
    private long delayMillis;
    private DisplayMetrics displaymetrics;
    private File[] list;
    /**
     * When true, the next window focus change skips the entry animations. It is set just before a
     * dialog closes so the screen doesn't replay its intro behind the dialog.
     */
    private boolean dont_animate = false;
    /**
     * Path the user asked to open, kept so onRequestPermissionsResult can retry ToListening once
     * permissions are granted.
     */
    private String listening_path_before_permissions;
    public IInAppBillingService mService;
    public ServiceConnection mServiceConn;
    private Bundle ownedItems;
    public static String noAdsSKU = "ads_off", devPayload = "ads_off_purchase";
    private static final String TAG = "com.example.inappbilling";
    static final String ITEM_SKU = "ads_off";
    IabHelper mHelper;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    /**
     * Number of extra recording sessions added to the rating threshold each time the user declines
     * the rating prompt.
     */
    private static final int THRESH_ASK_FOR_RATE = 3;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_session);
        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding to nearest. At density 2.0, 5 dp gives (int)(10 +
        // 0.5) = 10 px; at density 1.5, 5 dp gives (int)(7.5 + 0.5) = 8 px.
        padding_5dp = (int) (5 * scale + 0.5f);
        padding_10dp = (int) (10 * scale + 0.5f);
        padding_20dp = (int) (20 * scale + 0.5f);
        padding_30dp = (int) (30 * scale + 0.5f);
        padding_40dp = (int) (40 * scale + 0.5f);
        titleBarHeight = getStatusBarHeight();
        free_app_version = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("free_app_version", false);
        show_ads = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("ads", true);
        mainPathString = getApplicationContext().getFilesDir().getAbsolutePath();
        // Fallback used only when no path is stored. If no listed folder matches it,
        // fillWithButtons replaces it with the first session's path.
        listening_path = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("listening_path", mainPathString + getString(R.string.untitled).toUpperCase());
        handler = new Handler();
        font_bold = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");
        font_header = Typeface.createFromAsset(getAssets(), "Cinzel-Regular.otf");
        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        dynamiclayout = (LinearLayout) findViewById(R.id.dynamic);
        // The flag is read before the first fillWithButtons so an empty root gets a default
        // session. It is then cleared and stored as false, so this happens only on the first
        // launch.
        create_default_buttons = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("create_default_buttons", true);
        fillWithButtons();
        // lengthList must be filled before the options dialog opens, because its seek bars size
        // themselves from it.
        initializeLengths();
        create_default_buttons = false;
        SharedPreferences.Editor preferencesEditor_extra = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        preferencesEditor_extra.putBoolean("create_default_buttons", false);
        preferencesEditor_extra.commit();
        // Builds the filter the name dialogs install. It must run before any dialog opens.
        setCharFilter();

        // Connection to the In-App-Billing service
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                getPurchasedItems();
            }
        };

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Binds explicitly to the Play Store package's billing service. The connection callbacks
        // above set or clear mService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Click handler that has no effect.
     */
    public void seeOther(View v) {

    }

    /**
     * Click handler for the remove-ads button. It only shows the confirmation dialog; the purchase
     * starts from that dialog.
     */
    public void buyClick(View view) {
        thanksDialog();
    }

    private void thanksDialog() {
        logEventFirebase("popup_remove_ads");
        // Confirmation dialog for buying the ads-off item. Confirming asks the billing service for
        // a buy intent and launches it with request code 1001, which onActivityResult handles.
        new FancyGifDialog.Builder(this)
                .setTitle(getString(R.string.sure))
                .setMessage(getString(R.string.thanks))
                .setNegativeBtnText(getApplicationContext().getString(android.R.string.cancel))
                .setPositiveBtnBackground("#FF4081")
                .setPositiveBtnText(getString(R.string.ok))
                .setNegativeBtnBackground("#FFA9A7A8")
                .setGifResource(R.drawable.gif2)
                .isCancellable(true)
                .OnPositiveClicked(new FancyGifDialogListener() {
                    @Override
                    public void OnClick() {

                        try {
                            // Billing API version 3, in-app item type, with noAdsSKU and
                            // devPayload. If the service has not connected yet, mService is null;
                            // that exception, like any failure here, is caught below and the
                            // purchase does not start.
                            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                                    noAdsSKU, "inapp", devPayload);
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    1001, new Intent(), 0, 0, 0);
                            logEventFirebase("click_remove_ads");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .OnNegativeClicked(new FancyGifDialogListener() {
                    @Override
                    public void OnClick() {
                        // Cancelling closes the dialog and returns focus to the activity; this
                        // flag keeps that focus change from replaying the entry animations.
                        dont_animate = true;
                    }
                })
                .build();
    }

    /**
     * Static so other activities can log through the analytics instance set in onCreate. Any
     * exception, including a null instance before onCreate has run, is swallowed so logging never
     * interrupts the caller.
     */
    public static void logEventFirebase(String log_type) {
        try {
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent(log_type, params);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase flow started in thanksDialog uses request code 1001.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // The purchase counts as successful when the result is RESULT_OK and the purchase data
            // parses as JSON with a productId. A parse failure shows "Purchase Failed"; a
            // cancelled purchase shows nothing.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    removeAds();
                    Toast.makeText(this, "Thank you! :)", Toast.LENGTH_LONG).show();
                    logEventFirebase("buy_remove_ads");
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Purchase Failed", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    logEventFirebase("fail_remove_ads");

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing helper and unbinds from the service. mService is non-null only
        // after onServiceConnected, so unbinding happens only for a connection that was
        // established.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Reads the platform's status bar height resource. The result is 0 when the resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void setCharFilter() {
        // Input filter for session names. Names become folder names, so only letters, digits and
        // space characters are allowed. Returning null tells the EditText to keep the input as
        // typed; otherwise the filtered copy replaces it. Typing "A/B_C" gives "ABC". Underscore
        // and '.' are excluded, so a name typed here can never match the "_" or "com.recorder"
        // checks that make fillWithButtons hide a folder.
        inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                StringBuilder cs = new StringBuilder(end - start);
                boolean keepOriginal = true;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c)) {
                        cs.append(c);
                    } else {
                        keepOriginal = false;
                    }
                }

                CharSequence result;
                if (keepOriginal) {
                    result = null;
                } else if (source instanceof Spanned) {
                    // Pasted styled text keeps its spans on the filtered copy.
                    SpannableString spannable = new SpannableString(cs);
                    result = spannable;
                    TextUtils.copySpansFrom((Spanned) source, start, cs.length(), null, spannable, 0);
                } else {
                    result = cs;
                }

                return result;
            }

            private boolean isCharAllowed(char c) {
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };
    }

    /**
     * Method with an empty body.
     */
    private void timebomb() {
    }


    @Override
    public void onResume() {

        super.onResume();
        // onPause sets this flag, so coming back from the record or play screen rebuilds the list
        // with the current folders and file sizes. The first onResume after onCreate also
        // rebuilds, because fillWithButtons itself sets the flag.
        if (redraw_buttons) {
            fillWithButtons();
            redraw_buttons = false;
        }
    }

    /**
     * Method with an empty body.
     */
    private void requestNewInterstitial() {

    }

    /**
     * Runs on the billing connection callback. It queries owned in-app items with API version 3
     * and calls removeAds when any owned SKU equals noAdsSKU. The purchase data, signature and
     * continuation token are read but not checked.
     */
    private void getPurchasedItems() {
        try {
            ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A RESPONSE_CODE of 0 means the query succeeded; any other value leaves ad state
        // unchanged.
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList =
                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            String continuationToken =
                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);
                if (sku.equals(noAdsSKU)) removeAds();
            }

        }
    }

    /**
     * Stores "ads" as false so later launches read show_ads as false in onCreate, and updates the
     * static flag for the current run.
     */
    private void removeAds() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putBoolean("ads", false);
        editor.commit();
        show_ads = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Marks the list for rebuilding in onResume, since the activity launched next may add,
        // remove or resize session files.
        redraw_buttons = true;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            // Each time the window regains focus, the header slides down, the option, other-apps
            // and start controls slide in, and the session buttons animate in one after another.
            if (!dont_animate) {
                View title = findViewById(R.id.header_text);
                title.startAnimation(slide_down);
                View options = findViewById(R.id.options_button);
                options.startAnimation(slide_up);
                options = findViewById(R.id.try_other_layout);
                options.startAnimation(slide_up);
                options = findViewById(R.id.start_listening_button);
                options.startAnimation(slide_up);
                options = findViewById(R.id.start_listening_layout);
                options.startAnimation(slide_down);
                controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);
                dynamiclayout.setLayoutAnimation(controller);
                dynamiclayout.startLayoutAnimation();
            }
        }
        // The flag is cleared after any focus change, so it suppresses only one animation.
        if (dont_animate) {
            dont_animate = false;
        }
    }

    /**
     * Rebuilds the session list from the folders under mainPathString. The "add new" button is
     * always child 0 and each visible session folder adds one button. The method also reselects
     * the default session: the folder whose path equals listening_path is highlighted; if none
     * matches, the first session becomes the default and the method runs once more.
     */
    private void fillWithButtons() {

        header = (Button) findViewById(R.id.header_text);

        options = (Button) findViewById(R.id.options_button);
        start_listening_button = (Button) findViewById(R.id.start_listening_button);
        start_listening_layout = (LinearLayout) findViewById(R.id.start_listening_layout);
        start_listening_text = (TextView) findViewById(R.id.start_listening_text);
        start_listening_text.setTypeface(font);

        // Only the name, file and index lists are reset here; the other parallel lists are not
        // filled by this method.
        nameList.clear();
        fileList.clear();
        indexList.clear();

        dynamiclayout.removeAllViews();

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        scrollView.setScrollbarFadingEnabled(false);

        // This first listing serves only to decide whether the default session must be created.
        mfile = new File(mainPathString);
        list = mfile.listFiles();

        redraw_buttons = true;

        // The default session is created only on first launch and only when the root cannot be
        // listed or is empty.
        if (create_default_buttons) {
            try {
                if (list == null) {
                    createDefaultSessions();
                } else if (list.length == 0) {
                    createDefaultSessions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The "add new" button is added first, so a child count of 1 later means no sessions are
        // shown.
        addButton = new Button(SessionActivity.this);
        addButton.setText(R.string.add_new);
        addButton.setTypeface(font_bold);
        addButton.setPadding(0, padding_30dp, 0, padding_30dp);
        addButton.setBackgroundColor(Color.TRANSPARENT);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                displayNewSessionPopup();
                logEventFirebase("create_new_session");
            }
        });
        dynamiclayout.addView(addButton);


        // The root is listed again because createDefaultSessions may just have added a folder. It
        // is sorted so that button order and indexList positions are stable between rebuilds.
        mfile = new File(mainPathString);
        list = mfile.listFiles();
        sortByName();

        found_listening_path = false;
        if (list != null) {
            int ii = 0;
            for (i = 0; i < list.length; i++) {

                // Folders whose names contain "COM.RECORDER", "com.recorder" or "_" are not shown
                // as sessions and get no button.
                if (!list[i].getName().contains("COM.RECORDER") && !list[i].getName().contains("com.recorder") && !list[i].getName().contains("_")) {

                    nameList.add(list[i].getName());
                    fileList.add(list[i]);
                    // Button ids count only shown sessions while indexList keeps the array
                    // position. If sorted list is [A, B_X, C], B_X is skipped and ids 0 and 1 map
                    // to positions 0 and 2.
                    indexList.add(i);

                    addButton = new Button(SessionActivity.this);
                    total_size = 0;
                    // Counts the session's file sizes. Files whose names contain
                    // RecordActivity.mFileName are deleted during the scan and not added to
                    // total_size.
                    childfile = list[i].listFiles();
                    if (childfile != null && childfile.length > 0) {
                        for (File file : childfile) {
                            if (file.getName().contains(RecordActivity.mFileName)) {
                                file.delete();
                            } else {
                                total_size = total_size + file.length();
                            }
                        }
                    }

                    // setSessionText reads list, i, childfile and total_size from this loop
                    // iteration, so it must be called here after the size scan.
                    String text = setSessionText();

                    addButton.setAllCaps(false);
                    addButton.setLineSpacing(0, 1);
                    addButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                    addButton.setTypeface(font);
                    addButton.setBackgroundColor(Color.TRANSPARENT);
                    // The id is the click handler's only link to the session: it becomes
                    // current_session, an index into nameList.
                    addButton.setId(ii);
                    addButton.setMinimumHeight(0);
                    addButton.setPadding(0, 0, 0, 0);
                    addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    final View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            current_session = v.getId();
                            displaySessionPopup();

                        }
                    };
                    addButton.setOnClickListener(listener);

                    // A matching folder becomes the default again: setDefButton updates the start
                    // texts and sets found_listening_path, and the button is drawn bold in the
                    // accent color.
                    if (list[i].getPath().equals(listening_path)) {
                        setDefButton(i);
                        addButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA1));
                        addButton.setTypeface(font_bold);
                    }
                    dynamiclayout.addView(addButton);
                    ii++;
                }
            }
        }
        for (int y = 0; y < dynamiclayout.getChildCount(); y++) {
            Log.d("audio", Integer.toString(dynamiclayout.getChildAt(y).getId()));
        }
        // With no sessions, the start texts tell the user to add a new session instead of naming a
        // default.
        if (dynamiclayout.getChildCount() == 1) {
            start_listening_text.setText(getString(R.string.start_listening2) + "\n(" + getString(R.string.add_new) + ")");
            start_listening_button.setText(getString(R.string.start_listening2) + " (" + getString(R.string.add_new) + ")");

        }
        // If no session matched the stored path, the first shown session becomes the default and
        // the list is rebuilt.
        if (dynamiclayout.getChildCount() > 1 && !found_listening_path) {
            // setDefButton stores the first session's path, so on the second pass that folder
            // matches and the method does not call itself again.
            setDefButton(indexList.get(0));
            fillWithButtons();
        }
    }

    /**
     * Builds the HTML label for the current loop's session: its name, then a small grey line with
     * the file count and readable total size. One file uses the singular word. An empty folder
     * falls to the plural branch and shows "0" with the plural word, and a folder that cannot be
     * listed shows 0 with size "0 kB".
     */
    private String setSessionText() {

        String text;
        if (childfile == null) {
            text = list[i].getName() + "<br> <small> <font color='" + str(R.string.app_color_grey) + "'>0 " + getString(R.string.files) + " - </font><font color='" + str(R.string.app_color_grey) + "'>" + readableFileSize(0) + "</font></small> <br>";

        } else if (childfile.length == 1) {
            text = list[i].getName() + "<br> <small> <font color='" + str(R.string.app_color_grey) + "'>" + childfile.length + " " + getString(R.string.file) + " - </font><font color='" + str(R.string.app_color_grey) + "'>" + readableFileSize(total_size) + "</font></small> <br>";
        } else {
            text = list[i].getName() + "<br> <small> <font color='" + str(R.string.app_color_grey) + "'>" + childfile.length + " " + getString(R.string.files) + " - </font><font color='" + str(R.string.app_color_grey) + "'>" + readableFileSize(total_size) + "</font></small> <br>";
        }
        return text;
    }

    /**
     * Sorts in place by String.compareTo, which is case-sensitive: all uppercase names come before
     * lowercase ones, so "B" sorts before "a".
     */
    public void sortByName() {
        if (list != null && list.length > 1) {
            Arrays.sort(list, new Comparator<File>() {
                public int compare(File object1, File object2) {
                    return object1.getName().compareTo(object2.getName());
                }
            });
        }
    }

    /**
     * Makes list[i] the default session. i is a position in list, not a button id. The session
     * name goes into both start texts, and the path is stored in memory and in preferences.
     */
    private void setDefButton(int i) {

        if (list.length > 0) {
            found_listening_path = true;
            sessionName = list[i].getName();
            start_listening_text.setText(getString(R.string.start_listening2) + "\n(" + sessionName + ")");
            start_listening_button.setText(getString(R.string.start_listening2) + " (" + sessionName + ")");
            listening_path = list[i].getPath();
            SharedPreferences.Editor preferencesEditor_extra = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            preferencesEditor_extra.putString("listening_path", listening_path);
            preferencesEditor_extra.commit();
        }
    }


    public void openOptions(View v) {
        displayOptionsDialog();
        logEventFirebase("click_options");
    }

    /**
     * With no sessions or no stored path, the start button opens the new-session dialog; otherwise
     * it opens the default session.
     */
    public void startListeningDefault(View v) {
        if ((dynamiclayout.getChildCount() == 1 || listening_path == null)) {
            displayNewSessionPopup();

        } else {
            ToListening(listening_path);
        }
    }

    /**
     * Creates the first session folder, named with the upper-cased "untitled" string, and stores
     * its path as the default so the first rebuild highlights it.
     */
    private void createDefaultSessions() {
        sessionName = getString(R.string.untitled).toUpperCase();
        folderFile = new File(mainPathString, sessionName);
        folderFile.mkdirs();
        listening_path = folderFile.getPath();
        SharedPreferences.Editor preferencesEditor_extra = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        preferencesEditor_extra.putString("listening_path", listening_path);
        preferencesEditor_extra.commit();

    }

    /**
     * The requested path is saved before the permission check so the permission callback can retry
     * the same path. Only when both permissions are already granted and path is non-null is the
     * path stored as default and RecordActivity started with the path and sessionName extras;
     * otherwise the method returns after the permission request.
     */
    public void ToListening(String path) {

        listening_path_before_permissions = path;
        if (checkAndRequestPermissions() && path != null) {
            listening_path = path;
            SharedPreferences.Editor preferencesEditor_extra = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            preferencesEditor_extra.putString("listening_path", listening_path);
            preferencesEditor_extra.commit();
            Intent mIntent = new Intent(getApplicationContext(), RecordActivity.class);
            // CLEAR_TOP reuses an existing RecordActivity instance in the task instead of stacking
            // another one.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mIntent.putExtra("path", path);
            mIntent.putExtra("sessionName", sessionName);
            startActivity(mIntent);
        }
    }

    /**
     * Requests only the permissions still missing, using request code 0, and returns true only
     * when the microphone and storage permissions are both granted.
     */
    private boolean checkAndRequestPermissions() {
        int permissionSTORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionMIC = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionMIC != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissionSTORAGE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty result array means the request was cancelled, so it counts as denied.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
                if (allGranted) {
                    // The Permissions are granted.
                    ToListening(listening_path_before_permissions);
                } else {
                    Toast.makeText(this, "Missing Permissions!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Dialog that asks for a new session name and opens that session. Typed text is forced to
     * uppercase and then passed through inputFilter.
     */
    public void displayNewSessionPopup() {
        dialog = new Dialog(SessionActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_text);
        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        input = (EditText) dialog.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), inputFilter});
        // Nothing guards against double taps on the OK button; each valid tap dismisses the dialog
        // and calls ToListening.
        input.setHint(" ");

        dialogButton.setText(R.string.start_listening);
        dialogButton.setTypeface(font);
        Button textButton = (Button) dialog.findViewById(R.id.text_button);
        textButton.setText(R.string.insert_name);
        textButton.setTypeface(font);
        dialogButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A name that is empty or only whitespace is ignored and the dialog stays open.
                // The name is not trimmed, so leading spaces become part of the folder name. An
                // existing name reuses that folder, since mkdirs leaves it in place.
                if (!input.getText().toString().isEmpty() && input.getText().toString().trim().length() > 0) {
                    sessionName = input.getText().toString();
                    folderFile = new File(mainPathString, input.getText().toString());
                    folderFile.mkdirs();
                    dialog.dismiss();
                    ToListening(folderFile.getPath());
                }
            }
        }));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Shows the actions for the tapped session: record into it, open its recordings, rename it or
     * delete it. The check on the shared dialog field keeps a second tap from stacking another
     * popup while one is showing.
     */
    public void displaySessionPopup() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = new Dialog(SessionActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_session);
            final Button textButton = (Button) dialog.findViewById(R.id.text_button);
            // current_session was set from the button id just before this call, so it indexes
            // nameList built in the same rebuild.
            textButton.setText(nameList.get(current_session));
            textButton.setEnabled(false);
            textButton.setTypeface(font);
            final Button dialogButton = (Button) dialog.findViewById(R.id.listening_button);
            input = (EditText) dialog.findViewById(R.id.track_name);
            dialogButton.setText(R.string.start_listening);
            dialogButton.setTypeface(font);
            dialogButton.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sessionName = nameList.get(current_session);
                    folderFile = new File(mainPathString, nameList.get(current_session));
                    // mkdirs recreates the folder if it was removed after the list was built; an
                    // existing folder is left as is.
                    folderFile.mkdirs();
                    dialog.dismiss();
                    ToListening(folderFile.getPath());
                }
            }));
            final Button dialogButton2 = (Button) dialog.findViewById(R.id.traks_button);
            input = (EditText) dialog.findViewById(R.id.track_name);
            dialogButton2.setText(R.string.your_recs);
            dialogButton2.setTypeface(font);
            // Opens PlayActivity on the session folder with the same path and sessionName extras
            // the recorder receives.
            dialogButton2.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    folderFile = new File(mainPathString, nameList.get(current_session));
                    sessionName = nameList.get(current_session);
                    Intent mIntent = new Intent(getApplicationContext(), PlayActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mIntent.putExtra("path", folderFile.getPath());
                    mIntent.putExtra("sessionName", sessionName);
                    startActivity(mIntent);
                    dialog.dismiss();
                }
            }));
            final Button dialogButton3 = (Button) dialog.findViewById(R.id.edit_button);
            dialogButton3.setText(R.string.rename_session);
            dialogButton3.setTypeface(font);
            dialogButton3.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rename and delete buttons suppress the next entry animation, since a
                    // follow-up dialog opens right away.
                    dont_animate = true;
                    dialog.dismiss();
                    renameDialog();
                }
            }));
            final Button dialogButton4 = (Button) dialog.findViewById(R.id.delete_button);
            input = (EditText) dialog.findViewById(R.id.track_name);
            dialogButton4.setText(R.string.delete_session);
            dialogButton4.setTypeface(font);
            dialogButton4.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dont_animate = true;
                    dialog.dismiss();
                    deleteDialog();
                }
            }));

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();
        }
    }

    /**
     * Confirmation dialog for deleting the current session. Yes deletes the folder's files, then
     * the folder, fixes the default if needed and rebuilds the list. No only closes the dialog.
     */
    protected void deleteDialog() {
        dialogDelete = new Dialog(SessionActivity.this);
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.custom_confirm);
        Button textButton = (Button) dialogDelete.findViewById(R.id.text_button);
        textButton.setText(str(R.string.delete) + " " + nameList.get(current_session) + "?");
        textButton.setTypeface(font);
        final Button YESButton = (Button) dialogDelete.findViewById(R.id.dialogButtonYes);
        YESButton.setTypeface(font);
        YESButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderFile = new File(mainPathString, nameList.get(current_session));
                // This reuses the field list for the folder's children, which briefly breaks its
                // role as the root listing until fillWithButtons lists the root again.
                list = folderFile.listFiles();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        // Children are deleted first because File.delete removes a directory only
                        // when it is empty.
                        list[i].getAbsoluteFile().delete();
                    }
                }
                folderFile.delete();
                // Only a deleted default is replaced: the stored path then matches no session, and
                // the rebuild that follows falls back to the first session.
                if (folderFile.getPath().equals(listening_path)) setDefButton(0);
                fillWithButtons();
                dialogDelete.dismiss();
            }
        }));
        final Button NOButton = (Button) dialogDelete.findViewById(R.id.dialogButtonNo);
        NOButton.setTypeface(font);
        NOButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dont_animate = true;
                dialogDelete.dismiss();
            }
        }));
        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogDelete.show();
    }

    /**
     * Dialog that renames the current session's folder to a typed name, using the same uppercase
     * and character filters as new names. An empty name closes the dialog without changes.
     */
    protected void renameDialog() {
        dialogRename = new Dialog(SessionActivity.this);
        dialogRename.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRename.setContentView(R.layout.custom_insert_text);
        Button textButton = (Button) dialogRename.findViewById(R.id.text_button);
        textButton.setText(R.string.insert_new_name);
        textButton.setTypeface(font);
        Button dialogButton = (Button) dialogRename.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);
        input = (EditText) dialogRename.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), inputFilter});
        input.setHint("");
        input.setTypeface(font);
        dialogButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!input.getText().toString().isEmpty()) {
                    folderFile = new File(mainPathString, nameList.get(current_session));
                    newNameFile = new File(mainPathString, input.getText().toString());
                    folderFile.renameTo(newNameFile);
                    // Putting the new File into the old slot lets setDefButton read the new name
                    // and path, so the renamed session becomes the default before the list is
                    // rebuilt.
                    list[indexList.get(current_session)] = newNameFile;
                    setDefButton(indexList.get(current_session));
                    fillWithButtons();
                }
                dialogRename.dismiss();
            }
        }));

        dialogRename.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogRename.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialogRename.show();
    }

    /**
     * Options dialog for sample rate and three recording lengths. Changes stay local until OK
     * stores them in preferences; Default only resets the controls.
     */
    public void displayOptionsDialog() {
        optionMods = false;
        dialog = new Dialog(SessionActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_options);
        titleButton = (Button) dialog.findViewById(R.id.title_button);
        titleButton.setText(R.string.set_quality_duration);
        titleButton.setTypeface(font);
        titleButton.setEnabled(false);

        qualityButton = (Button) dialog.findViewById(R.id.quality_button);
        timeButton1 = (Button) dialog.findViewById(R.id.time_button1);
        timeButton1.setTypeface(font);
        timeButton2 = (Button) dialog.findViewById(R.id.time_button2);
        timeButton2.setTypeface(font);
        timeButton3 = (Button) dialog.findViewById(R.id.time_button3);
        timeButton3.setTypeface(font);

        quality = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("quality", DEFAULT_QUALITY);

        // Only 11025, 22050 and 44100 get a label. Any other stored value keeps the layout's text,
        // and tapping the button then changes nothing.
        if (quality == 11025) {
            qualityButton.setText(R.string.low_quality);
        } else if (quality == 22050) {
            qualityButton.setText(R.string.good_quality);
        } else if (quality == 44100) {
            qualityButton.setText(R.string.high_quality);
        }

        qualityButton.setTypeface(font);
        qualityButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves to the next rate in the cycle 11025, 22050, 44100 and back to
                // 11025.
                if (quality == 11025) {
                    quality = 22050;
                    qualityButton.setText(R.string.good_quality);
                } else if (quality == 22050) {
                    quality = 44100;
                    qualityButton.setText(R.string.high_quality);
                    optionMods = true;
                } else if (quality == 44100) {
                    quality = 11025;
                    qualityButton.setText(R.string.low_quality);
                    optionMods = true;
                }
            }
        }));

        seekBar1 = (SeekBar) dialog.findViewById(R.id.seekBar1);
        // Progress runs from 0 to lengthList.size() - 1, which is 0 to 10, so every progress value
        // indexes lengthList.
        seekBar1.setMax(lengthList.size() - 1);
        seekBar1.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        timeButton1.setText(convertLength(progress));
                        optionMods = true;
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


        seekBar2 = (SeekBar) dialog.findViewById(R.id.seekBar2);
        seekBar2.setMax(lengthList.size() - 1);
        seekBar2.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        timeButton2.setText(convertLength(progress));
                        optionMods = true;
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        seekBar3 = (SeekBar) dialog.findViewById(R.id.seekBar3);
        seekBar3.setMax(lengthList.size() - 1);
        seekBar3.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        timeButton3.setText(convertLength(progress));
                        optionMods = true;
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // The stored lengths are in seconds and are mapped back to seek bar positions.
        seekBar1.setProgress(getProgressIndex(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length1", DEFAULT_LENGTH1)));
        seekBar2.setProgress(getProgressIndex(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length2", DEFAULT_LENGTH2)));
        seekBar3.setProgress(getProgressIndex(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length3", DEFAULT_LENGTH3)));
        // Labels are set here as well because setProgress does not call the listener when the
        // progress is already at that value, for example a stored 5 s at index 0.
        timeButton1.setText(convertLength(seekBar1.getProgress()));
        timeButton2.setText(convertLength(seekBar2.getProgress()));
        timeButton3.setText(convertLength(seekBar3.getProgress()));


        defaultButton = (Button) dialog.findViewById(R.id.dialogButtonDefault);
        defaultButton.setTypeface(font);
        defaultButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the seek bars triggers their listeners, so the time labels update too.
                // Nothing is stored until OK.
                quality = DEFAULT_QUALITY;
                qualityButton.setText(R.string.good_quality);
                seekBar1.setProgress(getProgressIndex(DEFAULT_LENGTH1));
                seekBar2.setProgress(getProgressIndex(DEFAULT_LENGTH2));
                seekBar3.setProgress(getProgressIndex(DEFAULT_LENGTH3));
            }
        }));

        okButton = (Button) dialog.findViewById(R.id.dialogButtonOk);
        okButton.setTypeface(font);
        okButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                // Stores the lengths in seconds, not indexes. Progress 7 stores 300.
                preferencesEditor.putInt("length1", lengthList.get(seekBar1.getProgress()));
                preferencesEditor.putInt("length2", lengthList.get(seekBar2.getProgress()));
                preferencesEditor.putInt("length3", lengthList.get(seekBar3.getProgress()));
                preferencesEditor.putInt("quality", quality);
                preferencesEditor.commit();
                dialog.dismiss();
            }
        }));

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Linear search for length in lengthList. A length not in the list gives 0, which also happens
     * to be the correct index for 5 s, so the search starts at 1. For example, 300 gives 7 and 45
     * gives 0.
     */
    protected int getProgressIndex(int length) {
        int j = 0;
        for (int k = 1; k < lengthList.size(); k++) {
            if (length == lengthList.get(k)) {
                j = k;
                break;
            }
        }
        return j;
    }

    /**
     * Eleven lengths in seconds, in ascending order, from 5 s to 30 min. Seek bar positions and
     * stored values depend on this order.
     */
    private void initializeLengths() {
        lengthList.clear();
        lengthList.add(5);
        lengthList.add(10);
        lengthList.add(15);
        lengthList.add(20);
        lengthList.add(30);
        lengthList.add(60);
        lengthList.add(2 * 60);
        lengthList.add(300);
        lengthList.add(600);
        lengthList.add(15 * 60);
        lengthList.add(30 * 60);
    }

    /**
     * Formats lengthList[j] for display. Values under 60 show as seconds; others show as whole
     * minutes, so 120 gives "2" minutes and 900 gives "15" minutes.
     */
    public String convertLength(int j) {

        String time;
        if (lengthList.get(j) < 60) {
            time = Integer.toString(lengthList.get(j)) + " " + str(R.string.seconds);
        } else {
            time = Integer.toString(lengthList.get(j) / 60) + " " + str(R.string.minutes);
        }
        return time;
    }

    public String str(int res_id) {
        return getResources().getString(res_id);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly: askForRate either shows the rating prompt or finishes the
        // activity.
        askForRate();
    }

    public void onClickOtherApps(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
    }

    /**
     * Shows the rating prompt when the stored session count has reached next_ask_for_rate and the
     * user has not rated. Yes opens the store page and marks the app as rated but leaves the
     * activity open. Cancel raises the threshold by THRESH_ASK_FOR_RATE and finishes. For example,
     * count 1 and threshold 1 prompt; cancel stores 4, so the next prompt comes once the count
     * reaches 4.
     */
    private void askForRate() {
        record_sessions_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("record_sessions_count", 0);
        next_ask_for_rate = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("next_ask_for_rate", 1);

        rated = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("rated", false);
        if (record_sessions_count >= next_ask_for_rate && !rated) {

            logEventFirebase("ask_for_rate");

            new FancyGifDialog.Builder(this)
                    .setTitle(getString(R.string.rate))
                    .setMessage(getString(R.string.rate_description))
                    .setNegativeBtnText(getApplicationContext().getString(android.R.string.cancel))
                    .setPositiveBtnBackground("#FF4081")
                    .setPositiveBtnText(getString(R.string.yes))
                    .setNegativeBtnBackground("#FFA9A7A8")
                    .setGifResource(R.drawable.gif_rate)
                    .isCancellable(true)
                    .OnPositiveClicked(new FancyGifDialogListener() {
                        @Override
                        public void OnClick() {

                            String appPackageName = getPackageName();
                            try {
                                // The market URI needs an installed store app; when none handles
                                // it, the web details page is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                            preferencesEditor.putBoolean("rated", true);
                            preferencesEditor.commit();
                        }
                    })
                    .OnNegativeClicked(new FancyGifDialogListener() {
                        @Override
                        public void OnClick() {

                            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                            preferencesEditor.putInt("next_ask_for_rate", next_ask_for_rate + THRESH_ASK_FOR_RATE);
                            preferencesEditor.commit();
                            finish();
                        }
                    })
                    .build();


        } else {
            finish();
        }
    }

    /**
     * Formats a byte count with 1024-based units. The unit index is floor(log10(size) /
     * log10(1024)). For example, 1536 gives index 1 and 1536 / 1024 = 1.5, shown as "1.5" with the
     * k-prefixed unit; 500 gives index 0 and is shown in plain bytes. Sizes of zero or less return
     * the fixed text "0 kB".
     */
    public String readableFileSize(long size) {

        if (size <= 0) return "0 kB";
        final String[] units = new String[]{str(R.string.byte_final), "k" + str(R.string.byte_final), "M" + str(R.string.byte_final), "G" + str(R.string.byte_final), "T" + str(R.string.byte_final)};
        final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


}
