package com.bradano.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradano.Base64Encoder;
import com.bradano.command2.CommandHandlerTest;
import com.bradano.core.LicenceManager;
import com.bradano.snmp.monitor.TestDb;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DbMessageCodecTest {

    @Test
    void appliesEachBlockOfAPortalUpdate() throws Exception {
        LicenceManager lm = TestDb.start();
        CommandHandlerTest.users(lm);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append(DbMessageCodec.buildDbXml(false, false, "tc_data",
                Arrays.asList(new SqlCondition("tc_id", "guest", true), new SqlCondition("tc_email", "guest@localhost", false))));
        xml.append(DbMessageCodec.buildDbXml(true, true, "tc_data",
                Arrays.asList(new SqlCondition("tc_id", "newbie", true), new SqlCondition("tc_xmpp", "newbie@localhost", false))));
        new DbMessageCodec().applyXmlMessage("=adbxc=" + Base64Encoder.encode(xml), true, false);
        assertEquals("guest@localhost", TestDb.query("SELECT tc_email FROM tc_data WHERE tc_id='guest'"));
        assertEquals("newbie@localhost", TestDb.query("SELECT tc_xmpp FROM tc_data WHERE tc_id='newbie'"));
    }
}
