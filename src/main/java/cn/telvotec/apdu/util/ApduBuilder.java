/*
 * Builds a command APDU in one internal byte stream. Each setter clears the stream, then writes
 * the header followed by each part in argument order, and build() returns everything written so
 * far. append adds bytes after a setter without clearing, so a command can be extended step by
 * step. The many set and get aliases all forward to the same few methods, so choosing one over
 * another changes nothing in the output.
 */
package cn.telvotec.apdu.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * 组装APDU命令：命令头、Lc、数据域和Le按顺序拼接。
 * 每一部分可以是byte[]、ArrayList&lt;Byte&gt;或单个字节，为null的部分略过。
 */
public final class ApduBuilder {

	/** 通道类型 */
	public enum ChannelType {
		EID_SMART_CARD
	}

	/**
	 * Shared by every setter and by append; it is cleared at the start of each setApdu or setRaw,
	 * so a builder holds one command at a time.
	 */
	private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();

	/** @param bufferSize 缓冲区大小（或通道标识） */
	public ApduBuilder(long bufferSize) {
	}

	public ApduBuilder(long bufferSize, ChannelType type) {
	}

	/** 设置命令：CLA INS P1 P2 后接各部分（Lc、数据、Le） */
	public void setApdu(byte cla, byte ins, byte p1, byte p2, Object... parts) {
		// Packs the four header bytes into an array so both overloads share one implementation.
		setApdu(new byte[] { cla, ins, p1, p2 }, parts);
	}

	/** 设置命令：命令头（或整条原始命令）后接各部分 */
	public void setApdu(byte[] header, Object... parts) {
		// Clearing first means reusing a builder replaces the previous command instead of
		// concatenating onto it.
		apdu.reset();
		append(header);
		for (Object part : parts) {
			append(part);
		}
	}

	public void setApdu(ArrayList<Byte> raw) {
		// The list is converted to an array and passed as the header with no parts, so the whole
		// list becomes the command.
		setApdu(ApduUtil.toByteArray(raw));
	}

	/**
	 * Every command alias here forwards unchanged; none adds Lc or Le by itself, so callers must
	 * pass those as parts.
	 */
	public void setCommand(byte cla, byte ins, byte p1, byte p2, Object... parts) { setApdu(cla, ins, p1, p2, parts); }
	public void setCommand(byte[] header, Object... parts) { setApdu(header, parts); }
	public void setCommand(ArrayList<Byte> raw) { setApdu(raw); }
	public void setListCommand(byte cla, byte ins, byte p1, byte p2, Object... parts) { setApdu(cla, ins, p1, p2, parts); }
	public void setDataCommand(byte cla, byte ins, byte p1, byte p2, Object... parts) { setApdu(cla, ins, p1, p2, parts); }
	public void setDataLeCommand(byte cla, byte ins, byte p1, byte p2, Object... parts) { setApdu(cla, ins, p1, p2, parts); }
	public void setLeCommand(byte cla, byte ins, byte p1, byte p2, Object... parts) { setApdu(cla, ins, p1, p2, parts); }
	/** 设置整条原始命令（byte[] 或 ArrayList&lt;Byte&gt;） */
	public void setRaw(Object raw) {
		apdu.reset();
		append(raw);
	}

	public void setRawCommand(Object raw) { setRaw(raw); }
	public void setData(Object raw) { setRaw(raw); }

	/** 在已有命令后追加数据 */
	@SuppressWarnings("unchecked")
	public void append(Object part) {
		// Parts of any other type, including null and a boxed Integer, are skipped, so a length
		// such as 0x10 must be cast to byte to be written.
		if (part instanceof byte[]) {
			apdu.write((byte[]) part, 0, ((byte[]) part).length);
		} else if (part instanceof ArrayList) {
			append(ApduUtil.toByteArray((ArrayList<Byte>) part));
		} else if (part instanceof Byte) {
			// write(int) keeps only the low eight bits, so a negative Byte such as (byte) 0xB0
			// comes out as 0xB0.
			apdu.write((Byte) part);
		}
	}

	public byte[] build() {
		// Returns a fresh copy, so later appends or resets do not change arrays already handed
		// out.
		return apdu.toByteArray();
	}

	public byte[] getApdu() { return build(); }
	public byte[] getBytes() { return build(); }
	public byte[] getCommand() { return build(); }
}
