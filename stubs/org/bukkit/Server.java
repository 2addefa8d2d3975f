// Stand-in for the server API's Server and for the host that loads a plugin, for building and
// running the plugin without a server; the real server replaces it.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final List<World> worlds = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(String... worldNames) {
        for (String name : worldNames) {
            worlds.add(new World(name));
        }
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // Reads plugin.yml from the classpath, creates its main class with the data folder
    // <pluginsFolder>/<name>/ and enables it.
    public JavaPlugin load(File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), name);
        plugin.onEnable();
        return plugin;
    }

    // One server tick: the worlds' own clocks, then the tasks that are due.
    public void tick() {
        for (World world : worlds) {
            world.tick();
        }
        scheduler.tick();
    }

    // Starts a server with one world per argument ("world" when none), 20 ticks a second.
    public static void main(String[] args) throws Exception {
        Server server = new Server(args.length > 0 ? args : new String[] {"world"});
        JavaPlugin plugin = server.load(new File("plugins"));
        Runtime.getRuntime().addShutdownHook(new Thread(plugin::onDisable));
        while (true) {
            server.tick();
            Thread.sleep(50);
        }
    }
}
