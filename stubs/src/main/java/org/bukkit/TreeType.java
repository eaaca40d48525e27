// Stand-in for Paper's org.bukkit.TreeType (not Paper): the kind of tree World.generateTree grows.
package org.bukkit;

public enum TreeType {
    BIG_TREE
}
