package net.nordarel.agent.polling_config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a client needs to know of a polling configuration: its name, type and version, without
 * its secrets.
 */
public class PollingConfigStub {
    private String name;
    private String type;
    private int version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("type", type);
        map.put("version", version);
        return map;
    }
}
