package com.ellevo.russiantutor;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    FrameLayout root;
    LinearLayout shell;
    LinearLayout content;
    TextView developerCorner;
    Typeface fontRegular;
    JSONObject state = new JSONObject();
    JSONArray skills = new JSONArray();
    boolean ready;
    boolean busy;
    volatile boolean serviceMode;
    long secretAt;
    int secretTaps;

    void report() {
        header("Отчёт для родителей");
        LinearLayout card = card();
        headingCard(card, profile().optString("name") + " · " + profile().optInt("grade") + " класс");
        cardText(card, "Пройдено уроков: " + arr(state, "completed").length());
        cardText(card, "Выполнено заданий: " + state.optInt("attempts"));
        // Accuracy is hidden until the first attempt so 0 attempts never shows a percentage.
        cardText(card, state.optInt("attempts") == 0
                ? "Точность появится после первого занятия."
                : "Точность в занятиях: " + accuracy() + "%");
        cardText(card, "Баллы за неделю: " + state.optInt("thisWeek"));
        label(card, "Диагностика учитывается отдельно от точности в занятиях.", 15, -10918005, false);
        evidenceCards(true);
        evidenceCards(false);
        LinearLayout history = card();
        headingCard(history, "Предыдущие недели");
        JSONArray weeks = arr(state, "weeklyHistory");
        if (weeks.length() == 0) {
            cardText(history, "История появится после первой недели занятий.");
        }
        for (int i = 0; i < weeks.length(); i++) {
            JSONObject week = weeks.optJSONObject(i);
            cardText(history, week.optString("start") + ": " + week.optInt("points") + " / " + week.optInt("goal"));
            progress(history, week.optInt("points"), week.optInt("goal"), -10147361);
        }
        button(content, "Цели и настройки", () -> go("settings"), true);
    }

    void evidenceCards(boolean confirmed) {
        LinearLayout card = card();
        TextView heading = label(card, confirmed ? "Что уже получается" : "Что повторить",
                23, -15460524, true);
        JSONObject evidence = obj(state, "evidence");
        boolean any = false;
        for (int i = 0; i < skills.length(); i++) {
            JSONObject skill = skills.optJSONObject(i);
            JSONObject item = obj(evidence, skill.optString("id"));
            boolean mastered = contains(arr(state, "mastered"), skill.optString("id"));
            // The zero-attempt guard keeps 0/0 from producing NaN.
            float accuracy = item.optInt("attempts") == 0 ? 0
                    : (float) item.optInt("correct") / item.optInt("attempts");
            // A skill lands in at most one list. Mastered skills, or skills at 75% or above, are
            // confirmed. Only unmastered ones below 75% are to repeat. A skill with no attempts
            // that is not mastered shows in neither list. For example, 3 of 4 correct is 0.75 and
            // counts as confirmed.
            boolean match = confirmed
                    ? mastered || item.optInt("attempts") > 0 && accuracy >= 0.75F
                    : !mastered && item.optInt("attempts") > 0 && accuracy < 0.75F;
            if (!match) {
                continue;
            }
            any = true;
            cardText(card, skill.optString("title") + " · " + skill.optInt("grade") + " класс"
                    + (mastered ? " · освоено" : ""));
        }
        // With nothing to repeat, the heading reflects whether any evidence exists at all.
        if (!any && !confirmed) {
            heading.setText(evidence.length() == 0 ? "Проверим знания" : "Проверенные темы");
        }
        // Without any evidence, the repeat card shows only the diagnostic hint and skips the
        // fallback text below.
        if (!any && !confirmed && evidence.length() == 0) {
            cardText(card, "Диагностика покажет, каким темам уделить внимание.");
            return;
        }
        if (!any) {
            cardText(card, confirmed
                    ? "После диагностики и занятий здесь появятся результаты."
                    : "В проверенных темах пробелы не обнаружены. Остальные темы ещё предстоит изучить.");
        }
    }

    void settings() {
        header("Настройки");
        LinearLayout card = card();
        headingCard(card, "Цели активности");
        EditText daily = input(card, "Баллов в день", String.valueOf(state.optInt("dailyGoal", 50)),
                InputType.TYPE_CLASS_NUMBER);
        EditText weekly = input(card, "Баллов в неделю", String.valueOf(state.optInt("weeklyGoal", 250)),
                InputType.TYPE_CLASS_NUMBER);
        cardText(card, "Одно занятие даёт 1–4 балла. Баллы освоения начисляются после контрольного урока и повторений.");
        Switch sound = new Switch(this);
        sound.setText("Звуки ответа");
        sound.setTextSize(18);
        sound.setTypeface(fontRegular);
        sound.setTextColor(-15460524);
        sound.setChecked(state.optBoolean("sound", true));
        sound.setMinHeight(dp(58));
        card.addView(sound, new LinearLayout.LayoutParams(-1, -2));
        Switch motion = new Switch(this);
        motion.setText("Уменьшить движение");
        motion.setTextSize(18);
        motion.setTypeface(fontRegular);
        motion.setTextColor(-15460524);
        motion.setChecked(state.optBoolean("reducedMotion"));
        motion.setMinHeight(dp(58));
        card.addView(motion, new LinearLayout.LayoutParams(-1, -2));
        button(card, "Сохранить настройки", () -> {
            try {
                int day = Integer.parseInt(daily.getText().toString());
                int week = Integer.parseInt(weekly.getText().toString());
                // Goals outside these ranges are rejected before anything is sent. Empty or
                // non-numeric input makes parseInt throw, and the catch below reports it.
                if (day < 5 || day > 200 || week < 25 || week > 1400) {
                    toast("Цель на день: 5–200, на неделю: 25–1400.");
                    return;
                }
                send(command("settings", "sound", sound.isChecked(), "reducedMotion", motion.isChecked(),
                        "dailyGoal", day, "weeklyGoal", week), () -> {
                    toast("Настройки сохранены.");
                    // The screen redraws only after the send callback runs.
                    rerender();
                });
            } catch (Exception e) {
                toast("Проверьте цели активности.");
            }
        }, true);
        LinearLayout backup = card();
        headingCard(backup, "Резервная копия");
        cardText(backup, "Прогресс хранится на телефоне. Сохраните текущий профиль в файл, чтобы восстановить его на другом Android.");
        button(backup, "Сохранить копию в файл", () -> send(command("export"), null), true);
        button(backup, "Восстановить из файла", () -> send(command("import"), null), false);
        button(content, "Изменить профиль", () -> go("profileEdit"), false);
        button(content, "Как работает без интернета", () -> go("offline"), false);
        button(content, "Удалить текущий профиль", () -> new AlertDialog.Builder(this)
                .setTitle("Удалить профиль и прогресс?")
                .setMessage("Удалятся данные только текущего ребёнка. Сначала можно сохранить резервную копию.")
                .setPositiveButton("Удалить", (dialog, ignored) -> send(command("deleteProfile"),
                        () -> go(hasProfile() ? "profiles" : "title")))
                .setNegativeButton("Отмена", null).show(), false);
        gap(content, 18);
        centered(content, "Русский · Android 1.1", 15, -10918005, false);
    }

    void year() {
        header("Новый учебный год");
        hero(content, 180);
        centered(content, "Новые открытия впереди!", 28, -1, true);
        LinearLayout choice = card();
        headingCard(choice, "В каком ты теперь классе?");
        // The suggested grade is one above the current grade, capped at 4. A missing grade
        // defaults to 1 and suggests 2.
        int[] next = {Math.min(4, profile().optInt("grade", 1) + 1)};
        LinearLayout gradeBox = vertical();
        choice.addView(gradeBox);
        // The one-element array lets the lambda pass itself to grades, so each pick records the
        // grade and redraws the box.
        IntConsumer[] renderYear = new IntConsumer[1];
        renderYear[0] = grade -> {
            next[0] = grade;
            gradeBox.removeAllViews();
            grades(gradeBox, grade, renderYear[0]);
        };
        grades(gradeBox, next[0], renderYear[0]);
        cardText(choice, "Все пройденные уроки, звёзды и знания сохранятся.");
        button(content, "Сохранить и продолжить", () -> send(command("year", "grade", next[0]),
                () -> go("home")), false);
    }

    void offline() {
        header("Учимся без интернета");
        image(content, "icon_offline", 160);
        centered(content, "Знания всегда с тобой", 28, -1, true);
        LinearLayout card = card();
        headingCard(card, "Вся программа на телефоне");
        cardText(card, "Объяснения, задания и повторения доступны без подключения. Результаты сохраняются после каждого ответа.");
        LinearLayout backup = card();
        headingCard(backup, "Сохрани свою копию");
        cardText(backup, "В родительских настройках можно записать прогресс в файл. Автоматической синхронизации между устройствами нет.");
        button(content, "На главную", () -> go("home"), false);
    }

    void installDeveloperCorner() {
        developerCorner = new TextView(this);
        developerCorner.setGravity(Gravity.CENTER);
        developerCorner.setTextSize(25);
        developerCorner.setTextColor(-10147361);
        developerCorner.setContentDescription("Режим разработчика: четыре нажатия");
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(dp(44), dp(44),
                Gravity.TOP | Gravity.RIGHT);
        // Matches the shell's top padding so the corner lines up with the shell content.
        corner.topMargin = shell.getPaddingTop();
        root.addView(developerCorner, corner);
        // Four taps, each within 1.6 s of the previous one, open the service screen.
        developerCorner.setOnClickListener(view -> {
            // Taps before the app is ready or while it is busy are dropped and do not count toward
            // the four.
            if (!ready || busy) return;
            // Once service mode is on, a single tap opens the screen without counting.
            if (serviceMode) {
                service();
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Taps less than 1600 ms apart extend the count, and a longer gap restarts it at 1.
            // Taps at 0, 900, 2000 and 3100 ms count 1, 2, 3, 4 and open the screen. A gap of
            // exactly 1600 ms starts over.
            secretTaps = now - secretAt < 1600 ? secretTaps + 1 : 1;
            secretAt = now;
            if (secretTaps == 4) {
                // Reset to 0 so a fifth quick tap begins a new count of 1 instead of reaching 5.
                secretTaps = 0;
                service();
            }
        });
    }
}
