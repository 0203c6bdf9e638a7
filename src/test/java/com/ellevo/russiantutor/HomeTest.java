/*
 * Tests the home screen, the knowledge map, the page's rule for later topics, rewards, parent
 * settings and the offline screen, each driven through the App helper under Robolectric. Most
 * tests start from App.withChild, which leaves a grade 2 profile named Миша on home. They tap by
 * visible text and then assert the activity's screen name, the texts shown, the latest toast or
 * the activity state. The settings and offline tests first create the parent PIN 1234 by entering
 * it twice. One test skips the UI and evaluates isFuture in the page through App.page.
 */
package com.ellevo.russiantutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A fresh profile shows zero on every counter. Per the settings test below, 50 and 250 are the
     * default day and week goals. The back checks show that Back from the profiles tab returns to
     * home rather than to the review tab opened before it, and that Back on home finishes the
     * activity.
     */
    @Test public void homeShowsTheChildsDayAndItsTabsAndBackWork() {
        App app = App.withChild();
        assertEquals("home", app.screen());
        for (String text : new String[] {"Привет, Миша!", "Программа 2 класса", "0 / 1000", "0 / 50", "0 / 250", "★ 0 / 10",
            "Твоё следующее занятие", "Сочетания жи–ши, ча–ща, чу–щу", "Урок 1 из 2 · 3 заданий", "0 тем · 0 из 8 уроков",
            "Пока нет тем для повторения", "Достижения", "Для родителей"})
            assertTrue(text + " in " + app.texts(), app.shows(text));
        app.tap("Программа");
        assertEquals("map", app.screen());
        app.tap("Повторение");
        assertEquals("review", app.screen());
        app.tap("Профиль");
        assertEquals("profiles", app.screen());
        app.activity.onBackPressed();
        assertEquals("home", app.screen());
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    /**
     * Grade buttons carry a newline in their label, and App.find compares the whole text with
     * contentEquals, so "4\nкласс" must be given exactly as shown.
     */
    @Test public void knowledgeMapSwitchesGradesListsLessonsAndRefusesLaterTopics() {
        App app = App.withChild().tap("Программа");
        assertTrue(app.shows("Правописание"));
        assertTrue(app.shows("Твой следующий шаг"));
        app.tap("4\nкласс");
        assertTrue(app.shows("Падежи имён существительных"));
        assertTrue(app.shows("Позже по программе"));
        // A topic that is later for the profile is refused with a toast, and the screen stays on
        // the map.
        app.tap("Открыть тему");
        assertEquals("Тема откроется позже по школьному календарю. В профиле родитель может выбрать свободный темп.", app.toast());
        assertEquals("map", app.screen());
        // Back on grade 2, item(1) picks the second entry of the topic's lesson list dialog, which
        // opens the control lesson, lesson 2 of 2.
        app.tap("2\nкласс").tap("Все уроки темы").item(1);
        assertEquals("explanation", app.screen());
        assertTrue(app.shows("Контрольный урок"));
        assertTrue(app.shows("2 КЛАСС · УРОК 2 ИЗ 2"));
    }

    @Test public void laterTopicsFollowThePaceAndTheSchoolCalendar() {
        App app = App.start();
        // The placeholders are the skill id, the pace and JavaScript Date arguments, whose month
        // is zero-based. So "2026, 8, 10" is 10 September 2026, "2027, 1, 10" is 10 February 2027
        // and "2027, 7, 31" is 31 August 2027. App.page returns the result as JSON, so a boolean
        // comes back as "true" or "false".
        String rule = "isFuture(skillById('%s'), {profile: {grade: 2}, pace: '%s'}, new Date(%s))";
        // Week 2 of the school year: a grade 2 topic of week 27 is later; earlier grades are open.
        assertEquals("true", app.page(String.format(rule, "g2-parts", "withSchool", "2026, 8, 10")));
        assertEquals("false", app.page(String.format(rule, "g1-sentence", "withSchool", "2026, 8, 10")));
        // A grade 3 topic for a grade 2 child is still later in May with the ahead pace. With the
        // free pace it is open even in the first weeks of the school year.
        assertEquals("true", app.page(String.format(rule, "g3-paired", "ahead", "2027, 4, 1")));
        assertEquals("false", app.page(String.format(rule, "g3-paired", "free", "2026, 8, 10")));
        // Week 24 opens week 27 only four weeks ahead.
        assertEquals("true", app.page(String.format(rule, "g2-parts", "withSchool", "2027, 1, 10")));
        // On the same date, the withSchool pace still holds the week 27 topic back while the ahead
        // pace opens it.
        assertEquals("false", app.page(String.format(rule, "g2-parts", "ahead", "2027, 1, 10")));
        // The last day of August still belongs to the old school year; 1 September starts week 1.
        assertEquals("false", app.page(String.format(rule, "g2-parts", "withSchool", "2027, 7, 31")));
        // 31 August counts as the end of the previous school year, past week 27, so the topic is
        // open. One day later the count restarts at week 1 and the topic is later again.
        assertEquals("true", app.page(String.format(rule, "g2-parts", "withSchool", "2027, 8, 1")));
    }

    /**
     * App.start(String) stores this progress before launch. The child has both lessons of
     * g2-zhi-shi completed, 3 stars, 4 attempts and 3 correct, so accuracy is 3 / 4 = 75%. The 63
     * points follow from the topic share of 250 that the map shows for a mastered topic: a quarter
     * is 62.5, shown as 63.
     */
    @Test public void rewardsShowStarsMasteryLessonsAndAccuracy() {
        App app = App.start("{\"schemaVersion\": 1, \"profile\": {\"name\": \"Миша\", \"age\": 8, \"grade\": 2}, \"stars\": 3, "
            + "\"completed\": [\"g2-zhi-shi-1\", \"g2-zhi-shi-2\"], \"attempts\": 4, \"correct\": 3}");
        app.tap("Достижения");
        assertEquals("rewards", app.screen());
        assertTrue(app.shows("★ 3 / 10"));
        // A passed control lesson gives a quarter of its topic's share of the grade's 1000.
        assertTrue(app.shows("63 из 1000 баллов"));
        assertTrue(app.shows("2 урока"));
        assertTrue(app.shows("Точность: 75% · 4 заданий"));
    }

    /**
     * A day goal of 300 is refused with a toast naming both allowed ranges. Field 0 is the day
     * goal and field 1 the week goal, as home then shows 0 / 80 and 0 / 400. A single tap on each
     * toggle leaves sound false and reducedMotion true.
     */
    @Test public void settingsSaveGoalsShownOnHomeAndRefuseOutOfRange() {
        App app = App.withChild().tap("Настройки для родителей").pin("1234", "Продолжить").pin("1234", "Сохранить PIN");
        app.type(0, "300").tap("Сохранить настройки");
        assertEquals("Цель на день: 5–200, на неделю: 25–1400.", app.toast());
        app.type(0, "80").type(1, "400").tap("Звуки ответа").tap("Уменьшить движение").tap("Сохранить настройки");
        assertEquals("Настройки сохранены.", app.toast());
        assertEquals(false, app.activity.state.optBoolean("sound"));
        assertEquals(true, app.activity.state.optBoolean("reducedMotion"));
        app.tap("Назад");
        assertTrue(app.shows("0 / 80"));
        assertTrue(app.shows("0 / 400"));
        // With answer sounds off, a checked answer plays no tone.
        app.tap("Начать занятие  →").tap("Попробовать самому · 3 заданий").solve(true);
        assertTrue(org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    /**
     * The offline screen is opened from parent settings, so the PIN has to be created first. Its
     * home button brings the app back to the home screen.
     */
    @Test public void offlineScreenTellsHowTheAppWorksWithoutInternet() {
        App app = App.withChild().tap("Настройки для родителей").pin("1234", "Продолжить").pin("1234", "Сохранить PIN");
        app.tap("Как работает без интернета");
        assertTrue(app.shows("Вся программа на телефоне"));
        app.tap("На главную");
        assertEquals("home", app.screen());
    }
}
