package com.landicorp.pinpad;

/**
 * boolean 的包装, 用于输出参数
 */
public class BooleanWraper {
    /**
     * Written by the called method; the caller reads it afterwards.
     */
    public boolean mBooleanValue;
}
