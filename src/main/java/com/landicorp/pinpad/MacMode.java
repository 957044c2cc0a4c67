/*
 * A new MacMode has every char option at 0 and bUseRouteEnc false.
 */
package com.landicorp.pinpad;

/**
 * MAC 计算模式
 */
public class MacMode {
    public char    mPaddingMode;
    public char    mMacAlgorthm;
    public char    mGenerateOrVerify;
    public boolean bUseRouteEnc;
}
