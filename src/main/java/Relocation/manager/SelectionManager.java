/*
 * Keeps per-player selection state keyed by UUID, draws repeating particle outlines of the source
 * box and the rotated target box, and moves the blocks. The listener fills in the points and
 * rotation. Each show method cancels that player's previous outline task before scheduling a new
 * one every 10 ticks. performRelocation copies every block relative to pos1, turning it in quarter
 * turns about the vertical axis. It then clears the source to air, places the copies, and finally
 * calls clearSelection, which stops both outlines and drops the entry.
 */
package Relocation.manager;

import Relocation.Relocation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class SelectionManager {

    private final Relocation plugin;
    /**
     * One SelectionData per player UUID, created on demand and removed by clearSelection.
     */
    private final Map<UUID, SelectionData> playerSelections;

    public SelectionManager(Relocation plugin) {
        this.plugin = plugin;
        this.playerSelections = new HashMap<>();
    }

    public SelectionData getSelection(Player player) {
        return playerSelections.computeIfAbsent(player.getUniqueId(), k -> new SelectionData());
    }

    public void clearSelection(Player player) {
        // Both particle tasks are cancelled so the outlines stop before the entry is removed. With
        // no entry, only the remove runs, and it changes nothing. The next getSelection then
        // returns fresh data with both modes off.
        SelectionData data = playerSelections.get(player.getUniqueId());
        if (data != null) {
            if (data.getSourceParticleTask() != null) {
                data.getSourceParticleTask().cancel();
            }
            if (data.getTargetParticleTask() != null) {
                data.getTargetParticleTask().cancel();
            }
            data.setRotation(0);
        }
        playerSelections.remove(player.getUniqueId());
    }

    // 显示源选区边框
    public void showSourceSelectionBorder(Player player, SelectionData data) {
        // 取消之前的任务
        if (data.getSourceParticleTask() != null) {
            // Cancelling before the point check means a call without both points still removes an
            // earlier outline.
            data.getSourceParticleTask().cancel();
        }

        if (!data.hasBothPoints()) return;

        Location pos1 = data.getPos1();
        Location pos2 = data.getPos2();

        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        // Block coordinates name a block's lower corner, so one is added to each maximum to put
        // the lines on the outer faces. For example, corners at x=5 and x=7 draw from 5 to 8,
        // enclosing all three blocks.
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX()) + 1;
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY()) + 1;
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ()) + 1;

        // Starts at once and repeats every 10 ticks until cancelled. The player and the bounds are
        // captured now, so a moved point needs another call.
        BukkitTask particleTask = new BukkitRunnable() {
            @Override
            public void run() {
                drawCubeBorder(player, minX, minY, minZ, maxX, maxY, maxZ, Color.AQUA);
            }
        }.runTaskTimer(plugin, 0L, 10L);

        data.setSourceParticleTask(particleTask);
    }

    // 显示目标预览边框(支持旋转)
    public void showTargetPreviewBorder(Player player, SelectionData data) {
        // 取消之前的任务
        if (data.getTargetParticleTask() != null) {
            data.getTargetParticleTask().cancel();
        }

        // A preview needs both source corners and a target point.
        if (!data.hasBothPoints() || !data.hasTargetPoint()) return;

        Location pos1 = data.getPos1();
        Location pos2 = data.getPos2();
        Location target = data.getTargetPoint();
        int rotation = data.getRotation();

        int sourceMinX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int sourceMinY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int sourceMinZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int sourceMaxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int sourceMaxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int sourceMaxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        // 计算旋转后的边界
        int targetMinX = Integer.MAX_VALUE, targetMinZ = Integer.MAX_VALUE;
        int targetMaxX = Integer.MIN_VALUE, targetMaxZ = Integer.MIN_VALUE;

        // Only the four X/Z corners are turned, because rotation is about the vertical axis; the Y
        // range is shifted below without turning.
        int[][] corners = {
                {sourceMinX, sourceMinZ},
                {sourceMaxX, sourceMinZ},
                {sourceMinX, sourceMaxZ},
                {sourceMaxX, sourceMaxZ}
        };

        for (int[] corner : corners) {
            // Offsets are taken from pos1, the first clicked corner, not the minimum corner, so
            // pos1 lands on the target. Example: pos1 (10,10), pos2 (12,11), target (0,0),
            // rotation 90. The offsets (0,0), (2,0), (0,1) and (2,1) become (0,0), (0,2), (-1,0)
            // and (-1,2). That gives X -1..0 and Z 0..2, so the 3×2 source becomes a 2×3
            // footprint.
            int relX = corner[0] - pos1.getBlockX();
            int relZ = corner[1] - pos1.getBlockZ();
            int[] rotated = rotatePoint(relX, relZ, rotation);
            int newX = target.getBlockX() + rotated[0];
            int newZ = target.getBlockZ() + rotated[1];

            targetMinX = Math.min(targetMinX, newX);
            targetMinZ = Math.min(targetMinZ, newZ);
            targetMaxX = Math.max(targetMaxX, newX);
            targetMaxZ = Math.max(targetMaxZ, newZ);
        }

        // Vertical bounds keep the source's offsets from pos1, unrotated.
        int targetMinY = target.getBlockY() + (sourceMinY - pos1.getBlockY());
        int targetMaxY = target.getBlockY() + (sourceMaxY - pos1.getBlockY());

        int finalTargetMinX = targetMinX;
        int finalTargetMinY = targetMinY;
        int finalTargetMinZ = targetMinZ;
        // One is added to each maximum, as for the source outline, so the box encloses the blocks.
        int finalTargetMaxX = targetMaxX + 1;
        int finalTargetMaxY = targetMaxY + 1;
        int finalTargetMaxZ = targetMaxZ + 1;

        BukkitTask particleTask = new BukkitRunnable() {
            @Override
            public void run() {
                drawCubeBorder(player, finalTargetMinX, finalTargetMinY, finalTargetMinZ,
                        finalTargetMaxX, finalTargetMaxY, finalTargetMaxZ, Color.RED);
            }
        }.runTaskTimer(plugin, 0L, 10L);

        data.setTargetParticleTask(particleTask);
    }

    // 旋转坐标点(围绕Y轴)
    private int[] rotatePoint(int x, int z, int rotation) {
        // Turns an X/Z offset by a quarter-turn multiple. At 90 degrees, (x,z) becomes (-z,x); for
        // example, (2,1) becomes (-1,2). At 180, both values are negated, and at 270, (x,z)
        // becomes (z,-x). With +X east and +Z south, 90 degrees turns east toward south, the same
        // sense as rotateClockwise. Any other value, including 0, returns the offset unchanged.
        switch (rotation) {
            case 90:
                return new int[]{-z, x};
            case 180:
                return new int[]{-x, -z};
            case 270:
                return new int[]{z, -x};
            default:
                return new int[]{x, z};
        }
    }

    // 旋转BlockFace(顺时针旋转90度)
    private BlockFace rotateClockwise(BlockFace face) {
        // Each case moves the face by 90 degrees, four of the 22.5 degree steps; for example,
        // NORTH_NORTH_EAST becomes EAST_SOUTH_EAST. UP, DOWN, SELF and any other face fall to the
        // default and are returned as is.
        switch (face) {
            case NORTH: return BlockFace.EAST;
            case EAST: return BlockFace.SOUTH;
            case SOUTH: return BlockFace.WEST;
            case WEST: return BlockFace.NORTH;
            case NORTH_EAST: return BlockFace.SOUTH_EAST;
            case SOUTH_EAST: return BlockFace.SOUTH_WEST;
            case SOUTH_WEST: return BlockFace.NORTH_WEST;
            case NORTH_WEST: return BlockFace.NORTH_EAST;
            case NORTH_NORTH_EAST: return BlockFace.EAST_SOUTH_EAST;
            case EAST_NORTH_EAST: return BlockFace.SOUTH_SOUTH_EAST;
            case EAST_SOUTH_EAST: return BlockFace.SOUTH_SOUTH_WEST;
            case SOUTH_SOUTH_EAST: return BlockFace.WEST_SOUTH_WEST;
            case SOUTH_SOUTH_WEST: return BlockFace.WEST_NORTH_WEST;
            case WEST_SOUTH_WEST: return BlockFace.NORTH_NORTH_WEST;
            case WEST_NORTH_WEST: return BlockFace.NORTH_NORTH_EAST;
            case NORTH_NORTH_WEST: return BlockFace.EAST_NORTH_EAST;
            default: return face;
        }
    }

    // 旋转方块数据(方向类方块)
    private BlockData rotateBlockData(BlockData blockData, int rotation) {
        // At 0, the same object is returned without a copy; performRelocation has already cloned
        // it.
        if (rotation == 0) return blockData;

        // The clone keeps edits here from touching the passed-in data.
        BlockData newData = blockData.clone();

        if (newData instanceof Rotatable) {
            Rotatable rotatable = (Rotatable) newData;
            BlockFace face = rotatable.getRotation();

            // 每90度顺时针旋转一次
            for (int i = 0; i < rotation / 90; i++) {
                face = rotateClockwise(face);
            }

            rotatable.setRotation(face);
        } else if (newData instanceof Directional) {
            Directional directional = (Directional) newData;
            BlockFace face = directional.getFacing();

            // 只旋转水平面的方向
            if (face.getModY() == 0) {
                for (int i = 0; i < rotation / 90; i++) {
                    face = rotateClockwise(face);
                }
                directional.setFacing(face);
            }
        }

        // Data that is neither Rotatable nor Directional comes back as an unchanged copy.
        return newData;
    }

    // 绘制立方体边框
    private void drawCubeBorder(Player player, int minX, int minY, int minZ,
                                int maxX, int maxY, int maxZ, Color color) {

        // X轴方向的边
        for (int x = minX; x <= maxX; x++) {
            // Each loop draws the four edges parallel to one axis, one particle per whole
            // coordinate. Corner points are reached by all three loops.
            spawnParticle(player, x, minY, minZ, color);
            spawnParticle(player, x, minY, maxZ, color);
            spawnParticle(player, x, maxY, minZ, color);
            spawnParticle(player, x, maxY, maxZ, color);
        }

        // Y轴方向的边
        for (int y = minY; y <= maxY; y++) {
            spawnParticle(player, minX, y, minZ, color);
            spawnParticle(player, minX, y, maxZ, color);
            spawnParticle(player, maxX, y, minZ, color);
            spawnParticle(player, maxX, y, maxZ, color);
        }

        // Z轴方向的边
        for (int z = minZ; z <= maxZ; z++) {
            spawnParticle(player, minX, minY, z, color);
            spawnParticle(player, minX, maxY, z, color);
            spawnParticle(player, maxX, minY, z, color);
            spawnParticle(player, maxX, maxY, z, color);
        }
    }

    private void spawnParticle(Player player, int x, int y, int z, Color color) {
        // Particles use the player's current world and are sent with Player.spawnParticle, so only
        // this player sees them.
        Location loc = new Location(player.getWorld(), x, y, z);
        // Two dust particles with zero spread and zero extra, in the given colour at size 1.
        player.spawnParticle(Particle.DUST, loc, 2, 0.0, 0.0, 0.0, 0.0,
                new Particle.DustOptions(color, 1.0f));
    }

    // 执行搬迁(支持旋转)
    public boolean performRelocation(Player player) {
        // If no entry exists, one is created and the checks below then fail with a message.
        SelectionData data = getSelection(player);

        if (!data.hasBothPoints()) {
            player.sendMessage("§c错误: 你还没有选择完整的待搬迁区域!");
            return false;
        }

        if (!data.hasTargetPoint()) {
            player.sendMessage("§c错误: 你还没有选择搬迁目标位置!");
            return false;
        }

        Location pos1 = data.getPos1();
        Location pos2 = data.getPos2();
        Location target = data.getTargetPoint();
        int rotation = data.getRotation();

        // Inclusive block bounds with no +1, because these loops visit blocks rather than draw
        // faces.
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        // 收集所有方块数据并应用旋转
        Map<Location, BlockData> blockDataMap = new HashMap<>();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // pos1's world is used for both reading and placing; the target Location's
                    // world is not consulted.
                    Location originalLoc = new Location(pos1.getWorld(), x, y, z);
                    Block block = originalLoc.getBlock();

                    // 计算相对位置
                    int relX = x - pos1.getBlockX();
                    int relY = y - pos1.getBlockY();
                    int relZ = z - pos1.getBlockZ();

                    // 应用旋转
                    int[] rotated = rotatePoint(relX, relZ, rotation);
                    Location newLoc = new Location(pos1.getWorld(),
                            target.getBlockX() + rotated[0],
                            target.getBlockY() + relY,
                            target.getBlockZ() + rotated[1]);

                    // 旋转方块数据
                    BlockData rotatedData = rotateBlockData(block.getBlockData().clone(), rotation);
                    blockDataMap.put(newLoc, rotatedData);
                }
            }
        }

        // 清除源位置方块
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Location loc = new Location(pos1.getWorld(), x, y, z);
                    // Passing false for physics skips neighbour updates while the region is
                    // emptied.
                    loc.getBlock().setType(Material.AIR, false);
                }
            }
        }

        // 放置方块到目标位置
        for (Map.Entry<Location, BlockData> entry : blockDataMap.entrySet()) {
            Location newLoc = entry.getKey();
            BlockData blockData = entry.getValue();

            newLoc.getBlock().setBlockData(blockData, false);
        }

        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);

        // 清理选区数据
        clearSelection(player);

        return true;
    }

    /**
     * One player's progress: source corners, target, mode flags, rotation and the two outline
     * tasks.
     */
    public static class SelectionData {
        private Location pos1;
        private Location pos2;
        private Location targetPoint;
        private boolean inSelectionMode;
        private boolean inRelocationMode;
        /**
         * Set only through its own setter; either mode setter resets it to false.
         */
        private boolean awaitingConfirmation;
        private int rotation = 0; // 旋转角度: 0, 90, 180, 270
        /**
         * Handles to the repeating outline tasks, kept so they can be cancelled when replaced or
         * cleared.
         */
        private BukkitTask sourceParticleTask;
        private BukkitTask targetParticleTask;

        public Location getPos1() { return pos1; }
        public void setPos1(Location pos1) { this.pos1 = pos1; }

        public Location getPos2() { return pos2; }
        public void setPos2(Location pos2) { this.pos2 = pos2; }

        public Location getTargetPoint() { return targetPoint; }
        public void setTargetPoint(Location targetPoint) { this.targetPoint = targetPoint; }

        public boolean isInSelectionMode() { return inSelectionMode; }
        /**
         * Any call, even with false, clears relocation mode, confirmation and rotation. The two
         * modes are therefore never both true.
         */
        public void setInSelectionMode(boolean inSelectionMode) {
            this.inSelectionMode = inSelectionMode;
            this.inRelocationMode = false;
            this.awaitingConfirmation = false;
            this.rotation = 0;
        }

        public boolean isInRelocationMode() { return inRelocationMode; }
        /**
         * Like setInSelectionMode, this clears the other mode, confirmation and rotation on any
         * call.
         */
        public void setInRelocationMode(boolean inRelocationMode) {
            this.inRelocationMode = inRelocationMode;
            this.inSelectionMode = false;
            this.awaitingConfirmation = false;
            this.rotation = 0;
        }

        public boolean isAwaitingConfirmation() { return awaitingConfirmation; }
        public void setAwaitingConfirmation(boolean awaitingConfirmation) {
            this.awaitingConfirmation = awaitingConfirmation;
        }

        public int getRotation() { return rotation; }
        public void setRotation(int rotation) { this.rotation = rotation; }

        public BukkitTask getSourceParticleTask() {
            return sourceParticleTask;
        }
        public void setSourceParticleTask(BukkitTask sourceParticleTask) {
            this.sourceParticleTask = sourceParticleTask;
        }

        public BukkitTask getTargetParticleTask() {
            return targetParticleTask;
        }
        public void setTargetParticleTask(BukkitTask targetParticleTask) {
            this.targetParticleTask = targetParticleTask;
        }

        /**
         * Both corners are required before the source outline, the preview or the relocation can
         * proceed.
         */
        public boolean hasBothPoints() {
            return pos1 != null && pos2 != null;
        }

        public boolean hasTargetPoint() {
            return targetPoint != null;
        }
    }
}
