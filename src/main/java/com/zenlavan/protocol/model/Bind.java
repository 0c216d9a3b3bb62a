package com.zenlavan.protocol.model;

/**
 * Binding of a device to an account. Status holds the results a bind-state answer can carry.
 */
public class Bind {
    public static class Status {
        public static final int SUCCESS = 0;
        public static final int BINDING = 1;
        public static final int BINDED = 2;
        public static final int OFFLINE = 3;
    }
}
