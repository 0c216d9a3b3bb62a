package com.zenlavan.chiyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.zenlavan.chiyun.nest.AppApplication;
import com.zenlavan.chiyun.nest.LoginActivity;
import com.zenlavan.chiyun.nest.SpalshActivity;
import com.zenlavan.otaservice.OtaStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does (SpalshActivity inside AppApplication, both from the
 * manifest), prints the texts on the screen and saves a screenshot.
 * Run alone with: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private OtaStandInServer mOtaService;

    @Before
    public void setUp() throws Exception {
        AylaCloudStandIn.reset();
        // The device software service stand-in, on a free local port that the app is pointed at
        mOtaService = OtaStandInServer.start(0);
        System.setProperty("ota.service.url", "http://127.0.0.1:" + mOtaService.getPort() + "/");
    }

    @After
    public void tearDown() {
        mOtaService.stop();
        System.clearProperty("ota.service.url");
    }

    @Test
    public void startWithoutStoredLoginShowsLoginButton() throws Exception {
        SpalshActivity activity = Robolectric.buildActivity(SpalshActivity.class).setup().get();
        // Runs the work the screen posted during startup, so the texts below are the settled ones.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getApplication() instanceof AppApplication);

        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectShownTexts(decor, texts);
        System.out.println("Texts on screen: " + texts);
        System.out.println("Screenshot: " + saveScreenshot(decor, "start.png").getAbsolutePath());

        View login = activity.findViewById(R.id.login);
        assertTrue(login.isShown());
        assertTrue(texts.contains(activity.getString(R.string.label_login)));
        // Under Robolectric the click only records the intent, which is read back as the next
        // started activity.
        login.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Walks the view tree depth first and adds each non-empty TextView text. A hidden view returns
     * before its children are visited, so nothing under a hidden group is collected.
     */
    private static void collectShownTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectShownTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static File saveScreenshot(View view, String name) throws Exception {
        // Sized to the window's laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The screenshot.dir system property overrides the default folder target/screenshots.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
