package com.landicorp.pinpad;

/**
 * Pinpad 信息: 设备名和32字节的序列号
 */
public class PinpadInfo {
    /**
     * setPinpadSerialNum refuses 31 bytes; the tests use exactly 32.
     */
    public String mName;
    public byte[] mSerialNum;
}
