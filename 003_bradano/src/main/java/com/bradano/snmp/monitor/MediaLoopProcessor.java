/*
 * Polls each contactable monitored device over SNMP for its input and output media rows, writes
 * the readings to the media_handling and media_level tables, and queues each row as a message on
 * the portal client. scanDevices builds the device list, claims each device through MonitorUtils
 * and calls readDeviceMedia, which loads the shared snmpSession context, checks reachability and
 * identity, then picks a reader. readMediaV2 steps through nine input columns and three output
 * columns together with getNextValues. When that fails, the device id joins the static v1Devices
 * set, and from then on readInputsV1 and readOutputsV1 read one column at a time. Both paths
 * persist through their save method and reportMedia, and snmpSession is only set while a
 * scanDevices call is running.
 */
package com.bradano.snmp.monitor;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.command.DbMessageCodec;
import com.bradano.command.MibConstants;
import com.bradano.command.SqlCondition;
import com.bradano.core.Alert;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import com.bradano.XmlUtil;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;
import uk.co.westhawk.snmp.c.o;

/**
 * Each scan creates one SNMP session and reuses it for every device in that scan; it is torn down
 * before scanDevices returns.
 */
class MediaLoopProcessor extends LoopProcessor
{

    /**
     * Null outside scanDevices; readDeviceMedia and all the readers dereference it, so they must
     * only be called from inside a scan.
     */
    private SnmpSession snmpSession = null;
    /**
     * Reference values for the input columns; each returned value's a() is compared against one of
     * these to decide whether a result still belongs to that column, and a failed comparison on
     * column 0 ends a walk.
     */
    private static final n rowIndexOid = new n(MibConstants.prtInputCapacityUnitOid);
    private static final n maxValueOid = new n(MibConstants.prtInputMaxCapacityOid);
    private static final n currentValueOid = new n(MibConstants.prtInputCurrentLevelOid);
    private static final n statusOid = new n(MibConstants.prtInputStatusOid);
    private static final n mediaOid = new n(MibConstants.prtInputMediaNameOid);
    private static final n modelOid = new n(MibConstants.prtInputModelOid);
    private static final n descriptionOid = new n(MibConstants.prtInputDescriptionOid);
    private static final n mediaWeightOid = new n(MibConstants.prtInputMediaWeightOid);
    private static final n mediaTypeOid = new n(MibConstants.prtInputMediaTypeOid);

    private static final n outputRowIndexOid = new n(MibConstants.prtOutputMaxCapacityOid);
    private static final n outputMaxValueOid = new n(MibConstants.prtOutputModelOid);
    private static final n outputDescriptionOid = new n(MibConstants.prtOutputDescriptionOid);

    /**
     * Static, so it is shared by every instance and lasts for the life of the process; this class
     * adds ids here but never removes them, so a device that fails a V2 read is read with V1 from
     * then on.
     */
    private static HashSet v1Devices = new HashSet();
    private static final Logger logger3;

    static
    {
        logger3 = LoggerFactory.getLogger(MediaLoopProcessor.class);
    }

    public MediaLoopProcessor(LicenceManager ekmConnector)
    {
        super(ekmConnector);
        snmpSession = null;
    }

