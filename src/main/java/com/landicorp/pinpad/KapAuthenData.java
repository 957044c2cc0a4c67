/*
 * Holds a KAP's authentication bytes; mAuthenData stays null until a caller sets it.
 */
package com.landicorp.pinpad;

/**
 * KAP 的认证数据
 */
public class KapAuthenData {
    public byte[] mAuthenData;
}
