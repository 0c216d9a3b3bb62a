package com.zenlavan.protocol.model;

/**
 * Device timer program. A Trigger is one switching point of it.
 */
public class Timer {
    public static class Trigger {
    }
}
