package net.nordarel.agent.snmp.collector;

import net.nordarel.agent.common.Constants;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * Builds the snmp4j target for one device from a polling configuration. Version 1 and 2c
 * configurations get a community target, version 3 gets a user target. For version 3 it also
 * registers a USM user on the given Snmp instance. Retries and timeout start from the Constants
 * defaults, and callers may override them later through SnmpCollector.
 */
public class SnmpTargetFactory {
    private static final Logger log = LoggerFactory.getLogger(SnmpTargetFactory.class.getName());

    @Nullable
    public static Target make(Snmp snmp, String targetAddress, PollingConfiguration config) {
        Target target = null;

        // The protocol check ignores case, so "SNMP" passes; any other protocol yields a null
        // target, which SnmpCollector treats as not pollable.
        if (!config.getProtocol().toLowerCase().equals("snmp")) {
            log.error(Utils.logPrefix(targetAddress, "Can not create SNMP target object: polling configuration uses unknown protocol '" + config.getProtocol() + "'"));
            return null;
        }

        String hostSpec = "udp:"+targetAddress+"/161";
        Address address = GenericAddress.parse(hostSpec);

        if (Utils.getDebugLevel() > 3)
            log.info(Utils.logPrefix(targetAddress, "  setting target address: " + address));

        if (config.getVersion() < 3) {
            CommunityTarget ct = new CommunityTarget();
            ct.setAddress(address);
            ct.setRetries(Constants.snmpRetries);
            ct.setTimeout(Constants.snmpTimeoutMSec);
            // Exactly 1 selects v1; every other version below 3, including 0 and 2, selects v2c.
            if(config.getVersion() == 1) {
                ct.setVersion(SnmpConstants.version1);
            } else {
                ct.setVersion(SnmpConstants.version2c);
            }
            ct.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
            target = ct;
        } else {
            final UserTarget ut = new UserTarget();
            ut.setAddress(address);
            ut.setRetries(Constants.snmpRetries);
            ut.setTimeout(Constants.snmpTimeoutMSec);

            ut.setSecurityName(new OctetString(config.getUser()));
            ut.setVersion(SnmpConstants.version3);
            ut.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);

            // Matching ignores case; a level that matches none of the three cases leaves the user
            // target's own default security level.
            switch(config.getSecLevel().toLowerCase()) {
                case "noauthnopriv":
                    ut.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
                    break;
                case "authnopriv":
                    ut.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
                    break;
                case "authpriv":
                    ut.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                    break;
            }

            // The USM user is registered only when an Snmp instance is given; without one, only
            // the target is built.
            if(snmp != null) {
                String auth = config.getAuth();
                OID authOid = null;
                // The auth names are matched ignoring case, so "MD5" and "Sha" select their
                // protocols.
                if (auth.toLowerCase().equals("md5")) {
                    authOid = AuthMD5.ID;
                }
                if (auth.toLowerCase().equals("sha")) {
                    authOid = AuthSHA.ID;
                }

                // The same password is used as both the authentication and the DES privacy
                // passphrase, and the user is registered under the configured user name.
                UsmUser user = new UsmUser(new OctetString(config.getUser()), authOid,
                                           new OctetString(config.getPassword()), PrivDES.ID, new OctetString(config.getPassword()));
                snmp.getUSM().addUser(new OctetString(config.getUser()), user);
            }

            target = ut;
        }
        return target;
    }
}
