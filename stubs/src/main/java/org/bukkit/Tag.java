// Stand-in for Paper's org.bukkit.Tag (not Paper): a named group of materials.
package org.bukkit;

import java.util.function.Predicate;

public final class Tag<T> {

    public static final Tag<Material> BEDS = new Tag<>(m -> m.name().endsWith("_BED"));

    private final Predicate<T> members;

    private Tag(Predicate<T> members) { this.members = members; }

    public boolean isTagged(T item) { return item != null && members.test(item); }
}
