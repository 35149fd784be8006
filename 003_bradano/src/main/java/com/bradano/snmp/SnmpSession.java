/*
 * Runs SNMP requests against one target held in the instance's context and counts every outcome in
 * SnmpStats. A context must first be set by loadDeviceContext, setCredentials or setV3Credentials,
 * which store a target plus the value 1, 2 or 3 that later checks read; with no target, requests
 * return null and walk returns an empty queue. get, getValue, getValueChecked and walk end in
 * doGetValue, the two getNext methods in their own helpers, and all of them share the static
 * timeouts and averageRetries. Constructors load and may enlarge those statics from settings, and
 * saveSettings writes the average back before resetting the context.
 */
package com.bradano.snmp;

import com.bradano.core.Alert;
import com.bradano.core.HashAlgorithm;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.core.PrivacyAlgorithm;
import com.bradano.core.SnmpCredentials;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.westhawk.snmp.c.G;
import uk.co.westhawk.snmp.c.H;
import uk.co.westhawk.snmp.c.I;
import uk.co.westhawk.snmp.c.J;
import uk.co.westhawk.snmp.c.L;
import uk.co.westhawk.snmp.c.M;
import uk.co.westhawk.snmp.c.Q;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.m;
import uk.co.westhawk.snmp.c.n;
import uk.co.westhawk.snmp.c.o;
import uk.co.westhawk.snmp.c.z;

public class SnmpSession {
    
    /**
     * Shared by every instance and handed to each request; starts as {1000, 1500, 4000}, and
     * constructors may replace the array or scale it in place.
     */
    public static int[] timeouts = parseTimeouts("1000,1500,4000");
    /**
     * Set once retry-based scaling has been applied, so later constructors do not scale the same
     * array again; the long-timeouts constructor clears it after reloading the array.
     */
    private static boolean extendedTimeouts = false;
    /**
     * Running retry average fed by doGetValue when includeInStats is set; it picks the scaling
     * step in the constructor and is persisted by saveSettings.
     */
    private static double averageRetries = 1.0;
    private static SnmpPatterns patterns = null;

    {
        // reads the request counter before the fields are set up; the value is not used
        final int requests = SnmpStats.requestCount;
    }

    /**
     * Locale.ROOT keeps '.' as the separator so the stored text parses back with
     * Double.parseDouble; for example 1.03125 formats as "1.03" and 0.5 as ".50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
    /**
     * context.b() supplies the target for every request and context.a() the 1, 2 or 3 stored with
     * it; c() is called before each replacement.
     */
    private org.a.b.a context = new org.a.b.a();
    private int port = 161;
    private String community = "public";
    /**
     * When true, checkSource rejects replies whose sender address differs from the target address.
     */
    private boolean checkSourceAddress = true;
    /**
     * Created lazily by logError and closed by reset.
     */
    private LicenceManager srLog = null;
    private static final Logger logger = LoggerFactory.getLogger(SnmpSession.class);
    
    /**
     * Leaves all fields at their defaults and does not touch the shared timeouts.
     */
    SnmpSession() {
    }
    
    public SnmpSession(final LicenceManager sr) {
        this(sr, false);
    }
    
