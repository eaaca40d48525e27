// Stand-in for Paper's org.bukkit.inventory.EquipmentSlotGroup (not Paper): where an attribute modifier applies.
package org.bukkit.inventory;

public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any");
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand");

    private final String name;

    private EquipmentSlotGroup(String name) { this.name = name; }

    /** Null for an unknown name (used when reading a modifier back from YAML). */
    public static EquipmentSlotGroup getByName(String name) {
        return ANY.name.equalsIgnoreCase(name) ? ANY : MAINHAND.name.equalsIgnoreCase(name) ? MAINHAND : null;
    }

    @Override public String toString() { return name; }
}
