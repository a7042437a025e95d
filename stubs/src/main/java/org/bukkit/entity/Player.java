// Stand-in for Paper's API (no registry here serves it): only what the Relocation plug-in calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * A joined player standing at (0, 64, 0). Messages and sounds go to the server's output as
 * "[name] ..." lines; particles are kept in {@link #particles} until the server reads them.
 */
public class Player implements CommandSender {

    /** One spawnParticle call that reached this player. */
    public record Spawned(Particle particle, Location location, int count, Object data) {
    }

    public final List<Spawned> particles = new ArrayList<>();
    public final Set<String> permissions = new HashSet<>();
    private final String name;
    private final boolean op;
    private final World world;
    private final Consumer<String> out;
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(String name, boolean op, World world, Consumer<String> out) {
        this.name = name;
        this.op = op;
        this.world = world;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    /** Derived from the name, as an offline-mode server does. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The stand-in has no quitting, so a player it hands out is online. */
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** Ops have every permission; others only those granted to them. */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        out.accept("[" + name + "] " + message);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, 0, 64, 0);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out.accept("[" + name + "] sound " + sound + " volume " + volume + " pitch " + pitch);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        particles.add(new Spawned(particle, location, count, data));
    }
}
