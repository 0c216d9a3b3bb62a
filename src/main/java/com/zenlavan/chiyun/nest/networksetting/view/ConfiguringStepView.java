/*
 * Shows three step labels in a horizontal row and colours each one from a State. setState turns
 * the State into one of four codes per step (waiting, working, done, failed), and showSteps turns
 * each code into a colour. The constructor builds the labels from STEP_NAMES and starts in READY,
 * with every step waiting. mState only records the last state set, for getState.
 */
package com.zenlavan.chiyun.nest.networksetting.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavan.chiyun.R;

/**
 * The three steps of adding a device in a row: 1 the device joins the Wi-Fi, 2 it is bound to the
 * account, 3 done. Each step is coloured as waiting, working, done or failed from the state.
 */
public class ConfiguringStepView extends LinearLayout {

    /**
     * There is no state for step 3 failing; STEP_3_WORKING already shows all three steps as done.
     */
    public enum State {
        READY,
        STEP_1_WORKING,
        STEP_1_FAIL,
        STEP_2_WORKING,
        STEP_2_FAIL,
        STEP_3_WORKING
    }

    /**
     * These codes are used only by showSteps, where any other value falls back to the waiting
     * colour.
     */
    private static final int STEP_WAITING = 0;
    private static final int STEP_WORKING = 1;
    private static final int STEP_DONE = 2;
    private static final int STEP_FAILED = 3;

    /**
     * The length of this array sets how many labels the constructor builds. Each entry is a format
     * string that gets the step's 1-based number.
     */
    private static final int[] STEP_NAMES = {R.string.onb_step_connect_wifi,
            R.string.onb_step_bind_device, R.string.onb_step_done};

    private final TextView[] mSteps = new TextView[STEP_NAMES.length];

    private State mState = State.READY;

    public ConfiguringStepView(Context context) {
        this(context, null);
    }

    public ConfiguringStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STEP_NAMES.length; i++) {
            TextView step = new TextView(context);
            step.setGravity(Gravity.CENTER);
            // i + 1 is the format argument, so index 0 shows step 1 and index 2 shows step 3.
            step.setText(context.getString(STEP_NAMES[i], i + 1));
            // A width of 0 with weight 1 splits the row evenly among the labels.
            addView(step, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            mSteps[i] = step;
        }
        // Sets the waiting colour right away, because the labels have no step colour until
        // setState runs.
        setState(State.READY);
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        switch (state) {
            case READY:
                showSteps(STEP_WAITING, STEP_WAITING, STEP_WAITING);
                break;
            case STEP_1_WORKING:
                showSteps(STEP_WORKING, STEP_WAITING, STEP_WAITING);
                break;
            case STEP_1_FAIL:
                showSteps(STEP_FAILED, STEP_WAITING, STEP_WAITING);
                break;
            case STEP_2_WORKING:
                showSteps(STEP_DONE, STEP_WORKING, STEP_WAITING);
                break;
            case STEP_2_FAIL:
                showSteps(STEP_DONE, STEP_FAILED, STEP_WAITING);
                break;
            case STEP_3_WORKING:
                // the device is bound: the last step is reached
                showSteps(STEP_DONE, STEP_DONE, STEP_DONE);
                break;
        }
    }

    /**
     * Needs at least mSteps.length codes, because code i colours mSteps[i]. For example,
     * STEP_2_FAIL passes (STEP_DONE, STEP_FAILED, STEP_WAITING): step 1 is done, step 2 has failed
     * and step 3 is waiting.
     */
    private void showSteps(int... stepStates) {
        for (int i = 0; i < mSteps.length; i++) {
            int color;
            switch (stepStates[i]) {
                case STEP_WORKING:
                    color = R.color.onb_step_working;
                    break;
                case STEP_DONE:
                    color = R.color.onb_step_done;
                    break;
                case STEP_FAILED:
                    color = R.color.onb_step_failed;
                    break;
                default:
                    color = R.color.onb_step_waiting;
                    break;
            }
            // setTextColor takes a colour value, not a resource id, so ContextCompat resolves the
            // id first.
            mSteps[i].setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }
}
