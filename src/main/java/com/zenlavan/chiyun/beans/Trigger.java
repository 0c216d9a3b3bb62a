package com.zenlavan.chiyun.beans;

/**
 * One step of a day's week program: from time (minutes after midnight) on, the device holds
 * temperature (degrees Celsius).
 */
public class Trigger {
    private int mTime;
    private float mTemperature;

    public Trigger(int time, float temperature) {
        mTime = time;
        mTemperature = temperature;
    }

    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;
    }
}
