/*
 * Runs a Minecraft trivia round on top of ChatRoundGame by supplying questions through its
 * makeQuestion override. Each row of the static table holds the question text first, then every
 * accepted answer, with the Russian strings passed through L.t. The constructor builds one
 * shuffled order of row indices per instance, and makeQuestion walks that order with a running
 * counter, so no question repeats until all rows have been asked.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;

/**
 * Adds to the parent only its catalogue metadata and the question source; the table and the
 * shuffled order are its only state.
 */
public final class QuizGame extends ChatRoundGame {

    /** {вопрос, принимаемые ответы...} */
    private static final String[][] Q = {
            {L.t("Сколько блоков обсидиана нужно для портала в Незер без углов?"), "10", L.t("десять")},
            {L.t("Какой моб взрывается, подойдя к игроку?"), L.t("крипер"), L.t("криппер"), "creeper"},
            {L.t("Как зовут босса Края?"), L.t("дракон"), L.t("эндер дракон"), L.t("дракон края"), L.t("эндердракон"), "ender dragon"},
            {L.t("Сколько слотов в хотбаре?"), "9", L.t("девять")},
            {L.t("Из какого блока строят портал в Незер?"), L.t("обсидиан"), "obsidian"},
            {L.t("Какой моб даёт шерсть?"), L.t("овца"), L.t("овцы"), L.t("овечка")},
            {L.t("Что нужно дать волку, чтобы приручить его?"), L.t("кость"), L.t("кости"), "bone"},
            {L.t("Сколько сердец у игрока при полном здоровье?"), "10", L.t("десять")},
            {L.t("Какой моб телепортируется, если посмотреть ему в глаза?"), L.t("эндермен"), L.t("эндермэн"), L.t("странник края"), "enderman"},
            {L.t("Во что превращается житель от удара молнии?"), L.t("ведьма"), L.t("ведьму"), "witch"},
            {L.t("Сколько железных блоков нужно для железного голема?"), "4", L.t("четыре")},
            {L.t("Какой моб бросает трезубцы?"), L.t("утопленник"), L.t("утопленники"), "drowned"},
            {L.t("Самая прочная броня в игре?"), L.t("незеритовая"), L.t("незерит"), L.t("незеритовая броня"), "netherite"},
            {L.t("Какой моб даёт чернильный мешок?"), L.t("спрут"), L.t("осьминог"), L.t("кальмар"), "squid"},
            {L.t("Сколько минут длятся одни игровые сутки?"), "20", L.t("двадцать")},
            {L.t("Какой моб живёт в бастионах и любит золото?"), L.t("пиглин"), L.t("пиглины"), "piglin"},
            {L.t("Что нужно, кроме палки, чтобы скрафтить факел?"), L.t("уголь"), L.t("древесный уголь"), "coal"},
            {L.t("Как называется измерение с драконом и эндерменами?"), L.t("край"), L.t("энд"), "end", L.t("эндер мир")},
            {L.t("Какой блок притягивает молнию?"), L.t("громоотвод"), "lightning rod"},
            {L.t("Какой моб опыляет цветы?"), L.t("пчела"), L.t("пчелы"), L.t("пчёлы"), "bee"},
            {L.t("Сколько глаз Края нужно, чтобы активировать портал в Край?"), "12", L.t("двенадцать")},
            {L.t("Какой босс призывается из песка душ и трёх черепов?"), L.t("иссушитель"), L.t("визер"), "wither"},
            {L.t("Какой инструмент нужен, чтобы добыть алмазную руду (минимум)?"), L.t("железная кирка"), L.t("железная"), "iron pickaxe"},
            {L.t("Из чего крафтят глаз Края? (назови жемчуг и …)"), L.t("огненный порошок"), L.t("порошок ифрита"), "blaze powder"},
            {L.t("Какой блок нужен для зачаровывания предметов?"), L.t("стол зачарования"), L.t("чародейский стол"), L.t("стол зачаровывания"), "enchanting table"},
            {L.t("Какое животное можно оседлать и управлять морковкой на удочке?"), L.t("свинья"), L.t("свинью"), "pig"},
            {L.t("Какой моб появляется при ударе молнии в свинью?"), L.t("зомби пиглин"), L.t("зомбифицированный пиглин"), L.t("зомби-пиглин"), L.t("свинозомби")},
            {L.t("Сколько предметов помещается в одну стопку земли?"), "64", L.t("шестьдесят четыре")},
            {L.t("Какой светящийся блок Незера добывают для зелий и маяков?"), L.t("светокамень"), L.t("светящийся камень"), L.t("глоустоун"), "glowstone"},
            {L.t("Какое зелье позволяет дышать под водой?"), L.t("подводное дыхание"), L.t("зелье подводного дыхания"), L.t("водное дыхание")},
            {L.t("Какой моб кричит «Хмм»?"), L.t("житель"), L.t("жители"), "villager"},
            {L.t("Из какого материала делают кирку, которая добывает древние обломки (минимум)?"), L.t("алмаз"), L.t("алмазная"), L.t("алмазная кирка"), "diamond"},
    };

    /**
     * Holds a permutation of the row indices into Q, filled once in the constructor, so its size
     * always equals Q.length.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Counts the questions served so far; it only grows, and the modulo in makeQuestion maps it
     * onto order.
     */
    private int idx;

    public QuizGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
        // Adds indices 0 to Q.length - 1 in sequence, so the shuffle below permutes every row
        // exactly once.
        for (int i = 0; i < Q.length; i++) order.add(i);
        // Shuffled once per instance with the parent's rnd, so each game instance gets its own
        // sequence, but that same sequence then repeats on every later pass through the table.
        Collections.shuffle(order, rnd);
    }

    /**
     * The id stays a fixed literal, while the name and description are localized through L.t.
     */
    @Override public String id() { return "quiz"; }
    @Override public String name() { return L.t("Викторина"); }
    @Override public String description() { return L.t("Отвечай в чат на вопросы о Майнкрафте быстрее всех"); }
    @Override public Material icon() { return Material.BOOK; }

    @Override
    protected String[] makeQuestion() {
        // With 32 rows, the first 32 calls return rows order[0] through order[31]; the 33rd call
        // has idx 32, and 32 % 32 = 0 goes back to order[0]. The shared table row itself is
        // returned, so element 0 is the question and the rest are the accepted answers.
        return Q[order.get(idx++ % order.size())];
    }
}
