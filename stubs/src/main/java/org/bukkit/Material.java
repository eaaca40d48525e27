// Stand-in for Paper's org.bukkit.Material (not Paper): the block and item types FunPack names, with
// their properties derived from the name (families by prefix/suffix, plus small explicit sets).
package org.bukkit;

import java.util.Locale;
import java.util.Set;

/**
 * Derives the air, block, item, solid and occluding flags, the durability and the stack size from
 * each constant's name, using prefix and suffix rules and small name sets; the flags are filled
 * once in the static block. Bukkit instead reads these values from the game's own data.
 */
public enum Material implements Keyed {
    ACACIA_LEAVES, ACACIA_SAPLING, AIR, ANDESITE, ANVIL, APPLE, ARROW, AZALEA, AZALEA_LEAVES, BAKED_POTATO,
    BARREL, BARRIER, BEACON, BEDROCK, BIRCH_FENCE, BIRCH_LEAVES, BIRCH_LOG, BIRCH_PLANKS, BLACKSTONE, BLACKSTONE_STAIRS,
    BLACK_CONCRETE, BLACK_STAINED_GLASS_PANE, BLAZE_POWDER, BLAZE_ROD, BLUE_BED, BLUE_CARPET, BLUE_CONCRETE,
    BLUE_ICE, BLUE_STAINED_GLASS, BLUE_TERRACOTTA, BLUE_WOOL, BONE, BOOK, BOOKSHELF, BOW, BREAD, BREEZE_ROD,
    BREWING_STAND, BRICKS, BUCKET, BUNDLE, CACTUS, CAKE, CALCITE, CAMPFIRE, CARROT, CARROT_ON_A_STICK,
    CARTOGRAPHY_TABLE, CARVED_PUMPKIN, CAULDRON, CAVE_AIR, CHAINMAIL_BOOTS, CHAINMAIL_CHESTPLATE,
    CHAINMAIL_HELMET, CHAINMAIL_LEGGINGS, CHERRY_LEAVES, CHERRY_LOG, CHERRY_SAPLING, CHEST, CHISELED_BOOKSHELF,
    CHISELED_QUARTZ_BLOCK, CHISELED_SANDSTONE, CHISELED_STONE_BRICKS, CLAY_BALL, CLOCK, COAL_ORE, COARSE_DIRT,
    COBBLESTONE, COBWEB, COD, COMPARATOR, COMPASS, COMPOSTER, COOKED_BEEF, COOKED_COD, COOKED_PORKCHOP, COOKIE,
    CORNFLOWER, CRACKED_STONE_BRICKS, CRAFTING_TABLE, CREEPER_HEAD, CRIMSON_FENCE, CRIMSON_FUNGUS,
    CRIMSON_NYLIUM, CRIMSON_PLANKS, CRIMSON_ROOTS, CRIMSON_STEM, CROSSBOW, CUT_RED_SANDSTONE, CUT_SANDSTONE,
    CYAN_CARPET, CYAN_STAINED_GLASS, CYAN_TERRACOTTA, CYAN_WOOL, DANDELION, DARK_OAK_FENCE, DARK_OAK_LOG,
    DARK_OAK_PLANKS, DARK_PRISMARINE, DEAD_BRAIN_CORAL_BLOCK, DEAD_BUSH, DEAD_TUBE_CORAL_BLOCK, DEEPSLATE,
    DEEPSLATE_BRICKS, DEEPSLATE_TILES, DIAMOND, DIAMOND_AXE, DIAMOND_BLOCK, DIAMOND_BOOTS, DIAMOND_CHESTPLATE,
    DIAMOND_HELMET, DIAMOND_HOE, DIAMOND_LEGGINGS, DIAMOND_PICKAXE, DIAMOND_SHOVEL, DIAMOND_SWORD, DIRT,
    DIRT_PATH, DRAGON_HEAD, EGG, ELYTRA, EMERALD, EMERALD_BLOCK, ENCHANTED_GOLDEN_APPLE, ENCHANTING_TABLE,
    ENDER_CHEST, ENDER_EYE, ENDER_PEARL, END_CRYSTAL, END_PORTAL_FRAME, END_ROD, END_STONE, FEATHER, FERN,
    FILLED_MAP, FIRE, FIREWORK_ROCKET, FIRE_CHARGE, FISHING_ROD, FLETCHING_TABLE, FLINT_AND_STEEL,
    FLOWERING_AZALEA, FURNACE, GILDED_BLACKSTONE, GLASS, GLISTERING_MELON_SLICE, GLOWSTONE_DUST, GOLDEN_APPLE,
    GOLDEN_AXE, GOLDEN_BOOTS, GOLDEN_CHESTPLATE, GOLDEN_HELMET, GOLDEN_HORSE_ARMOR, GOLDEN_LEGGINGS,
    GOLDEN_PICKAXE, GOLDEN_SWORD, GOLD_BLOCK, GOLD_INGOT, GOLD_ORE, GRASS_BLOCK, GRAVEL, GRAY_CONCRETE,
    GRAY_DYE, GRAY_STAINED_GLASS_PANE, GREEN_CARPET, GREEN_TERRACOTTA, GREEN_WOOL, HAY_BLOCK, HEART_OF_THE_SEA,
    HEAVY_WEIGHTED_PRESSURE_PLATE, HONEY_BLOCK, ICE, IRON_AXE, IRON_BARS, IRON_BLOCK, IRON_BOOTS, IRON_CHAIN,
    IRON_CHESTPLATE, IRON_GOLEM_SPAWN_EGG, IRON_HELMET, IRON_HORSE_ARMOR, IRON_INGOT, IRON_LEGGINGS,
    IRON_NUGGET, IRON_ORE, IRON_PICKAXE, IRON_SWORD, JUKEBOX, JUNGLE_FENCE, JUNGLE_LOG, JUNGLE_PLANKS,
    JUNGLE_SAPLING, LADDER, LANTERN, LAPIS_LAZULI, LAVA, LAVA_BUCKET, LEATHER_BOOTS, LEATHER_CHESTPLATE,
    LEATHER_HELMET, LEATHER_LEGGINGS, LIGHTNING_ROD, LIGHT_BLUE_CARPET, LIGHT_BLUE_CONCRETE,
    LIGHT_BLUE_STAINED_GLASS, LIGHT_BLUE_TERRACOTTA, LIGHT_BLUE_WOOL, LIGHT_GRAY_CONCRETE,
    LIGHT_GRAY_STAINED_GLASS, LILY_PAD, LIME_BED, LIME_CARPET, LIME_CONCRETE, LIME_STAINED_GLASS,
    LIME_STAINED_GLASS_PANE, LIME_TERRACOTTA, LIME_WOOL, LOOM, MACE, MAGENTA_CARPET, MAGENTA_CONCRETE,
    MAGENTA_TERRACOTTA, MAGENTA_WOOL, MAGMA_BLOCK, MAP, MELON, MINECART, MOSSY_COBBLESTONE, MOSSY_STONE_BRICKS,
    MOSSY_STONE_BRICK_STAIRS, MOSS_BLOCK, MUD, MUSHROOM_STEM, NETHERITE_BOOTS, NETHERITE_CHESTPLATE,
    NETHERITE_HELMET, NETHERITE_LEGGINGS, NETHERITE_SWORD, NETHERRACK, NETHER_STAR, NETHER_WART_BLOCK,
    NOTE_BLOCK, OAK_FENCE, OAK_LEAVES, OAK_LOG, OAK_PLANKS, OAK_SAPLING, OAK_STAIRS, OBSIDIAN, OCHRE_FROGLIGHT,
    ORANGE_CARPET, ORANGE_CONCRETE, ORANGE_STAINED_GLASS, ORANGE_TERRACOTTA, ORANGE_WOOL, OXEYE_DAISY,
    PACKED_ICE, PAPER, PEARLESCENT_FROGLIGHT, PIGLIN_HEAD, PINK_CARPET, PINK_CONCRETE, PINK_GLAZED_TERRACOTTA,
    PINK_STAINED_GLASS, PINK_TERRACOTTA, PINK_WOOL, PLAYER_HEAD, PODZOL, POLISHED_ANDESITE, POLISHED_BLACKSTONE,
    POLISHED_BLACKSTONE_BRICKS, POLISHED_DEEPSLATE, POLISHED_DIORITE, POPPY, POTION, POTTED_AZALEA_BUSH,
    POTTED_FLOWERING_AZALEA_BUSH, POWDER_SNOW, POWDER_SNOW_CAULDRON, PRISMARINE, PRISMARINE_BRICKS,
    PRISMARINE_BRICK_STAIRS, PRISMARINE_SHARD, PUMPKIN, PUMPKIN_PIE, PURPLE_CARPET, PURPLE_CONCRETE,
    PURPLE_STAINED_GLASS, PURPLE_STAINED_GLASS_PANE, PURPLE_TERRACOTTA, PURPLE_WOOL, PURPUR_BLOCK,
    PURPUR_PILLAR, QUARTZ_BLOCK, QUARTZ_BRICKS, QUARTZ_PILLAR, QUARTZ_STAIRS, RABBIT_FOOT, REDSTONE,
    REDSTONE_LAMP, REDSTONE_TORCH, RED_BANNER, RED_BED, RED_CARPET, RED_CONCRETE, RED_DYE, RED_MUSHROOM,
    RED_SAND, RED_STAINED_GLASS, RED_TERRACOTTA, RED_WOOL, RESPAWN_ANCHOR, ROTTEN_FLESH, SADDLE, SAND,
    SANDSTONE, SANDSTONE_STAIRS, SCAFFOLDING, SEA_LANTERN, SHEARS, SHIELD, SHORT_GRASS, SHROOMLIGHT,
    SKELETON_SKULL, SLIME_BALL, SLIME_BLOCK, SMOKER, SMOOTH_QUARTZ, SMOOTH_SANDSTONE, SMOOTH_STONE, SNOWBALL,
    SNOW_BLOCK, SOUL_LANTERN, SPLASH_POTION, SPRUCE_FENCE, SPRUCE_LEAVES, SPRUCE_LOG, SPRUCE_PLANKS,
    SPRUCE_SLAB, SPRUCE_STAIRS, STICK, STONE, STONE_AXE, STONE_BRICKS, STONE_PICKAXE, STONE_SWORD, STRING,
    STRIPPED_ACACIA_LOG, STRIPPED_DARK_OAK_LOG, STRIPPED_OAK_LOG, STRIPPED_SPRUCE_LOG, STRIPPED_WARPED_STEM,
    SUNFLOWER, SWEET_BERRY_BUSH, TARGET, TERRACOTTA, TIPPED_ARROW, TNT, TNT_MINECART, TOTEM_OF_UNDYING,
    TRAPPED_CHEST, TRIDENT, TRIPWIRE_HOOK, VERDANT_FROGLIGHT, VOID_AIR, WARPED_FENCE, WARPED_NYLIUM, WATER,
    WATER_BUCKET, WHEAT, WHITE_CARPET, WHITE_CONCRETE, WHITE_STAINED_GLASS, WHITE_TERRACOTTA, WHITE_WOOL,
    WIND_CHARGE, WITHER_SKELETON_SKULL, WOODEN_AXE, WOODEN_HOE, WOODEN_PICKAXE, WOODEN_SHOVEL, WOODEN_SWORD,
    YELLOW_BED, YELLOW_CARPET, YELLOW_CONCRETE, YELLOW_STAINED_GLASS, YELLOW_TERRACOTTA, YELLOW_WOOL,
    ZOMBIE_HEAD, ZOMBIE_SPAWN_EGG;

