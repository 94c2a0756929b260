package com.veltefen.sdk;

import android.content.Context;
import android.os.Handler;

import com.veltefen.impl.VelteFenSEImpl;

/**
 * Returns the shared implementation; each call reinitialises it with the given handler, context
 * and appID.
 */
public class VelteFenSEFactory {

	/**
	 * 获取可自主实现UI的接口对象
	 * 
	 * @param uiHandler
	 *            用于获取UI传递的参数
	 * @param context
	 *            当前上下文
	 * @param appID
	 *            分配的appID
	 * @return VelteFenSE 接口对象
	 */
	public static VelteFenSE getVelteFenSEForNfc(Handler uiHandler,
			Context context, String appID) {
		return VelteFenSEImpl.newInstance(uiHandler, context, appID);
	}

}
