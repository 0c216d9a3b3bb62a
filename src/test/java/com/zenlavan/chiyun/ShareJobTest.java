/*
 * Exercises device sharing end to end. A signed-in user opens the share screen from the main menu,
 * picks rows by device serial and taps Share. The test then answers the scanner activity the
 * screen starts, passing the scanned text as its result. Outcomes are read from toasts, from
 * whether the screen finishes, and from the owner's shares fetched back through the session
 * manager. Each test logs in by itself, because setUp only resets the cloud and the user differs
 * between tests.
 */
package com.zenlavan.chiyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.aylanetworks.aylasdk.AylaShare;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.google.zxing.client.android.Intents;
import com.zenlavan.chiyun.amap.GenericDeviceHolder;
import com.zenlavan.chiyun.nest.MainActivity;
import com.zenlavan.chiyun.nest.ScanActivity;
import com.zenlavan.chiyun.nest.ShareDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sharing: pick owned devices, scan the recipient's email QR code (the scanner's result is handed
 * back as its activity result), create the shares in the Ayla stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    @Before
    public void setUp() {
        // Resets the cloud so shares made by one test are not seen by the next.
        AylaCloudStandIn.reset();
    }

    private static ShareDeviceActivity openShare() {
        // The main screen is built without an intent. Its share menu item only records the share
        // screen's intent, which is built from it next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_share_device);
        ShareDeviceActivity share = Robolectric.buildActivity(ShareDeviceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        // Lets the device list load before rows are read.
        shadowOf(getMainLooper()).idle();
        return share;
    }

    /**
     * The rows of the list, laid out tall enough to hold them all.
     */
    private static List<View> rows(ShareDeviceActivity share) {
        RecyclerView list = share.findViewById(R.id.recycler_list);
        // A RecyclerView only creates child views for rows that fit, so it is measured and laid
        // out 20000 pixels tall to bring every row in as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> rowIds(ShareDeviceActivity share) {
        List<String> ids = new ArrayList<>();
        for (View row : rows(share)) {
            // Each row's tag holds its view holder, whose mId is the device serial.
            ids.add(((GenericDeviceHolder) row.getTag()).mId);
        }
        // Sorted so the assertion does not depend on list order.
        Collections.sort(ids);
        return ids;
    }

    private static void pick(ShareDeviceActivity share, String dsn) {
        for (View row : rows(share)) {
            if (dsn.equals(((GenericDeviceHolder) row.getTag()).mId)) {
                // Only the first matching row is clicked. A serial with no row fails the test
                // instead of quietly sharing nothing.
                row.performClick();
                return;
            }
        }
        fail("no row for " + dsn);
    }

    /**
     * Taps Share and hands the scanned text back as the scanner's result.
     */
    private static void scan(ShareDeviceActivity share, String text) {
        share.findViewById(R.id.btn_share).performClick();
        Intent scanner = shadowOf(share).getNextStartedActivity();
        // Share must have started ScanActivity. Its result carries the text under the zxing
        // scan-result key, as a real scan would.
        assertEquals(ScanActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(share).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, text));
        // Runs the share requests the scanned result triggers.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The logged-in user's shares as "DSN>email", sorted.
     */
    private static List<String> ownedShares() {
        final List<String> shares = new ArrayList<>();
        // The fetch answers through the main looper, so the list fills only during the idle below.
        // Any error fails the test.
        AMAPCore.sharedInstance().getSessionManager().fetchOwnedShares(new Response.Listener<AylaShare[]>() {
            @Override
            public void onResponse(AylaShare[] response) {
                for (AylaShare share : response) {
                    shares.add(share.getResourceId() + ">" + share.getUserEmail());
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                fail(error.getMessage());
            }
        });
        shadowOf(getMainLooper()).idle();
        Collections.sort(shares);
        return shares;
    }

    @Test
    public void sharedDeviceShowsUpForTheRecipient() {
        DeviceTestSupport.logIn("alice@example.com", "Password1");
        ShareDeviceActivity share = openShare();
        // owned devices only: bob's AC000W000000005, shared to alice, is not offered
        assertEquals(Arrays.asList("AC000W000000001", "AC000W000000002", "AC000W000000003",
                "AC000W000000004"), rowIds(share));
        pick(share, "AC000W000000001");
        scan(share, "bob@example.com");
        // Success is toasted, and the screen closes.
        assertEquals(share.getString(R.string.share_device_success), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());

        DeviceTestSupport.logIn("bob@example.com", "Password2");
        // Bob now sees the device's card, marked as a device he does not own.
        assertNotNull(DeviceTestSupport.card(DeviceTestSupport.startMain(), "AC000W000000001"));
        assertFalse(DeviceTestSupport.device("AC000W000000001").amOwner());
    }

    @Test
    public void refusedChoicesShareNothing() {
        DeviceTestSupport.logIn("alice@example.com", "Password1");
        ShareDeviceActivity share = openShare();
        // With nothing picked, Share only toasts and starts no scanner.
        share.findViewById(R.id.btn_share).performClick();
        assertEquals(share.getString(R.string.sharing_with_others_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());

        pick(share, "AC000W000000002");
        // Text that is not an email is rejected before any share is attempted. An unknown address
        // then fails at the cloud.
        scan(share, "not an email");
        assertEquals(share.getString(R.string.qrcode_error), ShadowToast.getTextOfLatestToast());
        scan(share, "nobody@example.com");
        assertEquals(share.getString(R.string.share_device_failed), ShadowToast.getTextOfLatestToast());
        // The screen stays open for another try, and neither attempt created a share.
        assertFalse(share.isFinishing());
        assertTrue(ownedShares().isEmpty());
    }

    @Test
    public void alreadySharedDeviceIsSkipped() {
        DeviceTestSupport.logIn("bob@example.com", "Password2");
        ShareDeviceActivity share = openShare();
        // Bob picks 005, already shared to alice, and 010. The share still succeeds, and the
        // owner's list holds exactly one share per device, so 005 is not shared a second time.
        pick(share, "AC000W000000005");
        pick(share, "AC000W000000010");
        scan(share, "alice@example.com");
        assertEquals(share.getString(R.string.share_device_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("AC000W000000005>alice@example.com",
                "AC000W000000010>alice@example.com"), ownedShares());
    }
}
