/*
 * Contract for registering an Item, building one from an Item.Builder, and unregistering an Item.
 */
package app.core;

public interface ItemRegistry {
    void registerItem(Item item);

    Item createItem(Item.Builder builder);

    void unregisterItem(Item item);
}
