/*
 * Describes an on-screen PIN pad as a rectangle plus a list of button rectangles with key codes,
 * and turns it into the flat byte record sent to firmware. PinButtonLayout serializes one button,
 * and SoftPinpadLayout.getBytes concatenates the pad header, its first mBtnsNum buttons and blank
 * filler buttons up to SOFT_PINPAD_MAX_BTNS_NUM. The constructors either take a ready array, size
 * an empty array to the button count, or fill all 16 slots with blank buttons. addPinBtnLayout
 * fills slots only while mBtnsNum equals the array length. dump logs the whole tree with growing
 * indentation.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SoftPinpadLayout {
    private static final String TAG = "SoftPinpadLayout";
    /**
     * Only addPinBtnLayout uses this, to report why it rejected a call.
     */
    private static void logError(String msg) {Log.e(TAG, msg);}
    //============= class PinButtonLayout start ==============
    /**
     * 输入键盘按钮中的一个按钮
     */
    public static class PinButtonLayout {
        public PinButtonLayout(int X, int Y, int Width, int Height, int Code) {
            mX = X;
            mY = Y;
            mWidth = Width;
            mHeight = Height;
            mKeyCode = Code;
        }

        /**
         * Leaves every field at 0, and getBytes of such a button gives 12 zero bytes, which is the
         * filler used by the outer getBytes.
         */
        public PinButtonLayout() {
        }

        /**
         * The outer dump calls this with its own indent plus 2, so buttons print under their array
         * index.
         */
        public void dump(String tag, int indentNum) {
            String indents = Utils.getIndentStr(indentNum);
            Log.d(tag, indents + "mX : " + mX);
            Log.d(tag, indents + "mY : " + mY);
            Log.d(tag, indents + "mWidth : " + mWidth);
            Log.d(tag, indents + "mHeight : " + mHeight);
            Log.d(tag, indents + "mKeyCode : " + PinpadDevice.convertKeyCodeToStr(this.mKeyCode));
        }

        /**
         * Produces 12 bytes: x, y, width and height as 2-byte little-endian shorts, then the key
         * code as a 4-byte little-endian int.
         */
        public byte[] getBytes() { // 与firmware交互的数据数据结构定义
            List<byte[]> list = new ArrayList<byte[]>();

            // The cast keeps only the low 16 bits, so mX = 300 becomes the bytes 0x2c, 0x01.
            list.add(Utils.getBytes((short) mX));
            list.add(Utils.getBytes((short) mY));
            list.add(Utils.getBytes((short) mWidth));
            list.add(Utils.getBytes((short) mHeight));
            list.add(Utils.getBytes(mKeyCode));

            return Utils.sysCopy(list);
        }

        /**
         * 按钮的X座标
         */
        public int mX;
        /**
         * 按钮的Y座标
         */
        public int mY;
        /**
         * 按钮的宽度
         */
        public int mWidth;
        /**
         * 按钮的高度
         */
        public int mHeight;

        /**
         * 键值
         */
        public int mKeyCode;
    }
    //============= class PinButtonLayout end   ==============
    //============= class SoftPinpadLayout start ==============
    /**
     * 系统所支持的Pinpad的最大按钮数量
     */
    public static final int SOFT_PINPAD_MAX_BTNS_NUM = 16;

    /**
     * 使用给定的按钮列表创建一个软键盘描述器。
     */
    public SoftPinpadLayout(int X, int Y, int Width, int Height, int btnsNum, PinButtonLayout[] btnLayoutList) {
        // Keeps the caller's array itself, so later changes to that array show up here; btnsNum
        // must equal its length for addPinBtnLayout to accept calls.
        mX = X;
        mY = Y;
        mWidth = Width;
        mHeight = Height;
        mBtnsNum = btnsNum;
        mPinButtonLayoutList = btnLayoutList;
    }

    /**
     * 创建一个软键盘描述器。在创建后，建议使用成员addPinBtnLayout()来给mPinButtonLayoutList添加内容。
     */
    public SoftPinpadLayout(int X, int Y, int Width, int Height, int btnsNum) {
        mX = X;
        mY = Y;
        mWidth = Width;
        mHeight = Height;
        mBtnsNum = btnsNum;
        // Every slot starts null and must be filled through addPinBtnLayout before getBytes, which
        // calls getBytes on each of the first mBtnsNum entries.
        mPinButtonLayoutList = new PinButtonLayout[btnsNum];
    }

    /**
     * 创建一个空白软键盘排列描述内容。
     *
     * @see SoftPinpadLayout#mPinButtonLayoutList
     */
    public SoftPinpadLayout() {
        // mBtnsNum stays 0 while the array holds 16 blank buttons, so getBytes writes only filler,
        // and addPinBtnLayout returns ERR_BAD_STATUS until mBtnsNum is set to 16.
        mPinButtonLayoutList = new PinButtonLayout[SOFT_PINPAD_MAX_BTNS_NUM];
        for (int i = 0; i < SOFT_PINPAD_MAX_BTNS_NUM; ++i) {
            mPinButtonLayoutList[i] = new PinButtonLayout();
        }
    }

    public void dump(String tag, int indentNum) {
        String indents = Utils.getIndentStr(indentNum);
        Log.d(tag, indents + "mX : " + mX);
        Log.d(tag, indents + "mY : " + mY);
        Log.d(tag, indents + "mWidth : " + mWidth);
        Log.d(tag, indents + "mHeight : " + mHeight);
        Log.d(tag, indents + "mBtnsNum : " + mBtnsNum);
        Log.d(tag, indents + "mPinButtonLayoutList : ");

        // The array field is public and may be set to null, so both the array and each slot are
        // checked before printing.
        if (null == mPinButtonLayoutList) {
            Log.d(tag, indents + "\t" + "null");
        } else {
            Log.d(tag, indents + "\t" + "length : " + mPinButtonLayoutList.length);

            for (int i = 0; i < mPinButtonLayoutList.length; ++i) {
                Log.d(tag, indents + "\t" + "[" + i + "]" + " : ");
                if (null == mPinButtonLayoutList[i]) {
                    Log.d(tag, indents + "\t\t" + "null");
                } else {
                    mPinButtonLayoutList[i].dump(tag, indentNum + 2);
                }
            }
        }
    }

    /**
     * 添加一个按钮在软键盘上。
     *
     * @param index 表示该按钮需要填充在键盘列表的index号 位置上。
     * @retval 0 表示 ok
     * @retval 33 表示 failed('index' to large : 'this.mBtnsNum'( = ) <= 'index'( = ) )
     * @retval 46 表示 failed('this' is INVALID.)
     */
    public int addPinBtnLayout(int index, PinButtonLayout btnLayout) {
        // Rejects a null array or one whose length differs from mBtnsNum, since index is checked
        // only against mBtnsNum and the two must agree.
        if (null == mPinButtonLayoutList || (mBtnsNum != mPinButtonLayoutList.length)) {
            logError("'this' is INVALID.");
            return PinpadDevice.ERR_BAD_STATUS;
        }

        if (mBtnsNum <= index) {
            logError("'index' to large : 'index' = " + index);
            return PinpadDevice.ERR_INVALID_ARGUMENT;
        }

        // Overwrites whatever the slot held; a null btnLayout is stored as given.
        mPinButtonLayoutList[index] = btnLayout;

        return 0;
    }

    /**
     * 转成符合与firmware通信的数据结构
     */
    public byte[] getBytes() {
        // For 16 or fewer buttons the result is always 204 bytes: 8 bytes of pad rectangle, 4
        // bytes of count and 16 buttons of 12 bytes each.
        List<byte[]> list = new ArrayList<byte[]>();

        list.add(Utils.getBytes((short) mX));
        list.add(Utils.getBytes((short) mY));
        list.add(Utils.getBytes((short) mWidth));
        list.add(Utils.getBytes((short) mHeight));
        // The count goes out as a 4-byte int, while the four coordinates above are 2-byte shorts.
        list.add(Utils.getBytes(mBtnsNum));
        // Requires mBtnsNum to be no larger than the array length and each of those entries to be
        // non-null.
        for (int i = 0; i < mBtnsNum; ++i) {
            list.add(mPinButtonLayoutList[i].getBytes());
        }

        // With mBtnsNum = 12 this adds 4 blank buttons; with 16 or more it adds none.
        for (int i = mBtnsNum; i < SOFT_PINPAD_MAX_BTNS_NUM; ++i) { // 用空白按钮填充到最大按钮数
            list.add(new PinButtonLayout().getBytes());
        }
        return Utils.sysCopy(list);
    }

    /**
     * 软键盘在窗口中的左上角X值。
     */
    public int mX;

    /**
     * 软键盘在窗口中的左上角Y值。
     */
    public int mY;

    /**
     * 软键盘的宽度
     */
    public int mWidth;
    /**
     * 软键盘的高度
     */
    public int mHeight;

    /**
     * Number of buttons in use: the upper bound for addPinBtnLayout indexes and the count written
     * and serialized by getBytes.
     */
    public int mBtnsNum;

    /**
     * 软键盘中的按钮排列列表
     */
    public PinButtonLayout[] mPinButtonLayoutList;
    //============= class SoftPinpadLayout end   ==============

}
