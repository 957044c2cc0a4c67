/*
 * Holds a terminal's TUSN bytes, MAC bytes and terminal type, returns them as strings or an int,
 * and packs them into the fixed-size record exchanged with firmware.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import java.util.ArrayList;
import java.util.List;

public class TusnInfo {
    /**
     * 返回tusn信息内容。
     * @return tusn内容，如果内容为空，则返回null表示tusn为空。
     */
    public String getTusn() {
        if (mTusn == null)
            return null;

        // Decodes the raw bytes with the platform default charset.
        return new String(mTusn);
    }

    /**
     * 返回mac信息内容。
     * @return mac内容，如果内容为空，则返回null表示mac为空。
     */
    public String getMac() {
        if (mMac == null)
            return null;

        return new String(mMac);
    }

    /**
     * 返回终端类型。
     * @return 终端类型。
     */
    public int getTerminalType() {
        return mTerminalType;
    }

    /**
     * Builds 84 bytes: type as a 4-byte int, TUSN length, a 64-byte zero-padded TUSN field, MAC
     * length and an 8-byte zero-padded MAC field.
     */
    public byte[] getBytes() {// 与firmware交互的数据数据结构定义
        List<byte[]> list = new ArrayList<byte[]>();
        byte[] tusn = new byte[64];
        byte[] mac = new byte[8];

        int len = 0;
        list.add(Utils.getBytes(mTerminalType));

        if (null != mTusn) {
            // Longer input is cut to fit, so a 70-byte TUSN is written with length 64 and its last
            // 6 bytes dropped.
            len = (mTusn.length > 64) ? 64 : mTusn.length;
            System.arraycopy(mTusn, 0, tusn, 0, len);
        }
        list.add(Utils.getBytes(len));
        list.add(tusn);

        len = 0;
        if (null != mMac) {
            len = (mMac.length > 8) ? 8 : mMac.length;
            System.arraycopy(mMac, 0, mac, 0, len);
        }
        list.add(Utils.getBytes(len));
        list.add(mac);

        return Utils.sysCopy(list);
    }

    public byte[] mTusn;
    public byte[] mMac;
    public int    mTerminalType;

}
