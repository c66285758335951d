package com.quavaren.push.model;

/**
 * The hub's answer: {"success": true|false, "message": "..."}; the message may be absent.
 */
public class PushResponse {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

}
