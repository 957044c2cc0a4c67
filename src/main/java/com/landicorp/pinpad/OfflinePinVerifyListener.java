/*
 * Implemented by the app; the tests' Heard logs the APDU result and both status words.
 */
package com.landicorp.pinpad;

/**
 * 脱机PIN校验结果的监听器, 由应用提供
 */
public interface OfflinePinVerifyListener {
    void onOfflinePinVerified(OfflinePinVerifyResult result);
}
