/*
 * Maps the real wall-clock time in a configured zone onto one world's full time. setConfiguration
 * turns a sunrise and sunset, given as HH:mm:ss or computed from coordinates, into positions on a
 * 24000-tick scale and derives the real day and night lengths. setWorldsTime, run by the
 * scheduler, then finds how far the scaled current time is through the real day or night and
 * places the world the same fraction through the game's day (22675 wrapping to 13375) or night
 * (13375 to 22675). A setConfiguration call and setTickRatio must come before the first
 * setWorldsTime or getTickRatio, since the lengths and ratio start null.
 */
package com.melneza.bukkit.realtimerotation;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.bukkit.World;

class WorldCalculation {

    private World world;
    private RealTimeRotation plugin;
    private Boolean debugEnabled = false;

    /**
     * Scheduler period in server ticks; null until setTickRatio is called.
     */
    private Long tickRatio;
    /**
     * Sunrise and sunset hold positions on the 24000-tick scale of the real day, e.g. 12:30:00 is
     * 12500; these game-tick defaults are replaced by setConfiguration.
     */
    private Long sunrise = GAME_DAY_TIME_START;
    private Long sunset = GAME_NIGHT_TIME_START;
    private String timezone = "";
    /**
     * Speed factor on real time; at 2, noon scales to 24000 and wraps to 0, so the cycle runs
     * twice per real day.
     */
    private Long modifier = 1L;
    /**
     * Set while setWorldsTime runs so an overlapping call returns without touching the world.
     */
    private Boolean calculating = false;

    /**
     * Real day and night lengths on the 24000-tick scale, always summing to 24000; set by
     * generateWorldVariables.
     */
    private Long dayTimeLength;
    private Long nightTimeLength;

    private static final Long GAME_DAY_TIME_START = 22675L;
    private static final Long GAME_NIGHT_TIME_START = 13375L;
    private static final Long GAME_FULL_DAY_TIME = 24000L;

    WorldCalculation(World world, RealTimeRotation plugin) {
        this.world = world;
        this.plugin = plugin;
    }

    World getWorld() {
        return world;
    }

    private void debug(String message) {
        debug(message, false);
    }

    /**
     * forceOutput logs even with debug off; the dynamic sunrise and sunset report uses it.
     */
    private void debug(String message, Boolean forceOutput) {
        if (debugEnabled || forceOutput)
            this.plugin.getLogger().info(message);
    }

    void enableDebug() {
        debugEnabled = true;
    }

    void setWorldsTime() {
        if (calculating) {
            debug("skipping calculation. calculation already in progress!");
            return;
        }

        calculating = true;

        // The wall clock's HH:mm:ss in the world's zone.
        Double realTime = normalizeTime(String.format(Locale.ROOT, "%tT", Calendar.getInstance(TimeZone.getTimeZone(timezone))));
        // The cast drops the fraction; e.g. 09:00:00 is 9000 ticks, 18000 at modifier 2, while
        // 15:00:00 at modifier 2 is 30000 and wraps to 6000.
        Long currentTime = (long)((realTime * modifier) % GAME_FULL_DAY_TIME);


        // A sunset at or below sunrise means daylight spans midnight, all day when they are equal;
        // a time equal to sunset goes to night, and sunrise maps to the same game time either way.
        if (                                                     // is day
                (sunset <= sunrise && (currentTime >= sunrise || currentTime < sunset)) ||
                (sunset > sunrise && (currentTime > sunrise && currentTime < sunset))
        ) {
            // With the default 6000 to 18000 day, a time of 12000 is 6000 in, 0.5 of the
            // 12000-tick day, giving 22675 + 7350 = 30025 past the current day start.
            Long timeIntoDay = (currentTime - sunrise);

            // Daylight spanning midnight, after midnight: sunrise 20000, sunset 4000 and time 2000
            // give 4000 + 2000 = 6000 of an 8000-tick day, 0.75.
            if (sunset <= sunrise && currentTime < sunrise) {
                timeIntoDay = (GAME_FULL_DAY_TIME - sunrise + currentTime);
            }
            Double percentIntoDay = (double)timeIntoDay / dayTimeLength;
            world.setFullTime(calculateInGameTimestamp(percentIntoDay, true));
        } else {
            Long timeIntoNight = (currentTime - sunset);

            // Before sunrise the night began the previous day: with 6000 to 18000 and time 3000,
            // 24000 - 18000 + 3000 = 9000 of 12000, 0.75, placing the world at 13375 + 6975 =
            // 20350.
            if (sunset > sunrise && currentTime < sunset) {
                timeIntoNight = (GAME_FULL_DAY_TIME - sunset + currentTime);
            }
            Double percentIntoNight = (double)timeIntoNight / nightTimeLength;
            world.setFullTime(calculateInGameTimestamp(percentIntoNight, false));
        }
        calculating = false;
    }

