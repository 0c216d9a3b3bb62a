/*
 * Base activity that records the most recently resumed activity in a static field shared by all
 * subclasses. It also keeps a per-instance paused flag for isPaused and exposes the activity
 * itself as mContext.
 */
package com.zenlavan.chiyun.nest;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private boolean mIsPaused;//正在被其他Activity占据中
    /**
     * Static, so every instance sees the same value. It is overwritten on each resume and not
     * cleared on pause or destroy.
     */
    private static Activity sCurrentActivity;

    public Context mContext;

    public Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }
    
    @Override
    protected void onPause() {
        // Set before super.onPause so isPaused is already true while the pause is handled.
        mIsPaused = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // the most recently resumed activity becomes the current one
        sCurrentActivity = this;
        mIsPaused = false;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    public boolean isPaused() {
        return mIsPaused;
    }
}
