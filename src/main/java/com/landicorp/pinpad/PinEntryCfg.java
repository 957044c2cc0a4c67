/*
 * Describes a PIN entry; getBytes lays out the block format, the work mode, 8 card bytes, a count
 * byte and a 16-byte table of PIN lengths.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * PIN 输入配置
 */
public class PinEntryCfg {
    public byte[] getBytes() {// 与firmware交互的数据结构定义
        List<byte[]> list = new ArrayList<byte[]>();
        byte[] cardNo = new byte[8];
        byte[] pinLens = new byte[16];

        list.add(Utils.getBytes(mPinBlockFormat));
        list.add(Utils.getBytes(mPinEntryWorkMode));
        if (null != mCardNo) {
            // A null mCardNo leaves eight zero bytes; otherwise exactly 8 bytes are copied, so a
            // shorter array throws IndexOutOfBoundsException.
            System.arraycopy(mCardNo, 0, cardNo, 0, 8);
        }
        list.add(cardNo);

        int num = 0;
        // More than 16 lengths throws IndexOutOfBoundsException; lengths {4, 6}, for example, give
        // count 2 and a table of 4, 6 and then 14 zeros.
        if (null != mPinLenTypesList) {
            num = mPinLenTypesList.length;
            System.arraycopy(mPinLenTypesList, 0, pinLens, 0, num);
        }
        list.add(Utils.getBytes((byte) num));
        list.add(pinLens);

        return Utils.sysCopy(list);
    }

    /**
     * 8字节的PAN块
     */
    public byte[] mCardNo;
    /**
     * 4: PAN由loadPanData_ctrl装载
     */
    public int    mPinBlockFormat;
    /**
     * 3: 脱机PIN
     */
    public int    mPinEntryWorkMode;
    /**
     * 允许的PIN长度, 最多16个
     */
    public byte[] mPinLenTypesList;
}
