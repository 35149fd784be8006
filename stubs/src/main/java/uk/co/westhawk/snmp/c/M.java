/*
 * Stand-in for the obfuscated class M (SNMPv3 context) of the westhawk SNMP stack, which no
 * registry serves. Uses the SNMP4J USM: engine ID discovery, then a UserTarget for the user.
 */
package uk.co.westhawk.snmp.c;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/** SNMPv3 context: user, authentication and privacy settings, context name. */
public class M extends K {

    /** Users as last given to the USM, by agent address and user name. */
    private static final Map<String, String> USERS = new ConcurrentHashMap<String, String>();
    /** One exchange at a time per agent address and user, as the USM holds one key set for each. */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<String, Object>();

    private final E engine = new E();
    private volatile H authProtocol = H.MD5_AUTH;
    private volatile Q privProtocol = Q.DES_PRIVACY;
    private volatile String user = "";
    private volatile String authPassword = "";
    private volatile String privPassword = "";
    private volatile String contextName = "";
    private volatile boolean useAuth;
    private volatile boolean usePriv;

    /** Engine discovery state. */
    public static final class E {
        private volatile boolean discovered;

        /** @return true once the agent's engine ID is known */
        public boolean a() {
            return discovered;
        }
    }

    public M(final String host, final int port) {
        super(host, port);
    }

    @Override
    public int a() {
        return 3;
    }

    public void a(final H protocol) {
        authProtocol = protocol;
    }

    public void a(final Q protocol) {
        privProtocol = protocol;
    }

    /** Sets the user name. */
    public void a(final String userName) {
        user = userName;
    }

    /** Sets the authentication password. */
    public void b(final String password) {
        authPassword = password;
    }

    /** Sets the privacy password. */
    public void c(final String password) {
        privPassword = password;
    }

    /** Sets the context name. */
    public void d(final String name) {
        contextName = name;
    }

    /** Sets whether messages are authenticated. */
    public void a(final boolean auth) {
        useAuth = auth;
    }

    /** Sets whether messages are encrypted (needs authentication). */
    public void b(final boolean priv) {
        usePriv = priv;
    }

    /** @return the engine discovery state */
    public E r() {
        return engine;
    }

    @Override
    PDU newPdu() {
        final ScopedPDU pdu = new ScopedPDU();
        pdu.setContextName(new OctetString(contextName));
        return pdu;
    }

    @Override
    Object exchangeLock(final UdpAddress address) {
        return LOCKS.computeIfAbsent(address + "/" + user, key -> new Object());
    }

    @Override
    Target<UdpAddress> target(final Snmp snmp, final UdpAddress address, final int[] timeouts) throws IOException, G {
        final MPv3 mpv3 = (MPv3) snmp.getMessageDispatcher().getMessageProcessingModel(MPv3.ID);
        OctetString engineId = mpv3.getEngineID(address);
        for (int i = 0; engineId == null && i < timeouts.length; i++) {
            final byte[] id = snmp.discoverAuthoritativeEngineID(address, timeouts[i]);
            if (id != null && id.length > 0) {
                engineId = new OctetString(id);
                mpv3.addEngineID(address, engineId);
            }
        }
        if (engineId == null) {
            engine.discovered = false;
            throw new G("No engine ID from " + b() + ": Perform discovery failed");
        }
        engine.discovered = true;

        final boolean auth = useAuth;
        final boolean priv = auth && usePriv;
        final OID authId = auth ? authOid(authProtocol) : null;
        final OID privId = priv ? privOid(privProtocol) : null;
        final String key = address + "/" + user;
        final String settings = engineId.toHexString() + "/" + authId + "/" + (auth ? authPassword : "") + "/" + privId + "/"
                + (priv ? privPassword : "");
        if (!settings.equals(USERS.get(key))) {
            final OctetString userName = new OctetString(user);
            try {
                K.usm().addUser(new UsmUser(userName, authId, auth ? new OctetString(authPassword) : null, privId,
                        priv ? new OctetString(privPassword) : null), engineId);
            } catch (RuntimeException e) {
                USERS.remove(key);
                throw new G("Bad v3 settings for " + b() + ": " + e.getMessage());
            }
            USERS.put(key, settings);
        }
        final int level = priv ? SecurityLevel.AUTH_PRIV : auth ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV;
        return new UserTarget<UdpAddress>(address, new OctetString(user), engineId.getValue(), level);
    }

    @Override
    void forgetEngine(final Snmp snmp, final UdpAddress address) {
        ((MPv3) snmp.getMessageDispatcher().getMessageProcessingModel(MPv3.ID)).removeEngineID(address);
        USERS.remove(address + "/" + user);
        engine.discovered = false;
    }

    private static OID authOid(final H protocol) {
        switch (protocol) {
            case SHA1_AUTH:
                return AuthSHA.ID;
            case SHA224_AUTH:
                return AuthHMAC128SHA224.ID;
            case SHA256_AUTH:
                return AuthHMAC192SHA256.ID;
            case SHA384_AUTH:
                return AuthHMAC256SHA384.ID;
            case SHA512_AUTH:
                return AuthHMAC384SHA512.ID;
            default:
                return AuthMD5.ID;
        }
    }

    private static OID privOid(final Q protocol) {
        return protocol == Q.AES128_PRIVACY ? PrivAES128.ID : PrivDES.ID;
    }
}
