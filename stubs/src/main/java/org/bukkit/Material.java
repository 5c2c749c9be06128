// Stand-in for Bukkit's Material: the blocks the stand-in terrain, the plugin and its tests use.
package org.bukkit;

public enum Material {
    AIR(false),
    BEDROCK(true),
    STONE(true),
    DIRT(true),
    GRASS_BLOCK(true),
    SAND(true),
    WATER(false),
    LAVA(false),
    NETHERRACK(true),
    END_STONE(true),
    OAK_LOG(true),
    OAK_SLAB(true),
    MAGMA_BLOCK(true),
    COBWEB(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
