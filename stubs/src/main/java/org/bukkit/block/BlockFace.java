// Stand-in for Paper's API (no registry here serves it): only what the Relocation plug-in calls.
package org.bukkit.block;

public enum BlockFace {
    NORTH(0), EAST(0), SOUTH(0), WEST(0), UP(1), DOWN(-1),
    NORTH_EAST(0), NORTH_WEST(0), SOUTH_EAST(0), SOUTH_WEST(0),
    WEST_NORTH_WEST(0), NORTH_NORTH_WEST(0), NORTH_NORTH_EAST(0), EAST_NORTH_EAST(0),
    EAST_SOUTH_EAST(0), SOUTH_SOUTH_EAST(0), SOUTH_SOUTH_WEST(0), WEST_SOUTH_WEST(0);

    private final int modY;

    BlockFace(int modY) {
        this.modY = modY;
    }

    public int getModY() {
        return modY;
    }
}
