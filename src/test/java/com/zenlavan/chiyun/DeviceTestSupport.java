package com.zenlavan.chiyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.zenlavan.chiyun.amap.GenericDevice;
import com.zenlavan.chiyun.amap.GenericDeviceHolder;
import com.zenlavan.chiyun.nest.LoginActivity;
import com.zenlavan.chiyun.nest.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * What the device and program tests share: alice's login through the login screen, the main
 * screen's cards, the stand-in devices' values, and a finger on a wheel.
 */
final class DeviceTestSupport {
    static final String HEATER_TOWEL = "AC000W000000001";
    static final String HEATER = "AC000W000000002";
    static final String COOLER = "AC000W000000003";
    static final String OFFLINE = "AC000W000000004";
    static final String SHARED = "AC000W000000005";

    private DeviceTestSupport() {
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void loginAlice() {
        logIn("alice@example.com", "Password1");
    }

    /**
     * Logs in through the login screen, as a user does.
     */
    static void logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return main;
    }

    /**
     * The card of the device, or null when the list has none.
     */
    static View card(MainActivity main, String dsn) {
        RecyclerView list = main.findViewById(R.id.recycler_list);
        // tall enough for every card
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (dsn.equals(((GenericDeviceHolder) row.getTag()).mId)) {
                return row;
            }
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static AylaDevice device(String dsn) {
        return AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn);
    }

    /**
     * A view model of its own for the device, as the app's screens make them.
     */
    static GenericDevice model(String dsn) {
        return (GenericDevice) AMAPCore.sharedInstance().getSessionParameters().viewModelProvider
                .viewModelForDevice(device(dsn));
    }

    static Object value(String dsn, String property) {
        return device(dsn).getProperty(property).getValue();
    }

    static Intent forDevice(Class<? extends Activity> screen, String dsn) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("device_id", dsn);
    }

    static void assertStarted(Class<? extends Activity> screen, String dsn, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(dsn, intent.getStringExtra("device_id"));
    }

    /**
     * Drags the wheel up by the given number of items (down when negative), holds still so it
     * does not fling, lets go and waits until it has settled.
     */
    static void dragWheel(View wheel, int items) {
        float distance = items * wheel.getResources().getDimension(R.dimen.wheel_item_height);
        long t = SystemClock.uptimeMillis();
        float x = 10;
        float y = 100;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - distance, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y - distance, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - distance, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
