package cn.telvotec.apdu.util;

import java.util.ArrayList;
import java.util.Locale;

/** 
 * APDU模块通用工具类
 */
public final class ApduUtil {
	
	/** ascii方式存储的十六进制数据字符（大写） */
	private static final byte[] HEX_UPPER = new byte[] { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
				0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };
	
	/**
	 * 得到byte数组对应的hex格式字符串
	 * 
	 * @param data
	 *            待转换的数据
	 * @return hex字符串
	 */
	public static String toHex(byte[] data) {
		// Two characters are produced per byte, so an empty array gives an empty string.
		byte[] flagbyte = new byte[data.length * 2];

		int index = 0, count = 0;
		for (byte b : data) {
			if (count >= data.length)
				break;
			count++;
			int bit = b & 0xff;
			// The high nibble is written first, so 0x3A becomes "3A" and 0x05 becomes "05".
			flagbyte[index++] = HEX_UPPER[bit >>> 4];
			flagbyte[index++] = HEX_UPPER[bit & 0xf];
		}

		// The table holds only ASCII digit and letter codes, so every output byte is a single
		// character under any common charset.
		return new String(flagbyte);
	}
	
	/** 
	 * hex字符串转换成字节数组
	 * @param data 待转换的十六进制数据串
	 * @return 对应的二进制数据
	 */
	public static byte[] fromHex(String data) {
		// Upper-casing lets lowercase input such as "0a1f" match the uppercase lookup table.
		data = data.toUpperCase(Locale.US);
		String hashTable = "0123456789ABCDEF";
        char[] hex = data.toCharArray();
        // The result has length/2 bytes, so a trailing odd character is dropped: "ABC" gives one
        // byte, 0xAB.
        byte[] res = new byte[data.length() / 2];
        for (int i = 0; i < res.length; i++)
            res[i] = (byte) ((hashTable.indexOf(hex[2 * i]) << 4) + 
                    (hashTable.indexOf(hex[2 * i + 1])));
        
        return res;
	}	
	
	/**
	 * Tool method translate a integer (32 bits long) to byte array. the
	 * conversion is done in C-like mode. The integer occupied 4 bytes when
	 * output, C-Like, lower byte first.
	 * 
	 * @param int_in
	 *            input integer
	 * @return output as a byte[4] array.
	 */
	public static byte[] intToBytes(int int_in) {
	
		byte[] array = new byte[4];
		int int2 = int_in;
		int i = 0;
	
		for (; i < 4; i++) {
			// The lowest byte comes first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
			array[i] = new Integer(int2 & 0xff).byteValue();
			// The shift keeps the sign, but only four bytes are taken, so negative values still
			// round-trip: -2 gives {0xFE, 0xFF, 0xFF, 0xFF}.
			int2 >>= 8;
		}
	
		return array;
	}
	
	/**
	 * <BR>
	 * Tool method translate a byte array to a integer (32 bits) The byte array
	 * should be length 4 or less. Notice, the byte array is in C-like
	 * mode, The byte array[i] should be the array[i]<<(8*i)
	 * 
	 * @param byteArray
	 *            input byte array in C-like mode
	 * @return output integer.
	 */
	public static int bytesToIntLe(byte[] byteArray) {
	
		int out = 0;
		if (byteArray == null) {
			throw new IllegalArgumentException("parameter b is null");
		}
	
		for (int i = 0; i < byteArray.length; i++) {
			// Byte i moves into bits 8*i and up. Java uses only the low five bits of an int shift,
			// so a fifth byte would shift by 0 and be ORed over byte 0.
			int temp = (byteArray[i] & 0xff) << (i << 3);
			out |= temp;
		}
	
		return out;
	}
	
	/**
	 * 将字节数组的前两个字节（高位在前）转为int
	 */
	public static int bytesToIntBe(byte[] byteArray) {
		int out = 0;
		// Only byteArray[1] and byteArray[0] are read, so the array must hold at least two bytes.
		// {0x01, 0x02} gives 258, and the result is always 0..65535.
		for (int i = 1; i>=0; i--) {
			int temp = 0;
			if (byteArray[i] < 0) {
				temp = byteArray[i] + 256;
			} else {
				temp = byteArray[i];
			}
			out += temp << (8*(1-i));
		}
		return out;
	}
	