    /**
     * Reads community, port and retry average from settings; with longTimeouts it reloads the
     * shared timeouts from "snmp_timeout", otherwise it may scale the current ones once the
     * average shows repeated retries.
     */
    public SnmpSession(final LicenceManager sr, final boolean longTimeouts) {
        try {
            this.community = sr.getWebinfParam("snmp-community", "public");
            // Any exception from the read or from the check below falls back to 161, so a
            // configured port of 100 becomes 161.
            try {
                this.port = sr.getWebinfInt("snmpport", 161);
                if (this.port < 161) {
                    throw new Exception();
                }
            } catch (Exception e) {
                this.port = 161;
            }
            if (longTimeouts) {
                final String timeoutString;
                // parseTimeouts returns null for a blank or comma-only value; the default is then
                // written back to settings and parsed, so timeouts is never left null here.
                if ((SnmpSession.timeouts = SnmpSession.parseTimeouts(timeoutString = sr.getWebinfParam("snmp_timeout", "1000,1500,4000"))) == null) {
                    sr.setWebinfParam("snmp_timeout", "1000,1500,4000");
                    SnmpSession.timeouts = SnmpSession.parseTimeouts("1000,1500,4000");
                }
                // Clearing the flag lets a later constructor without longTimeouts scale the
                // freshly loaded array.
                SnmpSession.extendedTimeouts = false;
                if (MonitorUtils.debugLevel > 3) {
                    sr.logMessage("SR", "Base SNMP timeouts set to " + Arrays.toString(SnmpSession.timeouts));
                }
            }
        } catch (Exception e) {
            // Reached for failures in the community or timeout steps above; the port step has its
            // own fallback, and the retry step below still runs.
            SnmpSession.logger.warn("SNMP timeouts badly formatted, should be of form \"500,1000,2000,4000\"");
        }
        try {
            // Each construction replaces the in-memory average with the stored one, discarding
            // updates not yet saved.
            SnmpSession.averageRetries = Double.parseDouble(sr.getWebinfParam("average_retries", "1.0"));
        } catch (Exception e) {
            SnmpSession.averageRetries = 1.0;
        }
        // Because extendedTimeouts is static, scaling happens once until a long-timeouts
        // constructor clears it.
        if (!longTimeouts && !SnmpSession.extendedTimeouts) {
            if (SnmpSession.averageRetries > 2.0) {
                // Doubles each timeout and lifts the last to at least 16000 ms: {1000, 1500, 4000}
                // becomes {2000, 3000, 8000}, then {2000, 3000, 16000}.
                for (int i = 0; i < SnmpSession.timeouts.length; ++i) {
                    SnmpSession.timeouts[i] <<= 1;
                }
                if (SnmpSession.timeouts[SnmpSession.timeouts.length - 1] < 16000) {
                    SnmpSession.timeouts[SnmpSession.timeouts.length - 1] = 16000;
                }
                SnmpSession.extendedTimeouts = true;
                sr.logMessage("SR", "SNMP retries > 2, extended SNMP timeouts to " + Arrays.toString(SnmpSession.timeouts));
            } else if (SnmpSession.averageRetries > 1.5) {
                // Multiplies by 3/2 with integer division and lifts the last to at least 8000 ms:
                // {1000, 1500, 4000} becomes {1500, 2250, 6000}, then {1500, 2250, 8000}.
                for (int i = 0; i < SnmpSession.timeouts.length; ++i) {
                    SnmpSession.timeouts[i] = SnmpSession.timeouts[i] * 3 / 2;
                }
                if (SnmpSession.timeouts[SnmpSession.timeouts.length - 1] < 8000) {
                    SnmpSession.timeouts[SnmpSession.timeouts.length - 1] = 8000;
                }
                SnmpSession.extendedTimeouts = true;
                sr.logMessage("SR", "SNMP retries > 1.5, extended SNMP timeouts to " + Arrays.toString(SnmpSession.timeouts));
            }
        }
    }
    
    /**
     * Increments exactly one counter per exception. With context value 3, a message containing
     * "Perform discovery" counts as a PDU error when isAuthenticated() is true, otherwise as a
     * failure, and is not passed to logError; other messages count as PDU errors and are logged.
     * Other context values always count and log a PDU error.
     */
    private void handleException(final G ex, final J target) {
        if (this.context.a() == 3) {
            if (ex.getMessage().contains("Perform discovery")) {
                if (MonitorUtils.debugLevel > 3) {
                    SnmpSession.logger.info("handlePduException v3 for {}", target.b(), ex);
                }
                if (this.isAuthenticated()) {
                    SnmpStats.pduErrorCount++;
                }
                else {
                    SnmpStats.failureCount++;
                }
            }
            else {
                SnmpStats.pduErrorCount++;
                if (MonitorUtils.debugLevel > 3) {
                    SnmpSession.logger.warn("handlePduException v3 for {}", target.b(), ex);
                }
                this.logError(target, ex.getMessage());
            }
        }
        else {
            SnmpStats.pduErrorCount++;
            SnmpSession.logger.warn("handlePduException for {}", target.b(), ex);
            this.logError(target, ex.getMessage());
        }
    }
    
