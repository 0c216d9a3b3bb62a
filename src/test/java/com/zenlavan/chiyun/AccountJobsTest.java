/*
 * Robolectric tests that drive the account screens (splash, login, register, password reset, the
 * clause page and account settings) through their views, idling the main looper after each step so
 * posted work finishes before anything is checked. Each test starts from a reset AylaCloudStandIn
 * and emptied default preferences, so logins and stored values don't leak between tests. Codes and
 * tokens the cloud would send are read back from its log lines under the "AylaStandIn" tag.
 * Outcomes are checked through the latest toast, the next started intent, stored preferences and
 * the active account.
 */
package com.zenlavan.chiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.aylanetworks.aylasdk.AylaSystemSettings;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.zenlavan.chiyun.amap.AppParameters;
import com.zenlavan.chiyun.nest.AccountIconActivity;
import com.zenlavan.chiyun.nest.AccountManagerActivity;
import com.zenlavan.chiyun.nest.AppApplication;
import com.zenlavan.chiyun.nest.DisplayWebUrlActivity;
import com.zenlavan.chiyun.nest.InternetAccessCheckerService;
import com.zenlavan.chiyun.nest.LoginActivity;
import com.zenlavan.chiyun.nest.MainActivity;
import com.zenlavan.chiyun.nest.ModifyPwdActivity;
import com.zenlavan.chiyun.nest.RegisterAccountActivity;
import com.zenlavan.chiyun.nest.SetNickNameActivity;
import com.zenlavan.chiyun.nest.SpalshActivity;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.net.ResponseProxy;
import com.zenlavan.chiyun.util.AccountPhotoUtils;
import com.zenlavan.chiyun.util.PreferenceUtil;
import com.zenlavan.chiyun.util.RSACoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The account jobs through the app's screens, against the cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The running application, used by the helpers for strings, preferences and system services.
     */
    private Application app;

    @Before
    public void setUp() {
        // Resets the cloud so every test sees the same accounts, codes and sessions; the tests log
        // in to existing email and phone accounts without registering them first.
        AylaCloudStandIn.reset();
        app = AppApplication.getInstance();
        // commit writes synchronously, so the next read in this test already sees the empty store.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task queued on the main looper, so work posted by clicks, text changes and
        // lifecycle steps has finished before the next line looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after setText lets text watchers run, which is how the finish buttons become enabled
     * in the checks below.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    /**
     * performClick calls the view's click listener directly, without touch events.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Most success and failure paths report through a toast, so this is the usual message to
     * compare.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /** The last token or code the stand-in logged with this prefix ("sms code for PHONE"...). */
    private static String logged(String prefix) {
        // Every entry under the tag is scanned and the last match kept, so after a resend the
        // newest token wins; e.g. the prefix "sms code for 13900139000" matches the message "sms
        // code for 13900139000: <code>" and yields "<code>".
        String token = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AylaStandIn")) {
            if (item.msg.startsWith(prefix + ": ")) {
                // Skips the prefix and the two characters ": " that follow it, then trims.
                token = item.msg.substring(prefix.length() + 2).trim();
            }
        }
        // Fails the test here instead of handing null to a field.
        assertNotNull("nothing logged as " + prefix, token);
        return token;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so views exist and
        // listeners are set before any typing.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private LoginActivity tryLogin(String account, String password) {
        // Each attempt opens a fresh login screen, so fields and state from an earlier attempt
        // don't carry over.
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(login, R.id.et_account, account);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        return login;
    }

    private void assertLoggedIn(LoginActivity login, String account) {
        // getNextStartedActivity takes the intent off the queue; a second call returns the
        // following start, or null.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull("no screen after login, toast: " + toast(), next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MsgHelper's active account shows the session belongs to the expected user, not only that
        // the screen changed.
        assertEquals(account, MsgHelper.getInstance().getActiveAccount());
    }

    private void assertLoginRefused(LoginActivity login, String expectedToast) {
        // A refused login starts no screen at all.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(expectedToast, toast());
    }

    /** Fills the register / reset screen and asks for the code. */
    private RegisterAccountActivity requestCode(boolean reset, String account, String password) {
        Intent intent = new Intent(app, RegisterAccountActivity.class);
        // Without this extra the screen registers a new account; with it, it resets the password.
        if (reset) {
            intent.putExtra("is_reset_pwd", true);
        }
        RegisterAccountActivity register = start(RegisterAccountActivity.class, intent);
        type(register, R.id.et_account_id, account);
        type(register, R.id.et_set_pwd, password);
        // Both password fields get the same value so the confirmation matches.
        type(register, R.id.et_confirm_pwd, password);
        click(register, R.id.login_request_code_btn);
        return register;
    }

    private void finishWithCode(RegisterAccountActivity register, String code) {
        type(register, R.id.et_ver_code, code);
        // Checked before the click, so a refused code shows up as the cloud's message rather than
        // as a silently disabled button.
        assertTrue(register.findViewById(R.id.tv_register_finish).isEnabled());
        click(register, R.id.tv_register_finish);
    }

    private void assertBackAtLogin(Activity activity, String account) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("toast: " + toast(), next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen receives the account through the "account_name" extra.
        assertEquals(account, next.getStringExtra("account_name"));
    }

    private PreferenceUtil prefs() {
        return new PreferenceUtil(app);
    }

    // ---- start ----

    @Test
    public void splashShowsLoginButtonsOrLogsInByItselfWithinTheTokenLife() {
        // With nothing stored, the splash shows its login buttons instead of moving on.
        SpalshActivity splash = start(SpalshActivity.class, null);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_login).getVisibility());
        click(splash, R.id.login);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A login 3 hours ago is older than the 2-hour token life: buttons again.
        prefs().getEditor().putString(str(R.string.key_account), "alice@example.com")
                .putString(str(R.string.key_password), new RSACoder().encryptByPrivateKey("Password1"))
                .putLong(str(R.string.key_verify_time), System.currentTimeMillis() - 3 * 3600 * 1000L)
                .commit();
        // The stored login is 3 × 3600 × 1000 = 10,800,000 ms old, beyond the two-hour token life,
        // so the buttons show again.
        splash = start(SpalshActivity.class, null);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_login).getVisibility());

        // One hour ago: the splash opens the login screen, which logs in with the stored password.
        prefs().writeLong(str(R.string.key_verify_time), System.currentTimeMillis() - 3600 * 1000L);
        // but not once the user has left the splash before its time is up
        Duration splashTime = Duration.ofMillis(app.getResources().getInteger(R.integer.config_spalsh_time));
        // This splash is paused, stopped and destroyed before its time is up; running the clock
        // past the splash time must then start nothing for it.
        SpalshActivity left = Robolectric.buildActivity(SpalshActivity.class).setup().pause().stop().destroy().get();
        // idleFor moves the looper clock forward by the configured splash time, running tasks
        // posted with a delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(splashTime);
        assertNull(shadowOf(left).getNextStartedActivity());
        splash = start(SpalshActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(splashTime);
        Intent auto = shadowOf(splash).getNextStartedActivity();
        // LOGIN_AUTO tells the login screen to sign in with the stored account and password.
        assertTrue(auto.getBooleanExtra(LoginActivity.LOGIN_AUTO, false));
        LoginActivity login = start(LoginActivity.class, auto);
        // Advancing 300 ms lets the login screen's delayed automatic sign-in run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertLoggedIn(login, "alice@example.com");
    }

    @Test
    public void splashAnswersGlobalErrors() {
        SpalshActivity splash = start(SpalshActivity.class, null);
        // The proxy is fed raw JSON answers directly; each global error code has its own reaction,
        // here a toast for 200 and for 300.
        ResponseProxy proxy = new ResponseProxy(null);
        proxy.onResponse("{\"error\":200}");
        assertEquals(str(R.string.offline_error), toast());
        proxy.onResponse("{\"error\":300}");
        assertEquals(str(R.string.verfy_code_expire_error), toast());

        // 500 with a recent login over another screen: the authorize dialog; OK goes to login.
        assertLoggedIn(tryLogin("alice@example.com", "Password1"), "alice@example.com");
        start(AccountManagerActivity.class, new Intent(app, AccountManagerActivity.class));
        // With a recent login and another screen open, 500 raises the authorize dialog instead of
        // signing in again.
        proxy.onResponse("{\"error\":500}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Confirming the dialog also sets the login status to STATUS_KEEP_CLEAR.
        assertEquals(AppApplication.LOGIN_STATUS.STATUS_KEEP_CLEAR,
                ((AppApplication) app).getLoginStaus());

        // 500 once the login is older than the token life: a fresh automatic login.
        prefs().writeLong(str(R.string.key_verify_time), System.currentTimeMillis() - 3 * 3600 * 1000L);
        // Once the stored login is three hours old, the same 500 starts an automatic login instead
        // of the dialog.
        proxy.onResponse("{\"error\":500}");
        assertTrue(shadowOf(splash).getNextStartedActivity()
                .getBooleanExtra(LoginActivity.LOGIN_AUTO, false));
    }

    // ---- log in ----

    @Test
    public void loginWithEmailOrPhoneStoresTheLoginAndOpensTheDeviceList() {
        // A mixed-case email logs in and is kept lower-case, as the following checks show.
        LoginActivity login = tryLogin("Alice@Example.com", "Password1");
        assertLoggedIn(login, "alice@example.com");
        assertEquals("alice@example.com", prefs().readString(str(R.string.key_account)));
        // The password is stored encrypted with the private key and comes back with the public
        // key.
        assertEquals("Password1", new RSACoder().decryptByPublicKey(prefs().readString(str(R.string.key_password))));
        long verifyTime = prefs().readLong(str(R.string.key_verify_time));
        // The verify time is the wall-clock time of the login, so it is positive and not in the
        // future.
        assertTrue(verifyTime > 0 && verifyTime <= System.currentTimeMillis());

        // A mainland mobile number logs in the same way as an email.
        assertLoggedIn(tryLogin("13800138000", "Password4"), "13800138000");
    }

    @Test
    public void countrySpinnerPicksTheRegionAndRemembersIt() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // Before any choice the spinner follows the device locale, which here gives the USA
        // service location.
        assertEquals(AylaSystemSettings.ServiceLocation.USA, AppParameters.getServiceLocation());
        Spinner spinner = (Spinner) login.findViewById(R.id.spn_country);
        List<String> codes = java.util.Arrays.asList(app.getResources().getStringArray(R.array.country_codes));
        // Selecting "DE" fires the spinner listener, which remembers the country and switches the
        // service location to Europe.
        spinner.setSelection(codes.indexOf("DE"));
        idle();
        assertEquals(AylaSystemSettings.ServiceLocation.Europe, AppParameters.getServiceLocation());

        // A new login screen reads the remembered "DE" back, selects it and applies it at once.
        login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        assertEquals(codes.indexOf("DE"),
                ((Spinner) login.findViewById(R.id.spn_country)).getSelectedItemPosition());
        assertEquals(AylaSystemSettings.ServiceLocation.Europe, AppParameters.getServiceLocation());
    }

    @Test
    public void loginChecksAnswerWithTheirToasts() {
        // Local checks before any cloud call: empty account, empty password, a 5-character
        // password, then an account that is neither an email nor a phone number.
        assertLoginRefused(tryLogin("", "Password1"), str(R.string.account_empty_error));
        assertLoginRefused(tryLogin("alice@example.com", ""), str(R.string.password_empty_error));
        assertLoginRefused(tryLogin("alice@example.com", "Pass1"), str(R.string.password_short_error));
        assertLoginRefused(tryLogin("alice", "Password1"), str(R.string.account_format_error));

        // The cloud's own reasons come as the AuthError detail.
        assertLoginRefused(tryLogin("nobody@example.com", "Password1"), "Account not found");
        // The cloud's reason reaches the toast unchanged, for email and phone accounts alike; an
        // unconfirmed email is refused until its token is used.
        assertLoginRefused(tryLogin("alice@example.com", "Password9"), "Wrong password");
        assertLoginRefused(tryLogin("13800138000", "Password9"), "Wrong password");
        assertLoginRefused(tryLogin("carol@example.com", "Password3"),
                "Account not confirmed: confirm it with the emailed token first");

        // Without a connected network the checker service reports no access.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network, the checker service created here reports NO_ACCESS and the login
        // is refused with account_verify_failed.
        ServiceController<InternetAccessCheckerService> checker =
                Robolectric.buildService(InternetAccessCheckerService.class).create();
        try {
            assertEquals(InternetAccessCheckerService.INTERNET_STATUS.NO_ACCESS,
                    InternetAccessCheckerService.isInternetConnectionAvailable());
            assertLoginRefused(tryLogin("alice@example.com", "Password1"), str(R.string.account_verify_failed));
        } finally {
            // Destroyed in finally so the service stops even when an assertion fails.
            checker.destroy();
        }
    }

    // ---- register ----

    @Test
    public void registerByEmailConfirmsWithTheMailedTokenThenLogsIn() {
        // Asking for a code for a new email logs a confirmation token and shows the email success
        // toast.
        RegisterAccountActivity register = requestCode(false, "dave@example.com", "Password5");
        assertEquals(str(R.string.get_email_verification_code_success), toast());
        String first = logged("confirmation token for dave@example.com");

        // Signing up the still unconfirmed email again resends the confirmation.
        requestCode(false, "dave@example.com", "Password5");
        // A second request for the same unconfirmed email sends a new token; logged() returns the
        // latest, which must differ from the first.
        assertEquals(str(R.string.get_email_verification_code_success), toast());
        String token = logged("confirmation token for dave@example.com");
        assertFalse(first.equals(token));

        // The newer token completes the registration on the first screen, then the screen returns
        // to login with the account filled in.
        finishWithCode(register, token);
        assertEquals(str(R.string.sign_success), toast());
        assertBackAtLogin(register, "dave@example.com");
        assertLoggedIn(tryLogin("dave@example.com", "Password5"), "dave@example.com");
    }

    @Test
    public void registerByPhoneWithTheSmsCodeThenLogsIn() {
        // A phone number gets a 6-digit SMS code instead of an emailed token.
        RegisterAccountActivity register = requestCode(false, "13900139000", "Password6");
        assertEquals(str(R.string.get_phone_verification_code_success), toast());
        finishWithCode(register, logged("sms code for 13900139000"));
        assertEquals(str(R.string.sign_success), toast());
        assertBackAtLogin(register, "13900139000");
        assertLoggedIn(tryLogin("13900139000", "Password6"), "13900139000");
    }

    @Test
    public void registerAndResetRefuseWrongOrExpiredCodesAndKnownAccounts() {
        RegisterAccountActivity register = requestCode(false, "erin@example.com", "Password7");
        // A wrong token leaves the screen open and shows the cloud's message.
        finishWithCode(register, "wrongtoken");
        assertEquals("confirmation token is invalid", toast());
        assertNull(shadowOf(register).getNextStartedActivity());

        register = requestCode(false, "13900139001", "Password7");
        String code = logged("sms code for 13900139001");
        // Picks a 6-digit code sure to differ from the real one: "000000", or "111111" if the real
        // code is "000000".
        finishWithCode(register, code.equals("000000") ? "111111" : "000000");
        assertEquals("sms code is wrong", toast());
        // Eleven minutes of looper time pass, after which the correct code is refused as expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        finishWithCode(register, code);
        assertEquals("sms code has expired", toast());
        assertNull(shadowOf(register).getNextStartedActivity());

        // Reset refuses a wrong reset token the same way.
        RegisterAccountActivity reset = requestCode(true, "alice@example.com", "NewPass11");
        finishWithCode(reset, "wrongtoken");
        assertEquals("reset password token is invalid", toast());

        // A confirmed email or a registered phone cannot sign up again.
        requestCode(false, "alice@example.com", "Password1");
        // Asking for a code fails for an email already confirmed and for a phone already
        // registered, each with the cloud's message.
        assertEquals("email was already confirmed", toast());
        requestCode(false, "13800138000", "Password4");
        assertEquals("phone number 13800138000 is already registered", toast());
    }

    // ---- reset a password ----

    @Test
    public void resetPasswordByEmailAndByPhone() {
        // An email reset uses an emailed reset token, a phone reset an SMS code.
        RegisterAccountActivity reset = requestCode(true, "alice@example.com", "NewPass11");
        assertEquals(str(R.string.get_email_verification_code_success), toast());
        finishWithCode(reset, logged("reset token for alice@example.com"));
        assertEquals(str(R.string.reset_pwd_success), toast());
        assertBackAtLogin(reset, "alice@example.com");
        // After the reset the old password is refused and the new one accepted.
        assertNull(shadowOf(tryLogin("alice@example.com", "Password1")).getNextStartedActivity());
        assertLoggedIn(tryLogin("alice@example.com", "NewPass11"), "alice@example.com");

        reset = requestCode(true, "13800138000", "NewPass44");
        assertEquals(str(R.string.get_phone_verification_code_success), toast());
        finishWithCode(reset, logged("sms code for 13800138000"));
        assertEquals(str(R.string.reset_pwd_success), toast());
        assertBackAtLogin(reset, "13800138000");
        // The same holds for the phone account and its new password.
        assertNull(shadowOf(tryLogin("13800138000", "Password4")).getNextStartedActivity());
        assertLoggedIn(tryLogin("13800138000", "NewPass44"), "13800138000");
    }

    // ---- clause ----

    @Test
    public void clauseLinkOpensTheAssetPage() throws Exception {
        RegisterAccountActivity register = start(RegisterAccountActivity.class,
                new Intent(app, RegisterAccountActivity.class));
        TextView note = (TextView) register.findViewById(R.id.tv_register_note);
        Spanned text = (Spanned) note.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span in the note is called directly, without touch handling.
        links[0].onClick(note);
        Intent page = shadowOf(register).getNextStartedActivity();
        assertEquals(DisplayWebUrlActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/htmls/clause.htm", page.getStringExtra("url"));
        // Opening and closing the asset fails the test if the page is missing from the assets.
        app.getAssets().open("htmls/clause.htm").close();
        DisplayWebUrlActivity web = start(DisplayWebUrlActivity.class, page);
        // The web screen's title is the clause name string.
        assertEquals(str(R.string.zhiyun_clause2), web.getSupportActionBar().getTitle());
    }

    // ---- account screen ----

    private AccountManagerActivity accountScreen() {
        // Logs in first, so the account screen has an active account to show.
        assertLoggedIn(tryLogin("alice@example.com", "Password1"), "alice@example.com");
        return start(AccountManagerActivity.class, new Intent(app, AccountManagerActivity.class));
    }

    @Test
        public void accountScreenShowsTheAccountAndSetsNickNameAndIcon() throws Exception {
        AccountManagerActivity account = accountScreen();
        assertEquals("alice@example.com", ((TextView) account.findViewById(R.id.tv_account_name)).getText().toString());
        // With empty phone preferences the nick name shown comes from the cloud.
        assertEquals("Alice", ((TextView) account.findViewById(R.id.tv_account_nick_name)).getText().toString());

        // nick name: the cloud first, then the phone
        click(account, R.id.ll_account_nick_name);
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(account).getNextStartedActivityForResult();
        // The nick-name screen is started for a result, with set_nickname_type 0.
        assertEquals(0, request.intent.getIntExtra("set_nickname_type", -1));
        SetNickNameActivity nick = start(SetNickNameActivity.class, request.intent);
        type(nick, R.id.et_account_new_name, "Ally");
        click(nick, R.id.tv_confirm_name);
        assertEquals(Activity.RESULT_OK, shadowOf(nick).getResultCode());
        // receiveResult hands the nick screen's result back to the account screen, as the
        // framework would on return.
        shadowOf(account).receiveResult(request.intent, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        assertEquals("Ally", ((TextView) account.findViewById(R.id.tv_account_nick_name)).getText().toString());
        // After clearing the phone's preferences, a new account screen still shows the new name,
        // so it was saved in the cloud as well.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AccountManagerActivity again = start(AccountManagerActivity.class, new Intent(app, AccountManagerActivity.class));
        assertEquals("Ally", ((TextView) again.findViewById(R.id.tv_account_nick_name)).getText().toString());

        // icon: pick a 200x100 picture (red | green square | blue), get its green centre back
        click(account, R.id.rl_account_icon);
        request = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(AccountIconActivity.class.getName(), request.intent.getComponent().getClassName());
        AccountIconActivity icon = start(AccountIconActivity.class, request.intent);
        click(icon, R.id.tv_choose_icon);
        Intent pick = shadowOf(icon).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 200×100 picture: red for x below 50, green for 50 to 149, blue from 150, so the centred
        // 100×100 square is all green.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                image.setRGB(x, y, x < 50 ? 0xFF0000 : x < 150 ? 0x00FF00 : 0x0000FF);
            }
        }
        ImageIO.write(image, "png", png);
        // Registering the stream lets the icon screen read the picked picture through the content
        // resolver.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(icon).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(icon).getResultCode());
        assertTrue(icon.isFinishing());
        Uri saved = AccountPhotoUtils.generateTempCroppedImageUri(app, "alice@example.com");
        Bitmap bitmap = AccountPhotoUtils.getBitmapFromUri(app, saved);
        // The saved icon is 360×360; green pixels at x 2 and x 357 show the centre square was
        // cropped and scaled, leaving out the red and blue sides.
        assertEquals(360, bitmap.getWidth());
        assertEquals(360, bitmap.getHeight());
        assertEquals(Color.GREEN, bitmap.getPixel(2, 180));
        assertEquals(Color.GREEN, bitmap.getPixel(357, 180));

        // Returning RESULT_OK without data makes the account screen show the icon as a bitmap.
        shadowOf(account).receiveResult(request.intent, Activity.RESULT_OK, null);
        ImageView shown = (ImageView) account.findViewById(R.id.iv_account_icon);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void accountScreenChangesThePasswordAndLogsOut() {
        AccountManagerActivity account = accountScreen();
        click(account, R.id.ll_modify_pwd);
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(ModifyPwdActivity.class.getName(), next.getComponent().getClassName());
        ModifyPwdActivity modify = start(ModifyPwdActivity.class, next);
        View finish = modify.findViewById(R.id.tv_modify_pwd_finish);
        type(modify, R.id.et_old_pwd, "Password9");
        type(modify, R.id.et_new_pwd, "Short1");
        type(modify, R.id.et_confirm_new_pwd, "Short1");
        // Finish stays disabled while the new password has 6 characters or the two new fields
        // differ; it enables only when both hold "Password8".
        assertFalse(finish.isEnabled());
        type(modify, R.id.et_new_pwd, "Password8");
        assertFalse(finish.isEnabled());
        type(modify, R.id.et_confirm_new_pwd, "Password8");
        assertTrue(finish.isEnabled());
        click(modify, R.id.tv_modify_pwd_finish);
        // A wrong current password keeps the screen open and shows the cloud's message.
        assertFalse(modify.isFinishing());
        assertEquals("Current password is wrong", toast());

        type(modify, R.id.et_old_pwd, "Password1");
        click(modify, R.id.tv_modify_pwd_finish);
        assertEquals(str(R.string.modify_pwd_success), toast());
        assertTrue(modify.isFinishing());
        // On success the new password replaces the stored one, still encrypted.
        assertEquals("Password8", new RSACoder().decryptByPublicKey(prefs().readString(str(R.string.key_password))));

        click(account, R.id.tv_logout);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertTrue(account.isFinishing());
        // Logging out opens the login screen, finishes this one and sets the status to
        // STATUS_KEEP_CLEAR.
        assertEquals(AppApplication.LOGIN_STATUS.STATUS_KEEP_CLEAR, ((AppApplication) app).getLoginStaus());
        final String[] failure = new String[1];
        AMAPCore.sharedInstance().getSessionManager().fetchUserProfile(null, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                failure[0] = error.getMessage();
            }
        });
        idle();
        // After logout the session manager has no signed-in user, so a profile fetch fails with
        // "Not signed in".
        assertEquals("Not signed in", failure[0]);
        assertNull(shadowOf(tryLogin("alice@example.com", "Password1")).getNextStartedActivity());
        // The changed password is the one the cloud now accepts.
        assertLoggedIn(tryLogin("alice@example.com", "Password8"), "alice@example.com");
    }
}
