package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.CustomBase64InputStream;
import com.bradano.core.MonitorUtils;

import org.junit.jupiter.api.Test;

class MediaLoopProcessorTest {

    /** Each input and output table column lands in its own media_handling / media_level field. */
    @Test
    void readsTraysAndBinsIntoTheMediaTables() throws Exception {
        TestDb.addDevice(301, TestDb.GENERIC);
        new MediaLoopProcessor(TestDb.start()).scanDevices();
        String where = " WHERE internal_id = 301 AND row_id = ";
        assertEquals("8,550,0,A4,PF-550,Input Paper Tray 1,80,stationery", TestDb.query(
                "SELECT RTRIM(CHAR(capacity_unit))||','||RTRIM(CHAR(max_value))||','||RTRIM(CHAR(status))||','||media||','||model"
                + "||','||description||','||RTRIM(CHAR(media_weight))||','||media_type FROM media_handling" + where + "2"));
        assertEquals("275", TestDb.query("SELECT current_value FROM media_level" + where + "2"));
        assertEquals("150,OB-150,Face Down Output Bin", TestDb.query(
                "SELECT RTRIM(CHAR(max_value))||','||model||','||description FROM media_handling" + where + "-1"));
    }

    /** Once the portal has asked for them, a Zebra printer's roll and cartridge rows are queued. */
    @Test
    void queuesZebraRollAndCartridge() throws Exception {
        TestDb.addDevice(302, TestDb.ZEBRA);
        ZebraMediaMonitor.enable(true);
        int before = Integer.parseInt(TestDb.query("SELECT COALESCE(MAX(row_id), 0) FROM sandf"));
        ZebraMediaMonitor.checkMedia(MonitorUtils.getMonitorById(TestDb.start().getStatement(), 302), TestDb.session(TestDb.ZEBRA));
        String cartridge = CustomBase64InputStream.decode(TestDb.query(
                "SELECT message FROM sandf WHERE row_id > " + before + " ORDER BY row_id DESC").substring(7)).toString();
        assertTrue(cartridge.contains("wan_zebra_media") && cartridge.contains("05319GS11007"), cartridge);
    }
}
