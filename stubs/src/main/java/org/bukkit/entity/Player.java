// Stand-in for the Bukkit API and server: a joined player, who keeps what is sent and drawn to them.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public final class Player implements Entity, CommandSender {
    private final Server server;
    private final PrintStream output;
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final Set<String> grantedPermissions;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private final List<ParticleRecord> particles = new ArrayList<>();
    private Location location;
    private Inventory openInventory;
    private boolean online = true;

    public Player(Server server, PrintStream output, String name, UUID uniqueId, boolean op, Set<String> grantedPermissions, Location location) {
        this.server = server;
        this.output = output;
        this.name = name;
        this.uniqueId = uniqueId;
        this.op = op;
        this.grantedPermissions = Set.copyOf(grantedPermissions);
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public synchronized void sendMessage(String message) {
        // Colour codes are stripped before the text is stored and printed, whereas a real client
        // shows them as colours.
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        output.println("[" + name + "] " + plain);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.getPluginManager().hasPermission(permission, op, grantedPermissions);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Nothing deals damage in the stand-in world, so no player is ever dead.
     */
    public boolean isDead() {
        return false;
    }

    /**
     * The stand-in world has no vehicles to ride.
     */
    public boolean isInsideVehicle() {
        return false;
    }

    public Entity getVehicle() {
        return null;
    }

    /**
     * The stand-in world has no blocks, so every entity in the same world is in sight.
     */
    public boolean hasLineOfSight(Entity other) {
        return other.getLocation().getWorld() == getWorld();
    }

    public void openInventory(Inventory inventoryToOpen) {
        // Unlike Bukkit, no InventoryOpenEvent is fired and no view is returned; the inventory is
        // only remembered for Server.click and drag.
        openInventory = inventoryToOpen;
    }

    public void closeInventory() {
        openInventory = null;
    }

    /**
     * Like the server, refuses data of the wrong type for the particle, and data for a particle
     * that takes none.
     */
    public synchronized <T> void spawnParticle(Particle particle, Location point, int count, T data) {
        Class<?> dataType = particle.getDataType();
        if (dataType == Void.class ? data != null : !dataType.isInstance(data)) {
            throw new IllegalArgumentException("Particle " + particle + " needs data of type " + dataType.getSimpleName() + ", got " + data);
        }
        // Nothing is drawn: each call is recorded with the scheduler's current tick and a copy of
        // the point, so later changes to the caller's Location leave the record as it was.
        particles.add(new ParticleRecord(server.getScheduler().getCurrentTick(), particle, point.clone(), count, data));
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void setLocation(Location newLocation) {
        location = newLocation.clone();
    }

    public void setOnline(boolean state) {
        online = state;
    }

    public synchronized List<String> getMessages() {
        return List.copyOf(messages);
    }

    public synchronized List<ParticleRecord> getParticles() {
        return List.copyOf(particles);
    }

    public synchronized void clearReceived() {
        messages.clear();
        particles.clear();
    }

    public record ParticleRecord(long tick, Particle particle, Location location, int count, Object data) {
    }
}
