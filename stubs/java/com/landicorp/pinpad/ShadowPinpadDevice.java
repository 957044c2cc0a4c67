/*
 * All pinpad state lives in static fields, so every PinpadDevice sees the same KAPs, keys and
 * sessions until reset() clears them; the static initializer also runs reset() once. Keys are
 * stored per KAP under "keySystem/keyId", and most natives look them up through key() and return
 * missing()'s error code when a key is absent. A MAC session is macInit, then any number of
 * macLoadData calls, then one macGenerate or macVerify, which clears it; closeDevice and
 * resetPinpad also clear it. A start PIN entry native opens one entry, refused with ERR_BUSY while
 * another is open, and pressKey and touch drive it to finish or cancel. ctrl_native reads the
 * command's input through Input and dispatches in answer, where a thrown Refusal becomes the
 * return code.
 */
package com.landicorp.pinpad;

import static com.landicorp.pinpad.PinpadDevice.*;

import com.landicorp.security.common.Utils;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the pinpad's JNI library (libpinpad_jni) and its firmware: a Robolectric shadow of
 * PinpadDevice that keeps one pinpad, "IPP", in memory and answers its natives and ctrl commands,
 * with the JDK's crypto (AES for algorithm 'A', else DES or triple DES by the key's length).
 * A caller plays the cardholder with pressKey, touch and insertCard; the app's listeners are
 * called on the caller's thread.
 */
@Implements(PinpadDevice.class)
public class ShadowPinpadDevice {
    public static final String NAME = "IPP";
    public static final int TERMINAL_TYPE = 1;
    public static final String TUSN = "IPP0000000000001";

    private static final SecureRandom RANDOM = new SecureRandom();

    // 设备中的一个密钥
    private static class Key {
        byte[] mValue;
        KeyCfg mCfg;
        int    mKeySystem;
        int    mKeyId;
        byte[] mKsn;
    }

    // 设备中的一个KAP
    private static class Kap {
        String mLabel;
        KapCfg mCfg;
        int    mMode;
        byte[] mAuthenData;
        Map<String, Key> mKeys = new LinkedHashMap<String, Key>();
    }

    private static final Map<Integer, Kap> sKaps = new TreeMap<Integer, Kap>();
    private static final Map<Integer, StringBuilder> sDisplay = new TreeMap<Integer, StringBuilder>();
    private static byte[] sSerialNum;
    private static PinpadCfg sPinpadCfg;
    private static int sLcdOffset;
    private static int sLastBeepMs;
    // MAC session: key, ICV and the data loaded so far
    private static Key sMacKey;
    private static byte[] sMacIcv;
    private static byte[] sMacData;
    private static PinEntry sEntry;
    private static final Map<Integer, Card> sCards = new TreeMap<Integer, Card>();
    private static String sPan;           // the card number of the last IOCTL_LOADPANDATA
    private static int[] sKeyLayout;      // the digits the last IOCTL_LOAD_KEYLAYOUT drew
    private static boolean sOfflineNext;  // IOCTL_STARTPIN_OFFLINE: the next entry is offline
    private static String sOfflinePin;    // the PIN kept for IOCTL_VERIFY_PIN
    private static byte[] sChallenge;     // the last IOCTL_GET_DATAFORAUTH data
    private static byte[] sPinBlock;      // the PIN block of the last finished entry

    @RealObject
    private PinpadDevice mRealDevice;

    /** Clears the stand-in pinpad: no KAPs, keys, sessions, display, beep, cards or PIN. */
    public static void reset() {
        sKaps.clear();
        sDisplay.clear();
        sSerialNum = new byte[32];
        sPinpadCfg = null;
        sLcdOffset = 0;
        sLastBeepMs = 0;
        sMacKey = null;
        sEntry = null;
        sCards.clear();
        sPan = null;
        sKeyLayout = null;
        sOfflineNext = false;
        sOfflinePin = null;
        sChallenge = null;
        sPinBlock = null;
    }

    static {
        reset();
    }

    /** What the pinpad's display shows on a line ("" when nothing). */
    public static String getDisplayLine(int line) {
        StringBuilder text = sDisplay.get(line);
        return null == text ? "" : text.toString();
    }

    public static int getLastBeepMs() {
        return sLastBeepMs;
    }

    // ================= device =================

    @Implementation
    protected static int getAllPinpadsInfo_native(IntWraper devsNum, PinpadInfo[] pinpadInfoList) {
        devsNum.mIntValue = 1;
        pinpadInfoList[0].mName = NAME;
        pinpadInfoList[0].mSerialNum = sSerialNum.clone();
        return SUCCESS;
    }

    @Implementation
    protected int openDevice_native(String devName) {
        return NAME.equals(devName) ? SUCCESS : ERR_NO_SUCH_PINPAD;
    }

    @Implementation
    protected void closeDevice_native() {
        sMacKey = null;
    }

