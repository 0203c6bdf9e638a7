package com.ellevo.russiantutor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    JSONObject model = new JSONObject();
    JSONObject state = new JSONObject();
    JSONArray skills = new JSONArray();
    LinearLayout content;
    LinearLayout shell;
    LinearLayout nav;
    String screen = "title";
    String selectedSkill;
    String selectedLesson;
    int selectedAvatar;
    int mapGrade = 2;

    void home() {
        JSONObject child = profile();
        selectedAvatar = state.optInt("avatar");
        // Falls back to grade 2 when the profile has no grade.
        int grade = child.optInt("grade", 2);
        // The array is indexed by grade minus one, so grade 2 reads index 1. A missing index
        // yields 0 from optInt, which shows as "0 / 1000".
        int mastery = arr(model, "mastery").optInt(grade - 1);

        LinearLayout top = row();
        ImageView avatar = image(top, selectedAvatar == 1 ? "icon_profile_girl" : "icon_profile", 56);
        avatar.setOnClickListener(v -> go("profiles"));
        avatar.setContentDescription("Выбрать ребёнка");
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        LinearLayout names = vertical();
        names.setPadding(dp(12), 0, dp(8), 0);
        // Zero width with weight 1 lets the names take all the space between the avatar and the
        // settings icon.
        top.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        label(names, "Привет, " + child.optString("name") + "!", 22, 0xFF141754, true);
        gap(names, 4);
        label(names, "Продолжим наше приключение?", 13, 0xFF59678B, false);

        ImageView settings = image(top, "icon_settings", 44);
        settings.setPadding(dp(4), dp(4), dp(4), dp(4));
        settings.setOnClickListener(v -> parent("settings"));
        settings.setContentDescription("Настройки для родителей");
        settings.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        content.addView(top);
        gap(content, 5);

        LinearLayout hero = panel(content, 0xFF7852F6, 0xFF4E3ADC);
        LinearLayout heroTop = row();
        LinearLayout heroText = vertical();
        heroTop.addView(heroText, new LinearLayout.LayoutParams(0, -2, 1));
        label(heroText, "Программа " + grade + " класса", 18, Color.WHITE, true);
        gap(heroText, 5);
        label(heroText, mastery + " / 1000", 32, Color.WHITE, true);
        image(heroTop, "icon_backpack", 49);
        hero.addView(heroTop);
        compactProgress(hero, mastery, 1000, 0xFFFFD24A);
        gap(hero, 12);
        activityRow(hero, "Сегодня", state.optInt("today"), state.optInt("dailyGoal"));
        gap(hero, 11);
        activityRow(hero, "За неделю", state.optInt("thisWeek"), state.optInt("weeklyGoal"));
        gap(hero, 13);
        metricLine(hero, "Звёзды уроков", "★ " + state.optInt("stars") + " / 10", Color.WHITE, 0xFFFFDF72);

        if (hasSession()) {
            LinearLayout session = card();
            headingCard(session, "Продолжим начатое?");
            // The stored index is zero-based, so 1 is added for display.
            cardText(session, "Задание " + (session().optInt("index") + 1) + " из "
                    + arr(session(), "questions").length());
            orangeButton(session, "Продолжить занятие", this::resume);
        }

        JSONObject next = skill(model.optString("next"));
        JSONObject lesson = obj(next, "nextLesson");
        LinearLayout recommendation = card();
        centered(recommendation, "Твоё следующее занятие", 18, 0xFF6529DF, true);
        gap(recommendation, 14);
        LinearLayout recommendationTop = row();
        image(recommendationTop, "icon_map", 56);
        LinearLayout recommendationText = vertical();
        recommendationText.setPadding(dp(14), 0, 0, 0);
        recommendationTop.addView(recommendationText, new LinearLayout.LayoutParams(0, -2, 1));
        label(recommendationText, next.optString("title"), 20, 0xFF141754, true);
        gap(recommendationText, 6);
        label(recommendationText,
                "Короткое объяснение и новые задания", 13, 0xFF59678B, false);
        recommendation.addView(recommendationTop);
        gap(recommendation, 12);
        label(recommendation, "Урок " + lesson.optInt("number") + " из " + lesson.optInt("count")
                + " · " + lesson.optInt("exerciseCount") + " заданий", 13, 0xFF59678B, false);
        orangeButton(recommendation, "Начать занятие  →",
                () -> openLesson(next.optString("id"), null));

        LinearLayout knowledge = card();
        headingCard(knowledge, "Карта знаний");
        gap(knowledge, 14);

        // Only skills of the child's grade are counted. Topics count from the "mastered" list and
        // lessons from the "completed" list in state.
        int confirmed = 0;
        int lessonsCompleted = 0;
        int lessonsTotal = 0;
        for (int i = 0; i < skills.length(); i++) {
            JSONObject item = skills.optJSONObject(i);
            if (item.optInt("grade") == grade) {
                if (contains(arr(state, "mastered"), item.optString("id"))) {
                    confirmed += 1;
                }
                JSONArray lessons = arr(item, "lessons");
                lessonsTotal += lessons.length();
                for (int j = 0; j < lessons.length(); j++) {
                    if (contains(arr(state, "completed"), lessons.optJSONObject(j).optString("id"))) {
                        lessonsCompleted += 1;
                    }
                }
            }
        }
        knowledgeRow(knowledge, "✓", "Освоено", confirmed + " " + plural(confirmed,
                "тема", "темы", "тем") + " · " + lessonsCompleted + " из " + lessonsTotal
                + " уроков", 0xFF249965);
        knowledgeRow(knowledge, "▤", "Сейчас изучаем", next.optString("title"), 0xFF277ACB);
        knowledgeRow(knowledge, "↻", "Закрепим повторением",
                arr(state, "reviews").length() == 0 ? "Пока нет тем для повторения"
                : "Запланировано: " + arr(state, "reviews").length(), 0xFFD97924);
        button(knowledge, "Открыть всю программу", () -> go("map"), false);

        menuRow(content, "icon_trophy", "Достижения", "Звёзды и подтверждённые знания",
                0xFFFFE9BF, 0xFFFFF1DC, () -> go("rewards"));
        menuRow(content, "icon_review", "Повторение", "Закрепляй знания в нужный день",
                0xFFFFFFFF, 0xFFF6F8FF, () -> go("review"));
        LinearLayout check = card();
        // The heading depends on whether the diagnostic has already been completed.
        label(check, state.optBoolean("diagnosticComplete") ? "Проверка знаний" : "Подберём задания точнее",
                18, 0xFF6529DF, true);
        gap(check, 7);
        label(check, "Диагностика обновит карту сильных сторон и тем для повторения.",
                14, 0xFF59678B, false);
        button(check, "Проверить знания", () -> go("diagnosticIntro"), false);
        menuRow(content, "icon_lock", "Для родителей", "Отчёт, настройки и сохранение",
                0xFFFFFFFF, 0xFFF6F8FF, () -> parent("report"));
    }

    void compactProgress(LinearLayout parent, int value, int max, int color) {
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Clamped to at least 1 so a goal of 0 still gives a valid bar: value 3 with goal 0 gives
        // max 1 and a full bar, while the description still reads "3 из 0".
        progress.setMax(Math.max(max, 1));
        progress.setProgress(value);
        progress.setProgressTintList(ColorStateList.valueOf(color));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x3DFFFFFF));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(6));
        p.topMargin = dp(8);
        parent.addView(progress, p);
        progress.setContentDescription(value + " из " + max);
    }

    void metricLine(LinearLayout parent, String title, String trailing, int titleColor, int trailingColor) {
        LinearLayout out = row();
        // The title takes the remaining width, and the trailing value wraps its content at the
        // right edge.
        label(out, title, 15, titleColor, true).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        label(out, trailing, 15, trailingColor, true).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        parent.addView(out);
    }

    void activityRow(LinearLayout parent, String title, int value, int goal) {
        metricLine(parent, title, value + " / " + goal, Color.WHITE, Color.WHITE);
        compactProgress(parent, value, goal, 0xFF45D9BD);
    }

    void orangeButton(LinearLayout parent, String text, Runnable action) {
        TextView b = button(parent, text, action, true);
        b.setBackground(gradient(0xFFFFA12D, 0xFFFF7C20, 18));
    }

    void knowledgeRow(LinearLayout parent, String icon, String title, String body, int color) {
        LinearLayout out = row();
        TextView i = label(out, icon, 23, color, true);
        i.setGravity(Gravity.CENTER);
        i.setLayoutParams(new LinearLayout.LayoutParams(dp(34), dp(40)));
        LinearLayout text = vertical();
        text.setPadding(dp(7), 0, 0, 0);
        out.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        label(text, title, 15, color, true);
        gap(text, 3);
        label(text, body, 13, 0xFF59678B, false);
        parent.addView(out);
        gap(parent, 13);
    }

    void menuRow(LinearLayout parent, String icon, String title, String body,
            int backgroundColor, int strokeColor, Runnable action) {
        LinearLayout card = panel(parent, backgroundColor, strokeColor);
        LinearLayout row = row();
        image(row, icon, 48);
        LinearLayout text = vertical();
        text.setPadding(dp(13), 0, dp(8), 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        label(text, title, 18, 0xFF141754, true);
        gap(text, 4);
        label(text, body, 13, 0xFF59678B, false);
        label(row, "›", 29, 0xFF6529DF, true).setLayoutParams(new LinearLayout.LayoutParams(dp(20), -2));
        card.addView(row);
        // The whole card handles the tap and is focusable, with the title as its spoken
        // description.
        card.setOnClickListener(v -> action.run());
        card.setFocusable(true);
        card.setContentDescription(title);
    }

    void navigation() {
        nav = row();
        nav.setPadding(dp(9), dp(8), dp(9), dp(8));
        nav.setBackground(gradient(0xFFFFFFFF, 0xFFF7F8FF, 21));
        String[] titles = {"Главная", "Программа", "Повторение", "Профиль"};
        // Avatar 1 selects the girl icon, and any other value the default one, matching the header
        // on the home screen.
        String[] icons = {"icon_home", "icon_map", "icon_review",
                state.optInt("avatar") == 1 ? "icon_profile_girl" : "icon_profile"};
        String[] targets = {"home", "map", "review", "profiles"};
        // The bound of 4 must match the length of titles, icons and targets.
        for (int i = 0; i < 4; i++) {
            int index = i;
            // Copied into a per-iteration local because the click lambda needs an effectively
            // final value.
            String target = targets[i];
            LinearLayout item = vertical();
            // The review tab also stays highlighted on the "reviewEmpty" screen.
            if (screen.equals(target) || (target.equals("review") && screen.equals("reviewEmpty"))) {
                item.setBackground(gradient(0xFFEEE5FF, 0xFFE8F2FF, 16));
            }
            image(item, icons[i], 27);
            TextView l = label(item, titles[i], 11, 0xFF6529DF, true);
            // The label is created at 11 sp, then set to 13 sp and auto-sized between 10 and 13 sp
            // in 1 sp steps, so a long title shrinks to fit one line.
            l.setTextSize(13);
            l.setGravity(Gravity.CENTER);
            l.setMaxLines(1);
            l.setPadding(dp(4), 0, dp(4), 0);
            l.setAutoSizeTextTypeUniformWithConfiguration(
                    10, 13, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            item.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            nav.addView(item, p);
            item.setOnClickListener(v -> go(target));
            item.setFocusable(true);
            item.setContentDescription(titles[index]);
        }
        shell.addView(nav, new LinearLayout.LayoutParams(-1, -2));
    }

    void map() {
        header("Карта знаний");
        // The chosen grade is stored before re-rendering so the rebuilt map uses it.
        grades(content, mapGrade, grade -> { mapGrade = grade; go("map"); });
        LinearLayout summary = card();
        headingCard(summary, arr(model, "mastery").optInt(mapGrade - 1) + " из 1000");
        progress(summary, arr(model, "mastery").optInt(mapGrade - 1), 1000, 0xFF6529DF);
        label(summary,
                "Баллы отражают контрольный урок и три интервальных повторения.",
                16, 0xFF59678B, false);
        // Headings are added only when the section changes from the previous skill of this grade,
        // so skills of one section must be contiguous in the list or the heading repeats.
        String section = "";
        for (int i = 0; i < skills.length(); i++) {
            JSONObject item = skills.optJSONObject(i);
            if (item.optInt("grade") != mapGrade) {
                continue;
            }
            String current = item.optString("section");
            if (!current.equals(section)) {
                gap(content, 24);
                heading(content, current);
                section = current;
            }
            LinearLayout card = card();
            String status = item.optString("status");
            // Mastered topics are shown in green, and every other status in purple.
            label(card, statusText(status), 14,
                    status.equals("mastered") ? 0xFF148663 : 0xFF6529DF, true);
            gap(card, 9);
            headingCard(card, item.optString("title"));
            JSONArray lessons = arr(item, "lessons");
            int completed = 0;
            for (int j = 0; j < lessons.length(); j++) {
                if (contains(arr(state, "completed"), lessons.optJSONObject(j).optString("id"))) {
                    completed += 1;
                }
            }
            cardText(card, completed + " из " + lessons.length() + " уроков · "
                    + item.optInt("masteryPoints") + " баллов");
            button(card, "Открыть тему", () -> openLesson(item.optString("id"), null), true);
            button(card, "Все уроки темы", () -> lessonList(item), false);
        }
    }

    /**
     * Any unknown status, including an empty one, shows as "Доступно".
     */
    String statusText(String status) {
        switch (status) {
            case "mastered": return "✓ Освоено";
            case "confirmed": return "Подтверждено диагностикой";
            case "recommended": return "Твой следующий шаг";
            case "review": return "Ожидает повторения";
            case "future": return "Позже по программе";
            default: return "Доступно";
        }
    }

    void lessonList(JSONObject skill) {
        JSONArray lessons = arr(skill, "lessons");
        String[] names = new String[lessons.length()];
        for (int i = 0; i < names.length; i++) {
            JSONObject lesson = lessons.optJSONObject(i);
            String mark = contains(arr(state, "completed"), lesson.optString("id")) ? "✓ " : "";
            names[i] = mark + lesson.optInt("number") + ". " + lesson.optString("title");
        }
        // The item index matches the lesson index because the names were built in the same order
        // from the same array.
        new AlertDialog.Builder(this)
                .setTitle(skill.optString("title"))
                .setItems(names, (d, which) ->
                        openLesson(skill.optString("id"), lessons.optJSONObject(which).optString("id")))
                .setNegativeButton("Закрыть", null)
                .show();
    }

    void openLesson(String skillId, String lessonId) {
        JSONObject item = skill(skillId);
        // Future topics are refused before the selection changes, so the previous selectedSkill
        // and selectedLesson stay as they were.
        if (item.optString("status").equals("future")) {
            toast("Тема откроется позже по школьному календарю. В профиле родитель может выбрать свободный темп.");
            return;
        }
        selectedSkill = skillId;
        // Null means no specific lesson was picked, so the next lesson of the skill is used.
        selectedLesson = lessonId;
        go("explanation");
    }

    JSONObject chosenLesson() {
        JSONObject item = skill(selectedSkill);
        // A null lesson, or an id not found in this skill, falls back to the skill's next lesson.
        if (selectedLesson != null) {
            JSONArray lessons = arr(item, "lessons");
            for (int i = 0; i < lessons.length(); i++) {
                if (lessons.optJSONObject(i).optString("id").equals(selectedLesson)) {
                    return lessons.optJSONObject(i);
                }
            }
        }
        return obj(item, "nextLesson");
    }

}