    /**
     * Runs one full pass: load ids, create the session, read each device the first time it can be
     * claimed, retry the ones that were busy once, then reset the session whatever happened.
     */
    public final void scanDevices()
    {
        ArrayList deviceIds;
        Statement dbStatement;
        // The same Statement is used to build the device list and is passed down to every
        // per-device call.
        dbStatement = adminConnector.getStatement();
        try
        {
            deviceIds = new ArrayList();
            ArrayList skippedDeviceIDs = new ArrayList();
            try
            {
                // GROUP BY leaves one entry per internal_id, and ORDER BY makes devices be visited
                // in ascending id order.
                for (java.sql.ResultSet idSet = dbStatement
                        .executeQuery("SELECT internal_id FROM monitor_list WHERE contactable = 'Y' AND monitor_level <> 'X' GROUP BY internal_id ORDER BY internal_id");
                     idSet.next();
                     deviceIds.add(Integer.valueOf(idSet.getInt(1))));
            } catch (Exception ex)
            {
                // A failure while loading ids returns before any session exists, so the cleanup at
                // the end has nothing to reset.
                logger3.error("MediaLoopProcessor.run", ex);
                return;
            }
            // With no devices the method returns early and no SNMP session is created.
            if (deviceIds.isEmpty())
            {
                if (MonitorUtils.debugLevel >= 2)
                {
                    logEvent("MLP", "INFO 80: No devices to monitor");
                }
                return;
            }
            if (MonitorUtils.debugLevel > 0)
            {
                logEvent("MLP", "INFO 90: Monitoring " + deviceIds.size() + " devices");
            }
            // The session is created once per scan and shared by every device read below.
            snmpSession = new SnmpSession(adminConnector, false);
            try
            {
                Integer deviceId;
                while (!deviceIds.isEmpty())
                {
                    deviceId = (Integer) deviceIds.remove(0);
                    // setDeviceAvailable with 'M' claims the device; a false result defers it to
                    // the retry pass rather than dropping it at once.
                    if (MonitorUtils.setDeviceAvailable(deviceId.intValue(), dbStatement, 'M'))
                    {
                        readDeviceMedia(deviceId.intValue(), dbStatement);
                        // readDeviceMedia catches its own exceptions, so the release always runs
                        // after a read attempt.
                        MonitorUtils.releaseDevice(deviceId.intValue(), dbStatement);
                        // Pauses between devices so that consecutive devices are not polled back
                        // to back.
                        waitPollDelay();
                        continue;
                    }
                    skippedDeviceIDs.add(deviceId);
                }

                // devices that were busy get one more attempt
                while (!skippedDeviceIDs.isEmpty())
                {
                    deviceId = (Integer) skippedDeviceIDs.remove(0);
                    // A device that still cannot be claimed on this second attempt is skipped
                    // until the next scan.
                    if (MonitorUtils.setDeviceAvailable(deviceId.intValue(), dbStatement, 'M'))
                    {
                        readDeviceMedia(deviceId.intValue(), dbStatement);
                        MonitorUtils.releaseDevice(deviceId.intValue(), dbStatement);
                        waitPollDelay();
                    }
                }

            } catch (Exception ex)
            {
                logger3.error("MediaLoopProcessor.run", ex);
                logEvent("MLP", "FAILURE 190 (stack trace in logfiles): " + ex.toString());
            }
        } catch (Exception e)
        {
            logEvent("MLP", "ERROR 200: Media level gathering FAILED due to: " + e.toString());
        }
        // Resetting and nulling the session means the next scanDevices call starts with a fresh
        // one.
        if (snmpSession != null)
        {
            snmpSession.reset();
        }
        snmpSession = null;
        return;
    }

