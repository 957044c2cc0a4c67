/*
 * Drives PinpadDevice through its public calls under Robolectric and checks each result against
 * the JDK's Cipher or against PIN blocks the test builds itself. Before every test, openPinpad
 * resets ShadowPinpadDevice, opens the IPP device and creates KAP (1,2), so each test starts with
 * one empty KAP. The helpers load keys into key system 1 and build KeyCfg, PinEntryCfg and
 * PinVerifyCfg objects. They also feed key presses or touches into ShadowPinpadDevice. Heard
 * records what the listeners receive, so each step can be compared as one string.
 */
package com.landicorp.pinpad;

import static com.landicorp.pinpad.PinpadDevice.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.security.common.ShadowUtils;
import com.landicorp.security.common.Utils;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of PinpadDevice, called as an app calls it, against the stand-in pinpad. */
@RunWith(RobolectricTestRunner.class)
public class PinpadDeviceTest {
    /**
     * openPinpad creates this KAP before every test, and load() and most handles put their keys in
     * it.
     */
    static final KapId KAP = new KapId(1, 2);
    /**
     * This key is 16 bytes, so jdk() stretches it to K1 K2 K1 before the JDK sees it, and the
     * asserts compare the device with that form.
     */
    static final byte[] TDES_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
    /**
     * This key is 16 bytes, so the JDK treats it as an AES-128 key.
     */
    static final byte[] AES_KEY = hex("00CF3BA3E3CC6CC2887CA4115725F521");

    /**
     * JUnit 4 makes a new test object for each test method, so this handle never carries over from
     * another test.
     */
    PinpadDevice pinpad;

    @Before
    public void openPinpad() {
        // The reset must come before createKap: a KAP left by an earlier test would make createKap
        // return ERR_KAP_ALREADY_EXIST, as managesKapsAndRefusesWhatIsWrong shows, and the assert
        // below would fail.
        ShadowPinpadDevice.reset();
        pinpad = PinpadDevice.openDevice("IPP");
        assertEquals(SUCCESS, pinpad.createKap(KAP, "test", null));
    }

    /**
     * Turns pairs of hex digits in either letter case into bytes. The length is halved and rounded
     * down, so an odd trailing digit is ignored, and a non-hex pair throws NumberFormatException.
     */
    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            // The cast wraps values above 127, so "FF" parses to 255 and becomes -1 as a byte.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Only the low 8 bits of usage survive the cast; the tests pass 0 or 7.
     */
    static KeyCfg cfg(char algorithm, int usage) {
        KeyCfg cfg = new KeyCfg();
        cfg.mKeyAlgorithm = algorithm;
        cfg.mKeyUsage = (byte) usage;
        return cfg;
    }

    /**
     * Loads into key system 1 of KAP with usage 0. The assert stops a failed load here, instead of
     * at a later and less clear call.
     */
    KeyHandle load(int keyId, char algorithm, byte[] key) {
        KeyHandle handle = new KeyHandle(KAP, 1, keyId);
        assertEquals(SUCCESS, pinpad.loadPlainTextKey(handle, cfg(algorithm, 0), key));
        return handle;
    }

