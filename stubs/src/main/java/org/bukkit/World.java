// Stand-in for Bukkit's World: the members the plugin calls.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    Environment getEnvironment();

    int getMinHeight();

    /** Exclusive: the highest block is at getMaxHeight() - 1. */
    int getMaxHeight();

    int getHighestBlockYAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int x, int z);

    void loadChunk(int x, int z);

    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