    private static final int AIR_F = 1, BLOCK_F = 2, ITEM_F = 4, SOLID_F = 8, OCCLUDING_F = 16;
    /** Items with no block form that no suffix rule below catches. */
    private static final Set<String> ITEMS = Set.of("BAKED_POTATO", "BLAZE_POWDER", "BLAZE_ROD", "BONE", "BOOK",
            "BREAD", "BREEZE_ROD", "BUNDLE", "CARROT", "CLOCK", "COD", "COMPASS", "COOKIE", "DIAMOND", "EGG", "EMERALD",
            "ENDER_EYE", "ENDER_PEARL", "END_CRYSTAL", "FEATHER", "FIREWORK_ROCKET", "FIRE_CHARGE",
            "GLISTERING_MELON_SLICE", "GLOWSTONE_DUST", "HEART_OF_THE_SEA", "LAPIS_LAZULI", "NETHER_STAR", "PAPER",
            "PRISMARINE_SHARD", "PUMPKIN_PIE", "RABBIT_FOOT", "REDSTONE", "ROTTEN_FLESH", "SADDLE", "STICK", "STRING",
            "TOTEM_OF_UNDYING", "WIND_CHARGE");
    /** Blocks that have no item form. */
    private static final Set<String> NO_ITEM = Set.of("WATER", "LAVA", "FIRE", "POWDER_SNOW", "POWDER_SNOW_CAULDRON",
            "SWEET_BERRY_BUSH");
    /** Blocks without a collision box to build on (plants, liquids, fire, thin or tiny blocks). */
    private static final Set<String> NOT_SOLID = Set.of("WATER", "LAVA", "FIRE", "DANDELION", "POPPY", "CORNFLOWER",
            "OXEYE_DAISY", "SUNFLOWER", "FERN", "SHORT_GRASS", "LILY_PAD", "LADDER", "COBWEB", "TRIPWIRE_HOOK",
            "COMPARATOR", "POWDER_SNOW", "WHEAT", "RED_MUSHROOM", "LANTERN", "SOUL_LANTERN");
    /** Solid blocks that are not full opaque cubes. */
    private static final Set<String> SEE_THROUGH = Set.of("CAKE", "ANVIL", "BREWING_STAND", "ENCHANTING_TABLE",
            "END_PORTAL_FRAME", "CAMPFIRE", "CACTUS", "ICE", "SLIME_BLOCK", "HONEY_BLOCK", "BEACON", "BARRIER",
            "SCAFFOLDING", "DIRT_PATH", "COMPOSTER", "AZALEA", "FLOWERING_AZALEA");

