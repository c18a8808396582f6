/*
 * Checks how SnmpTargetFactory.make maps a PollingConfiguration to a snmp4j target. Version 3
 * gives a UserTarget whose security level follows secLevel. It also adds a user to the USM behind
 * the given Snmp, with the auth protocol from auth and the password as both passphrases. Versions
 * 1 and 2 give CommunityTarget instances. A non-snmp protocol gives null, and every address gets
 * port 161.
 */
package net.nordarel.agent.snmp.collector;

import net.nordarel.agent.polling_config.PollingConfiguration;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Building targets sends nothing: the Snmp here has no transport at all. */
class SnmpTargetFactoryTest {

    /**
     * Name and password are derived from the user, so each user's passphrase is distinct, for
     * example "secret-alice" for alice.
     */
    private static PollingConfiguration config(String protocol, int version, String secLevel, String auth, String user) {
        PollingConfiguration pc = new PollingConfiguration();
        pc.setName("pc-" + user);
        pc.setProtocol(protocol);
        pc.setVersion(version);
        pc.setSecLevel(secLevel);
        pc.setAuth(auth);
        pc.setUser(user);
        pc.setPassword("secret-" + user);
        return pc;
    }

    @Test
    void v3ConfigGivesUserTargetAndAddsTheUserToTheUsm() {
        // The USM is reachable only through the MPv3 model on this Snmp's dispatcher, yet make
        // receives just the Snmp; the assertions then read users straight from this USM.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        Snmp snmp = new Snmp(dispatcher);

        // Uppercase "SNMP" and mixed-case "authPriv" are accepted.
        Target t = SnmpTargetFactory.make(snmp, "198.51.100.10", config("SNMP", 3, "authPriv", "MD5", "alice"));
        UserTarget ut = assertInstanceOf(UserTarget.class, t);
        assertEquals(SnmpConstants.version3, ut.getVersion());
        assertEquals(SecurityModel.SECURITY_MODEL_USM, ut.getSecurityModel());
        assertEquals(SecurityLevel.AUTH_PRIV, ut.getSecurityLevel());
        assertEquals(new OctetString("alice"), ut.getSecurityName());
        // The bare address string gets "/161" appended as the UDP port.
        assertEquals(new UdpAddress("198.51.100.10/161"), ut.getAddress());
        UsmUser alice = usm.getUserTable().getUser(new OctetString("alice")).getUsmUser();
        assertEquals(AuthMD5.ID, alice.getAuthenticationProtocol());
        assertEquals(new OctetString("secret-alice"), alice.getAuthenticationPassphrase());
        // This authPriv configuration gives DES privacy, and the same password is used for
        // authentication and privacy.
        assertEquals(PrivDES.ID, alice.getPrivacyProtocol());
        assertEquals(new OctetString("secret-alice"), alice.getPrivacyPassphrase());

        // Lowercase protocol, uppercase level and lowercase "sha" are accepted too, and a second
        // user is added to the same USM next to alice.
        UserTarget bob = (UserTarget) SnmpTargetFactory.make(snmp, "198.51.100.11", config("snmp", 3, "AUTHNOPRIV", "sha", "bob"));
        assertEquals(SecurityLevel.AUTH_NOPRIV, bob.getSecurityLevel());
        assertEquals(AuthSHA.ID, usm.getUserTable().getUser(new OctetString("bob")).getUsmUser().getAuthenticationProtocol());
    }

    @Test
    void v1AndV2cGiveCommunityTargetsAndOtherProtocolsNone() {
        // A null Snmp is enough here, because community targets need no USM; version 2 becomes
        // version2c.
        CommunityTarget v2c = assertInstanceOf(CommunityTarget.class,
                SnmpTargetFactory.make(null, "198.51.100.10", config("snmp", 2, "", "", "")));
        assertEquals(SnmpConstants.version2c, v2c.getVersion());
        assertEquals(new UdpAddress("198.51.100.10/161"), v2c.getAddress());
        assertEquals(SnmpConstants.version1,
                SnmpTargetFactory.make(null, "198.51.100.10", config("snmp", 1, "", "", "")).getVersion());

        // A protocol other than snmp gives null, even when a version is set.
        assertNull(SnmpTargetFactory.make(null, "198.51.100.10", config("icmp", 2, "", "", "")));
    }
}
