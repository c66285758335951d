package com.quavaren.push.model;

/**
 * Every instance reports failure with no message.
 */
public class PushResponse {

    public boolean isSuccess() {
        return false;
    }

    public String getMessage() {
        return null;
    }

}
