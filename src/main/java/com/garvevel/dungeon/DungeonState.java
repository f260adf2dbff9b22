package com.garvevel.dungeon;

/** Lifecycle of one dungeon run. */
public enum DungeonState {
    /** Run is starting. */
    STARTING,
    /** Run in progress. */
    RUNNING,
    /** Run cleared. */
    COMPLETED,
    /** Run ended without clearing. */
    FAILED,
    /**
     * Run is closing down.
     */
    CLOSING;

    public boolean isLive() {
        return this == STARTING || this == RUNNING;
    }

    /**
     * CLOSING counts as finished along with COMPLETED and FAILED, and no state is both live and
     * finished.
     */
    public boolean isFinished() {
        return this == COMPLETED || this == FAILED || this == CLOSING;
    }
}
