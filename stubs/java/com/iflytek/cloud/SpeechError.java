/*
 * Stand-in for the cloud speech SDK (com.iflytek.cloud), which is not served by any package
 * registry and needs its cloud service: an error with its code and text.
 */
package com.iflytek.cloud;

public class SpeechError {
    private int code;
    private String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? description + " (" + code + ")" : description;
    }
}
