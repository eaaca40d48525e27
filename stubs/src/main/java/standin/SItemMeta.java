// Stand-in server (not Paper): the item meta behind every ItemStack; sub-classes mark the material-specific kinds.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/**
 * Values live in one map under their YAML key; each is replaced, never changed in place, so copies
 * share them safely. Unset values are absent, which makes equality and "has meta" plain map checks.
 */
public class SItemMeta implements Damageable {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Map<String, Object> v = new LinkedHashMap<>();
    private PersistentDataContainer pdc = new PersistentDataContainer();

    static final class Potion extends SItemMeta implements PotionMeta {}
    static final class Firework extends SItemMeta implements FireworkMeta {}
    static final class Leather extends SItemMeta implements LeatherArmorMeta {}
    static final class Skull extends SItemMeta implements SkullMeta {}
    static final class FilledMap extends SItemMeta implements MapMeta {}

    /** An empty meta of the kind the material carries. */
    public static SItemMeta of(Material type) {
        String n = type.name();
        return switch (n) {
            case "POTION", "SPLASH_POTION", "LINGERING_POTION", "TIPPED_ARROW" -> new Potion();
            case "FIREWORK_ROCKET" -> new Firework();
            case "FILLED_MAP" -> new FilledMap();
            default -> n.startsWith("LEATHER_") ? new Leather()
                    : n.matches("(?!PISTON).*_(HEAD|SKULL)") ? new Skull() : new SItemMeta();
        };
    }

    /** A copy of this meta, of the kind the material carries. */
    public SItemMeta copyFor(Material type) { return into(of(type)); }

    @Override public SItemMeta clone() {
        try {
            return into((SItemMeta) super.clone());
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private SItemMeta into(SItemMeta c) {
        c.v = new LinkedHashMap<>(v);
        c.pdc = new PersistentDataContainer();
        pdc.copyTo(c.pdc, true);
        return c;
    }

    public boolean isEmpty() { return v.isEmpty() && pdc.isEmpty(); }

    private void put(String k, Object o) {
        if (o == null || o instanceof Collection<?> c && c.isEmpty() || o instanceof Map<?, ?> m && m.isEmpty()) v.remove(k);
        else v.put(k, o);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String k, T def) { return (T) v.getOrDefault(k, def); }

    // ---- ItemMeta ----

    @Override public void displayName(Component name) { put("name", name); }
    /** The display name, or null (for the console). */
    public Component name() { return get("name", null); }
    @Override public void lore(List<? extends Component> lore) { put("lore", lore == null ? null : List.copyOf(lore)); }

    @Override public void addItemFlags(ItemFlag... flags) {
        Set<ItemFlag> s = EnumSet.noneOf(ItemFlag.class);
        s.addAll(get("flags", Set.<ItemFlag>of()));
        s.addAll(List.of(flags));
        put("flags", s);
    }

    @Override public void setUnbreakable(boolean b) { put("unbreakable", b ? true : null); }

    @Override public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        Map<Enchantment, Integer> m = new LinkedHashMap<>(get("enchants", Map.<Enchantment, Integer>of()));
        Integer old = m.put(e, level);
        put("enchants", m);
        return old == null || old != level;
    }

    public int getEnchantLevel(Enchantment e) { return get("enchants", Map.<Enchantment, Integer>of()).getOrDefault(e, 0); }

    @Override public void setEnchantmentGlintOverride(Boolean glint) { put("glint", glint); }
    @Override public void setItemModel(NamespacedKey model) { put("model", model); }
    @Override public void setHideTooltip(boolean hide) { put("hide-tooltip", hide ? true : null); }

    @Override public boolean addAttributeModifier(Attribute a, AttributeModifier mod) {
        Map<Attribute, List<AttributeModifier>> m = new LinkedHashMap<>(get("attributes", Map.<Attribute, List<AttributeModifier>>of()));
        List<AttributeModifier> l = new ArrayList<>(m.getOrDefault(a, List.of()));
        if (l.contains(mod)) return false;
        l.add(mod);
        m.put(a, List.copyOf(l));
        put("attributes", m);
        return true;
    }

    /** The item's own modifiers of an attribute (they replace the material's defaults), for the server's combat. */
    public List<AttributeModifier> modifiers(Attribute a) {
        return get("attributes", Map.<Attribute, List<AttributeModifier>>of()).getOrDefault(a, List.of());
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public void setDamage(int damage) { put("damage", damage == 0 ? null : damage); }

    // ---- sub-kinds (declared by their interfaces) ----

    public void setBasePotionType(PotionType type) { put("potion", type); }

    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        List<PotionEffect> l = new ArrayList<>(get("effects", List.<PotionEffect>of()));
        int i = 0;
        while (i < l.size() && l.get(i).getType() != effect.getType()) i++;
        if (i < l.size() && !overwrite) return false;
        if (i < l.size()) l.set(i, effect); else l.add(effect);
        put("effects", List.copyOf(l));
        return true;
    }

    public void setColor(Color color) { put("color", color); }

    public void addEffect(FireworkEffect effect) {
        List<FireworkEffect> l = new ArrayList<>(get("firework-effects", List.<FireworkEffect>of()));
        l.add(effect);
        put("firework-effects", List.copyOf(l));
    }

    public void setPower(int power) {
        if (power < 0 || power > 255) throw new IllegalArgumentException("Power cannot be less than zero or greater than 255");
        put("power", power);
    }

    public int getPower() { return get("power", 0); }

    public boolean setOwningPlayer(OfflinePlayer owner) { put("owner", owner); return true; }

    public void setMapView(MapView map) { put("map", map); }

    // ---- equality and YAML ----

    @Override public boolean equals(Object o) {
        return o instanceof SItemMeta m && m.getClass() == getClass() && v.equals(m.v) && pdc.equals(m.pdc);
    }

    @Override public int hashCode() { return v.hashCode() * 31 + pdc.hashCode(); }

    /** Plain YAML values: text as MiniMessage, enums by name, keys as text, players by UUID, maps by id. */
    public Map<String, Object> serialize() {
        @SuppressWarnings("unchecked") Map<String, Object> out = (Map<String, Object>) out(v);
        if (!pdc.isEmpty()) out.put("pdc", pdc.toYaml());
        return out;
    }

    private static Object out(Object o) {
        if (o instanceof Component c) return MM.serialize(c);
        if (o instanceof Enum<?> e) return e.name();
        if (o instanceof NamespacedKey k) return k.asString();
        if (o instanceof OfflinePlayer p) return p.getUniqueId().toString();
        if (o instanceof MapView m) return m.getId();
        if (o instanceof Collection<?> c) return c.stream().map(SItemMeta::out).toList();
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> r = new LinkedHashMap<>();
            m.forEach((k, x) -> r.put(String.valueOf(out(k)), out(x)));
            return r;
        }
        return o;
    }

