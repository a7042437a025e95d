// Stand-in for Paper's API (no registry here serves it): only what the Relocation plug-in calls.
package org.bukkit;

/** AIR and the hoe, then one plain block, one Directional (FURNACE) and one Rotatable (OAK_SIGN). */
public enum Material {
    AIR, WOODEN_HOE, STONE, FURNACE, OAK_SIGN
}
