package com.norvetix.android.qrad;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvetix.android.qrad.apps.AppInitializer;
import com.norvetix.android.qrad.ui.MessageRelay;

import java.util.ArrayList;
import java.util.Map;

/**
 * Accessibility service that tracks the drive status of the Uber and Lyft driver apps
 * and, depending on the settings, notifies the driver or switches the other app online or offline.
 */
public final class RASService extends AccessibilityService {

    /**
     * Snapshot of the default shared preferences, replaced only by loadSettings. Values are read
     * with toString(), so keys read without a try must be present.
     */
    static Map<String, ?> settings;

    public enum DriveStatus {
        DriveStatus_NOT_INSTALLED,
        DriveStatus_UNKNOWN,
        DriveStatus_OFFLINE,
        DriveStatus_ONLINE,
        DriveStatus_ONRIDE
    }

    /**
     * Mutable per-app status, shared through the static driveStatuses array.
     */
    private static final class DriveStatusHolder {
        DriveStatus status = DriveStatus.DriveStatus_NOT_INSTALLED;
    }

    /**---------------------------------------------------------------------------------------------------------------------------------------------------
     *
     * Information about a supported application
     *
     *----------------------------------------------------------------------------------------------------------------------------------------------------*/

    private static final class AppConfig {
        String displayName;
        String[] packageNames;
        String[] serviceNames;

        private AppConfig(String displayName, String[] packageNames, String[] serviceNames) {
            this.displayName = displayName;
            this.packageNames = packageNames;
            this.serviceNames = serviceNames;
        }
    }

    /**
     * Both arrays are indexed in the same order as apps[].
     */
    public static class DriveStatusSnapshot {
        public String[] appNames = new String[2];
        public DriveStatus[] statuses = new DriveStatus[2];
    }

    private static Context appContext;

    /**---------------------------------------------------------------------------------------------------------------------------------------------------
     * These keywords are used to detect app installations.
     *----------------------------------------------------------------------------------------------------------------------------------------------------*/

    private static final String logTag = RASService.class.getSimpleName() + " ";
    private static final String[] uberKeywords = new String[]{"uber", "driver"};
    private static final String[] lyftKeywords = new String[]{"lyft", "driver"};
    private static final String[] uberCoreKeywords = new String[]{"core", "app", "driver", "service"};
    private static final String[] uberAppKeywords = new String[]{ "app", "driver", "service" };
    private static final AppConfig uberApp =
            new AppConfig("UBER", uberKeywords, uberCoreKeywords);
    private static final AppConfig lyftApp =
            new AppConfig("LYFT", lyftKeywords, uberAppKeywords);
    /**
     * The order here fixes the index used everywhere. Index 0 runs the *Uber* handlers and
     * controls, index 1 runs the *Lyft* ones, and appInfos, driveStatuses and the snapshot arrays
     * follow the same order.
     */
    private static final AppConfig[] apps = new AppConfig[] { uberApp, lyftApp };
    private static ArrayList<AppInitializer.AppInfo> appInfos = null;
    private static DriveStatusHolder[] driveStatuses = new DriveStatusHolder[] { new DriveStatusHolder(), new DriveStatusHolder() };
    private static int appVersion = 0;

    private static boolean serviceRunning = false;
    private static boolean serviceDestroyed = false;

    /**
     * Shared only by the notify chain. loadSettings and scheduleNotifyRepeat remove every callback
     * on it, so nothing else should be posted here.
     */
    static final Handler mainHandler = new Handler();

    /**---------------------------------------------------------------------------------------------------------------------------------------------------
     * For Uber
     *----------------------------------------------------------------------------------------------------------------------------------------------------*/

    enum UberActivity {
        UBER_ACTIVITY_UNKNOWN,
        UBER_ACTIVITY_MAIN,
        UBER_ACTIVITY_OTHER
    }

    private static UberActivity uberActivity = UberActivity.UBER_ACTIVITY_UNKNOWN;
    private static long lastUberEventTime = 0;

    private static boolean uberAutoEnabled = true;

    public enum UberControl {
        UBER_CONTROL_NO_ACTION_TO_TAKE,
        UBER_CONTROL_GO_OFFLINE,
        UBER_CONTROL_GO_ONLINE
    }
    private static UberControl uberControl = UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE;
    private static Handler uberHandler = new Handler();
    private static UberControl pendingUberControl = null;
    /**
     * A pending control is dropped when it no longer fits. Going offline needs some app on a ride,
     * going online needs none on a ride, and nothing is done when the app is already in the target
     * state.
     */
    private static Runnable uberControlRunnable = new Runnable() {
        @Override
        public void run() {
            if (
                    (pendingUberControl == UberControl.UBER_CONTROL_GO_OFFLINE && !isAnyOnRide()) ||
                    (pendingUberControl == UberControl.UBER_CONTROL_GO_ONLINE && isAnyOnRide()) ||
                    (pendingUberControl == UberControl.UBER_CONTROL_GO_OFFLINE && getUberDriveStatus() == DriveStatus.DriveStatus_OFFLINE) ||
                    (pendingUberControl == UberControl.UBER_CONTROL_GO_ONLINE && getUberDriveStatus() == DriveStatus.DriveStatus_ONLINE)
            ) { return; }

            if (!launchApp("UBER")) { return; }
            playNotificationTone();

            // Arming uberControl is what the event handlers watch for. The actual switch click
            // happens later, on the next qualifying main-screen event.
            uberControl = pendingUberControl;
            if (uberControl == UberControl.UBER_CONTROL_GO_OFFLINE) {
                String message = "Attempting to take\nUber Offline now.\nPLEASE WAIT..."; // TODO: externalize message so that it can be translated
                showMessage(Toast.LENGTH_LONG, message);
            } else if (uberControl == UberControl.UBER_CONTROL_GO_ONLINE) {
                String message = "Attempting to take\nUber Online now.\nPLEASE WAIT..."; // TODO: externalize message so that it can be translated
                showMessage(Toast.LENGTH_LONG, message);
            }

            // If no screen event uses the control within 20 s, the reset clears it, so a stale
            // request is not acted on later.
            uberHandler.postDelayed(uberResetRunnable, 20000);

        }
    };
    private static Runnable uberResetRunnable = new Runnable() {
        @Override
        public void run() {
            uberControl = UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE;
            // This clears every callback on uberHandler, including a switch click or Back press
            // still waiting there.
            uberHandler.removeCallbacksAndMessages(null);

        }
    };
    private static boolean uberSwitchOnDone = false;
    private static boolean uberSwitchOffDone = false;
    private static boolean uberManualStepPending = false;
    private static boolean uberManualStepDone = false;
    private static boolean uberTapDone = false;


    /**---------------------------------------------------------------------------------------------------------------------------------------------------
     * For Lyft
     *----------------------------------------------------------------------------------------------------------------------------------------------------*/

    enum LyftActivity {
        LYFT_ACTIVITY_UNKNOWN,
        LYFT_ACTIVITY_MAIN,
        LYFT_ACTIVITY_OTHER
    }
    private static LyftActivity lyftActivity = LyftActivity.LYFT_ACTIVITY_UNKNOWN;
    private static long lyftLastEventTime = 0;

    public enum LyftControl {
        LYFT_CONTROL_NO_ACTION_TO_TAKE,
        LYFT_CONTROL_GO_OFFLINE,
        LYFT_CONTROL_GO_ONLINE
    }
    private static LyftControl lyftControl = LyftControl.LYFT_CONTROL_NO_ACTION_TO_TAKE;
    private static Handler lyftHandler = new Handler();
    private static LyftControl pendingLyftControl = null;
    private static Runnable lyftControlRunnable = new Runnable() {
        @Override
        public void run() {
            if (
                (pendingLyftControl == LyftControl.LYFT_CONTROL_GO_OFFLINE && !isAnyOnRide()) ||
                (pendingLyftControl == LyftControl.LYFT_CONTROL_GO_ONLINE && isAnyOnRide()) ||
                (pendingLyftControl == LyftControl.LYFT_CONTROL_GO_OFFLINE && getLyftDriveStatus() == DriveStatus.DriveStatus_OFFLINE) ||
                (pendingLyftControl == LyftControl.LYFT_CONTROL_GO_ONLINE && getLyftDriveStatus() == DriveStatus.DriveStatus_ONLINE)
            ) { return; }

            if (!launchApp("LYFT")) { return; }
            playNotificationTone();

            lyftControl = pendingLyftControl;
            if (lyftControl == LyftControl.LYFT_CONTROL_GO_OFFLINE) {
                String message = "Attempting to take\nLyft Offline now.\nPLEASE WAIT..."; // TODO: externalize message so that it can be translated
                showMessage(Toast.LENGTH_LONG, message);
            } else if (lyftControl == LyftControl.LYFT_CONTROL_GO_ONLINE) {
                String message = "Attempting to take\nLyft Online now.\nPLEASE WAIT..."; // TODO: externalize message so that it can be translated
                showMessage(Toast.LENGTH_LONG, message);
            }
            lyftHandler.postDelayed(lyftResetRunnable, 20000);

        }
    };
    private static Runnable lyftResetRunnable = new Runnable() {
        @Override
        public void run() {
            lyftControl = LyftControl.LYFT_CONTROL_NO_ACTION_TO_TAKE;
            lyftHandler.removeCallbacksAndMessages(null);

        }
    };
    private static boolean lyftSwitchOnDone = false;
    private static boolean lyftSwitchOffDone = false;


