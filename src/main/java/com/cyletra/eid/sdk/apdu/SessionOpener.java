/*
 * Creates a session for one reader. A null reader gives null; otherwise a new EidCardApi and a new
 * CardSession both receive the same reader, and the session also holds the command object. Each
 * call builds fresh objects.
 */
package com.cyletra.eid.sdk.apdu;

import com.cyletra.eid.sdk.abstractReader.CardReader;

/**
 * 建立卡片会话：创建卡片apdu接口（EidCardApi），交给它读卡器，再交给新的 CardSession。
 */
final class SessionOpener {
    private final CardReader reader;

    SessionOpener(CardReader reader) {
        this.reader = reader;
    }

    CardSession createSession() {
        if (reader == null) {
            return null;
        }
        EidCardApi commands = new EidCardApi();
        commands.reader = reader;
        CardSession session = new CardSession();
        session.reader = reader;
        session.commands = commands;
        return session;
    }
}
