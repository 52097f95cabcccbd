// Stand-in for the Bukkit API: the particles of Minecraft 1.21.4 with the data type each one needs.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public enum Particle {
    POOF,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    BUBBLE,
    SPLASH,
    FISHING,
    UNDERWATER,
    CRIT,
    ENCHANTED_HIT,
    SMOKE,
    LARGE_SMOKE,
    EFFECT,
    INSTANT_EFFECT,
    ENTITY_EFFECT(Color.class),
    WITCH,
    DRIPPING_WATER,
    DRIPPING_LAVA,
    ANGRY_VILLAGER,
    HAPPY_VILLAGER,
    MYCELIUM,
    NOTE,
    PORTAL,
    ENCHANT,
    FLAME,
    LAVA,
    CLOUD,
    DUST(DustOptions.class),
    ITEM_SNOWBALL,
    ITEM_SLIME,
    HEART,
    ITEM(ItemStack.class),
    BLOCK(BlockData.class),
    RAIN,
    ELDER_GUARDIAN,
    DRAGON_BREATH,
    END_ROD,
    DAMAGE_INDICATOR,
    SWEEP_ATTACK,
    FALLING_DUST(BlockData.class),
    TOTEM_OF_UNDYING,
    SPIT,
    SQUID_INK,
    BUBBLE_POP,
    CURRENT_DOWN,
    BUBBLE_COLUMN_UP,
    NAUTILUS,
    DOLPHIN,
    SNEEZE,
    CAMPFIRE_COSY_SMOKE,
    CAMPFIRE_SIGNAL_SMOKE,
    COMPOSTER,
    FLASH,
    FALLING_LAVA,
    LANDING_LAVA,
    FALLING_WATER,
    DRIPPING_HONEY,
    FALLING_HONEY,
    LANDING_HONEY,
    FALLING_NECTAR,
    SOUL_FIRE_FLAME,
    ASH,
    CRIMSON_SPORE,
    WARPED_SPORE,
    SOUL,
    DRIPPING_OBSIDIAN_TEAR,
    FALLING_OBSIDIAN_TEAR,
    LANDING_OBSIDIAN_TEAR,
    REVERSE_PORTAL,
    WHITE_ASH,
    DUST_COLOR_TRANSITION(DustTransition.class),
    VIBRATION(Vibration.class),
    FALLING_SPORE_BLOSSOM,
    SPORE_BLOSSOM_AIR,
    SMALL_FLAME,
    SNOWFLAKE,
    DRIPPING_DRIPSTONE_LAVA,
    FALLING_DRIPSTONE_LAVA,
    DRIPPING_DRIPSTONE_WATER,
    FALLING_DRIPSTONE_WATER,
    GLOW_SQUID_INK,
    GLOW,
    WAX_ON,
    WAX_OFF,
    ELECTRIC_SPARK,
    SCRAPE,
    SONIC_BOOM,
    SCULK_SOUL,
    SCULK_CHARGE(Float.class),
    SCULK_CHARGE_POP,
    SHRIEK(Integer.class),
    CHERRY_LEAVES,
    PALE_OAK_LEAVES,
    EGG_CRACK,
    DUST_PLUME,
    WHITE_SMOKE,
    GUST,
    SMALL_GUST,
    GUST_EMITTER_LARGE,
    GUST_EMITTER_SMALL,
    TRIAL_SPAWNER_DETECTION,
    TRIAL_SPAWNER_DETECTION_OMINOUS,
    VAULT_CONNECTION,
    INFESTED,
    ITEM_COBWEB,
    DUST_PILLAR(BlockData.class),
    OMINOUS_SPAWNING,
    RAID_OMEN,
    TRIAL_OMEN,
    BLOCK_CRUMBLE(BlockData.class),
    TRAIL(Trail.class),
    BLOCK_MARKER(BlockData.class);

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * Bukkit's DustOptions rejects a null colour with IllegalArgumentException; this
         * constructor stores whatever it is given.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }

        @Override
        public String toString() {
            return "color=" + color + " size=" + size;
        }
    }

    public static final class DustTransition extends DustOptions {
        private final Color toColor;

        /**
         * Bukkit's DustTransition also offers getToColor; here the target colour can only be seen
         * through toString.
         */
        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }

        @Override
        public String toString() {
            return "color=" + getColor() + " to=" + toColor + " size=" + getSize();
        }
    }

    public static final class Trail {
        private final Location target;
        private final Color color;
        private final int duration;

        /**
         * Bukkit's Trail has getters for its target, colour and duration; this one shows them only
         * through toString.
         */
        public Trail(Location target, Color color, int duration) {
            this.target = target;
            this.color = color;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "color=" + color + " target=" + target + " duration=" + duration;
        }
    }

    /**
     * Marker types for data the stand-in server does not model; nothing in it builds them.
     */
    public interface BlockData {
    }

    /**
     * In Bukkit, block data and vibrations are full types of their own outside Particle; these
     * empty interfaces serve only as the data types in the particle table.
     */
    public interface Vibration {
    }
}