    private long calculateInGameTimestamp(Double timePercentage, Boolean isDay) {
        debug((isDay ? "day" : "night") + " percent:'" + String.valueOf(timePercentage));

        // Game day phase: 13375 - 22675 wraps to 14700 ticks, leaving 9300 for night; these locals
        // hold the game's phase lengths, not the configured ones.
        Long gameDayTimeLength = GAME_NIGHT_TIME_START - GAME_DAY_TIME_START;
        if (gameDayTimeLength < 0) {
            gameDayTimeLength = gameDayTimeLength + GAME_FULL_DAY_TIME;
        }

        Long gameNightTimeLength = GAME_FULL_DAY_TIME - gameDayTimeLength;
        Long currentTimestamp = world.getFullTime();
        Long newFullTime;
        // Rounds the current full time down to a multiple of 24000, e.g. 48010 to 48000, so the
        // world keeps its day count.
        Long currentDayStart = world.getFullTime() - (world.getFullTime() % GAME_FULL_DAY_TIME);

        if (isDay) {
            // Truncation drops the fractional tick; a percentage of 1.0 lands on the start of the
            // other phase.
            Long ticksIntoDay = (long)(gameDayTimeLength * timePercentage);
            newFullTime = currentDayStart + GAME_DAY_TIME_START + ticksIntoDay;
        } else {
            Long ticksIntoNight = (long)(gameNightTimeLength * timePercentage);
            newFullTime = currentDayStart + GAME_NIGHT_TIME_START + ticksIntoNight;
        }

        // Keeps the result less than a day ahead of the current time; e.g. current 48010 at 0.9
        // of the day gives 83905, pulled back to 59905.
        if (currentTimestamp <= newFullTime - GAME_FULL_DAY_TIME) {
            newFullTime -= GAME_FULL_DAY_TIME;
        }

        debug("calculated '" + newFullTime + "' for '" + world.getName() + "' with timezone '" + timezone +"'");
        return newFullTime;
    }

    void setConfiguration(String sunrise, String sunset, String timezoneString) {
        // TimeZone.getTimeZone returns GMT for an unknown ID, so a misspelled zone runs on GMT.
        TimeZone timezone = TimeZone.getDefault();
        if (!timezoneString.equals("server")) {
            timezone = TimeZone.getTimeZone(timezoneString);
        }
        // "server" keeps the JVM default zone.
        this.timezone = timezone.getID();

        // longValue drops the sub-tick millisecond fraction that normalizeTime adds.
        this.sunrise = normalizeTime(sunrise).longValue();
        this.sunset = normalizeTime(sunset).longValue();

        // Must follow both assignments, since the lengths are derived from them.
        generateWorldVariables();
    }

    void setConfiguration(Double latitude, Double longitude, String timezoneString) {
        TimeZone timezone = TimeZone.getDefault();
        if (!timezoneString.equals("server")) {
            timezone = TimeZone.getTimeZone(timezoneString);
        }
        this.timezone = timezone.getID();

        Location location = new Location(latitude, longitude);
        // Sunrise and sunset are taken for the date at the time of this call and stay fixed until
        // it runs again.
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, timezone);
        debug("Sunrise will be: " + calculator.getCivilSunriseForDate(Calendar.getInstance(timezone)) + ":00", true);
        debug("Sunset will be: " + calculator.getCivilSunsetForDate(Calendar.getInstance(timezone)) + ":00", true);

        // Appending ':00' supplies the seconds field, giving the three fields normalizeTime splits
        // on.
        this.sunrise = normalizeTime(calculator.getCivilSunriseForDate(Calendar.getInstance(timezone)) + ":00").longValue();
        this.sunset = normalizeTime(calculator.getCivilSunsetForDate(Calendar.getInstance(timezone)) + ":00").longValue();

        generateWorldVariables();
    }

    private void generateWorldVariables() {
        // Equal times take the else branch, giving zero night and a 24000-tick day; setWorldsTime
        // then treats every time as day, so the zero night length is never divided by.
        if (sunrise < sunset) {
            dayTimeLength = sunset - sunrise;
            nightTimeLength = GAME_FULL_DAY_TIME - dayTimeLength;
        } else {
            nightTimeLength = sunrise - sunset;
            dayTimeLength = GAME_FULL_DAY_TIME - nightTimeLength;
        }
    }

    // converts an "HH:mm:ss" time (plus the current millisecond fraction) into game ticks of a 24000-tick day
    private Double normalizeTime(String time) {
        // Needs at least three numeric fields; fewer throw ArrayIndexOutOfBoundsException and
        // non-numbers throw NumberFormatException.
        String[] timeArray = time.split(":");

        Double seconds = (Double.valueOf(timeArray[0])) * 3600D + (Double.valueOf(timeArray[1])) * 60D + Double.valueOf(timeArray[2]);
        // The millisecond fraction keeps the result moving between whole seconds; it adds at most
        // about 0.28 ticks.
        seconds= seconds+(System.currentTimeMillis()%1000)/1000d;

        // 86400 seconds map to 24000 ticks, so one tick is 3.6 real seconds.
        return (seconds / 86400D) * GAME_FULL_DAY_TIME;
    }

    Long getTickRatio() {
        return tickRatio;
    }

    void setTickRatio(Long ratio) {
        tickRatio = ratio;
    }

    void setModifier(Long modifier) {
        this.modifier = modifier;
    }

}
