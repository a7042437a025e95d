// Stand-in for Paper's API (no registry here serves it): only what the Relocation plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block of the stand-in World; it holds its own data. Physics is not simulated. */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private BlockData data = BlockData.of(Material.AIR);

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setType(Material type, boolean applyPhysics) {
        data = BlockData.of(type);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        this.data = data.clone();
    }
}
