package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Presence;

/** A roster in which every contact is online, so that chat replies go out in tests. */
public class OnlineRoster extends Roster {

    public OnlineRoster(Connection connection) {
        super(connection);
    }

    @Override
    public Presence getPresence(String user) {
        return new Presence(Presence.Type.available);
    }
}
