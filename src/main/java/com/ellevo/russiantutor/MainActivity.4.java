package com.ellevo.russiantutor;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    int carousel;
    JSONObject state = new JSONObject();
    LinearLayout content;
    Typeface fontRegular;

    String selectedSkill;
    String selectedLesson;

    /**
     * The lesson's rule and hint take priority, with the skill's values used when the lesson has
     * none.
     */
    void explanation() {
        header("Разберём правило");
        JSONObject s = skill(selectedSkill);
        JSONObject lesson = chosenLesson();
        LinearLayout top = panel(content, 0xff7853f5, 0xff3168df);
        centered(top, s.optInt("grade") + " КЛАСС · УРОК " + lesson.optInt("number") + " ИЗ " + lesson.optInt("count"), 14, 0xffddebff, true);
        gap(top, 12); centered(top, lesson.optString("title"), 27, 0xffffffff, true);
        gap(top, 14); hero(top, 115);

        LinearLayout rule = panel(content, 0xffddf4ff, 0xffe8e4ff);
        headingCard(rule, "Главное правило"); cardText(rule, lesson.optString("rule", s.optString("rule")));
        LinearLayout ex = card(); headingCard(ex, s.optString("exampleTitle", "Посмотрим на примере")); cardText(ex, s.optString("example"));
        LinearLayout hint = panel(content, 0xffffe8b8, 0xffffd6a2); headingCard(hint, "Как запомнить"); cardText(hint, lesson.optString("hint", s.optString("hint")));
        button(content, "Попробовать самому · " + lesson.optInt("exerciseCount") + " заданий", () -> start("lesson", selectedSkill, selectedLesson), true);
    }

    // Starts a new session; if one is already running, asks whether to replace it or continue.
    void start(String type, String skill, String lesson) {
        // Resets the carousel and shows the preparing screen before the start command is sent.
        Runnable launch = () -> {
            carousel = 0; go("preparing");
            // Null skill or lesson is left out, so the command carries only what was given.
            JSONObject command = command("start", "type", type); try { if (skill != null) command.put("id", skill); if (lesson != null) command.put("lesson", lesson); } catch (Exception ignored) {}
            // After the session starts, a word task still needs its tiles fetched before resume()
            // can show it.
            send(command, () -> { if (isWords() && !session().has("tiles")) send(command("tiles"), this::resume); else resume(); });
        };
        // "Начать новое" replaces the running session, and "Продолжить начатое" keeps it.
        if (hasSession()) new AlertDialog.Builder(this).setTitle("Начать новое занятие?")
            .setMessage("Начатую подборку можно продолжить с главной. Проверенные ответы и награды сохранятся при замене.")
            .setPositiveButton("Начать новое", (d, w) -> launch.run()).setNegativeButton("Продолжить начатое", (d, w) -> resume()).show();
        else launch.run();
    }
    /**
     * The order matters: a checked answer goes to feedback before any tile fetch. A word task
     * without tiles asks for them and calls itself again once the reply arrives.
     */
    void resume() {
        if (!hasSession()) { go("home"); return; }
        if (session().optBoolean("checked")) { go("feedback"); return; }
        if (isWords() && !session().has("tiles")) { send(command("tiles"), this::resume); return; }
        // Every type other than "diagnostic", including "review", uses the lesson screen.
        go(!session().optString("type").equals("diagnostic") ? "lesson" : "diagnostic");
    }

    void preparing() {
        header("Готовим занятие");
        hero(content, 235);
        centered(content, "Подбираем твой\nследующий шаг", 29, 0xffffffff, true);
        LinearLayout checks = panel(content, 0xff4540b2, 0xff296fc8);
        label(checks, "✓ Проверяем учебный маршрут", 20, 0xffffffff, true); gap(checks, 18);
        label(checks, "• Собираем объяснение и задания", 20, 0xffffffff, true); gap(checks, 18);
        label(checks, "• Учитываем пройденные темы", 20, 0xffffffff, true);
        checks.addView(new ProgressBar(this), new LinearLayout.LayoutParams(-1, dp(44)));
        sub(content, "Программа работает без интернета.");
    }

    // Word-tile assembly is used only for lesson sentence workshops whose answer has 3 to 8 words.
    boolean isWords() {
        JSONObject q = question(); if (q == null) return false;
        // Trimming first keeps leading spaces from adding an empty first word. An empty answer
        // still splits into one element, so it never counts as a word task. For example, "Мама
        // мыла раму" gives 3 words.
        int count = q.optString("correctAnswer").trim().split("\\s+").length;
        return session().optString("type").equals("lesson") && q.optString("gameMode").equals("sentenceWorkshop") && count >= 3 && count <= 8;
    }

    String modeName(String mode) {
        // Any unlisted or empty mode falls back to the detective title.
        return switch (mode) {
            case "ruleLab" -> "Лаборатория правил";
            case "sentenceWorkshop" -> "Мастерская фраз";
            case "proofChallenge" -> "Проверка доказательств";
            default -> "Словесный детектив";
        };
    }

    void practice() {
        if (!hasSession()) { go("home"); return; }
        JSONObject s = session(), q = question(); if (q == null) { go("home"); return; }
        String type = s.optString("type"), mode = q.optString("gameMode");
        header(type.equals("diagnostic") ? "Диагностика" : type.equals("review") ? "Повторение" : modeName(mode));
        // The index is shown one-based: index 0 of 5 questions reads "Задание 1 из 5".
        label(content, "Задание " + (s.optInt("index") + 1) + " из " + arr(s, "questions").length() + "    ★ " + state.optInt("stars") + " / 10", 16, 0xff59678b, true);
        progress(content, s.optInt("index") + 1, arr(s, "questions").length(), 0xff6529df);
        int cardColor = mode.equals("ruleLab") ? 0xffffe8b8 : mode.equals("proofChallenge") ? 0xffd9f7e8 : 0xffe8e4ff;
        LinearLayout task = panel(content, cardColor, 0xffddf4ff);
        if (!type.equals("diagnostic")) { label(task, mode.equals("proofChallenge") ? "ВЫБЕРИ ВЕРНОЕ ДОКАЗАТЕЛЬСТВО" : mode.equals("ruleLab") ? "ПРОВЕРЬ ПРАВИЛО НА ПРИМЕРЕ" : mode.equals("sentenceWorkshop") ? (isWords() ? "СОБЕРИ ФРАЗУ ИЗ СЛОВ" : "ВЫБЕРИ ВЕРНЫЙ ОТВЕТ") : "НАЙДИ ВЕРНЫЙ ОТВЕТ", 14, 0xff6529df, true); gap(task, 10); }
        // Uses the question's own skill name, otherwise the title of the skill found by skillID.
        if (type.equals("diagnostic")) { label(task, q.optString("skillName", skill(q.optString("skillID")).optString("title")), 15, 0xff6529df, true); gap(task, 10); }
        centered(task, q.optString("prompt"), 26, 0xff141754, true);
        if (isWords()) {
            LinearLayout built = card(); headingCard(built, "Собери фразу из всех слов");
            JSONArray tiles = arr(s, "tiles"), order = arr(s, "wordOrder");
            StringBuilder sentence = new StringBuilder();
            // Rebuild the phrase from the tiles in the order the user picked them.
            for (int i = 0; i < order.length(); i++) for (int j = 0; j < tiles.length(); j++) if (tiles.optJSONObject(j).optInt("id") == order.optInt(i)) { sentence.append(tiles.optJSONObject(j).optString("text")).append(' '); }
            cardText(built, sentence.length() == 0 ? "Нажимай на слова по порядку" : sentence.toString());
            Flow flow = new Flow(); LinearLayout.LayoutParams flowParams = new LinearLayout.LayoutParams(-1, -2); flowParams.topMargin = dp(12); content.addView(flow, flowParams);
            // Only tiles not yet placed are offered as chips.
            for (int i = 0; i < tiles.length(); i++) { JSONObject tile = tiles.optJSONObject(i); boolean used = false; for (int j = 0; j < order.length(); j++) used |= order.optInt(j) == tile.optInt("id"); if (!used) wordChip(flow, tile.optString("text"), () -> send(command("word", "id", tile.optInt("id")), null)); }
            button(content, "↶ Убрать последнее слово", () -> send(command("undo"), null), false); button(content, "Собрать заново", () -> send(command("clearWords"), null), false);
        } else {
        JSONArray answers = arr(q, "answers");
        for (int i = 0; i < answers.length(); i++) {
            // Selection is matched by answer text, not by index, so identical answer strings would
            // all show as selected.
            String answer = answers.optString(i); boolean selected = answer.equals(s.optString("selection"));
            // Copies the loop counter so the lambda captures a fixed value per button.
            int index = i;
            TextView choice = button(content, (selected ? "✓  " : "") + answer, () -> send(command("select", "index", index), null), selected); choice.setTextSize(22); choice.setMinHeight(dp(64));
        }
        }
        // The check stays disabled when the selection key is missing or holds JSON null. It is
        // drawn at 45% opacity while disabled.
        TextView check = button(content, "Проверить ответ", () -> send(command("answer"), () -> go("feedback")), true); check.setEnabled(!s.isNull("selection") && s.has("selection")); check.setAlpha(check.isEnabled()?1:.45f);
        button(content, "Продолжить позже", () -> go("home"), false);
    }
    void wordChip(Flow parent, String text, Runnable action) {
        TextView v = new TextView(this); v.setText(text); v.setTextSize(22); v.setTextColor(0xff141754); v.setTypeface(fontRegular); v.setPadding(dp(17), dp(14), dp(17), dp(14));
        // Focusable so the chip can take focus without touch.
        v.setBackground(gradient(0xffffe8b8, 0xffffd6a2, 18)); v.setElevation(dp(2)); v.setOnClickListener(x -> action.run()); v.setFocusable(true); parent.addView(v, new ViewGroup.LayoutParams(-2, -2));
    }

    void feedback() {
        header("Разберём ответ");
        JSONObject s = session(), q = question(); if (q == null) { go("home"); return; }
        boolean ok = s.optBoolean("wasCorrect");
        hero(content, 145); centered(content, ok ? "Верно! Отличная работа" : "Почти получилось", 27, 0xff141754, true);
        LinearLayout result = panel(content, ok ? 0xffd9f7e8 : 0xffffe7cd, ok ? 0xffe8f8ff : 0xfffff1e5);
        headingCard(result, ok ? "Ты нашёл правильный ответ" : "Правильный ответ"); cardText(result, q.optString("correctAnswer"));
        String explanation = q.optString("explanation"); if (!explanation.isEmpty()) { LinearLayout why = card(); headingCard(why, "Почему так"); cardText(why, explanation); }
        // The index is zero-based, so the last question is at length-1. When "next" ends the
        // session, lastResult decides between the diagnostic result and the completion screen.
        button(content, s.optInt("index") == arr(s, "questions").length()-1 ? "Узнать результат" : "Следующее задание  →", () -> send(command("next"), () -> { carousel = 0; if (hasSession()) resume(); else go(obj(state, "lastResult").optString("type").equals("diagnostic") ? "diagnosticResult" : "completion"); }), true);
        button(content, "Продолжить позже", () -> go("home"), false);
    }
    void result() {
        header("Результат");
        JSONObject r = obj(state, "lastResult"); hero(content, 190);
        boolean diagnostic = r.optString("type").equals("diagnostic"); centered(content,
            diagnostic ? "Отличное начало!" : r.optBoolean("mastered") ? "Тема освоена!" : r.optBoolean("passed") ? "Отличная работа!" : "Ещё немного тренировки", 29, 0xffffffff, true);
        LinearLayout score = card(); centered(score, r.optInt("correct") + " из " + r.optInt("total"), 38, 0xff141754, true); gap(score, 10); centered(score, "правильных ответов", 18, 0xff59678b, false);
        if (!diagnostic) { cardText(score, "+" + r.optInt("points") + " " + plural(r.optInt("points"), "балл", "балла", "баллов") + " активности"); cardText(score, r.optBoolean("mastered") ? "Знание закреплено после трёх повторений." : r.optString("type").equals("review") ? "Следующая проверка запланирована по результатам повторения." : r.optBoolean("passed") ? "Урок засчитан. Продолжим следующий шаг темы." : "Занятие сохранено. Чтобы засчитать урок, допускается не больше одной ошибки."); }
        else { cardText(score, "Персональный маршрут обновлён. Начнём с понятных объяснений."); evidenceCards(false); }
        button(content, "Перейти к занятиям", () -> go("home"), false);
    }
}
