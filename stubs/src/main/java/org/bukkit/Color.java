// Stand-in for Paper's API (no registry here serves it): only what the Relocation plug-in calls.
package org.bukkit;

public enum Color {
    AQUA, RED
}
