// Stand-in for the server API's World, for building and running the plugin without a server;
// the real server replaces it.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public class World {
    private final String name;
    private final Map<String, String> gameRules = new HashMap<>();
    private long fullTime;

    World(String name) {
        this.name = name;
        gameRules.put("doDaylightCycle", "true");
    }

    public String getName() {
        return name;
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long time) {
        fullTime = time;
    }

    public boolean setGameRuleValue(String rule, String value) {
        gameRules.put(rule, value);
        return true;
    }

    // The game's own clock: one tick of time per server tick while doDaylightCycle is on.
    void tick() {
        if ("true".equals(gameRules.get("doDaylightCycle"))) {
            fullTime++;
        }
    }
}