    private int flags;

    static {
        for (Material m : values()) m.flags = m.classify();
    }

    private static boolean ends(String n, String... suffixes) {
        for (String s : suffixes) if (n.endsWith(s)) return true;
        return false;
    }

    private int classify() {
        String n = name();
        if (n.equals("AIR") || n.endsWith("_AIR")) return AIR_F | BLOCK_F;
        boolean block = getMaxDurability() == 0 && !ITEMS.contains(n) && !n.startsWith("COOKED_")
                && !ends(n, "_INGOT", "_NUGGET", "_DYE", "_SPAWN_EGG", "_HORSE_ARMOR", "BUCKET", "POTION", "ARROW",
                        "MINECART", "APPLE", "BALL", "MAP");
        boolean item = !NO_ITEM.contains(n) && !n.startsWith("POTTED_");
        boolean solid = block && !NOT_SOLID.contains(n) && !n.startsWith("POTTED_")
                && !ends(n, "_SAPLING", "_CARPET", "TORCH", "_HEAD", "_SKULL", "_PRESSURE_PLATE", "_BANNER",
                        "_FUNGUS", "_ROOTS", "_BUSH");
        boolean occluding = solid && !SEE_THROUGH.contains(n) && !n.contains("GLASS")
                && !ends(n, "LEAVES", "_SLAB", "_STAIRS", "_FENCE", "_BARS", "_CHAIN", "_BED", "CHEST", "_ROD", "CAULDRON");
        return (block ? BLOCK_F : 0) | (item ? ITEM_F : 0) | (solid ? SOLID_F : 0) | (occluding ? OCCLUDING_F : 0);
    }

