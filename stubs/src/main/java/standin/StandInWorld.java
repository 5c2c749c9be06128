// Stand-in for a Minecraft world: terrain from a fixed function of x, y and z, no randomness, plus
// the blocks a test places. Chunks only record that they were loaded.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class StandInWorld implements World {
    private final String name;
    private final Environment environment;
    private final Map<String, Material> placed = new ConcurrentHashMap<>();
    private final Set<String> loadedChunks = ConcurrentHashMap.newKeySet();

    StandInWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public int getMinHeight() {
        return environment == Environment.NORMAL ? -64 : 0;
    }

    @Override
    public int getMaxHeight() {
        return environment == Environment.NORMAL ? 320 : 256;
    }

    /** Places a block over the generated terrain. */
    public void setType(int x, int y, int z, Material type) {
        placed.put(x + "," + y + "," + z, type);
    }

    public Material typeAt(int x, int y, int z) {
        Material type = placed.get(x + "," + y + "," + z);
        if (type != null) {
            return type;
        }
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return Material.AIR;
        }
        switch (environment) {
            case NETHER:
                return netherAt(x, y, z);
            case THE_END:
                return endAt(x, y, z);
            default:
                return overworldAt(x, y, z);
        }
    }

    /**
     * Grass hills around y 64 over dirt and stone; below y 62 the ground is sand under water, and
     * 3x3 pools of lava sit on the hills every 150 blocks.
     */
    private Material overworldAt(int x, int y, int z) {
        int surface = 64 + (int) Math.round(8 * Math.sin(x / 40.0) + 6 * Math.cos(z / 35.0));
        boolean shore = surface <= 63;
        if (y == -64) {
            return Material.BEDROCK;
        }
        if (y > surface) {
            return y <= 62 ? Material.WATER : Material.AIR;
        }
        if (y == surface) {
            if (shore) {
                return Material.SAND;
            }
            boolean pool = Math.floorMod(x - 70, 150) < 3 && Math.floorMod(z - 70, 150) < 3;
            return pool ? Material.LAVA : Material.GRASS_BLOCK;
        }
        if (y >= surface - 3) {
            return shore ? Material.SAND : Material.DIRT;
        }
        return Material.STONE;
    }

    /**
     * Bedrock floor and a bedrock roof at 127; netherrack ground between y 18 and 50, a lava sea up
     * to y 31 where the ground is lower, open caverns up to a netherrack ceiling near y 96.
     */
    private Material netherAt(int x, int y, int z) {
        if (y == 0 || y == 127) {
            return Material.BEDROCK;
        }
        if (y > 127) {
            return Material.AIR;
        }
        int ground = 34 + (int) Math.round(10 * Math.sin(x / 29.0) + 6 * Math.cos(z / 23.0));
        int ceiling = 96 + (int) Math.round(8 * Math.cos(x / 21.0) + 5 * Math.sin(z / 27.0));
        if (y <= ground || y >= ceiling) {
            return Material.NETHERRACK;
        }
        return y < 32 ? Material.LAVA : Material.AIR;
    }

    /** One end-stone island of radius 80 around 0,0, its top at y 60 falling to 50 at the rim. */
    private Material endAt(int x, int y, int z) {
        double distance = Math.sqrt((double) x * x + (double) z * z);
        return distance < 80 && y >= 40 && y <= 60 - (int) (distance / 8) ? Material.END_STONE : Material.AIR;
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (typeAt(x, y, z) != Material.AIR) {
                return y;
            }
        }
        return getMinHeight();
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return () -> typeAt(x, y, z);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(x + "," + z);
    }

    @Override
    public void loadChunk(int x, int z) {
        loadedChunks.add(x + "," + z);
    }
}
