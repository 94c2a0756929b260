/*
 * Maps a manufacturer string to an eight-digit binary code; the codes rise by one from the first
 * constant through CMCC, and Other, the only constant with an empty name, takes 00011111.
 */
package com.veltefen.entity;

/**
 * 设备厂商（与 Build.MANUFACTURER 比较）及其客户端标识（二进制串，转为两位十六进制）
 */
public enum VelteFenSEEnum {
	HZRPOS("HZR", "00010000"),
	WANGPOS("wangpos", "00010001"),
	SHENGTENGPOS("SHENGTENG", "00010010"),
	LIANDIPOS("LANDI", "00010011"),
	SUNMI("SUNMI", "00010100"),
	SAMSUNG("samsung", "00010101"),
	VIVO("vivo", "00010110"),
	HUAWEI("HUAWEI", "00010111"),
	ZTE("ZTE", "00011000"),
	OPPO("OPPO", "00011001"),
	LG("LGE", "00011010"),
	HTC("HTC", "00011011"),
	Coolpad("Coolpad", "00011100"),
	CMCC("CMDC", "00011101"),
	Other("", "00011111");

	private final String name;
	private final String value;

	VelteFenSEEnum(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
