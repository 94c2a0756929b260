/*
 * Exposes a fixed SDK version string through a static getter.
 */
package com.veltefen.sdk;

public class VelteFenSDK {
	private final static String sdk_version = "2.1.3";

	/**
	 * 获取SDK版本号
	 */
	public static String getSDKVersion() {
		return sdk_version;
	}
}
