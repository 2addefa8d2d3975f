/*
 * Runs as the plugin's entry point: on enable it wraps each loaded world in a WorldCalculation,
 * writes per-world defaults into the plugin config and applies them, then decides each world's
 * mode. Enabled worlds get the vanilla daylight cycle turned off and a TickListener run on the
 * main thread every ticks_to_update ticks, which drives their time from the real clock. Other
 * worlds get the cycle turned back on. loadConfig iterates the shared world list, so the list must
 * exist before it runs.
 */
package com.melneza.bukkit.realtimerotation;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class RealTimeRotation extends JavaPlugin {

    /**
     * One entry per world loaded when the plugin enables, shared by onEnable and loadConfig.
     */
    private List<WorldCalculation> worldCalculationList;

    @Override
    public void onEnable() {
        Server server = getServer();
        List<World> worldList = server.getWorlds();

        worldCalculationList = new ArrayList<WorldCalculation>();

        for(World world : worldList) {
            worldCalculationList.add(new WorldCalculation(world, this));
        }

        // Must come after the list is built, and before scheduling, because it sets the tick ratio
        // each scheduled task reads.
        FileConfiguration configuration = loadConfig();

        BukkitScheduler scheduler = getServer().getScheduler();
        for(WorldCalculation world : worldCalculationList) {
            // The enabled key has just been defaulted to false for each world, so a world stays
            // off unless the file says true.
            if (configuration.getBoolean("config.worlds." + world.getWorld().getName() + ".enabled")) {
                world.getWorld().setGameRuleValue("doDaylightCycle", "false");
                // config.debug gets no default, so it reads false unless added to the file by
                // hand.
                if (configuration.getBoolean("config.debug")) {
                    world.enableDebug();
                }
                getLogger().info(world.getWorld().getName());
                // First run has no delay, then repeats every tickRatio server ticks; the default
                // 40 is about two seconds at 20 ticks per second.
                scheduler.scheduleSyncRepeatingTask(this, new TickListener(world), 0L, world.getTickRatio());
            } else {
                // Set explicitly so a world switched off in the config runs the vanilla cycle even
                // if an earlier enable froze it.
                world.getWorld().setGameRuleValue("doDaylightCycle", "true");
            }
        }
    }

    @Override
    public void onDisable() {
    }

    private FileConfiguration loadConfig() {
        getLogger().info("loading configuration.");

        FileConfiguration config = super.getConfig();

        getLogger().info("updating configuration if required...");
        // With copyDefaults on, the saveConfig below writes every missing default key into the
        // file, giving each world a full section to edit.
        config.options().copyDefaults(true);

        for(WorldCalculation world : worldCalculationList) {
            String worldName = world.getWorld().getName();
            config.addDefault("config.worlds." + worldName + ".enabled", false);
            config.addDefault("config.worlds." + worldName + ".time.modifier", 1);
            config.addDefault("config.worlds." + worldName + ".time.ticks_to_update", 40);
            config.addDefault("config.worlds." + worldName + ".time.zone", "server");
            config.addDefault("config.worlds." + worldName + ".dynamic.enabled", false);
            config.addDefault("config.worlds." + worldName + ".dynamic.coordinates.lat", 0.0);
            config.addDefault("config.worlds." + worldName + ".dynamic.coordinates.lon", 0.0);
            // The default sunrise and sunset parse to 6000 and 18000 ticks.
            config.addDefault("config.worlds." + worldName + ".static.sunrise", "06:00:00");
            config.addDefault("config.worlds." + worldName + ".static.sunset", "18:00:00");
        }

        saveConfig();

        for (WorldCalculation world : worldCalculationList) {
            String name = world.getWorld().getName();

            // Values are read back from the merged config, so entries already in the file win over
            // the defaults just added.
            world.setModifier(config.getLong("config.worlds." + name + ".time.modifier"));
            world.setTickRatio(config.getLong("config.worlds." + name + ".time.ticks_to_update"));
            // Dynamic mode ignores the static times and computes sunrise and sunset from the
            // coordinates; both modes use time.zone.
            if (config.getBoolean("config.worlds." + name + ".dynamic.enabled")) {
                world.setConfiguration(config.getDouble("config.worlds." + name + ".dynamic.coordinates.lat"), config.getDouble("config.worlds." + name + ".dynamic.coordinates.lon"), config.getString("config.worlds." + name + ".time.zone"));
            } else {
                world.setConfiguration(config.getString("config.worlds." + name + ".static.sunrise"), config.getString("config.worlds." + name + ".static.sunset"), config.getString("config.worlds." + name + ".time.zone"));
            }
        }

        // Returns the same config object edited above, for the enable loop to read.
        return super.getConfig();
    }
}