    /**
     * Reads one already-claimed device; every failure is logged and swallowed so the caller can
     * release the device.
     */
    private void readDeviceMedia(int deviceId, Statement jdbcStmt)
    {
        long start;
        MonitorDevice deviceDetails;
        start = System.currentTimeMillis();
        try
        {
            java.sql.ResultSet idSet;
            // Re-queries with the same filters as the device list, so a device whose flags changed
            // since the list was built is silently skipped.
            if (!(idSet =
                    jdbcStmt.executeQuery("SELECT ipaddress,mac_address,mfr_serial,hostname,e_oid FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'Y' AND internal_id =" + deviceId)).next())
            {
                return;
            }
            deviceDetails =
                    new MonitorDevice(deviceId, idSet.getString(1), idSet.getString(2), idSet.getString(3), idSet.getString(4),
                            idSet.getInt(5));
            // The device's context is loaded by internal id and the IP address from column 1;
            // without it, no SNMP calls are made.
            if (!snmpSession.loadDeviceContext(deviceId, idSet.getString(1), jdbcStmt))
            {
                logEvent("MLP", "No context for " + deviceId);
                return;
            }
            if (!MonitorUtils.isSnmpReachable(snmpSession))
            {
                if (MonitorUtils.debugLevel > 0)
                {
                    logEvent("MLP", "Unable to contact device " + deviceId + " at " + deviceDetails.ipAddress +
                            ". Skipping media read.");
                }
                return;
            }
            // A device whose identity check reports changed is not read at all; only unchanged
            // devices reach the readers.
            if (!MonitorUtils.checkIdentity(deviceDetails, snmpSession, adminConnector).changed)
            {
                // modelId 10642 goes to ZebraMediaMonitor.checkMedia instead of the V1 or V2
                // readers.
                if (deviceDetails.modelId == 10642)
                {
                    ZebraMediaMonitor.checkMedia(deviceDetails, snmpSession);
                } else if (v1Devices.contains(deviceDetails.internalId))
                {
                    readInputsV1(deviceDetails);
                } else
                {
                    readMediaV2(deviceDetails);
                }
                // The V1/V2 label in the log below is read after the read, so a device that fell
                // back to V1 during this call is logged as V1.
                long elapsed = System.currentTimeMillis() - start;
                if (MonitorUtils.debugLevel >= 2)
                {
                    logEvent("MLP", "INFO 240: Reading media using " +
                            (v1Devices.contains(Integer.valueOf(deviceDetails.internalId)) ? "V1" : "V2") + " for " + deviceId + " at " +
                            deviceDetails.ipAddress + " took " + elapsed + " ms");
                }
                return;
            }
            logEvent("MLP", "Device " + deviceDetails.internalId + " at IP " + deviceDetails.ipAddress +
                    " failed identity checks. Skipping media read.");
            return;
        } catch (Exception ex)
        {
            logger3.error("getMediaItems for {}", Integer.valueOf(deviceId), ex);
            return;
        }
    }