    /**
     * Writes only when debugLevel is above 0; the text reads "SNMPv3 error for " or "SNMP error
     * for " plus target.b(), " - " and the message, the prefix chosen by target.a() being 3.
     */
    private void logError(final J target, final String e) {
        if (MonitorUtils.debugLevel <= 0) {
            return;
        }
        if (this.srLog == null) {
            this.srLog = new LicenceManager();
        }
        String message;
        if (target.a() == 3) {
            message = "SNMPv3";
        }
        else {
            message = "SNMP";
        }
        message = message + " error for " + target.b() + " - " + e;
        this.srLog.logMessage("SR", message);
    }
    
    /**
     * Uses whatever target the current context holds; null when none is set.
     */
    public final W[] getNextValues(final n[] oids) {
        final J target = this.context.b();
        return this.doGetNextValues(target, oids, true);
    }
    
    /**
     * requestCount grows even for rejected input. The request object gets every oid in array order
     * and the shared timeouts before a() and j(); i() true counts a failure, a sender mismatch
     * counts wrongSource, and a non-empty e() counts success and is returned after decodeStrings.
     * Every other path yields null, so callers cannot tell the causes apart.
     */
    private W[] doGetNextValues(final J target, final n[] oids, final boolean useExtendedTimeouts) {
        SnmpStats.requestCount++;
        if (target == null) {
            return null;
        }
        if (oids == null) {
            return null;
        }
        if (oids.length == 0) {
            return null;
        }
        try {
            final z getNext = new z(target);
            for (int i = 0; i < oids.length; ++i) {
                getNext.a(oids[i]);
            }
            getNext.a(SnmpSession.timeouts);
            getNext.a();
            getNext.j();
            if (getNext.i()) {
                SnmpStats.failureCount++;
                return null;
            }
            else {
                if (!this.checkSource(target)) {
                    SnmpStats.wrongSourceCount++;
                    return null;
                }
                else {
                    final W[] varbinds;
                    if ((varbinds = getNext.e()) != null && varbinds.length > 0) {
                        SnmpStats.successCount++;
                        return decodeStrings(varbinds);
                    }
                    else {
                        SnmpStats.emptyResponseCount++;
                        return null;
                    }
                }
            }
        }
        catch (IOException e) {
            // Both I/O errors and G exceptions return null after being counted, the latter through
            // handleException.
            SnmpStats.ioErrorCount++;
            SnmpSession.logger.error("getNext 163 for {}", target.b(), e);
            return null;
        }
        catch (G ex) {
            this.handleException(ex, target);
            return null;
        }
    }
    
    /**
     * Same flow as getNextValues, but taking a list and logging the null or empty cases.
     */
    public final W[] getNextValuesList(final ArrayList oids) {
        final J target = this.context.b();
        return this.doGetNextValuesList(target, oids, true);
    }
    
    private W[] doGetNextValuesList(final J target, final ArrayList oids, final boolean ignored) {
        SnmpStats.requestCount++;
        if (target == null) {
            SnmpSession.logger.info("Tried to use null snmp context");
            return null;
        }
        if (oids == null) {
            SnmpSession.logger.info("Tried to use null OIDS");
            return null;
        }
        if (oids.size() == 0) {
            SnmpSession.logger.info("Tried to use null OIDS");
            return null;
        }
        try {
            final z getNext = new z(target);
            // Each element is cast to n; a ClassCastException is not caught here and reaches the
            // caller.
            for (final n oid : (ArrayList<n>) oids) {
                getNext.a(oid);
            }
            getNext.a(SnmpSession.timeouts);
            getNext.a();
            getNext.j();
            if (getNext.i()) {
                SnmpStats.failureCount++;
                return null;
            }
            else {
                if (!this.checkSource(target)) {
                    SnmpStats.wrongSourceCount++;
                    return null;
                }
                else {
                    final W[] varbinds;
                    if ((varbinds = getNext.e()) != null && varbinds.length > 0) {
                        SnmpStats.successCount++;
                        return decodeStrings(varbinds);
                    }
                    else {
                        SnmpStats.emptyResponseCount++;
                        return null;
                    }
                }
            }
        }
        catch (IOException e) {
            SnmpStats.ioErrorCount++;
            SnmpSession.logger.error("getNext 215 for {}", target.b(), e);
            return null;
        }
        catch (G ex) {
            this.handleException(ex, target);
            return null;
        }
    }
    
