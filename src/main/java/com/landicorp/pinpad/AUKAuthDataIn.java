/*
 * Carries an AUK authentication's variant and original data. getBytes writes the variant length,
 * then the original-data length, and a null array counts as 0.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * AUK 认证的输入数据
 */
public class AUKAuthDataIn {
    public byte[] getBytes() {// 两个数组的长度, 数组本身跟在状态字之后
        List<byte[]> list = new ArrayList<byte[]>();
        list.add(Utils.getBytes(null == mVariant ? 0 : mVariant.length));
        list.add(Utils.getBytes(null == mOriginalData ? 0 : mOriginalData.length));
        return Utils.sysCopy(list);
    }

    public byte[] mVariant;
    public byte[] mOriginalData;
}
