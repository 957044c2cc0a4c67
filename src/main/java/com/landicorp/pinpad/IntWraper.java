/*
 * Carries an int out of a call; the getter, the setter and the public mIntValue all use one field.
 */
package com.landicorp.pinpad;

/**
 * int 的包装, 用于输出参数
 */
public class IntWraper {
    public IntWraper(int value) {
        mIntValue = value;
    }

    public int getIntValue() {
        return mIntValue;
    }

    public void setIntValue(int value) {
        mIntValue = value;
    }

    public int mIntValue;
}
