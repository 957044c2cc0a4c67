package com.landicorp.pinpad;

/**
 * 脱机PIN校验结果: APDU执行结果, SW1, SW2
 */
public class OfflinePinVerifyResult {
    /**
     * SW1 SW2 90 00 means the card accepted the PIN; a nonzero mAPDURet came with 00 00.
     */
    public byte mAPDURet;
    public byte mSW1;
    public byte mSW2;
}
