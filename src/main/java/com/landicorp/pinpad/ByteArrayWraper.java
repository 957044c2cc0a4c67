/*
 * Returns a byte array to callers; the setter stores the reference without copying it.
 */
package com.landicorp.pinpad;

/**
 * byte数组的包装, 用于输出参数
 */
public class ByteArrayWraper {
    public void setByteArrayValue(byte[] value) {
        mByteArray = value;
    }

    public byte[] mByteArray;
}
