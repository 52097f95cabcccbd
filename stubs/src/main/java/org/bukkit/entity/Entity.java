// Stand-in for the Bukkit API: something with a place in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();

    UUID getUniqueId();
}