    @Implementation
    protected int setPinpadCfg_native(PinpadCfg pinpadCfg) {
        sPinpadCfg = pinpadCfg;
        return SUCCESS;
    }

    @Implementation
    protected int resetPinpad_native(PinpadCfg pinpadCfg) {
        sPinpadCfg = pinpadCfg;
        sMacKey = null;
        sEntry = null;
        return SUCCESS;
    }

    @Implementation
    protected int formatPinpad_native() {
        sKaps.clear();
        return SUCCESS;
    }

    @Implementation
    protected int getPinpadInfo_native(PinpadInfo pinpadInfo) {
        pinpadInfo.mName = NAME;
        pinpadInfo.mSerialNum = sSerialNum.clone();
        return SUCCESS;
    }

    @Implementation
    protected int setPinpadSerialNum_native(byte[] serialNum) {
        sSerialNum = serialNum.clone();
        return SUCCESS;
    }

    @Implementation
    protected int dispPinpad_native(int line, String dispBuf) {
        StringBuilder text = sDisplay.get(line);
        if (null == text) {
            text = new StringBuilder();
            sDisplay.put(line, text);
        }
        while (text.length() < sLcdOffset) {
            text.append(' ');
        }
        text.replace(sLcdOffset, sLcdOffset + dispBuf.length(), dispBuf);
        sLcdOffset = 0;
        return SUCCESS;
    }

    @Implementation
    protected int locatePinpadLcd_native(int offset) {
        sLcdOffset = offset;
        return SUCCESS;
    }

    @Implementation
    protected int pinpadBeep_native(int beepTimeInMs) {
        sLastBeepMs = beepTimeInMs;
        return SUCCESS;
    }

