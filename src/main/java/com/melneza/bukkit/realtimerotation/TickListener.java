/*
 * Scheduler task that advances one world's time by calling its calculation on each run.
 */
package com.melneza.bukkit.realtimerotation;

class TickListener implements Runnable {
    private WorldCalculation worldCalculation;

    TickListener(WorldCalculation worldCalculation) {
        this.worldCalculation = worldCalculation;
    }

    @Override
    public void run() {
        worldCalculation.setWorldsTime();
    }
}