    /**
     * Returns true when both the input walk and the output walk finish, and false when the output
     * table fails its first check. Any other failure returns the result of the V1 fallback.
     */
    private boolean readMediaV2(MonitorDevice deviceDetails)
    {
        n oids[];
        String dateInString;
        // One slot per input column; after each row these slots are replaced by the returned
        // values' a(), so the next getNextValues call continues from that row.
        oids = new n[9];
        // A single timestamp is shared by every row saved in this call, so all rows of one read
        // carry the same dated value.
        dateInString = LicenceManager.currentTimestamp();
        oids[0] = new n(MibConstants.prtInputCapacityUnitOid);
        oids[1] = new n(MibConstants.prtInputMaxCapacityOid);
        oids[2] = new n(MibConstants.prtInputCurrentLevelOid);
        oids[3] = new n(MibConstants.prtInputStatusOid);
        oids[4] = new n(MibConstants.prtInputMediaNameOid);
        oids[5] = new n(MibConstants.prtInputModelOid);
        oids[6] = new n(MibConstants.prtInputDescriptionOid);
        oids[7] = new n(MibConstants.prtInputMediaWeightOid);
        oids[8] = new n(MibConstants.prtInputMediaTypeOid);
        try
        {
            W snmpVars0[];
            // If the first step returns null, fewer than nine values, or a column 0 that fails its
            // check, the device is marked as V1 for good and read with readInputsV1 instead.
            if ((snmpVars0 = snmpSession.getNextValues(oids)) == null || snmpVars0.length < 9 ||
                    !snmpVars0[0].a().a(rowIndexOid))
            {
                if (MonitorUtils.debugLevel >= 3)
                {
                    logEvent("MLP", "WARNING 340: device at " + deviceDetails.ipAddress + " cannot use tabular read");
                }
                v1Devices.add(Integer.valueOf(deviceDetails.internalId));
                return readInputsV1(deviceDetails);
            }
            int rowCount = 0;
            // rowCount++ < 100 stops after at most 100 rows: the 101st test sees 100 < 100. The
            // walk also stops when a step returns other than nine values, or when column 0 is null
            // or fails its check.
            for (; rowCount++ < 100 && snmpVars0 != null && snmpVars0.length == 9 && snmpVars0[0] != null &&
                           snmpVars0[0].a().a(rowIndexOid);
                 snmpVars0 = snmpSession.getNextValues(oids))
            {
                MediaRecord item;
                (item = new MediaRecord()).internalId = deviceDetails.internalId;
                // The row id comes from the value returned for column 0 and keys this row in both
                // tables.
                item.rowId = (int) snmpVars0[0].a().i();
                item.capacityUnit = readValue(snmpVars0[0]);
                // Each column is only read when its value passes its own check; a failing column
                // leaves that field as MediaRecord sets it.
                if (snmpVars0[1] != null && snmpVars0[1].a().a(maxValueOid))
                {
                    item.maxValue = readValue(snmpVars0[1]);
                }
                if (snmpVars0[2] != null && snmpVars0[2].a().a(currentValueOid))
                {
                    item.currentValue = readValue(snmpVars0[2]);
                }
                if (snmpVars0[3] != null && snmpVars0[3].a().a(statusOid))
                {
                    item.status = readValue(snmpVars0[3]);
                }
                // String columns also require the value to be an instance of o before
                // Alert.macFromSnmpValue converts it.
                if (snmpVars0[4].b() instanceof o && snmpVars0[4].a().a(mediaOid))
                {
                    item.media = Alert.macFromSnmpValue(snmpVars0[4]);
                }
                if (snmpVars0[5].b() instanceof o && snmpVars0[5].a().a(modelOid))
                {
                    item.model = Alert.macFromSnmpValue(snmpVars0[5]);
                }
                if (snmpVars0[6].b() instanceof o && snmpVars0[6].a().a(descriptionOid))
                {
                    item.description = Alert.macFromSnmpValue(snmpVars0[6]);
                }
                if (snmpVars0[7] != null && snmpVars0[7].a().a(mediaWeightOid))
                {
                    item.mediaWeight = readValue(snmpVars0[7]);
                }
                if (snmpVars0[8].b() instanceof o && snmpVars0[8].a().a(mediaTypeOid))
                {
                    item.mediaType = Alert.macFromSnmpValue(snmpVars0[8]);
                }
                // Blank descriptions become "Input (No description)". "Tray 2" becomes "Input Tray
                // 2". "Manual input" is kept as it is, because its upper-case form contains INPUT.
                if (item.description == null || item.description.trim().length() == 0)
                {
                    item.description = "Input (No description)";
                } else
                if (!item.description.toUpperCase().contains("INPUT"))
                {
                    item.description = "Input " + item.description;
                }
                saveMediaV2(item, dateInString);
                reportMedia(item);
                // Advances the walk; if any returned value is null this throws, and the catch
                // below moves the device to V1.
                for (int i = 0; i < snmpVars0.length; i++)
                {
                    oids[i] = snmpVars0[i].a();
                }

            }

            // The output table is walked the same way with three columns, after every input row
            // has already been saved.
            n oids2[];
            W snmpVars1[];
            oids2 = new n[3];
            oids2[0] = new n(MibConstants.prtOutputMaxCapacityOid);
            oids2[1] = new n(MibConstants.prtOutputModelOid);
            oids2[2] = new n(MibConstants.prtOutputDescriptionOid);
            if ((snmpVars1 = snmpSession.getNextValues(oids2)) == null || snmpVars1.length < 3 ||
                    !snmpVars1[0].a().a(outputRowIndexOid))
            {
                if (MonitorUtils.debugLevel >= 3)
                {
                    logEvent("MLP", "WARNING 500: device at " + deviceDetails.ipAddress + " cannot use tabular read");
                }
                // Returns false without a V1 fallback and without adding to v1Devices; the input
                // rows saved above stay saved.
                return false;
            }
            int outputRowCount = 0;
            for (; outputRowCount++ < 100 && snmpVars1 != null && snmpVars1.length == 3 && snmpVars1[0] != null &&
                           snmpVars1[0].a().a(outputRowIndexOid);
                 snmpVars1 = snmpSession.getNextValues(oids2))
            {
                MediaRecord item;
                (item = new MediaRecord()).internalId = deviceDetails.internalId;
                // output rows are stored with negative row ids
                item.rowId = -(int) snmpVars1[0].a().i();
                if (snmpVars1[0] != null && snmpVars1[0].a().a(outputRowIndexOid))
                {
                    // maxValue comes from column 0, the same value that supplies the row id.
                    item.maxValue = readValue(snmpVars1[0]);
                }
                if (snmpVars1[1].b() instanceof o && snmpVars1[1].a().a(outputMaxValueOid))
                {
                    item.model = Alert.macFromSnmpValue(snmpVars1[1]);
                }
                if (snmpVars1[2].b() instanceof o && snmpVars1[2].a().a(outputDescriptionOid))
                {
                    item.description = Alert.macFromSnmpValue(snmpVars1[2]);
                }
                if (item.description == null || item.description.trim().length() == 0)
                {
                    item.description = "Output (No description)";
                } else
                if (!item.description.toUpperCase().contains("OUTPUT"))
                {
                    item.description = "Output " + item.description;
                }
                saveMediaV2(item, dateInString);
                reportMedia(item);
                for (int i = 0; i < snmpVars1.length; i++)
                {
                    oids2[i] = snmpVars1[i].a();
                }

            }

            return true;
        } catch (Exception ex)
        {
            // Any exception in either walk lands here. The device is then marked V1 permanently,
            // and its inputs and outputs are re-read column by column.
            logger3.error("checkMediaV2 for {}", Integer.valueOf(deviceDetails.internalId), ex);
            v1Devices.add(Integer.valueOf(deviceDetails.internalId));
            return readInputsV1(deviceDetails);
        }
    }

