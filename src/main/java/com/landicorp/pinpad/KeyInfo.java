/*
 * mCfg starts as an empty KeyCfg, so checkKey callers find it non-null.
 */
package com.landicorp.pinpad;

/**
 * checkKey 返回的密钥信息
 */
public class KeyInfo {
    public KeyCfg mCfg = new KeyCfg();
}
