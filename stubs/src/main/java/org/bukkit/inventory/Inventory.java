// Stand-in for the Bukkit API: a chest-style inventory with a title and numbered slots.
package org.bukkit.inventory;

public final class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a positive multiple of 9, got " + size);
        }
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return contents.length;
    }

    public String getTitle() {
        return title;
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null ? null : item.clone();
    }

    public ItemStack getItem(int slot) {
        // A stored air item is returned as is, whereas Bukkit gives null for an empty slot.
        return contents[slot];
    }
}
