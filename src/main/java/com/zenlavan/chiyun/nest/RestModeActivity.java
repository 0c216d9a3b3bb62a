/*
 * Lets the user choose a rest mode of none, one day or two days from a radio group and marks the
 * Saturday and Sunday labels to match. onCreate copies the "rest_mode" extra into both mode
 * fields, then initViews checks the matching button and updateViews paints the labels. Each new
 * selection updates only the pending mode and repaints. Leaving by the up arrow or by back
 * compares the pending mode with the starting one: a change is returned under "rest_mode" with
 * RESULT_OK, and no change gives RESULT_CANCELED.
 */
package com.zenlavan.chiyun.nest;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.util.Utils;

public class RestModeActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup mRadioGroup = null;
    private TextView mSaturdayTextView = null;
    private TextView mSundayTextView = null;


    /**
     * Mode the caller passed in; it is never changed here, so leaving can tell whether the user
     * really made a change.
     */
    private int mResetMode = 0;
    /**
     * Mode currently selected on screen; it starts equal to mResetMode and is what gets returned.
     */
    private int mNewResetMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest_mode);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.rest_mode_settings);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("rest_mode")) {
                mResetMode = intent.getIntExtra("rest_mode", 0);
                mNewResetMode = mResetMode;
            }
        }
        initViews();
        updateViews();
    }

    private void initViews() {
        mRadioGroup = findViewById(R.id.rg_reset_mode);
        mRadioGroup.setOnCheckedChangeListener(this);
        // The labels must be looked up before check() below, because check() fires
        // onCheckedChanged, which calls updateViews on them.
        mSaturdayTextView = findViewById(R.id.iv_reset_saturday);
        mSundayTextView = findViewById(R.id.iv_reset_sunday);
        // A mode matching none of the three constants checks no button, and updateViews then
        // leaves the labels as the layout drew them.
        if (mNewResetMode == Utils.RESET_MODE_NONE_DAYS) {
            mRadioGroup.check(R.id.btn_reset_mode_none);
        } else if (mNewResetMode == Utils.RESET_MODE_TWO_DAYS) {
            mRadioGroup.check(R.id.btn_reset_mode_two_days);
        } else if (mNewResetMode == Utils.RESET_MODE_ONE_DAYS) {
            mRadioGroup.check(R.id.btn_reset_mode_one_days);
        }
    }
    
    private void updateViews() {
        // Red marks a rest day: two days makes both labels red, one day makes only Sunday red, and
        // none makes both white.
        if (mNewResetMode == Utils.RESET_MODE_TWO_DAYS) {
            mSaturdayTextView.setBackgroundResource(R.drawable.number_with_red_circle_bg);
            mSundayTextView.setBackgroundResource(R.drawable.number_with_red_circle_bg);
        } else if (mNewResetMode == Utils.RESET_MODE_ONE_DAYS) {
            mSaturdayTextView.setBackgroundResource(R.drawable.number_with_white_circle_bg);
            mSundayTextView.setBackgroundResource(R.drawable.number_with_red_circle_bg);
        } else if (mNewResetMode == Utils.RESET_MODE_NONE_DAYS) {
            mSaturdayTextView.setBackgroundResource(R.drawable.number_with_white_circle_bg);
            mSundayTextView.setBackgroundResource(R.drawable.number_with_white_circle_bg);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        if (item.getItemId() == android.R.id.home) {
            // Example: started at TWO_DAYS and the user picks ONE_DAYS, so ONE_DAYS is returned;
            // if they pick TWO_DAYS again before leaving, the result is cancelled.
            if (mNewResetMode == mResetMode) {
                setResult(RESULT_CANCELED);
            } else {
                Intent intent = new Intent();
                intent.putExtra("rest_mode", mNewResetMode);
                setResult(RESULT_OK, intent);
            }

            finish();
            return true;          
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same result rule as the up arrow, so both ways out report the choice in the same way.
        if (mNewResetMode == mResetMode) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent();
            intent.putExtra("rest_mode", mNewResetMode);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.btn_reset_mode_none:
            mNewResetMode = Utils.RESET_MODE_NONE_DAYS;
            updateViews();
            break;
        case R.id.btn_reset_mode_one_days:
            mNewResetMode = Utils.RESET_MODE_ONE_DAYS;
            updateViews();
            break;
        case R.id.btn_reset_mode_two_days:
            mNewResetMode = Utils.RESET_MODE_TWO_DAYS;
            updateViews();
            break;
        }
    }

}
