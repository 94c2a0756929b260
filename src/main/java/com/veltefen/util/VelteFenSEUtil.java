/*
 * Builds device and request identifiers from the manufacturer, IMEI, Wi-Fi MAC or clock. getSEID
 * joins a manufacturer code with a device part padded to 30 characters, and getSeid caches that
 * result in a static field for the process. getReqID joins the same code with a six-digit hex time
 * within the half year and a device part padded to 17 characters. StringtoBytes turns such hex
 * text into bytes, two characters per byte.
 */
package com.veltefen.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.veltefen.entity.VelteFenSEEnum;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class VelteFenSEUtil {

	/**
	 * Empty means not yet computed; the first non-empty getSEID result is kept and reused.
	 */
	private static String seid = "";

	/*
	 * 获取SEID，首次获取后存放到缓存中
	 */
	public static String getSeid(Context context) {
		if ("".equals(seid)) {
			seid = getSEID(context);
		}
		return seid;
	}

	/**
	 * 根据设备厂商获取客户端标识（十六进制）
	 */
	public static String getCS() {
		// Build.MANUFACTURER is compared exactly, case included, against a fixed list of enum
		// entries, with Other as the fallback.
		String manufacturer = Build.MANUFACTURER;
		String flag = "";
		if (manufacturer.equals(VelteFenSEEnum.HZRPOS.getName())) {
			flag = VelteFenSEEnum.HZRPOS.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.WANGPOS.getName())) {
			flag = VelteFenSEEnum.WANGPOS.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.SHENGTENGPOS.getName())) {
			flag = VelteFenSEEnum.SHENGTENGPOS.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.LIANDIPOS.getName())) {
			flag = VelteFenSEEnum.LIANDIPOS.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.SUNMI.getName())) {
			flag = VelteFenSEEnum.SUNMI.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.SAMSUNG.getName())) {
			flag = VelteFenSEEnum.SAMSUNG.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.VIVO.getName())) {
			flag = VelteFenSEEnum.VIVO.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.HUAWEI.getName())) {
			flag = VelteFenSEEnum.HUAWEI.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.ZTE.getName())) {
			flag = VelteFenSEEnum.ZTE.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.OPPO.getName())) {
			flag = VelteFenSEEnum.OPPO.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.LG.getName())) {
			flag = VelteFenSEEnum.LG.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.HTC.getName())) {
			flag = VelteFenSEEnum.HTC.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.Coolpad.getName())) {
			flag = VelteFenSEEnum.Coolpad.getValue();
		} else if (manufacturer.equals(VelteFenSEEnum.CMCC.getName())) {
			flag = VelteFenSEEnum.CMCC.getValue();
		} else {
			flag = VelteFenSEEnum.Other.getValue();
		}
		// Each enum value is parsed as binary and returned as unpadded lowercase hex, so 1010
		// becomes 10 and then a.
		return Integer.toHexString(Integer.parseInt(flag, 2));
	}

	public static byte[] StringtoBytes(String data) {

		if (data == null || data.equals("")) {
			return null;
		}

		// Uppercasing lets lowercase hex match the alphabet in charToByte. An odd trailing
		// character is dropped because length/2 rounds down, so 1aF gives the single byte 0x1A.
		data = data.toUpperCase();

		char[] datachar = data.toCharArray();
		byte[] getbytes = new byte[data.length() / 2];

		for (int i = 0; i < data.length() / 2; i++) {

			getbytes[i] = (byte) ((charToByte(datachar[i * 2]) << 4) | charToByte(datachar[i * 2 + 1]));

		}

		return getbytes;

	}

	private static byte charToByte(char c) {

		// Returns the digit's value from 0 to 15; a character outside the alphabet gives -1.
		return (byte) "0123456789ABCDEF".indexOf(c);

	}

	/**
	 * 获取APP生成的ReqID
	 * 
	 * @param context
	 * @return ReqID
	 */
	public static String getReqID(Context context) {

		// The parts are joined in a fixed order: manufacturer code, then six hex time digits, then
		// the 17-character device part.
		StringBuilder str = new StringBuilder();
		str.append(getCS());
		str.append(getReqIDTime());
		str.append(bsReqID(context));
		return str.toString();
	}

	private static String minuteSecondHex() {
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		String date = sdf.format(new Date());
		String[] dateArray = date.split(":");
		System.out.println("  dateArray  " + Arrays.toString(dateArray));
		// Minutes and seconds each become two-digit lowercase hex, so 12:05 gives 0c05.
		String mm = Integer.toHexString(Integer.parseInt(dateArray[0]));
		String ss = Integer.toHexString(Integer.parseInt(dateArray[1]));
		return (mm.length() == 2 ? mm : "0".concat(mm)).concat(ss.length() == 2
				? ss : "0".concat(ss));
	}

	private static String bsReqID(Context context) {

		StringBuilder sb = new StringBuilder();
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String imei = tm.getDeviceId();

		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// No Wi-Fi service, connection info or MAC gives a null mac, which the checks below handle.
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		String mac = info == null || info.getMacAddress() == null ? null
				: info.getMacAddress().replaceAll(":", "");

		// IMEI takes priority over the MAC. Calling equals on the literal gives false for null, so
		// the null test that follows still decides.
		if (!"".equals(imei) && imei != null) {
			// Pads with the repeating "fab" to 17 chars; a longer id gets no padding since
			// fabPadding of a negative count adds nothing useful.
			return sb.append(imei).append(fabPadding(17 - imei.length()))
					.toString();
		} else if (!"".equals(mac) && mac != null) {
			// A 12-character MAC gets five padding characters, fabfa, for 17 in total.
			return sb.append(mac).append(fabPadding(17 - mac.length()))
					.toString();
		} else {
			// The fallback is the epoch milliseconds followed by fabf from fabPadding(4).
			return sb.append(System.currentTimeMillis()).append(fabPadding(4))
					.toString();
		}
	}

	private static String random(int num) {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < num; i++) {
			// A new Random is created for each digit, and each draw gives one decimal digit from 0
			// to 9.
			sb.append(new Random().nextInt(10));
		}

		return sb.toString();
	}

	/**
	 * 获取SEID
	 * 
	 * @param context
	 * @return SEID
	 */
	public static String getSEID(Context context) {

		StringBuilder str = new StringBuilder();
		str.append(getCS());
		str.append(bsSEID(context));
		return str.toString();
	}

	private static String bsSEID(Context context) {
		StringBuilder sb = new StringBuilder();
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String imei = tm.getDeviceId();

		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		String mac = info == null || info.getMacAddress() == null ? null
				: info.getMacAddress().replaceAll(":", "");

		if (!"".equals(imei) && imei != null) {
			// A 15-digit IMEI gets fabPadding(15), five repeats of fab, for 30 characters in
			// total.
			return sb.append(imei).append(fabPadding(30 - imei.length()))
					.toString();
		} else if (!"".equals(mac) && mac != null) {
			return sb.append(mac).append(fabPadding(30 - mac.length()))
					.toString();
		} else {
			// The fallback appends 17 padding characters, five fab repeats plus fa, after the
			// epoch milliseconds.
			return sb.append(System.currentTimeMillis())
					.append(fabPadding(17)).toString();
		}
	}

	private static String fabPadding(int num) {
		// Repeats fab num/3 times, then adds f or fa for a remainder of 1 or 2, so 7 gives
		// fabfabf. A zero or negative count gives an empty string, because the loop does not run
		// and a negative remainder matches neither case.
		int repeats = num / 3;
		int rest = num % 3;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < repeats; i++) {
			sb.append("fab");
		}
		if (rest == 1) {
			sb.append("f");
		} else if (rest == 2) {
			sb.append("fa");
		} else {
			sb.append("");
		}
		return sb.toString();
	}

	private static String millisecondHex() {
		SimpleDateFormat sdf = new SimpleDateFormat("SSS");
		String date = sdf.format(new Date());
		// The three-digit millisecond field becomes unpadded lowercase hex, so 255 gives ff.
		return Integer.toHexString(Integer.parseInt(date));
	}

	/**
	 * Seconds since the start of the current half year, plus one day except on Jan 1 and Jul 1, as
	 * hex left-padded to 6 digits. About 184 days is 15.9 million seconds, which fits in six hex
	 * digits.
	 */
	public static String getReqIDTime() {
		Calendar c = Calendar.getInstance();

		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		int seconds = 0;

		Calendar halfYearStart = Calendar.getInstance();

		// 从所在半年（1月1日或7月1日）开始计算的秒数，每半年的首日之外另加一天
		if (mMonth < 7) {

			// Milliseconds are not cleared here, which can shift the result by under a second.
			halfYearStart.set(mYear, Calendar.JANUARY, 1, 0, 0, 0);

			// Example: at 00:00:00 on Feb 1, 31 days is 2678400 seconds; adding 86400 gives
			// 2764800, which is hex 2a3000.
			seconds = (int) ((c.getTimeInMillis() - halfYearStart.getTimeInMillis()) / 1000 + 86400L);

			// On Jan 1 the extra day is dropped, so one minute past midnight gives 60, which is
			// padded to 00003c.
			if (mMonth == 1 && mDay == 1) {
				seconds = (int) ((c.getTimeInMillis() - halfYearStart.getTimeInMillis()) / 1000);
			}

		} else {

			// The same computation runs from July 1. The end of Dec 31 plus the extra day is about
			// 15984000, still below 16^6.
			halfYearStart.set(mYear, Calendar.JULY, 1, 0, 0, 0);

			seconds = (int) ((c.getTimeInMillis() - halfYearStart.getTimeInMillis()) / 1000 + 86400L);
			if (mMonth == 7 && mDay == 1) {
				seconds = (int) ((c.getTimeInMillis() - halfYearStart.getTimeInMillis()) / 1000);
			}
		}
		String str = Integer.toHexString(seconds);

		// A hex string longer than six digits would make this negative, and then no zeros are
		// added.
		int len = 6 - str.length();

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < len; i++) {
			sb.append("0");
		}
		sb.append(str);

		return sb.toString();
	}
}
