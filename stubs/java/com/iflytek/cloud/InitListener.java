/*
 * Stand-in for the cloud speech SDK (com.iflytek.cloud), which is not served by any package
 * registry and needs its cloud service: the init callback.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