    /**
     * Two independent upserts, each in its own try, so a failure in media_handling does not stop
     * the media_level write.
     */
    private void saveMediaV2(MediaRecord item, String dateInString)
    {
        try
        {
            java.sql.ResultSet idSet;
            // Looks up the row by (internal_id, row_id); if one exists it is updated by its
            // record_id, otherwise a new row is inserted.
            if ((idSet =
                    adminConnector.getStatement().executeQuery("SELECT record_id FROM media_handling WHERE internal_id =" +
                            item.internalId + " AND row_id =" + item.rowId)).next())
            {
                int recordID = idSet.getInt(1);
                // String fields pass through XmlUtil.escapeSql and are quoted, while numeric
                // fields are concatenated as they are.
                adminConnector.getStatement().executeUpdate("UPDATE media_handling SET capacity_unit=" + item.capacityUnit +
                        ",max_value=" + item.maxValue + ",status=" + item.status + ",media='" + XmlUtil.escapeSql(item.media) +
                        "',model='" + XmlUtil.escapeSql(item.model) + "',description='" + XmlUtil.escapeSql(item.description) +
                        "',media_weight=" + item.mediaWeight + ",media_type='" + XmlUtil.escapeSql(item.mediaType) + "',dated='" + dateInString +
                        "' WHERE record_id =" + recordID);
            } else
            {
                adminConnector
                        .getStatement()
                        .executeUpdate(
                                "INSERT INTO media_handling(internal_id,row_id,capacity_unit,max_value,status,media,model,description,media_weight,media_type,dated)VALUES(" +
                                        item.internalId + "," + item.rowId + "," + item.capacityUnit + "," + item.maxValue + "," + item.status + ",'" +
                                        XmlUtil.escapeSql(item.media) + "','" + XmlUtil.escapeSql(item.model) + "','" +
                                        XmlUtil.escapeSql(item.description) + "'," + item.mediaWeight + ",'" +
                                        XmlUtil.escapeSql(item.mediaType) + "','" + dateInString + "')");
            }
        } catch (Exception ex)
        {
            logger3.error("updateMediaRecordV2 for {}", Integer.valueOf(item.internalId), ex);
        }
        try
        {
            ResultSet idSet;
            if ((idSet =
                    adminConnector.getStatement().executeQuery("SELECT current_value FROM media_level WHERE internal_id =" +
                            item.internalId + " AND row_id =" + item.rowId)).next())
            {
                // An unchanged level leaves the row untouched, max_value and dated included. If 40
                // is stored and 40 is read, nothing is written; if 35 is read, the row is updated.
                if (idSet.getInt(1) == item.currentValue)
                {
                    return;
                }
                adminConnector.getStatement().executeUpdate("UPDATE media_level SET max_value=" + item.maxValue +
                        ",current_value=" + item.currentValue + ",dated='" + dateInString + "' WHERE internal_id =" + item.internalId +
                        " AND row_id =" + item.rowId);
            } else
            {
                adminConnector.getStatement().executeUpdate("INSERT INTO media_level(internal_id,row_id,max_value,current_value,dated)VALUES(" +
                        item.internalId + "," + item.rowId + "," + item.maxValue + "," + item.currentValue + ",'" + dateInString + "')");
            }
        } catch (Exception ex)
        {
            logger3.error("updateMediaRecordV2 for {}", Integer.valueOf(item.internalId), ex);
        }
        return;
    }

