/*
 * Wraps a native pinpad library in a Java object that opens one named device and forwards key
 * management, KAP handling, MAC, DES, PIN entry and authentication requests to it. Most methods
 * return an int status, with SUCCESS as 0 and failures as the ERR_ codes. Most public methods
 * check their arguments in Java and return ERR_INVALID_ARGUMENT before touching the device, then
 * call a matching _native method. Newer operations depend on the platform string from
 * ro.board.platform and on the JNI package version read once at class load. Depending on those,
 * they either call a dedicated _native method or build a byte payload that a private _ctrl helper
 * sends through the single ctrl command channel with a 1024-byte reply buffer. An instance is
 * usable only between openDevice and closeDevice, while mName is non-null, and each pin-entry
 * start method stores its listeners on the instance before starting.
 */
package com.landicorp.pinpad;

import com.landicorp.security.common.Utils;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PinpadDevice {
	private static final String TAG = "PinpadDevice";

	/**
	 * Selects where logDebug and logError write; LOG_OUTPUT fixes the choice for the whole class.
	 */
	private enum LogWay {
		LOGCAT, STDIO
	}

	/**
	 * Defaults to Android logcat. Switching it to STDIO sends both log levels to System.err with a
	 * "D/" or "E/" prefix in front of the tag.
	 */
	private static LogWay LOG_OUTPUT = LogWay.LOGCAT;

	private static void logDebug (String msg) {
		if (LogWay.LOGCAT == LOG_OUTPUT) {
			Log.d(TAG, msg);
		} else if (LogWay.STDIO == LOG_OUTPUT) {
			System.err.println("D/" + TAG + ": " + msg);
		}
	}

	private static void logError (String msg) {
		if (LogWay.LOGCAT == LOG_OUTPUT) {
			Log.e(TAG, msg);
		} else if (LogWay.STDIO == LOG_OUTPUT) {
			System.err.println("E/" + TAG + ": " + msg);
		}
	}

	private static final boolean DEBUG = true;

	// Error codes
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;

	/**
	 * Most device errors are offsets from 0x20, so ERR_NO_SUCH_KEY is 0x20 + 0x07 = 0x27 (39) and
	 * ERR_SERVER_DIED is 0x20 + 0x3C = 0x5C (92). The offsets skip some values, so not every
	 * number in the range is a named code.
	 */
	private static final int PINPAD_ERR_BASE = 0x20;

	public static final int ERR_NO_SUCH_PINPAD = PINPAD_ERR_BASE + 0x00;
	public static final int ERR_INVALID_ARGUMENT = PINPAD_ERR_BASE + 0x01;
	public static final int ERR_NO_ENOUGH_SPACE = PINPAD_ERR_BASE + 0x02;
	public static final int ERR_TIME_OUT = PINPAD_ERR_BASE + 0x03;
	public static final int ERR_COMM_ERR = PINPAD_ERR_BASE + 0x04;
	public static final int ERR_UNSUPPORTED_FUNC = PINPAD_ERR_BASE + 0x05;
	public static final int ERR_BUSY = PINPAD_ERR_BASE + 0x06;
	public static final int ERR_NO_SUCH_KEY = PINPAD_ERR_BASE + 0x07;
	public static final int ERR_FAIL_TO_AUTH = PINPAD_ERR_BASE + 0x09;
	public static final int ERR_NO_PIN_ENTERED = PINPAD_ERR_BASE + 0x0B;
	public static final int ERR_DUKPT_COUNTER_OVERFLOW = PINPAD_ERR_BASE + 0x0C;
	public static final int ERR_BAD_STATUS = PINPAD_ERR_BASE + 0x0E;
	public static final int ERR_BAD_KEY_USAGE = PINPAD_ERR_BASE + 0x0F;
	public static final int ERR_BAD_MODE_OF_KEY_USE = PINPAD_ERR_BASE + 0x10;
	public static final int ERR_NO_SUCH_KAP = PINPAD_ERR_BASE + 0x12;
	public static final int ERR_KAP_ALREADY_EXIST = PINPAD_ERR_BASE + 0x13;
	public static final int ERR_ARGUMENT_CONFLICT = PINPAD_ERR_BASE + 0x14;
	public static final int ERR_REFER_TO_KEY_OUTSIDE_KAP = PINPAD_ERR_BASE + 0x16;
	public static final int ERR_PERMISSION_DENY = PINPAD_ERR_BASE + 0x1E;
	public static final int ERR_ACCESSING_KAP_DENY = PINPAD_ERR_BASE + 0x1F;
	public static final int ERR_WRONG_KAP_MODE = PINPAD_ERR_BASE + 0x20;
	public static final int ERR_PIN_ENTRY_TOO_FREQUENTLY = PINPAD_ERR_BASE + 0x28;
	public static final int ERR_DUKPT_NOT_INITED = PINPAD_ERR_BASE + 0x29;
	public static final int ERR_ENC_KEY_FMT_TOO_SIMPLE = PINPAD_ERR_BASE + 0x2B;
	public static final int ERR_SAME_KEY_VALUE_DETECTED = PINPAD_ERR_BASE + 0x2C;
	public static final int ERR_KEYBUNDLE_ERR = PINPAD_ERR_BASE + 0x2D;
	public static final int ERR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY = PINPAD_ERR_BASE + 0x2E;
	public static final int ERR_SERVER_DIED = PINPAD_ERR_BASE + 0x3C;
	
	/**
	 * Lies outside the 0x20-based range. getAccessableKapIds treats it, like SUCCESS, as a final
	 * answer from the device rather than a reason to fall back.
	 */
	public static final int ERR_DATA_NOT_FOUND = 0xFF;

	/**
	 * Returned by convertKeyCodeToStr for unmapped codes, and used as the default of getString
	 * when a system property is unset.
	 */
	public static final String UNKNOWN = "unknown";

	/* system info */
	private static String PINPAD_JNI_VERSION = "";
	static {
		// The native library is loaded first, before any other static work, so the _native
		// declarations below can bind when they are first called.
		System.loadLibrary("pinpad_jni");
		// The version is taken from the first output line of the package manager's info command
		// that starts with "Version: ". If the command fails or prints no such line,
		// PINPAD_JNI_VERSION stays the empty string.
		String version_prefix = "Version: ";
		String pkgname = "pinpad";
		String command = "/usr/bin/PackageManager info " + pkgname;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			// Output is decoded as GB2312, and the process is destroyed in the finally block
			// whether or not a version line was found.
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "GB2312"));
			String line = null;
			while ((line = in.readLine()) != null) {
				if (line.startsWith(version_prefix)) {
					String version = line.substring(version_prefix.length());
					PINPAD_JNI_VERSION = version;
					PinpadDevice.logDebug("PinpadDevice get pinpad jni version :" + version);
					// Stops at the first match so a later "Version: " line cannot overwrite it.
					break;
				}
			}
		} catch(IOException e) {
		// An IOException is only printed; class loading continues with the empty version.
		e.printStackTrace();
		} finally {
			if (null != process) {
				process.destroy();
			}
		}
	}
	/**
	 * Read once at class load, after the static block. When the property is unset it falls back to
	 * "unknown", which matches neither platform string checked below, so those methods take their
	 * default path without a version check.
	 */
	public static final String PLATFORM = getString("ro.board.platform");
	
	private static String getString(String property) {
		return SystemProperties.get(property, UNKNOWN);
	}

	/**
	 * Maps a key code to a short label for logging; codes 0x30 to 0x39 are the ASCII digits '0' to
	 * '9'. KEY_MUL yields "key digit" and PINPAD_NO_KEY yields "no key", while KEY_INTERPUNCTION,
	 * KEY_LETTER, KEY_00 and any other value yield UNKNOWN.
	 */
	public static String convertKeyCodeToStr(int keyCode) {
		switch (keyCode) {
		case KEY_0:
			return "key 0";
		case KEY_1:
			return "key 1";
		case KEY_2:
			return "key 2";
		case KEY_3:
			return "key 3";
		case KEY_4:
			return "key 4";
		case KEY_5:
			return "key 5";
		case KEY_6:
			return "key 6";
		case KEY_7:
			return "key 7";
		case KEY_8:
			return "key 8";
		case KEY_9:
			return "key 9";
		case KEY_ENTER:
			return "key enter";
		case KEY_CANCEL:
			return "key cancel";
		case KEY_CLEAR:
			return "key clear";
		case KEY_MUL:
			return "key digit";
		case PINPAD_NO_KEY:
			return "no key";
		default:
			return UNKNOWN;
		}
	}

	// Key code definition
	public static final int KEY_0 = 0x30;
	public static final int KEY_1 = 0x31;
	public static final int KEY_2 = 0x32;
	public static final int KEY_3 = 0x33;
	public static final int KEY_4 = 0x34;
	public static final int KEY_5 = 0x35;
	public static final int KEY_6 = 0x36;
	public static final int KEY_7 = 0x37;
	public static final int KEY_8 = 0x38;
	public static final int KEY_9 = 0x39;
	public static final int KEY_ENTER = 0x0D;
	public static final int KEY_CANCEL = 0x1B;
	public static final int KEY_CLEAR = 0x65;
	public static final int KEY_MUL = 0x2A;
	/**
	 * KEY_SHELL and KEY_STAR are aliases of KEY_INTERPUNCTION and KEY_LETTER, so each pair
	 * compares equal and a switch cannot list both names as separate labels.
	 */
	public static final int KEY_INTERPUNCTION = 0x07;
	public static final int KEY_SHELL = KEY_INTERPUNCTION;
	public static final int KEY_LETTER = 0x08;
	public static final int KEY_STAR = KEY_LETTER;
	public static final int KEY_00 = 0x3A;

	/**
	 * The PINPAD_ names repeat the KEY_ values one for one, with PINPAD_KEY_DIGIT equal to KEY_MUL
	 * (0x2A). Only PINPAD_NO_KEY (0xFFFF) is new, and it is outside the one-byte range of the
	 * other codes.
	 */
	public static final int PINPAD_KEY_0 = KEY_0;
	public static final int PINPAD_KEY_1 = KEY_1;
	public static final int PINPAD_KEY_2 = KEY_2;
	public static final int PINPAD_KEY_3 = KEY_3;
	public static final int PINPAD_KEY_4 = KEY_4;
	public static final int PINPAD_KEY_5 = KEY_5;
	public static final int PINPAD_KEY_6 = KEY_6;
	public static final int PINPAD_KEY_7 = KEY_7;
	public static final int PINPAD_KEY_8 = KEY_8;
	public static final int PINPAD_KEY_9 = KEY_9;
	public static final int PINPAD_KEY_ENTER = KEY_ENTER;
	public static final int PINPAD_KEY_CANCEL = KEY_CANCEL;
	public static final int PINPAD_KEY_CLEAR = KEY_CLEAR;
	public static final int PINPAD_KEY_DIGIT = KEY_MUL;
	public static final int PINPAD_NO_KEY = 0xFFFF;

	/**
	 * getAllPinpadsInfo requires the caller's array to hold at least this many entries.
	 */
	public static final int MAX_PINPAD_DEVS_NUM = 3;
	/**
	 * Upper bound that getRandom enforces on the requested length.
	 */
	public static final int MAX_LEN_OF_GENERATE_RANDOM_NUM = 1024;
	/**
	 * generateKey rejects optional input longer than this; the output limit is not checked in
	 * Java.
	 */
	public static final int GENERATE_KEY_INPUT_DATA_MAX_LEN = 512;
	public static final int GENERATE_KEY_OUTPUT_DATA_MAX_LEN = 512;

	public static final char KGM_LAKALA_WK = 0x01;

	/**
	 * KSN length required by loadDukptInitialKeyFromKap and expected back from
	 * getDukptCurKsn_ctrl.
	 */
	public static final int DUKPT_KSN_LEN = 10;

	/**
	 * Minimum kcvVal size accepted by getKcv.
	 */
	public static final int KCV_LEN = 4;
	public static final int MAC_ICV_LEN = 8;
	public static final char MAC_USING_NORMAL_KEY = 0x00;
	public static final char MAC_USING_DUKPT = 0x01;
	public static final char MAC_USING_DUKPT_MAC_RSP_KEY = 0x02;
	public static final char MAC_USING_SYN_KEY_AUK = 0x03;
	public static final char MAC_USING_SYN_KEY_TUSN_AUK = 0xFF;
	public static final char MAC_VARIANT_MODE_NONE = 0x00;
	public static final char MAC_VARIANT_MODE_MODE1 = 0x01;
	/**
	 * macLoadData rejects longer chunks, so a message over 1024 bytes has to be passed in several
	 * calls.
	 */
	public static final int MAX_MAC_INPUT_EACH_LOAD = 1024;
	public static final int MAC_OUTPUT_LEN = 8;

	public static final int DES_ICV_LEN = 8;
	/**
	 * calculateDes rejects longer input and also requires outData to be at least as long as
	 * inData.
	 */
	public static final int MAX_DES_INPUT_LEN = 1024;

	/**
	 * Input limit enforced by encryptMagTrackData.
	 */
	public static final int MAG_TRACK_DATA_MAX_LEN = 1024;

	public static final char MTEM_DEFAULT = 0x00;
	public static final char MTEM_ECBMODE = 0x00;
	public static final char MTEM_CBCMODE = 0x01;

	public static final int KAP_LABEL_MAX_LEN = 15;

	public static final char PECR_CANCELLED_BY_USER = 1;
	public static final char PECR_LOSE_FOREGROUND = 2;

	/**
	 * Several _ctrl helpers only test whether this file exists. When it does, they set the fourth
	 * of the product-state bytes they send to 0x01.
	 */
	private static final String TK_FLAG_FILE_PATH = "/data/system/.tkFlag";

	public static final int TK_ALG_TECBMODE = 0x00;
	public static final int TK_ALG_SMS4MODE = 0x01;
	public static final int TK_TRANSFORMMODE_NOT = 0x0000;
	public static final int TK_TRANSFORMMODE_REVERSE = 0x8000;
	public static final int TK_VARIANT_MODE_DEFAULT = 0x00;
	public static final int TK_VARIANT_MODE_DUKPT = 0x10000;
	public static final byte AUTH_ENC_KEY_MODE_DEFAULT = 0x00;

	// ioctl commands
	private static final int IOCTL_GET_DUKPTKSN = 8;
	private static final int IOCTL_GENERATE_TK = 9;
	private static final int IOCTL_OUTPUT_ENCTK = 10;
	private static final int IOCTL_LOAD_REMOTEENCKEY = 11;
	private static final int IOCTL_GET_DATAFORAUTH =12;
	private static final int IOCTL_AUKAUTH_DATA = 13;
	private static final int IOCTL_AUKAUTH_DATANEW = 14;
	private static final int IOCTL_GET_TKKCV = 15;
	private static final int IOCTL_RECOVER_TK = 16;
	private static final int IOCTL_STARTPIN_OFFLINE = 42;
	private static final int IOCTL_VERIFY_PIN = 43;
	private static final int IOCTL_CALKCV_NEW = 47;
	private static final int IOCTL_AUTH_LOAD_ENC_KEY = 50;
	private static final int IOCTL_LOADPANDATA = 201;
	/**
	 * Internal commands are offsets from 2,000,000,000. For example, IOCTL_MANAGE_TUSN is
	 * 2,000,000,005, far above the small numbers used by the other commands.
	 */
	private static final int IOCTL_INTERNAL_BASE = 2000000000;
	private static final int IOCTL_LOAD_KEYLAYOUT = IOCTL_INTERNAL_BASE;
	private static final int IOCTL_DISABLE_KEYLAYOUT = IOCTL_INTERNAL_BASE + 1;
	private static final int IOCTL_PIN_WITH_NOKEY = IOCTL_INTERNAL_BASE + 2;
	private static final int IOCTL_GET_EXTPERM_ACCESSKAPIDS = IOCTL_INTERNAL_BASE + 3;
	private static final int IOCTL_CHECK_ACCESSKAPID =IOCTL_INTERNAL_BASE + 4;
	private static final int IOCTL_MANAGE_TUSN = IOCTL_INTERNAL_BASE + 5;

	/**
	 * IOCTL_MAC_INIT_V3 works out to 1024 + 6 = 1030.
	 */
	private static final int IOCTL_MAC_BASE = 1024;
	private static final int IOCTL_MAC_INIT_V3 = IOCTL_MAC_BASE + 6;

	/**
	 * Number of digit buttons. The soft keyboard payload adds six function buttons, and
	 * getRandomPosToPinNumMap shuffles this many positions.
	 */
	private static final int TOTAL_PIN_NUM = 10;

	/**
	 * Returns null rather than a half-open object. The constructor leaves mName null when the
	 * native open fails, and isValid reports exactly that.
	 */
	public static PinpadDevice openDevice(String devName) {
		PinpadDevice inst = new PinpadDevice(devName);
		if (inst.isValid()) {
			return inst;
		}
		Log.e(TAG, "openDevice() : failed to create PinpadDevice instance.");
		return null;
	}

	/**
	 * Null slots are filled with new PinpadInfo objects before the native call, so every slot
	 * holds an object; objects already present are reused.
	 */
	public static int getAllPinpadsInfo(IntWraper devsNum,
			PinpadInfo[] pinpadInfoList) {
		// Needs at least MAX_PINPAD_DEVS_NUM (3) entries. A shorter or null array, or a null
		// devsNum, fails without calling the device.
		if ((pinpadInfoList == null) || (devsNum == null)
				|| (pinpadInfoList.length < MAX_PINPAD_DEVS_NUM)) {
			return ERR_INVALID_ARGUMENT;
		}
		for (int i = 0; i < pinpadInfoList.length; i++) {
			if (null == pinpadInfoList[i]) {
				pinpadInfoList[i] = new PinpadInfo();
			}
		}
		return getAllPinpadsInfo_native(devsNum, pinpadInfoList);
	}

	/**
	 * Private, so instances come only from openDevice. On a non-zero native result the name is not
	 * stored and the object reports itself invalid.
	 */
	private PinpadDevice(String devName) {
		if (0 != openDevice_native(devName)) {
			logError("PinpadDevice() : failed to init pinpad device with name '"
					+ devName + "'.");
			return;
		}
		mName = devName;
	}

	/**
	 * Clearing mName after the native close makes isValid return false, the same state as a failed
	 * open.
	 */
	public void closeDevice() {
		closeDevice_native();
		mName = null;
	}

	public boolean isValid() {
		return (null != mName);
	}

	public String getName() {
		return mName;
	}

	public int setPinpadCfg(PinpadCfg pinpadCfg) {
		if (pinpadCfg == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return setPinpadCfg_native(pinpadCfg);
	}

	/**
	 * A null configuration is replaced by PinpadCfg.DEFAULT_PINPAD_CFG rather than rejected,
	 * unlike in setPinpadCfg.
	 */
	public int resetPinpad(PinpadCfg pinpadcfg) {
		if (pinpadcfg == null) {
			pinpadcfg = PinpadCfg.DEFAULT_PINPAD_CFG;
		}
		return resetPinpad_native(pinpadcfg);
	}

	public int formatPinpad() {
		return formatPinpad_native();
	}

	public int getPinpadInfo(PinpadInfo pinpadInfo) {
		if (pinpadInfo == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return getPinpadInfo_native(pinpadInfo);
	}

	/**
	 * The serial number must be exactly 32 bytes; any other length, including empty, returns
	 * ERR_INVALID_ARGUMENT.
	 */
	public int setPinpadSerialNum(byte[] serialNum) {
		if ((serialNum == null) || (serialNum.length != 32)) {
			return ERR_INVALID_ARGUMENT;
		}
		return setPinpadSerialNum_native(serialNum);
	}

	public int dispPinpad(int line, String dispBuf) {
		if (dispBuf == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return dispPinpad_native(line, dispBuf);
	}

	public int locatePinpadLcd(int offset) {
		return locatePinpadLcd_native(offset);
	}

	public int pinpadBeep(int beepTimeInMs) {
		return pinpadBeep_native(beepTimeInMs);
	}

	/**
	 * len must exceed neither 1024 nor randomBuf.length. For example, len 16 with a 16-byte buffer
	 * passes, while len 2000 fails even with a large buffer.
	 */
	public int getRandom(int len, byte[] randomBuf) {
		if ((randomBuf == null) || (len > MAX_LEN_OF_GENERATE_RANDOM_NUM)
				|| (len > randomBuf.length)) {
			return ERR_INVALID_ARGUMENT;
		}
		return getRandom_native(len, randomBuf);
	}

	/**
	 * All four object arguments are required; encKeyFmt is passed through without checks.
	 */
	public int loadEncKey(KeyHandle srcKeyHandle, KeyHandle dstKeyHandle,
			int encKeyFmt, KeyCfg keyCfg, byte[] encKey) {
		if ((srcKeyHandle == null) || (dstKeyHandle == null)
				|| (keyCfg == null) || (encKey == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return loadEncKey_native(srcKeyHandle, dstKeyHandle, encKeyFmt, keyCfg,
				encKey);
	}

	/**
	 * Only keyCfg and expectedHandle are required; superiorKeyHandle, inData, outLen and outData
	 * may be null here and are passed on as given. inData, when present, is capped at 512 bytes.
	 */
	public int generateKey(char mode, KeyHandle superiorKeyHandle,
			byte[] inData, KeyCfg keyCfg, KeyHandle expectedHandle,
			IntWraper outLen, byte[] outData) {
		if ((keyCfg == null) || (expectedHandle == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		if (inData != null) {
			if (inData.length > GENERATE_KEY_INPUT_DATA_MAX_LEN) {
				return ERR_INVALID_ARGUMENT;
			}
		}
		return generateKey_native(mode, superiorKeyHandle, inData, keyCfg,
				expectedHandle, outLen, outData);
	}

	/**
	 * keyInfo may be null, while isExistent must be supplied.
	 */
	public int checkKey(KeyHandle keyHandle, BooleanWraper isExistent,
			KeyInfo keyInfo) {
		if ((keyHandle == null) || (isExistent == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return checkKey_native(keyHandle, isExistent, keyInfo);
	}

	/**
	 * ksnData must be exactly DUKPT_KSN_LEN (10) bytes; 9 or 11 bytes fail before the device is
	 * called.
	 */
	public int loadDukptInitialKeyFromKap(KapId kapId, int srcKeyId,
			byte[] ksnData) {
		if ((kapId == null) || (ksnData == null)
				|| (ksnData.length != DUKPT_KSN_LEN)) {
			return ERR_INVALID_ARGUMENT;
		}
		return loadDukptInitialKeyFromKap_native(kapId, srcKeyId, ksnData);
	}

	/**
	 * On both named platforms the native call needs a JNI version of at least 1.2.0; a negative
	 * compareNativeVersion result returns ERR_UNSUPPORTED_FUNC. Any other platform, including
	 * "unknown", goes straight to the native call.
	 */
	public int increaseDukptKsn(KeyHandle keyHandle) {
		if (keyHandle == null) {
			return ERR_INVALID_ARGUMENT;
		}
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support increaseDukptKsn");
				return ERR_UNSUPPORTED_FUNC;
			}
			return increaseDukptKsn_native(keyHandle);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support increaseDukptKsn");
				return ERR_UNSUPPORTED_FUNC;
			}
			return increaseDukptKsn_native(keyHandle);
		}
		return increaseDukptKsn_native(keyHandle);
	}

	public int deleteKey(KeyHandle keyHandle) {
		if (keyHandle == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return deleteKey_native(keyHandle);
	}

	/**
	 * kcvVal needs room for at least KCV_LEN (4) bytes.
	 */
	public int getKcv(KeyHandle keyHandle, byte[] kcvVal) {
		if ((keyHandle == null) || (kcvVal == null)
				|| (kcvVal.length < KCV_LEN)) {
			return ERR_INVALID_ARGUMENT;
		}
		return getKcv_native(keyHandle, kcvVal);
	}

	/**
	 * When icvData is null, a zero ICV is built to match the key. checkKey reads the key's
	 * configuration, any error from it is returned unchanged, and the key's algorithm code decides
	 * the length.
	 */
	public int macInit(MacMode macMode, byte[] icvData, char macKeyType,
			KeyHandle keyHandle) {
		if (macMode == null || keyHandle== null) {
			return ERR_INVALID_ARGUMENT;
		}
		if (null == icvData) {			
			int ret = PinpadDevice.SUCCESS;
			BooleanWraper isexist = new BooleanWraper();
			KeyInfo keyinfo = new KeyInfo();
			// Only the returned status and keyinfo.mCfg.mKeyAlgorithm are used to size the default
			// ICV.
			ret = checkKey(keyHandle, isexist, keyinfo);
			if (PinpadDevice.SUCCESS != ret) {
				return ret;
			}
			
			// 16-byte ICV for these algorithms, 8 bytes otherwise
			switch (keyinfo.mCfg.mKeyAlgorithm) {
			case 'A':
			case 'M':
				icvData = new byte[16];
				break;
			default:
				icvData = new byte[8];
				break;
			}
			// The new array is set to zero byte by byte, so a key whose algorithm is 'A' gets 16
			// zero bytes and any other algorithm gets 8.
			for (int i = 0; i < icvData.length; i++) {
				icvData[i] = 0;
			}
		}
		return macInit_native(macMode, icvData, macKeyType, keyHandle);
	}

	/**
	 * Uses the same zero-ICV default as the other overload, but sends the request through
	 * macInit_ctrl with a variant mode and optional variant bytes instead of macInit_native.
	 */
	public int macInit(MacMode macMode, byte[] icvData, char macKeyType,
			KeyHandle keyHandle, int variantMode, byte[] variant) {
		if (macMode == null || keyHandle== null) {
			return ERR_INVALID_ARGUMENT;
		}
		if (null == icvData) {			
			int ret = PinpadDevice.SUCCESS;
			BooleanWraper isexist = new BooleanWraper();
			KeyInfo keyinfo = new KeyInfo();
			ret = checkKey(keyHandle, isexist, keyinfo);
			if (PinpadDevice.SUCCESS != ret) {
				return ret;
			}
			
			switch (keyinfo.mCfg.mKeyAlgorithm) {
			case 'A':
			case 'M':
				icvData = new byte[16];
				break;
			default:
				icvData = new byte[8];
				break;
			}
			for (int i = 0; i < icvData.length; i++) {
				icvData[i] = 0;
			}
		}
		return macInit_ctrl(macMode, icvData, macKeyType, keyHandle, variantMode, variant);
	}

	/**
	 * Each call carries at most 1024 bytes; a null or longer array is rejected without reaching
	 * the device.
	 */
	public int macLoadData(byte[] data) {
		if ((data == null) || (data.length > MAX_MAC_INPUT_EACH_LOAD)) {
			return ERR_INVALID_ARGUMENT;
		}
		return macLoadData_native(data);
	}

	public int macGenerate(byte[] macData) {
		if (macData == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return macGenerate_native(macData);
	}

	public int macVerify(byte[] toBeVerified, BooleanWraper isMatch) {
		if ((toBeVerified == null) || (isMatch == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return macVerify_native(toBeVerified, isMatch);
	}

	/**
	 * Rejects input over 1024 bytes or an output buffer shorter than the input; of the arrays,
	 * only icvData may be null. For example, 24 bytes of input need an outData of 24 bytes or
	 * more.
	 */
	public int calculateDes(KeyHandle keyHandle, DesMode desMode, byte[] icvData,
			final byte[] inData, IntWraper outLen, byte[] outData) {
		if ((keyHandle == null) || (desMode == null) || (inData == null)
				|| (outLen == null) || (outData == null)
				|| (inData.length > MAX_DES_INPUT_LEN)
				|| (outData.length < inData.length)) {
			return ERR_INVALID_ARGUMENT;
		}
		return calculateDes_native(keyHandle, desMode, icvData, inData, outLen,
				outData);
	}

	/**
	 * mode and useRouteEnc are passed through unchecked; inData is limited to 1024 bytes.
	 */
	public int encryptMagTrackData(KeyHandle keyHandle, char mode,
			boolean useRouteEnc, byte[] inData, IntWraper outLen, byte[] outData) {
		if ((keyHandle == null) || (inData == null) || (outLen == null)
				|| (outData == null) || (inData.length > MAG_TRACK_DATA_MAX_LEN)) {
			return ERR_INVALID_ARGUMENT;
		}
		return encryptMagTrackData_native(keyHandle, mode, useRouteEnc, inData,
				outLen, outData);
	}

	/**
	 * kapIdsList must have at least expectedKapsNum slots. Null slots are filled with KapId(0, 0),
	 * so every slot holds an object before the native call.
	 */
	public int getExistentKapIds(int expectedKapsNum, KapId[] kapIdsList,
			IntWraper actualKapsNum) {
		if ((kapIdsList == null) || (actualKapsNum == null)
				|| (kapIdsList.length < expectedKapsNum)) {
			return ERR_INVALID_ARGUMENT;
		}

		for (int i = 0; i < kapIdsList.length; i++) {
			if (null == kapIdsList[i]) {
				kapIdsList[i] = new KapId(0, 0);
			}
		}

		return getExistentKapIds_native(expectedKapsNum, kapIdsList,
				actualKapsNum);
	}

	/**
	 * Only kapId is checked; label and kapCfg may be null.
	 */
	public int createKap(KapId kapId, String label, KapCfg kapCfg) {
		if (kapId == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return createKap_native(kapId, label, kapCfg);
	}

	public int deleteKap(KapId kapId) {
		if (kapId == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return deleteKap_native(kapId);
	}

	public int deleteAllKaps() {
		return deleteAllKaps_native();
	}

	public int eraseAllKeysWithinKap(KapId kapId) {
		if (kapId == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return eraseAllKeysWithinKap_native(kapId);
	}

	/**
	 * A null kapCfg becomes KapCfg.DEFAULT_KAP_CFG, so formatting always sends a configuration.
	 */
	public int formatKap(KapId kapId, KapCfg kapCfg) {
		if (kapId == null) {
			return ERR_INVALID_ARGUMENT;
		}
		if (null == kapCfg) {
			kapCfg = KapCfg.DEFAULT_KAP_CFG;
		}
		return formatKap_native(kapId, kapCfg);
	}

	public int setKapCfg(KapId kapId, KapCfg kapCfg) {
		if ((kapId == null) || (kapCfg == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return setKapCfg_native(kapId, kapCfg);
	}

	/**
	 * toBeAuthenticated may be null; newAuthenData is required.
	 */
	public int setKapAuthenData(KapId kapId, KapAuthenData toBeAuthenticated,
			KapAuthenData newAuthenData) {
		if ((kapId == null) || (newAuthenData == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return setKapAuthenData_native(kapId, toBeAuthenticated, newAuthenData);
	}

	public int switchKapToWorkMode(KapId kapId) {
		if (kapId == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return switchKapToWorkMode_native(kapId);
	}

	public int getKapMode(KapId kapId, IntWraper mode) {
		if ((kapId == null) || (mode == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return getKapMode_native(kapId, mode);
	}

	public int loadPlainTextKey(KeyHandle desiredHandle, KeyCfg keyCfg,
			byte[] clrKeyData) {
		if ((desiredHandle == null) || (keyCfg == null) || (clrKeyData == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return loadPlainTextKey_native(desiredHandle, keyCfg, clrKeyData);
	}

	public int loadPlainTextKeyWithAuthen(KeyHandle desiredHandle,
			KeyCfg keyCfg, byte[] clrKeyData,
			AuthenDataForLoadPlainTextKey toBeAuthenticated) {
		if ((desiredHandle == null) || (keyCfg == null)
				|| (clrKeyData == null) || (toBeAuthenticated == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return loadPlainTextKeyWithAuthen_native(desiredHandle, keyCfg,
				clrKeyData, toBeAuthenticated);
	}

	public int getKapInfo(KapId kapId, KapInfo kapInfo) {
		if ((kapId == null) || (kapInfo == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return getKapInfo_native(kapId, kapInfo);
	}

	public int getExistentKeyIdsInKeySystem(KapId kapId, int keySystem,
			byte keyUsage, int expectedKeysNum, int[] keyIdsList,
			IntWraper actualKeysNum) {
		if ((kapId == null) || (keyIdsList == null)
				|| (actualKeysNum == null)
				|| (keyIdsList.length < expectedKeysNum)) {
			return ERR_INVALID_ARGUMENT;
		}
		return getExistentKeyIdsInKeySystem_native(kapId, keySystem, keyUsage,
				expectedKeysNum, keyIdsList, actualKeysNum);
	}

	/**
	 * The listener is stored before the native start and replaces any earlier one. A card number,
	 * when set in pinEntryCfg, must be exactly 8 bytes.
	 */
	public int startPinEntry(PinEntryEventListener entryEventListener,
			PinEntryCfg pinEntryCfg) {
		if ((pinEntryCfg == null) || (null == entryEventListener)) {
			return ERR_INVALID_ARGUMENT;
		}
		if ((null != pinEntryCfg.mCardNo)
				&& (8 != pinEntryCfg.mCardNo.length)) {
			return ERR_INVALID_ARGUMENT;
		}
		mPinEntryEventListener = entryEventListener;
		return startPinEntry_native(pinEntryCfg);
	}

	/**
	 * With mPinBlockFormat 4, the card number string is first sent by loadPanData_ctrl, and a
	 * failure there stops the entry. For other formats the string is not used, and the 8-byte
	 * mCardNo rule applies instead.
	 */
	public int startPinEntry(PinEntryEventListener entryEventListener,
			PinEntryCfg pinEntryCfg, String cardNo) {
		if ((pinEntryCfg == null) || (null == entryEventListener) || (null == cardNo)) {
			return ERR_INVALID_ARGUMENT;
		}
		if (4 == pinEntryCfg.mPinBlockFormat) {
			int ret;
			if (0 != (ret = loadPanData_ctrl(cardNo))) {
				logError("load pan data failed. ret = " + ret);
				return ret;
			}
		} else if ((null != pinEntryCfg.mCardNo)
				&& (8 != pinEntryCfg.mCardNo.length)) {
			return ERR_INVALID_ARGUMENT;
		}
		mPinEntryEventListener = entryEventListener;
		return startPinEntry_native(pinEntryCfg);
	}

	/**
	 * Unlike startPinEntry, the listener is not checked and may be stored as null.
	 */
	public int startTouchScreenPinEntry(PinEntryEventListener entryEventListener,
			SoftPinpadLayout layout, PinEntryCfg pinEntryCfg) {
		if ((layout == null) || (pinEntryCfg == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		mPinEntryEventListener = entryEventListener;
		return startTouchScreenPinEntry_native(layout, pinEntryCfg);
	}

	/**
	 * reason is passed through unchanged; PECR_CANCELLED_BY_USER and PECR_LOSE_FOREGROUND are the
	 * values defined in this class.
	 */
	public int cancelPinEntry(char reason) {
		return cancelPinEntry_native(reason);
	}

	public int injectPinEntryFuncKey(int funcKey) {
		return injectPinEntryFuncKey_native(funcKey);
	}

	public int getPinEntryInfo(PinEntryInfo pinEntryInfo) {
		if (pinEntryInfo == null) {
			return ERR_INVALID_ARGUMENT;
		}
		return getPinEntryInfo_native(pinEntryInfo);
	}

	/**
	 * Both listeners are stored on the instance and may be null; only the two configurations are
	 * required.
	 */
	public int startPinEntryAndVerifyWithIcCard(
			PinEntryEventListener entryEventListener,
			OfflinePinVerifyListener pinVerifyListener, PinEntryCfg pinEntryCfg,
			PinVerifyCfg pinVerifyCfg) {
		if ((pinEntryCfg == null) || (pinVerifyCfg == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		mPinEntryEventListener = entryEventListener;
		mOfflinePinVerifyListener = pinVerifyListener;
		return startPinEntryAndVerifyWithIcCard_native(pinEntryCfg, pinVerifyCfg);
	}

	public int startTouchScreenPinEntryAndVerifyWithIcCard(
			PinEntryEventListener entryEventListener,
			OfflinePinVerifyListener pinVerifyListener, PinEntryCfg pinEntryCfg,
			SoftPinpadLayout layout, PinVerifyCfg pinVerifyCfg) {
		if ((pinEntryCfg == null) || (layout == null)  || (pinVerifyCfg == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		mPinEntryEventListener = entryEventListener;
		mOfflinePinVerifyListener = pinVerifyListener;
		return startTouchScreenPinEntryAndVerifyWithIcCard_native(pinEntryCfg,
				layout, pinVerifyCfg);
	}

	/**
	 * On "msm8909" the native call needs JNI version 1.0.4 or later, and on "capri" 1.1.7 or
	 * later. Any other platform skips the version check and builds the request in
	 * getDataForAUKAuth_ctrl.
	 */
	public int getDataForAUKAuth(int mode, int datalen, ByteArrayWraper outData) {
		if (outData == null) {
			return ERR_INVALID_ARGUMENT;
		}
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.0.4") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support getDataForAUKAuth");
				return ERR_UNSUPPORTED_FUNC;
			}	
			return getDataForAUKAuth_native(mode,datalen,outData);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.1.7") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support getDataForAUKAuth");
				return ERR_UNSUPPORTED_FUNC;
			}
			return getDataForAUKAuth_native(mode,datalen,outData);
		}
		return getDataForAUKAuth_ctrl(mode,datalen,outData);
	}

	/**
	 * Follows the same platform and version rules as getDataForAUKAuth, and all four objects are
	 * required. The fallback builds the payload in aukAuthenData_ctrl.
	 */
	public int aukAuthenData(int mode, KeyHandle aukKeyHandle,AUKAuthData authData, AUKAuthDataIn authDataIn,ByteArrayWraper outData) {
		if ((aukKeyHandle == null) || (authData == null) || (authDataIn == null) || (outData == null)) {
			return ERR_INVALID_ARGUMENT;
		}	
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.0.4") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support aukAuthenData");
				return ERR_UNSUPPORTED_FUNC;
			}	
			return aukAuthenData_native(mode,aukKeyHandle,authData,authDataIn,outData);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.1.7") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support aukAuthenData");
				return ERR_UNSUPPORTED_FUNC;
			}
			return aukAuthenData_native(mode,aukKeyHandle,authData,authDataIn,outData);
		}
		return aukAuthenData_ctrl(mode,aukKeyHandle,authData,authDataIn,outData);
	}

	/**
	 * Makes the same checks as aukAuthenData, but the fallback sends IOCTL_AUKAUTH_DATANEW through
	 * aukAuthenDataNew_ctrl.
	 */
	public int aukAuthenDataNew(int mode, KeyHandle aukKeyHandle,AUKAuthData authData, AUKAuthDataIn authDataIn,ByteArrayWraper outData) {
		if ((aukKeyHandle == null) || (authData == null) || (authDataIn == null) || (outData == null)) {
			return ERR_INVALID_ARGUMENT;
		}	
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.0.4") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support aukAuthenDataNew");
				return ERR_UNSUPPORTED_FUNC;
			}	
			return aukAuthenDataNew_native(mode,aukKeyHandle,authData,authDataIn,outData);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.1.7") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support aukAuthenDataNew");
				return ERR_UNSUPPORTED_FUNC;
			}
			return aukAuthenDataNew_native(mode,aukKeyHandle,authData,authDataIn,outData);
		}
		return aukAuthenDataNew_ctrl(mode,aukKeyHandle,authData,authDataIn,outData);
	}

	/**
	 * Uses the same gating as getDataForAUKAuth. The fallback loadRemoteEncKey_ctrl returns only
	 * the device status.
	 */
	public int loadRemoteEncKey(int mode, KeyHandle srcKeyHandle, KeyHandle dstKeyHandle,
			KeyCfg keyCfg, RemoteKeyData remoteKeyData) {
		if ((srcKeyHandle == null) || (dstKeyHandle == null) || (keyCfg == null) || (remoteKeyData == null)) {
			return ERR_INVALID_ARGUMENT;
		}	
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.0.4") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support loadRemoteEncKey");
				return ERR_UNSUPPORTED_FUNC;
			}	
			return loadRemoteEncKey_native(mode,srcKeyHandle, dstKeyHandle, keyCfg, remoteKeyData);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.1.7") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support loadRemoteEncKey");
				return ERR_UNSUPPORTED_FUNC;
			}
			return loadRemoteEncKey_native(mode,srcKeyHandle, dstKeyHandle, keyCfg, remoteKeyData);
		}
		return loadRemoteEncKey_ctrl(mode, srcKeyHandle, dstKeyHandle, keyCfg, remoteKeyData);
	}

	/**
	 * Requires mPinEntryWorkMode 3. On "msm8909" (JNI 1.0.13 or later) the listener is stored and
	 * the native call used. On "capri" (1.2.0 or later) and on any other platform,
	 * startOfflinePinEntry_ctrl stores it and runs a two-step start.
	 */
	public int startOfflinePinEntry(int mode,PinEntryEventListener entryEventListener, PinEntryCfg pinEntryCfg) {
		if ((null == pinEntryCfg) ||(null == entryEventListener)) {
			return ERR_INVALID_ARGUMENT;
		}		
		if (3 != pinEntryCfg.mPinEntryWorkMode) {
			return ERR_INVALID_ARGUMENT;
		}
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.0.13") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support startOfflinePinEntry");
				return ERR_UNSUPPORTED_FUNC;
			}
			
			mPinEntryEventListener = entryEventListener;
			return startOfflinePinEntry_native(mode,pinEntryCfg);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support startOfflinePinEntry");
				return ERR_UNSUPPORTED_FUNC;
			}
			return startOfflinePinEntry_ctrl(mode,entryEventListener,pinEntryCfg);
		}
		
		return startOfflinePinEntry_ctrl(mode,entryEventListener,pinEntryCfg);
	}

	/**
	 * Version floors match startOfflinePinEntry. Only the "msm8909" branch uses the native call;
	 * the rest decode a three-byte reply in verifyOfflinePin_ctrl.
	 */
	public int verifyOfflinePin(int mode,PinVerifyCfg pinVerifyCfg,OfflinePinVerifyResult offlinePinVerifyresult) {
		if ((null == pinVerifyCfg) ||(null == offlinePinVerifyresult)) {
			return ERR_INVALID_ARGUMENT;
		}		
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.0.13") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support verifyOfflinePin");
				return ERR_UNSUPPORTED_FUNC;
			}
			
			return verifyOfflinePin_native(mode,pinVerifyCfg,offlinePinVerifyresult);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support verifyOfflinePin");
				return ERR_UNSUPPORTED_FUNC;
			}
			return verifyOfflinePin_ctrl(mode,pinVerifyCfg,offlinePinVerifyresult);
		}
        return verifyOfflinePin_ctrl(mode,pinVerifyCfg,offlinePinVerifyresult);
	}

	/**
	 * Both named platforms need JNI 1.2.0 or later, and dataIn and variant may be null. Only
	 * "msm8909" uses the native call; every other path goes through calculateTKKCV_ctrl.
	 */
	public int calculateTKKCV(int mode, KeyHandle keyHandle, byte[] variant, byte[] dataIn, byte[] dataOut) {
		if ((null == keyHandle) || (null == dataOut)) {
			return ERR_INVALID_ARGUMENT;
		}		
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support calculateTKKCV");
				return ERR_UNSUPPORTED_FUNC;
			}
			return calculateTKKCV_native(mode,keyHandle,variant,dataIn,dataOut);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support calculateTKKCV");
				return ERR_UNSUPPORTED_FUNC;
			}
			return calculateTKKCV_ctrl(mode,keyHandle,variant,dataIn,dataOut);
		}
		return calculateTKKCV_ctrl(mode,keyHandle,variant,dataIn,dataOut);
	}

	/**
	 * Every path ends in getDukptCurKsn_ctrl; the two named platforms only add the 1.2.0 check
	 * first.
	 */
	public int getDukptCurKsn(KeyHandle keyHandle, ByteArrayWraper ksnVal) {
		if (null == ksnVal) {
			return ERR_INVALID_ARGUMENT;
		}	
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support getDukptCurKsn");
				return ERR_UNSUPPORTED_FUNC;
			}	
			return getDukptCurKsn_ctrl(keyHandle,ksnVal);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support getDukptCurKsn");
				return ERR_UNSUPPORTED_FUNC;
			}
			return getDukptCurKsn_ctrl(keyHandle,ksnVal);
		}
		return getDukptCurKsn_ctrl(keyHandle,ksnVal);
	}

	/**
	 * kcvVal's length is checked against expectKcvLen inside getKcvNew_ctrl, not here. Only
	 * "msm8909" calls the native method.
	 */
	public int getKcvNew(int mode, KeyHandle keyHandle, int expectKcvLen,byte[] kcvVal) {
		if ((keyHandle == null) || (kcvVal == null)) {
			return ERR_INVALID_ARGUMENT;
		}	
		
		if ("msm8909".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support getKcvNew");
				return ERR_UNSUPPORTED_FUNC;
			}
			return getKcvNew_native(mode,keyHandle,expectKcvLen,kcvVal);
		} else if ("capri".equalsIgnoreCase(PLATFORM)) {
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support getKcvNew");
				return ERR_UNSUPPORTED_FUNC;
			}
			return getKcvNew_ctrl(mode,keyHandle,expectKcvLen,kcvVal);
		}
		return getKcvNew_ctrl(mode,keyHandle,expectKcvLen,kcvVal);
	}

	/**
	 * The card number and mPinLenTypesList are required here: the card number must be exactly 8
	 * bytes and the length list at most 16 entries. The 1.2.0 version floor applies on every
	 * platform.
	 */
	public int getPinBlockWithNokey(int mode,byte[] clrPin,PinEntryCfg pinEntryCfg,IntWraper pinBlockLen,byte[] pinBlock) {
		if ((null == clrPin) ||(null == pinEntryCfg)||(null == pinBlockLen)||(null == pinBlock)) {
			return ERR_INVALID_ARGUMENT;
		}	
		if ((null == pinEntryCfg.mCardNo) ||(null == pinEntryCfg.mPinLenTypesList)) {
			return ERR_INVALID_ARGUMENT;
		}
		
		if ((null != pinEntryCfg.mCardNo)
				&& (8 != pinEntryCfg.mCardNo.length)) {
			return ERR_INVALID_ARGUMENT;
		}
		if ((null != pinEntryCfg.mPinLenTypesList)
				&& (pinEntryCfg.mPinLenTypesList.length > 16)) {
			return ERR_INVALID_ARGUMENT;
		}
		
		if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
			logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support getPinBlockWithNokey");
			return ERR_UNSUPPORTED_FUNC;
		}
		return getPinBlockWithNokey_ctrl(mode,clrPin,pinEntryCfg,pinBlockLen,pinBlock);
	}

	/**
	 * Any exception from building or sending the layout is printed and reported as ERROR instead
	 * of propagating.
	 */
	public int loadAndRandomSoftKeyBoard(int mode, int[] coordinate,ByteArrayWraper randomKeyValue) {
		try
	    {	
		    if ((null == coordinate) ||(null == randomKeyValue)) {
			     return ERR_INVALID_ARGUMENT;
		    }	
		
		    // x, y, w, h for the 10 digit keys and 6 function keys
		    if ((4*TOTAL_PIN_NUM+4*6) != coordinate.length) {
			     return ERR_INVALID_ARGUMENT;
		    }
		
		    if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
			    logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support loadAndRandomSoftKeyBoard");
			    return ERR_UNSUPPORTED_FUNC;
		    }
		    return loadAndRandomSoftKeyBoard_ctrl(mode,coordinate,randomKeyValue);   
	    }
	    catch(Exception e)
 	    {
		     e.printStackTrace();    
		     return ERROR;
	    }
	}
		
	/**
	 * Tries the device's own list first. It falls back to KapAccessManager's accessible private
	 * KAP ids only when the device returns an error other than ERR_DATA_NOT_FOUND, and any
	 * exception along the way returns ERROR.
	 */
	public int getAccessableKapIds(int expectedKapsNum, KapId[] kapIdsList,IntWraper actualKapsNum) {
		int ret = PinpadDevice.SUCCESS;
		try
		{
			// expectedKapsNum must be positive. Null slots are filled with default KapIds so that
			// later steps can assign fields without null checks.
			if ((null == kapIdsList) || (null == actualKapsNum) || (expectedKapsNum <= 0)) {
				return ERR_INVALID_ARGUMENT;
			}
			
			for (int i = 0; i < kapIdsList.length; i++) {
				if (null == kapIdsList[i]) {
					kapIdsList[i] = new KapId();
				}
			}
			
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support getAccessableKapIds");
				return ERR_UNSUPPORTED_FUNC;
			}
			
			// ask the pinpad first
			ret = getExtpermAccessableKapIds_ctrl(expectedKapsNum, kapIdsList, actualKapsNum);
			if (PinpadDevice.SUCCESS == ret || PinpadDevice.ERR_DATA_NOT_FOUND == ret) {
				return ret;
			}
			
			// fall back to the ids known to KapAccessManager
			KapId[] kapManagerIds = KapAccessManager.getInstance().getAccessiblePrivateKapIds();
			// With no fallback ids, slot 0 is set to region 0 and KAP 0 and the count to 1, while
			// the device's error code is still returned.
			if ((null == kapManagerIds) || (0 >= kapManagerIds.length)) {
				kapIdsList[0].mRegionId = 0x00;
				kapIdsList[0].mKapNum = 0x00;
				actualKapsNum.mIntValue = 0x01;
				return ret;
			}
			
			// The count is clamped to expectedKapsNum: with 5 manager ids and expectedKapsNum 3,
			// only the first 3 are copied and SUCCESS is returned. kapIdsList must be at least
			// that long.
			actualKapsNum.mIntValue = kapManagerIds.length;
			if (expectedKapsNum < actualKapsNum.mIntValue) {
				actualKapsNum.mIntValue = expectedKapsNum;
			}
			
			for (int i = 0; i < actualKapsNum.mIntValue; i++) {
				kapIdsList[i].mRegionId = kapManagerIds[i].mRegionId;
				kapIdsList[i].mKapNum = kapManagerIds[i].mKapNum;
			}
			return PinpadDevice.SUCCESS;
		}
		catch(Exception e)
		{
			e.printStackTrace();		
			return ERROR;
		}
	}

	/**
	 * Checks only for nulls and applies no version check; the payload is built in
	 * authEncKeyKcv_ctrl.
	 */
	public int authEncKeyKcv(KeyHandle srcKeyHandle, KeyHandle dstKeyHandle,byte mode, byte[] encKey, byte[] kcv) {
		if ((srcKeyHandle == null) || (dstKeyHandle == null) || (encKey == null) || (kcv == null)) {
			return ERR_INVALID_ARGUMENT;
		}
		return authEncKeyKcv_ctrl(srcKeyHandle, dstKeyHandle, mode, encKey, kcv);
	}

	/**
	 * Applies the 1.2.0 floor on every platform; the result is the device status from
	 * checkKapAccess_ctrl.
	 */
	public int checkKapAccess(int mode,int pid, int uid,KapId kapid) {
		if (null == kapid) {
			return ERR_INVALID_ARGUMENT;
		}	
		try
		{
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support checkKapAccess");
				return ERR_UNSUPPORTED_FUNC;
			}
			
			return checkKapAccess_ctrl(mode, pid, uid, kapid);
		}
		catch(Exception e)
		{
			e.printStackTrace();		
			return ERROR;
		}
	}

	/**
	 * input may be null and is then sent as a zero length; manageTUSN_ctrl decodes the reply into
	 * tusn.
	 */
	public int manageTUSN(int mode,	MacMode macMode, char macKeyType,KeyHandle keyHandle, byte[] input,TusnInfo tusn) {
		if ((null==tusn)||(null==keyHandle)||(null==macMode)) {
			return ERR_INVALID_ARGUMENT;
		}	
		
		try
		{
			if (Utils.compareNativeVersion(PINPAD_JNI_VERSION, "1.2.0") < 0) {
				logError("pinpad jni version: "+PINPAD_JNI_VERSION+" not support manageTUSN");
				return ERR_UNSUPPORTED_FUNC;
			}
			return manageTUSN_ctrl(mode,macMode,macKeyType,keyHandle,input,tusn);   
		}
		catch(Exception e)
		{
			e.printStackTrace();    
			return ERROR;
		}
	}

