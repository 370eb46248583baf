// Stand-in for Minecraft's Level: blocks in a map (unset = a flat ground: stone under grass below groundY, air above),
// block entities, entities in a list, day and game time, a random source, the biome by chunk (plains unless set).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

public abstract class Level {

    public static final ResourceKey<Level> OVERWORLD =
            new ResourceKey<>(ResourceLocation.withDefaultNamespace("dimension"), ResourceLocation.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private long dayTime, gameTime;
    /** The top of the generated flat ground: unset blocks below it are stone, grass just under it. */
    public int groundY = 64;
    /** The biome of each chunk that has one set; others have {@link #defaultBiome}. */
    public final Map<ChunkPos, Holder<Biome>> biomes = new HashMap<>();
    protected Holder<Biome> defaultBiome;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return false; }

    public MinecraftServer getServer() { return null; }

    public RandomSource getRandom() { return random; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long t) { dayTime = t; }

    public long getGameTime() { return gameTime; }

    public boolean isNight() { long t = Math.floorMod(dayTime, 24000L); return t >= 13000 && t < 23000; }

    /** The game rule randomTickSpeed: the chance, in 4096, that a block gets a random tick in a tick. */
    public int randomTickSpeed = 3;

    /**
     * One tick: time goes on, removed entities leave the list, and crops get their random ticks: a crop not yet
     * ripe asks the mods (CropGrowEvent.Pre), then grows one age if told to, or by its own chance (1 in 3).
     */
    public void tick() {
        gameTime++;
        dayTime++;
        entities.removeIf(Entity::isRemoved);
        for (Map.Entry<BlockPos, BlockState> e : List.copyOf(blocks.entrySet())) {
            BlockState s = e.getValue();
            if (!(s.getBlock() instanceof CropBlock c) || c.isMaxAge(s) || random.nextInt(4096) >= randomTickSpeed) continue;
            CropGrowEvent.Pre.Result r = NeoForge.EVENT_BUS.post(new CropGrowEvent.Pre(this, e.getKey(), s)).getResult();
            if (r == CropGrowEvent.Pre.Result.GROW || r == CropGrowEvent.Pre.Result.DEFAULT && random.nextInt(3) == 0)
                setBlock(e.getKey(), s.setValue(CropBlock.AGE, s.getValue(CropBlock.AGE) + 1), 2);
        }
    }

    // ---- blocks ----

    public int getMinBuildHeight() { return -64; }

    public BlockState getBlockState(BlockPos p) {
        BlockState s = blocks.get(p);
        if (s != null) return s;
        int y = p.getY();
        return (y >= groundY || y < getMinBuildHeight() ? Blocks.AIR : y == groundY - 1 ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState();
    }

    /** Sets the block; a new kind of block drops the old block entity and makes its own. */
    public boolean setBlock(BlockPos p, BlockState s, int flags) {
        if (getBlockState(p).getBlock() != s.getBlock()) {
            blockEntities.remove(p);
            BlockEntity be = s.getBlock().newBlockEntity(p, s);
            if (be != null) blockEntities.put(p, be);
        }
        blocks.put(p, s);
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }

    /** The y just above the highest block of the column that the heightmap counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int haut = groundY - 1;
        for (BlockPos p : blocks.keySet()) if (p.getX() == x && p.getZ() == z) haut = Math.max(haut, p.getY());
        for (int y = haut; y >= getMinBuildHeight(); y--) {
            BlockState s = getBlockState(new BlockPos(x, y, z));
            if (!s.isAir() && !(type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES && s.is(BlockTags.LEAVES))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos p) { return new BlockPos(p.getX(), getHeight(type, p.getX(), p.getZ()), p.getZ()); }

    /** Whether no solid block is in the box. */
    public boolean noCollision(AABB b) {
        for (int x = (int) Math.floor(b.minX); x < Math.ceil(b.maxX); x++)
            for (int y = (int) Math.floor(b.minY); y < Math.ceil(b.maxY); y++)
                for (int z = (int) Math.floor(b.minZ); z < Math.ceil(b.maxZ); z++)
                    if (getBlockState(new BlockPos(x, y, z)).getBlock().solid) return false;
        return true;
    }

    /** Every chunk is loaded in the stand-in. */
    public boolean hasChunk(int x, int z) { return true; }

    public boolean hasChunkAt(BlockPos p) { return true; }

    public boolean isLoaded(BlockPos p) { return true; }

    public ChunkAccess getChunk(BlockPos p) {
        ChunkPos c = new ChunkPos(p);
        return new ChunkAccess(blockEntities.keySet().stream().filter(q -> new ChunkPos(q).equals(c)).toList());
    }

    public Holder<Biome> getBiome(BlockPos p) { return biomes.getOrDefault(new ChunkPos(p), defaultBiome); }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos p) { return new DifficultyInstance(); }

    // ---- entities ----

    /** Adds the entity to the level (posting EntityJoinLevelEvent); false if it was removed or the event cancelled. */
    public boolean addFreshEntity(Entity e) {
        if (e.isRemoved()) return false;
        if (e.level() != this) e.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this)).isCanceled()) return false;
        if (!entities.contains(e)) entities.add(e);
        return true;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> l = new ArrayList<>();
        for (Entity e : entities)
            if (!e.isRemoved() && e.level() == this && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e)))
                l.add(type.cast(e));
        return l;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    /** The nearest player within the distance (any distance if negative). */
    public Player getNearestPlayer(Entity from, double distance) {
        Player best = null;
        double bestD = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : getEntitiesOfClass(Player.class, AABB.INFINITE)) {
            double dx = p.getX() - from.getX(), dy = p.getY() - from.getY(), dz = p.getZ() - from.getZ(), d = dx * dx + dy * dy + dz * dz;
            if (p != from && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }
}