    /**
     * Walks three input columns one at a time, each capped at 100 steps, then saves and reports
     * every row before reading the outputs with the same timestamp.
     */
    private boolean readInputsV1(MonitorDevice deviceDetails)
    {
        HashMap items;
        W snmpVars0;
        items = new HashMap();
        String dateInString = LicenceManager.currentTimestamp();
        int counter = 0;
        // Each step passes the previous result's a() back to get to continue the column; the walk
        // ends when a result is null or fails its maxValueOid check.
        for (snmpVars0 = snmpSession.get(new n(MibConstants.prtInputMaxCapacityOid)); counter++ < 100 && snmpVars0 != null &&
                        snmpVars0.a().a(maxValueOid); snmpVars0 = snmpSession.get(snmpVars0.a()))
        {
            int rowID = (int) snmpVars0.a().i();
            MediaRecord item;
            (item = new MediaRecord()).internalId = deviceDetails.internalId;
            item.rowId = rowID;
            item.maxValue = readValue(snmpVars0);
            // Rows are created only by this max-capacity walk and keyed by row id, so the two
            // later walks fill in only rows seen here.
            items.put(Integer.valueOf(item.rowId), item);
        }

        counter = 0;
        for (snmpVars0 = snmpSession.get(new n(MibConstants.prtInputCurrentLevelOid)); counter++ < 100 && snmpVars0 != null &&
                        snmpVars0.a().a(currentValueOid); snmpVars0 = snmpSession.get(snmpVars0.a()))
        {
            int rowID = (int) snmpVars0.a().i();
            // A current-level row with no matching max-capacity row is ignored.
            if (items.containsKey(Integer.valueOf(rowID)))
            {
                MediaRecord item;
                (item = (MediaRecord) items.get(Integer.valueOf(rowID))).currentValue = readValue(snmpVars0);
            }
        }

        counter = 0;
        for (snmpVars0 = snmpSession.get(new n(MibConstants.prtInputDescriptionOid)); counter++ < 100 && snmpVars0 != null &&
                        snmpVars0.a().a(descriptionOid); snmpVars0 = snmpSession.get(snmpVars0.a()))
        {
            int rowID = (int) snmpVars0.a().i();
            if (items.containsKey(Integer.valueOf(rowID)))
            {
                MediaRecord item;
                (item = (MediaRecord) items.get(Integer.valueOf(rowID))).description = Alert.macFromSnmpValue(snmpVars0);
                // Uses the same description rule as readMediaV2: blank becomes "Input (No
                // description)", and otherwise "Input " is added unless the text already contains
                // INPUT.
                if (item.description == null || item.description.trim().length() == 0)
                {
                    item.description = "Input (No description)";
                } else
                if (!item.description.toUpperCase().contains("INPUT"))
                {
                    item.description = "Input " + item.description;
                }
            }
        }

        // HashMap iteration order is unspecified, so rows are saved and reported in no particular
        // order.
        for (MediaRecord item : (Collection<MediaRecord>) items.values())
        {
            saveMediaV1(item, dateInString);
            reportMedia(item);
        }
        // The input result is not checked; the method returns whatever readOutputsV1 returns.
        return readOutputsV1(deviceDetails, dateInString);
    }

