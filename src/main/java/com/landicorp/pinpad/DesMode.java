package com.landicorp.pinpad;

/**
 * DES 计算模式
 */
public class DesMode {
    /**
     * 0 加密, 1 解密
     */
    public char mEncryptOrDecrypt;
    /**
     * PinpadDevice.MTEM_ECBMODE 或 PinpadDevice.MTEM_CBCMODE
     */
    public char mEcbOrCbc;
}