    /**---------------------------------------------------------------------------------------------------------------------------------------------------
     * For notifications
     *----------------------------------------------------------------------------------------------------------------------------------------------------*/

    private String appName;
    private static int notifyRepeatCount = 0;
    private static int notifyTick = 0;
    /**
     * The chain runs every 5.5 s. Tone and toast fire on ticks 0, 10 and 20, and ticks in between
     * only refresh the overlay, so three alerts come about 55 s apart and then the chain stops.
     */
    Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            // Only one chain may be pending on mainHandler, so any earlier post is removed before
            // this run decides whether to post again.
            mainHandler.removeCallbacksAndMessages(null);
            if (notifyTick == 0) { notifyRepeatCount = 0; }
            String line = "";
            int onRideCount = 0;
            int onlineCount = 0;
            int offlineCount = 0;
            for (int ix = 0; ix < 2; ++ix) {
                if (driveStatuses[ix].status == DriveStatus.DriveStatus_ONRIDE) { ++onRideCount; }
                if (driveStatuses[ix].status == DriveStatus.DriveStatus_ONLINE) { ++onlineCount; }
                if (driveStatuses[ix].status == DriveStatus.DriveStatus_OFFLINE) { ++offlineCount; }
            }
            boolean onlineDuringRide = false;
            boolean offlineWithoutRide = false;
            // One app on a ride while another is online: the online apps are listed and shown on a
            // red background.
            if (onRideCount > 0 && onlineCount > 0) {
                for (int ix = 0; ix < 2; ++ix) {
                    if (driveStatuses[ix].status == DriveStatus.DriveStatus_ONLINE) {
                        if (!line.equals("")) { line = line + "\n"; }
                        line = line + apps[ix].displayName + " is\n" + getStatusLabel(driveStatuses[ix].status, 1);
                        onlineDuringRide = true;
                    }
                }
            } else if (onRideCount == 0 && offlineCount > 0) {
                for (int ix = 0; ix < 2; ++ix) {
                    if (driveStatuses[ix].status == DriveStatus.DriveStatus_OFFLINE) {
                        if (!line.equals("")) { line = line + "\n"; }
                        line = line + apps[ix].displayName + " is\n" + getStatusLabel(driveStatuses[ix].status, 1);
                        offlineWithoutRide = true;
                    }
                }
            }
            if (notifyTick != 0 || onlineDuringRide || offlineWithoutRide) {

                // A chain already running stops as soon as neither condition holds, and both
                // counters are reset so the next chain starts fresh.
                if (!onlineDuringRide && !offlineWithoutRide) {
                    notifyTick = 0;
                    notifyRepeatCount = 0;
                    return;
                }

                if (notifyTick % 10 == 0) {
                    playNotificationTone();
                    if (onlineDuringRide) {
                        showStatusToast(Toast.LENGTH_LONG, line, Color.parseColor("#BFB71C1C"));
                    } else {
                        showStatusToast(Toast.LENGTH_LONG, line, Color.parseColor("#BF0D47A1"));
                    }
                    ++notifyRepeatCount;
                    if (notifyRepeatCount >= 3) {
                        notifyTick = 0;
                        notifyRepeatCount = 0;
                        return;
                    }
                } else {
                    updateStatusOverlay(true);
                }

                // The next run is posted before the tick is incremented, so tick 0 is always the
                // first alert of a chain.
                mainHandler.postDelayed(this, 5500);
                ++notifyTick;

            }
        }
    };


    /**---------------------------------------------------------------------------------------------------------------------------------------------------
     * For displaying the status toast
     *----------------------------------------------------------------------------------------------------------------------------------------------------*/

    private static DriveStatusSnapshot statusSnapshot = new DriveStatusSnapshot();

    private static View toastView = null;
    private static TextView toastText1 = null;
    private static TextView toastText2 = null;
    private static LinearLayout toastLayout1 = null;
    private static LinearLayout toastLayout2 = null;
    private static Toast toast = null;

    /*---------------------------------------------------------------------------------------------------------------------------------------------------
     *
     * Service entry points
     *
     *---------------------------------------------------------------------------------------------------------------------------------------------------*/

    // The 10-minute app refresh, and the overlay loop with its update reminder. A new connection
    // replaces the loops of the one before it, and onDestroy stops the overlay loop.
    private final Handler refresh = new Handler();
    private final Handler overlayHandler = new Handler();

    @Override
    public void onCreate() {
        appVersion = AppInitializer.getMinVersion();
        super.onCreate();
        // Static helpers such as launchApp and showToastView use this context, so they rely on
        // onCreate having run.
        appContext = getBaseContext();
        appName = getResources().getString(R.string.app_name);
        loadSettings(appContext);
    }

    @Override
    public void onDestroy() {
        overlayHandler.removeCallbacksAndMessages(null);
        serviceRunning = false;
        serviceDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {}

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        serviceRunning = true;

        // This must run before events arrive, because event handling indexes appInfos.
        refreshAppInfos(true);

        refresh.removeCallbacksAndMessages(null);
        refresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After destroy, the refresh chain stops here. The flag is reset so that a later
                // connection's chain is not stopped by it.
                if (serviceDestroyed) {
                    serviceDestroyed = false;
                    return;
                }
                refreshAppInfos(false);
                refresh.postDelayed(this, 10 * 60 * 1000 );
            }
        }, 10 * 60 * 1000 );

        overlayHandler.removeCallbacksAndMessages(null);
        overlayHandler.postDelayed( new Runnable() {
            @Override
            public void run() {

                // Past the cutoff date the reminder is shown and this loop ends without posting
                // itself again.
                if (QRADApplication.isPastCutoffDate()) {
                    showUpdateReminder();
                    return;
                }
                QRADApplication.SubscriptionState testState = QRADApplication.getSubscriptionState();
                boolean subscriptionActive =
                        (testState == QRADApplication.SubscriptionState.USS_TRIAL_IS_ACTIVE ||
                         testState == QRADApplication.SubscriptionState.USS_PAID_SUBSCRIPTION_IS_ACTIVE);
                // Any stored value other than the string "false" enables the overlay. The key must
                // be present, because toString() on a missing value throws.
                boolean overlayEnabled = !RASService.settings.get("pk_Mini_Status_Show").toString().equals("false");
                if (subscriptionActive && overlayEnabled) {
                    updateStatusOverlay(true);
                }
                // 5.5 s matches the notify interval, so overlay refreshes and alert ticks keep the
                // same pace.
                overlayHandler.postDelayed( this, 5500);
            }
        }, 2000);

    }

    /*---------------------------------------------------------------------------------------------------------------------------------------------------
     *
     * Main Dispatch
     *
     *---------------------------------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {

        String eventPackageName = event.getPackageName().toString();

        for (int ix = 0; ix < 2; ++ix) {
            // Event handling depends on appInfos being filled in onServiceConnected, and relies on
            // index 0 and index 1 keeping the apps[] order.
            if (eventPackageName.equals(appInfos.get(ix).packageName)) {
                int versionCode = appInfos.get(ix).versionCode;
                if (ix == 0) {
                    // Version codes below 1190 go through the switch-based handler. Newer versions
                    // are read from on-screen labels.
                    if (versionCode < 1190) {
                        handleLegacyUberEvent(ix, event); // KEEP for older versions of UBER App
                    } else {
                        handleUberWindowEvent(ix, event);
                    }
                } else if (ix == 1) {
                    handleLyftEvent(ix, event);
                }
            }
        }

    }

    /**
     * For notification events the parcelable data is the Notification. If it is absent, nothing is
     * changed.
     */
    private void handleNotification(int ix, AccessibilityEvent event) {

        DriveStatus previousStatus = driveStatuses[ix].status;
        Notification notification = (Notification) event.getParcelableData();
        if (notification == null) { return; }

        String msg = "";
        String subTitle = notification.extras.getString("android.title");
        if (subTitle != null) { msg = msg + subTitle; }
        String subText = notification.extras.getString("android.text");
        if (subText != null) { msg = msg + " " + subText; }
        msg = msg.toLowerCase();

        // An "active mode" notification only raises UNKNOWN or OFFLINE to ONLINE, so it never
        // overrides ONRIDE.
        if (msg.contains("mode") && msg.contains("active")) {
            if (previousStatus == DriveStatus.DriveStatus_UNKNOWN || previousStatus == DriveStatus.DriveStatus_OFFLINE) {
                setDriveStatus(ix, DriveStatus.DriveStatus_ONLINE);
            }
        }
        // A sign-out notification sets OFFLINE from any status, including ONRIDE.
        if (msg.contains("signed you out") && (msg.contains("mode"))) {
            setDriveStatus(ix, DriveStatus.DriveStatus_OFFLINE);
        }

    }

    private void handleLyftEvent(int ix, AccessibilityEvent event) {

        AccessibilityNodeInfo source = null;

        source = event.getSource();
        int eventType = event.getEventType();
        String eventClassName = event.getClassName().toString().toLowerCase();
        String text_only = event.getText().toString().toLowerCase();

        // The source is only recycled. Everything below works from the event fields or from
        // getRootInActiveWindow.
        if (source != null) {
            source.recycle();
        }

        DriveStatus originalStatus = driveStatuses[ix].status;

        if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            handleNotification(ix, event);
        }

        if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Any window change that is not the main activity sets OTHER, and every later event is
            // then ignored until the main activity returns.
            lyftActivity = (eventClassName.contains("driver") && eventClassName.contains("mainactivity") && text_only.contains("lyft")) ?
                    LyftActivity.LYFT_ACTIVITY_MAIN : LyftActivity.LYFT_ACTIVITY_OTHER;
        }

        if (lyftActivity != LyftActivity.LYFT_ACTIVITY_MAIN) { return; }
        applyLyftControl(ix);

        // Update state based on announcements of the Lyft app
        if (eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
            if ((text_only.contains("destination") && text_only.contains("set")) || (text_only.contains("drive") && text_only.contains("on"))) {
                setDriveStatus(ix, DriveStatus.DriveStatus_ONLINE);
                return;
            }
            if (text_only.contains("drive") && text_only.contains("off")) {
                setDriveStatus(ix, DriveStatus.DriveStatus_OFFLINE);
                return;
            }
            // A cancelled ride falls back to ONLINE only when no on/off switch is visible. If one
            // is found, syncSwitchState has already set the status from it.
            if (text_only.contains("ride") && text_only.contains("cancelled") && !syncSwitchState(ix)) {
                setDriveStatus(ix, DriveStatus.DriveStatus_ONLINE);
                return;
            }
        }

        if (originalStatus == DriveStatus.DriveStatus_ONRIDE) {
            // ONRIDE is left only through the switch state, and only 3 s after the last accept
            // click while the earnings label is visible.
            if ((System.currentTimeMillis() > lyftLastEventTime + 3000) && (isEarningsScreen())) { syncSwitchState(ix); }
            return;
        }

        // A visible ride screen takes priority over the switch state for any status except
        // NOT_INSTALLED.
        if (originalStatus == DriveStatus.DriveStatus_UNKNOWN || originalStatus == DriveStatus.DriveStatus_OFFLINE || originalStatus == DriveStatus.DriveStatus_ONLINE) {
            // A visible ride screen means a ride is in progress
            if (isLyftRideScreen()) {
                setDriveStatus(ix, DriveStatus.DriveStatus_ONRIDE);
                return;
            }
        }

        syncSwitchState(ix);

        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED && eventClassName.contains("widget") && eventClassName.contains("layout")) {
            if (text_only.contains("to accept")) {
                setDriveStatus(ix, DriveStatus.DriveStatus_ONRIDE);
            }
            // This timestamp starts the 3 s hold before a ride can end through the switch state.
            lyftLastEventTime = System.currentTimeMillis();
        }

    }

    private void handleLegacyUberEvent(int ix, AccessibilityEvent event) {

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            return;
        }

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            return;
        }

        int eventType = event.getEventType();
        String eventClassName = event.getClassName().toString().toLowerCase();
        String text_only = event.getText().toString().toLowerCase();

        DriveStatus originalStatus = driveStatuses[ix].status;

        // Notification events always return here, so they never reach the window-based logic.
        // Online is set only from UNKNOWN or OFFLINE, and offline from any other tracked status.
        if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            if (text_only.contains("you a") && text_only.contains(" online")
                    && (originalStatus == DriveStatus.DriveStatus_UNKNOWN || originalStatus == DriveStatus.DriveStatus_OFFLINE)) {
                setDriveStatus(ix, DriveStatus.DriveStatus_ONLINE);
            }
            if (text_only.contains("you a") && text_only.contains(" offline")
                    && (originalStatus == DriveStatus.DriveStatus_UNKNOWN || originalStatus == DriveStatus.DriveStatus_ONLINE || originalStatus == DriveStatus.DriveStatus_ONRIDE)) {
                setDriveStatus(ix, DriveStatus.DriveStatus_OFFLINE);
            }
            return;
        }

        if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            uberActivity = (eventClassName.contains("feature") && eventClassName.contains("mainactivity") && text_only.contains("uber")) ?
                    UberActivity.UBER_ACTIVITY_MAIN : UberActivity.UBER_ACTIVITY_OTHER;
        }

        if (uberActivity != UberActivity.UBER_ACTIVITY_MAIN) { // Not in the Uber main activity, nothing more to do
            return;
        }

        // The pending control is applied before this event's status is read, so it sees the status
        // from before this event.
        toggleUberSwitch(ix);

        if (originalStatus == DriveStatus.DriveStatus_ONRIDE) {
            // Waits 3 s after the last accept click before checking, since the earnings screen is
            // still being drawn.
            if ((System.currentTimeMillis() <= (lastUberEventTime + 3000))) { return; } // Let the Earnings screen finish drawing first
            if (!isEarningsScreen()) { return; }
            syncSwitchState(ix);                                 // On the Earnings screen, sync the status with the switch state
            return;
        }

        // From UNKNOWN the switch is checked first, and only if no switch is found does a ride
        // screen set ONRIDE.
        if (originalStatus == DriveStatus.DriveStatus_UNKNOWN) {
            boolean switchFound = syncSwitchState(ix);
            if (!switchFound) {
                boolean rideScreen = isUberRideScreen();
                if (rideScreen) {
                    setDriveStatus(ix, DriveStatus.DriveStatus_ONRIDE);
                }
            }
        }

        if (syncSwitchState(ix)) { return; }

        if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            syncSwitchState(ix);
            return;
        }

        if (eventClassName.contains("widget") && eventClassName.contains("switch")) {
            syncSwitchState(ix);
            return;
        }

        // A click on a layout whose text contains "to accept" marks a ride start and sets the time
        // used by the 3 s hold.
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED && eventClassName.contains("widget") && eventClassName.contains("layout")) {
            if (text_only.contains("to accept")) {
                setDriveStatus(ix, DriveStatus.DriveStatus_ONRIDE);
            }
            lastUberEventTime = System.currentTimeMillis();
            return;
        }

    }

    private void handleUberWindowEvent(int ix, AccessibilityEvent event) {

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            return;
        }

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            return;
        }

        int eventType = event.getEventType();
        String eventClassName = event.getClassName().toString().toLowerCase();
        String text_only = event.getText().toString().toLowerCase();

        if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            uberActivity = (eventClassName.contains("core") && eventClassName.contains("carbonactivity") && text_only.contains("uber driver")) ?
                    UberActivity.UBER_ACTIVITY_MAIN : UberActivity.UBER_ACTIVITY_OTHER;
        }

        // The control is applied before this event updates the status, so its OFFLINE/ONLINE
        // precondition is checked against the status from the previous event.
        if (uberActivity == UberActivity.UBER_ACTIVITY_MAIN) { applyUberControl(ix); }

        // Status is read from the active window's whole tree, not from the event's source node, so
        // events from any child view refresh the whole screen state.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) { return; }

        AccessibilityNodeInfo youreOfflineItem     = findNodeByText(0, 0, root, "widget", "textview", "", "you're offline", "UNUSED_PARAMETER", "UNUSED_PARAMETER");
        AccessibilityNodeInfo youreOnlineItem      = findNodeByText(0, 0, root, "widget", "textview", "", "you're online", "finding trips", "UNUSED_PARAMETER");
        AccessibilityNodeInfo youreOnlineItem2     = findNodeByText(0, 0, root, "widget", "textview", "", "go", "UNUSED_PARAMETER", "UNUSED_PARAMETER");

        DriveStatus newStatus = null;

        // The screen counts as offline when the offline label appears without the exact online
        // label, or when a leaf reading exactly "go" is visible. It counts as online only when the
        // online label appears and the offline label does not.
        if ((youreOfflineItem != null && youreOnlineItem == null) ||
            (youreOfflineItem != null && youreOnlineItem2 != null) ||
            (youreOnlineItem == null && youreOnlineItem2 != null)
        ) {
            newStatus = DriveStatus.DriveStatus_OFFLINE;
        } else if ((youreOfflineItem == null && youreOnlineItem != null)) {
            newStatus = DriveStatus.DriveStatus_ONLINE;
        } else {
            // These texts are matched as substrings because ride labels carry extra words. The
            // stop labels are searched only when no pick-up or drop-off label was found.
            AccessibilityNodeInfo pickingUpText  = findNodeByText(1, 0, root, "widget", "textview", "", "picking up", "dropping off", "en route");
            AccessibilityNodeInfo firstStopText  = pickingUpText != null ? null : findNodeByText(1, 0, root, "widget", "textview", "", "first stop", "second stop", "last stop");
            if (pickingUpText != null || firstStopText != null) {
                newStatus = DriveStatus.DriveStatus_ONRIDE;
            } else {
                AccessibilityNodeInfo labelText      = findNodeByText(0, 0, root, "widget", "textview", "", "destination set", " ahead", "in queue");
                if (labelText != null) {
                    newStatus = DriveStatus.DriveStatus_ONLINE;
                } else {
                    labelText = findNodeByText(0, 0, root, "widget", "textview", "", "open to", "preferences on", "UNUSED_PARAMETER");
                    if (labelText != null) {
                        newStatus = DriveStatus.DriveStatus_ONLINE;
                    } else {
                        // None of the known labels is on screen, so the stored status is left
                        // unchanged rather than being guessed.
                        return;
                    }
                }
            }
        }

        setDriveStatus(ix, newStatus);

    }

    private void showUpdateReminder() {
        // Shown three times, 30 seconds apart
        final Handler handler = overlayHandler;
        // The first reminder waits 10 s, so the three reminders appear at about 10, 40 and 70 s.
        handler.postDelayed(new Runnable() {
            int reminderCount = 0;
            @Override
            public void run() {
                String message = "\n" + "\n" + "QRAD: Please update the QRAD app from the Play store - this version is out-of-date and will not work." + "\n" + "\n"; // TODO: internationalize
                RASService.showMessage(Toast.LENGTH_LONG, message);
                ++reminderCount;
                if (reminderCount < 3) { handler.postDelayed(this,30000); }
            }
        }, 10000);
     }

    public static void loadSettings(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        // Reloading settings cancels any pending notify chain, so alerts never keep running under
        // the old action or delay.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private static void showMessage(int duration, String message) {
        int backgroundColor = Color.parseColor("#BF0D47A1");
        showToastView(true, duration, message, backgroundColor, "", Color.TRANSPARENT, Gravity.START | Gravity.CENTER_VERTICAL, 0, 0, 4, 4);
    }

    private void showStatusToast(int duration, String message, int backgroundColor) {
        showToastView(true, duration, message, backgroundColor, "", Color.TRANSPARENT, Gravity.START | Gravity.CENTER_VERTICAL, 0, 0, 4, 4);
    }

    /**
     * Code 0 gives three-character labels, code 1 gives full names, and any other code gives an
     * empty string.
     */
    private String getStatusLabel(DriveStatus status, int lengthCode) {
        if (lengthCode == 0) {
            if      (status == DriveStatus.DriveStatus_NOT_INSTALLED)   { return "NIN"; }
            else if (status == DriveStatus.DriveStatus_UNKNOWN)         { return "   "; }
            else if (status == DriveStatus.DriveStatus_OFFLINE)         { return "OFF"; }
            else if (status == DriveStatus.DriveStatus_ONLINE)          { return "ONL"; }
            else if (status == DriveStatus.DriveStatus_ONRIDE)          { return "RID"; }
            else return "???";
        } else if (lengthCode == 1) {
            if      (status == DriveStatus.DriveStatus_NOT_INSTALLED)   { return "NOT_INSTALLED"; }
            else if (status == DriveStatus.DriveStatus_UNKNOWN)         { return "UNKNOWN"; }
            else if (status == DriveStatus.DriveStatus_OFFLINE)         { return "OFFLINE"; }
            else if (status == DriveStatus.DriveStatus_ONLINE)          { return "ONLINE"; }
            else if (status == DriveStatus.DriveStatus_ONRIDE)          { return "ON_RIDE"; }
            else return "??????";
        } else return "";
    }

    private ArrayList<AppInitializer.AppInfo> loadAppInfos(boolean verbose, boolean popups) {

        // The list always holds exactly two entries in apps[] order, even for apps that are not
        // installed, so callers may index 0 and 1 freely.
        ArrayList<AppInitializer.AppInfo> appInfos = new ArrayList<>(2);

        for (int ix = 0; ix < 2; ++ix) {
            AppInitializer.AppInfo appInfo = AppInitializer.lookup(apps[ix].packageNames);
            appInfos.add(appInfo);
            if (appInfo.state != AppInitializer.InstallState.APP_INSTALLED) {
                if (appInfo.state == AppInitializer.InstallState.APP_NOT_INSTALLED) {
                    if (popups) { MessageRelay.showMessage("Alert: '" + apps[ix].displayName + "' app is not installed on this device."); }
                } else {
                    // An install state that is neither installed nor not installed is reported
                    // with the package name in Base64.
                    String encoded = Base64.encodeToString(appInfo.packageName.getBytes(), Base64.DEFAULT);
                    if (popups) { MessageRelay.showMessage("Internal Error 3224:\n" + encoded + "\nKindly send a picture of this error to the app developer(s)"); }
                }
            }
        }
        return appInfos;
    }

    private void refreshAppInfos(boolean firstTime) {
        // Popups about missing apps appear only on the first load. Later refreshes are silent.
        if (appInfos == null) {
            appInfos = loadAppInfos(true, true);
        } else {
            appInfos = loadAppInfos(false, false);
        }
        // Determine status of package on change
        for (int ix = 0; ix < 2; ++ix) {
            DriveStatus currentStatus = driveStatuses[ix].status;
            if (appInfos.get(ix).state == AppInitializer.InstallState.APP_NOT_INSTALLED) {
                if (currentStatus != DriveStatus.DriveStatus_NOT_INSTALLED) {
                    driveStatuses[ix].status = DriveStatus.DriveStatus_NOT_INSTALLED;
                }
            } else if (appInfos.get(ix).state == AppInitializer.InstallState.APP_INSTALLED) {
                if (currentStatus == DriveStatus.DriveStatus_NOT_INSTALLED) {
                    driveStatuses[ix].status = DriveStatus.DriveStatus_UNKNOWN;
                }
            }
        }
        updateServicePackages(firstTime);
    }

    private void updateServicePackages(boolean firstTime) {
        // No service info is available until the service is connected, and then the filter is left
        // as it is.
        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo == null) { return; }
        String[] xmlPackageNames = serviceInfo.packageNames;
        ArrayList<String> compiledNames = new ArrayList<>();
        for (int ix = 0; ix < 2; ++ix) {
            if (appInfos.get(ix).state == AppInitializer.InstallState.APP_INSTALLED) {
                compiledNames.add(appInfos.get(ix).packageName);
            }
        }
        // With no supported app installed, a single empty package name is used
        if (compiledNames.size() == 0) {
            // A null packageNames list would make the platform deliver events from every package,
            // so a placeholder entry keeps the filter narrowed to nothing real.
            compiledNames.add("");
        }
        String[] newPackageNames = compiledNames.toArray(new String[compiledNames.size()]);
        boolean sameNamesAsService = false;
        // setServiceInfo is called only when the list differs in length or in any position, so the
        // 10-minute refresh does not reset the service each time. The same names in a different
        // order count as a change.
        if (xmlPackageNames == null || xmlPackageNames.length != newPackageNames.length) {
            if (newPackageNames != null) {
                serviceInfo.packageNames = newPackageNames;
                setServiceInfo(serviceInfo);
            }
        } else {
            sameNamesAsService = true;
            for (int ix = 0; ix < xmlPackageNames.length; ++ix) {
                if (!newPackageNames[ix].equals(xmlPackageNames[ix])) { sameNamesAsService = false; }
            }
            if (!sameNamesAsService) {
                serviceInfo.packageNames = newPackageNames;
                setServiceInfo(serviceInfo);
            }
        }
    }

    private static boolean launchApp(String appDisplayName) {
        try {
            String packageName = null;
            for (int ix = 0; ix < 2; ++ix) {
                // The name must equal an AppConfig displayName exactly. With no match packageName
                // stays null, and any failure returns false, so the caller can give up.
                if (apps[ix].displayName.equals(appDisplayName)) {
                    packageName = appInfos.get(ix).packageName;
                }
            }
            Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
            appContext.startActivity(launchIntent);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private static void showToastView(boolean cancelFirst, int duration, String message1, int backgroundColor1, String message2, int backgroundColor2, int gravity, int xOffset, int yOffset, int verticalPadding, int horizontalPadding) {

        if (toastView == null) {
            toastView = ((LayoutInflater) appContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drive_status_toast, null);
            if (toastView != null) {
                toastText1 = toastView.findViewById(R.id.textView1);
                toastText2 = toastView.findViewById(R.id.textView2);
                toastLayout1 = toastView.findViewById(R.id.textView1Layout);
                toastLayout2 = toastView.findViewById(R.id.textView2Layout);
            }
        }
        // With cancelFirst true the current toast is replaced. With false, used by the overlay,
        // nothing is shown while the current toast's view is still on screen, so the overlay never
        // cuts a message short.
        if (toast != null) {
            if (cancelFirst) {
                toast.cancel();
                SystemClock.sleep(10);
                toast = null;
            } else {
                boolean isShowing = false;
                try {
                    View tv = toast.getView();
                    isShowing = tv.isShown();
                } catch(Exception ignored) {}
                if (isShowing) { return; }
            }
        }
        if (appContext == null) { return; }
        // The toast is created and shown on the main looper, so callers on other threads can use
        // this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The corner radius is the sum of the two paddings, so 4 and 4 give a radius
                    // of 8.
                    int cornerRadius = horizontalPadding + verticalPadding;
                    Toast newToast = new Toast(appContext);
                    // Every toast reuses the single inflated view, so its texts and background
                    // colors are overwritten on each show.
                    newToast.setView(toastView);
                    if (toastText1 != null) {
                        toastText1.setText(message1);
                        toastText1.setTextColor(Color.WHITE);
                        toastText1.setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                        if (toastLayout1 != null) { tintDrawable(toastLayout1.getBackground(), backgroundColor1, cornerRadius); }
                    }
                    if (toastText2 != null) {
                        toastText2.setText(message2);
                        toastText2.setTextColor(Color.WHITE);
                        toastText2.setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                        if (toastLayout2 != null) { tintDrawable(toastLayout2.getBackground(), backgroundColor2, cornerRadius); }
                    }
                    newToast.setDuration(duration);
                    newToast.setGravity(gravity, xOffset, yOffset);
                    newToast.show();
                    // The reference is updated only after show() succeeds. Any exception is
                    // swallowed and leaves the previous toast in place.
                    toast = newToast;

                } catch (Exception ex) {
                }
            }
        });
    }


    private static void tintDrawable(Drawable drawable, int color, int cornerRadius) {
        if (drawable == null) { return; }
        // Only these three drawable types are recolored, and the corner radius applies only to
        // GradientDrawable. Other backgrounds stay as they are.
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable)drawable).getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable)drawable).setColor(color);
            ((GradientDrawable)drawable).setCornerRadius(cornerRadius);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable)drawable).setColor(color);
        }
    }

    /**
     * Returns the same shared instance each time and overwrites it in place, so a caller that
     * needs stable values must copy them.
     */
    public static DriveStatusSnapshot getStatusSnapshot() {
        for (int ix = 0; ix < 2; ++ix) {
            statusSnapshot.appNames[ix] = apps[ix].displayName;
            statusSnapshot.statuses[ix] = driveStatuses[ix].status;
        }
        return statusSnapshot;
    }

    public static String[] getAppVersions() {
        String[] appVersions = new String[2];
        for (int ix = 0; ix < 2; ++ix) {
            // Needs appInfos to be loaded first.
            appVersions[ix] = apps[ix].displayName + " App Ver: " + appInfos.get(ix).versionName + "(" + appInfos.get(ix).versionCode + ")";
        }
        return appVersions;
    }

    public static boolean isServiceRunning(){
        return serviceRunning;
    }

    public static void playNotificationTone() {
        // The volume setting must parse as an int and the tone type key must be present.
        AlertHelper.playRingtone(
                settings.get("pk_NotificationToneType").toString(),
                Integer.parseInt(settings.get("pk_NotificationToneVolume").toString())
        );
    }


    /***---------------------------------------------------------------------------------------------------------------------------------------------------
     * Perform Actions
     ----------------------------------------------------------------------------------------------------------------------------------------------------*/

    private int toggleUberSwitch(int ix) {

        if (uberControl == UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE) { return 0; }

        DriveStatus originalStatus = driveStatuses[ix].status;
        // A control only acts when the stored status is the opposite of its target, and an app on
        // a ride is never switched.
        if (uberControl == UberControl.UBER_CONTROL_GO_ONLINE && originalStatus != DriveStatus.DriveStatus_OFFLINE) { return 0; }
        if (uberControl == UberControl.UBER_CONTROL_GO_OFFLINE && originalStatus != DriveStatus.DriveStatus_ONLINE) { return 0; }

        // Return codes: 0 means nothing to do or no state change needed, -9 means no active
        // window, -10 means the on/off switch was not found, and 1 means a click was scheduled.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) { return -9; }
        final AccessibilityNodeInfo switchItem = findNodeByText(0,0, root, "widget", "switch", "", "on", "off", "UNUSED_PARAMETER");
        if (switchItem == null) { return -10; }
        if (switchItem.getText() == null) { return -10; }
        String state = switchItem.getText().toString().toLowerCase();

        if (uberControl == UberControl.UBER_CONTROL_GO_ONLINE && state.equals("off")) {
            // The control is cleared as soon as a click is scheduled, so later events cannot
            // schedule a second click. Clearing the handler also drops the 20 s reset.
            uberControl = UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE;
            uberHandler.removeCallbacksAndMessages(null);
            Runnable uberSwitchControlRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean result = switchItem.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        if (result) { uberSwitchOnDone = true; }
                    } catch (Exception ignored) {}
                }
            };
            // The click waits 2 s after detection. It reuses the node found now, so the switch
            // must still be the same view when it fires.
            uberHandler.postDelayed(uberSwitchControlRunnable, 2000);
        } else if (uberControl == UberControl.UBER_CONTROL_GO_OFFLINE && state.equals("on")) {
            uberControl = UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE;
            uberHandler.removeCallbacksAndMessages(null);
            Runnable uberSwitchControlRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean result = switchItem.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        if (result) { uberSwitchOffDone = true; }
                    } catch (Exception ignored) {}
                }
            };
            uberHandler.postDelayed(uberSwitchControlRunnable, 2000);
        } else { return 0; }

        return 1;
    }

    private int applyUberControl(int ix) {

        if (uberControl == UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE) { return 0; }

        DriveStatus originalStatus = driveStatuses[ix].status;
        if (uberControl == UberControl.UBER_CONTROL_GO_ONLINE && originalStatus != DriveStatus.DriveStatus_OFFLINE) { return 0; }
        if (uberControl == UberControl.UBER_CONTROL_GO_OFFLINE && originalStatus != DriveStatus.DriveStatus_ONLINE) { return 0; }

        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) { return -9; }

        if (uberControl == UberControl.UBER_CONTROL_GO_ONLINE) {

            // Going online needs both the exact offline title and a leaf image button centered
            // near the bottom of the screen. If either is missing it returns -10 and waits for the
            // next event.
            AccessibilityNodeInfo titleBarLabel = findNodeByText(0,0, root, "widget", "textview", "", "you're offline", "UNUSED_PARAMETER", "UNUSED_PARAMETER");
            AccessibilityNodeInfo youreOfflineSwitchItem = findBottomButton(0, "imagebutton", root);
            if (titleBarLabel == null || youreOfflineSwitchItem == null) { return -10; }

            uberControl = UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE;
            uberHandler.removeCallbacksAndMessages(null);

            final AccessibilityNodeInfo finalSwitchItem = youreOfflineSwitchItem;
            Runnable uberSwitchControlRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean result = finalSwitchItem.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        if (result) { uberSwitchOnDone = true; }
                    } catch (Exception ignored) {}
                }
            };
            uberHandler.postDelayed(uberSwitchControlRunnable, 2000);

        } else if (uberControl == UberControl.UBER_CONTROL_GO_OFFLINE) {

            if (!uberManualStepPending) { // First pass: ask for manual action, tap the online label and swipe up from the bottom
                Runnable uberSwitchControlRunnable = new Runnable() {
                    @Override
                    public void run() {
                        for (int iy = 1; iy <= 4; ++iy) {
                            RASService.showMessage(Toast.LENGTH_LONG, "   MANUAL ACTION is required   \n"
                                                                + "   to go Offline on Uber.   \n"
                                                                + "   Press the back button when done.   ");
                        }
                    }
                };
                AccessibilityNodeInfo youreOnlineItem = findNodeByText(1, 0, root, "widget", "textview", "", "you're online", "finding trips", "destination set");
                if (youreOnlineItem == null) {
                    youreOnlineItem = findNodeByText(1, 0, root, "widget", "textview", "", " ahead", "in queue ", "preferences");
                }
                if (youreOnlineItem == null) {
                    youreOnlineItem = findNodeByText(1, 0, root, "widget", "textview", "", "few trips", "UNUSED_PARAMETER ", "UNUSED_PARAMETER");
                }
                // The tap is sent to the parent of the online label because the label leaf itself
                // is only used to find the row.
                AccessibilityNodeInfo labelItem = youreOnlineItem!=null ? youreOnlineItem.getParent() : null;
                if (labelItem != null) {
                    // Only a found label replaces the 20 s reset with the manual-action messages;
                    // without one the control waits for the next event or the reset.
                    uberHandler.removeCallbacksAndMessages(null);
                    uberHandler.postDelayed(uberSwitchControlRunnable, 2000);
                    // Blocks the calling thread for 500 ms before reading the bounds and tapping.
                    SystemClock.sleep(500);
                    Rect bounds = new Rect();
                    labelItem.getBoundsInScreen(bounds);
                    int tapX = (bounds.left + bounds.right) / 2;
                    // These center coordinates are passed in, but for index 0 performTapGesture
                    // replaces them with the bottom-center swipe.
                    int tapY = (bounds.top + bounds.bottom) / 2;
                    labelItem.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    // For index 0 the gesture ignores these coordinates and swipes up from the
                    // bottom center.
                    performTapGesture(0, tapX, tapY);
                    // After the tap and swipe the control is cleared, so the remaining step is
                    // left to the user, as the message asks.
                    uberManualStepPending = true;
                    uberManualStepDone = true;
                    uberControl = UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE;
                    return -10;
                } else {
                    return 0;
                }
            } else {
                if (uberTapDone == false) return -10;
                AccessibilityNodeInfo youreOnlineSwitchItem = findBottomButton(0, "imagebutton", root);
                if (youreOnlineSwitchItem == null) { return -10; }
                uberControl = UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE;
                uberHandler.removeCallbacksAndMessages(null);
                final AccessibilityNodeInfo finalSwitchItem = youreOnlineSwitchItem;
                Runnable uberSwitchControlRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean result = finalSwitchItem.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            if (result) { uberSwitchOnDone = true; }
                        } catch (Exception ignored) {}
                    }
                };
                uberHandler.postDelayed(uberSwitchControlRunnable, 2000);
            }

        } else { return 0; }

        return 1;
    }

    private int applyLyftControl(int ix) {

        if (lyftControl == LyftControl.LYFT_CONTROL_NO_ACTION_TO_TAKE) { return 0; }

        DriveStatus originalStatus = driveStatuses[ix].status;
        if (lyftControl == LyftControl.LYFT_CONTROL_GO_ONLINE && originalStatus != DriveStatus.DriveStatus_OFFLINE) { return 0; }
        if (lyftControl == LyftControl.LYFT_CONTROL_GO_OFFLINE && originalStatus != DriveStatus.DriveStatus_ONLINE) { return 0; }

        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) { return -9; }
        final AccessibilityNodeInfo switchItem = findNodeByText(0,0, root, "widget", "switch", "", "on", "off", "UNUSED_PARAMETER");
        if (switchItem == null) { return -10; }
        if (switchItem.getText() == null) { return -10; }
        // The switch is only clicked while the earnings label is visible. Otherwise it returns 0
        // and the control stays armed until the reset fires.
        if (!isEarningsScreen()) { return 0; }
        String state = switchItem.getText().toString().toLowerCase();

        Runnable lyftSwitchControlRunnable;
        if (lyftControl == LyftControl.LYFT_CONTROL_GO_ONLINE && state.equals("off")) {
            lyftControl = LyftControl.LYFT_CONTROL_NO_ACTION_TO_TAKE;
            lyftHandler.removeCallbacksAndMessages(null);
            lyftSwitchControlRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean result = switchItem.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        if (result) { lyftSwitchOnDone = true; }
                    } catch (Exception ignored) {}
                }
            };
        } else if (lyftControl == LyftControl.LYFT_CONTROL_GO_OFFLINE && state.equals("on")) {
            lyftControl = LyftControl.LYFT_CONTROL_NO_ACTION_TO_TAKE;
            lyftHandler.removeCallbacksAndMessages(null);
            lyftSwitchControlRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean result = switchItem.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        if (result) { lyftSwitchOffDone = true; }
                    } catch (Exception ignored) {}
                }
            };
        } else { return 0; }

        lyftHandler.postDelayed(lyftSwitchControlRunnable, 2000);
        return 1;
    }

    private boolean performTapGesture(int ix, float tapX, float tapY) {

        // Gesture dispatch needs API 24 (N) or later. On older devices no gesture is sent and
        // false is returned.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) { return false; }

        int startDelay = 500;
        int strokeDuration = 300;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        float screenHeight = dm.heightPixels;

        if (ix == 0) {
            // Example on a 1080x1920 screen: the stroke starts at (540, 1915), ends at (0.5, 0.5),
            // begins after 500 ms and lasts 300 ms.
            tapX = screenWidth / 2;
            tapY = screenHeight - 5;
        } else {
            tapX = 0;
            tapY = 0;
        }

        float startX = tapX;
        float startY = tapY;
        float endX = tapX;
        float endY = tapY;
        if (ix == 0) {
            startX = screenWidth / 2;
            startY = screenHeight - 5;
            endX = 0.5f;
            endY = 0.5f;
        }
        GestureDescription.Builder builder = new GestureDescription.Builder();
        Path p = new Path(); p.moveTo(startX, startY); p.lineTo(endX, endY);
        builder.addStroke(new GestureDescription.StrokeDescription(p,startDelay,strokeDuration));

        dispatchGesture(builder.build(), new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                uberTapDone = true;
                super.onCompleted(gestureDescription);
            }
        }, null);

        // True only means the gesture was dispatched. uberTapDone is set later, once the platform
        // reports completion.
        return true;
    }

    private boolean isUberRideScreen() {
        boolean result = false;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) { return result; }
        // Text matches are substrings, and the root node is recycled once the search is done.
        AccessibilityNodeInfo labelItem = findNodeByText(1, 0, root, "widget", "textview", "", "pickup", "stop", "dropoff");
        if (labelItem != null) { result = true; }
        root.recycle();
        return result;
    }

    private boolean isEarningsScreen() {
        boolean result = false;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) { return result; }
        // The empty second class part accepts any widget class that holds the earnings text.
        AccessibilityNodeInfo labelItem = findNodeByText(1, 0, root, "widget", "", "", "earnings", "UNUSED_PARAMETER", "UNUSED_PARAMETER");
        if (labelItem != null) { result = true; }
        root.recycle();
        return result;
    }

    private boolean isLyftRideScreen() {
        boolean result = false;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) { return result; }
        // The trailing spaces in "pick up " and "drop-off " require a following character, so text
        // that ends with these words does not match.
        AccessibilityNodeInfo labelItem = findNodeByText(1, 0, root, "widget", "textview", "", "to arrive", "pick up ", "drop-off ");
        if (labelItem != null) { result = true; }
        root.recycle();
        return result;
    }


    /**
     * Depth-first search for a leaf node whose class name contains all three parts and whose text
     * equals (typeMatch 0) or contains (typeMatch 1) one of the three texts.
     */
    private AccessibilityNodeInfo findNodeByText(int typeMatch, int depth, AccessibilityNodeInfo item, String mustInclude1, String mustInclude2, String mustInclude3, String text1, String text2, String text3) {

        if (item == null) { return null; }
        if (item.getClassName() == null) { return  null; }

        String itemClassName = (item.getClassName()).toString().toLowerCase();
        String itemText = "";
        if (item.getText() != null) {
            itemText = item.getText().toString().toLowerCase();
        }

        int itemChildCount = item.getChildCount();
        // Only leaves (child count 0) can match, so a container whose own text matches is never
        // returned. An empty mustInclude part matches any class name.
        if (itemChildCount == 0 &&
            itemClassName.contains(mustInclude1) && itemClassName.contains(mustInclude2) && itemClassName.contains(mustInclude3) && (
                (typeMatch == 0 && (itemText.equals(text1) || itemText.equals(text2) || itemText.equals(text3))) ||
                (typeMatch == 1 && (itemText.contains(text1) || itemText.contains(text2) || itemText.contains(text3)))
            )
        ) { return item; }
        if (itemChildCount == 0) { return null; }
        for (int ix = 0; ix < itemChildCount; ++ix) {
            // The search is depth-first and returns the first match in child order. The depth
            // value is only passed down and never compared.
            AccessibilityNodeInfo result = findNodeByText(typeMatch, depth + 1, item.getChild(ix), mustInclude1, mustInclude2, mustInclude3, text1, text2, text3);
            if (result != null) { return result; }
        }
        return null;
    }


    private AccessibilityNodeInfo findBottomButton(int depth, String mustInclude1, AccessibilityNodeInfo item) {

        if (item == null) { return null; }
        if (item.getClassName() == null) { return  null; }

        String itemClassName = (item.getClassName()).toString().toLowerCase();

        int itemChildCount = item.getChildCount();
        // A matching leaf outside the screen band returns null from this call, so the parent loop
        // goes on to its siblings instead of stopping.
        if (itemChildCount == 0 && itemClassName.contains(mustInclude1)) {
            boolean result = true;
            try {
                Rect bounds = new Rect();
                item.getBoundsInScreen(bounds);
                int centerX = (bounds.left + bounds.right) / 2;
                int centerY = (bounds.top + bounds.bottom) / 2;
                WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                int screenHeight = 0;
                int screenWidth = 0;
                // Example on a 1080x1920 display: center X must fall strictly between 432 and 648,
                // and center Y strictly between 1248 and 1900. Each bound is multiplied before
                // dividing so the integer math keeps its precision.
                display.getSize(size); screenWidth = size.x; screenHeight = size.y;
                if (!(centerX > (screenWidth * 40 / 100) && centerX < (screenWidth * 60 / 100) && centerY > (screenHeight * 65 / 100) && centerY < (screenHeight * 99 / 100))) { // button must be horizontally centered (40-60%) and in the lower part (65-99%) of the screen
                    result = false;
                }
            } catch (Exception ex) { result = false; }
            if (result) { return item; }
            return null;
        }

        if (itemChildCount == 0) { return null; }
        for (int ix = 0; ix < itemChildCount; ++ix) {
            AccessibilityNodeInfo result = findBottomButton(depth + 1, mustInclude1, item.getChild(ix));
            if (result != null) { return result; }
        }
        return null;
    }

    private void setDriveStatus(int ix, DriveStatus status) {

        DriveStatus originalStatus = driveStatuses[ix].status;
        driveStatuses[ix].status = status;

        // The new status is stored before any of the gates below, so tracking stays current even
        // when the cutoff date, subscription state or settings block every action.
        if (status == originalStatus) { return; }

        // -----------------------------------------------------------------------------------------------------------------------------------------------------
        // At this point the status has changed.
        // -----------------------------------------------------------------------------------------------------------------------------------------------------

        if (QRADApplication.isPastCutoffDate()) { return; }
        QRADApplication.SubscriptionState testState = QRADApplication.getSubscriptionState();
        boolean qualifiesForActions = (testState == QRADApplication.SubscriptionState.USS_TRIAL_IS_ACTIVE ||
                                       testState == QRADApplication.SubscriptionState.USS_PAID_SUBSCRIPTION_IS_ACTIVE);
        if (qualifiesForActions != true) { return; }

        // Only the string "false" disables background actions. The key must exist, because
        // toString() on null throws.
        boolean backgroundServicesEnabled = !RASService.settings.get("pk_BackgroundServicesEnabled").toString().equals("false");
        if (backgroundServicesEnabled != true) { return; }

        if (status == DriveStatus.DriveStatus_ONRIDE) {
            final String ACTION_US_NO_ACTION = "US.LV.RS.NO_ACTION";
            final String ACTION_US_NOTIFY_ONLY = "US.LV.RS.NOTIFY_ONLY";
            final String ACTION_US_AUTO_SW_OFF_OTHERS = "US.LV.RS.AUTO_TURN_OFF_OTHERS";
            String action = "";
            try {action = RASService.settings.get("pk_WhenRideStartsIfAnotherIsOnline_Action").toString(); } catch (Exception ex) { };
            // An empty or NO_ACTION ride-start setting returns here, so none of the later blocks
            // run for this change.
            if (action.isEmpty()) { return; }
            if (action.equals(ACTION_US_NO_ACTION)) { return; }
            int timeDelay = 0;
            // The delay is in seconds. A missing or non-numeric value leaves it at 0, which
            // schedules the action for the next loop pass.
            try { timeDelay = Integer.parseInt(RASService.settings.get("pk_RideStartActionTimeDelay").toString()); } catch (Exception ex) { }
            if (action.equals(ACTION_US_NOTIFY_ONLY)) {
                scheduleNotifyRepeat(timeDelay);
            } else if (action.equals(ACTION_US_AUTO_SW_OFF_OTHERS)) {
                for (int ix2 = 0; ix2 < 2; ++ix2) {
                    if (ix2 == ix) { continue; }                                                    // leave active app as is
                    // Every other app not already OFFLINE is scheduled, including UNKNOWN and
                    // NOT_INSTALLED ones. The scheduled runnable re-checks ride and drive status
                    // when it fires.
                    if (driveStatuses[ix2].status != DriveStatus.DriveStatus_OFFLINE) {
                        if (ix2 == 0) {
                            scheduleUberControl(UberControl.UBER_CONTROL_GO_OFFLINE, timeDelay);
                        }
                        if (ix2 == 1) {
                            scheduleLyftControl(LyftControl.LYFT_CONTROL_GO_OFFLINE, timeDelay);
                        }
                    }
                }
            }
        }

        if (originalStatus == DriveStatus.DriveStatus_ONRIDE) {
            final String ACTION_US_NO_ACTION = "US.LV.RE.NO_ACTION";
            final String ACTION_US_NOTIFY_ONLY = "US.LV.RE.NOTIFY_ONLY";
            final String ACTION_US_AUTO_SW_ON_OTHERS = "US.LV.RE.AUTO_TURN_ON_OTHERS";
            String action = "";
            try {action = RASService.settings.get("pk_WhenRideEndsIfAnotherIsOffline_Action").toString(); } catch (Exception ex) { }
            // An empty or NO_ACTION ride-end setting returns from the whole method, so a move from
            // ONRIDE to ONLINE or OFFLINE never reaches the Back-press blocks further down.
            if (action.isEmpty()) { return; }
            if (action.equals(ACTION_US_NO_ACTION)) { return; }
            int timeDelay = 0;
            try { timeDelay = Integer.parseInt(RASService.settings.get("pk_RideEndActionTimeDelay").toString()); } catch (Exception ex) { }
            if (action.equals(ACTION_US_NOTIFY_ONLY)) {
                scheduleNotifyRepeat(timeDelay);
            } else if (action.equals(ACTION_US_AUTO_SW_ON_OTHERS)) {
                for (int ix2 = 0; ix2 < 2; ++ix2) {
                    if (ix2 == ix) { continue; }
                    if (driveStatuses[ix2].status != DriveStatus.DriveStatus_ONLINE) {
                        if (ix2 == 0) {
                            scheduleUberControl(UberControl.UBER_CONTROL_GO_ONLINE, timeDelay);
                        }
                        if (ix2 == 1) {
                            scheduleLyftControl(LyftControl.LYFT_CONTROL_GO_ONLINE, timeDelay);
                        }
                    }
                }
            }
        }

        if (status != originalStatus && status == DriveStatus.DriveStatus_ONLINE) {

            /*-----------------------------------------------------------------------------------------------------------------------------------------------
            * Only act if this service toggled the app online
            *-----------------------------------------------------------------------------------------------------------------------------------------------*/

            boolean doSwitches = false;

            // Each done flag is consumed by the first matching transition, so Back is pressed at
            // most once per successful click made by this service.
            if (ix == 0 && uberSwitchOnDone) {
                doSwitches = true;
                uberSwitchOnDone = false;
            }
            if (ix == 1 && lyftSwitchOnDone) {
                doSwitches = true;
                lyftSwitchOnDone = false;
            }

            /*--------------------------------------------------------------------------------------------------------------------------------------------
             * Press Back after a short delay to leave the driver app
             *--------------------------------------------------------------------------------------------------------------------------------------------*/

            if (doSwitches) {
                // Back is pressed 5 s after the change for index 0 and 6 s after it for index 1.
                // Clearing the handler first also drops that app's pending 20 s reset runnable.
                int secondsToResetApp = ix==0 ? 5 : 6;
                Runnable switchApps = new Runnable() {
                    @Override
                    public void run() {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    }
                };
                if (ix == 0) {
                    uberHandler.removeCallbacksAndMessages(null);
                    uberHandler.postDelayed(switchApps, secondsToResetApp * 1000);
                }
                if (ix == 1) {
                    lyftHandler.removeCallbacksAndMessages(null);
                    lyftHandler.postDelayed(switchApps, secondsToResetApp * 1000);
                }
            }
        }

        if (status != originalStatus && status == DriveStatus.DriveStatus_OFFLINE) {

            /*-----------------------------------------------------------------------------------------------------------------------------------------------
             * Only act if this service toggled the app offline
             *-----------------------------------------------------------------------------------------------------------------------------------------------*/

            boolean doSwitches = false;

            if (ix == 0 && uberSwitchOffDone) {
                doSwitches = true;
                uberSwitchOffDone = false;
            }
            if (ix == 1 && lyftSwitchOffDone) {
                doSwitches = true;
                lyftSwitchOffDone = false;
            }

            /*-----------------------------------------------------------------------------------------------------------------------------------------------
             * Press Back after a short delay to leave the driver app
             *-----------------------------------------------------------------------------------------------------------------------------------------------*/

            if (doSwitches) {
                int secondsToResetApp = ix==0 ? 5 : 6;
                Runnable switchApps = new Runnable() {
                    @Override
                    public void run() {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    }
                };
                if (ix == 0) {
                    uberHandler.removeCallbacksAndMessages(null);
                    uberHandler.postDelayed(switchApps, secondsToResetApp * 1000);
                }
                if (ix == 1) {
                    lyftHandler.removeCallbacksAndMessages(null);
                    lyftHandler.postDelayed(switchApps, secondsToResetApp * 1000);
                }

            }
        }

    }

    /**
     * True if either app is on a ride. Scheduled controls use this to decide whether to run.
     */
    private static boolean isAnyOnRide() {
        for (int ix = 0; ix < 2; ++ix) {
            if (driveStatuses[ix].status == DriveStatus.DriveStatus_ONRIDE) { return true; }
        }
        return false;
    }

    private static DriveStatus getUberDriveStatus() {
        return driveStatuses[0].status;
    }

    private static DriveStatus getLyftDriveStatus() { return driveStatuses[1].status; }

    /**
     * Returns true whenever a leaf switch reading exactly "on" or "off" exists, even if the status
     * did not change. A found switch moves ONRIDE to ONLINE or OFFLINE.
     */
    private boolean syncSwitchState(int ix) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) { return false; }
        AccessibilityNodeInfo labelItem = findNodeByText(0, 0, root, "widget", "switch", "",  "on", "off", "UNUSED_PARAMETER");
        if (labelItem == null) { return false; }
        if (labelItem.getText() == null) { return false; }

        String labelItemText = labelItem.getText().toString().toLowerCase();

        if (labelItemText.equals("on")) {
            setDriveStatus(ix, DriveStatus.DriveStatus_ONLINE);
        }
        if (labelItemText.equals("off")) {
            setDriveStatus(ix, DriveStatus.DriveStatus_OFFLINE);
        }
        return true;
    }


    public static void scheduleUberControl(UberControl control, int timeDelay) {
        if (uberHandler == null) { uberHandler = new Handler(); }
        // Scheduling replaces any pending control, reset or click on this handler and clears the
        // manual-step flags, so only the latest request is acted on.
        uberHandler.removeCallbacksAndMessages(null);
        if (control == UberControl.UBER_CONTROL_GO_ONLINE || control == UberControl.UBER_CONTROL_GO_OFFLINE) {
            showMessage(Toast.LENGTH_LONG, "Bringing\nUber\nto front\nin " + timeDelay + " sec");
        }
        uberManualStepPending = false;
        uberManualStepDone = false;
        uberTapDone = false;
        pendingUberControl = control;
        // The delay is in seconds. The control is only armed when the runnable fires and passes
        // its checks.
        uberHandler.postDelayed(uberControlRunnable, timeDelay * 1000);
    }

    public static void scheduleLyftControl(LyftControl control, int timeDelay) {
        if (lyftHandler == null) { lyftHandler = new Handler(); }
        lyftHandler.removeCallbacksAndMessages(null);
        String msg = control == LyftControl.LYFT_CONTROL_GO_ONLINE ? "Lyft\ngoing\nOnline\nin " : "Lyft\ngoing\nOffline\nin ";
        showMessage(Toast.LENGTH_LONG, msg + timeDelay + " sec");
        pendingLyftControl = control;
        lyftHandler.postDelayed(lyftControlRunnable, timeDelay * 1000);
    }

    private void scheduleNotifyRepeat(int timeDelay) {
        // Restarting clears any chain already in progress and resets the tick, so tone and toast
        // start over at tick 0.
        mainHandler.removeCallbacksAndMessages(null);
        notifyTick = 0;
        mainHandler.postDelayed(notifyRunnable, timeDelay * 1000);
    }

    private void updateStatusOverlay(boolean smallSize) {

        String letter1 = "";
        String letter2 = "";
        int color1 = 0, color2 = 0;

        for (int ix = 0; ix < 2; ++ix) {
            DriveStatus status = driveStatuses[ix].status;
            // displayName must not be empty, because the first letter is taken as the overlay
            // label.
            String letter = apps[ix].displayName.substring(0,1);
            int bgColor = status == DriveStatus.DriveStatus_OFFLINE ? Color.parseColor("#9F0D47A1") :
                          status == DriveStatus.DriveStatus_ONLINE  ? Color.parseColor("#CF43A047") :
                          status == DriveStatus.DriveStatus_ONRIDE  ? Color.parseColor("#AFF57F17") :
                          Color.parseColor("#7F424242");
            if (ix == 0) { letter1 = letter;  color1 = bgColor; }
            if (ix == 1) { letter2 = letter;  color2 = bgColor; }
        }
        // The large form sits at the top left, 200 px down.
        int gravity = smallSize ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.TOP | Gravity.LEFT;
        int yOffset = smallSize ? 0 : 200;
        // cancelFirst is false, so the overlay never replaces a message toast that is still
        // visible.
        showToastView(false, Toast.LENGTH_LONG, letter1, color1, letter2, color2, gravity, 0, yOffset, 4, 4);
    }


}
