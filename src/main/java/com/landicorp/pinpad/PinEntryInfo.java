/*
 * getPinEntryInfo fills mPinBlock; the tests compare it with format 0 blocks.
 */
package com.landicorp.pinpad;

/**
 * 最后一次完成的PIN输入的信息
 */
public class PinEntryInfo {
    public byte[] mPinBlock;
}
