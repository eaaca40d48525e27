package dev.calvator.funpack.royale;

import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Реестр правил Royale: встроенные, свои ({@link #setCustom}) и внешние ({@link #registerExternal}).
 *  Порядок {@link #all()} стабилен: сначала встроенные, затем свои, потом внешние. */
public final class RoyaleRules {
    private RoyaleRules() {}

    private static List<RoyaleRule> builtin;
    private static final Map<String, RoyaleRule> custom = new LinkedHashMap<>();
    /** id в нижнем регистре → внешнее правило. */
    private static final Map<String, RoyaleRule> external = new LinkedHashMap<>();
    private static List<RoyaleRule> cache;
    private static Set<String> disabled = Set.of();

    private static synchronized List<RoyaleRule> builtin() {
        if (builtin == null) {
            List<RoyaleRule> all = new ArrayList<>();
            RulesBody.add(all);
            RulesKits.add(all);
            RulesCombat.add(all);
            RulesMove.add(all);
            RulesWorld.add(all);
            RulesSocial.add(all);
            Set<String> ids = new HashSet<>();
            // Builtin ids must be unique with exact case, checked once on first load; a duplicate
            // makes every later call throw again.
            for (RoyaleRule r : all)
                if (!ids.add(r.id)) throw new IllegalStateException(L.t("Повтор id правила: ") + r.id);
            builtin = Collections.unmodifiableList(all);
        }
        return builtin;
    }

    /** Все правила: встроенные, затем свои, затем внешние (без дублей по id без учёта регистра). */
    public static synchronized List<RoyaleRule> all() {
        if (cache == null) {
            // Builtin ids go into the set first, so a custom or external rule with the same id in
            // any case is dropped. Custom rules are added before external ones and win over them.
            List<RoyaleRule> out = new ArrayList<>(builtin());
            Set<String> ids = new HashSet<>();
            for (RoyaleRule r : out) ids.add(r.id.toLowerCase());
            for (RoyaleRule r : custom.values()) if (ids.add(r.id.toLowerCase())) out.add(r);
            for (RoyaleRule r : external.values()) if (ids.add(r.id.toLowerCase())) out.add(r);
            cache = Collections.unmodifiableList(out);
        }
        return cache;
    }

    /** Невыключенные правила в порядке {@link #all()}. */
    public static List<RoyaleRule> enabled() {
        List<RoyaleRule> out = new ArrayList<>();
        for (RoyaleRule r : all()) if (!disabled.contains(r.id.toLowerCase())) out.add(r);
        return out;
    }

    /**
     * Not synchronized: it reads whichever set setDisabled last stored.
     */
    public static boolean isEnabled(RoyaleRule r) { return !disabled.contains(r.id.toLowerCase()); }

    /** Применить выключенные id (хранятся в нижнем регистре). */
    public static synchronized void setDisabled(Collection<String> ids) {
        Set<String> s = new HashSet<>();
        for (String id : ids) s.add(id.toLowerCase());
        // The whole set is swapped rather than mutated. all() stays cached because enabled()
        // filters at call time.
        disabled = s;
    }

    /** Заменить свои правила; правило с id, уже занятым встроенным, в {@link #all()} не попадает. */
    public static synchronized void setCustom(Collection<RoyaleRule> rules) {
        custom.clear();
        // A later rule whose id differs only in case replaces the earlier one.
        for (RoyaleRule r : rules) custom.put(r.id.toLowerCase(), r);
        cache = null;
    }

    /** Зарегистрировать внешнее правило. {@code id} должен быть уникален среди всех правил, иначе ошибка. */
    public static synchronized void registerExternal(RoyaleRule r) {
        // Only ids visible in all() count, so a custom rule hidden by a builtin does not block
        // registration.
        if (byId(r.id) != null)
            throw new IllegalArgumentException("Royale rule id already used: " + r.id);
        external.put(r.id.toLowerCase(), r);
        cache = null;
    }

    public static int builtinCount() { return builtin().size(); }

    /** Число своих правил. */
    public static int customCount() { return custom.size(); }

    public static RoyaleRule byId(String id) {
        // Searches in all() order and so returns only the rule that won a duplicate id.
        for (RoyaleRule r : all()) if (r.id.equalsIgnoreCase(id)) return r;
        return null;
    }
}