    /**
     * Reads output max capacity and description one column at a time, keying the map by the
     * positive index while storing the negated index as rowId; it always returns true.
     */
    private boolean readOutputsV1(MonitorDevice deviceDetails, String dateInString)
    {
        HashMap outItems;
        W snmpVars2;
        outItems = new HashMap();
        int counter = 0;
        for (snmpVars2 = snmpSession.get(new n(MibConstants.prtOutputMaxCapacityOid)); counter++ < 100 && snmpVars2 != null &&
                        snmpVars2.a().a(outputRowIndexOid); snmpVars2 = snmpSession.get(snmpVars2.a()))
        {
            int internalID = (int) snmpVars2.a().i();
            MediaRecord item;
            (item = new MediaRecord()).internalId = deviceDetails.internalId;
            // output rows are stored with negative row ids
            item.rowId = -internalID;
            item.maxValue = readValue(snmpVars2);
            // The map key stays positive, so the description walk below looks rows up by the same
            // positive index that it reads.
            outItems.put(Integer.valueOf(internalID), item);
        }

        counter = 0;
        for (snmpVars2 = snmpSession.get(new n(MibConstants.prtOutputDescriptionOid)); counter++ < 100 && snmpVars2 != null &&
                        snmpVars2.a().a(outputDescriptionOid); snmpVars2 = snmpSession.get(snmpVars2.a()))
        {
            int internalID = (int) snmpVars2.a().i();
            // Descriptions for indexes that have no max-capacity row are skipped.
            if (outItems.containsKey(Integer.valueOf(internalID)))
            {
                MediaRecord item;
                (item = (MediaRecord) outItems.get(Integer.valueOf(internalID))).description = Alert.macFromSnmpValue(snmpVars2);
                if (item.description == null || item.description.trim().length() == 0)
                {
                    item.description = "Output (No description)";
                } else
                if (!item.description.toUpperCase().contains("OUTPUT"))
                {
                    item.description = "Output " + item.description;
                }
            }
        }

        // currentValue is never read for outputs, so saveMediaV1 writes whatever MediaRecord
        // starts it with.
        for (MediaRecord item : (Collection<MediaRecord>) outItems.values())
        {
            saveMediaV1(item, dateInString);
            reportMedia(item);
        }
        return true;
    }

