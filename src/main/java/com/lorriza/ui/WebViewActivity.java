/*
 * Hosts the app's web front end in a WebView and falls back to native fragments for bookings when
 * offline. Startup runs onCreate and then setWebViewSettings. When online, that sends cached API
 * calls before loadNotification; when offline it calls loadNotification at once. loadNotification
 * loads a loader page, and a later loader: navigation leads through finalProjectURL and loadURL to
 * whatever WEB_URL holds. Pages reach native code by navigating to custom schemes, handled in
 * WebViewController.shouldOverrideUrlLoading, and through the HtmlViewer bridge; native code
 * answers by loading javascript: URLs. Connectivity changes reach switchOfflineOnlineMode, whose
 * snackbars swap between the web view and the offline booking fragments, with isOnlineMode and
 * isOfflineMode tracking which is on screen.
 */
package com.lorriza.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorriza.ApplicationControl;
import com.lorriza.R;
import com.lorriza.apicommunicator.Config;
import com.lorriza.constant.AppConstant;
import com.lorriza.firebaseService.MyFirebaseMessagingService;
import com.lorriza.receiver.NetworkChangeReceiver;
import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.CachedApiCall;
import com.lorriza.serverdata.ContractTypeGroup;
import com.lorriza.serverdata.UserProfile;
import com.lorriza.serverdata.WebService;
import com.lorriza.serverlessactions.Ble.BleAction;
import com.lorriza.serverlessactions.Enums;
import com.lorriza.serverlessactions.OnlineServerlessActionConclusion;
import com.lorriza.serverlessactions.ServerlessAction;
import com.lorriza.services.BookingJobService;
import com.lorriza.services.TanCodeRefreshJobService;
import com.lorriza.ui.fragment.BookingDetailsFragment;
import com.lorriza.ui.fragment.BookingListFragmentNew;
import com.lorriza.utils.DatabaseHelper;
import com.lorriza.utils.Logger;
import com.lorriza.utils.MyPreferences;
import com.lorriza.utils.ServerLessResponseDialog;
import com.lorriza.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WebViewActivity extends BaseActivity {

    /**
     * Set in onCreate and returned by getWebviewActivityInstance, so other code, such as the
     * online snackbar action, can reach the activity; it is never cleared here and keeps pointing
     * at the most recently created instance.
     */
    private static WebViewActivity instance;
    public static String TAG = "WebViewActivity";
    private ServerLessResponseDialog serverLessResponseDialog = null;
    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton ib_refresh_net;
    /**
     * Extra read from the launching intent in loadNotification; reset to empty once consumed, on
     * every load that follows, and when the activity stops or is destroyed.
     */
    private String notificationUrl = "";
    private MyPreferences pref;
    /**
     * Address that loadURL and loadWebPage open: the base address by default, replaced by an
     * accepted intent target or saved push target in loadNotification, or by a popup's redirect
     * URL when the banner is tapped.
     */
    String WEB_URL = "";
    /**
     * llNoInternet replaces the web view whenever the device is offline or a load fails; ll_setup
     * is the set-up screen shown while WEB_URL is first loading.
     */
    private LinearLayout llNoInternet, ll_setup;
    /**
     * Notification target saved in preferences from an earlier push; used only when the intent
     * carries no accepted target, and emptied after every finished page.
     */
    private String pushNotificationUrl;
    /**
     * Banner currently on screen, if any; a new notification closes it before showing its own.
     */
    private PopupWindow pwindo;
    /**
     * Turns true only after a file pick has come back through onActivityResult; until then
     * onShowFileChooser routes every request through the storage permission check first.
     */
    boolean isReadExternalStorageGranted = false;
    /**
     * Request code for the combined location and storage request; results arrive in the request
     * order, coarse location, fine location, write storage.
     */
    private static final int MY_PERMISSION_LOCATION = 101010;
    /**
     * Only handled in onRequestPermissionsResult, where a grant is just logged.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 3;
    private FrameLayout container;
    private FloatingActionButton fabCall;
    /**
     * Opened in onCreate with a key from resources; maps booking hash ids to local ids and stores
     * contract type groups per booking.
     */
    private DatabaseHelper databaseHelper;
    /**
     * True for 2 s after a back press that navigated back in web history; a second press inside
     * that window on a reservation page leaves through the default back handling.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private final long TOTAL_TIME_NOTIFICATION_POPUP = 5000;    // 5 seconds

    //file upload
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code of the plain ACTION_GET_CONTENT chooser, used by the branches that do not build
     * their intent from FileChooserParams.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * Callback from the page's file input; each one is answered once with onReceiveValue, either
     * with the picked Uris or with null, and then set to null.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Kept from onShowFileChooser so the picker intent can still be built after the permission
     * dialog returns in onRequestPermissionsResult.
     */
    private WebChromeClient.FileChooserParams fileChooserParams1;

    /**
     * True while the shown page was opened from a notification banner; onStop and onDestroy then
     * also clear the saved notification URL.
     */
    private boolean isNotificationDisplay = false;
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    /**
     * tel: URL held while the CALL_PHONE permission dialog is open, so the dialer can open with it
     * when the grant arrives.
     */
    private String telephoneNo = "";

    /**
     * Request code for the CALL_PHONE permission asked in checkAndRequestPermissions.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 108;
    /**
     * isSetUpDone turns true at the loader: navigation and decides which scripts onPageFinished
     * injects; clearHistory is set by loadNotification and consumed by the next finished page.
     */
    private boolean isSetUpDone = false, clearHistory = false;

    /**
     * Built once in onCreate and shown or dismissed by switchOfflineOnlineMode.
     */
    Snackbar snackBarOffline, snackBarOnline;
    /**
     * Let switchOfflineOnlineMode react once per transition: repeated offline events are ignored
     * until an online event resets the offline flag, and the same holds the other way round.
     */
    private boolean isOfflineDialogShow = false, isOnlineDialogShow = false;

    /**
     * Registered in onResume and unregistered in onPause, so banners appear only while the
     * activity is in front; a missing notification id reads as 0.
     */
    protected BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String redirect_Url = intent.getStringExtra("redirect_Url");
            String message_title = intent.getStringExtra("message_title");
            int notification_id = intent.getIntExtra("notification_id", 0);

            initiatePopupWindow(message_title, message, redirect_Url);
            // The target now lives in the banner, so the saved copy is cleared and
            // loadNotification will not pick it up on a later start.
            pref.setNotificationURL("");

            // The matching system notification is removed, since the banner stands in for it.
            MyFirebaseMessagingService.cancelNotification(WebViewActivity.this, notification_id);
        }

    };
    // The sticky broadcast that registering delivers is the current state, not a change.
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast()) {
                super.onReceive(context, intent);
            }
        }
    };
    /**
     * Parent view that anchors both snackbars.
     */
    FrameLayout frameLayout;
    /**
     * currentDate seeds the pickers with the page's value or the current time; date collects the
     * user's choice and is formatted into DATE_VALUE.
     */
    Calendar currentDate;
    Calendar date;
    /**
     * Replaced in each date callback by the pattern for regular or other bookings before date is
     * formatted.
     */
    SimpleDateFormat dateformat = new SimpleDateFormat();
    /**
     * isOnlineMode means the web page is shown and isOfflineMode that the native fragments are;
     * switchOfflineOnlineMode uses them to skip a snackbar for the mode already on screen.
     */
    boolean isOnlineMode = false;
    boolean isOfflineMode = false;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_webview_main);

        // The window resizes when the keyboard opens, so the web content is laid out in the space
        // left above it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Location and storage permissions are asked before the page loads; answers arrive in
        // onRequestPermissionsResult under MY_PERMISSION_LOCATION.
        marshmallowGPSPermissionsCheck();

        // Published before the snackbar actions and other callers can use
        // getWebviewActivityInstance.
        instance = this;

        WebService.init(this);
        // Each connectivity change the receiver reports ends in switchOfflineOnlineMode, which
        // waits 1.5 s before reading the connection.
        NetworkChangeReceiver.setOnNetworkchangeListner(new NetworkChangeReceiver.NetworkChangeListner() {
            @Override
            public void OnNetworkchangeDetected(boolean isConnected) {
                switchOfflineOnlineMode();
            }
        });
        // Registered here and unregistered only in onDestroy, so changes are watched for the whole
        // life of the activity, including while it is in the background.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        webView = findViewById(R.id.webView);
        llNoInternet = findViewById(R.id.ll_no_internet);
        ll_setup = findViewById(R.id.ll_setup);
        ib_refresh_net = findViewById(R.id.iv_refresh_net);
        ib_refresh_net.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Retry from the no-internet view reloads WEB_URL, or leaves that view up if the
                // device is still offline.
                loadURL(false);
            }
        });
        progressBar = findViewById(R.id.progressBar);

        // Preferences hold login state, tokens, wake choice, help number and the saved
        // notification target across starts.
        pref = new MyPreferences(this);

        container = findViewById(R.id.container);
        container.setVisibility(View.GONE);
        frameLayout = findViewById(R.id.fl_Webview);
        fabCall = findViewById(R.id.fabcall);
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help number becomes a tel: URL; the dialer opens at once or after the
                // CALL_PHONE grant.
                checkAndRequestPermissions("tel:" + pref.getHelpNumber());
            }
        });

        // Base address of the web app; isAppUrl compares against the same address, so the two must
        // change together.
        WEB_URL = "https://mobile.host.example/";

        Logger.printLog(TAG, Logger.Logcat.Debug, WEB_URL);

        // Device details are kept in AppConstant and later sent to the page by getJavaScriptValue.
        AppConstant.DEVICE_ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        AppConstant.DEVICE_TYPE = "Android";
        // A saved token takes priority; getJavaScriptValue asks Firebase only when none is saved.
        if (!pref.getGcmRegistrationToken().equals(""))
            AppConstant.PUSH_TOKEN = pref.getGcmRegistrationToken();

        // Only en, nl, de and pt pass through; any other system language, for example fr, is
        // reported to the page as en.
        if (ApplicationControl.sDefSystemLanguage.equalsIgnoreCase("en")) {
            AppConstant.DEVICE_LANGUAGE = "en";
        } else if (ApplicationControl.sDefSystemLanguage.equalsIgnoreCase("nl")) {
            AppConstant.DEVICE_LANGUAGE = "nl";
        } else if (ApplicationControl.sDefSystemLanguage.equalsIgnoreCase("de")) {
            AppConstant.DEVICE_LANGUAGE = "de";
        } else if (ApplicationControl.sDefSystemLanguage.equalsIgnoreCase("pt")) {
            AppConstant.DEVICE_LANGUAGE = "pt";
        } else {
            AppConstant.DEVICE_LANGUAGE = "en";
        }
        Logger.printLog(TAG, Logger.Logcat.Debug, "Device Language: " + AppConstant.DEVICE_LANGUAGE);

        // Must follow the view lookups and preference set-up above, since when offline it reaches
        // loadNotification at once and changes those views.
        setWebViewSettings();
        ComponentName componentName = new ComponentName(this, BookingJobService.class);

        // Everything in this block, including the database helper and both snackbars, is set up
        // only on API 21 and newer.
        if (Build.VERSION.SDK_INT >= 21) {

            // Job 12 asks for a booking refresh between 3 and 4 hours from now on any network;
            // scheduling again with the same id replaces the pending job, so each start of the
            // activity resets that window.
            JobInfo jobInfo = new JobInfo.Builder(12, componentName)
                    .setMinimumLatency(TimeUnit.HOURS.toMillis(3))
                    .setOverrideDeadline(TimeUnit.HOURS.toMillis(4))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();

            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
                Logger.printLog(TAG, Logger.Logcat.Debug, "Job scheduled for Booking Api!");
            } else {
                Logger.printLog(TAG, Logger.Logcat.Debug, "Job not scheduled for Booking Api!");
            }

            // Job 14 does the same for TAN codes, 4 to 5 hours out.
            ComponentName tanCode = new ComponentName(this, TanCodeRefreshJobService.class);

            if (Build.VERSION.SDK_INT >= 21) {

                JobInfo jobInfoTanCode = new JobInfo.Builder(14, tanCode)
                        .setMinimumLatency(TimeUnit.HOURS.toMillis(4))
                        .setOverrideDeadline(TimeUnit.HOURS.toMillis(5))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build();

                JobScheduler jobScheduler1 = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                if (jobScheduler1.schedule(jobInfoTanCode) == JobScheduler.RESULT_SUCCESS) {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "Job scheduled for Tan code Api!");
                } else {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "Job not scheduled for Tan code Api!");
                }
            }

            // Login state is unknown until checkLocalStorage reads credentials; it starts
            // WebService only while the state is this value or IsNotLoggedIn.
            UserProfile.getSingletonInstance().State = UserProfile.ServerState.DeterminingLoginState;

            // Database helper opened with the cipher key
            databaseHelper = new DatabaseHelper(this, getResources().getString(R.string.cypher));

            // Offline snackbar stays until acted on or dismissed; its action switches to the
            // native booking list.
            snackBarOffline = Snackbar.make(frameLayout, getResources().getString(R.string.offline_mode_message), Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(ContextCompat.getColor(this, R.color.orange))
                    .setAction(getResources().getString(R.string.dailog_confirmation), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.printLog(TAG, Logger.Logcat.Debug, "Online/Offline : Offline Snackbar clicked");
                            snackBarOffline.dismiss();
                            // Posted with no delay, so the fragment switch runs on a later pass of
                            // the main loop, after this click handler has returned.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadHomeFragment();
                                }
                            }, 0);
                        }
                    });
            // Allow multi-line message text
            TextView tv = snackBarOffline.getView().findViewById(android.support.design.R.id.snackbar_text);
            tv.setSingleLine(false);

            // Online snackbar; its action clears the native fragments and returns to the web page
            // once cached API calls are out.
            snackBarOnline = Snackbar.make(frameLayout, getResources().getString(R.string.online_mode_message), Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(ContextCompat.getColor(this, R.color.orange))
                    .setAction(getResources().getString(R.string.dailog_confirmation_online), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackBarOnline.dismiss();
                            Logger.printLog(TAG, Logger.Logcat.Debug, "Online/Offline : Online Snackbar clicked");

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Every fragment is removed, not just the back stack, because
                                    // changeFragment adds fragments on top of each other in the
                                    // container.
                                    List<Fragment> fList = getSupportFragmentManager().getFragments();
                                    for (Fragment fragment : fList) {
                                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                                    }
                                }
                            }, 800);
                            // The web page loads only once CachedApiCall reports its queued
                            // offline calls sent, through the same helper used at startup.
                            CachedApiCall.doActionOnUiThreadAfterCheckingIfCachedApiCallsHaveBeenSent(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.printLog(TAG, Logger.Logcat.Debug, "Online/Offline : Online and done with CachedApiCalls: Loading webpage");
                                    getWebviewActivityInstance().loadWebPage();
                                }
                            }, 800);
                        }
                    });
            // Allow multi-line message text
            TextView tv1 = snackBarOnline.getView().findViewById(android.support.design.R.id.snackbar_text);
            tv1.setSingleLine(false);

            // Web theme for the system bars; loadHomeFragment and loadOfflineBookingFragment pass
            // true for the native views.
            Utils.setSystemBarTheme(this, false);
        }
    }

    public static WebViewActivity getWebviewActivityInstance() {
        return instance;
    }


    /**
     * Runs a script in the page that joins every localStorage entry as a "key: value" line and
     * hands the text to the HtmlViewer bridge, whose checkLocalStorage parses it back;
     * onPageFinished calls this for each page.
     */
    private void readLocalStorage(WebView aWebView) {
        Logger.printLog(TAG, Logger.Logcat.Debug, "Reading local storage state");
        aWebView.loadUrl("javascript:var s = '';for (var i = 0; i < localStorage.length; i++) { s += localStorage.key(i) + ': ' + localStorage.getItem(localStorage.key(i)) + '\\n'; }; HtmlViewer.checkLocalStorage(s);");
    }

    /**
     * Gives focus to the touched view on press and on release when it lacks focus; returning false
     * leaves the event for the view's own handling.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                break;
        }
        return false;
    }

    @SuppressLint({"JavascriptInterface", "NewApi"})
    private void setWebViewSettings() {
        webView.getSettings().setJavaScriptEnabled(true);
        // DOM storage holds the localStorage that readLocalStorage reads back after each page.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Only the @JavascriptInterface methods of WebViewJavaScriptInterface become callable from
        // page scripts under the name HtmlViewer.
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "HtmlViewer");
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowContentAccess(true);
        // WebViewController sends custom-scheme navigations to native code and tracks page starts
        // and finishes.
        webView.setWebViewClient(new WebViewController());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Hardware layer from API 19, software layer below.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSaveFormData(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setEnableSmoothTransition(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets the WebView decide which insecure subresources a secure page
            // may load.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //webview fix for file download
        webView.setDownloadListener(new DownloadListener() {
            // Downloads leave the WebView: the URL goes to any app that can view it, and nothing
            // happens beyond a logged trace if none can.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Let the OS handle the download link
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        //webview image browse button
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                boolean isShowFileChooser = true;
                try {
                    // A callback still pending is answered with null before it is replaced, so the
                    // earlier request ends.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                    uploadMessage = filePathCallback;
                    fileChooserParams1 = fileChooserParams;

                    // Until a first pick has completed, the request goes through the permission
                    // check, which opens the picker at once or after the grant.
                    if (!isReadExternalStorageGranted) {
                        checksReadExternalStoragePermissionPermission("5above");
                    } else {
                        Intent intent = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Starts from the page's own accept settings, then forces multiple
                            // selection, GET_CONTENT, openable items and the image type.
                            intent = fileChooserParams.createIntent();
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                        }

                        try {
                            startActivityForResult(intent, REQUEST_SELECT_FILE);
                        } catch (ActivityNotFoundException e) {
                            uploadMessage = null;
                            Toast.makeText(WebViewActivity.this, getResources().getString(R.string.error_file_chooser), Toast.LENGTH_LONG).show();
                            isShowFileChooser = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return isShowFileChooser;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // Every origin asking for location is allowed, and the choice is retained for later
            // requests.
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, true);
            }


        });
        // Geolocation permission data is stored in the app's files directory.
        webView.getSettings().setGeolocationDatabasePath(getApplication().getFilesDir().getPath());

        //For screen lock/unlock
        try {
            // A screen-bright wake lock is created once; it is acquired at start when the saved
            // choice is "true", and released in onDestroy if still held.
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
            if (pref.isWakeUpAllow().equalsIgnoreCase("true"))
                wl.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When online, queued offline API calls are sent first; the check runs 1 s later and
        // loadNotification waits until the sender reports done. Offline, loadNotification runs at
        // once and picks an offline view.
        if (Utils.isConnected(this)) {
            CachedApiCall.sendCachedApiCallsOnBackgroundThread();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    CachedApiCall.doActionOnUiThreadAfterCheckingIfCachedApiCallsHaveBeenSent(new Runnable() {
                        @Override
                        public void run() {
                            Logger.printLog(TAG, Logger.Logcat.Debug, "Online/Offline : Online and done with CachedApiCalls: Loading webpage");
                            loadNotification();
                        }
                    }, 0);
                }
            }, 1000);
        } else {
            loadNotification();
        }
    }


    @JavascriptInterface
    private void setSetClientId() {
        // Passes the API client id and tag line from resources to the page's SetClientId function;
        // onPageFinished sends this and setNativeVersionName while set-up is not done.
        String js = "javascript:SetClientId('" + getResources().getString(R.string.api_client_id) + "','" + getResources().getString(R.string.tag_line) + "')";
        webView.loadUrl(js);
    }

    private void setNativeVersionName() {
        // Sends the app version and the chosen device language to the page's SetNativeVersion
        // function.
        String js = "javascript:SetNativeVersion('" + ApplicationControl.versionName + "','" + AppConstant.DEVICE_LANGUAGE + "')";
        webView.loadUrl(js);
    }


    @JavascriptInterface
    public void deviceAllowWakeUp(String isAllow) {
        // The lock made in onCreate is kept, so a release reaches the one that was acquired.
        if (wl == null) {
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
        }
        if (isAllow.toLowerCase().equalsIgnoreCase("true")) {
            if (!wl.isHeld())
                wl.acquire();
        } else if (wl.isHeld())
            wl.release();

        pref.setWakeUpAllow(isAllow);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void loadNotification() {
        notificationUrl = getIntent().getStringExtra("notification_url");
        // An intent target is used only if isAppUrl accepts it; any other URL falls back to the
        // saved push target, and an empty saved target leaves WEB_URL as it is.
        if (notificationUrl != null && isAppUrl(notificationUrl)) {
            WEB_URL = notificationUrl;
            notificationUrl = "";
        } else {
            pushNotificationUrl = pref.getNotificationURL();
            if (!pushNotificationUrl.equalsIgnoreCase(""))
                WEB_URL = pushNotificationUrl;
            notificationUrl = "";
        }

        // The loader: navigation turns isSetUpDone back on; clearHistory makes the next finished
        // page drop the loader from the back history.
        isSetUpDone = false;
        clearHistory = true;

        if (Utils.isConnected(this)) {
            webView.loadUrl("https://mobile.host.example/loader.html");
            Logger.printLog(TAG, Logger.Logcat.Debug, "Internet is available");
        } else {
            if(pref.isLoggedIn()) {
                if(Booking.isServerlessCommunicationCapableBookingAvailable(this)) {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "Found Booking");
                    loadHomeFragment();
                }
                else {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "No Booking");
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    llNoInternet.setVisibility(View.VISIBLE);
                    container.setVisibility(View.GONE);
                    ll_setup.setVisibility(View.GONE);
                }
            }
            else {
                Logger.printLog(TAG, Logger.Logcat.Debug, "User not login");
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                llNoInternet.setVisibility(View.VISIBLE);
                container.setVisibility(View.GONE);
                ll_setup.setVisibility(View.GONE);
                Toast.makeText(this, getResources().getString(R.string.not_logged_in), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Accepts a URL only when scheme, host and port all match the base address, scheme and host
     * ignoring case; getPort is -1 when no port is written, so a URL naming :443 does not match a
     * base that names none.
     */
    private static boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse("https://mobile.host.example/");
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * Runs after the loader: navigation; shows the set-up view and loads WEB_URL, then drops the
     * notification target so it opens only once.
     */
    private void finalProjectURL() {
        if (Utils.isConnected(this)) {
            ll_setup.setVisibility(View.VISIBLE);
            llNoInternet.setVisibility(View.GONE);
            loadURL(false);
            notificationUrl = "";
            pref.setNotificationURL("");
        } else {
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            ll_setup.setVisibility(View.GONE);
            llNoInternet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads WEB_URL and marks the web view as the current mode; a notification load shows the
     * spinner and clears the saved target, a normal load shows the set-up view. Offline, only the
     * no-internet view stays visible.
     */
    private void loadURL(boolean isfromNotification) {

        if (Utils.isConnected(this)) {
            webView.loadUrl(WEB_URL);
            llNoInternet.setVisibility(View.GONE);
            isOfflineMode = false;
            isOnlineMode = true;
            if (isfromNotification) {
                progressBar.setVisibility(View.VISIBLE);
                notificationUrl = "";
                pref.setNotificationURL("");
                isNotificationDisplay = true;
            } else {
                ll_setup.setVisibility(View.VISIBLE);
                isNotificationDisplay = false;
            }
        } else {
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            ll_setup.setVisibility(View.GONE);
            llNoInternet.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds a javascript: URL that reports the saved wake choice, for example
     * deviceWakeUpStatus('true').
     */
    private String getWakeLockStatus() {
        String js = "javascript:deviceWakeUpStatus('";
        js = js + pref.isWakeUpAllow() + "')";
        return js;
    }

    /**
     * Makes sure a push token is known, taking the saved one, else Firebase's, which is saved when
     * non-empty, and returns a call to DeviceInformation with device id, token, type and language;
     * a null token is concatenated as the text null.
     */
    private String getJavaScriptValue() {

        try {
            if (!pref.getGcmRegistrationToken().equals("")) {
                AppConstant.PUSH_TOKEN = pref.getGcmRegistrationToken();

            } else {
                try {
                    if (FirebaseInstanceId.getInstance() != null) {
                        AppConstant.PUSH_TOKEN = FirebaseInstanceId.getInstance().getToken();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Store push token in shared pref
                if (AppConstant.PUSH_TOKEN != null && !AppConstant.PUSH_TOKEN.equalsIgnoreCase("")) {
                    pref.setGcmRegistrationToken(AppConstant.PUSH_TOKEN);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // call JS function
        String js = "javascript:DeviceInformation('";
        js = js + AppConstant.DEVICE_ID + "','";
        js = js + AppConstant.PUSH_TOKEN + "','";
        js = js + AppConstant.DEVICE_TYPE + "','";
        js = js + AppConstant.DEVICE_LANGUAGE + "')";
        return js;
    }

    /**
     * Returns a call to setDatebyIdMobile with the field id taken from the page's wegodate request
     * and the value formatted in showDateTimePicker.
     */
    private String setJavaScriptDate() {
        // call JS function
        String js = "javascript:setDatebyIdMobile('";
        js = js + AppConstant.DATE_ID + "','";
        js = js + AppConstant.DATE_VALUE + "')";
        return js;
    }

    /**
     * Opens the dialer for a tel: URL, asking for CALL_PHONE first on API 23 and newer when it is
     * not granted; the URL waits in telephoneNo for onRequestPermissionsResult. ACTION_DIAL only
     * fills in the number and the user places the call. Always returns true.
     */
    private boolean checkAndRequestPermissions(String url) {
        telephoneNo = url;
        int callPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        List<String> callPermissionsNeeded = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (callPermission != PackageManager.PERMISSION_GRANTED) {
                callPermissionsNeeded.add(Manifest.permission.CALL_PHONE);

                if (!callPermissionsNeeded.isEmpty()) {
                    ActivityCompat.requestPermissions(this, callPermissionsNeeded.toArray(new String[callPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                telephoneNo = "";
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
            telephoneNo = "";
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;
        if (requestCode == BleAction.REQUEST_ENABLE_BT) {
            ServerlessAction.startBleCommunicationAfterEnablingBle();
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (requestCode == REQUEST_SELECT_FILE) {
                    if (null == uploadMessage) {
                        return;
                    }
                    try {
                        if (resultCode == Activity.RESULT_OK) {
                            // Several picks come back as ClipData and a single pick as the
                            // intent's data; for example two images give a two-element array built
                            // from the clip items.
                            ClipData dataString = intent.getClipData();

                            if (dataString == null) {
                                results = new Uri[]{intent.getData()};
                                uploadMessage.onReceiveValue(results);
                            } else {
                                if (dataString.getItemCount() > 0) {
                                    results = new Uri[dataString.getItemCount()];
                                    for (int i = 0; i < dataString.getItemCount(); i++) {
                                        ClipData.Item item = dataString.getItemAt(i);
                                        if (dataString != null) {
                                            results[i] = item.getUri();
                                        } else {
                                            results[i] = null;
                                        }
                                    }
                                    uploadMessage.onReceiveValue(results);
                                }
                            }

                            // Cleared after answering so a later chooser starts with no pending
                            // callback.
                            uploadMessage = null;

                        } else {
                            if (uploadMessage != null) {
                                uploadMessage.onReceiveValue(null);
                                uploadMessage = null;
                            }
                        }

                        // From here on onShowFileChooser opens the picker without the permission
                        // step.
                        isReadExternalStorageGranted = true;
                        super.onActivityResult(requestCode, resultCode, intent);

                    }catch (Exception error){
                        error.printStackTrace();
                    }
                }
            } else {
                try {
                    if (requestCode == FILECHOOSER_RESULTCODE) {
                        if (null == mUploadMessage) return;

                        if (resultCode == Activity.RESULT_OK) {
                            // use the returned uri
                            ClipData dataString = intent.getClipData();
                            if (dataString.getItemCount() > 0) {
                                results = new Uri[dataString.getItemCount()];
                                for (int i = 0; i < dataString.getItemCount(); i++) {
                                    ClipData.Item item = dataString.getItemAt(i);
                                    if (dataString != null) {
                                        results[i] = item.getUri();
                                    } else {
                                        results[i] = null;
                                    }
                                }
                                mUploadMessage.onReceiveValue(results);
                            }

                            mUploadMessage = null;
                        } else {
                            if (mUploadMessage != null) {
                                mUploadMessage.onReceiveValue(null);
                                mUploadMessage = null;
                            }
                        }

                        isReadExternalStorageGranted = true;
                        super.onActivityResult(requestCode, resultCode, intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // REQUEST_SELECT_FILE doubles as the permission request code from
            // checksReadExternalStoragePermissionPermission, so a grant reopens the picker from
            // the saved params.
            case REQUEST_SELECT_FILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent = fileChooserParams1.createIntent();
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setType("image/*");
                    }

                    try {
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        uploadMessage = null;
                        Toast.makeText(WebViewActivity.this, getResources().getString(R.string.error_file_chooser), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The page's upload field gets its answer, so it can be used again.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                    Toast.makeText(WebViewActivity.this, getResources().getString(R.string.error_permission_grant), Toast.LENGTH_SHORT).show();
                }
                break;

            case FILECHOOSER_RESULTCODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.file_chooser)), FILECHOOSER_RESULTCODE);
                } else {
                    Toast.makeText(WebViewActivity.this, getResources().getString(R.string.error_permission_grant), Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Dials the number kept by checkAndRequestPermissions.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telephoneNo));
                    startActivity(intent);
                } else {
                    Toast.makeText(WebViewActivity.this, getResources().getString(R.string.error_permission_grant), Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSION_LOCATION:
                // Indexes follow the request order in marshmallowGPSPermissionsCheck, 0 coarse, 1
                // fine, 2 write storage; fine location decides, and the storage result sets the
                // shared flag.
                if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (!Utils.isLocationEnabled(WebViewActivity.this)) {
                        // Ask the user to turn on location services
                        Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(viewIntent);
                    }

                    if (grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_GRANTED)
                        ApplicationControl.isWriteExternalStorageAllow = true;
                    else
                        ApplicationControl.isWriteExternalStorageAllow = false;
                }
                break;
            case STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "STORAGE_PERMISSION_REQUEST_CODE");
                }
                break;
        }
    }


    /**
     * Opens an image picker, asking for READ_EXTERNAL_STORAGE first on API 23 and newer; the
     * 5above path needs fileChooserParams1 set by onShowFileChooser beforehand. Any other os value
     * goes straight to the plain chooser under FILECHOOSER_RESULTCODE.
     */
    public void checksReadExternalStoragePermissionPermission(String os) {
        if (os.equalsIgnoreCase("5above")) {
            if (Build.VERSION.SDK_INT >= 23) {
                Logger.printLog(TAG, Logger.Logcat.Debug, "SDK >= 23");
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "Request for Read external storage permission");
                    // The answer comes back under REQUEST_SELECT_FILE, where
                    // onRequestPermissionsResult opens the picker on a grant or answers the page
                    // with null on a refusal.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_SELECT_FILE);
                } else {
                    Intent intent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent = fileChooserParams1.createIntent();
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                    }

                    try {
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WebViewActivity.this, getResources().getString(R.string.error_file_chooser), Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent = fileChooserParams1.createIntent();
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                    }

                    try {
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WebViewActivity.this, getResources().getString(R.string.error_file_chooser), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (Config.IS_WEGO_DEBUG_ON) {
                        Logger.printLog(TAG, Logger.Logcat.Debug, "Android < 6.0 Permission granted: access picture");
                    }
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.file_chooser)), FILECHOOSER_RESULTCODE);
                }
            }
        } else {
            Logger.printLog(TAG, Logger.Logcat.Debug, "Android < 6.0 Permission granted: access picture");
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.file_chooser)), FILECHOOSER_RESULTCODE);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                if (webView.canGoBack()) {
                    // On a reservation page, a press within 2 s of the previous back navigation
                    // leaves through the default back handling.
                    if (webView.getUrl().contains("/reservation")) {
                        if (doubleBackToExitPressedOnce) {
                            super.onBackPressed();
                            return;
                        }
                    } else if (webView.getUrl().equalsIgnoreCase("https://mobile.host.example/#/")) {
                        webView.clearHistory();
                        super.onBackPressed();
                        finish();
                    }
                    if (Utils.isConnected(this))
                        webView.goBack();
                    else
                        finish();
                    doubleBackToExitPressedOnce = true;
                    // Clears the double-press flag after 2 s.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for in-app notification broadcasts only while resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
                new IntentFilter("WEGO_NOTIFICATION"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A pending notification target is dropped when leaving; the saved copy is cleared only if
        // the current page came from a notification.
        notificationUrl = "";
        if (isNotificationDisplay)
            pref.setNotificationURL("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's receiver registration and releases the wake lock if held, so the
        // screen can turn off once the activity is gone.
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        unregisterReceiver(networkChangeReceiver);
        if (wl != null && wl.isHeld())
            wl.release();
        telephoneNo = "";
        notificationUrl = "";
        if (isNotificationDisplay)
            pref.setNotificationURL("");
    }

    public class WebViewController extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            llNoInternet.setVisibility(View.VISIBLE);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Utils.isConnected(WebViewActivity.this)) {
                if (url.startsWith("tel:")) {
                    try {
                        checkAndRequestPermissions(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (isAppUrl(url)) {
                        // Loaded explicitly because true is returned at the end.
                        view.loadUrl(url);
                    } else {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (url.startsWith("awake:")) {
                    String awakeDeviceAllow = url.substring(8);
                    try {
                        if (awakeDeviceAllow.equalsIgnoreCase("true")) {
                            if (!wl.isHeld())
                                wl.acquire();
                            Utils.setScreenOnOff(WebViewActivity.this, true);
                        } else if (awakeDeviceAllow.equalsIgnoreCase("false")) {
                            if (wl.isHeld())
                                wl.release();
                            Utils.setScreenOnOff(WebViewActivity.this, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pref.setWakeUpAllow(awakeDeviceAllow);
                    webView.loadUrl(getWakeLockStatus());
                } else if (url.startsWith("firsttimeinstall:")) {
                    if (url.substring(19).equalsIgnoreCase("false")) {
                        pref.setFirstTimeLoggedin(false);
                    }
                } else if (url.startsWith("wegodate:")) {
                    // Parameters come from the URL's query; the page's field id goes to DATE_ID so
                    // the answer can name the same field.
                    Uri uri = Uri.parse(url);

                    String id = uri.getQueryParameter("id");
                    String value = uri.getQueryParameter("value");

                    // Boolean.valueOf gives true only for true in any letter case, and false when
                    // the parameter is missing.
                    boolean isEnableTime = Boolean.valueOf(uri.getQueryParameter("isEnableTime"));
                    boolean isRegularBooking = Boolean.valueOf(uri.getQueryParameter("isRegularBooking"));

                    AppConstant.DATE_ID = id;

                    String currentDateTime = value;
                    String currentDate = null;
                    String currentTime = null;

                    try {
                        // A value with exactly one space splits into date and time, such as
                        // dd-MM-yyyy HH:mm; otherwise both stay null and the pickers start from
                        // the current time.
                        String[] dateArr = value.split(" ");
                        if (dateArr.length == 2) {
                            currentDate = dateArr[0];
                            currentTime = dateArr[1];
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    showDateTimePicker(currentDateTime, currentDate, currentTime, isEnableTime, isRegularBooking);
                } else if (url.startsWith("wegogeolocation:")) {
                    // Sends the user to location settings if location is off, then asks again for
                    // any missing permissions.
                    if (!Utils.isLocationEnabled(WebViewActivity.this)) {
                        // Ask the user to turn on location services
                        Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(viewIntent);
                    }
                    marshmallowGPSPermissionsCheck();

                } else if (url.startsWith("loader:")) { // Loader Url Loads
                    // The loader page's navigation: set-up is done, so the next finished page
                    // receives device information.
                    isSetUpDone = true;
                    finalProjectURL();
                } else if (url.startsWith("login:")) {
                    String value = url.substring(8);
                    if (value.equalsIgnoreCase("success")) {
                        pref.setLoggedIn(true);
                    }
                } else if (url.startsWith("logout:")) {
                    final String value = url.substring(9);
                    CachedApiCall.sendCachedApiCallsOnBackgroundThread();
                    // Checked 1 s later, as on the start, so that the sender has marked itself as sending.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CachedApiCall.doActionOnUiThreadAfterCheckingIfCachedApiCallsHaveBeenSent(new Runnable() {
                                @Override
                                public void run() {
                                    if (value.equalsIgnoreCase("success")) {
                                        pref.setLoggedIn(false);
                                        Utils.logoutUserClearNativeData(WebViewActivity.this);
                                    }
                                }
                            }, 100);
                        }
                    }, 1000);
                } else if (url.startsWith("auto:")) {

                    Uri uri = Uri.parse(url);

                    // Id is the booking hash; Command 1, 2 and 3 map to unlock, intermediate lock
                    // and permanent lock, any other number to Unknown. A missing or non-numeric
                    // Command throws NumberFormatException.
                    String bookingHashId = uri.getQueryParameter("Id");
                    int theCommand = Integer.parseInt(uri.getQueryParameter("Command"));

                    int selectedContractTypeGroupId = 0;
                    // CtgId is read only if that text appears anywhere in the URL; 0 means no
                    // group was chosen.
                    if (url.contains("CtgId")) {
                        selectedContractTypeGroupId = Integer.parseInt(uri.getQueryParameter("CtgId"));
                    }

                    Enums.VehicleAction theVehicleAction = Enums.VehicleAction.Unknown;
                    switch (theCommand) {
                        case 1:
                            theVehicleAction = Enums.VehicleAction.Unlock;
                            break;
                        case 2:
                            theVehicleAction = Enums.VehicleAction.LockIntermediate;
                            break;
                        case 3:
                            theVehicleAction = Enums.VehicleAction.LockPermanent;
                            break;
                        default:
                            break;
                    }
                    // -1 means the hash is not in the local database; the user is told and, when
                    // credentials are present, a refresh is started from the dialog.
                    int bookingId = databaseHelper.getBookingidFromHashid(bookingHashId);

                    if (bookingId == -1) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(WebViewActivity.this);
                        alertBuilder.setCancelable(true);
                        alertBuilder.setMessage(getResources().getString(R.string.data_not_retrieve));
                        alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Refresh starts only when driver hash, access token and the login
                                // flag are all present.
                                if (UserProfile.getSingletonInstance().DriverHashId != null && UserProfile.getSingletonInstance().AccessToken != null && pref.isLoggedIn()) {
                                    // Start the web service to refresh booking data
                                    Intent intent = new Intent(WebViewActivity.this, WebService.class);
                                    startService(intent);
                                }
                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    } else {

                        // A group chosen on the page is stored only for unlocking, before the
                        // action starts.
                        if (selectedContractTypeGroupId != 0 && theVehicleAction == Enums.VehicleAction.Unlock) {
                            setContractTypeGroupIdSelectedFromWeb(bookingId, selectedContractTypeGroupId);
                            Logger.printLog(TAG, Logger.Logcat.Debug, "VehicleAction : " + theVehicleAction);
                        }

                        // Runs the vehicle action with both the local booking id and the hash.
                        ServerlessAction.startServerlessAction(WebViewActivity.this, theVehicleAction, bookingId, bookingHashId, new OnlineServerlessActionConclusion());
                    }
                }
            } else {
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                ll_setup.setVisibility(View.GONE);
                llNoInternet.setVisibility(View.VISIBLE);
                return false;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Logger.printLog(TAG, Logger.Logcat.Debug, "Page Started URL: " + url);
            if (progressBar != null) {
                Logger.printLog(TAG, Logger.Logcat.Debug, "Progressbar is set");
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                webView.setHorizontalScrollBarEnabled(true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.printLog(TAG, Logger.Logcat.Debug, "Page finished URL: " + url);

            readLocalStorage(view);

            // Booking list and overview pages each trigger a WebService refresh.
            if (url.contains("booking/normal-booking")) {
                // Start the web service to refresh booking data
                Intent intent = new Intent(WebViewActivity.this, WebService.class);
                startService(intent);
            }

            if (url.contains("booking/booking-overview")) {
                // Start the web service to refresh booking data
                Intent intent = new Intent(WebViewActivity.this, WebService.class);
                startService(intent);
            }

            if (url.contains("booking/booking-detail")) {

                try {
                    // The hash is the text after booking-detail/; a URL ending there has no second
                    // part, and the resulting exception is logged.
                    String[] bookingHashIdList = url.split("booking-detail/");
                    String bookingHashId = bookingHashIdList[1];
                    databaseHelper.getBookingidFromHashid(bookingHashId);

                    // Detail pages refresh only for a logged-in user.
                    if (pref.isLoggedIn()) {
                        // Start the web service to refresh booking data
                        Intent intent = new Intent(WebViewActivity.this, WebService.class);
                        startService(intent);
                    }

                } catch (Exception ex) {
                    Logger.printLog(TAG, Logger.Logcat.Error, "Error retrieving booking data: " + ex);
                }
            }

            if (progressBar != null) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                ll_setup.setVisibility(View.GONE);
                webView.setHorizontalScrollBarEnabled(false);
                pushNotificationUrl = "";
                // After the loader: navigation the page gets device information 1 s later; before
                // it, the client id and version are sent instead.
                if (isSetUpDone) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(getJavaScriptValue());
                        }
                    }, 1000);
                } else {
                    setSetClientId();
                    setNativeVersionName();
                }
                // Set by loadNotification so the loader page does not stay in the back history.
                if (clearHistory) {
                    clearHistory = false;
                    webView.clearHistory();
                }
            }
        }
    }

    // Bridge exposed to the web page as "HtmlViewer"
    public class WebViewJavaScriptInterface {
        private Context context;

        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }


        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        @JavascriptInterface
        public void someCallback(String jsResult) {
            Logger.printLog(TAG, Logger.Logcat.Debug, "User Details: " + jsResult);
        }

        @JavascriptInterface
        public void checkLocalStorage(String aSecureStorage) {

            UserProfile theProfile = UserProfile.getSingletonInstance();
            String[] split = aSecureStorage.split(":|\\r|\\n");
            List<String> stringsList = Arrays.asList(split);

            int theIndex = stringsList.indexOf("access_token");
            if (theIndex >= 0) {
                String theAccessToken = stringsList.get(theIndex + 1);
                theAccessToken = theAccessToken.trim();
                // Profile and preferences change only when the token differs from what the profile
                // holds.
                if (theProfile.AccessToken == null || !(theProfile.AccessToken.equals(theAccessToken))) {
                    theProfile.AccessToken = theAccessToken;
                    pref.setAccessToken(theAccessToken);
                }
            }

            theIndex = stringsList.indexOf("username");
            if (theIndex >= 0) {
                String theUserName = stringsList.get(theIndex + 1);
                theUserName = theUserName.trim();
                // Usernames of fewer than two characters are not saved to preferences but still
                // reach the profile.
                if (theUserName.length() > 1) {
                    pref.setUsername(theUserName);
                }
                if (theProfile.UserName == null || !(theProfile.UserName.equals(theUserName))) {
                    theProfile.UserName = theUserName;
                    Logger.printLog(TAG, Logger.Logcat.Debug, "new Username: " + theProfile.UserName);
                }
            }


            theIndex = stringsList.indexOf("driverHashId");
            if (theIndex >= 0) {
                String theDriverHashId = stringsList.get(theIndex + 1);
                theDriverHashId = theDriverHashId.trim();
                if (theDriverHashId.length() > 1) {
                    pref.setPersonId(theDriverHashId);
                }
                if (theProfile.DriverHashId == null || !(theProfile.DriverHashId.equals(theDriverHashId))) {
                    theProfile.DriverHashId = theDriverHashId;
                    Logger.printLog(TAG, Logger.Logcat.Debug, "new DriverHashId: " + theProfile.DriverHashId);
                }
            }

            theIndex = stringsList.indexOf("refresh_token");
            if (theIndex >= 0) {
                String theRefreshToken = stringsList.get(theIndex + 1);
                theRefreshToken = theRefreshToken.trim();
                if (theProfile.RefreshToken == null || !(theProfile.RefreshToken.equals(theRefreshToken))) {
                    theProfile.RefreshToken = theRefreshToken;
                    pref.setRefreshToken(theRefreshToken);
                }
            }


            // Starts a booking refresh while the login state is still unknown or logged out, the
            // user is flagged as logged in, and both driver hash and token are known.
            try {
                if ((UserProfile.getSingletonInstance().State == UserProfile.ServerState.DeterminingLoginState || UserProfile.getSingletonInstance().State == UserProfile.ServerState.IsNotLoggedIn)
                        && pref.isLoggedIn() && UserProfile.getSingletonInstance().DriverHashId != null && UserProfile.getSingletonInstance().AccessToken != null){

                    Intent intent = new Intent(WebViewActivity.this, WebService.class);
                    startService(intent);
                }
            }catch (Exception ex){
                Logger.printLog(TAG, Logger.Logcat.Error, "Problem retrieving booking: " + ex);
            }
        }
    }

    /**
     * Shows an in-app banner with title, message and local time for 5 s; tapping it opens
     * redirect_Url as a notification load. A banner already showing is closed first.
     */
    private void initiatePopupWindow(String title, String message, final String redirect_Url) {
        try {

            if (pwindo != null) {
                if (pwindo.isShowing())
                    pwindo.dismiss();
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.notification_popup,
                    (ViewGroup) findViewById(R.id.notification_popup));
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pwindo.dismiss();
                    pref.setNotificationID(0);
                    // The tap target replaces WEB_URL, so later retries reload it too.
                    WEB_URL = redirect_Url;
                    loadURL(true);
                }
            });

            int[] location = new int[2];
            layout.getLocationOnScreen(location);

            pwindo = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, false);
            pwindo.setAnimationStyle(R.style.animationName);

            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                getResources().getDimensionPixelSize(resourceId);
            }

            // The window goes fullscreen while the banner is up; the 5 s timer clears the flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            pwindo.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);


            LinearLayout llNotificationPopup = layout.findViewById(R.id.llNotificationPopup);
            llNotificationPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    pwindo.dismiss();
                    pref.setNotificationID(0);
                    WEB_URL = redirect_Url;
                    loadURL(true);
                }
            });

            TextView notification_Title = layout.findViewById(R.id.notification_title);
            TextView notification_Message = layout.findViewById(R.id.notification_message);
            TextView notification_time = layout.findViewById(R.id.notification_time);

            notification_Title.setText(title);
            notification_Message.setText(message);
            Date currentLocalTime = Calendar.getInstance().getTime();
            // Time shows as hh:mm followed by the locale's AM/PM marker.
            String localTime = new SimpleDateFormat("a").format(currentLocalTime);
            String Time = new SimpleDateFormat("hh:mm").format(currentLocalTime);
            String currentTime = Time + " " + localTime;
            notification_time.setText(currentTime);

            // Dismiss the popup after 5 seconds.

            final Handler handler = new Handler(Looper.getMainLooper());
            // After 5 s the banner closes and the notification id is reset, even if a tap already
            // closed it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    pwindo.dismiss();
                    pref.setNotificationID(0);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }, TOTAL_TIME_NOTIFICATION_POPUP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Opens a date picker seeded from the page's value or today and, for regular bookings with
     * time enabled, a time picker after it; the result is formatted and sent to the page through
     * setJavaScriptDate.
     */
    public void showDateTimePicker(String dateTimeValue, String dateValue, String timeValue, final boolean isEnableTime, final boolean isRegularBooking) {
        try {
            currentDate = Calendar.getInstance();
            date = Calendar.getInstance();

            // Only a non-empty date part triggers parsing of the full value; if it does not parse,
            // toCalendar returns null and the catch below means no picker opens.
            if (dateValue != null && !dateValue.equalsIgnoreCase("")) {
                currentDate = toCalendar(dateTimeValue, isRegularBooking);
            }

            Context context = this;
            // Samsung devices on API 21 and 22 get a Holo light dialog theme for the picker.
            if (isBrokenSamsungDevice()) {
                context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
            }

            new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

                    // Decide if we update the time as well.
                    if (isRegularBooking) {
                        // Regular bookings carry a time, as dd-MM-yyyy HH:mm; others carry only
                        // the date.
                        dateformat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                    } else {
                        dateformat = new SimpleDateFormat("dd-MM-yyyy");
                    }

                    date.set(year, monthOfYear, dayOfMonth);

                    if (isEnableTime && isRegularBooking) {
                        // The time picker starts at the page's time or now and uses 12-hour
                        // display, as the last argument is false.
                        new TimePickerDialog(WebViewActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                date.set(Calendar.MINUTE, minute);

                                AppConstant.DATE_VALUE = dateformat.format(date.getTime());
                                webView.loadUrl(setJavaScriptDate());
                            }
                        }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false).show();
                    } else {
                        // Without a time picker the time is set to 00:00, which only appears in
                        // the regular-booking pattern.
                        date.set(Calendar.HOUR_OF_DAY, 0);
                        date.set(Calendar.MINUTE, 0);

                        AppConstant.DATE_VALUE = dateformat.format(date.getTime());
                        webView.loadUrl(setJavaScriptDate());
                    }
                }
            }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                    currentDate.get(Calendar.DAY_OF_MONTH)).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses with the pattern chosen by isRegularBooking and returns null if parsing fails.
     * Parsing stops once the pattern is matched, so a value with trailing time text still parses
     * under the date-only pattern.
     */
    public static Calendar toCalendar(String dateValue, boolean isRegularBooking) {
        Calendar cal = null;
        try {
            SimpleDateFormat dateformatToCal;
            if (isRegularBooking) {
                dateformatToCal = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            } else {
                dateformatToCal = new SimpleDateFormat("dd-MM-yyyy");
            }

            Date date = dateformatToCal.parse(dateValue);
            cal = Calendar.getInstance();
            cal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void marshmallowGPSPermissionsCheck() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // only for Marshmallow and newer versions
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_LOCATION);
            }
        }
    }

    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * Inclusive on both ends.
     */
    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    /**
     * Switches to the native offline booking list, added without a back-stack entry, and marks
     * offline mode so the offline snackbar is not offered again.
     */
    public void loadHomeFragment() {
        Utils.setSystemBarTheme(this, true);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        llNoInternet.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);


        Fragment fragment = new BookingListFragmentNew();
        String fragmentName = "BookingListFragmentNew";
        changeFragment(fragment, fragmentName, false);

        isOfflineMode = true;
        isOnlineMode = false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void loadOfflineBookingFragment(int aBookingId) {
        ApplicationControl.bookingId = aBookingId;

        Utils.setSystemBarTheme(this, true);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        llNoInternet.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);

        Fragment fragment = new BookingDetailsFragment();
        String fragmentName = "BookingDetailsFragment";
        changeFragment(fragment, fragmentName, true);

        isOfflineMode = true;
        isOnlineMode = false;
    }

    public void popBackStack() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // popBackStack is asynchronous, so the count stays the same during the loop and one
            // pop is queued per entry.
            for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                fm.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds rather than replaces, so earlier fragments stay in the container;
     * commitAllowingStateLoss lets this run even after the activity state has been saved.
     */
    public void changeFragment(Fragment targetFragment, String fragmentName, boolean isAddToBackStack) {
        invalidateOptionsMenu();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(R.id.container, targetFragment, fragmentName);
        if (isAddToBackStack)
            fragmentTransaction.addToBackStack(fragmentName);
        fragmentTransaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void loadWebPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.WHITE);
        }

        Utils.setSystemBarTheme(this, false);

        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        llNoInternet.setVisibility(View.GONE);
        container.setVisibility(View.GONE);

        if (Utils.isConnected(this)) {
            webView.loadUrl(WEB_URL);
            llNoInternet.setVisibility(View.GONE);
            ll_setup.setVisibility(View.VISIBLE);
            isNotificationDisplay = false;
            isOfflineMode = false;
            isOnlineMode = true;
        }
    }

    /**
     * Like loadWebPage but resets WEB_URL to the base address and changes only the set-up and
     * no-internet views.
     */
    public void loadWebView() {

        if (Utils.isConnected(this)) {
            WEB_URL = "https://mobile.host.example/";
            webView.loadUrl(WEB_URL);
            llNoInternet.setVisibility(View.GONE);
            ll_setup.setVisibility(View.VISIBLE);
            isNotificationDisplay = false;
            isOfflineMode = false;
            isOnlineMode = true;
        }
    }

    public void switchOfflineOnlineMode() {
        Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline Android detected switch");
        // Acts 1.5 s after the change. For a logged-in user going offline with a booking usable
        // without the server, the first event closes the online snackbar if it is up, else shows
        // the offline one unless the native list is already shown. Example: on the web page, going
        // offline shows the offline snackbar; tapping it sets isOfflineMode; coming back online
        // then shows the online snackbar, since isOnlineMode is false.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                if (pref.isLoggedIn()) {
                    boolean isConnected = Utils.isConnected(WebViewActivity.this);
                    if (isConnected) {
                        Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: User is logged in and Connection ONLINE detected");
                        // Queued offline calls are sent as soon as the connection returns.
                        CachedApiCall.sendCachedApiCallsOnBackgroundThread();
                    } else {
                        Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: User is logged in and Connection OFFLINE detected");
                    }

                    if (!isConnected) {
                        if (Booking.isServerlessCommunicationCapableBookingAvailable(WebViewActivity.this)) {
                            if (!isOfflineDialogShow) {
                                if (snackBarOnline.isShown()) {    //Dismiss online dialog if showing
                                    Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: Dismissing Online Snackbar");
                                    snackBarOnline.dismiss();
                                } else if (!isOfflineMode) {
                                    Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: Showing Offline Snackbar");
                                    snackBarOffline.show();
                                } else {
                                    Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: Offline was already shown, not showing again");
                                }
                                isOfflineDialogShow = true;
                                isOnlineDialogShow = false;
                            } else {
                                Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: Offline dialog was already showing");
                            }
                        }
                    } else {
                        isOfflineDialogShow = false;
                        if (!isOnlineDialogShow) {
                            if (snackBarOffline.isShown()) {    //Dismiss offline dialog if showing
                                Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: Dismissing Offline Snackbar");
                                snackBarOffline.dismiss();
                            } else if (!isOnlineMode) {
                                Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: Showing Online Snackbar");
                                snackBarOnline.show();
                            } else {
                                Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: Online was already shown, not showing again");
                            }
                            isOnlineDialogShow = true;
                            isOfflineDialogShow = false;
                        } else {
                            Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: Online dialog was already showing");
                        }
                    }
                } else {
                    // Without a login, the web view is replaced by the no-internet view whatever
                    // the connection.
                    Logger.printLog(TAG, Logger.Logcat.Info, "Online/Offline: User is not logged in");
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    llNoInternet.setVisibility(View.VISIBLE);
                }
            }
        }, 1500);
    }

    /**
     * Marks the chosen group by storing its own id and gives every other group of the booking 0,
     * then writes them all back; if no id matches, all become 0.
     */
    private void setContractTypeGroupIdSelectedFromWeb(int bookingId, int selectedContractTypeGroupId) {
        ArrayList<ContractTypeGroup> contractTypeGroupsList = databaseHelper.getAllContractTypeGroup(bookingId);
        if (contractTypeGroupsList != null && contractTypeGroupsList.size() > 0) {
            for (int j = 0; j < contractTypeGroupsList.size(); j++) {
                ContractTypeGroup contractTypeGroup = contractTypeGroupsList.get(j);
                if (contractTypeGroup.getContractTypeGroupId() == selectedContractTypeGroupId) {
                    contractTypeGroup.setSelectedContractTypeGroupId(contractTypeGroup.getContractTypeGroupId());
                } else {
                    contractTypeGroup.setSelectedContractTypeGroupId(0);
                }
            }
            databaseHelper.updateAllContractTypeGroupByBookingId(bookingId, contractTypeGroupsList);
        }
    }
}
