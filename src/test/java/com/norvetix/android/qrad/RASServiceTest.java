package com.norvetix.android.qrad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.norvetix.android.qrad.RASService.DriveStatus;
import com.norvetix.android.qrad.ui.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RASServiceTest {

    private static final String UBER = "com.ubercab.driver";
    private static final String LYFT = "me.lyft.driver";
    private static final String SWITCH = "android.widget.Switch";
    private static final String TEXT = "android.widget.TextView";

    /** What the system keeps of the connected service: its settings, the package filter among them. */
    static class Connection extends IAccessibilityServiceConnection.Default {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        @Override
        public AccessibilityServiceInfo getServiceInfo() { return info; }

        @Override
        public void setServiceInfo(AccessibilityServiceInfo info) { this.info = info; }
    }

    private RASService service;
    private final Connection connection = new Connection();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // A new process: the service keeps its state in static fields.
        setStatic("appInfos", null);
        setStatic("uberControl", RASService.UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE);
        setStatic("lyftControl", RASService.LyftControl.LYFT_CONTROL_NO_ACTION_TO_TAKE);
        for (Object holder : (Object[]) getStatic("driveStatuses")) {
            Field status = holder.getClass().getDeclaredField("status");
            status.setAccessible(true);
            status.set(holder, DriveStatus.DriveStatus_NOT_INSTALLED);
        }
    }

    @After
    public void tearDown() {
        if (service != null) { service.onDestroy(); }
    }

    private static Object getStatic(String name) throws Exception {
        Field field = RASService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = RASService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates the service and connects it the way Android does once the user turns it on. */
    private void connect() throws Exception {
        service = Robolectric.setupService(RASService.class);
        IAccessibilityServiceClient client = IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent()));
        client.init(connection, 1, null);
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static AccessibilityEvent event(int type, String packageName, String className, String text) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(packageName);
        event.setClassName(className);
        if (text != null) { event.getText().add(text); }
        return event;
    }

    private static AccessibilityNodeInfo node(String className, String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        for (AccessibilityNodeInfo child : children) { shadowOf(node).addChild(child); }
        return node;
    }

    private void showWindow(AccessibilityNodeInfo... views) {
        shadowOf(service).setRootInActiveWindow(node("android.widget.FrameLayout", null, views));
    }

    private static DriveStatus status(int ix) {
        return RASService.getStatusSnapshot().statuses[ix];
    }

    private static String latestToastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
    }

    private void connectWithUberOnARideAndLyftOnline() throws Exception {
        install(UBER, 1200);
        install(LYFT, 500);
        connect();
        showWindow(node(TEXT, "Picking up Anna"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, UBER, TEXT, null));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, LYFT, "me.lyft.android.ui.driver.MainActivity", "Lyft Driver"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_ANNOUNCEMENT, LYFT, TEXT, "Drive mode on"));
    }

    @Test
    public void connectingLooksUpTheAppsNarrowsTheFilterAndReportsAMissingApp() throws Exception {
        install(UBER, 1200);
        Robolectric.buildActivity(ActivityMain.class).setup();
        connect();

        assertEquals("Alert: 'LYFT' app is not installed on this device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertTrue(RASService.isServiceRunning());
        assertArrayEquals(new String[] { UBER }, connection.info.packageNames);
        assertArrayEquals(new DriveStatus[] { DriveStatus.DriveStatus_UNKNOWN, DriveStatus.DriveStatus_NOT_INSTALLED },
                RASService.getStatusSnapshot().statuses);
        assertArrayEquals(new String[] { "UBER App Ver: v1200(1200)", "LYFT App Ver: (0)" }, RASService.getAppVersions());
    }

    @Test
    public void lyftStatusFollowsAnnouncementsNotificationsTheRideScreenAndTheSwitch() throws Exception {
        install(LYFT, 500);
        connect();
        String mainActivity = "me.lyft.android.ui.driver.MainActivity";
        showWindow(node(TEXT, "Earnings"));

        Notification notification = new Notification();
        notification.extras.putString("android.title", "Driver mode active");
        AccessibilityEvent notice = event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, LYFT, "android.app.Notification", null);
        notice.setParcelableData(notification);
        service.onAccessibilityEvent(notice);
        assertEquals(DriveStatus.DriveStatus_ONLINE, status(1));

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, LYFT, mainActivity, "Lyft Driver"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_ANNOUNCEMENT, LYFT, TEXT, "Drive mode off"));
        assertEquals(DriveStatus.DriveStatus_OFFLINE, status(1));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_ANNOUNCEMENT, LYFT, TEXT, "Destination set"));
        assertEquals(DriveStatus.DriveStatus_ONLINE, status(1));

        showWindow(node(TEXT, "3 min to arrive"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, LYFT, TEXT, null));
        assertEquals(DriveStatus.DriveStatus_ONRIDE, status(1));

        // A ride ends through the switch, once the earnings screen shows.
        showWindow(node(SWITCH, "Off"), node(TEXT, "Today's earnings"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, LYFT, TEXT, null));
        assertEquals(DriveStatus.DriveStatus_OFFLINE, status(1));

        // Another screen of the app: its events change nothing until the main screen is back.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, LYFT, "me.lyft.android.ui.SettingsActivity", "Lyft"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_ANNOUNCEMENT, LYFT, TEXT, "Drive mode on"));
        assertEquals(DriveStatus.DriveStatus_OFFLINE, status(1));
    }

    @Test
    public void uberStatusIsReadFromTheWindowLabelsFromVersion1190() throws Exception {
        install(UBER, 1190);
        connect();
        AccessibilityEvent change = event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, UBER, TEXT, null);

        showWindow(node("android.widget.LinearLayout", null, node(TEXT, "You're online")));
        service.onAccessibilityEvent(change);
        assertEquals(DriveStatus.DriveStatus_ONLINE, status(0));
        showWindow(node(TEXT, "Picking up Anna"));
        service.onAccessibilityEvent(change);
        assertEquals(DriveStatus.DriveStatus_ONRIDE, status(0));
        showWindow(node(TEXT, "You're offline"));
        service.onAccessibilityEvent(change);
        assertEquals(DriveStatus.DriveStatus_OFFLINE, status(0));
        // Unknown labels leave the status as it is.
        showWindow(node(TEXT, "Weekly summary"));
        service.onAccessibilityEvent(change);
        assertEquals(DriveStatus.DriveStatus_OFFLINE, status(0));
    }

    @Test
    public void uberStatusBelowVersion1190ComesFromNotificationsAndTheSwitch() throws Exception {
        install(UBER, 1189);
        connect();

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, UBER, "android.app.Notification", "Uber: you are online"));
        assertEquals(DriveStatus.DriveStatus_ONLINE, status(0));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, UBER, "android.app.Notification", "Uber: you are offline"));
        assertEquals(DriveStatus.DriveStatus_OFFLINE, status(0));

        showWindow(node(SWITCH, "On"));
        // The switch is read on the main screen only.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, UBER, "com.ubercab.driver.SettingsActivity", "Uber"));
        assertEquals(DriveStatus.DriveStatus_OFFLINE, status(0));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, UBER, "com.ubercab.driver.feature.main.MainActivity", "Uber"));
        assertEquals(DriveStatus.DriveStatus_ONLINE, status(0));
    }

    @Test
    public void pastTheCutoffDateTheStatusIsStoredButNoActionRunsAndTheUpdateReminderShows() throws Exception {
        assertTrue(QRADApplication.isPastCutoffDate());
        // A user on an active trial, so only the cutoff check stands before the actions.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cutoff@example.com", "secret1");
        FirebaseAuth.getInstance().getCurrentUser().markEmailVerifiedForTesting();
        QRADApplication.refreshSubscription();
        assertEquals(QRADApplication.SubscriptionState.USS_TRIAL_IS_ACTIVE, QRADApplication.getSubscriptionState());
        install(UBER, 1200);
        install(LYFT, 500);
        connect();
        showWindow(node(TEXT, "You're online"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, UBER, TEXT, null));
        showWindow(node(TEXT, "Picking up Anna"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, UBER, TEXT, null));

        assertEquals(DriveStatus.DriveStatus_ONRIDE, status(0));
        assertFalse(RASService.mainHandler.hasCallbacks(service.notifyRunnable));

        idle(Duration.ofSeconds(12));
        assertTrue(latestToastText().contains("Please update the QRAD app"));
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void scheduledUberControlBringsUberToFrontAndClicksGoOnTheNextMainScreenEvent() throws Exception {
        install(UBER, 1200);
        install(LYFT, 500);
        connect();
        showWindow(node(TEXT, "You're offline"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, UBER, TEXT, null));

        RASService.scheduleUberControl(RASService.UberControl.UBER_CONTROL_GO_ONLINE, 3);
        idle(Duration.ZERO);
        assertEquals("Bringing\nUber\nto front\nin 3 sec", latestToastText());
        idle(Duration.ofSeconds(3));
        assertEquals(UBER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("Attempting to take\nUber Online now.\nPLEASE WAIT...", latestToastText());

        AccessibilityNodeInfo goButton = node("android.widget.ImageButton", null);
        goButton.setBoundsInScreen(new Rect(140, 400, 180, 440));
        showWindow(node(TEXT, "You're offline"), goButton);
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, UBER, "com.ubercab.core.CarbonActivity", "Uber Driver"));
        idle(Duration.ofSeconds(2));
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) shadowOf(goButton).getPerformedActions().get(0));
    }

    @Test
    public void scheduledLyftControlBringsLyftToFrontAndClicksTheSwitchOnTheEarningsScreen() throws Exception {
        connectWithUberOnARideAndLyftOnline();

        RASService.scheduleLyftControl(RASService.LyftControl.LYFT_CONTROL_GO_OFFLINE, 0);
        idle(Duration.ZERO);
        assertEquals(LYFT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("Attempting to take\nLyft Offline now.\nPLEASE WAIT...", latestToastText());

        AccessibilityNodeInfo lyftSwitch = node(SWITCH, "On");
        showWindow(lyftSwitch, node(TEXT, "Earnings"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, LYFT, TEXT, null));
        idle(Duration.ofSeconds(2));
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) shadowOf(lyftSwitch).getPerformedActions().get(0));
    }

    @Test
    public void anArmedGoOfflineThatFindsNoOnlineLabelIsStillClearedAfter20Seconds() throws Exception {
        install(UBER, 1200);
        install(LYFT, 500);
        connect();
        showWindow(node(TEXT, "3 min to arrive"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, LYFT, "me.lyft.android.ui.driver.MainActivity", "Lyft Driver"));
        showWindow(node(TEXT, "You're online"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, UBER, TEXT, null));
        RASService.scheduleUberControl(RASService.UberControl.UBER_CONTROL_GO_OFFLINE, 0);
        idle(Duration.ZERO);
        assertEquals("Attempting to take\nUber Offline now.\nPLEASE WAIT...", latestToastText());

        // Uber's main screen without its online label: there is nothing to tap.
        showWindow(node(TEXT, "Weekly summary"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, UBER, "com.ubercab.core.CarbonActivity", "Uber Driver"));
        idle(Duration.ofSeconds(20));
        assertEquals(RASService.UberControl.UBER_CONTROL_NO_ACTION_TO_TAKE, getStatic("uberControl"));
    }

    @Test
    public void aReconnectKeepsOneOverlayLoopAndDestroyStopsIt() throws Exception {
        connect();
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent())).init(connection, 2, null);
        int shown = ShadowToast.shownToastCount();
        idle(Duration.ofSeconds(12));
        assertEquals(shown + 1, ShadowToast.shownToastCount());

        service.onDestroy();
        idle(Duration.ofSeconds(60));
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void notifyChainAlertsThreeTimesThenStopsAndStopsEarlyWhenTheRideEnds() throws Exception {
        connectWithUberOnARideAndLyftOnline();

        service.notifyRunnable.run();
        idle(Duration.ZERO);
        assertEquals("LYFT is\nONLINE", latestToastText());
        for (int alert = 2; alert <= 3; alert++) {
            idle(Duration.ofMillis(5500 * 9));
            assertEquals("U", latestToastText());
            idle(Duration.ofMillis(5500));
            assertEquals("LYFT is\nONLINE", latestToastText());
        }
        assertFalse(RASService.mainHandler.hasCallbacks(service.notifyRunnable));

        service.notifyRunnable.run();
        assertTrue(RASService.mainHandler.hasCallbacks(service.notifyRunnable));
        showWindow(node(TEXT, "You're online"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, UBER, TEXT, null));
        idle(Duration.ofMillis(5500));
        assertFalse(RASService.mainHandler.hasCallbacks(service.notifyRunnable));
    }
}