    /**
     * Does not update the retry average, but decodes string values.
     */
    public final W get(final n oid) {
        return this.doGet(this.context.b(), oid, false);
    }
    
    /**
     * The boolean argument is not read; unlike get, this call feeds the retry average.
     */
    public final W getValue(final n oid, final boolean ignored) {
        return this.doGet(this.context.b(), oid, true);
    }
    
    /**
     * Neither updates the retry average nor decodes, so the first binding comes back as received.
     */
    public final W getValueChecked(final n oid, final boolean ignored, final boolean ignoredToo) {
        return this.doGetValue(this.context.b(), oid, false, false);
    }
    
    private W doGet(final J target, final n oid, final boolean includeInStats) {
        return this.doGetValue(target, oid, includeInStats, true);
    }
    
    /**
     * Same request flow as doGetNextValues but for a single oid, returning only the first binding
     * of the reply.
     */
    private W doGetValue(final J target, final n oid, final boolean includeInStats, final boolean decode) {
        SnmpStats.requestCount++;
        if (target == null) {
            return null;
        }
        if (oid == null) {
            return null;
        }
        // The start time serves only to require a positive elapsed time before sampling retries.
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            final z getNext = new z(target);
            getNext.a(oid);
            getNext.a(SnmpSession.timeouts);
            getNext.a();
            getNext.j();
            if (getNext.i()) {
                SnmpStats.failureCount++;
                return null;
            }
            else if (!this.checkSource(target)) {
                SnmpStats.wrongSourceCount++;
                return null;
            }
            else {
                if (includeInStats) {
                    final long timeMillis = System.currentTimeMillis();
                    final long elapsed = timeMillis - currentTimeMillis;
                    // Only samples with getNext.n() above 0 are taken, so the average never moves
                    // toward zero. It is a 1/64-weighted moving average: from 1.0 with n() = 3 it
                    // becomes (63 + 3) / 64 = 1.03125, a 3.1% change, which exceeds 2% and is
                    // logged.
                    if (elapsed > 0L && getNext.n() > 0) {
                        final double previousRetries = SnmpSession.averageRetries;
                        SnmpSession.averageRetries = (SnmpSession.averageRetries * 63.0 + getNext.n()) / 64.0;
                        final double change = (SnmpSession.averageRetries - previousRetries) / previousRetries;
                        if (Math.abs(change) > 0.02) {
                            SnmpSession.logger.info("SR INFO: updated average retries to " + this.decimalFormat.format(SnmpSession.averageRetries));
                        }
                    }
                }
                final W[] varbinds;
                if ((varbinds = getNext.e()) != null && varbinds.length > 0) {
                    SnmpStats.successCount++;
                    if (decode) {
                        // decodeStrings rewrites the whole array, then the first element is
                        // returned.
                        return decodeStrings(varbinds)[0];
                    }
                    return varbinds[0];
                }
                else {
                    SnmpStats.emptyResponseCount++;
                    return null;
                }
            }
        }
        catch (IOException e) {
            SnmpStats.ioErrorCount++;
            SnmpSession.logger.error("getNext 302 for {}", target.b(), e);
            return null;
        }
        catch (G ex) {
            this.handleException(ex, target);
            return null;
        }
    }
    
    public final String getValueString(final long[] oid) {
        return this.getValueString(new n(oid));
    }
    
    /**
     * Returns null when there is no reply or when VarBind.startsWith(oid) is false for the
     * returned binding; otherwise it returns the value's string form.
     */
    public final String getValueString(final n oid) {
        final VarBind varBind = new VarBind(this.get(oid));
        if (varBind.getVarBindValue() == null) {
            return null;
        }
        if (varBind.startsWith(oid)) {
            return varBind.getStringValue();
        }
        return null;
    }
    
    /**
     * Collects bindings by calling get repeatedly, starting at oid and continuing from each
     * returned oid. The walk ends when get returns null, the same oid comes back twice in a row,
     * an enterprise rule matches, the time limit passes, or, unless leaving is set, the oid fails
     * currentOid.a(oid). The third parameter is not read, and a timeLimit of 0 or less means no
     * limit.
     */
    public final Queue walk(final n oid, final boolean leaving, final boolean ignored, final long timeLimit) {
        final LinkedList<W> list = new LinkedList<W>();
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            boolean done = false;
            // Seeded with "0" so the first reply is only rejected if its own oid is "0".
            n currentOid = new n("0");
            W w = this.get(oid);
            while (!done && w != null && !w.a().equals(currentOid)) {
                currentOid = w.a();
                // the walk stops inside these two enterprise subtrees
                final long enterprise;
                if ((enterprise = currentOid.b(6)) == 1347L && currentOid.b(7) > 46L && currentOid.b(8) > 1L) {
                    done = true;
                }
                else if (enterprise == 253L && currentOid.b(7) > 7L && currentOid.b(8) > 55L) {
                    done = true;
                }
                // The binding that crossed the limit is not added; a marker binding with oid
                // "99.99.99" is appended in its place.
                if (timeLimit > 0L && System.currentTimeMillis() - currentTimeMillis > timeLimit) {
                    done = true;
                    list.add(new W("99.99.99", new o("*** Read abandoned after exceeding time limit of " + timeLimit + " ms.")));
                }
                if (!leaving && !currentOid.a(oid)) {
                    done = true;
                }
                if (!done) {
                    list.add(w);
                    w = this.get(currentOid);
                }
            }
        }
        catch (Exception e) {
            SnmpSession.logger.warn("Error during walkMIB for {}", this.context.b() == null ? null : this.context.b().b(), e);
            // Failures end the walk with a marker binding at "0.0.0"; bindings gathered so far are
            // kept.
            list.add(new W("0.0.0", new o("*** Error occurred during read: " + e.toString())));
        }
        // The logged count includes any marker bindings.
        SnmpSession.logger.info("MIB Walk for device at {} took " + (System.currentTimeMillis() - currentTimeMillis) + " ms and returned {} OIDs", this.context.b() == null ? null : this.context.b().b(), list.size());
        return list;
    }
    
    /**
     * Reads the device's row by internal_id: column 1 equal to 3 builds a v3 context from columns
     * 2 to 7, 2 builds an L target with the row's community or the default, and any other value
     * builds a v1 context from column 2. A missing row gets a v1 context with the default
     * community. Returns false only on a query failure or a failure building the L target;
     * setV1Context and setV3Context log their own errors, so those paths still return true.
     */
    public final boolean loadDeviceContext(final int deviceId, final String target, final Statement stmt) {
        try {
            final ResultSet rs;
            if ((rs = stmt.executeQuery("SELECT snmp_level,community,v3_auth_scheme,v3_priv_scheme,v3_user,v3_auth_pass,v3_priv_pass FROM device_list WHERE internal_id = " + deviceId)).next()) {
                if (rs.getInt(1) == 3) {
                    final SnmpCredentials credentials = SnmpCredentials.fromStrings(rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
                    this.setV3Context(credentials, target);
                } else if (rs.getInt(1) == 2) {
                    final String deviceCommunity = rs.getString(2);
                    this.context.c();
                    try {
                        final L v2 = new L(target, this.port);
                        if (deviceCommunity != null && !deviceCommunity.isEmpty()) {
                            v2.a(deviceCommunity);
                        }
                        else {
                            v2.a(this.community);
                        }
                        this.context.a(v2);
                        this.context.a(2);
                    }
                    catch (Exception e) {
                        SnmpSession.logger.error("setV2", e);
                        return false;
                    }
                }
                else {
                    this.setV1Context(rs.getString(2), target);
                }
            }
            else {
                this.setV1Context(this.community, target);
            }
            return true;
        }
        catch (Exception e) {
            SnmpSession.logger.error("getContext for {}", deviceId, e);
            return false;
        }
    }
    
    private void setV1Context(final String community, final String target) {
        this.context.c();
        try {
            final I v1 = new I(target, this.port);
            if (community != null && !community.isEmpty()) {
                v1.a(community);
            }
            else {
                v1.a(this.community);
            }
            this.context.a(v1);
            this.context.a(1);
        }
        catch (Exception e) {
            SnmpSession.logger.error("setV1", e);
        }
    }
    
    private void setValue(final String value) {
        if ((this.context.a() != 1 && this.context.a() != 2) || this.context.b() == null) {
            throw new UnsupportedOperationException("SNMPv1/v2 context is not set");
        }
        ((I)this.context.b()).a(value);
    }
    
    /**
     * Fixes the algorithms to MD5 and DES whatever the device supports.
     */
    public final void setV3Credentials(final String authPass, final String privPass, final String username, final String contextName, final String ipAddress) {
        this.setV3Context(new SnmpCredentials(contextName, username, authPass, privPass, HashAlgorithm.MD5, PrivacyAlgorithm.DES), ipAddress);
    }
    
    /**
     * The target and the value 3 are stored before applyV3Auth, because that method rejects any
     * other context.
     */
    private void setV3Context(final SnmpCredentials credentials, final String target) {
        this.context.c();
        try {
            final M v3 = new M(target, this.port);
            this.context.a(v3);
            this.context.a(3);
            this.applyV3Auth(credentials);
        }
        catch (Exception e) {
            SnmpSession.logger.error("setV3", e);
        }
    }
    
    /**
     * Maps credentials onto the M target: SHA variants map to their own constant and any other
     * value, MD5 included, to MD5_AUTH; AES maps to AES128_PRIVACY and anything else to
     * DES_PRIVACY. A missing username or context becomes "", and each missing password sets its
     * matching flag to false instead of passing a value.
     */
    private void applyV3Auth(final SnmpCredentials c) {
        if (this.context.a() != 3 || this.context.b() == null) {
            throw new UnsupportedOperationException("SNMPv3 context is not set");
        }
        final M v3 = (M)this.context.b();
        switch (c.getAuthProtocol()) {
            case SHA1: {
                v3.a(H.SHA1_AUTH);
                break;
            }
            case SHA224: {
                v3.a(H.SHA224_AUTH);
                break;
            }
            case SHA256: {
                v3.a(H.SHA256_AUTH);
                break;
            }
            case SHA384: {
                v3.a(H.SHA384_AUTH);
                break;
            }
            case SHA512: {
                v3.a(H.SHA512_AUTH);
                break;
            }
            default: {
                v3.a(H.MD5_AUTH);
                break;
            }
        }
        if (c.getPrivProtocol() == PrivacyAlgorithm.AES) {
            v3.a(Q.AES128_PRIVACY);
        }
        else {
            v3.a(Q.DES_PRIVACY);
        }
        if (c.hasUsername()) {
            v3.a(c.getUsername());
        }
        else {
            v3.a("");
        }
        if (c.hasAuthPass()) {
            v3.b(c.getAuthPass());
            v3.a(true);
        }
        else {
            v3.a(false);
        }
        if (c.hasPrivPass()) {
            v3.c(c.getPrivPass());
            v3.b(true);
        }
        else {
            v3.b(false);
        }
        if (!c.hasContext()) {
            v3.d("");
        }
        else {
            v3.d(c.getContext());
        }
    }
    
    /**
     * Treats the target as changed when none is set, when its b() is null, or when its b() differs
     * from target. V1/V2 credentials on an unchanged value-1 context only swap the community;
     * otherwise they build a new value-1 context, so v2 credentials also end with context value 1
     * here. V3 credentials on an unchanged value-3 context are re-applied, and otherwise a new v3
     * context is built.
     */
    public final void setCredentials(final SnmpCredentials credentials, final String target) {
        boolean targetChanged = false;
        if (this.context.b() == null || this.context.b().b() == null) {
            targetChanged = true;
        }
        else if (!this.context.b().b().equals(target)) {
            targetChanged = true;
        }
        if (credentials.isV1V2()) {
            if (this.context.a() == 1 && !targetChanged) {
                this.setValue(credentials.getCommunity());
            }
            else {
                this.setV1Context(credentials.getCommunity(), target);
            }
        }
        else if (this.context.a() == 3 && !targetChanged) {
            this.applyV3Auth(credentials);
        }
        else {
            this.setV3Context(credentials, target);
        }
    }
    
    /**
     * Returns the 1, 2 or 3 stored by the last context setup.
     */
    public final int getVersion() {
        return this.context.a();
    }
    
    /**
     * Throws unless a value-3 context with a target is set; handleException calls it only in that
     * state.
     */
    public final boolean isAuthenticated() {
        if (this.context.a() != 3 || this.context.b() == null) {
            throw new UnsupportedOperationException("SNMPv3 context is not set");
        }
        final M target = (M)this.context.b();
        return target.r().a();
    }
    
    /**
     * Rewrites the array in place and returns it: each value whose g() is 4 is replaced by an o
     * holding Alert.normalizeMac of its text, keeping the oid; all other values stay as they are.
     */
    private static W[] decodeStrings(final W[] varbinds) {
        for (int i = 0; i < varbinds.length; ++i) {
            final W w = varbinds[i];
            final m value;
            if ((value = w.b()).g() == 4) {
                final String decoded = Alert.normalizeMac(((o)value).toString());
                final n oid = w.a();
                varbinds[i] = new W(oid, new o(decoded));
            }
        }
        return varbinds;
    }
    
    /**
     * Clears the context and closes the log connection if logError ever opened one.
     */
    public final void reset() {
        this.context.c();
        if (this.srLog != null) {
            this.srLog.closeConnection();
        }
    }
    
    /**
     * Persists the average before resetting; the reset also runs when sr is null.
     */
    public final void saveSettings(final LicenceManager sr) {
        if (null != sr) {
            sr.setWebinfParam("average_retries", this.decimalFormat.format(SnmpSession.averageRetries));
        }
        this.reset();
    }
    
    /**
     * Compares target.c() with target.b(), returning false when c() is null. For addresses
     * containing ':', any text from the last '%' onward is dropped, so "fe80::1%eth0" matches
     * "fe80::1"; a '%' at position 0 is kept. The mismatch warning appears only when m.a_3 exceeds
     * 2.
     */
    private boolean checkSource(final J target) {
        if (!this.checkSourceAddress) {
            return true;
        }
        String hostAddressSent;
        if ((hostAddressSent = target.c()) == null) {
            return false;
        }
        String hostAddressExpected = target.b();
        // IPv6 addresses: compare without the scope id
        if (hostAddressSent.contains(":") || hostAddressExpected.contains(":")) {
            int scopePos = hostAddressSent.lastIndexOf(37);
            if (scopePos > 0) {
                hostAddressSent = hostAddressSent.substring(0, scopePos);
            }
            scopePos = hostAddressExpected.lastIndexOf(37);
            if (scopePos > 0) {
                hostAddressExpected = hostAddressExpected.substring(0, scopePos);
            }
        }
        final boolean matches = hostAddressSent.equals(hostAddressExpected);
        if (!matches && m.a_3 > 2) {
            SnmpSession.logger.warn("SNMP sent to " + hostAddressExpected + " but received from " + hostAddressSent);
        }
        return matches;
    }
    
    public final J getTarget() {
        return this.context.b();
    }
    
    /**
     * Null or blank input, or input made only of commas, yields null. At most six comma-separated
     * values are kept, negatives become 0, and an unparsable token at index i becomes 500 * 2^i.
     * For example, "1000,x,-5" gives {1000, 1000, 0}, and trailing empty tokens are dropped by
     * split.
     */
    public static int[] parseTimeouts(final String timeoutString) {
        int[] result = null;
        if (timeoutString != null && timeoutString.trim().length() > 0) {
            String[] tokens;
            if ((tokens = timeoutString.split("[,]")).length > 0) {
                if (tokens.length <= 6) {
                    result = new int[tokens.length];
                }
                else {
                    result = new int[6];
                }
                for (int i = 0; i < result.length; ++i) {
                    try {
                        result[i] = Integer.parseInt(tokens[i].trim());
                        if (result[i] < 0) {
                            result[i] = 0;
                        }
                    }
                    catch (Exception ex) {
                        result[i] = 500 * (1 << i);
                    }
                }
            }
        }
        return result;
    }
}
