/*
 * Stand-in for the cloud speech SDK (com.iflytek.cloud), which is not served by any package
 * registry and needs its cloud service: a recogniser whose service cannot be reached here, so every
 * listening session ends at once with onError.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;

public class SpeechRecognizer {
    public static final int ERROR_NO_NETWORK = 20001;
    private HashMap<String, String> parameters = new HashMap<>();

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (listener != null) listener.onInit(0);
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener listener) {
        // Errors synchronously, before startListening returns; the real SDK calls back later.
        listener.onError(new SpeechError(ERROR_NO_NETWORK, "speech service unavailable"));
        return 0;
    }

    public boolean isListening() {
        return false;
    }

    public int writeAudio(byte[] buffer, int offset, int length) {
        return ERROR_NO_NETWORK;
    }

    public void stopListening() {
    }
}
