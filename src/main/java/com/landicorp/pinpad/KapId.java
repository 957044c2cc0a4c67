/*
 * Names a KAP by region and number; KeyHandle.getBytes puts this object's bytes ahead of its own
 * fields.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * KAP 的标识: 区域号和KAP号
 */
public class KapId {
    public KapId() {
    }

    public KapId(int regionId, int kapNum) {
        mRegionId = regionId;
        mKapNum = kapNum;
    }

    public byte[] getBytes() {// 与firmware交互的数据结构定义
        List<byte[]> list = new ArrayList<byte[]>();
        // Each value is cast to short first, so only its low 16 bits are kept; for example, 65537
        // becomes 1.
        list.add(Utils.getBytes((short) mRegionId));
        list.add(Utils.getBytes((short) mKapNum));
        return Utils.sysCopy(list);
    }

    public int mRegionId;
    public int mKapNum;
}