    /** The meta of a {@link #serialize()} map, for the given material. */
    public static SItemMeta read(Material type, Map<?, ?> m) {
        SItemMeta r = of(type);
        m.forEach((k, o) -> {
            if (k.equals("pdc")) r.pdc.fromYaml((Map<?, ?>) o);
            else if (!k.equals("==")) r.put((String) k, in((String) k, o));
        });
        return r;
    }

    private static Object in(String k, Object o) {
        return switch (k) {
            case "name" -> MM.deserialize((String) o);
            case "lore" -> ((List<?>) o).stream().map(s -> MM.deserialize((String) s)).toList();
            case "flags" -> {
                Set<ItemFlag> s = EnumSet.noneOf(ItemFlag.class);
                for (Object f : (List<?>) o) s.add(ItemFlag.valueOf((String) f));
                yield s;
            }
            case "enchants" -> {
                Map<Enchantment, Integer> r = new LinkedHashMap<>();
                ((Map<?, ?>) o).forEach((e, l) -> r.put(Enchantment.valueOf((String) e), ((Number) l).intValue()));
                yield r;
            }
            case "attributes" -> {
                Map<Attribute, List<?>> r = new LinkedHashMap<>();
                ((Map<?, ?>) o).forEach((a, l) -> r.put(Attribute.valueOf((String) a), List.copyOf((List<?>) l)));
                yield r;
            }
            case "model" -> NamespacedKey.fromString((String) o);
            case "potion" -> PotionType.valueOf((String) o);
            case "owner" -> Bukkit.getOfflinePlayer(UUID.fromString((String) o));
            case "map" -> Bukkit.getMap(((Number) o).intValue());
            case "damage", "power" -> ((Number) o).intValue();
            default -> o;
        };
    }
}
