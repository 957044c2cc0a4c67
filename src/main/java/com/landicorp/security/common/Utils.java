/*
 * Static helpers shared by the pinpad and security classes: little-endian packing of ints and
 * shorts, joining byte arrays into one record, indentation and hex dumps for logging, numeric
 * version comparison, and product-state lookup through a native call. Class loading runs two
 * static blocks: one loads the native library, logging rather than throwing if it is missing, and
 * one runs an external package query to record the fse_jni version string. getProductState depends
 * on the first block having loaded that library.
 */
package com.landicorp.security.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 *
 * @brief 该类提供一些功能函数接口
 *
 */

public class Utils {
	private static final String TAG = "SecurityUtils";

	private static final boolean DEBUG = true;

	private static void logDebug(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}

	private static void logInfo(String msg) {
		if (DEBUG)
			Log.i(TAG, msg);
	}

	private static void logWarn(String msg) {
		Log.w(TAG, msg);
	}

	private static void logError(String msg) {
		Log.e(TAG, msg);
	}

	static {
        logDebug("to load native lib.");
        try {
            // A load failure is only logged, so the class still initializes.
            System.loadLibrary("_framework_security_ext");
        }
		catch (UnsatisfiedLinkError e){
            logError("can not load native lib.");
        }
	}

    /**
     * Stays empty when the command fails or prints no "Version: " line.
     */
    private static String FSE_JNI_VERSION = "";
    static {
        String version_prefix = "Version: ";
        BufferedReader in = null;
        String pkgname = "fse_jni";
        String commands = "/usr/bin/PackageManager info " + pkgname;

        Process process = null;
        String line;
        String value;

        try {
            // Runs at class initialization; the output is read as GB2312 and only the first line
            // starting with the prefix is used.
            process = Runtime.getRuntime().exec(commands);
            in = new BufferedReader(new InputStreamReader(process.getInputStream(), "GB2312"));

            while((line = in.readLine()) != null) {
                if(line.startsWith(version_prefix)) {
                    value = line.substring(version_prefix.length());             // 得到版本号的内容
                    logDebug("Utils get fse jni version :" + value);
                    FSE_JNI_VERSION = value;
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != process) {
                // Ends the child process whether or not a version line was found.
                process.destroy();
            }
        }
    }

	/**
	 * These values are the ones convertProductStateToStr names; anything else maps to "unknown
	 * state".
	 */
	public static final int PS_MANU = 0;
	public static final int PS_NORMAL = 1;
	public static final int PS_REPAIR = 2;
	public static final int PS_MOCKUP = 3;

	/**
	 * 将数组内容以十六进制方式打印到Log中, 调试用。
	 * 
	 * @param toDump
	 *            要打印的byte数组
	 */
	public static final void dumpByteArray(String tag, byte[] toDump, int indentNum) {
		String indents = "";
		// Unlike getIndentStr, the tab count here has no cap.
		for (int i = 0; i < indentNum; ++i) {
			indents += "\t";
		}

		if (null == toDump) {
			Log.d(tag, indents + "null");
		} else {
			for (int i = 0; i < toDump.length; ++i) {
				// Writes one log line per byte, so a 32-byte array produces 32 lines.
				Log.d(tag, indents + String.format("0x%02x, ", toDump[i]));
			}
		}
	}

	public static String getIndentStr(int indentNum) {
		String indents = "";
		// Caps output at 16 tabs; zero or a negative count gives an empty string.
		if(indentNum >= 16) {
			indentNum = 16; // 最大填充16个
		}

		for (int i = 0; i < indentNum; ++i) {
			indents += "\t";
		}
		return indents;
	}

    /** 得到产品状态
     *
     * @retval PS_MANU : 出厂状态
     * @retval PS_NORMAL : 正常状态
     * @retval PS_REPAIR : 维修状态
     * @retval PS_MOCKUP : Demo状态
     */
    public static int getProductState() {
        // Returns -1 when the native call throws an Exception, which is outside the PS_ range.
        int state = -1;

        try {
            state = getProductState_native();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return state;
    }


    private static native int getProductState_native();

    /** int 按小端转成4字节 */
    public static byte[] getBytes(int value) {
        // Least significant byte first: 0x12345678 gives 0x78, 0x56, 0x34, 0x12.
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    /** short 按小端转成2字节 */
    public static byte[] getBytes(short value) {
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    /** char 按firmware的u8转成1字节 */
    public static byte[] getBytes(char value) {
        // Only the low 8 bits survive, matching a firmware u8.
        return new byte[] { (byte) value };
    }

    public static byte[] getBytes(byte value) {
        return new byte[] { value };
    }

    /** 取前4字节的小端int */
    public static int getInt(byte[] bytes) {
        // Inverse of getBytes(int); needs at least 4 bytes and ignores any beyond them.
        return (0xff & bytes[0]) | ((0xff & bytes[1]) << 8) | ((0xff & bytes[2]) << 16) | ((0xff & bytes[3]) << 24);
    }

    /** 按顺序拼接数组 */
    public static byte[] sysCopy(List<byte[]> list) {
        // Sums the lengths first so the result is allocated once; an empty list gives an empty
        // array.
        int len = 0;
        for (byte[] bytes : list) {
            len += bytes.length;
        }
        byte[] result = new byte[len];
        int offset = 0;
        for (byte[] bytes : list) {
            System.arraycopy(bytes, 0, result, offset, bytes.length);
            offset += bytes.length;
        }
        return result;
    }

    /**
     * 逐段按数字比较版本号, 缺少或为空的段当作0
     * @return 负数, 0 或正数
     */
    public static int compareNativeVersion(String version1, String version2) {
        // Comparing "1.10" with "1.9" gives a positive result because 10 > 9, and "1.2" equals
        // "1.2.0". A non-numeric part throws NumberFormatException.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); ++i) {
            int diff = Integer.compare(versionPart(parts1, i), versionPart(parts2, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        // Treats a missing or blank part as 0, so ".5" compares like "0.5".
        if (index >= parts.length || parts[index].trim().isEmpty()) {
            return 0;
        }
        return Integer.parseInt(parts[index].trim());
    }

    public static String convertProductStateToStr(int toConvert) {
		String convertedStr;
		switch(toConvert) {
		case PS_MANU:
			convertedStr = "manu";
			break;
		case PS_NORMAL:
			convertedStr = "normal";
			break;
		case PS_REPAIR:
			convertedStr = "repair";
			break;
		case PS_MOCKUP:
			convertedStr = "mockup";
			break;
		default:
			convertedStr = "unknown state : " + toConvert;
			break;
		}

		return convertedStr;
	}
}
