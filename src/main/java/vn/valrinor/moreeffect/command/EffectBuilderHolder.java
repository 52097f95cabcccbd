/*
 * Inventory holder that marks an inventory as an effect builder view. It remembers the particle
 * key, the search query and the page the view was opened from, so code that receives the inventory
 * can recover that context through its holder.
 */
package vn.valrinor.moreeffect.command;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class EffectBuilderHolder implements InventoryHolder {

    private final String particleKey;
    private final String query;
    private final int previousPage;
    private Inventory inventory;

    public EffectBuilderHolder(String particleKey, String query, int previousPage) {
        this.particleKey = particleKey;
        this.query = query;
        this.previousPage = previousPage;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * The holder has to exist before the inventory that refers to it, so the inventory is attached
     * afterwards; getInventory returns null until this is called.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public String getParticleKey() {
        return particleKey;
    }

    public String getQuery() {
        return query;
    }

    public int getPreviousPage() {
        return previousPage;
    }
}