    /**
     * Same two-table upsert as saveMediaV2, but it writes only the fields the V1 walk reads.
     */
    private void saveMediaV1(MediaRecord item, String dateInString)
    {
        try
        {
            java.sql.ResultSet idSet;
            if ((idSet =
                    adminConnector.getStatement().executeQuery("SELECT record_id FROM media_handling WHERE internal_id =" +
                            item.internalId + " AND row_id =" + item.rowId)).next())
            {
                int recordID = idSet.getInt(1);
                // Updating an existing row changes only max_value, description and dated, so
                // values stored earlier by a V2 read stay in place.
                adminConnector.getStatement().executeUpdate("UPDATE media_handling SET max_value=" + item.maxValue +
                        ",description='" + XmlUtil.escapeSql(item.description) + "',dated='" + dateInString + "' WHERE record_id =" +
                        recordID);
            } else
            {
                // A new row gets fixed values (8, 0, empty strings, 0, 'Sheet') for the columns
                // that V1 does not read.
                adminConnector
                        .getStatement()
                        .executeUpdate(
                                "INSERT INTO media_handling(internal_id,row_id,capacity_unit,max_value,status,media,model,description,media_weight,media_type,dated)VALUES(" +
                                        item.internalId + "," + item.rowId + "," +
                                        8 + "," + item.maxValue + "," + 0 + ",'','','" +
                                        XmlUtil.escapeSql(item.description) + "'," + 0 + ",'" + "Sheet" + "','" + dateInString +
                                        "')");
            }
        } catch (Exception ex)
        {
            logger3.error("updateMediaRecordV1 for {}", Integer.valueOf(item.internalId), ex);
        }
        try
        {
            ResultSet idSet;
            if ((idSet =
                    adminConnector.getStatement().executeQuery("SELECT current_value FROM media_level WHERE internal_id =" +
                            item.internalId + " AND row_id =" + item.rowId)).next())
            {
                // As in saveMediaV2, an unchanged current value returns before the update, so
                // dated is not refreshed.
                if (idSet.getInt(1) == item.currentValue)
                {
                    return;
                }
                adminConnector.getStatement().executeUpdate("UPDATE media_level SET max_value=" + item.maxValue +
                        ",current_value=" + item.currentValue + ",dated='" + dateInString + "' WHERE internal_id =" + item.internalId +
                        " AND row_id =" + item.rowId);
            } else
            {
                adminConnector.getStatement().executeUpdate("INSERT INTO media_level(internal_id,row_id,max_value,current_value,dated)VALUES(" +
                        item.internalId + "," + item.rowId + "," + item.maxValue + "," + item.currentValue + ",'" + dateInString + "')");
            }
        } catch (Exception ex)
        {
            logger3.error("updateMediaRecordV1 for {}", Integer.valueOf(item.internalId), ex);
        }
        return;
    }

    /**
     * Passes MonitorUtils.getIntValue through unchanged, except that -999999 is stored and
     * reported as -999.
     */
    private static int readValue(W snmpVar)
    {
        int value = MonitorUtils.getIntValue(snmpVar);
        if (value == -999999)
        {
            value = -999;
        }
        return value;
    }

    /**
     * Builds one wan_media_handling message from twelve fields, marking the first three (contract,
     * internal_id and row_id) with true. It encodes the message through DbMessageCodec and queues
     * it under "Media" with 3. It always returns true, and no caller reads the result.
     */
    private static boolean reportMedia(MediaRecord item)
    {
        ArrayList fields = new ArrayList();
        fields.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
        fields.add(new SqlCondition("internal_id", Integer.valueOf(item.internalId), true));
        fields.add(new SqlCondition("row_id", Integer.valueOf(item.rowId), true));
        fields.add(new SqlCondition("description", item.description, false));
        fields.add(new SqlCondition("media_model", item.model, false));
        fields.add(new SqlCondition("media", item.media, false));
        fields.add(new SqlCondition("media_type", item.mediaType, false));
        fields.add(new SqlCondition("media_weight", Integer.valueOf(item.mediaWeight), false));
        fields.add(new SqlCondition("media_status", Integer.valueOf(item.status), false));
        fields.add(new SqlCondition("media_unit", Integer.valueOf(item.capacityUnit), false));
        fields.add(new SqlCondition("max_value", Integer.valueOf(item.maxValue), false));
        fields.add(new SqlCondition("remaining", Integer.valueOf(item.currentValue), false));
        StringBuilder xmlBuf = DbMessageCodec.encodeMessage(true, true, "wan_media_handling", fields, true);
        LicenceManager.portalClient
                .queueBuilderMessage(xmlBuf, "Media", 3);
        return true;
    }
}
