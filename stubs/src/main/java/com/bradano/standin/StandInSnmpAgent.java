/*
 * The SNMP side of the stand-in printer (see StandInPrinter): an SNMP4J command responder on a
 * UDP port answering GET, GETNEXT and GETBULK from the printer's sorted OID map, for v1 and v2c by
 * community and for v3 with one USM user.
 */
package com.bradano.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Answers SNMP requests from the printer's data. */
final class StandInSnmpAgent implements CommandResponder {

    private static final Logger LOG = LoggerFactory.getLogger(StandInSnmpAgent.class);

    private final StandInPrinter printer;
    private final Snmp snmp;
    private final int v3Level;

    StandInSnmpAgent(final StandInPrinter printer, final String bindAddress, final int port) throws IOException {
        this.printer = printer;
        final SecurityProtocols protocols = SecurityProtocols.getInstance();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        protocols.addAuthenticationProtocol(new AuthHMAC128SHA224());
        protocols.addAuthenticationProtocol(new AuthHMAC192SHA256());
        protocols.addAuthenticationProtocol(new AuthHMAC256SHA384());
        protocols.addAuthenticationProtocol(new AuthHMAC384SHA512());
        protocols.addPrivacyProtocol(new PrivDES());
        protocols.addPrivacyProtocol(new PrivAES128());
        final OctetString engineId = new OctetString(MPv3.createLocalEngineID(new OctetString("standin-" + bindAddress + ":" + port)));
        final USM usm = new USM(protocols, engineId, 1);
        int level = SecurityLevel.NOAUTH_NOPRIV;
        if (printer.v3User != null) {
            final String[] u = printer.v3User;
            final OID auth = authProtocol(u[1]);
            final OID priv = auth == null ? null : privProtocol(u[3]);
            level = auth == null ? SecurityLevel.NOAUTH_NOPRIV : priv == null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV;
            final OctetString name = new OctetString(u[0]);
            usm.addUser(new UsmUser(name, auth, auth == null ? null : new OctetString(u[2]), priv,
                    priv == null ? null : new OctetString(u[4])), engineId);
        }
        v3Level = level;
        final MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(bindAddress), port)));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    void close() {
        try {
            snmp.close();
        } catch (IOException e) {
            LOG.warn("Closing the stand-in SNMP port", e);
        }
    }

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(final CommandResponderEvent<A> event) {
        final PDU request = event.getPDU();
        if (request == null) {
            return;
        }
        final boolean v3 = event.getSecurityModel() == SecurityModel.SECURITY_MODEL_USM;
        final String securityName = new String(event.getSecurityName());
        if (v3) {
            if (printer.v3User == null || !printer.v3User[0].equals(securityName)) {
                return;
            }
        } else if (!printer.community.equals(securityName)) {
            return;
        }
        event.setProcessed(true);
        final boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
        final PDU response = request instanceof ScopedPDU ? new ScopedPDU((ScopedPDU) request) : new PDU(request);
        response.setType(PDU.RESPONSE);
        response.clear();
        response.setRequestID(request.getRequestID());
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        if (v3 && event.getSecurityLevel() < v3Level) {
            error(request, response, PDU.authorizationError, 0);
        } else {
            switch (request.getType()) {
                case PDU.GET:
                case PDU.GETNEXT:
                    answer(request, response, request.getType() == PDU.GETNEXT, v1);
                    break;
                case PDU.GETBULK:
                    answerBulk(request, response);
                    break;
                default:
                    error(request, response, v1 ? PDU.readOnly : PDU.notWritable, 1);
                    break;
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            LOG.warn("Stand-in printer could not answer {}", event.getPeerAddress(), e);
        }
    }

    private void answer(final PDU request, final PDU response, final boolean next, final boolean v1) {
        for (int i = 0; i < request.size(); i++) {
            final OID oid = request.get(i).getOid();
            final Map.Entry<OID, Variable> entry = next ? nextEntry(oid, v1) : exactEntry(oid);
            if (entry != null) {
                response.add(new VariableBinding(entry.getKey(), entry.getValue()));
            } else if (v1) {
                error(request, response, PDU.noSuchName, i + 1);
                return;
            } else {
                response.add(new VariableBinding(oid, next ? Null.endOfMibView : Null.noSuchObject));
            }
        }
    }

    /** Makes the response an error response carrying the request's varbinds. */
    private static void error(final PDU request, final PDU response, final int status, final int index) {
        response.clear();
        response.setRequestID(request.getRequestID());
        response.setErrorStatus(status);
        response.setErrorIndex(index);
        response.addAll(request.getVariableBindings());
    }

    private void answerBulk(final PDU request, final PDU response) {
        final int nonRepeaters = Math.max(0, Math.min(request.getNonRepeaters(), request.size()));
        final int maxRepetitions = Math.max(0, request.getMaxRepetitions());
        for (int i = 0; i < nonRepeaters; i++) {
            response.add(nextBinding(request.get(i).getOid()));
        }
        final OID[] current = new OID[request.size() - nonRepeaters];
        for (int i = 0; i < current.length; i++) {
            current[i] = request.get(nonRepeaters + i).getOid();
        }
        for (int r = 0; r < maxRepetitions && current.length > 0; r++) {
            boolean all = true;
            for (int i = 0; i < current.length; i++) {
                final VariableBinding vb = nextBinding(current[i]);
                response.add(vb);
                current[i] = vb.getOid();
                all &= vb.isException();
            }
            if (all || response.size() >= 200) {
                break;
            }
        }
    }

    private VariableBinding nextBinding(final OID oid) {
        final Map.Entry<OID, Variable> entry = nextEntry(oid, false);
        return entry == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(entry.getKey(), entry.getValue());
    }

    private Map.Entry<OID, Variable> exactEntry(final OID oid) {
        final Variable value = printer.mib.get(oid);
        return value == null ? null : Map.entry(oid, value);
    }

    /** @return the first entry after oid; v1 skips Counter64 values, which it cannot carry */
    private Map.Entry<OID, Variable> nextEntry(final OID oid, final boolean v1) {
        Map.Entry<OID, Variable> entry = printer.mib.higherEntry(oid);
        while (v1 && entry != null && entry.getValue().getSyntax() == SMIConstants.SYNTAX_COUNTER64) {
            entry = printer.mib.higherEntry(entry.getKey());
        }
        return entry;
    }

    private static OID authProtocol(final String name) {
        switch (name.toUpperCase()) {
            case "MD5":
                return AuthMD5.ID;
            case "SHA":
                return AuthSHA.ID;
            case "SHA224":
                return AuthHMAC128SHA224.ID;
            case "SHA256":
                return AuthHMAC192SHA256.ID;
            case "SHA384":
                return AuthHMAC256SHA384.ID;
            case "SHA512":
                return AuthHMAC384SHA512.ID;
            default:
                return null;
        }
    }

    private static OID privProtocol(final String name) {
        switch (name.toUpperCase()) {
            case "DES":
                return PrivDES.ID;
            case "AES128":
                return PrivAES128.ID;
            default:
                return null;
        }
    }
}
