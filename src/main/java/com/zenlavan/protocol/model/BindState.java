package com.zenlavan.protocol.model;

/**
 * Bind state of one device: the account it is bound to, its id and a Bind.Status result.
 */
public class BindState {
    private int result;
    private String account;
    private String id;

    public int getResult() {
        return result;
    }

    public String getAccount() {
        return account;
    }

    public String getId() {
        return id;
    }
}