    @Implementation
    protected int getRandom_native(int len, byte[] randomBuf) {
        byte[] random = new byte[len];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, randomBuf, 0, len);
        return SUCCESS;
    }

    // ================= KAP =================

    private static int kapKey(KapId kapId) {
        return (kapId.mRegionId << 16) | kapId.mKapNum;
    }

    private static Kap kap(KapId kapId) {
        return sKaps.get(kapKey(kapId));
    }

    // does the action on the KAP, or answers ERR_NO_SUCH_KAP
    private static int onKap(KapId kapId, Consumer<Kap> action) {
        Kap kap = kap(kapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        action.accept(kap);
        return SUCCESS;
    }

    @Implementation
    protected int getExistentKapIds_native(int expectedKapsNum, KapId[] kapIdsList, IntWraper actualKapsNum) {
        int num = 0;
        for (int id : sKaps.keySet()) {
            if (num == expectedKapsNum) {
                break;
            }
            kapIdsList[num].mRegionId = id >>> 16;
            kapIdsList[num++].mKapNum = id & 0xffff;
        }
        actualKapsNum.mIntValue = num;
        return SUCCESS;
    }

    @Implementation
    protected int createKap_native(KapId kapId, String label, KapCfg kapCfg) {
        if (null != kap(kapId)) {
            return ERR_KAP_ALREADY_EXIST;
        }
        if (null != label && label.length() > KAP_LABEL_MAX_LEN) {
            return ERR_INVALID_ARGUMENT;
        }
        Kap kap = new Kap();
        kap.mLabel = label;
        kap.mCfg = kapCfg;
        sKaps.put(kapKey(kapId), kap);
        return SUCCESS;
    }

    @Implementation
    protected int deleteKap_native(KapId kapId) {
        return null == sKaps.remove(kapKey(kapId)) ? ERR_NO_SUCH_KAP : SUCCESS;
    }

    @Implementation
    protected int deleteAllKaps_native() {
        sKaps.clear();
        return SUCCESS;
    }

    @Implementation
    protected int eraseAllKeysWithinKap_native(KapId kapId) {
        return onKap(kapId, kap -> kap.mKeys.clear());
    }

    @Implementation
    protected int formatKap_native(KapId kapId, KapCfg kapCfg) {
        int ret = eraseAllKeysWithinKap_native(kapId);
        return SUCCESS == ret ? setKapCfg_native(kapId, kapCfg) : ret;
    }

    @Implementation
    protected int setKapCfg_native(KapId kapId, KapCfg kapCfg) {
        return onKap(kapId, kap -> kap.mCfg = kapCfg);
    }

    @Implementation
    protected int setKapAuthenData_native(KapId kapId, KapAuthenData toBeAuthenticated, KapAuthenData newAuthenData) {
        Kap kap = kap(kapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        if (null != kap.mAuthenData && !authenticates(kap, toBeAuthenticated)) {
            return ERR_FAIL_TO_AUTH;
        }
        kap.mAuthenData = newAuthenData.mAuthenData;
        return SUCCESS;
    }

    private static boolean authenticates(Kap kap, KapAuthenData authenData) {
        return Arrays.equals(kap.mAuthenData, null == authenData ? null : authenData.mAuthenData);
    }

    @Implementation
    protected int switchKapToWorkMode_native(KapId kapId) {
        return onKap(kapId, kap -> kap.mMode = 1);
    }

    @Implementation
    protected int getKapMode_native(KapId kapId, IntWraper mode) {
        return onKap(kapId, kap -> mode.mIntValue = kap.mMode);
    }

    @Implementation
    protected int getKapInfo_native(KapId kapId, KapInfo kapInfo) {
        return onKap(kapId, kap -> kapInfo.mLabel = kap.mLabel);
    }

    // ================= keys =================

    private static Key key(KeyHandle handle) {
        Kap kap = kap(handle.mKapId);
        return null == kap ? null : kap.mKeys.get(handle.mKeySystem + "/" + handle.mKeyId);
    }

    // the error for a key that key() did not find
    private static int missing(KeyHandle handle) {
        return null == kap(handle.mKapId) ? ERR_NO_SUCH_KAP : ERR_NO_SUCH_KEY;
    }

    private static int store(KeyHandle handle, KeyCfg keyCfg, byte[] value) {
        Kap kap = kap(handle.mKapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        Key key = new Key();
        key.mValue = value.clone();
        key.mCfg = keyCfg;
        key.mKeySystem = handle.mKeySystem;
        key.mKeyId = handle.mKeyId;
        kap.mKeys.put(handle.mKeySystem + "/" + handle.mKeyId, key);
        return SUCCESS;
    }

    @Implementation
    protected int loadPlainTextKey_native(KeyHandle desiredHandle, KeyCfg keyCfg, byte[] clrKeyData) {
        return loadPlainTextKey(desiredHandle, keyCfg, clrKeyData, null);
    }

    @Implementation
    protected int loadPlainTextKeyWithAuthen_native(KeyHandle desiredHandle, KeyCfg keyCfg, byte[] clrKeyData,
            AuthenDataForLoadPlainTextKey toBeAuthenticated) {
        return loadPlainTextKey(desiredHandle, keyCfg, clrKeyData, toBeAuthenticated);
    }

    // a KAP with authentication data takes a plain-text key only with the same data
    private static int loadPlainTextKey(KeyHandle handle, KeyCfg keyCfg, byte[] clrKeyData, KapAuthenData authenData) {
        Kap kap = kap(handle.mKapId);
        if (null != kap && !authenticates(kap, authenData)) {
            return ERR_FAIL_TO_AUTH;
        }
        return store(handle, keyCfg, clrKeyData);
    }

    @Implementation
    protected int loadEncKey_native(KeyHandle srcKeyHandle, KeyHandle dstKeyHandle, int encKeyFmt, KeyCfg keyCfg,
            byte[] encKey) {
        Key src = key(srcKeyHandle);
        if (null == src) {
            return missing(srcKeyHandle);
        }
        return store(dstKeyHandle, keyCfg, crypt(src, Cipher.DECRYPT_MODE, false, null, encKey));
    }

    @Implementation
    protected int generateKey_native(char mode, KeyHandle superiorKeyHandle, byte[] inData, KeyCfg keyCfg,
            KeyHandle expectedHandle, IntWraper outLen, byte[] outData) {
        Key superior = null;
        if (null != superiorKeyHandle && null == (superior = key(superiorKeyHandle))) {
            return missing(superiorKeyHandle);
        }
        byte[] value = new byte[16];
        RANDOM.nextBytes(value);
        int ret = store(expectedHandle, keyCfg, value);
        if (SUCCESS == ret && null != superior) {
            byte[] enc = crypt(superior, Cipher.ENCRYPT_MODE, false, null, value);
            System.arraycopy(enc, 0, outData, 0, enc.length);
            outLen.mIntValue = enc.length;
        }
        return ret;
    }

    @Implementation
    protected int checkKey_native(KeyHandle keyHandle, BooleanWraper isExistent, KeyInfo keyInfo) {
        Key key = key(keyHandle);
        if (null == kap(keyHandle.mKapId)) {
            return ERR_NO_SUCH_KAP;
        }
        isExistent.mBooleanValue = null != key;
        if (null != key && null != keyInfo) {
            keyInfo.mCfg = key.mCfg;
        }
        return SUCCESS;
    }

    @Implementation
    protected int deleteKey_native(KeyHandle keyHandle) {
        Key key = key(keyHandle);
        if (null == key) {
            return missing(keyHandle);
        }
        kap(keyHandle.mKapId).mKeys.values().remove(key);
        return SUCCESS;
    }

    @Implementation
    protected int getKcv_native(KeyHandle keyHandle, byte[] kcvVal) {
        Key key = key(keyHandle);
        if (null == key) {
            return missing(keyHandle);
        }
        System.arraycopy(kcv(key, KCV_LEN), 0, kcvVal, 0, KCV_LEN);
        return SUCCESS;
    }

    @Implementation
    protected int getExistentKeyIdsInKeySystem_native(KapId kapId, int keySystem, byte keyUsage,
            int expectedKeysNum, int[] keyIdsList, IntWraper actualKeysNum) {
        Kap kap = kap(kapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        int num = 0;
        for (Key key : kap.mKeys.values()) {
            if (num < expectedKeysNum && key.mKeySystem == keySystem && key.mCfg.mKeyUsage == keyUsage) {
                keyIdsList[num++] = key.mKeyId;
            }
        }
        actualKeysNum.mIntValue = num;
        return SUCCESS;
    }

    // ================= DUKPT =================

    @Implementation
    protected int loadDukptInitialKeyFromKap_native(KapId kapId, int srcKeyId, byte[] ksnData) {
        Kap kap = kap(kapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        for (Key key : kap.mKeys.values()) {
            if (key.mKeyId == srcKeyId) {
                key.mKsn = ksnData.clone();
                return SUCCESS;
            }
        }
        return ERR_NO_SUCH_KEY;
    }

    @Implementation
    protected int increaseDukptKsn_native(KeyHandle keyHandle) {
        Key key = key(keyHandle);
        if (null == key) {
            return missing(keyHandle);
        }
        if (null == key.mKsn) {
            return ERR_DUKPT_NOT_INITED;
        }
        // the counter is the KSN's right-most 21 bits
        int last = DUKPT_KSN_LEN - 1;
        int counter = ((key.mKsn[last - 2] & 0x1f) << 16) | ((key.mKsn[last - 1] & 0xff) << 8) | (key.mKsn[last] & 0xff);
        if (0x1fffff == counter) {
            return ERR_DUKPT_COUNTER_OVERFLOW;
        }
        ++counter;
        key.mKsn[last - 2] = (byte) ((key.mKsn[last - 2] & 0xe0) | (counter >> 16));
        key.mKsn[last - 1] = (byte) (counter >> 8);
        key.mKsn[last] = (byte) counter;
        return SUCCESS;
    }

    // ================= MAC, DES, track data =================

    @Implementation
    protected int macInit_native(MacMode macMode, byte[] icvData, char macKeyType, KeyHandle keyHandle) {
        return macInit(icvData, keyHandle, null);
    }

    private static int macInit(byte[] icvData, KeyHandle keyHandle, byte[] variant) {
        Key key = key(keyHandle);
        if (null == key) {
            return missing(keyHandle);
        }
        sMacKey = withVariant(key, variant);
        sMacIcv = icvData;
        sMacData = new byte[0];
        return SUCCESS;
    }

    @Implementation
    protected int macLoadData_native(byte[] data) {
        if (null == sMacKey) {
            return ERR_BAD_STATUS;
        }
        sMacData = concat(sMacData, data);
        return SUCCESS;
    }

    @Implementation
    protected int macGenerate_native(byte[] macData) {
        if (null == sMacKey) {
            return ERR_BAD_STATUS;
        }
        System.arraycopy(cbcMac(sMacKey, sMacIcv, sMacData), 0, macData, 0, MAC_OUTPUT_LEN);
        sMacKey = null;
        return SUCCESS;
    }

    @Implementation
    protected int macVerify_native(byte[] toBeVerified, BooleanWraper result) {
        if (null == sMacKey) {
            return ERR_BAD_STATUS;
        }
        result.mBooleanValue = Arrays.equals(cbcMac(sMacKey, sMacIcv, sMacData), toBeVerified);
        sMacKey = null;
        return SUCCESS;
    }

    @Implementation
    protected int calculateDes_native(KeyHandle keyHandle, DesMode desMode, byte[] icvData, byte[] inData,
            IntWraper outLen, byte[] outData) {
        Key key = key(keyHandle);
        if (null == key) {
            return missing(keyHandle);
        }
        if (0 != inData.length % blockSize(key)) {
            return ERR_INVALID_ARGUMENT;
        }
        int mode = 0 == desMode.mEncryptOrDecrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        byte[] out = crypt(key, mode, MTEM_CBCMODE == desMode.mEcbOrCbc, icvData, inData);
        System.arraycopy(out, 0, outData, 0, out.length);
        outLen.mIntValue = out.length;
        return SUCCESS;
    }

    @Implementation
    protected int encryptMagTrackData_native(KeyHandle keyHandle, char mode, boolean useRouteEnc, byte[] inData,
            IntWraper outLen, byte[] outData) {
        Key key = key(keyHandle);
        if (null == key) {
            return missing(keyHandle);
        }
        byte[] out = crypt(key, Cipher.ENCRYPT_MODE, MTEM_CBCMODE == mode, null, pad(inData, blockSize(key)));
        if (outData.length < out.length) {
            return ERR_NO_ENOUGH_SPACE;
        }
        System.arraycopy(out, 0, outData, 0, out.length);
        outLen.mIntValue = out.length;
        return SUCCESS;
    }

    // ================= PIN entry =================

    // a PIN entry in progress, and the app's listeners it calls
    private static class PinEntry {
        PinEntryCfg mCfg;
        SoftPinpadLayout mLayout;
        PinVerifyCfg mVerifyCfg;
        PinEntryEventListener mListener;
        OfflinePinVerifyListener mVerifyListener;
        boolean mOffline;
        StringBuilder mDigits = new StringBuilder();
    }

    // an IC card in a slot: its PIN and the tries left
    private static class Card {
        String mPin;
        int    mTriesLeft = 3;
    }

    /** The cardholder presses a key of the pinpad: KEY_0 to KEY_9, KEY_ENTER, KEY_CLEAR or KEY_CANCEL. */
    public static void pressKey(int keyCode) {
        PinEntry entry = sEntry;
        boolean digit = KEY_0 <= keyCode && keyCode <= KEY_9;
        if (null == entry || !(digit || KEY_ENTER == keyCode || KEY_CLEAR == keyCode || KEY_CANCEL == keyCode)) {
            return;
        }
        if (null != entry.mListener) {
            entry.mListener.onKeyPressed(digit ? PINPAD_KEY_DIGIT : keyCode);
        }
        if (digit) {
            entry.mDigits.append((char) keyCode);
        } else if (KEY_CLEAR == keyCode) {
            entry.mDigits.setLength(0);
        } else if (KEY_CANCEL == keyCode) {
            cancel(PECR_CANCELLED_BY_USER);
        } else if (0 == entry.mDigits.length()) {
            sEntry = null;
            finish(entry, ERR_NO_PIN_ENTERED);
        } else if (allowed(entry.mCfg, entry.mDigits.length())) {
            sEntry = null;
            String pin = entry.mDigits.toString();
            sPinBlock = pinBlock(pin, entry.mCfg);
            if (entry.mOffline) {
                sOfflinePin = pin;
            }
            finish(entry, SUCCESS);
            if (null != entry.mVerifyCfg && null != entry.mVerifyListener) {
                entry.mVerifyListener.onOfflinePinVerified(verify(entry.mVerifyCfg.mIccSlot, pin));
            }
        }
    }

    /** The cardholder touches the screen: the key of the touch-screen layout's button under (x, y). */
    public static void touch(int x, int y) {
        SoftPinpadLayout layout = null == sEntry ? null : sEntry.mLayout;
        for (int i = 0; null != layout && i < layout.mBtnsNum; ++i) {
            SoftPinpadLayout.PinButtonLayout button = layout.mPinButtonLayoutList[i];
            if (null != button && button.mX <= x && x < button.mX + button.mWidth
                    && button.mY <= y && y < button.mY + button.mHeight) {
                if (PINPAD_NO_KEY != button.mKeyCode) {
                    pressKey(button.mKeyCode);
                } else if (null != sKeyLayout && i < sKeyLayout.length) { // the digit drawn for this place
                    pressKey(sKeyLayout[i]);
                }
                return;
            }
        }
    }

    /** The cardholder inserts an IC card whose PIN is pin into a slot. */
    public static void insertCard(int slot, String pin) {
        Card card = new Card();
        card.mPin = pin;
        sCards.put(slot, card);
    }

    private static void finish(PinEntry entry, int ret) {
        if (null != entry.mListener) {
            entry.mListener.onPinEntryFinished(ret);
        }
    }

    private static int cancel(char reason) {
        PinEntry entry = sEntry;
        if (null == entry) {
            return ERR_BAD_STATUS;
        }
        sEntry = null;
        if (null != entry.mListener) {
            entry.mListener.onPinEntryCancelled(reason);
        }
        return SUCCESS;
    }

    private static boolean allowed(PinEntryCfg cfg, int len) {
        if (null == cfg.mPinLenTypesList) {
            return 4 <= len && len <= 12;
        }
        for (byte allowedLen : cfg.mPinLenTypesList) {
            if (allowedLen == len) {
                return true;
            }
        }
        return false;
    }

    // ISO 9564 format 0: the PIN field XORed with the PAN block
    private static byte[] pinBlock(String pin, PinEntryCfg cfg) {
        byte[] block = HexFormat.of().parseHex(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] pan = cfg.mCardNo;
        if (4 == cfg.mPinBlockFormat && null != sPan) { // the PAN field: 12 digits left of the check digit
            String digits = "000000000000" + sPan.substring(0, sPan.length() - 1);
            pan = HexFormat.of().parseHex("0000" + digits.substring(digits.length() - 12));
        }
        for (int i = 0; null != pan && i < block.length; ++i) {
            block[i] ^= pan[i];
        }
        return block;
    }

    // the card in the slot checks the PIN: APDU result, SW1, SW2
    private static OfflinePinVerifyResult verify(int slot, String pin) {
        OfflinePinVerifyResult result = new OfflinePinVerifyResult();
        Card card = sCards.get(slot);
        if (null == card) {
            result.mAPDURet = 1;
        } else if (card.mPin.equals(pin)) {
            card.mTriesLeft = 3;
            result.mSW1 = (byte) 0x90;
        } else {
            card.mTriesLeft = Math.max(0, card.mTriesLeft - 1);
            result.mSW1 = 0x63;
            result.mSW2 = (byte) (0xc0 | card.mTriesLeft);
        }
        return result;
    }

    private int startEntry(PinEntryCfg cfg, SoftPinpadLayout layout, PinVerifyCfg verifyCfg) {
        if (null != sEntry) {
            return ERR_BUSY;
        }
        PinEntry entry = new PinEntry();
        entry.mCfg = cfg;
        entry.mLayout = layout;
        entry.mVerifyCfg = verifyCfg;
        entry.mListener = ReflectionHelpers.getField(mRealDevice, "mPinEntryEventListener");
        entry.mVerifyListener = ReflectionHelpers.getField(mRealDevice, "mOfflinePinVerifyListener");
        entry.mOffline = sOfflineNext;
        sOfflineNext = false;
        sEntry = entry;
        return SUCCESS;
    }

    @Implementation
    protected int startPinEntry_native(PinEntryCfg pinEntryCfg) {
        return startEntry(pinEntryCfg, null, null);
    }

    @Implementation
    protected int startTouchScreenPinEntry_native(SoftPinpadLayout layout, PinEntryCfg pinEntryCfg) {
        return startEntry(pinEntryCfg, layout, null);
    }

    @Implementation
    protected int startPinEntryAndVerifyWithIcCard_native(PinEntryCfg pinEntryCfg, PinVerifyCfg pinVerifyCfg) {
        return startEntry(pinEntryCfg, null, pinVerifyCfg);
    }

    @Implementation
    protected int startTouchScreenPinEntryAndVerifyWithIcCard_native(PinEntryCfg pinEntryCfg,
            SoftPinpadLayout layout, PinVerifyCfg pinVerifyCfg) {
        return startEntry(pinEntryCfg, layout, pinVerifyCfg);
    }

    @Implementation
    protected int cancelPinEntry_native(char reason) {
        return cancel(reason);
    }

    @Implementation
    protected int injectPinEntryFuncKey_native(int funcKey) {
        if (null == sEntry) {
            return ERR_BAD_STATUS;
        }
        if (KEY_ENTER != funcKey && KEY_CLEAR != funcKey && KEY_CANCEL != funcKey) {
            return ERR_INVALID_ARGUMENT;
        }
        pressKey(funcKey);
        return SUCCESS;
    }

    @Implementation
    protected int getPinEntryInfo_native(PinEntryInfo pinEntryInfo) {
        if (null == sPinBlock) {
            return ERR_NO_PIN_ENTERED;
        }
        pinEntryInfo.mPinBlock = sPinBlock.clone();
        return SUCCESS;
    }

    // ================= ctrl =================

    // reads the little-endian structs that PinpadDevice lays out with Utils
    private static class Input {
        private final byte[] mData;
        private int mPos;

        Input(byte[] data) {
            mData = data;
        }

        int u8() {
            return mData[mPos++] & 0xff;
        }

        int u16() {
            return u8() | (u8() << 8);
        }

        int i32() {
            return u16() | (u16() << 16);
        }

        byte[] bytes(int len) {
            mPos += len;
            return Arrays.copyOfRange(mData, mPos - len, mPos);
        }

        // a variant: null when its length is 0
        byte[] variant(int len) {
            return 0 == len ? null : bytes(len);
        }

        KapId kapId() {
            return new KapId(u16(), u16());
        }

        KeyHandle keyHandle() {
            return new KeyHandle(kapId(), i32(), i32());
        }

        KeyCfg keyCfg() {
            KeyCfg cfg = new KeyCfg();
            cfg.mKeyUsage = (byte) u8();
            cfg.mKeyAlgorithm = (char) u8();
            return cfg;
        }
    }

    // a refusal inside a ctrl command: its code is what ctrl answers
    private static class Refusal extends RuntimeException {
        final int mCode;

        Refusal(int code) {
            mCode = code;
        }
    }

    private static Key need(KeyHandle handle) {
        Key key = key(handle);
        if (null == key) {
            throw new Refusal(missing(handle));
        }
        return key;
    }

    private static byte[] check(int ret) {
        if (SUCCESS != ret) {
            throw new Refusal(ret);
        }
        return new byte[0];
    }

    @Implementation
    protected int ctrl_native(int cmd, byte[] inData, IntWraper outLen, byte[] outData) {
        byte[] out;
        try {
            out = answer(cmd, new Input(inData));
        } catch (Refusal refusal) {
            return refusal.mCode;
        }
        System.arraycopy(out, 0, outData, 0, out.length);
        outLen.mIntValue = out.length;
        return SUCCESS;
    }

    // what the firmware answers to a ctrl command; the product state word that some carry is not read
    private static byte[] answer(int cmd, Input in) {
        switch (cmd) {
        case 8: { // IOCTL_GET_DUKPTKSN
            Key key = need(in.keyHandle());
            check(null == key.mKsn ? ERR_DUKPT_NOT_INITED : SUCCESS);
            return key.mKsn.clone();
        }
        case 1024 + 6: { // IOCTL_MAC_INIT_V3
            in.bytes(4); // padding mode, algorithm, generate or verify, route encryption
            byte[] icv = in.bytes(in.i32());
            in.u8(); // mac key type
            KeyHandle handle = in.keyHandle();
            in.i32(); // variant mode
            return check(macInit(icv, handle, in.variant(in.i32())));
        }
        case 201: { // IOCTL_LOADPANDATA: the card number's length, then its digits in BCD
            int len = in.i32();
            sPan = HexFormat.of().formatHex(in.bytes((len + 1) / 2)).substring(0, len);
            return new byte[0];
        }
        case 2000000000: { // IOCTL_LOAD_KEYLAYOUT: a digit drawn for each digit button
            List<Integer> digits = new ArrayList<Integer>();
            for (int key = KEY_0; key <= KEY_9; ++key) {
                digits.add(key);
            }
            Collections.shuffle(digits, RANDOM);
            sKeyLayout = new int[digits.size()];
            byte[] out = new byte[digits.size()];
            for (int i = 0; i < out.length; ++i) {
                sKeyLayout[i] = digits.get(i);
                out[i] = (byte) sKeyLayout[i];
            }
            return out;
        }
        case 2000000002: { // IOCTL_PIN_WITH_NOKEY: the length and the PIN block of the clear PIN sent
            in.i32(); // mode
            StringBuilder pin = new StringBuilder();
            for (byte digit : in.bytes(in.u8())) {
                pin.append((char) ('0' + (digit & 0x0f)));
            }
            PinEntryCfg cfg = new PinEntryCfg();
            cfg.mPinBlockFormat = in.i32();
            cfg.mPinEntryWorkMode = in.i32();
            cfg.mCardNo = in.bytes(8);
            byte[] block = pinBlock(pin.toString(), cfg);
            return concat(new byte[] {(byte) block.length}, block);
        }
        case 2000000003: { // IOCTL_GET_EXTPERM_ACCESSKAPIDS: the count, then the ids
            List<byte[]> list = new ArrayList<byte[]>();
            list.add(null);
            int expected = in.i32();
            for (int id : sKaps.keySet()) {
                if (list.size() > expected) {
                    break;
                }
                list.add(new KapId(id >>> 16, id & 0xffff).getBytes());
            }
            list.set(0, Utils.getBytes(list.size() - 1));
            return Utils.sysCopy(list);
        }
        case 2000000004: // IOCTL_CHECK_ACCESSKAPID
            in.bytes(12); // mode, pid, uid
            return check(null == kap(in.kapId()) ? ERR_NO_SUCH_KAP : SUCCESS);
        case 12: { // IOCTL_GET_DATAFORAUTH: the challenge
            in.i32(); // mode
            int len = in.i32();
            check(0 <= len && len <= 1024 ? SUCCESS : ERR_INVALID_ARGUMENT);
            sChallenge = new byte[len];
            RANDOM.nextBytes(sChallenge);
            return sChallenge.clone();
        }
        case 13: // IOCTL_AUKAUTH_DATA
        case 14: { // IOCTL_AUKAUTH_DATANEW
            in.i32(); // mode
            Key auk = need(in.keyHandle());
            int[] lens = {in.i32(), in.i32(), in.i32(), in.i32(), in.i32()};
            byte[] encrypted = crypt(withVariant(auk, in.variant(lens[0])), Cipher.DECRYPT_MODE, false, null, in.bytes(lens[1]));
            check(null != sChallenge && Arrays.equals(encrypted, sChallenge) ? SUCCESS : ERR_FAIL_TO_AUTH);
            Key inKey = withVariant(auk, in.variant(lens[2]));
            byte[] out = crypt(inKey, Cipher.ENCRYPT_MODE, false, null, pad(in.bytes(lens[3]), blockSize(auk)));
            return concat(concat(Utils.getBytes(out.length), Utils.getBytes(0)), out);
        }
        case 11: { // IOCTL_LOAD_REMOTEENCKEY
            in.i32(); // mode
            Key src = need(in.keyHandle());
            KeyHandle dst = in.keyHandle();
            KeyCfg cfg = in.keyCfg();
            int[] lens = {in.i32(), in.i32(), in.i32()};
            Key decrypting = withVariant(src, in.variant(lens[0]));
            return check(store(dst, cfg, crypt(decrypting, Cipher.DECRYPT_MODE, false, null, in.bytes(lens[1]))));
        }
        case 50: { // IOCTL_AUTH_LOAD_ENC_KEY: loaded only when its KCV starts with the one sent
            in.i32(); // mode
            Key src = need(in.keyHandle());
            KeyHandle dst = in.keyHandle();
            in.u8(); // mode
            Key key = new Key();
            key.mCfg = new KeyCfg();
            key.mValue = crypt(src, Cipher.DECRYPT_MODE, false, null, in.bytes(in.i32()));
            byte[] kcv = in.bytes(in.i32());
            check(Arrays.equals(kcv(key, kcv.length), kcv) ? SUCCESS : ERR_FAIL_TO_AUTH);
            return check(store(dst, key.mCfg, key.mValue));
        }
        case 15: { // IOCTL_GET_TKKCV
            in.i32(); // mode
            Key key = need(in.keyHandle());
            in.i32(); // product state
            return kcv(withVariant(key, in.variant(in.i32())), KCV_LEN);
        }
        case 47: { // IOCTL_CALKCV_NEW
            in.i32(); // mode
            int len = in.i32();
            return kcv(need(in.keyHandle()), len);
        }
        case 2000000005: { // IOCTL_MANAGE_TUSN: the terminal's TUSN with the MAC of it and the input
            in.bytes(4 + 5); // mode, mac mode, mac key type
            Key key = need(in.keyHandle());
            TusnInfo tusn = new TusnInfo();
            tusn.mTerminalType = TERMINAL_TYPE;
            tusn.mTusn = TUSN.getBytes();
            tusn.mMac = cbcMac(key, null, concat(tusn.mTusn, in.bytes(in.i32())));
            return tusn.getBytes();
        }
        case 42: // IOCTL_STARTPIN_OFFLINE: the next entry keeps its PIN for the card
            sOfflineNext = true;
            return new byte[0];
        case 43: { // IOCTL_VERIFY_PIN: the card checks the kept PIN
            in.i32(); // mode
            int slot = in.i32();
            check(null == sOfflinePin ? ERR_NO_PIN_ENTERED : SUCCESS);
            OfflinePinVerifyResult result = verify(slot, sOfflinePin);
            sOfflinePin = null;
            return new byte[] {result.mAPDURet, result.mSW1, result.mSW2};
        }
        default:
            throw new Refusal(ERR_UNSUPPORTED_FUNC);
        }
    }

    // ================= crypto =================

    private static int blockSize(Key key) {
        return 'A' == key.mCfg.mKeyAlgorithm ? 16 : 8;
    }

    private static byte[] crypt(Key key, int mode, boolean cbc, byte[] icv, byte[] data) {
        String algorithm = 'A' == key.mCfg.mKeyAlgorithm ? "AES" : 8 == key.mValue.length ? "DES" : "DESede";
        byte[] value = key.mValue;
        if (16 == value.length && "DESede".equals(algorithm)) { // K1 K2 K1
            value = concat(value, Arrays.copyOf(value, 8));
        }
        try {
            Cipher cipher = Cipher.getInstance(algorithm + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
            SecretKeySpec spec = new SecretKeySpec(value, algorithm);
            if (cbc) {
                cipher.init(mode, spec, new IvParameterSpec(null == icv ? new byte[blockSize(key)] : icv));
            } else {
                cipher.init(mode, spec);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) { // a key or data of the wrong length
            throw new Refusal(ERR_INVALID_ARGUMENT);
        }
    }

    // the first len bytes of a zero block encrypted with the key
    private static byte[] kcv(Key key, int len) {
        if (len < 0 || len > blockSize(key)) {
            throw new Refusal(ERR_INVALID_ARGUMENT);
        }
        return Arrays.copyOf(crypt(key, Cipher.ENCRYPT_MODE, false, null, new byte[blockSize(key)]), len);
    }

    // CBC-MAC: the data zero-padded to the block, the first MAC_OUTPUT_LEN bytes of the last block
    private static byte[] cbcMac(Key key, byte[] icv, byte[] data) {
        byte[] enc = crypt(key, Cipher.ENCRYPT_MODE, true, icv, pad(data, blockSize(key)));
        int last = enc.length - blockSize(key);
        return Arrays.copyOfRange(enc, last, last + MAC_OUTPUT_LEN);
    }

    private static byte[] pad(byte[] data, int blockSize) {
        return Arrays.copyOf(data, Math.max(1, (data.length + blockSize - 1) / blockSize) * blockSize);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    // the key with the variant XORed onto it
    private static Key withVariant(Key key, byte[] variant) {
        if (null == variant) {
            return key;
        }
        Key varied = new Key();
        varied.mCfg = key.mCfg;
        varied.mValue = key.mValue.clone();
        for (int i = 0; i < varied.mValue.length; ++i) {
            varied.mValue[i] ^= variant[i % variant.length];
        }
        return varied;
    }
}
