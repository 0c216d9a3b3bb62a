package com.zenlavan.chiyun.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AppParameters;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Input rules, the country spinner and the nick names kept on the phone.
 */
public class Utils {

    /**
     * Rest modes of a week program; each value is an index into R.array.rest_mode_strings.
     */
    public static final int RESET_MODE_NONE_DAYS = 0;
    public static final int RESET_MODE_ONE_DAYS = 1;
    public static final int RESET_MODE_TWO_DAYS = 2;

    private static final String KEY_COUNTRY = "key_country";
    private static final String KEY_ACCOUNT_NICK_NAME = "account_nick_name_";
    private static final String KEY_DEVICE_NICK_NAME = "device_nick_name_";
    private static final String KEY_TEMP_TIME_SETTING = "temp_time_setting_";

    private static final int PASSWORD_MIN_LENGTH = 8;

    /**
     * Mainland mobile numbers: 11 digits starting with 1.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * SMS codes are 6 digits; emailed confirmation and reset tokens are one word of letters,
     * digits, '-' or '_'.
     */
    private static final Pattern SMS_CODE = Pattern.compile("^\\d{6}$");
    private static final Pattern EMAIL_TOKEN = Pattern.compile("^[A-Za-z0-9_-]+$");

    public interface OnCountrySelectedListener {
        /**
         * country is the upper-case two-letter code of the chosen country.
         */
        void onCountrySelected(String country);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhoneNumberValid(String phone) {
        return phone != null && PHONE_NUMBER.matcher(phone).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH;
    }

    /**
     * isEmail picks the rule: an emailed token for email accounts, a 6-digit SMS code otherwise.
     */
    public static boolean isVerCodeValid(String code, boolean isEmail) {
        if (code == null) {
            return false;
        }
        return isEmail ? EMAIL_TOKEN.matcher(code).matches() : SMS_CODE.matcher(code).matches();
    }

    /**
     * Fills the spinner with R.array.country_codes and selects the remembered country, or the
     * phone's country, or the first entry. The shown country is applied at once
     * (AppParameters.onCountryChanged, which initializes the core, then the listener); a country
     * the user picks later is remembered and applied the same way.
     */
    public static void initCountrySpinner(final Context context, Spinner spinner,
                                          final OnCountrySelectedListener listener) {
        final String[] codes = context.getResources().getStringArray(R.array.country_codes);
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            names[i] = new Locale("", codes[i]).getDisplayCountry();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final PreferenceUtil preference = new PreferenceUtil(context);
        String country = preference.readString(KEY_COUNTRY);
        if (country.length() == 0) {
            country = Locale.getDefault().getCountry();
        }
        final int selected = Math.max(Arrays.asList(codes).indexOf(country), 0);
        spinner.setSelection(selected);
        applyCountry(codes[selected], listener);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner also reports the initial selection; only a change is applied.
            private int mApplied = selected;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == mApplied) {
                    return;
                }
                mApplied = position;
                preference.writeString(KEY_COUNTRY, codes[position]);
                applyCountry(codes[position], listener);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private static void applyCountry(String country, OnCountrySelectedListener listener) {
        LogUtil.d("country: " + country);
        AppParameters.onCountryChanged(new Locale("", country));
        if (listener != null) {
            listener.onCountrySelected(country);
        }
    }

    public static void saveNickNameForAccount(Context context, String account, String nickName) {
        new PreferenceUtil(context).writeString(KEY_ACCOUNT_NICK_NAME + account, nickName);
    }

    /**
     * Returns "" when none is saved.
     */
    public static String getNickNameForAccount(Context context, String account) {
        return new PreferenceUtil(context).readString(KEY_ACCOUNT_NICK_NAME + account);
    }

    public static void saveNickNameForDevice(Context context, String dsn, String nickName) {
        new PreferenceUtil(context).writeString(KEY_DEVICE_NICK_NAME + dsn, nickName);
    }

    /**
     * Returns "" when none is saved.
     */
    public static String getNickNameForDevice(Context context, String dsn) {
        return new PreferenceUtil(context).readString(KEY_DEVICE_NICK_NAME + dsn);
    }

    /**
     * Drops the temperature-time setting kept on the phone for a device that left the account.
     * The programs themselves live in the device's properties.
     */
    public static void deleteTemperatureTimeSettingForDeviceId(Context context, String dsn) {
        new PreferenceUtil(context).remove(KEY_TEMP_TIME_SETTING + dsn);
    }

    /**
     * The manifest's versionName, or "" if the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("getAppVersion: " + e);
            return "";
        }
    }
}
