package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradano.core.MonitorUtils;

import org.junit.jupiter.api.Test;

class AssetDataLoopProcessorTest {

    @Test
    void storesLocationFirmwareHostnameAndModel() throws Exception {
        TestDb.addDevice(701, TestDb.ZEBRA);
        AssetDataLoopProcessor.collectAssetData(MonitorUtils.getMonitorById(TestDb.start().getStatement(), 701),
                TestDb.start(), TestDb.session(TestDb.ZEBRA));
        assertEquals("Loopback lab|V75.20.01Z, Link-OS 6.3|ZBR-STANDIN|ZT410-203dpi ZPL", TestDb.query(
                "SELECT location||'|'||firmware||'|'||hostname||'|'||type FROM device_list WHERE internal_id = 701"));
    }
}
