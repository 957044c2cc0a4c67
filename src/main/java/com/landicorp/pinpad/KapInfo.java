package com.landicorp.pinpad;

/**
 * KAP 信息
 */
public class KapInfo {
    /**
     * getKapInfo fills this with the label given to createKap.
     */
    public String mLabel;
}
