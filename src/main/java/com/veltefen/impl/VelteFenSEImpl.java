/*
 * Adapts the VelteFenSE interface to one shared NFCardReader, and every call is forwarded to that
 * reader. newInstance must run first, because it stores the context and appID in statics and
 * rebuilds the reader. Before each read, NFCreadCard gives the reader a fresh salt made of appID
 * plus a request id. setSEInfo supplies a device SEID that is worked out once per process.
 */
package com.veltefen.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.veltefen.entity.VelteFenSEEntity;
import com.veltefen.sdk.VelteFenSE;
import com.veltefen.util.VelteFenSEUtil;

import yishu.nfc.YSnfcCardReader.NFCardReader;

public class VelteFenSEImpl implements VelteFenSE {
	/**
	 * Created eagerly; each newInstance call reinitializes this same object and returns it.
	 */
	private static VelteFenSEImpl eid = new VelteFenSEImpl();
	private NFCardReader nfcReadCardAPI;
	private static Context context;
	private static byte[] eidSEID = null;
	private static String reqID;
	private static String appID;

	private String mSalt;

	public static VelteFenSE newInstance(Handler uiHandler, Context mContext,
			String APPID) {
		context = mContext;
		appID = APPID;
		eid.init(uiHandler, mContext);
		return eid;
	}

	private void init(Handler uiHandler, Context mContext) {
		VelteFenSEEntity ese = new VelteFenSEEntity();
		nfcReadCardAPI = new NFCardReader(uiHandler, mContext, ese.getIp(),
				ese.getPort());
	}

	@Override
	public Boolean EnableSystemNFCMessage() {
		return nfcReadCardAPI.EnableSystemNFCMessage();
	}

	@Override
	public Boolean isNFC(Intent intent) {
		return nfcReadCardAPI.isNFC(intent);
	}

	@Override
	public void NFCreadCard(Intent intent) {
		reqID = VelteFenSEUtil.getReqID(context);
		String salt = appID + reqID;
		nfcReadCardAPI.setsalt(salt);
		mSalt = salt;
		nfcReadCardAPI.NFCreadCard(intent);
	}

	@Override
	public void DisableSystemNFCMessage() {
		nfcReadCardAPI.DisableSystemNFCMessage();
	}

	@Override
	public void setSEInfo(byte[] TerminalCert, byte[] TerminalPrikey) {
		if (eidSEID == null) {
			eidSEID = VelteFenSEUtil.StringtoBytes(VelteFenSEUtil
					.getSeid(context));
		}
		nfcReadCardAPI.setSEInfo(0, VelteFenSEEntity.CACERT, TerminalCert,
				TerminalPrikey, eidSEID);
	}

	@Override
	public String getSalt() {
		// Requires a prior NFCreadCard, and the salt must be at least 32 characters long.
		return mSalt.substring(7, 32);
	}
}
