/*
 * Wraps a reader in an EidPinHandler and builds an EidCardSession on it; createChannel returns
 * null if the reader given was null.
 */
package cn.telvotec.apdu;

import cn.telvotec.pin.EidPinHandler;
import cn.telvotec.reader.CardReader;

public final class CardChannelFactory {
	private CardReader reader = null;

	/**
	 *
	 * @param reader 读卡器
	 */
	public CardChannelFactory(CardReader reader) {
		this.reader = reader;
	}

	public final EidCardSession createChannel() {
		if (null == reader) {
			return null;
		}
		
		EidPinHandler pinHandler = new EidPinHandler(reader);
		return new EidCardSession(pinHandler);
	}
}