/*
 * private function
 */
	private int ctrl(int cmd, byte[] inData,IntWraper outLen,byte[] outData)
	{
		// Single path to the device command channel. Every _ctrl helper allocates a new 1024-byte
		// output buffer for it, and most read outLen afterwards to learn how much of that buffer
		// holds the reply.
		return ctrl_native(cmd,inData,outLen,outData);
	}

	/**
	 * Builds a 16-button layout from the coordinates, sends it with IOCTL_LOAD_KEYLAYOUT, and
	 * hands back the first 10 reply bytes through randomKeyValue.
	 */
	private int loadAndRandomSoftKeyBoard_ctrl(int mode, int[] coordinate,ByteArrayWraper randomKeyValue) {
		try
		{
			int ret = PinpadDevice.SUCCESS;
			int i = 0;
			SoftPinpadLayout keyBoardLayout = null;
			SoftPinpadLayout.PinButtonLayout  btnLayoutInfo = null;
			
			int location_x = 0,location_y = 0,location_w = 0,location_h = 0;
			// The container's own position and size are all zero; only the per-button rectangles
			// carry coordinates.
			keyBoardLayout = new SoftPinpadLayout(location_x, location_y,location_w, location_h,SoftPinpadLayout.SOFT_PINPAD_MAX_BTNS_NUM);
			
			// Digit buttons in slots 0 to 9 read coordinates at indices 4i to 4i+3 and carry
			// PINPAD_NO_KEY instead of a digit code, so the layout itself assigns no digit to any
			// button.
			for (i=0; i<TOTAL_PIN_NUM; i++) {
				btnLayoutInfo = new SoftPinpadLayout.PinButtonLayout(coordinate[i*4+0], 
				                                                     coordinate[i*4+1], 
				                                                     coordinate[i*4+2], 
				                                                     coordinate[i*4+3], 
				                                                     PinpadDevice.PINPAD_NO_KEY);
				keyBoardLayout.addPinBtnLayout(i, btnLayoutInfo);
			}
			
			// Function buttons follow in fixed slots: 10 enter (indices 40 to 43), 11 clear, 12
			// cancel, 13 KEY_LETTER, 14 KEY_SHELL and 15 KEY_00 (indices 60 to 63). This is why
			// exactly 64 coordinates are required.
			i = 10;
			btnLayoutInfo = new SoftPinpadLayout.PinButtonLayout(coordinate[i*4+0], 
			                                                     coordinate[i*4+1],
			                                                     coordinate[i*4+2], 
			                                                     coordinate[i*4+3], 
			                                                     PinpadDevice.KEY_ENTER);
			keyBoardLayout.addPinBtnLayout(i, btnLayoutInfo);
			
			i = 11;
			btnLayoutInfo = new SoftPinpadLayout.PinButtonLayout(coordinate[i*4+0], 
			                                                     coordinate[i*4+1], 
			                                                     coordinate[i*4+2], 
			                                                     coordinate[i*4+3], 
			                                                     PinpadDevice.KEY_CLEAR);
			keyBoardLayout.addPinBtnLayout(i, btnLayoutInfo);
			
			i = 12;
			btnLayoutInfo = new SoftPinpadLayout.PinButtonLayout(coordinate[i*4+0], 
			                                                     coordinate[i*4+1], 
			                                                     coordinate[i*4+2], 
			                                                     coordinate[i*4+3], 
			                                                     PinpadDevice.KEY_CANCEL);
			keyBoardLayout.addPinBtnLayout(i, btnLayoutInfo);
			
			i = 13;
			btnLayoutInfo = new SoftPinpadLayout.PinButtonLayout(coordinate[i*4+0], 
			                                                     coordinate[i*4+1], 
			                                                     coordinate[i*4+2], 
			                                                     coordinate[i*4+3], 
			                                                     PinpadDevice.KEY_LETTER);
			keyBoardLayout.addPinBtnLayout(i, btnLayoutInfo);
			
			i = 14;
			btnLayoutInfo = new SoftPinpadLayout.PinButtonLayout(coordinate[i*4+0], 
			                                                     coordinate[i*4+1], 
			                                                     coordinate[i*4+2], 
			                                                     coordinate[i*4+3], 
			                                                     PinpadDevice.KEY_SHELL);
			keyBoardLayout.addPinBtnLayout(i, btnLayoutInfo);
			
			i = 15;
			btnLayoutInfo = new SoftPinpadLayout.PinButtonLayout(coordinate[i*4+0], 
			                                                     coordinate[i*4+1], 
			                                                     coordinate[i*4+2], 
			                                                     coordinate[i*4+3], 
			                                                     PinpadDevice.KEY_00);
			keyBoardLayout.addPinBtnLayout(i, btnLayoutInfo);
			
		  
			int cmd = IOCTL_LOAD_KEYLAYOUT;
			IntWraper outPutLen = new IntWraper(0);
			byte[] outPutData = new byte[1024];
			byte[] inPutData = null;
		
			List<byte[]> arrayList = new ArrayList<byte[]>();
	
			// The payload is the mode followed by the serialized layout, turned into one byte
			// array by Utils.sysCopy.
			arrayList.add(Utils.getBytes(mode));
			arrayList.add(keyBoardLayout.getBytes());
			
			inPutData = Utils.sysCopy(arrayList);
		
			if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
				logError("ctrl_native err ret: " + ret);
				return ret;
			}
			
			// One byte per digit slot is taken from the start of the reply into a new 10-byte
			// array.
			byte[] randomKey = new byte[TOTAL_PIN_NUM];
			for (i = 0; i < TOTAL_PIN_NUM; i++) {
				randomKey[i] = outPutData[i];
			}
			
			randomKeyValue.setByteArrayValue(randomKey);
		}
		catch(Exception e)
		{
			// Exceptions such as an index past the end of coordinate become ERROR.
			e.printStackTrace();		
			return ERROR;
		}
		
		return PinpadDevice.SUCCESS;
	}

	/**
	 * Sends mode, requested length and product-state bytes with IOCTL_GET_DATAFORAUTH, and accepts
	 * the reply only when its length equals datalen. For example, datalen 16 needs exactly 16
	 * bytes back, otherwise the result is ERROR.
	 */
	private int getDataForAUKAuth_ctrl(int mode, int datalen, ByteArrayWraper outData) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_GET_DATAFORAUTH;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(Utils.getBytes(datalen));
		// The product state comes from Utils, with its fourth byte forced to 0x01 when the flag
		// file exists. Indexing [3] relies on getBytes(int) returning at least four bytes.
		int iState = Utils.getProductState();
		byte[] statusBas = Utils.getBytes(iState);
		File file = new File(TK_FLAG_FILE_PATH);  
		if (true == file.exists()) {
			statusBas[3] = 0x01;
		}
		arrayList.add(statusBas);
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS != (ret = ctrl(cmd, inPutData, outPutLen,outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		
		if (outPutLen.getIntValue() != datalen) {
			logError("ret data len err! ");
			ret = ERROR;
			return ret;
		}
		
		// Copies only the valid prefix, so outData gets a new array of exactly datalen bytes.
		outData.mByteArray = Arrays.copyOf(outPutData, outPutLen.getIntValue());
		return ret;
	}

	/**
	 * The payload order is mode, key handle, the serialized forms of both auth structures and the
	 * state bytes, then whichever of the variant and data arrays are non-null, in that fixed
	 * order.
	 */
	private int aukAuthenData_ctrl(int mode, KeyHandle aukKeyHandle,AUKAuthData authData, AUKAuthDataIn authDataIn, ByteArrayWraper outData) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_AUKAUTH_DATA;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(aukKeyHandle.getBytes());
		arrayList.add(authData.getBytes());
		arrayList.add(authDataIn.getBytes());
		int iState = Utils.getProductState();
		byte[] statusBas = Utils.getBytes(iState);
		File file = new File(TK_FLAG_FILE_PATH);  
		if (true == file.exists()) {
			statusBas[3] = 0x01;
		}
		arrayList.add(statusBas);
		
		// Writes the state bytes to the log through Utils.dumpByteArray before sending.
		Utils.dumpByteArray(PinpadDevice.TAG,statusBas,2);
		
		// Null arrays are left out of the payload rather than sent as empty entries.
		if (null != authData.mVariant) {
			arrayList.add(authData.mVariant);
		}
		if (null != authData.mEncryptedData) {
			arrayList.add(authData.mEncryptedData);
		}
		if (null != authDataIn.mVariant) {
			arrayList.add(authDataIn.mVariant);
		}
		if (null != authDataIn.mOriginalData) {
			arrayList.add(authDataIn.mOriginalData);
		}
		
		inPutData = Utils.sysCopy(arrayList);
		
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		// the first 8 bytes of the reply are skipped
		if (outPutLen.getIntValue() < 8) {
			logError("ret data len err! ");
			ret = ERROR;
			return ret;
		}
		// A 24-byte reply gives a 16-byte result, and a reply of exactly 8 bytes gives an empty
		// array.
		outData.mByteArray = Arrays.copyOfRange(outPutData, 8,outPutLen.getIntValue());
		return ret;
	}

	/**
	 * Uses the same payload layout and 8-byte reply skip as aukAuthenData_ctrl, but sends
	 * IOCTL_AUKAUTH_DATANEW and does not dump the state bytes.
	 */
	private int aukAuthenDataNew_ctrl(int mode, KeyHandle aukKeyHandle,AUKAuthData authData, AUKAuthDataIn authDataIn,ByteArrayWraper outData) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_AUKAUTH_DATANEW;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(aukKeyHandle.getBytes());
		arrayList.add(authData.getBytes());
		arrayList.add(authDataIn.getBytes());
		int iState = Utils.getProductState();
		byte[] statusBas = Utils.getBytes(iState);
		File file = new File(TK_FLAG_FILE_PATH);  
		if (true == file.exists()) {
			statusBas[3] = 0x01;
		}
		arrayList.add(statusBas);
		if (null != authData.mVariant) {
			arrayList.add(authData.mVariant);
		}
		if (null != authData.mEncryptedData) {
			arrayList.add(authData.mEncryptedData);
		}
		if (null != authDataIn.mVariant) {
			arrayList.add(authDataIn.mVariant);
		}
		if (null != authDataIn.mOriginalData) {
			arrayList.add(authDataIn.mOriginalData);
		}
		
		inPutData = Utils.sysCopy(arrayList);
		
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		// the first 8 bytes of the reply are skipped
		if (outPutLen.getIntValue() < 8) {
			logError("ret data len err! ");
			ret = ERROR;
			return ret;
		}
		outData.mByteArray = Arrays.copyOfRange(outPutData, 8,outPutLen.getIntValue());
		return ret;
	}

	/**
	 * The payload is mode, both key handles, the key configuration, the serialized remote key data
	 * and the state bytes, then the variant and key bytes when present. Only the status comes
	 * back.
	 */
	private int loadRemoteEncKey_ctrl(int mode, KeyHandle srcKeyHandle, KeyHandle dstKeyHandle, KeyCfg keyCfg, RemoteKeyData remoteKeyData) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_LOAD_REMOTEENCKEY;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(srcKeyHandle.getBytes());
		arrayList.add(dstKeyHandle.getBytes());
		arrayList.add(keyCfg.getBytes());
		arrayList.add(remoteKeyData.getBytes());
		int iState = Utils.getProductState();
		byte[] statusBas = Utils.getBytes(iState);
		File file = new File(TK_FLAG_FILE_PATH);  
		if (true == file.exists()) {
			statusBas[3] = 0x01;
		}
		arrayList.add(statusBas);
		
		if (null != remoteKeyData.mVariant) {
			arrayList.add(remoteKeyData.mVariant);
		}
		if (null != remoteKeyData.mKeyData) {
			arrayList.add(remoteKeyData.mKeyData);
		}
		
		inPutData = Utils.sysCopy(arrayList);
		
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}

		return ret;
	}

	/**
	 * Sends the mode with IOCTL_STARTPIN_OFFLINE and, only if that succeeds, starts the normal
	 * native PIN entry with the same configuration. The listener is stored before the first call,
	 * so it stays set even if either step fails.
	 */
	private int startOfflinePinEntry_ctrl(int mode,PinEntryEventListener entryEventListener, PinEntryCfg pinEntryCfg) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_STARTPIN_OFFLINE;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = null;
		
		if (3 != pinEntryCfg.mPinEntryWorkMode) {
			return ERR_INVALID_ARGUMENT;
		}
		
		arrayList = new ArrayList<byte[]>();
		arrayList.add(Utils.getBytes(mode));
		inPutData = Utils.sysCopy(arrayList);
		mPinEntryEventListener = entryEventListener;
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		
		if (PinpadDevice.SUCCESS!= (ret = startPinEntry_native(pinEntryCfg))) {
			logError("startPinEntry_native err ret: " + ret);
			return ret;
		}
		
		return ret;
	}

	/**
	 * Sends mode and the serialized verify configuration. The reply must be exactly three bytes,
	 * which are copied into the result fields in order.
	 */
	private int verifyOfflinePin_ctrl(int mode,PinVerifyCfg pinVerifyCfg,OfflinePinVerifyResult offlinePinVerifyresult) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_VERIFY_PIN;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(pinVerifyCfg.getBytes());
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		// 相当于是三个u8数据：apdu指令执行结果 sw1  sw2
		if (outPutLen.getIntValue() != 0x03) {
			logError("ret data len err! ");
			ret = ERROR;
			return ret;
		}
				
		offlinePinVerifyresult.mAPDURet = outPutData[0];
		offlinePinVerifyresult.mSW1 = outPutData[1];
		offlinePinVerifyresult.mSW2 = outPutData[2];
		
		return ret;
	}

	/**
	 * The variant is sent as a length followed by its bytes, or as a lone zero length when null.
	 * The copy is bounded by both sides: a 4-byte dataOut with an 8-byte reply copies 4 bytes, and
	 * a 16-byte dataOut with an 8-byte reply copies 8.
	 */
	private int calculateTKKCV_ctrl(int mode, KeyHandle keyHandle, byte[] variant, byte[] dataIn, byte[] dataOut) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_GET_TKKCV;
		int copyOutLen = 0;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(keyHandle.getBytes());
		int iState = Utils.getProductState();
		byte[] statusBas = Utils.getBytes(iState);
		File file = new File(TK_FLAG_FILE_PATH);  
		if (true == file.exists()) {
			statusBas[3] = 0x01;
		}
		arrayList.add(statusBas);
		
		if (null != variant) {
			arrayList.add(Utils.getBytes(variant.length));
			arrayList.add(variant);
		} else {
			arrayList.add(Utils.getBytes(0));
		}
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		
		if (dataOut.length < outPutLen.getIntValue()) {
			copyOutLen = dataOut.length;
		} else {
			copyOutLen = outPutLen.getIntValue();
		}
		
		System.arraycopy(outPutData, 0, dataOut, 0, copyOutLen);
		
		return ret;
	}

	/**
	 * Sends only the key handle. The reply must be exactly DUKPT_KSN_LEN (10) bytes, which become
	 * a new array in ksnVal.
	 */
	private int getDukptCurKsn_ctrl(KeyHandle keyHandle, ByteArrayWraper ksnVal) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_GET_DUKPTKSN;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(keyHandle.getBytes());
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		
		if (outPutLen.getIntValue() != DUKPT_KSN_LEN) {
			logError("ret data len err! ");
			ret = ERROR;
			return ret;
		}
		
		ksnVal.mByteArray = Arrays.copyOf(outPutData, outPutLen.getIntValue());
		
		return ret;
	}

	/**
	 * Sends mode, expected length, key handle and state bytes. It fails with ERROR if the device
	 * returns any other length or if kcvVal is shorter than expectKcvLen, and otherwise copies
	 * exactly expectKcvLen bytes.
	 */
	private int getKcvNew_ctrl(int mode, KeyHandle keyHandle, int expectKcvLen,byte[] kcvVal) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_CALKCV_NEW;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(Utils.getBytes(expectKcvLen));
		arrayList.add(keyHandle.getBytes());
		int iState = Utils.getProductState();
		byte[] statusBas = Utils.getBytes(iState);
		File file = new File(TK_FLAG_FILE_PATH);
		if (true == file.exists()) {
			statusBas[3] = 0x01;
		}
		arrayList.add(statusBas);
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		
		if (outPutLen.getIntValue() != expectKcvLen) {
			logError("ret data len err! ");
			ret = ERROR;
			return ret;
		}
		
		if (kcvVal.length < expectKcvLen) {
			logError("kcvVal length not enough ! ");
			ret = ERROR;
			return ret;
		}
		System.arraycopy(outPutData, 0, kcvVal, 0, expectKcvLen);
		
		return ret;
	}

	/**
	 * The clear PIN is sent as a length followed by its bytes, then the serialized PIN entry
	 * configuration.
	 */
	private int getPinBlockWithNokey_ctrl(int mode,byte[] clrPin,PinEntryCfg pinEntryCfg,IntWraper pinBlockLen,byte[] pinBlock) {
		int ret = PinpadDevice.SUCCESS;
		int offset = 0;
		int cmd = IOCTL_PIN_WITH_NOKEY;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(mode));
		// The PIN length is cast to char, which selects the char overload of Utils.getBytes rather
		// than the int overload used for other lengths.
		arrayList.add(Utils.getBytes((char)clrPin.length));
		arrayList.add(clrPin);
		
		arrayList.add(pinEntryCfg.getBytes());
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		
		// The reply is a one-byte length followed by the block, so an 8-byte PIN block arrives as
		// 9 bytes with 8 in byte 0. pinBlock must hold that many bytes or the copy throws.
		if (outPutLen.getIntValue() != (outPutData[0] + 1)) {
			logError("ret data len err! ");
			ret = ERROR;
			return ret;
		}
		
		pinBlockLen.setIntValue(outPutData[0]);
		offset = 1;
		System.arraycopy(outPutData, offset, pinBlock, 0,pinBlockLen.getIntValue());
		
		return ret;
	}

	/**
	 * expectedKapsNum is the only input. kapIdsList slots must already hold objects, up to the
	 * count the device reports, because their fields are assigned directly.
	 */
	private int getExtpermAccessableKapIds_ctrl(int expectedKapsNum, KapId[] kapIdsList, IntWraper actualKapsNum) {
		int ret = PinpadDevice.SUCCESS;
		int offset = 0;
		int i = 0;
		int cmd = IOCTL_GET_EXTPERM_ACCESSKAPIDS;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(expectedKapsNum));
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		
		// a 4-byte count followed by 4 bytes per kap id
		actualKapsNum.mIntValue = Utils.getInt(outPutData);
		// Three ids must arrive as 4 + 3 × 4 = 16 bytes, and any mismatch returns ERROR. By then
		// actualKapsNum has already been set from the reply.
		if (outPutLen.getIntValue() != (actualKapsNum.mIntValue * 4 + 4)) {
			logError("ret data len err! ");
			ret = ERROR;
			return ret;
		}
		
		offset += 4;
		for (i = 0; i < actualKapsNum.mIntValue; i++) {
			// Each id is two little-endian 16-bit fields, and masking after the shift removes
			// Java's sign extension. Bytes 0x80 0x01 give 0x0180, and a high byte of 0x80 gives
			// 0x8000 rather than a negative value.
			kapIdsList[i].mRegionId = (0xff & outPutData[offset + 4 * i]) | (0xff00 & (outPutData[offset + 4 * i + 1] << 8));
			kapIdsList[i].mKapNum = (0xff & outPutData[offset + 4 * i + 2]) | (0xff00 & (outPutData[offset + 4 * i + 3] << 8));
		}
		
		return ret;
	}

	/**
	 * Sends mode, pid, uid and the serialized KapId. The device status is the whole answer; the
	 * reply buffer is not read.
	 */
	private int checkKapAccess_ctrl(int mode, int pid, int uid, KapId kapid) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_CHECK_ACCESSKAPID;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(Utils.getBytes(pid));
		arrayList.add(Utils.getBytes(uid));
		arrayList.add(kapid.getBytes());
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
		}
		
		return ret;
	}

	/**
	 * Builds the payload from the mode, the MAC mode fields in the same order as macInit_ctrl, the
	 * key type and handle, then input as a length plus bytes or a lone zero length.
	 */
	private int manageTUSN_ctrl(int mode, MacMode macMode, char macKeyType, KeyHandle keyHandle, byte[] input, TusnInfo tusn) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_MANAGE_TUSN;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(Utils.getBytes(macMode.mPaddingMode));
		arrayList.add(Utils.getBytes(macMode.mMacAlgorthm));
		arrayList.add(Utils.getBytes(macMode.mGenerateOrVerify));
		arrayList.add(Utils.getBytes(macMode.bUseRouteEnc? (byte)(0x01) : (byte)(0x00)));
		arrayList.add(Utils.getBytes(macKeyType));
		arrayList.add(keyHandle.getBytes());
		if (input == null) {
			arrayList.add(Utils.getBytes(0));
		} else {
			arrayList.add(Utils.getBytes(input.length));
			arrayList.add(input);
		}
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
		}
		
		// terminal type, then length-prefixed TUSN at offset 4 and MAC at offset 72
		tusn.mTerminalType = Utils.getInt(outPutData);
		byte[] tusn_len = new byte[4];
		System.arraycopy(outPutData, 4, tusn_len, 0, 4);
		int len = Utils.getInt(tusn_len);
		// The TUSN bytes start at offset 8 and the MAC length at 72, leaving 64 bytes for the
		// TUSN. Lengths read from the reply size the new arrays directly.
		tusn.mTusn = new byte[len];
		System.arraycopy(outPutData, 8, tusn.mTusn, 0, len);
		byte[] mac_len = new byte[4];
		System.arraycopy(outPutData, 72, mac_len, 0, 4);
		len = Utils.getInt(mac_len);
		tusn.mMac = new byte[len];
		System.arraycopy(outPutData, 76, tusn.mMac, 0, len);
		
		return ret;
	}

	private static final native int getAllPinpadsInfo_native(IntWraper devsNum, PinpadInfo[] pinpadInfoList);

	/**
	 * The constructor treats any non-zero return from this call as a failed open.
	 */
	private final native int openDevice_native(String devName);

	private final native void closeDevice_native();

	private final native int setPinpadCfg_native(PinpadCfg pinpadCfg);

	private final native int resetPinpad_native(PinpadCfg pinpadCfg);

	private final native int formatPinpad_native();

	private final native int getPinpadInfo_native(PinpadInfo pinpadInfo);

	private final native int setPinpadSerialNum_native(byte[] serialNum);

	private final native int dispPinpad_native(int line, String dispBuf);

	private final native int locatePinpadLcd_native(int offset);

	private final native int pinpadBeep_native(int beepTimeInMs);

	private final native int getRandom_native(int len, byte[] randomBuf);

	private final native int loadEncKey_native(KeyHandle srcKeyHandle,
			KeyHandle dstKeyHandle, int encKeyFmt, KeyCfg keyCfg, byte[] encKey);

	private final native int generateKey_native(char mode,
			KeyHandle superiorKeyHandle, byte[] inData, KeyCfg keyCfg,
			KeyHandle expectedHandle, IntWraper outLen, byte[] outData);

	private final native int checkKey_native(KeyHandle keyHandle,
			BooleanWraper isExistent, KeyInfo keyInfo);

	private final native int loadDukptInitialKeyFromKap_native(KapId kapId,
			int srcKeyId, byte[] ksnData);

	private final native int deleteKey_native(KeyHandle keyHandle);

	private final native int getKcv_native(KeyHandle keyHandle, byte[] kcvVal);

	private final native int macInit_native(MacMode macMode, byte[] icvData,
			char macKeyType, KeyHandle keyHandle);

	private final native int macLoadData_native(byte[] data);

	private final native int macGenerate_native(byte[] macData);

	private final native int macVerify_native(byte[] toBeVerified, BooleanWraper result);

	private final native int calculateDes_native(KeyHandle keyHandle,
			DesMode desMode, byte[] icvData, byte[] inData, IntWraper outLen,
			byte[] outData);

	private final native int encryptMagTrackData_native(KeyHandle keyHandle,
			char mode, boolean useRouteEnc, byte[] inData, IntWraper outLen,
			byte[] outData);

	private final native int getExistentKapIds_native(int expectedKapsNum,
			KapId[] kapIdsList, IntWraper actualKapsNum);

	private final native int createKap_native(KapId kapId, String label, KapCfg kapCfg);

	private final native int deleteKap_native(KapId kapId);

	private final native int deleteAllKaps_native();

	private final native int eraseAllKeysWithinKap_native(KapId kapId);

	private final native int formatKap_native(KapId kapId, KapCfg kapCfg);

	private final native int setKapCfg_native(KapId kapId, KapCfg kapCfg);

	private final native int setKapAuthenData_native(KapId kapId,
			KapAuthenData toBeAuthenticated, KapAuthenData newAuthenData);

	private final native int switchKapToWorkMode_native(KapId kapId);

	private final native int getKapMode_native(KapId kapId, IntWraper mode);

	private final native int loadPlainTextKey_native(KeyHandle desiredHandle,
			KeyCfg keyCfg, byte[] clrKeyData);

	private final native int loadPlainTextKeyWithAuthen_native(
			KeyHandle desiredHandle, KeyCfg keyCfg, byte[] clrKeyData,
			AuthenDataForLoadPlainTextKey toBeAuthenticated);

	private final native int getKapInfo_native(KapId kapId, KapInfo kapInfo);

	private final native int getExistentKeyIdsInKeySystem_native(KapId kapId,
			int keySystem, byte keyUsage, int expectedKeysNum, int[] keyIdsList,
			IntWraper actualKeysNum);

	private final native int startPinEntry_native(PinEntryCfg pinEntryCfg);

	private final native int startTouchScreenPinEntry_native(SoftPinpadLayout layout,
			PinEntryCfg pinEntryCfg);

	private final native int cancelPinEntry_native(char reason);

	private final native int injectPinEntryFuncKey_native(int funcKey);

	private final native int getPinEntryInfo_native(PinEntryInfo pinEntryInfo);

	private final native int startPinEntryAndVerifyWithIcCard_native(
			PinEntryCfg pinEntryCfg, PinVerifyCfg pinVerifyCfg);

	private final native int startTouchScreenPinEntryAndVerifyWithIcCard_native(
			PinEntryCfg pinEntryCfg, SoftPinpadLayout layout,
			PinVerifyCfg pinVerifyCfg);

	private final native int getDataForAUKAuth_native(int mode, int datalen, ByteArrayWraper outData);

	private final native int aukAuthenData_native(int mode, KeyHandle aukKeyHandle,AUKAuthData authData, AUKAuthDataIn authDataIn,ByteArrayWraper outData);

	private final native int aukAuthenDataNew_native(int mode, KeyHandle aukKeyHandle,AUKAuthData authData, AUKAuthDataIn authDataIn,ByteArrayWraper outData);

	private final native int loadRemoteEncKey_native(int mode, KeyHandle srcKeyHandle, KeyHandle dstKeyHandle,	KeyCfg keyCfg, RemoteKeyData remoteKeyData);

	private final native int startOfflinePinEntry_native(int mode,PinEntryCfg pinEntryCfg);

	private final native int verifyOfflinePin_native(int mode,PinVerifyCfg pinVerifyCfg,OfflinePinVerifyResult offlinePinVerifyresult);

	private final native int getDukptCurKsn_native(KeyHandle keyHandle, ByteArrayWraper ksnVal);

	private final native int getKcvNew_native(int mode, KeyHandle keyHandle, int expectKcvLen,byte[] kcvVal);

	private final native int calculateTKKCV_native(int mode, KeyHandle keyHandle, byte[] variant, byte[] dataIn, byte[] dataOut);

	private final native int increaseDukptKsn_native(KeyHandle keyHandle);

	/**
	 * The one generic native entry: cmd selects the operation, inData is the whole payload, and
	 * the helpers read the reply from outData with its length in outLen.
	 */
	private final native int ctrl_native(int cmd, byte[] inData,IntWraper outLen,byte[] outData);

	/**
	 * Packs the card number two digits per byte, high nibble first. At most the last 19 characters
	 * are kept, and an odd count gets a trailing '0'. So "1234567" is sent as 0x12 0x34 0x56 0x70
	 * with a length field of 7, and a 20-digit number keeps its last 19 digits, sends 19 and packs
	 * 10 bytes.
	 */
	private int loadPanData_ctrl(String cardNo) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_LOADPANDATA;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;

		// cardNoLen keeps the digit count before padding, capped at 19.
		int cardNoLen = cardNo.length();
		String s = cardNo;
		if (cardNo.length() > 19) {
			s = cardNo.substring(cardNoLen - 19);
			cardNoLen = 19;
		}
		if (s.length() % 2 == 1) {
			s += '0';
		}

		// pack the card number digits as BCD
		byte[] tmp = new byte[s.length() / 2];
		byte[] panInBytes = s.getBytes();
		for (int i = 0; i < tmp.length; i++) {
			// Each character is offset by '0', so only ASCII digits give meaningful nibbles.
			int t = ((panInBytes[2 * i] - '0') << 4)
					| (panInBytes[2 * i + 1] - '0');
			tmp[i] = (byte) t;
		}

		List<byte[]> arrayList = new ArrayList<byte[]>();
		arrayList.add(Utils.getBytes(cardNoLen));
		arrayList.add(tmp);
		inPutData = Utils.sysCopy(arrayList);

		if (PinpadDevice.SUCCESS != (ret = ctrl(cmd, inPutData, outPutLen,
				outPutData))) {
			logError("ctrl_native err ret: " + ret);
			return ret;
		}
		return ret;
	}

	/**
	 * The first field is always an internal mode of 0, and the caller's mode byte follows the two
	 * handles. encKey and kcv are each sent as a length followed by their bytes, and only the
	 * status is returned.
	 */
	private int authEncKeyKcv_ctrl(KeyHandle srcKeyHandle, KeyHandle dstKeyHandle, byte mode, byte[] encKey, byte[] kcv) {
		int ret = PinpadDevice.SUCCESS;
		int internal_mode = 0;
		int cmd = IOCTL_AUTH_LOAD_ENC_KEY;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(internal_mode));
		arrayList.add(srcKeyHandle.getBytes());
		arrayList.add(dstKeyHandle.getBytes());
		arrayList.add(Utils.getBytes(mode));
		arrayList.add(Utils.getBytes(encKey.length));
		arrayList.add(encKey);
		arrayList.add(Utils.getBytes(kcv.length));
		arrayList.add(kcv);
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS!= (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
		}
		
		return ret;
	}

	/**
	 * Maps a digit 0 to 9 to its key code, 0x30 plus the digit; anything else is logged and gives
	 * -1.
	 */
	private int getNativeKeyCode(int pinNum) {
		switch (pinNum) {
		case 0:
			return KEY_0;
		case 1:
			return KEY_1;
		case 2:
			return KEY_2;
		case 3:
			return KEY_3;
		case 4:
			return KEY_4;
		case 5:
			return KEY_5;
		case 6:
			return KEY_6;
		case 7:
			return KEY_7;
		case 8:
			return KEY_8;
		case 9:
			return KEY_9;
		default:
			logError("getNativeKeyCode() : invalid PIN num : " + pinNum);
			return -1;
		}
	}

	/**
	 * Shuffles 0 to 9 in place. Each pass picks a random index among the unfixed front part and
	 * swaps it into the last unfixed slot, so after pass i the last i+1 slots are fixed. With 10
	 * positions the first pass picks from 0 to 9 and the last pass from 0 only.
	 */
	private int[] getRandomPosToPinNumMap() {
		final int total = TOTAL_PIN_NUM;
		int[] map = new int[total];
		for (int i = 0; i < total; i++) {
			map[i] = i;
		}
		for (int i = 0; i < total; i++) {
			int randomInt = getRandomInt(0, total - i);
			int tmp = map[total - i - 1];
			map[total - i - 1] = map[randomInt];
			map[randomInt] = tmp;
		}
		return map;
	}

	/**
	 * Math.random() lies in [0, 1), so the truncated result lies in [min, max); getRandomInt(0,
	 * 10) gives 0 to 9 and never 10.
	 */
	private int getRandomInt(int min, int max) {
		double random = Math.random() * (max - min) + min;
		return (int) random;
	}

	/**
	 * Serializes the MAC mode fields, the ICV as a length plus bytes or a lone zero length, the
	 * key type, the handle, the variant mode and the variant in the same length-prefixed way. It
	 * sends the result as IOCTL_MAC_INIT_V3, and only the status comes back.
	 */
	private int macInit_ctrl(MacMode macMode, byte[] icvData, char macKeyType, KeyHandle keyHandle, int variantMode, byte[] variant) {
		int ret = PinpadDevice.SUCCESS;
		int cmd = IOCTL_MAC_INIT_V3;
		IntWraper outPutLen = new IntWraper(0);
		byte[] outPutData = new byte[1024];
		byte[] inPutData = null;
		List<byte[]> arrayList = new ArrayList<byte[]>();
		
		arrayList.add(Utils.getBytes(macMode.mPaddingMode));
		arrayList.add(Utils.getBytes(macMode.mMacAlgorthm));
		arrayList.add(Utils.getBytes(macMode.mGenerateOrVerify));
		arrayList.add(Utils.getBytes(macMode.bUseRouteEnc? (byte)(0x01) : (byte)(0x00)));
		
		if (null != icvData) {
			arrayList.add(Utils.getBytes(icvData.length));
			arrayList.add(icvData);
			
		 }else {
			 arrayList.add(Utils.getBytes(0));
		 }		
		
		arrayList.add(Utils.getBytes(macKeyType));
		arrayList.add(keyHandle.getBytes());
		arrayList.add(Utils.getBytes(variantMode));
		 if (null != variant) {
				arrayList.add(Utils.getBytes(variant.length));
				arrayList.add(variant);
				
			 }else {
				 arrayList.add(Utils.getBytes(0));
			 }		
		
		inPutData = Utils.sysCopy(arrayList);
		if (PinpadDevice.SUCCESS != (ret = ctrl(cmd, inPutData, outPutLen, outPutData))) {
			logError("ctrl_native err ret: " + ret);
			
		}
		
		return ret;
	}

	private int mPinpadContext;
	/**
	 * Non-null exactly while the device is open, and doubles as the flag that isValid reports.
	 */
	private String mName;
	/**
	 * Set by each pin-entry start method just before the device call; a later start replaces the
	 * earlier listener.
	 */
	private PinEntryEventListener mPinEntryEventListener;
	/**
	 * Set only by the two methods that combine PIN entry with IC card verification.
	 */
	private OfflinePinVerifyListener mOfflinePinVerifyListener;
}
