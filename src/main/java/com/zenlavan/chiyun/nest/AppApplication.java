/*
 * Application singleton that tracks every live activity through lifecycle callbacks and holds the
 * app-wide login status and a shared toast. mActivities lists created, not-yet-destroyed
 * activities with the newest first, and resumedActivitys holds those currently resumed.
 * InternetAccessCheckerService is started when the first activity is created into an empty list
 * and stopped when the list empties again on destroy. finishAllActivity uses the list to close
 * every screen, for example on logout.
 */
package com.zenlavan.chiyun.nest;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Assigned in onCreate, so getInstance returns null before the Application's onCreate has run.
     */
    static AppApplication sAppApplication;

    private Set<Activity> resumedActivitys = new HashSet<>();

    private Toast mToast;

    protected List<Activity> mActivities = new ArrayList<>();
    public enum LOGIN_STATUS {STATUS_NONE, STATUS_EXIT, STATUS_KEEP, STATUS_KEEP_CLEAR}
    /**
     * Starts as STATUS_NONE; logout in AccountManagerActivity sets STATUS_KEEP_CLEAR.
     */
    private LOGIN_STATUS mLoginStaus = LOGIN_STATUS.STATUS_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppApplication = this;

        // Track created and resumed activities
        registerActivityLifecycleCallbacks(this);
    }

    public static AppApplication getInstance() {
        return sAppApplication;
    }

    public void setLoginStaus(LOGIN_STATUS loginStaus) {
        mLoginStaus = loginStaus;
    }

    public LOGIN_STATUS getLoginStaus() {
        return mLoginStaus;
    }

    public void showToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void finishAllActivity() {
        for (Activity activity : mActivities) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Checked before adding: an empty list means this is the first activity since none were
        // alive, so the connectivity service is started here.
        if (mActivities.isEmpty() ) {
            startService(new Intent(this, InternetAccessCheckerService.class));
        }

        // The contains check stops a duplicate entry if the callback fires twice for the same
        // activity.
        if (!mActivities.contains(activity)) {
            mActivities.add(0, activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!resumedActivitys.isEmpty()) {
        }
        resumedActivitys.add(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivitys.remove(activity);
        if (resumedActivitys.isEmpty()) {
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        /*
        mActivities.add(0, activity)对于activity栈来说一直在向栈顶插入
         */
        mActivities.remove(activity);
        // Pairs with the start in onActivityCreated: once the last tracked activity is destroyed,
        // the service is stopped.
        if (mActivities.isEmpty()) {
            stopService(new Intent(this, InternetAccessCheckerService.class));
        }
    }
}