    /** What the JDK computes: transformation "DESede/ECB/NoPadding" and the like; a 16-byte DESede key is K1 K2 K1. */
    static byte[] jdk(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // The algorithm name is the text before the first slash; "DESede/CBC/NoPadding", for
        // example, gives "DESede", which names the SecretKeySpec.
        String algorithm = transformation.split("/")[0];
        if (algorithm.equals("DESede") && key.length == 16) {
            // Arrays.copyOf builds a new 24-byte array with zeros at 16..23, so the caller's
            // array, such as TDES_KEY, is untouched. arraycopy then copies bytes 0..7 over 16..23.
            // Keys of 24 bytes and single-DES keys pass through unchanged.
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(transformation);
        // A null iv suits ECB transformations, and CBC ones get the IvParameterSpec. With
        // NoPadding, doFinal throws IllegalBlockSizeException for data that is not whole blocks,
        // which is why the tests pad their inputs themselves.
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key, algorithm));
        } else {
            cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /**
     * Encrypts without an IV, so callers use it only with ECB transformations.
     */
    static byte[] encrypt(String transformation, byte[] key, byte[] data) throws Exception {
        return jdk(transformation, Cipher.ENCRYPT_MODE, key, null, data);
    }

    /**
     * Lists devices into an array of MAX_PINPAD_DEVS_NUM slots; refusesBadArgumentsBeforeThePinpad
     * shows that a one-slot array is rejected. Only "IPP" is listed and opened, "EXT" yields null,
     * and closeDevice leaves the handle invalid.
     */
    @Test
    public void opensOnlyTheIppAndListsIt() {
        IntWraper devsNum = new IntWraper(0);
        PinpadInfo[] infos = new PinpadInfo[MAX_PINPAD_DEVS_NUM];
        assertEquals(SUCCESS, PinpadDevice.getAllPinpadsInfo(devsNum, infos));
        assertEquals(1, devsNum.getIntValue());
        assertEquals("IPP", infos[0].mName);
        assertEquals("IPP", pinpad.getName());
        assertNull(PinpadDevice.openDevice("EXT"));
        pinpad.closeDevice();
        assertFalse(pinpad.isValid());
    }

    /**
     * Opens a MAC session, then calls resetPinpad. The session is gone, so macGenerate returns
     * ERR_BAD_STATUS, yet checkKey still finds the key. formatPinpad removes the KAP itself, so
     * checkKey then fails with ERR_NO_SUCH_KAP instead of reporting a missing key.
     */
    @Test
    public void resetKeepsKeysAndEndsSessionsFormatErasesAll() {
        KeyHandle key = load(1, 'T', TDES_KEY);
        assertEquals(SUCCESS, pinpad.setPinpadCfg(PinpadCfg.DEFAULT_PINPAD_CFG));
        assertEquals(SUCCESS, pinpad.macInit(new MacMode(), null, MAC_USING_NORMAL_KEY, key));
        assertEquals(SUCCESS, pinpad.resetPinpad(null));
        assertEquals(ERR_BAD_STATUS, pinpad.macGenerate(new byte[8]));
        BooleanWraper exists = new BooleanWraper();
        assertEquals(SUCCESS, pinpad.checkKey(key, exists, null));
        assertTrue(exists.mBooleanValue);
        assertEquals(SUCCESS, pinpad.formatPinpad());
        assertEquals(ERR_NO_SUCH_KAP, pinpad.checkKey(key, exists, null));
    }

    @Test
    public void keepsTheSerialNumber() {
        // The serial is 32 bytes with only the first one set; refusesBadArgumentsBeforeThePinpad
        // shows that a 31-byte serial is refused.
        byte[] serial = new byte[32];
        serial[0] = 'S';
        assertEquals(SUCCESS, pinpad.setPinpadSerialNum(serial));
        PinpadInfo info = new PinpadInfo();
        assertEquals(SUCCESS, pinpad.getPinpadInfo(info));
        assertEquals("IPP", info.mName);
        assertArrayEquals(serial, info.mSerialNum);
    }

    @Test
    public void displaysAtTheLocatedOffsetAndBeeps() {
        assertEquals(SUCCESS, pinpad.dispPinpad(1, "AMOUNT"));
        assertEquals(SUCCESS, pinpad.locatePinpadLcd(2));
        assertEquals(SUCCESS, pinpad.dispPinpad(1, "xy"));
        assertEquals("AMxyNT", ShadowPinpadDevice.getDisplayLine(1));
        assertEquals(SUCCESS, pinpad.pinpadBeep(200));
        assertEquals(200, ShadowPinpadDevice.getLastBeepMs());
    }

    @Test
    public void givesFreshRandomBytes() {
        // Compares two 16-byte draws; equal random draws would happen with a chance of 2^-128, so
        // a failure points at repeated output.
        byte[] first = new byte[16];
        byte[] second = new byte[16];
        assertEquals(SUCCESS, pinpad.getRandom(16, first));
        assertEquals(SUCCESS, pinpad.getRandom(16, second));
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void managesKapsAndRefusesWhatIsWrong() {
        // KapId (1,3) differs from KAP only in its KAP number.
        KapId other = new KapId(1, 3);
        assertEquals(ERR_KAP_ALREADY_EXIST, pinpad.createKap(KAP, "again", null));
        // This 17-character label is refused, while the 5-character "other" is accepted.
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.createKap(other, "a label too long!", null));
        assertEquals(SUCCESS, pinpad.createKap(other, "other", null));
        // The buffer and maxNum are both 4; KAP comes back first and other second, so ids[1] has
        // KAP number 3.
        KapId[] ids = new KapId[4];
        IntWraper num = new IntWraper(0);
        assertEquals(SUCCESS, pinpad.getExistentKapIds(4, ids, num));
        assertEquals(2, num.mIntValue);
        assertEquals(3, ids[1].mKapNum);
        KapInfo info = new KapInfo();
        assertEquals(SUCCESS, pinpad.getKapInfo(KAP, info));
        assertEquals("test", info.mLabel);
        // Starting at -1 proves that getKapMode wrote the 0; switchKapToWorkMode then moves the
        // mode from 0 to 1.
        IntWraper mode = new IntWraper(-1);
        assertEquals(SUCCESS, pinpad.getKapMode(KAP, mode));
        assertEquals(0, mode.mIntValue);
        assertEquals(SUCCESS, pinpad.switchKapToWorkMode(KAP));
        assertEquals(SUCCESS, pinpad.getKapMode(KAP, mode));
        assertEquals(1, mode.mIntValue);
        assertEquals(SUCCESS, pinpad.setKapCfg(KAP, KapCfg.DEFAULT_KAP_CFG));
        KeyHandle key = load(1, 'T', TDES_KEY);
        // eraseAllKeysWithinKap and formatKap each remove the key but keep the KAP, which is why
        // deleteKey reports ERR_NO_SUCH_KEY and not ERR_NO_SUCH_KAP.
        assertEquals(SUCCESS, pinpad.eraseAllKeysWithinKap(KAP));
        assertEquals(ERR_NO_SUCH_KEY, pinpad.deleteKey(key));
        load(1, 'T', TDES_KEY);
        assertEquals(SUCCESS, pinpad.formatKap(KAP, null));
        assertEquals(ERR_NO_SUCH_KEY, pinpad.deleteKey(key));
        // A second deleteKap of the same id, and getKapMode on it, both give ERR_NO_SUCH_KAP;
        // deleteAllKaps then empties the list, and num drops to 0.
        assertEquals(SUCCESS, pinpad.deleteKap(other));
        assertEquals(ERR_NO_SUCH_KAP, pinpad.deleteKap(other));
        assertEquals(ERR_NO_SUCH_KAP, pinpad.getKapMode(other, mode));
        assertEquals(SUCCESS, pinpad.deleteAllKaps());
        assertEquals(SUCCESS, pinpad.getExistentKapIds(4, ids, num));
        assertEquals(0, num.mIntValue);
    }

    /**
     * The first setKapAuthenData passes null as the old data and succeeds. Repeating it fails,
     * because the KAP now has authentication data. After that, loadPlainTextKey without data
     * fails, a one-byte mismatch fails, and the matching bytes succeed. The last call gives the
     * old secret and a KapAuthenData whose mAuthenData is null.
     */
    @Test
    public void kapAuthenticationGuardsItsKeys() {
        KapAuthenData secret = new KapAuthenData();
        secret.mAuthenData = new byte[] {1, 2, 3};
        assertEquals(SUCCESS, pinpad.setKapAuthenData(KAP, null, secret));
        assertEquals(ERR_FAIL_TO_AUTH, pinpad.setKapAuthenData(KAP, null, secret));
        KeyHandle key = new KeyHandle(KAP, 1, 1);
        assertEquals(ERR_FAIL_TO_AUTH, pinpad.loadPlainTextKey(key, cfg('T', 0), TDES_KEY));
        AuthenDataForLoadPlainTextKey auth = new AuthenDataForLoadPlainTextKey();
        auth.mAuthenData = new byte[] {1, 2, 4};
        assertEquals(ERR_FAIL_TO_AUTH, pinpad.loadPlainTextKeyWithAuthen(key, cfg('T', 0), TDES_KEY, auth));
        auth.mAuthenData = secret.mAuthenData;
        assertEquals(SUCCESS, pinpad.loadPlainTextKeyWithAuthen(key, cfg('T', 0), TDES_KEY, auth));
        assertEquals(SUCCESS, pinpad.setKapAuthenData(KAP, secret, new KapAuthenData()));
    }

    /**
     * A KCV is the first KCV_LEN bytes of eight zero bytes encrypted in ECB under the key; for the
     * master key that is DESede under TDES_KEY.
     */
    @Test
    public void loadsChecksAndDeletesKeys() throws Exception {
        KeyHandle master = new KeyHandle(KAP, 1, 1);
        assertEquals(SUCCESS, pinpad.loadPlainTextKey(master, cfg('T', 7), TDES_KEY));
        byte[] kcv = new byte[KCV_LEN];
        assertEquals(SUCCESS, pinpad.getKcv(master, kcv));
        assertArrayEquals(Arrays.copyOf(encrypt("DESede/ECB/NoPadding", TDES_KEY, new byte[8]), KCV_LEN), kcv);

        // The 8-byte work key travels encrypted under master in ECB. Loading it as 'D' makes its
        // KCV a single-DES one, which the test computes with the clear bytes as the key.
        KeyHandle work = new KeyHandle(KAP, 1, 2);
        byte[] clear = hex("1111111111111111");
        byte[] enc = encrypt("DESede/ECB/NoPadding", TDES_KEY, clear);
        assertEquals(SUCCESS, pinpad.loadEncKey(master, work, 0, cfg('D', 7), enc));
        assertEquals(SUCCESS, pinpad.getKcv(work, kcv));
        assertArrayEquals(Arrays.copyOf(encrypt("DES/ECB/NoPadding", clear, new byte[8]), KCV_LEN), kcv);
        // Source id 9 was never loaded, so loadEncKey reports ERR_NO_SUCH_KEY.
        assertEquals(ERR_NO_SUCH_KEY, pinpad.loadEncKey(new KeyHandle(KAP, 1, 9), work, 0, cfg('D', 7), enc));

        // KGM_LAKALA_WK puts a new key at system 2, id 3, and returns it as 16 bytes encrypted
        // under master. Decrypting those bytes with the JDK recovers the key, whose KCV must match
        // the device's.
        KeyHandle generated = new KeyHandle(KAP, 2, 3);
        IntWraper outLen = new IntWraper(0);
        byte[] out = new byte[GENERATE_KEY_OUTPUT_DATA_MAX_LEN];
        assertEquals(SUCCESS, pinpad.generateKey(KGM_LAKALA_WK, master, null, cfg('T', 7), generated, outLen, out));
        assertEquals(16, outLen.mIntValue);
        byte[] newKey = jdk("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, TDES_KEY, null, Arrays.copyOf(out, 16));
        assertEquals(SUCCESS, pinpad.getKcv(generated, kcv));
        assertArrayEquals(Arrays.copyOf(encrypt("DESede/ECB/NoPadding", newKey, new byte[8]), KCV_LEN), kcv);

        // checkKey fills info.mCfg, so the 'D' used when loading the work key comes back.
        BooleanWraper exists = new BooleanWraper();
        KeyInfo info = new KeyInfo();
        assertEquals(SUCCESS, pinpad.checkKey(work, exists, info));
        assertTrue(exists.mBooleanValue);
        assertEquals('D', info.mCfg.mKeyAlgorithm);
        // Key system 1 with usage 7 holds ids 1 and 2; the generated key sits in system 2 and is
        // not listed.
        int[] ids = new int[4];
        IntWraper num = new IntWraper(0);
        assertEquals(SUCCESS, pinpad.getExistentKeyIdsInKeySystem(KAP, 1, (byte) 7, 4, ids, num));
        assertEquals(2, num.mIntValue);
        assertArrayEquals(new int[] {1, 2}, Arrays.copyOf(ids, 2));
        // After deleteKey, checkKey still returns SUCCESS and reports the absence through exists,
        // not through its return code.
        assertEquals(SUCCESS, pinpad.deleteKey(work));
        assertEquals(SUCCESS, pinpad.checkKey(work, exists, info));
        assertFalse(exists.mBooleanValue);
    }

    /**
     * Key id 5 has no KSN until loadDukptInitialKeyFromKap, so the first increase returns
     * ERR_DUKPT_NOT_INITED. The 10-byte KSN ends in FE; one increase makes it FF, and the next
     * returns ERR_DUKPT_COUNTER_OVERFLOW.
     */
    @Test
    public void dukptCountsItsKsnToTheEnd() {
        KeyHandle key = load(5, 'T', TDES_KEY);
        assertEquals(ERR_DUKPT_NOT_INITED, pinpad.increaseDukptKsn(key));
        byte[] ksn = hex("FFFF9876543210FFFFFE");
        assertEquals(SUCCESS, pinpad.loadDukptInitialKeyFromKap(KAP, 5, ksn));
        assertEquals(SUCCESS, pinpad.increaseDukptKsn(key));
        ByteArrayWraper current = new ByteArrayWraper();
        assertEquals(SUCCESS, pinpad.getDukptCurKsn(key, current));
        assertArrayEquals(hex("FFFF9876543210FFFFFF"), current.mByteArray);
        assertEquals(ERR_DUKPT_COUNTER_OVERFLOW, pinpad.increaseDukptKsn(key));
    }

    /**
     * "pay 12.00" is 9 bytes, zero-padded to 16 for the JDK. It is loaded as 4 bytes, then 5, and
     * the MAC still equals AES-CBC with a zero IV over the padded block, so splitting the load
     * does not change the result. With one block, the CBC output is that block, and its first
     * MAC_OUTPUT_LEN bytes form the MAC.
     */
    @Test
    public void macGeneratesACbcMacAndVerifiesIt() throws Exception {
        byte[] message = "pay 12.00".getBytes();
        byte[] padded = Arrays.copyOf(message, 16);
        KeyHandle aes = load(1, 'A', AES_KEY);
        assertEquals(SUCCESS, pinpad.macInit(new MacMode(), null, MAC_USING_NORMAL_KEY, aes));
        assertEquals(SUCCESS, pinpad.macLoadData(Arrays.copyOf(message, 4)));
        assertEquals(SUCCESS, pinpad.macLoadData(Arrays.copyOfRange(message, 4, message.length)));
        byte[] mac = new byte[MAC_OUTPUT_LEN];
        assertEquals(SUCCESS, pinpad.macGenerate(mac));
        byte[] expected = jdk("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, AES_KEY, new byte[16], padded);
        assertArrayEquals(Arrays.copyOf(expected, MAC_OUTPUT_LEN), mac);

        // the 6-argument form: its ICV and the variant XORed onto the key
        KeyHandle tdes = load(2, 'T', TDES_KEY);
        // The 16-byte variant has only byte 0 set, so MAC_VARIANT_MODE_MODE1 must use the key with
        // byte 0 XORed by 0x22. The 16 padded bytes give two CBC blocks, and the last block, bytes
        // 8..15, is the MAC.
        byte[] icv = hex("0102030405060708");
        byte[] variant = new byte[16];
        variant[0] = 0x22;
        byte[] varied = TDES_KEY.clone();
        varied[0] ^= 0x22;
        byte[] plainMac = Arrays.copyOfRange(jdk("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, TDES_KEY, icv, padded), 8, 16);
        byte[] variedMac = Arrays.copyOfRange(jdk("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, varied, icv, padded), 8, 16);
        BooleanWraper match = new BooleanWraper();
        // With the variant, the device's MAC matches variedMac.
        assertEquals(SUCCESS, pinpad.macInit(new MacMode(), icv, MAC_USING_NORMAL_KEY, tdes, MAC_VARIANT_MODE_MODE1, variant));
        assertEquals(SUCCESS, pinpad.macLoadData(message));
        assertEquals(SUCCESS, pinpad.macVerify(variedMac, match));
        assertTrue(match.mBooleanValue);
        // Without a variant, the MAC matches plainMac.
        assertEquals(SUCCESS, pinpad.macInit(new MacMode(), icv, MAC_USING_NORMAL_KEY, tdes, MAC_VARIANT_MODE_NONE, null));
        assertEquals(SUCCESS, pinpad.macLoadData(message));
        assertEquals(SUCCESS, pinpad.macVerify(plainMac, match));
        assertTrue(match.mBooleanValue);
        // A wrong MAC still returns SUCCESS; the mismatch shows only as match being false.
        assertEquals(SUCCESS, pinpad.macInit(new MacMode(), icv, MAC_USING_NORMAL_KEY, tdes, MAC_VARIANT_MODE_NONE, null));
        assertEquals(SUCCESS, pinpad.macLoadData(message));
        assertEquals(SUCCESS, pinpad.macVerify(variedMac, match));
        assertFalse(match.mBooleanValue);
    }

    /**
     * A fresh DesMode has mEncryptOrDecrypt 0, which means encrypt, so the first call is 3DES CBC
     * with icv over two blocks and outLen 16. Setting it to 1 with ECB decrypts. 12 bytes, not a
     * multiple of 8, are refused.
     */
    @Test
    public void desEncryptsAndDecryptsWholeBlocks() throws Exception {
        KeyHandle key = load(1, 'T', TDES_KEY);
        byte[] data = hex("00112233445566778899AABBCCDDEEFF");
        byte[] icv = hex("0102030405060708");
        DesMode mode = new DesMode();
        mode.mEcbOrCbc = MTEM_CBCMODE;
        IntWraper outLen = new IntWraper(0);
        byte[] out = new byte[16];
        assertEquals(SUCCESS, pinpad.calculateDes(key, mode, icv, data, outLen, out));
        assertEquals(16, outLen.mIntValue);
        assertArrayEquals(jdk("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, TDES_KEY, icv, data), out);
        mode.mEcbOrCbc = MTEM_ECBMODE;
        mode.mEncryptOrDecrypt = 1;
        assertEquals(SUCCESS, pinpad.calculateDes(key, mode, null, data, outLen, out));
        assertArrayEquals(jdk("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, TDES_KEY, null, data), out);
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.calculateDes(key, mode, null, new byte[12], outLen, out));
    }

    /**
     * The track is 21 bytes: 16 digits, '=' and 4 more. The device pads it with zeros to 24, the
     * next multiple of 8, and encrypts it in ECB, so outLen is 24.
     */
    @Test
    public void encryptsTrackDataPaddedToTheBlock() throws Exception {
        KeyHandle key = load(1, 'T', TDES_KEY);
        byte[] track = "6226090000000048=2512".getBytes();
        IntWraper outLen = new IntWraper(0);
        byte[] out = new byte[MAG_TRACK_DATA_MAX_LEN];
        assertEquals(SUCCESS, pinpad.encryptMagTrackData(key, MTEM_ECBMODE, false, track, outLen, out));
        assertEquals(24, outLen.mIntValue);
        assertArrayEquals(encrypt("DESede/ECB/NoPadding", TDES_KEY, Arrays.copyOf(track, 24)), Arrays.copyOf(out, 24));
    }

    /**
     * ShadowUtils sets the state that Utils reads; putting PS_NORMAL back keeps a later test from
     * starting in PS_REPAIR.
     */
    @Test
    public void productStateIsTheTerminals() {
        assertEquals(Utils.PS_NORMAL, Utils.getProductState());
        ShadowUtils.setProductState(Utils.PS_REPAIR);
        assertEquals(Utils.PS_REPAIR, Utils.getProductState());
        ShadowUtils.setProductState(Utils.PS_NORMAL);
    }

    /**
     * Each call breaks one size or null rule. The cases are: a one-slot info array, a 31-byte
     * serial, one random byte over the maximum, 8 bytes into a 4-byte buffer, and a 9-byte KSN.
     * Also: a KCV buffer one byte short, a MAC load one byte over its limit, 16 bytes of DES into
     * an 8-byte buffer, and generateKey input one byte over its maximum. Last come maxNum 3 for
     * arrays of 2, and null display text. Each call returns ERR_INVALID_ARGUMENT.
     */
    @Test
    public void refusesBadArgumentsBeforeThePinpad() {
        KeyHandle key = new KeyHandle(KAP, 1, 1);
        assertEquals(ERR_INVALID_ARGUMENT, PinpadDevice.getAllPinpadsInfo(new IntWraper(0), new PinpadInfo[1]));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.setPinpadSerialNum(new byte[31]));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.getRandom(MAX_LEN_OF_GENERATE_RANDOM_NUM + 1, new byte[2048]));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.getRandom(8, new byte[4]));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.loadDukptInitialKeyFromKap(KAP, 1, new byte[9]));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.getKcv(key, new byte[KCV_LEN - 1]));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.macLoadData(new byte[MAX_MAC_INPUT_EACH_LOAD + 1]));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.calculateDes(key, new DesMode(), null, new byte[16], new IntWraper(0), new byte[8]));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.generateKey(KGM_LAKALA_WK, null, new byte[GENERATE_KEY_INPUT_DATA_MAX_LEN + 1], new KeyCfg(), key, null, null));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.getExistentKapIds(3, new KapId[2], new IntWraper(0)));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.getExistentKeyIdsInKeySystem(KAP, 1, (byte) 0, 3, new int[2], new IntWraper(0)));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.dispPinpad(0, null));
    }

    // ============ PIN entry, IC card, keyboards, KAP access, AUK, TUSN ============

    static final byte[] CARD = hex("0000123456789012");

    /** What the app's listeners heard, one word an event. */
    static class Heard implements PinEntryEventListener, OfflinePinVerifyListener {
        /**
         * Each event appends a word and a space, and take() trims the final space.
         */
        final StringBuilder log = new StringBuilder();

        /**
         * PIN digits arrive as PINPAD_KEY_DIGIT and print "*"; ENTER and CLEAR print E and C, and
         * any other key, such as CANCEL, prints X.
         */
        public void onKeyPressed(int keyCode) {
            log.append(keyCode == PINPAD_KEY_DIGIT ? "* " : keyCode == KEY_ENTER ? "E " : keyCode == KEY_CLEAR ? "C " : "X ");
        }

        public void onPinEntryFinished(int ret) {
            log.append("finished ").append(ret).append(' ');
        }

        /**
         * The reason is printed as its int code, because a char would print as a character.
         */
        public void onPinEntryCancelled(char reason) {
            log.append("cancelled ").append((int) reason).append(' ');
        }

        /**
         * %02X on a Byte prints the unsigned value, so an SW1 of (byte) 0x90, which is -112,
         * prints "90"; mAPDURet uses %d and stays signed.
         */
        public void onOfflinePinVerified(OfflinePinVerifyResult result) {
            log.append(String.format("verified %d %02X %02X ", result.mAPDURet, result.mSW1, result.mSW2));
        }

        /**
         * Returns the words logged since the last take and clears the log, so each assert sees
         * only the events of its own step.
         */
        String take() {
            String heard = log.toString().trim();
            log.setLength(0);
            return heard;
        }
    }

    /**
     * Serves as both the PIN entry listener and the offline verify listener, and each test gets a
     * new one.
     */
    final Heard heard = new Heard();

    /**
     * Passing no PIN lengths gives a null list, which PinEntryCfg.getBytes writes as count 0; the
     * work mode is fixed at 3.
     */
    static PinEntryCfg entryCfg(int format, byte[] cardNo, byte... pinLens) {
        PinEntryCfg cfg = new PinEntryCfg();
        cfg.mPinBlockFormat = format;
        cfg.mCardNo = cardNo;
        cfg.mPinLenTypesList = pinLens.length == 0 ? null : pinLens;
        cfg.mPinEntryWorkMode = 3;
        return cfg;
    }

    static PinVerifyCfg slot(int iccSlot) {
        PinVerifyCfg cfg = new PinVerifyCfg();
        cfg.mIccSlot = iccSlot;
        return cfg;
    }

    /** Presses the keys: digits, and E for ENTER. */
    static void type(String keys) {
        // 'E' becomes KEY_ENTER; every other character is passed on as its own char value.
        for (char key : keys.toCharArray()) {
            ShadowPinpadDevice.pressKey(key == 'E' ? KEY_ENTER : key);
        }
    }

    /** The ISO 9564 format 0 block that the test computes itself. */
    static byte[] format0(String pinField, byte[] pan) {
        // pinField is 16 hex digits: control digit 0, the PIN length, the PIN digits and F fill,
        // for example "041234FFFFFFFFFF" for PIN 1234. Each of the 8 bytes is then XORed with the
        // matching PAN block byte.
        byte[] block = hex(pinField);
        for (int i = 0; i < 8; ++i) {
            block[i] ^= pan[i];
        }
        return block;
    }

    /**
     * Asserts that getPinEntryInfo succeeds, so callers get the block of the last finished entry.
     */
    byte[] pinBlock() {
        PinEntryInfo info = new PinEntryInfo();
        assertEquals(SUCCESS, pinpad.getPinEntryInfo(info));
        return info.mPinBlock;
    }

    /**
     * Before any entry, getPinEntryInfo returns ERR_NO_PIN_ENTERED. This entry allows lengths 4 or
     * 6, and a second start while it runs gives ERR_BUSY. Typing 1 2, CLEAR, then 1 2 3 ENTER
     * leaves 3 digits, which is not an allowed length, so that ENTER is logged but does not
     * finish. Pressing 4 ENTER then finishes with 1234.
     */
    @Test
    public void pinEntryOnTheKeypadMakesAFormat0Block() {
        PinEntryInfo info = new PinEntryInfo();
        assertEquals(ERR_NO_PIN_ENTERED, pinpad.getPinEntryInfo(info));
        assertEquals(SUCCESS, pinpad.startPinEntry(heard, entryCfg(0, CARD, (byte) 4, (byte) 6)));
        assertEquals(ERR_BUSY, pinpad.startPinEntry(heard, entryCfg(0, CARD)));
        type("12");
        ShadowPinpadDevice.pressKey(KEY_CLEAR);
        type("123E4E");
        assertEquals("* * C * * * E * E finished 0", heard.take());
        assertArrayEquals(format0("041234FFFFFFFFFF", CARD), pinBlock());

        // format 4: the PAN comes from the card number
        assertEquals(SUCCESS, pinpad.startPinEntry(heard, entryCfg(4, null), "6225880012345678"));
        type("12345E");
        // Format 4 takes the PAN from the card number given to startPinEntry. The 12 digits before
        // the check digit of 6225880012345678 are 588001234567, placed after four zeros. No length
        // list is set, so the five-digit PIN is accepted.
        assertArrayEquals(format0("0512345FFFFFFFFF", hex("0000588001234567")), pinBlock());
    }

    /**
     * With no entry running, injectPinEntryFuncKey returns ERR_BAD_STATUS, and during an entry a
     * digit key such as KEY_1 is refused. An injected ENTER is logged like a pressed one and, with
     * no digits, finishes with ERR_NO_PIN_ENTERED. A pressed CANCEL logs X and cancels with
     * PECR_CANCELLED_BY_USER; cancelPinEntry logs no key, only its reason.
     */
    @Test
    public void pinEntryIsCancelledOrEndedFromTheApp() {
        assertEquals(ERR_BAD_STATUS, pinpad.injectPinEntryFuncKey(KEY_ENTER));
        assertEquals(SUCCESS, pinpad.startPinEntry(heard, entryCfg(0, CARD)));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.injectPinEntryFuncKey(KEY_1));
        assertEquals(SUCCESS, pinpad.injectPinEntryFuncKey(KEY_ENTER));
        assertEquals("E finished " + ERR_NO_PIN_ENTERED, heard.take());
        assertEquals(SUCCESS, pinpad.startPinEntry(heard, entryCfg(0, CARD)));
        ShadowPinpadDevice.pressKey(KEY_CANCEL);
        assertEquals("X cancelled " + (int) PECR_CANCELLED_BY_USER, heard.take());
        assertEquals(SUCCESS, pinpad.startPinEntry(heard, entryCfg(0, CARD)));
        assertEquals(SUCCESS, pinpad.cancelPinEntry(PECR_LOSE_FOREGROUND));
        assertEquals("cancelled " + (int) PECR_LOSE_FOREGROUND, heard.take());
    }

    /**
     * Lays the keys out in one row of 10-by-10 buttons, with button i starting at x 10*i;
     * row(KEY_1, KEY_2), for example, spans x 0 to 19.
     */
    static SoftPinpadLayout row(int... keyCodes) {
        SoftPinpadLayout layout = new SoftPinpadLayout(0, 0, 10 * keyCodes.length, 10, keyCodes.length);
        for (int i = 0; i < keyCodes.length; ++i) {
            layout.addPinBtnLayout(i, new SoftPinpadLayout.PinButtonLayout(10 * i, 0, 10, 10, keyCodes[i]));
        }
        return layout;
    }

    /**
     * Touches at x 5, 5, 15, 15 press 1, 1, 2, 2. x 35 hits the PINPAD_NO_KEY button and x 99 lies
     * outside the 40-wide row, and neither is logged. x 25 is ENTER, so the PIN is 1122.
     */
    @Test
    public void touchScreenEntryTakesTheButtonsKeys() {
        SoftPinpadLayout layout = row(KEY_1, KEY_2, KEY_ENTER, PINPAD_NO_KEY);
        assertEquals(SUCCESS, pinpad.startTouchScreenPinEntry(heard, layout, entryCfg(0, CARD)));
        for (int x : new int[] {5, 5, 15, 15, 35, 99, 25}) {
            ShadowPinpadDevice.touch(x, 5);
        }
        assertEquals("* * * * E finished 0", heard.take());
        assertArrayEquals(format0("041122FFFFFFFFFF", CARD), pinBlock());
    }

    /**
     * Sixteen 10-by-10 rectangles start at x 10*i, y 0, and the drawn bytes, once sorted, equal
     * the ASCII digits 0 to 9. The touch layout gives its first ten buttons PINPAD_NO_KEY and puts
     * ENTER at x 100. Touching each digit's position in the drawn order yields PIN 9071, so the
     * digits come from that order.
     */
    @Test
    public void randomKeyboardDrawsEachDigitOnceForTheTouches() {
        int[] coordinate = new int[4 * 16];
        for (int i = 0; i < 16; ++i) {
            coordinate[4 * i] = 10 * i;
            coordinate[4 * i + 2] = coordinate[4 * i + 3] = 10;
        }
        ByteArrayWraper drawn = new ByteArrayWraper();
        assertEquals(SUCCESS, pinpad.loadAndRandomSoftKeyBoard(0, coordinate, drawn));
        byte[] sorted = drawn.mByteArray.clone();
        Arrays.sort(sorted);
        assertArrayEquals("0123456789".getBytes(), sorted);

        int[] keys = new int[11];
        Arrays.fill(keys, PINPAD_NO_KEY);
        keys[10] = KEY_ENTER;
        assertEquals(SUCCESS, pinpad.startTouchScreenPinEntry(heard, row(keys), entryCfg(0, CARD)));
        for (char digit : "9071".toCharArray()) {
            ShadowPinpadDevice.touch(10 * new String(drawn.mByteArray).indexOf(digit) + 5, 5);
        }
        ShadowPinpadDevice.touch(105, 5);
        assertArrayEquals(format0("049071FFFFFFFFFF", CARD), pinBlock());
    }

    /**
     * The card in slot 1 holds PIN 1234: the right PIN logs finished and then SW 90 00, and a
     * wrong one gives SW 63 C2. No card is inserted in slot 2, so the touch entry of 1111 there
     * ends with APDU result 1 and SW 00 00.
     */
    @Test
    public void icCardVerifiesThePinAtEnter() {
        ShadowPinpadDevice.insertCard(1, "1234");
        assertEquals(SUCCESS, pinpad.startPinEntryAndVerifyWithIcCard(heard, heard, entryCfg(0, CARD), slot(1)));
        type("1234E");
        assertEquals("* * * * E finished 0 verified 0 90 00", heard.take());
        assertEquals(SUCCESS, pinpad.startPinEntryAndVerifyWithIcCard(heard, heard, entryCfg(0, CARD), slot(1)));
        type("9999E");
        assertTrue(heard.take().endsWith("verified 0 63 C2"));
        SoftPinpadLayout layout = row(KEY_1, KEY_ENTER);
        assertEquals(SUCCESS, pinpad.startTouchScreenPinEntryAndVerifyWithIcCard(heard, heard, entryCfg(0, CARD), layout, slot(2)));
        for (int x : new int[] {5, 5, 5, 5, 15}) {
            ShadowPinpadDevice.touch(x, 5);
        }
        assertTrue(heard.take().endsWith("verified 1 00 00"));
    }

    /**
     * The entered PIN serves one verifyOfflinePin: the wrong 1234 gets 63 C2, and a second verify
     * without a new entry returns ERR_NO_PIN_ENTERED. 0x63 fits a signed byte, while 0x90 and 0xC2
     * need the (byte) casts to compare equal.
     */
    @Test
    public void offlineEntryKeepsThePinForTheCard() {
        ShadowPinpadDevice.insertCard(1, "4321");
        assertEquals(SUCCESS, pinpad.startOfflinePinEntry(0, heard, entryCfg(0, CARD)));
        type("1234E");
        OfflinePinVerifyResult result = new OfflinePinVerifyResult();
        assertEquals(SUCCESS, pinpad.verifyOfflinePin(0, slot(1), result));
        assertEquals(0x63, result.mSW1);
        assertEquals((byte) 0xC2, result.mSW2);
        assertEquals(ERR_NO_PIN_ENTERED, pinpad.verifyOfflinePin(0, slot(1), result));
        assertEquals(SUCCESS, pinpad.startOfflinePinEntry(0, heard, entryCfg(0, CARD)));
        type("4321E");
        assertEquals(SUCCESS, pinpad.verifyOfflinePin(0, slot(1), result));
        assertEquals((byte) 0x90, result.mSW1);
        assertEquals(0, result.mSW2);
    }

    /**
     * The clear PIN is given as ASCII digits; with length 6 allowed, it becomes the 8-byte format
     * 0 block for 123456, so len is 8.
     */
    @Test
    public void pinBlockWithoutKeysComesFromTheClearPin() {
        IntWraper len = new IntWraper(0);
        byte[] block = new byte[16];
        assertEquals(SUCCESS, pinpad.getPinBlockWithNokey(0, "123456".getBytes(), entryCfg(0, CARD, (byte) 6), len, block));
        assertEquals(8, len.mIntValue);
        assertArrayEquals(format0("06123456FFFFFFFF", CARD), Arrays.copyOf(block, 8));
    }

    /**
     * Three KAPs exist, but maxNum 2 caps the result at 2; the second one is (2,7), the first KAP
     * this test created. checkKapAccess passes for an existing KAP and gives ERR_NO_SUCH_KAP for
     * (9,9).
     */
    @Test
    public void accessibleKapsAreTheExistingOnes() {
        assertEquals(SUCCESS, pinpad.createKap(new KapId(2, 7), "b", null));
        assertEquals(SUCCESS, pinpad.createKap(new KapId(3, 1), "c", null));
        KapId[] ids = new KapId[3];
        IntWraper num = new IntWraper(0);
        assertEquals(SUCCESS, pinpad.getAccessableKapIds(2, ids, num));
        assertEquals(2, num.mIntValue);
        assertEquals(2, ids[1].mRegionId);
        assertEquals(7, ids[1].mKapNum);
        assertEquals(SUCCESS, pinpad.checkKapAccess(0, 100, 1000, KAP));
        assertEquals(ERR_NO_SUCH_KAP, pinpad.checkKapAccess(0, 100, 1000, new KapId(9, 9)));
    }

    /**
     * The one-byte variant 0x0F is XORed onto all 16 key bytes, unlike the full-length MAC
     * variant. The app returns the 8-byte challenge encrypted under that varied key, and
     * aukAuthenData then returns mOriginalData encrypted under the plain key. Clearing mVariant
     * leaves a response made under the varied key, and aukAuthenDataNew returns ERR_FAIL_TO_AUTH.
     */
    @Test
    public void aukAuthenticatesTheChallengeAndEncryptsTheData() throws Exception {
        KeyHandle auk = load(1, 'T', TDES_KEY);
        ByteArrayWraper challenge = new ByteArrayWraper();
        assertEquals(SUCCESS, pinpad.getDataForAUKAuth(0, 8, challenge));
        assertEquals(8, challenge.mByteArray.length);
        byte[] variant = hex("0F");
        byte[] varied = TDES_KEY.clone();
        for (int i = 0; i < varied.length; ++i) {
            varied[i] ^= 0x0F;
        }
        AUKAuthData authData = new AUKAuthData();
        authData.mVariant = variant;
        authData.mEncryptedData = encrypt("DESede/ECB/NoPadding", varied, challenge.mByteArray);
        AUKAuthDataIn authDataIn = new AUKAuthDataIn();
        authDataIn.mOriginalData = hex("0011223344556677");
        ByteArrayWraper out = new ByteArrayWraper();
        assertEquals(SUCCESS, pinpad.aukAuthenData(0, auk, authData, authDataIn, out));
        assertArrayEquals(encrypt("DESede/ECB/NoPadding", TDES_KEY, authDataIn.mOriginalData), out.mByteArray);
        authData.mVariant = null;
        assertEquals(ERR_FAIL_TO_AUTH, pinpad.aukAuthenDataNew(0, auk, authData, authDataIn, out));
    }

    /**
     * The 16-byte key is sent encrypted under master in ECB, with mVariant left null. Its KCV,
     * computed from the clear bytes, must match the key loadRemoteEncKey stored at id 2.
     * authEncKeyKcv loads the same cipher text at id 3: it refuses three zero bytes as the KCV and
     * accepts the first 3 bytes of the real KCV.
     */
    @Test
    public void remoteAndAuthenticatedKeysLoadUnderTheSourceKey() throws Exception {
        KeyHandle master = load(1, 'T', TDES_KEY);
        byte[] clear = hex("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
        byte[] kcv = Arrays.copyOf(encrypt("DESede/ECB/NoPadding", clear, new byte[8]), KCV_LEN);
        RemoteKeyData remote = new RemoteKeyData();
        remote.mKeyData = encrypt("DESede/ECB/NoPadding", TDES_KEY, clear);
        KeyHandle dst = new KeyHandle(KAP, 1, 2);
        assertEquals(SUCCESS, pinpad.loadRemoteEncKey(0, master, dst, cfg('T', 0), remote));
        byte[] loaded = new byte[KCV_LEN];
        assertEquals(SUCCESS, pinpad.getKcv(dst, loaded));
        assertArrayEquals(kcv, loaded);

        KeyHandle authenticated = new KeyHandle(KAP, 1, 3);
        assertEquals(ERR_FAIL_TO_AUTH, pinpad.authEncKeyKcv(master, authenticated, AUTH_ENC_KEY_MODE_DEFAULT, remote.mKeyData, new byte[3]));
        assertEquals(SUCCESS, pinpad.authEncKeyKcv(master, authenticated, AUTH_ENC_KEY_MODE_DEFAULT, remote.mKeyData, Arrays.copyOf(kcv, 3)));
        assertEquals(SUCCESS, pinpad.getKcv(authenticated, loaded));
        assertArrayEquals(kcv, loaded);
    }

    /**
     * calculateTKKCV writes at least KCV_LEN bytes of the zero-block encryption into out.
     * getKcvNew gives the length asked for, 3 here, and refuses 9, which is more than one 8-byte
     * block holds.
     */
    @Test
    public void kcvsHaveTheLengthAsked() throws Exception {
        KeyHandle key = load(1, 'T', TDES_KEY);
        byte[] kcv = encrypt("DESede/ECB/NoPadding", TDES_KEY, new byte[8]);
        byte[] out = new byte[8];
        assertEquals(SUCCESS, pinpad.calculateTKKCV(0, key, null, null, out));
        assertArrayEquals(Arrays.copyOf(kcv, KCV_LEN), Arrays.copyOf(out, KCV_LEN));
        assertEquals(SUCCESS, pinpad.getKcvNew(0, key, 3, out));
        assertArrayEquals(Arrays.copyOf(kcv, 3), Arrays.copyOf(out, 3));
        assertEquals(ERR_INVALID_ARGUMENT, pinpad.getKcvNew(0, key, 9, out));
    }

    /**
     * The MAC input is the TUSN string followed by "rand", zero-padded to 24 bytes. It is
     * encrypted with 3DES CBC and a zero IV, and the last block, bytes 16..23, is the MAC.
     * Arrays.copyOf would truncate an input longer than 24 bytes.
     */
    @Test
    public void tusnComesWithTheMacOfItAndTheInput() throws Exception {
        KeyHandle key = load(1, 'T', TDES_KEY);
        TusnInfo tusn = new TusnInfo();
        assertEquals(SUCCESS, pinpad.manageTUSN(0, new MacMode(), MAC_USING_NORMAL_KEY, key, "rand".getBytes(), tusn));
        assertEquals(ShadowPinpadDevice.TUSN, tusn.getTusn());
        assertEquals(ShadowPinpadDevice.TERMINAL_TYPE, tusn.getTerminalType());
        byte[] data = Arrays.copyOf((ShadowPinpadDevice.TUSN + "rand").getBytes(), 24);
        byte[] cbc = jdk("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, TDES_KEY, new byte[8], data);
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), tusn.mMac);
    }
}
