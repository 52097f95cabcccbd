// Stand-in for the Bukkit API: a player's inventory, of which only the two hands are modelled.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory {
    private ItemStack mainHand = new ItemStack(Material.AIR);
    private ItemStack offHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item == null ? new ItemStack(Material.AIR) : item;
    }
}
