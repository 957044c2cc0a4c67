/*
 * Carries an AUK authentication's variant and encrypted data. getBytes writes the variant length,
 * then the encrypted-data length, and a null array counts as 0.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * AUK 认证数据
 */
public class AUKAuthData {
    public byte[] getBytes() {// 两个数组的长度, 数组本身跟在状态字之后
        List<byte[]> list = new ArrayList<byte[]>();
        list.add(Utils.getBytes(null == mVariant ? 0 : mVariant.length));
        list.add(Utils.getBytes(null == mEncryptedData ? 0 : mEncryptedData.length));
        return Utils.sysCopy(list);
    }

    public byte[] mVariant;
    public byte[] mEncryptedData;
}