	/**
	 * Converts the given byte array into a value of type &tt;short&tt;. Note
	 * that the highest bit of the argument is interepreted as a sign bit, and
	 * any additional bytes will be ignored.
	 * 
	 * @param buf
	 *            byte array that contains the binary representation of the
	 *            filed
	 * @return	the retrieved value
	 */
	public static short bytesToShort(byte[] buf) {
		// The casting keeps the sign: {0xFF, 0xFE} gives -2, while bytesToIntBe gives 65534 for
		// the same bytes.
		return (short)(((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF));
	}
	
	public static ArrayList<Byte> toByteList(byte[] data) {
		if (data == null) {
			// Null input gives null rather than an empty list.
			return null;
		}
		ArrayList<Byte> list = new ArrayList<Byte>();
		
		for (int i = 0; i<data.length; i++) {
			list.add(data[i]);
		}
		
		return list;
	}
	
	/** 列表中为null的元素在结果中保持为0 */
	public static byte[] toByteArray(ArrayList<Byte> list) {
		byte[] data = new byte[list.size()];
		
		for (int i = 0; i<data.length; i++) {
			Byte b = list.get(i);
			if (b == null) {
				continue;
			}
			data[i] = b.byteValue();
		}
		
		return data;
	}
	
	/** 取前两个字节，逆序后放入列表（len未使用） */
	public static ArrayList<Byte> reverseToByteList(byte[] data, int len) {
		ArrayList<Byte> list = new ArrayList<Byte>();
		
		byte[] data2 = new byte[2];
		for (int i = 0; i<2; i++) {
			// The first two bytes are swapped, so data must hold at least two bytes: {0x12, 0x34}
			// gives [0x34, 0x12].
			data2[1-i] = data[i];
		}
		
		for (int i = 0; i<2; i++) {
			list.add(new Byte(data2[i]));
		}
		
		return list;
	}
	
	/** 将value的低len个字节按高位在前放入列表 */
	public static ArrayList<Byte> intToByteList(int value, int len) {
		ArrayList<Byte> list = new ArrayList<Byte>();
		
		for (int i = 0; i<len; i++) {
			// The most significant of the len bytes comes first: value 0x1234 with len 3 gives
			// [0x00, 0x12, 0x34]. A len of 0 or less gives an empty list.
			byte b = (byte)(value >> (8*(len-i-1)));
			list.add(b);
		}
		
		return list;
	}
	
	/** 比较两数组前len个字节（不超过较短数组的长度）是否相同 */
	public static boolean prefixEquals(byte[] target, byte[] source, int len) {
		int lt = target.length < source.length ? target.length : source.length;
		// Only the overlap is compared, so a longer len never reads past either array. A len of 0
		// or less returns true.
		int iMax = len < lt ? len : lt;
		for (int i = 0; i<iMax; i++) {
			if (target[i] != source[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isDigits(String num){
		for (int i = 0; i<num.length(); i++) {
			// Character.isDigit also accepts non-ASCII Unicode digits. An empty string returns
			// true.
			if (!Character.isDigit(num.charAt(i))) {
				return false;
			}
		}
		
		return true;
	}

	// Names under which the callers reach the methods above.
	public static byte[] hexToBytes(String data) { return fromHex(data); }
	public static byte[] toHex(String data) { return fromHex(data); }
	public static byte[] toBytes(String data) { return fromHex(data); }
	public static String bytesToHex(byte[] data) { return toHex(data); }
	public static ArrayList<Byte> bytesToList(byte[] data) { return toByteList(data); }
	public static ArrayList<Byte> toList(byte[] data) { return toByteList(data); }
	public static byte[] listToBytes(ArrayList<Byte> list) { return toByteArray(list); }
	public static byte[] toBytes(ArrayList<Byte> list) { return toByteArray(list); }
	public static byte[] toBytes(int value) { return intToBytes(value); }
	public static ArrayList<Byte> intToBytes(int value, int len) { return intToByteList(value, len); }
	public static ArrayList<Byte> encode(int value, int len) { return intToByteList(value, len); }
	public static ArrayList<Byte> toBytes(int value, int len) { return intToByteList(value, len); }
	public static ArrayList<Byte> toLengthBytes(int value, int len) { return intToByteList(value, len); }
	public static ArrayList<Byte> lengthBytes(int value, int len) { return intToByteList(value, len); }
	public static boolean compare(byte[] target, byte[] source, int len) { return prefixEquals(target, source, len); }
	public static boolean bytesEqual(byte[] target, byte[] source, int len) { return prefixEquals(target, source, len); }
	public static boolean isValidString(String num) { return isDigits(num); }
	public static boolean isValidPin(String num) { return isDigits(num); }
	public static int getStatusWord(byte[] sw) { return bytesToIntBe(sw); }
	public static int toUnsigned(byte[] sw) { return bytesToIntBe(sw); }
	public static int toWord(byte[] sw) { return bytesToIntBe(sw); }
	public static int readWord(byte[] sw) { return bytesToIntBe(sw); }
	public static int twoBytesToInt(byte[] sw) { return bytesToIntBe(sw); }
	public static short toShort(byte[] buf) { return bytesToShort(buf); }
	public static short readShort(byte[] buf) { return bytesToShort(buf); }
	public static int parseInt(byte[] data) { return bytesToIntLe(data); }
	public static int toInt(byte[] data) { return bytesToIntLe(data); }
	public static int bytesToInt(byte[] data) { return bytesToIntLe(data); }
	public static int parseNumber(byte[] data) { return bytesToIntLe(data); }
	public static ArrayList<Byte> bytesToList(byte[] data, int len) { return reverseToByteList(data, len); }
	public static ArrayList<Byte> padBytes(byte[] data, int len) { return reverseToByteList(data, len); }
	public static ArrayList<Byte> padTo(byte[] data, int len) { return reverseToByteList(data, len); }

	/** 前len个字节的hex字符串 */
	public static String bytesToHex(byte[] data, int len) { return toHex(java.util.Arrays.copyOf(data, len)); }
	public static String toHexString(byte[] data, int len) { return bytesToHex(data, len); }

	/** 短整型转为2字节，低位在前 */
	public static byte[] shortToBytes(short value) { return new byte[] { (byte) value, (byte) (value >> 8) }; }
}
