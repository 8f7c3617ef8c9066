package com.ixvirex.sdk;

/**
 * Why a Droi operation failed: a code and a message.
 */
public class DroiError {
    public final int code;
    public final String message;

    public DroiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
