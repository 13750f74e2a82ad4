// Stand-in for Replay Mod's replay module (reached by reflection): a replay is being watched while it
// has a replay handler.
package com.replaymod.replay;

public final class ReplayModReplay {
    public static final ReplayModReplay instance = new ReplayModReplay();
    private volatile ReplayHandler replayHandler;

    private ReplayModReplay() {}

    public ReplayHandler getReplayHandler() {
        return replayHandler;
    }

    // --- for the stand-in client, which plays the packets itself ---

    public void startReplay() {
        replayHandler = new ReplayHandler();
    }

    public void endReplay() {
        replayHandler = null;
    }

    /** The replay being watched. */
    public static final class ReplayHandler {}
}
