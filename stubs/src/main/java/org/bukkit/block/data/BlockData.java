// Stand-in for Paper's API (no registry here serves it): only what the Relocation plug-in calls.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public interface BlockData extends Cloneable {

    Material getMaterial();

    BlockData clone();

    /** New data for a material: FURNACE is Directional (NORTH), OAK_SIGN Rotatable (SOUTH). */
    static BlockData of(Material material) {
        switch (material) {
            case FURNACE: return new Facing(material, BlockFace.NORTH);
            case OAK_SIGN: return new Rotated(material, BlockFace.SOUTH);
            default: return new Plain(material);
        }
    }

    class Plain implements BlockData {
        private final Material material;

        Plain(Material material) {
            this.material = material;
        }

        public Material getMaterial() {
            return material;
        }

        public Plain clone() {
            try {
                return (Plain) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    class Facing extends Plain implements Directional {
        private BlockFace facing;

        Facing(Material material, BlockFace facing) {
            super(material);
            this.facing = facing;
        }

        public BlockFace getFacing() {
            return facing;
        }

        /**
         * Any face is accepted here, unlike Paper, where setFacing with a face the block does not
         * allow, such as UP for a furnace, throws IllegalArgumentException.
         */
        public void setFacing(BlockFace facing) {
            this.facing = facing;
        }
    }

    class Rotated extends Plain implements Rotatable {
        private BlockFace rotation;

        Rotated(Material material, BlockFace rotation) {
            super(material);
            this.rotation = rotation;
        }

        public BlockFace getRotation() {
            return rotation;
        }

        public void setRotation(BlockFace rotation) {
            this.rotation = rotation;
        }
    }
}
