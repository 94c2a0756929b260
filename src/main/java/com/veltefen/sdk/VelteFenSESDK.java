/*
 * Holds a constant version string that getSDKVersion returns unchanged.
 */
package com.veltefen.sdk;

public class VelteFenSESDK {
	private final static String sdk_version = "1.0.4";

	/**
	 * 获取SDK版本号
	 */
	public static String getSDKVersion() {
		return sdk_version;
	}
}
