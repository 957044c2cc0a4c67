/*
 * Serializes only the IC card slot, through Utils.getBytes for an int.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;

/**
 * 脱机PIN校验配置
 */
public class PinVerifyCfg {
    public byte[] getBytes() {// 与firmware交互的数据结构定义
        return Utils.getBytes(mIccSlot);
    }

    /**
     * 校验PIN的IC卡所在的卡槽
     */
    public int mIccSlot;
}
