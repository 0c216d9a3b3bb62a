/*
 * Drives the app's add-device screens end to end under Robolectric: AirKiss, soft AP and bind by
 * id, then the ways each one fails. Before each test the cloud is reset through AylaCloudStandIn
 * and the same user is logged in. Tests either build a screen directly or follow the intent the
 * previous screen started; next and start check the started class before building it. Time moves
 * forward only by idling the main looper, so posted tasks, delays and cloud replies land when a
 * test calls idle. The phone's network is set on the shadow ConnectivityManager and WifiManager,
 * so the screens' SSID checks see what phoneOnWifi last set, and results are read from the device
 * manager, toasts, dialogs and the configuring step view.
 */
package com.zenlavan.chiyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.zenlavan.chiyun.amap.GenericDeviceHolder;
import com.zenlavan.chiyun.nest.AccountIconActivity;
import com.zenlavan.chiyun.nest.MainActivity;
import com.zenlavan.chiyun.nest.SetNickNameActivity;
import com.zenlavan.chiyun.nest.networksetting.airkiss.AddDeviceStep1Activity;
import com.zenlavan.chiyun.nest.networksetting.airkiss.ConfiguringStep3Activity;
import com.zenlavan.chiyun.nest.networksetting.airkiss.SelectWifiStep2Activity;
import com.zenlavan.chiyun.nest.networksetting.softap.APAddDeviceStep1Activity;
import com.zenlavan.chiyun.nest.networksetting.softap.APConfiguringStep4Activity;
import com.zenlavan.chiyun.nest.networksetting.softap.APConnectWifiStep3Activity;
import com.zenlavan.chiyun.nest.networksetting.view.ConfiguringStepView;
import com.zenlavan.chiyun.nest.onboarding.BindDeviceFromOnboardingActivity;
import com.zenlavan.chiyun.nest.onboarding.CheckConfigModeActivity;
import com.zenlavan.chiyun.nest.onboarding.ExitConfigModeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Adding a device by AirKiss, by soft AP and by its id, from the device list's menu to
 * the new device named, with its icon, in the list; then the ways adding a device fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {
    /**
     * The home Wi-Fi of the stand-in's seed.
     */
    private static final String HOME = "HomeNet";
    /**
     * Typed on the Wi-Fi choice screen by chooseWifi, and passed directly as the password extra by
     * the airKiss and softAp helpers.
     */
    private static final String HOME_PASSWORD = "homepass1";

    /**
     * Runs before each test in this order: cloud reset, login, then the phone on HOME. Tests that
     * need another network change it afterwards.
     */
    @Before
    public void setUp() {
        AylaCloudStandIn.reset();
        DeviceTestSupport.loginAlice();
        phoneOnWifi(HOME);
    }

    /**
     * Puts the phone on the Wi-Fi with this SSID, or off Wi-Fi for null.
     */
    private static void phoneOnWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only CONNECTED and DISCONNECTED are used here; both names also exist in
        // NetworkInfo.DetailedState, which is why valueOf on state.name() works on the next line.
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        // A fresh WifiInfo is installed each time, so phoneOnWifi(null) leaves no SSID set rather
        // than keeping the previous one.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * The main looper's clock moves ahead by this many seconds, running every task that falls due
     * on the way; idle(0) runs only tasks that are already due.
     */
    private static void idle(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Opens the screen that from started, checking it is one of cls.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        return start(from, cls).get();
    }

    /**
     * Idling first lets a click's posted work call startActivity. getNextStartedActivity consumes
     * the intent, so a second call on the same screen sees the next started intent, or null if
     * there is none.
     */
    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        idle(0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(intent, cls);
    }

    /**
     * setup() takes the activity through create, start and resume. The idle that follows runs
     * whatever those callbacks posted with no delay.
     */
    private static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle(0);
        return controller;
    }

    /**
     * Casts the view to TextView, so the id must name a TextView on that screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the text of the most recent toast in the test, or null if none was shown.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * True when the logged-in user's device manager holds a device with this DSN; the bind-by-id
     * test shows a device shared to the user also counts.
     */
    private static boolean ownedByAlice(String dsn) {
        return AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn) != null;
    }

    /**
     * Built directly rather than from an intent, as the app's launcher entry would be.
     */
    private static MainActivity deviceList() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The Wi-Fi choice shows the phone's Wi-Fi; its password typed, Next.
     */
    private static SelectWifiStep2Activity chooseWifi(Activity from) {
        SelectWifiStep2Activity wifi = next(from, SelectWifiStep2Activity.class);
        // The SSID field must show HOME, so this only passes while the phone is on HOME. The
        // returned screen is what the caller follows to the next step.
        assertEquals(HOME, text(wifi, R.id.tv_wifi_ssid));
        ((EditText) wifi.findViewById(R.id.et_wifi_password)).setText(HOME_PASSWORD);
        wifi.findViewById(R.id.btn_next).performClick();
        return wifi;
    }

    private static ConfiguringStepView.State steps(Activity configuring) {
        return ((ConfiguringStepView) configuring.findViewById(R.id.configuring_step_view)).getState();
    }

    private static boolean failedLayoutShown(Activity configuring) {
        return configuring.findViewById(R.id.ly_configure_failed).getVisibility() == View.VISIBLE;
    }

    /**
     * OK on the "device added" dialog of the configuring screens opens the naming screen.
     */
    private static SetNickNameActivity confirmAdded(Activity configuring, String dsn) {
        // The latest alert dialog must be the success dialog, showing a message formatted with
        // this DSN.
        AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(added.isShowing());
        assertEquals(string(R.string.dialog_content_bind_success_message, dsn),
                shadowOf(added).getMessage().toString());
        // OK must finish the configuring screen and start naming for this DSN. The type extra must
        // be 2, and 0 here means it is missing.
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(configuring.isFinishing());
        SetNickNameActivity name = next(configuring, SetNickNameActivity.class);
        assertEquals(dsn, name.getIntent().getStringExtra("device_id"));
        assertEquals(2, name.getIntent().getIntExtra("set_nickname_type", 0));
        return name;
    }

    @Test
    public void airKissAddsTheWaitingDeviceToTheListNamedWithItsIcon() throws Exception {
        MainActivity main = deviceList();
        shadowOf(main).clickMenuItem(R.id.action_add_device);
        AddDeviceStep1Activity first = next(main, AddDeviceStep1Activity.class);
        first.findViewById(R.id.btn_next).performClick();
        SelectWifiStep2Activity wifi = chooseWifi(first);
        ConfiguringStep3Activity configuring = next(wifi, ConfiguringStep3Activity.class);
        // Right after setup the run is on its first step; idle(10) below is enough for the whole
        // run to reach step 3.
        assertEquals(ConfiguringStepView.State.STEP_1_WORKING, steps(configuring));

        idle(10);
        assertEquals(ConfiguringStepView.State.STEP_3_WORKING, steps(configuring));
        assertEquals("100%", text(configuring, R.id.tv_progress));
        // The device is already bound before the success dialog is confirmed.
        assertTrue(ownedByAlice("AC000W000000006"));
        SetNickNameActivity name = confirmAdded(configuring, "AC000W000000006");
        // exitOnboarding() closed every onboarding screen
        assertTrue(first.isFinishing());
        assertTrue(wifi.isFinishing());

        ((EditText) name.findViewById(R.id.et_account_new_name)).setText("Bathroom");
        name.findViewById(R.id.tv_confirm_name).performClick();
        AccountIconActivity icon = next(name, AccountIconActivity.class);
        assertEquals(2, icon.getIntent().getIntExtra("set_icon_type", 0));
        icon.findViewById(R.id.tv_choose_icon).performClick();
        Intent pick = shadowOf(icon).getNextStartedActivityForResult().intent;
        File picture = new File(icon.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(icon).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        MainActivity list = next(icon, MainActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_list);
        GenericDeviceHolder added = null;
        // RecyclerView only creates views for visible rows, so each position is scrolled into view
        // and idled to bind it. The loop ends at the first card whose id matches, or after the
        // last position.
        for (int position = 0; added == null && position < rows.getAdapter().getItemCount(); position++) {
            rows.scrollToPosition(position);
            idle(0);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Each row view's tag must hold its GenericDeviceHolder, or this cast fails.
                GenericDeviceHolder card = (GenericDeviceHolder) rows.getChildAt(i).getTag();
                // Keeps the card already found when this child is a different device.
                added = "AC000W000000006".equals(card.mId) ? card : added;
            }
        }
        assertNotNull("the new device has no card", added);
        assertEquals("Bathroom", added.mTag.getText().toString());
        assertTrue(added.mIcon.getDrawable() instanceof BitmapDrawable);

        // a second run finds no device waiting
        ConfiguringStep3Activity secondRun = airKiss().get();
        idle(10);
        assertEquals(ConfiguringStepView.State.STEP_1_FAIL, steps(secondRun));
        assertTrue(failedLayoutShown(secondRun));
    }

    @Test
    public void softApHandsTheHomeWifiToTheDeviceAndBindsIt() {
        // Soft AP is reached from the AirKiss first screen's menu rather than from the device
        // list.
        AddDeviceStep1Activity airKiss = Robolectric.buildActivity(AddDeviceStep1Activity.class).setup().get();
        shadowOf(airKiss).clickMenuItem(R.id.action_soft_ap_mode);
        APAddDeviceStep1Activity first = next(airKiss, APAddDeviceStep1Activity.class);
        first.findViewById(R.id.btn_next).performClick();
        SelectWifiStep2Activity wifi = chooseWifi(first);
        // The controller is kept so that a return from the system Wi-Fi settings can be simulated
        // with pause and resume.
        ActivityController<APConnectWifiStep3Activity> joinAp = start(wifi, APConnectWifiStep3Activity.class);
        // back from the Wi-Fi settings on the device's access point
        phoneOnWifi("Sunfly-0007");
        // On resume the screen sees the phone on the device's access point and starts step 4.
        joinAp.pause().resume();
        ActivityController<APConfiguringStep4Activity> step4 = start(joinAp.get(), APConfiguringStep4Activity.class);
        APConfiguringStep4Activity configuring = step4.get();
        // Step 4 gets both networks: the device's access point to talk to and the home Wi-Fi to
        // hand over.
        assertEquals("Sunfly-0007", configuring.getIntent().getStringExtra(APConfiguringStep4Activity.KEY_SUNFLY_SSID));
        assertEquals(HOME, configuring.getIntent().getStringExtra(APConfiguringStep4Activity.KEY_SSID));
        ConnectivityManager cm = (ConnectivityManager) configuring.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network callback is registered once step 4 is set up; the check after
        // destroy shows it is removed.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertEquals(ConfiguringStepView.State.STEP_1_WORKING, steps(configuring));

        // Soft AP needs a longer idle than AirKiss before it reaches step 3.
        idle(15);
        assertEquals(ConfiguringStepView.State.STEP_3_WORKING, steps(configuring));
        assertTrue(ownedByAlice("AC000W000000007"));
        confirmAdded(configuring, "AC000W000000007");
        assertTrue(first.isFinishing());
        // the Wi-Fi network brought up for the setup is released with the screen
        step4.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void bindByIdBindsAConnectedDeviceAndGoesOnToNaming() {
        MainActivity main = deviceList();
        shadowOf(main).clickMenuItem(R.id.action_bind_device);
        CheckConfigModeActivity check = next(main, CheckConfigModeActivity.class);
        check.findViewById(R.id.btn_next).performClick();
        BindDeviceFromOnboardingActivity bind = next(check, BindDeviceFromOnboardingActivity.class);
        ((EditText) bind.findViewById(R.id.et_id)).setText("AC000W000000009");
        bind.findViewById(R.id.btn_action).performClick();
        // A progress dialog shows while the bind request is out; idle(5) lets the answer arrive.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        idle(5);
        assertFalse("the progress dialog ends", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(string(R.string.action_bind_success, "AC000W000000009"), toast());
        assertTrue(ownedByAlice("AC000W000000009"));
        ExitConfigModeActivity exit = next(bind, ExitConfigModeActivity.class);
        // The exit screen's title is the step string formatted with 6 and 6.
        assertEquals(string(R.string.step, 6, 6), exit.getSupportActionBar().getTitle().toString());
        exit.findViewById(R.id.btn_next).performClick();
        // Next opens a confirming dialog; its own btn_ok, not an AlertDialog button, finishes the
        // exit screen and opens naming.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle(0);
        assertTrue(exit.isFinishing());
        SetNickNameActivity name = next(exit, SetNickNameActivity.class);
        assertEquals("AC000W000000009", name.getIntent().getStringExtra("device_id"));
        assertEquals(2, name.getIntent().getIntExtra("set_nickname_type", 0));
    }

    @Test
    public void airKissLeftWhileBindingShowsNoDialogOnTheClosedScreen() {
        ActivityController<ConfiguringStep3Activity> left = airKiss();
        // one task at a time until the bind request is out, then the user leaves
        while (steps(left.get()) != ConfiguringStepView.State.STEP_2_WORKING) {
            // When no task is due, the clock moves 10 ms so delayed work comes due. Otherwise one
            // task runs, so the loop stops at the first task that reaches STEP_2_WORKING. It never
            // ends if that state is never reached.
            if (shadowOf(getMainLooper()).isIdle()) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            } else {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
        left.pause().stop().destroy();
        // The bind reply arrives after the screen is destroyed: the device is still bound, and
        // null means no AlertDialog was built in this test.
        idle(5);
        assertTrue(ownedByAlice("AC000W000000006"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Skips the first two AirKiss screens by passing the SSID and password as extras. The
     * controller is returned so callers can read state or destroy the screen.
     */
    private static ActivityController<ConfiguringStep3Activity> airKiss() {
        return open(new Intent(RuntimeEnvironment.getApplication(), ConfiguringStep3Activity.class)
                .putExtra(ConfiguringStep3Activity.KEY_SSID, HOME)
                .putExtra(ConfiguringStep3Activity.KEY_PASSWORD, HOME_PASSWORD), ConfiguringStep3Activity.class);
    }

    /**
     * The phone's current network is whatever the caller set; the device SSID extra is what step 4
     * checks it against.
     */
    private static APConfiguringStep4Activity softAp(String deviceSsid) {
        return open(new Intent(RuntimeEnvironment.getApplication(), APConfiguringStep4Activity.class)
                .putExtra(APConfiguringStep4Activity.KEY_SSID, HOME)
                .putExtra(APConfiguringStep4Activity.KEY_PASSWORD, HOME_PASSWORD)
                .putExtra(APConfiguringStep4Activity.KEY_SUNFLY_SSID, deviceSsid), APConfiguringStep4Activity.class).get();
    }

    /**
     * The bind-by-id screen with this id typed and Bind tapped, once the answer is in.
     */
    private static BindDeviceFromOnboardingActivity bindById(String dsn) {
        // The idle(5) means the returned screen already holds the bind answer, in a dialog or an
        // intent it started.
        BindDeviceFromOnboardingActivity bind = Robolectric.buildActivity(BindDeviceFromOnboardingActivity.class)
                .setup().get();
        ((EditText) bind.findViewById(R.id.et_id)).setText(dsn);
        bind.findViewById(R.id.btn_action).performClick();
        idle(5);
        return bind;
    }

    /**
     * The latest dialog must be a showing support AlertDialog whose message view has exactly this
     * text; the cast fails for any other dialog type.
     */
    private static android.support.v7.app.AlertDialog latestSupportDialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (android.support.v7.app.AlertDialog) dialog;
    }

    @Test
    public void airKissNeedsThePhoneOnTheChosenWifi() {
        // off Wi-Fi the Wi-Fi choice refuses to go on
        phoneOnWifi(null);
        SelectWifiStep2Activity wifi = Robolectric.buildActivity(SelectWifiStep2Activity.class).setup().get();
        wifi.findViewById(R.id.btn_next).performClick();
        assertEquals(string(R.string.onb_toast_connect_phone_to_wifi), toast());
        // Null means Next started no screen.
        assertNull(shadowOf(wifi).getNextStartedActivity());

        // the phone moved to another Wi-Fi than the chosen one: nothing starts
        phoneOnWifi("Cabin");
        // The phone is on a network other than the HOME passed as KEY_SSID, so the run shows a
        // toast and stays READY.
        ConfiguringStep3Activity moved = airKiss().get();
        assertEquals(string(R.string.toast_wifi_ssid_changno_connectivity), toast());
        assertEquals(ConfiguringStepView.State.READY, steps(moved));
    }

    @Test
    public void softApNeedsThePhoneOnTheDeviceApAndTheSunflyFeature() {
        // back from the Wi-Fi settings still on the home Wi-Fi: the setup does not start
        APConnectWifiStep3Activity joinAp = open(new Intent(RuntimeEnvironment.getApplication(),
                APConnectWifiStep3Activity.class), APConnectWifiStep3Activity.class).get();
        assertNull(shadowOf(joinAp).getNextStartedActivity());
        // and the setup screen refuses when the phone is no longer on the device's AP
        APConfiguringStep4Activity left = softAp("Sunfly-0007");
        assertEquals(string(R.string.toast_ap_wifi_ssid_change_connectivity), toast());
        assertTrue(failedLayoutShown(left));

        // No device answers with this SSID; after idle(1) the toast is the retry text followed by
        // the error detail in brackets.
        phoneOnWifi("Sunfly-0099");
        APConfiguringStep4Activity none = softAp("Sunfly-0099");
        idle(1);
        assertEquals(string(R.string.retry_setup) + " (No device found with SSID Sunfly-0099)", toast());
        assertTrue(failedLayoutShown(none));
        // For this SSID the run also fails, but the toast carries only the plain retry text.
        phoneOnWifi("Sunfly-0008");
        APConfiguringStep4Activity noFeature = softAp("Sunfly-0008");
        idle(1);
        assertEquals(string(R.string.retry_setup), toast());
        assertTrue(failedLayoutShown(noFeature));    }

    @Test
    public void bindByIdFailsForAnotherOwnerOrAWrongTokenAndKnowsOwnDevices() {
        // A device owned by another account cannot be bound by id.
        bindById("AC000W000000010");
        latestSupportDialog(string(R.string.action_bind_failed, "AC000W000000010"));
        // shared to alice by bob: in her list, but not hers to bind
        bindById("AC000W000000005");
        latestSupportDialog(string(R.string.action_bind_failed, "AC000W000000005"));

        // an AirKiss run left before binding: the device is on the Wi-Fi with a setup token the
        // bind by id does not give
        ActivityController<ConfiguringStep3Activity> abandoned = airKiss();
        // idle(1) lets the run begin and the device join the Wi-Fi; idle(10) after destroy lets
        // any pending work settle before binding by id.
        idle(1);
        abandoned.pause().stop().destroy();
        idle(10);
        bindById("AC000W000000006");
        latestSupportDialog(string(R.string.action_bind_failed, "AC000W000000006"));
        // The failed bind leaves the device out of the user's list.
        assertFalse(ownedByAlice("AC000W000000006"));

        // For a device the user already owns, the dialog's OK goes on to the exit screen with the
        // DSN under KEY_ID.
        BindDeviceFromOnboardingActivity own = bindById("AC000W000000001");
        latestSupportDialog(string(R.string.action_bind_already, "AC000W000000001"))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ExitConfigModeActivity exit = next(own, ExitConfigModeActivity.class);
        assertEquals("AC000W000000001", exit.getIntent().getStringExtra(ExitConfigModeActivity.KEY_ID));
    }
}
