/*
 * Carries a remotely loaded key's variant and encrypted key bytes. getBytes writes the variant
 * length, then the key-data length, and a null array counts as 0.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * 远程下载的加密密钥数据
 */
public class RemoteKeyData {
    public byte[] getBytes() {// 两个数组的长度, 数组本身跟在状态字之后
        List<byte[]> list = new ArrayList<byte[]>();
        list.add(Utils.getBytes(null == mVariant ? 0 : mVariant.length));
        list.add(Utils.getBytes(null == mKeyData ? 0 : mKeyData.length));
        return Utils.sysCopy(list);
    }

    public byte[] mVariant;
    public byte[] mKeyData;
}
