/*
 * Runs a chat quiz that tick() switches between a pause and an open question. When the pause
 * reaches nextAt, next() asks makeQuestion() for a question with its accepted answers and opens
 * the round. Chat goes to onChat(), which normalises each message and every answer before
 * comparing them. The first correct answer or the end of the timer closes the question and
 * schedules the next one 60 ticks later. After rounds() questions, the game ends with the top
 * scorers.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Base for chat question games: each round poses a question, players answer
 * in chat, the first correct answer scores. Subclasses only supply the
 * questions and accepted answers.
 */
abstract class ChatRoundGame extends MiniGame {

    protected ChatRoundGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override
    protected dev.calvator.funpack.games.ArenaThemes.Theme theme() {
        return dev.calvator.funpack.games.ArenaThemes.Theme.STAGE;
    }

    @Override
    protected int themeRadius() {
        return 12;
    }

    /** [0] — вопрос, [1..] — любой из принимаемых ответов. */
    protected abstract String[] makeQuestion();

    protected int rounds() {
        return 10;
    }

    protected int roundSeconds() {
        return 20;
    }

    @Override
    public int minPlayers() {
        return 1;
    }

    @Override
    public int defaultMinutes() {
        return 0;
    }                  // Кончается сама после rounds() вопросов

    @Override
    protected boolean lastStanding() {
        return false;
    }

    @Override
    protected boolean freezeOnCountdown() {
        return false;
    }

    @Override
    protected boolean wantsChat() {
        return true;
    }

    @Override
    protected boolean showScoreBar() {
        return false;
    }

    @Override
    protected void setup() {
    }

    private int round;
    private boolean open;                      // Ждём ответа
    private int roundStart;
    private int nextAt = 30;                   // Первый вопрос после отсчёта
    private String question;
    private final List<String> answers = new ArrayList<>();

    /**
     * Lowercases, folds ё into е, turns anything other than Latin or Cyrillic letters, digits and
     * spaces into a space, then collapses and trims the spaces: "  Hello, World!" becomes "hello
     * world".
     */
    static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replace('ё', 'е')
                .replaceAll("[^a-zа-я0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    @Override
    protected void tick() {
        if (!open) {
            if (ticks >= nextAt) next();
            return;
        }
        // left counts down in ticks from roundSeconds() × 20; with 20 seconds it starts at 400, so
        // left % 20 == 0 falls on whole seconds.
        int left = roundSeconds() * 20 - (ticks - roundStart);
        // Countdown above the hotbar, refreshed once a second

        if (left % 20 == 0) {
            for (Player p : alivePlayers())
                Fx.actionBar(p, L.t("<yellow>Вопрос ") + round + "/" + rounds() + " <gray>• <white>"
                        + (left / 20) + L.t(" сек <gray>• твои очки: <white>") + score(p));
        }
        // On timeout answers.get(0) is revealed, so the first accepted answer also serves as the
        // displayed one.
        if (left <= 0) {
            open = false;
            nextAt = ticks + 60;
            send(L.t("<gray>Время вышло! Ответ: <gold>") + Fx.esc(answers.get(0)));
            soundAll(Sound.ENTITY_VILLAGER_NO, 1f, 1f);
        }
    }

    private void next() {
        round++;
        // round is raised before the check, so the call after the last question finishes the game
        // instead of asking another.
        if (round > rounds()) {
            finish(topScorers());
            return;
        }
        String[] q = makeQuestion();
        question = q[0];
        answers.clear();
        // Every element after index 0 is accepted, and makeQuestion() has to supply at least one,
        // because the reveal reads answers.get(0).
        for (int i = 1; i < q.length; i++) answers.add(q[i]);
        open = true;
        roundStart = ticks;
        titleAll(L.t("<yellow><bold>Вопрос ") + round + "/" + rounds(),
                L.t("<white>Смотри в чат и пиши ответ!"), 30);
        send(L.t("<yellow><bold>Вопрос ") + round + ":</bold> <white>" + Fx.esc(question));
        soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
    }

    @Override
    protected void onChat(Player p, String text) {
        // Between questions, chat is relayed to everyone without being checked.
        if (!open) {
            send("<gray>" + Fx.esc(p.getName()) + ": " + Fx.esc(text));
            return;
        }
        String a = norm(text);
        for (String ans : answers) {
            if (norm(ans).equals(a)) {
                // Closing the round before scoring sends later messages in the same round to the
                // relay branch, so only the first correct answer scores.
                open = false;
                nextAt = ticks + 60;
                addScore(p, 1);
                titleAll("<green>" + Fx.esc(p.getName()) + L.t(" — верно!"),
                        L.t("<white>Ответ: <gold>") + Fx.esc(answers.get(0)), 40);
                send("<green>✔ " + Fx.esc(p.getName()) + L.t(" <gray>ответил верно: <gold>")
                        + Fx.esc(answers.get(0)) + L.t(" <gray>(очки: <white>") + score(p) + "<gray>)");
                soundAll(Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.3f);
                return;
            }
        }
        // Неверный ответ тоже показываем всем.
        send("<red>✖ <gray>" + Fx.esc(p.getName()) + ": " + Fx.esc(text));
    }

    @Override
    protected String barText() {
        Player l = leader();
        // Clamps the number shown to 1..rounds(), so the bar reads 1 before the first question and
        // never goes past the last.
        return "<gold><bold>" + name() + L.t("</bold> <gray>• вопрос <white>")
                + Math.min(Math.max(round, 1), rounds()) + "/" + rounds()
                + (l != null ? L.t(" <gray>• лидер: <yellow>") + Fx.esc(l.getName()) + " <white>" + score(l) : "");
    }
}