    public boolean isAir() { return (flags & AIR_F) != 0; }
    public boolean isBlock() { return (flags & BLOCK_F) != 0; }
    public boolean isItem() { return (flags & ITEM_F) != 0; }
    public boolean isSolid() { return (flags & SOLID_F) != 0; }
    public boolean isOccluding() { return (flags & OCCLUDING_F) != 0; }

    /** Tools and weapons by tier, armour by tier times piece, single items by name; 0 when not damageable. */
    public short getMaxDurability() {
        String n = name();
        int u = n.indexOf('_');
        String tier = u < 0 ? "" : n.substring(0, u), piece = n.substring(u + 1);
        int tool = switch (tier) {
            case "WOODEN" -> 59; case "STONE" -> 131; case "IRON" -> 250; case "GOLDEN" -> 32;
            case "DIAMOND" -> 1561; case "NETHERITE" -> 2031; default -> 0;
        };
        int armour = switch (tier) {
            case "LEATHER" -> 5; case "GOLDEN" -> 7; case "CHAINMAIL", "IRON" -> 15; case "DIAMOND" -> 33;
            case "NETHERITE" -> 37; default -> 0;
        };
        return (short) switch (piece) {
            case "SWORD", "PICKAXE", "AXE", "SHOVEL", "HOE" -> tool;
            case "HELMET" -> 11 * armour; case "CHESTPLATE" -> 16 * armour;
            case "LEGGINGS" -> 15 * armour; case "BOOTS" -> 13 * armour;
            default -> switch (n) {
                case "BOW" -> 384; case "CROSSBOW" -> 465; case "TRIDENT" -> 250; case "MACE" -> 500;
                case "SHEARS" -> 238; case "FISHING_ROD", "FLINT_AND_STEEL" -> 64; case "ELYTRA" -> 432;
                case "SHIELD" -> 336; case "CARROT_ON_A_STICK" -> 25; default -> 0;
            };
        };
    }

