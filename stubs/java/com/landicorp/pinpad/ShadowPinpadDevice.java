package com.landicorp.pinpad;

import static com.landicorp.pinpad.PinpadDevice.*;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the pinpad's JNI library (libpinpad_jni) and its firmware: a Robolectric shadow of
 * PinpadDevice that keeps one pinpad, "IPP", in memory and answers its natives and ctrl commands,
 * with the JDK's crypto (AES for algorithm 'A', else DES or triple DES by the key's length).
 */
@Implements(PinpadDevice.class)
public class ShadowPinpadDevice {
    public static final String NAME = "IPP";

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

    /** Clears the stand-in pinpad: no KAPs, keys, sessions, display or beep. */
    public static void reset() {
        sKaps.clear();
        sDisplay.clear();
        sSerialNum = new byte[32];
        sPinpadCfg = null;
        sLcdOffset = 0;
        sLastBeepMs = 0;
        sMacKey = null;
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
        Kap kap = kap(kapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        kap.mKeys.clear();
        return SUCCESS;
    }

    @Implementation
    protected int formatKap_native(KapId kapId, KapCfg kapCfg) {
        int ret = eraseAllKeysWithinKap_native(kapId);
        return SUCCESS == ret ? setKapCfg_native(kapId, kapCfg) : ret;
    }

    @Implementation
    protected int setKapCfg_native(KapId kapId, KapCfg kapCfg) {
        Kap kap = kap(kapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        kap.mCfg = kapCfg;
        return SUCCESS;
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
        Kap kap = kap(kapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        kap.mMode = 1;
        return SUCCESS;
    }

    @Implementation
    protected int getKapMode_native(KapId kapId, IntWraper mode) {
        Kap kap = kap(kapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        mode.mIntValue = kap.mMode;
        return SUCCESS;
    }

    @Implementation
    protected int getKapInfo_native(KapId kapId, KapInfo kapInfo) {
        Kap kap = kap(kapId);
        if (null == kap) {
            return ERR_NO_SUCH_KAP;
        }
        kapInfo.mLabel = kap.mLabel;
        return SUCCESS;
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
        System.arraycopy(kcv(key), 0, kcvVal, 0, KCV_LEN);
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

        KeyHandle keyHandle() {
            KapId kapId = new KapId(u16(), u16());
            return new KeyHandle(kapId, i32(), i32());
        }
    }

    @Implementation
    protected int ctrl_native(int cmd, byte[] inData, IntWraper outLen, byte[] outData) {
        Input in = new Input(inData);
        byte[] out = new byte[0];
        switch (cmd) {
        case 8: { // IOCTL_GET_DUKPTKSN
            KeyHandle handle = in.keyHandle();
            Key key = key(handle);
            if (null == key) {
                return missing(handle);
            }
            if (null == key.mKsn) {
                return ERR_DUKPT_NOT_INITED;
            }
            out = key.mKsn;
            break;
        }
        case 1024 + 6: { // IOCtL_MAC_INIT_V3
            in.bytes(4); // padding mode, algorithm, generate or verify, route encryption
            byte[] icv = in.bytes(in.i32());
            in.u8(); // mac key type
            KeyHandle handle = in.keyHandle();
            in.i32(); // variant mode
            int variantLen = in.i32();
            int ret = macInit(icv, handle, 0 == variantLen ? null : in.bytes(variantLen));
            if (SUCCESS != ret) {
                return ret;
            }
            break;
        }
        default:
            return ERR_UNSUPPORTED_FUNC;
        }
        System.arraycopy(out, 0, outData, 0, out.length);
        outLen.mIntValue = out.length;
        return SUCCESS;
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
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] kcv(Key key) {
        return crypt(key, Cipher.ENCRYPT_MODE, false, null, new byte[blockSize(key)]);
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
