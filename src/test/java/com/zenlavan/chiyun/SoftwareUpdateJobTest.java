package com.zenlavan.chiyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenlavan.chiyun.nest.DeviceManagerActivity;
import com.zenlavan.chiyun.nest.SoftwareUpdateActivity;
import com.zenlavan.otaservice.OtaStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * Job 11: the software row of the device info screen, check, confirm, update notice and version
 * polls against the OTA stand-in (stubs/ota-service.json) on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
// The screen and the stand-in time the update with System.currentTimeMillis; instrumenting their
// packages makes it follow the looper clock that idleFor advances.
@Config(instrumentedPackages = {"com.zenlavan.chiyun.nest", "com.zenlavan.otaservice"})
public class SoftwareUpdateJobTest {
    private static final String URL_PROPERTY = "ota.service.url";

    private OtaStandInServer mServer;
    private DeviceManagerActivity mManager;
    private Intent mUpdateIntent;

    @Before
    public void setUp() throws IOException {
        AylaCloudStandIn.reset();
        ShareJobTest.logIn("alice@example.com", "Password1");
        mServer = OtaStandInServer.start(0);
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + mServer.getPort() + "/");
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(URL_PROPERTY);
    }

    /**
     * Opens the device's info screen and taps its software row.
     */
    private SoftwareUpdateActivity openUpdate(String dsn) {
        mManager = Robolectric.buildActivity(DeviceManagerActivity.class,
                new Intent().putExtra("device_id", dsn)).setup().get();
        mManager.findViewById(R.id.ll_software_update).performClick();
        mUpdateIntent = shadowOf(mManager).getNextStartedActivity();
        return Robolectric.buildActivity(SoftwareUpdateActivity.class, mUpdateIntent).setup().get();
    }

    /**
     * Volley answers on its own threads and posts the result to the main looper.
     */
    private static void awaitAnswer() throws InterruptedException {
        ShadowLooper looper = shadowOf(getMainLooper());
        for (int i = 0; i < 500 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
        looper.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps Update, confirms, and waits for the answer to the notice.
     */
    private static void confirmUpdate(SoftwareUpdateActivity screen) throws InterruptedException {
        screen.findViewById(R.id.tv_check_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        awaitAnswer();
    }

    @Test
    public void updateReachesOfferedVersionAndDeviceInfoShowsIt() throws Exception {
        SoftwareUpdateActivity screen = openUpdate("AC000W000000002");
        screen.findViewById(R.id.tv_check_update).performClick();
        awaitAnswer();
        assertEquals(screen.getString(R.string.software_version_result, "2.1.0"), text(screen, R.id.tv_check_result));
        assertEquals(screen.getString(R.string.update_software_version), text(screen, R.id.tv_check_update));

        confirmUpdate(screen);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // the first version poll comes a minute after the notice
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        awaitAnswer();
        assertFalse(progress.isShowing());
        assertEquals(screen.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.current_software_version, "2.1.0"), text(screen, R.id.tv_software_version));

        screen.onBackPressed();
        shadowOf(mManager).receiveResult(mUpdateIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("2.1.0", text(mManager, R.id.tv_software_version));
    }

    @Test
    public void newestVersionOffersNoUpdate() throws Exception {
        SoftwareUpdateActivity screen = openUpdate("AC000W000000001");
        screen.findViewById(R.id.tv_check_update).performClick();
        awaitAnswer();
        String current = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN("AC000W000000001").getSwVersion();
        assertEquals(screen.getString(R.string.software_version_result, current), text(screen, R.id.tv_check_result));
        assertEquals(screen.getString(R.string.check_software_version), text(screen, R.id.tv_check_update));
    }

    @Test
    public void failedNoticeShowsUpdateFailed() throws Exception {
        SoftwareUpdateActivity screen = openUpdate("AC000W000000002");
        screen.findViewById(R.id.tv_check_update).performClick();
        awaitAnswer();
        // nothing listens on port 1: the notice cannot be delivered
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:1/");
        confirmUpdate(screen);
        assertEquals(screen.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void versionNeverChangingFailsWhenTheWindowEnds() throws Exception {
        mServer.setUpdateDelay(Duration.ofHours(1).toMillis());
        SoftwareUpdateActivity screen = openUpdate("AC000W000000002");
        screen.findViewById(R.id.tv_check_update).performClick();
        awaitAnswer();
        confirmUpdate(screen);
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        awaitAnswer();
        // polls every 10 s for two minutes after the first one
        for (int i = 0; i < 12; i++) {
            assertTrue(progress.isShowing());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            awaitAnswer();
        }
        assertFalse(progress.isShowing());
        assertEquals(screen.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.update_software_version), text(screen, R.id.tv_check_update));
    }

    @Test
    public void nonJsonAnswerLeavesScreenAsItWas() throws Exception {
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html>busy</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            }
        });
        busy.start();
        try {
            System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
            SoftwareUpdateActivity screen = openUpdate("AC000W000000002");
            screen.findViewById(R.id.tv_check_update).performClick();
            awaitAnswer();
            assertEquals(View.GONE, screen.findViewById(R.id.tv_check_result).getVisibility());
            assertEquals(screen.getString(R.string.check_software_version), text(screen, R.id.tv_check_update));
        } finally {
            busy.stop(0);
        }
    }
}
