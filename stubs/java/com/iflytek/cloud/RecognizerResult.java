/*
 * Stand-in for the cloud speech SDK (com.iflytek.cloud), which is not served by any package
 * registry and needs its cloud service: a recognition result, its JSON text.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private String result;

    public RecognizerResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
