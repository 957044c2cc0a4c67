/*
 * Pairs a key's usage byte with its algorithm letter and serializes usage, then algorithm; the
 * tests load keys as 'T', 'D' and 'A'.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * 密钥配置: 用途和算法
 */
public class KeyCfg {
    public byte[] getBytes() {// 与firmware交互的数据结构定义
        List<byte[]> list = new ArrayList<byte[]>();
        list.add(Utils.getBytes(mKeyUsage));
        list.add(Utils.getBytes(mKeyAlgorithm));
        return Utils.sysCopy(list);
    }

    public byte mKeyUsage;
    /**
     * 'A' 与 'M' 使用16字节的ICV
     */
    public char mKeyAlgorithm;
}
