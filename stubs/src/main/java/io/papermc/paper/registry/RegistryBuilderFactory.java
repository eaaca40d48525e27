// Stand-in for Paper's io.papermc.paper.registry.RegistryBuilderFactory (not Paper): hands out an empty builder.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    B empty();
}
