/*
 * Runs the plugin end to end against the stub server: each test writes a config.yml into a
 * temporary plugins folder, builds a Server with the named worlds, loads the plugin through
 * plugin.yml and runs one tick, then reads each world's full time or the written file. A filter on
 * the logger named RealTimeRotation records every message into a list, and tests search that list
 * by prefix. Times are checked against the game's day phase (22675 through the 24000 wrap to
 * 13375, 14700 ticks) and night phase (13375 to 22675, 9300 ticks), mostly within 15 ticks.
 */
package com.melneza.bukkit.realtimerotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RealTimeRotationTest {
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");
    // A world's section as the first start writes it, after the world's name.
    private static final String DEFAULTS = ":\n      enabled: false\n      time:\n        modifier: 1\n        ticks_to_update: 40\n        zone: server\n"
            + "      dynamic:\n        enabled: false\n        coordinates:\n          lat: 0.0\n          lon: 0.0\n"
            + "      static:\n        sunrise: 06:00:00\n        sunset: '18:00:00'\n";
    // A zone other than the server's, and a place in it.
    private static final boolean TOKYO_SERVER = TimeZone.getDefault().getRawOffset() == 9 * 3600000;
    /**
     * The zone always differs from the server's default: when the default's raw offset is +9 hours
     * (32400000 ms), New York replaces Tokyo.
     */
    private static final String ZONE = TOKYO_SERVER ? "America/New_York" : "Asia/Tokyo";
    private static final String PLACE = TOKYO_SERVER ? "{lat: 40.7, lon: -74.0}" : "{lat: 35.7, lon: 139.7}";
    // Halfway through the game's day phase, which starts at 22675 and lasts 14700 ticks.
    private static final long MIDDAY = (22675 + 14700 / 2) % 24000;

    @Rule
    public TemporaryFolder plugins = new TemporaryFolder();
    private final Logger logger = Logger.getLogger("RealTimeRotation");
    private final List<String> log = new ArrayList<>();

    @Before
    public void listen() {
        // ArrayList.add always returns true, so the filter lets every record through while it
        // records it.
        logger.setFilter(record -> log.add(record.getMessage()));
    }

    @After
    public void stopListening() {
        // Loggers are shared by name across the JVM, so the filter must not outlive the test.
        logger.setFilter(null);
    }

    private File configFile() {
        return new File(plugins.getRoot(), "RealTimeRotation/config.yml");
    }

    // Writes config.yml when one is given, loads the plugin as the server does and runs one tick.
    private Server start(String config, String... worlds) throws Exception {
        // With null no file is written, which sends the plugin down its first-start path.
        if (config != null) {
            configFile().getParentFile().mkdirs();
            Files.write(configFile().toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        Server server = new Server(worlds);
        server.load(plugins.getRoot());
        server.tick();
        return server;
    }

    private static String config(boolean debug, String... worlds) {
        return "config:\n  debug: " + debug + "\n  worlds:\n" + String.join("", worlds);
    }

    // An enabled world's section, one line a setting.
    private static String world(String name, String... settings) {
        StringBuilder yaml = new StringBuilder("    " + name + ":\n      enabled: true\n");
        for (String setting : settings) {
            yaml.append("      ").append(setting).append('\n');
        }
        return yaml.toString();
    }

    // Static sunrise and sunset, each some hours from the given clock time.
    private static String span(LocalTime clock, int sunriseHours, int sunsetHours) {
        // The times are quoted because YAML 1.1, as SnakeYAML reads it, takes an unquoted time
        // such as 18:00:00 as a base-60 integer. plusHours wraps past midnight.
        return "static: {sunrise: '" + clock.plusHours(sunriseHours).format(CLOCK) + "', sunset: '" + clock.plusHours(sunsetHours).format(CLOCK) + "'}";
    }

    private static long timeOfDay(Server server, int world) {
        // Full time counts every tick since the world began, and modulo 24000 leaves the time
        // within the game day.
        return server.getWorlds().get(world).getFullTime() % 24000;
    }

    private String logged(String prefix) {
        // Messages pile up across every start within a test, so this returns the earliest match,
        // or null.
        return log.stream().filter(line -> line.startsWith(prefix)).findFirst().orElse(null);
    }

    @Test
    public void firstStartWritesDefaultsAndLeavesWorldsToTheGameClock() throws Exception {
        Server server = start(null, "world", "world_nether");
        String yaml = new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(yaml, yaml.contains("    world" + DEFAULTS) && yaml.contains("    world_nether" + DEFAULTS));
        server.tick();
        for (World world : server.getWorlds()) {
            // Two ticks, the one in start and this one, both come from the game's own clock, so
            // disabled worlds are expected to be left alone.
            assertEquals(2, world.getFullTime());
        }

        // The restart reads the written file with one value changed and a world added. The changed
        // value must survive, and only the new world gains a defaults section.
        start(yaml.replaceFirst("ticks_to_update: 40", "ticks_to_update: 7"), "world", "world_nether", "world_the_end");
        yaml = new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(yaml, yaml.contains("    world:\n      enabled: false\n      time:\n        modifier: 1\n        ticks_to_update: 7\n"));
        assertTrue(yaml, yaml.contains("    world_the_end" + DEFAULTS));
    }

    @Test
    public void staticWorldStretchesSunriseToSunsetOverTheGameDay() throws Exception {
        // The time is cut to seconds, as CLOCK writes it, so each span sits whole hours from now.
        LocalTime now = LocalTime.now().withNano(0);
        // "day": one hour into a 23-hour day whose sunset comes before its sunrise; "night":
        // halfway through a 2-hour night.
        Server server = start(config(false, world("day", span(now, -1, -2)), world("night", span(now, 1, -1))), "day", "night");
        // One hour into a 23-hour day: 22675 + 14700 / 23 = 22675 + 639 = 23314.
        assertEquals(22675 + 14700 / 23, timeOfDay(server, 0), 15);
        // Halfway through a 2-hour night: 13375 + 4650 = 18025.
        assertEquals(13375 + 9300 / 2, timeOfDay(server, 1), 15);

        // The test expects the plugin to have switched the daylight cycle off. Otherwise the
        // world's own tick would add one to this full time.
        long dayTime = server.getWorlds().get(0).getFullTime();
        server.tick();
        assertEquals("the game's own clock is off", dayTime, server.getWorlds().get(0).getFullTime());
    }

    @Test
    public void runsPastTheGameMidnightKeepTheDay() throws Exception {
        LocalTime now = LocalTime.now().withNano(0);
        // The world updates every tick, and its day runs from an hour ago to an hour from now, so
        // it sits near MIDDAY (6025), past the 24000 wrap.
        Server server = start(config(false, world("world", "time: {ticks_to_update: 1}", span(now, -1, 1))), "world");
        long first = server.getWorlds().get(0).getFullTime();
        server.tick();
        // Full times are compared, not times of day, so the second update must not move the world
        // by a whole game day.
        assertEquals(first, server.getWorlds().get(0).getFullTime(), 15);
    }

    @Test
    public void dynamicWorldTakesSunriseAndSunsetFromItsCoordinates() throws Exception {
        Server server = start(config(false, world("world", "time: {zone: " + ZONE + "}", "dynamic: {enabled: true, coordinates: " + PLACE + "}")), "world");
        LocalTime now = LocalTime.now(ZoneId.of(ZONE));
        // 17 and 16 are the lengths of the two prefixes, and the rest parses as a clock time.
        LocalTime sunrise = LocalTime.parse(logged("Sunrise will be: ").substring(17));
        LocalTime sunset = LocalTime.parse(logged("Sunset will be: ").substring(16));
        long time = timeOfDay(server, 0);
        // Whether it is now day at the place must match whether the time falls in the day phase,
        // which wraps past 24000.
        assertEquals(now.isAfter(sunrise) && now.isBefore(sunset), time >= 22675 || time < 13375);
    }

    @Test
    public void modifierSpeedsUpTheClock() throws Exception {
        LocalTime now = LocalTime.now().withNano(0);
        // The plugin's clock is expected to read twice the real seconds of the day, wrapped at
        // 86400, so 14:00:00 gives 04:00:00.
        LocalTime twiceAsFast = LocalTime.ofSecondOfDay(now.toSecondOfDay() * 2L % 86400);
        Server server = start(config(false, world("world", "time: {modifier: 2}", span(twiceAsFast, -1, 1))), "world");
        assertEquals(MIDDAY, timeOfDay(server, 0), 15);
    }

    @Test
    public void worldFollowsTheClockOfItsZone() throws Exception {
        // The span is built on the zone's clock, so MIDDAY is met only if the plugin reads the
        // time there and not on the server's clock.
        LocalTime there = LocalTime.now(ZoneId.of(ZONE)).withNano(0);
        Server server = start(config(false, world("world", "time: {zone: " + ZONE + "}", span(there, -1, 1))), "world");
        assertEquals(MIDDAY, timeOfDay(server, 0), 15);
    }

    @Test
    public void debugLogsTheCalculatedTimeOnlyWhenOn() throws Exception {
        // The log is empty here, so the first check sees only this start's messages. The second
        // check finds its match after them.
        start(config(false, world("world")), "world");
        assertNull(logged("calculated '"));
        start(config(true, world("world")), "world");
        assertNotNull(logged("calculated '"));
    }
}
