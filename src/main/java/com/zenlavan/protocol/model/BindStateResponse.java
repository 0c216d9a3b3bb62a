/*
 * Error code and device bind state from a bind-state answer; both fields are read-only.
 */
package com.zenlavan.protocol.model;

/**
 * Answer to the bind-state query.
 */
public class BindStateResponse {
    private int error;
    private BindState bind_state;

    public int getError() {
        return error;
    }

    public BindState getBindState() {
        return bind_state;
    }
}
