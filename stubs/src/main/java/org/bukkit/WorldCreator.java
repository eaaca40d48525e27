// Stand-in for Paper's org.bukkit.WorldCreator (not Paper): loads or creates a world by name.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public final class WorldCreator {

    private final String name;
    private ChunkGenerator generator;

    public WorldCreator(String name) { this.name = name; }

    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public WorldCreator type(WorldType type) { return this; }
    public WorldCreator generateStructures(boolean structures) { return this; }

    public World createWorld() { return Bukkit.getServer().createWorld(name, generator); }
}
