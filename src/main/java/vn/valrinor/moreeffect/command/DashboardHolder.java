package vn.valrinor.moreeffect.command;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks a dashboard inventory and carries the page and search query of the view it shows.
 */
public final class DashboardHolder implements InventoryHolder {

    private final int page;
    private final String query;
    private Inventory inventory;

    /**
     * Page and query are final, so moving to another page or running a new search needs a new
     * holder.
     */
    public DashboardHolder(int page, String query) {
        this.page = page;
        this.query = query;
    }

    @Override
    public Inventory getInventory() {
        // Null until setInventory is called after the inventory is created with this holder.
        return inventory;
    }

    /**
     * Must be called once the inventory exists; until then getInventory returns null.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public int getPage() {
        return page;
    }

    public String getQuery() {
        return query;
    }
}
