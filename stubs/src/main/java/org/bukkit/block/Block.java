// Stand-in for Bukkit's Block: only its type is read.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
