/*
 * Addresses one key by KAP, key system and key id; getBytes puts the KAP bytes first.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * 密钥句柄: 所在的KAP, 密钥体系和密钥号
 */
public class KeyHandle {
    public KeyHandle(KapId kapId, int keySystem, int keyId) {
        mKapId = kapId;
        mKeySystem = keySystem;
        mKeyId = keyId;
    }

    public byte[] getBytes() {// 与firmware交互的数据结构定义
        List<byte[]> list = new ArrayList<byte[]>();
        // mKapId must be set, or this throws NullPointerException; unlike KapId, the two ints are
        // passed on without a short cast.
        list.add(mKapId.getBytes());
        list.add(Utils.getBytes(mKeySystem));
        list.add(Utils.getBytes(mKeyId));
        return Utils.sysCopy(list);
    }

    public KapId mKapId;
    public int   mKeySystem;
    public int   mKeyId;
}
