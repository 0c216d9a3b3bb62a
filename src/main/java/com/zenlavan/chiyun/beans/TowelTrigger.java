package com.zenlavan.chiyun.beans;

/**
 * One period of a day's towel program, start and end in minutes after midnight.
 */
public class TowelTrigger {
    private int mStart;
    private int mEnd;

    public TowelTrigger(int start, int end) {
        mStart = start;
        mEnd = end;
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    public int getEnd() {
        return mEnd;
    }

    public void setEnd(int end) {
        mEnd = end;
    }
}
