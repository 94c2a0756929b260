/*
 * Prints debug messages to standard output only while enabled; byte arrays are rendered as hex
 * through ApduUtil. The flag is volatile, so turning it off in one thread is seen by others.
 */
package cn.telvotec.apdu.util;

/**
 * 调试日志，可整体关闭
 */
public final class Log2 {
	private static volatile boolean enabled = true;

	private Log2() {
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static void log(String msg) {
		if (enabled) {
			System.out.println(msg);
		}
	}

	public static void log(String msg, byte[] data) {
		// A null array prints as the text null instead of being passed to toHex.
		log(msg + ": " + (data == null ? "null" : ApduUtil.toHex(data)));
	}

	public static void logBytes(String msg, byte[] data) {
		log(msg, data);
	}

	public static void logValue(String msg, long value) {
		log(msg + ": " + value);
	}
}
