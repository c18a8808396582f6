/*
 * Holds the SNMP settings of one named polling configuration in a mutable serializable bean. The
 * defaults are empty strings, version 2, legacy off and polling on. PollingConfigurationManager
 * fills it from config, where both the community and the password keys land in the password field,
 * and toString masks that field.
 */
package net.nordarel.agent.polling_config;

import java.io.Serializable;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class PollingConfiguration implements Serializable {
    /**
     * Marked transient, so the logger is left out of the serialized form; the copy constructor
     * shares the other instance's logger.
     */
    private final transient Logger log;

    private String protocol = "";
    private String name = "";
    /**
     * Defaults to 2, which makeFromConfig keeps when the config has no version key and which
     * validate leaves unchecked.
     */
    private int version = 2;

    private String secLevel = "";
    private String auth = ""; // "MD5"...
    private String user = "";
    private String password = "";
    private String context = "";

    private boolean legacy = false;
    private boolean enablePolling = true; // disable polling for agent with selected polling configuration

    public PollingConfiguration() {
        this.log = LoggerFactory.getLogger(this.getClass().getName());
    }

    /**
     * Copies each field one by one; the strings are immutable, so changing the copy does not
     * affect the original.
     */
    public PollingConfiguration(PollingConfiguration other) {
        this.log = other.log;
        this.protocol = other.protocol;
        this.name = other.name;
        this.version = other.version;
        this.secLevel = other.secLevel;
        this.auth = other.auth;
        this.user = other.user;
        this.password = other.password;
        this.context = other.context;
        this.legacy = other.legacy;
        this.enablePolling = other.enablePolling;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getSecLevel() {
        return secLevel;
    }

    public void setSecLevel(String secLevel) {
        this.secLevel = secLevel;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    public boolean isEnablePolling() {
        return enablePolling;
    }

    public void setEnablePolling(boolean enablePolling) {
        this.enablePolling = enablePolling;
    }

    @Override
    public String toString() {
        // Shows the password as XXXXXX when it is non-empty and as '' when it is empty, so a
        // configuration with community public prints pwd=XXXXXX; the user field is not printed.
        return "PollingConfiguration{" +
                "n='" + name + '\'' +
                ", p=" + protocol +
                ", v=" + version +
                ", c='" + context + '\'' +
                ", a=" + auth +
                ", s=" + secLevel +
                ", pwd=" + (!password.isEmpty() ? "XXXXXX" : "''") +
                ", legacy=" + legacy +
                ", enablePolling=" + enablePolling +
                '}';
    }
}
