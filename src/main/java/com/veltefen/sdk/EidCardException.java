/*
 * Checked exception carrying an integer error code alongside its message.
 */
package com.veltefen.sdk;

/**
 * eID卡操作异常，带错误码
 */
public class EidCardException extends Exception {
	private final int code;

	public EidCardException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