    public int getMaxStackSize() {
        String n = name();
        if (getMaxDurability() > 0 || ends(n, "POTION", "_BED", "MINECART", "_HORSE_ARMOR", "_BUCKET")
                || Set.of("SADDLE", "CAKE", "TOTEM_OF_UNDYING", "BUNDLE").contains(n)) return 1;
        if (ends(n, "_BANNER", "_SIGN") || Set.of("BUCKET", "SNOWBALL", "EGG", "ENDER_PEARL").contains(n)) return 16;
        return 64;
    }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** "block.minecraft.x" for types with a block form, "item.minecraft.x" for pure items. */
    public String translationKey() { return (isBlock() ? "block" : "item") + ".minecraft." + getKey().getKey(); }

    public String getBlockTranslationKey() { return isBlock() ? "block.minecraft." + getKey().getKey() : null; }

    public org.bukkit.block.data.BlockData createBlockData() { return org.bukkit.block.data.BlockData.create(this); }

    /** Name in any case, optionally with the "minecraft:" namespace, spaces for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String s = name.trim().toLowerCase(Locale.ROOT);
        // Lowercasing first lets "MINECRAFT:" be stripped too, while Bukkit strips only the
        // lower-case prefix.
        if (s.startsWith("minecraft:")) s = s.substring(10);
        s = s.replaceAll("\\s+", "_").toUpperCase(Locale.ROOT);
        // Any other character gives null here, while Bukkit's matchMaterial strips non-word
        // characters before the lookup.
        if (!s.matches("[A-Z0-9_]+")) return null;
        try {
            return valueOf(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
