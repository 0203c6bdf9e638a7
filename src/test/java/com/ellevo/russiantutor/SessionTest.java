/*
 * Tests the diagnostic, lessons, pausing and replacing a lesson, word tiles, spaced review, the
 * parent report and the rollover of days and weeks. play answers every task of the running session
 * and moves on until the activity has no session. child builds a stored progress for the grade 2
 * child Миша with extra fields. Several tests drive the page's dispatch actions (start, select,
 * answer, next, profile) directly through App.page, which returns results as JSON. They read
 * progress, model and reviewOf there.
 */
package com.ellevo.russiantutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.media.ToneGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** Answers every task of the running session, the first ones wrongly. */
    static App play(App app, int mistakes) {
        // Tasks with an index below mistakes are answered wrongly. The last task offers "Узнать
        // результат" instead of the next-task button, and the loop ends once hasSession is false.
        for (int i = 0; app.activity.hasSession(); i++) {
            app.solve(i >= mistakes);
            app.tap(app.shows("Узнать результат") ? "Узнать результат" : "Следующее задание  →");
        }
        return app;
    }

    /**
     * extra is spliced after the profile object inside the outer braces, so it must start with a
     * comma. An empty string gives just the profile.
     */
    static String child(String extra) {
        return "{\"schemaVersion\": 1, \"profile\": {\"name\": \"Миша\", \"age\": 8, \"grade\": 2}" + extra + "}";
    }

    /**
     * A grade 1 diagnostic has 10 tasks, and one wrong answer adds a clarifying task, so the count
     * becomes 11. Answering the rest rightly gives 10 of 11. Attempts stay 0, so diagnostic
     * answers are not counted as lesson attempts.
     */
    @Test public void gradeOneDiagnosticGivesTenTasksAClarifyingOneAndConfirmsTopics() {
        App app = App.start().tap("Начать приключение  →");
        app.type(0, "Маша").type(1, "7").tap("1\nкласс").tap("Продолжить  →");
        assertTrue(app.shows("10 коротких заданий"));
        app.tap("Начать диагностику");
        assertEquals("diagnostic", app.screen());
        assertTrue(app.shows("Задание 1 из 10"));
        app.solve(false);
        assertTrue(app.shows("Почти получилось"));
        app.tap("Следующее задание  →");
        assertTrue(app.shows("Задание 2 из 11"));
        play(app, 0);
        assertEquals("diagnosticResult", app.screen());
        assertTrue(app.shows("10 из 11"));
        assertTrue(app.shows("В проверенных темах пробелы не обнаружены."));
        assertTrue(app.activity.state.optBoolean("diagnosticComplete"));
        assertEquals(0, app.activity.state.optInt("attempts"));
        // The topic with the mistake stays the next step; a topic answered right is confirmed
        // (read from the progress: by the school calendar a later topic may still show as future).
        app.tap("Перейти к занятиям");
        assertEquals("recommended", app.activity.skill("g1-vowels").optString("status"));
        String confirmed = app.activity.state.optJSONArray("confirmed").toString();
        assertTrue(confirmed.contains("\"g1-hard-soft\"") && !confirmed.contains("\"g1-vowels\""));
    }

    @Test public void diagnosticSizeGradesAndClarifyingLimit() {
        App app = App.withChild();
        // Joins the grades of the session's questions in sorted order, so the string gives the
        // count per grade.
        String grades = "progress.session.questions.map(function (q) { return skillById(q.skillID).grade; }).sort().join('')";
        app.page("dispatch({action: 'start', type: 'diagnostic'})");
        // For grade 2 the 20 tasks are 8 of grade 1 and 12 of grade 2. After switching to grade 4
        // they are 4 each of grades 1 to 3 and 8 of grade 4.
        assertEquals("\"11111111222222222222\"", app.page(grades));
        app.page("dispatch({action: 'profile', name: 'Миша', age: 10, grade: 4}); dispatch({action: 'start', type: 'diagnostic'})");
        assertEquals("\"11112222333344444444\"", app.page(grades));
        // Always picks a wrong answer. When the correct answer is at index 0, indexOf gives 0,
        // which is falsy, so index 1 is chosen; otherwise index 0 is chosen.
        for (int i = 0; i < 5; i++) app.page("var q = current(); dispatch({action: 'select', index: q.answers.indexOf(q.correctAnswer) ? 0 : 1});"
            + "dispatch({action: 'answer'}); dispatch({action: 'next'})");
        // Five mistakes add only three clarifying tasks: 20 + 3 = 23.
        assertEquals("23", app.page("progress.session.questions.length"));
    }

    /**
     * A wrong first answer plays the NACK tone and shows the right answer with its reason. Two
     * right ones follow, with an ACK tone among them. 2 of 3 still passes the lesson and gives 3
     * activity points, so home shows 3 / 50 and the next step becomes lesson 2 of 2.
     */
    @Test public void lessonPassesWithOneMistakeAndGivesPoints() {
        App app = App.withChild().tap("Начать занятие  →");
        assertEquals("explanation", app.screen());
        assertTrue(app.shows("Главное правило"));
        assertTrue(app.shows("Жи, ши пиши с буквой и. Ча, ща пиши с буквой а. Чу, щу пиши с буквой у."));
        app.tap("Попробовать самому · 3 заданий");
        assertEquals("lesson", app.screen());
        assertTrue(app.shows("Словесный детектив"));
        app.solve(false);
        assertEquals("feedback", app.screen());
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(app.shows("Правильный ответ"));
        assertTrue(app.shows("Почему так"));
        play(app.tap("Следующее задание  →"), 0);
        assertEquals("completion", app.screen());
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(1).type());
        assertTrue(app.shows("Отличная работа!"));
        assertTrue(app.shows("2 из 3"));
        assertTrue(app.shows("+3 балла активности"));
        assertTrue(app.shows("Урок засчитан. Продолжим следующий шаг темы."));
        app.tap("Перейти к занятиям");
        assertTrue(app.shows("3 / 50"));
        assertTrue(app.shows("★ 2 / 10"));
        assertTrue(app.shows("Урок 2 из 2 · 3 заданий"));
    }

    /**
     * With two wrong answers out of three the lesson is saved but not passed, and nothing is added
     * to completed.
     */
    @Test public void lessonWithTwoMistakesIsNotPassed() {
        App app = play(App.withChild().tap("Начать занятие  →").tap("Попробовать самому · 3 заданий"), 2);
        assertTrue(app.shows("Ещё немного тренировки"));
        assertTrue(app.shows("Занятие сохранено. Чтобы засчитать урок, допускается не больше одной ошибки."));
        assertEquals(0, app.activity.state.optJSONArray("completed").length());
    }

    /**
     * Leaving after one right answer keeps the session, and home offers to resume at task 2 of 3
     * with one star. Starting another lesson while one runs asks first, and confirming starts over
     * at task 1 of 3.
     */
    @Test public void runningLessonCanBeContinuedLaterOrReplaced() {
        App app = App.withChild().tap("Начать занятие  →").tap("Попробовать самому · 3 заданий");
        app.solve(true).tap("Следующее задание  →").tap("Продолжить позже");
        assertTrue(app.shows("Продолжим начатое?"));
        assertTrue(app.shows("Задание 2 из 3"));
        app.tap("Продолжить занятие");
        assertEquals("lesson", app.screen());
        assertTrue(app.shows("Задание 2 из 3    ★ 1 / 10"));
        app.tap("Продолжить позже").tap("Начать занятие  →").tap("Попробовать самому · 3 заданий");
        assertTrue(app.dialog().isShowing());
        app.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.shows("Задание 1 из 3"));
    }

    /**
     * The third task of the first lesson uses four word tiles. Each tapped word is appended with a
     * space after it. The undo and rebuild buttons clear the phrase. The check stays disabled with
     * two of four words placed and enables once all four are placed in order.
     */
    @Test public void wordTilesBuildTheSentence() {
        App app = App.withChild().tap("Начать занятие  →").tap("Попробовать самому · 3 заданий");
        app.solve(true).tap("Следующее задание  →").solve(true).tap("Следующее задание  →");
        assertTrue(app.shows("СОБЕРИ ФРАЗУ ИЗ СЛОВ"));
        assertTrue(app.shows("Нажимай на слова по порядку"));
        assertEquals(4, app.activity.session().optJSONArray("tiles").length());
        app.tap("лыжах.");
        assertTrue(app.shows("лыжах. "));
        app.tap("↶ Убрать последнее слово");
        assertTrue(app.shows("Нажимай на слова по порядку"));
        app.tap("Малыши").tap("катались");
        assertTrue(app.shows("Малыши катались "));
        assertFalse(app.find("Проверить ответ").isEnabled());
        app.tap("Собрать заново");
        assertTrue(app.shows("Нажимай на слова по порядку"));
        app.tap("Малыши").tap("катались").tap("на").tap("лыжах.");
        assertTrue(app.find("Проверить ответ").isEnabled());
        app.tap("Проверить ответ");
        assertTrue(app.shows("Верно! Отличная работа"));
    }

    @Test public void spacedReviewOpensWhenDueAndTheThirdMastersTheTopic() {
        // A fresh child has nothing due, so the review tab shows the empty state.
        App empty = App.withChild().tap("Повторение");
        assertTrue(empty.shows("Пока нечего повторять"));
        long now = System.currentTimeMillis();
        // One review is overdue by a second with two successes already, and another opens in three
        // days. The due one offers 5 tasks, the other is listed with its opening time, and passing
        // the due review makes it the third success, which masters the topic.
        App app = App.start(child(", \"completed\": [\"g2-zhi-shi-1\", \"g2-zhi-shi-2\", \"g2-soft-sign-1\", \"g2-soft-sign-2\"], "
            + "\"reviews\": [{\"skillID\": \"g2-zhi-shi\", \"due\": " + (now - 1000) + ", \"count\": 2}, "
            + "{\"skillID\": \"g2-soft-sign\", \"due\": " + (now + 3 * DAY) + ", \"count\": 0}]"));
        app.tap("Повторение");
        assertTrue(app.shows("Успешных повторений: 2 из 3"));
        assertTrue(app.shows("5 коротких заданий готовы"));
        assertTrue(app.shows("Откроется "));
        app.tap("Пройти повторение");
        assertTrue(app.shows("Задание 1 из 5"));
        play(app, 0);
        assertTrue(app.shows("Тема освоена!"));
        assertTrue(app.shows("Знание закреплено после трёх повторений."));
        app.tap("Перейти к занятиям").tap("Программа");
        assertTrue(app.shows("✓ Освоено"));
        // A mastered topic shows both lessons and its full 250 points on the map.
        assertTrue(app.shows("2 из 2 уроков · 250 баллов"));
    }

    @Test public void reviewsComeAfterOneThreeAndSevenDays() {
        App app = App.withChild();
        String review = "JSON.stringify(reviewOf(progress, 'g2-zhi-shi'))";
        // Answers every task correctly by selecting the index of correctAnswer, and loops while
        // the page has a session.
        String pass = "for (var i = 0; progress.session; i++) { var q = current();"
            + "dispatch({action: 'select', index: q.answers.indexOf(q.correctAnswer)}); dispatch({action: 'answer'}); dispatch({action: 'next'}); }";
        app.page("dispatch({action: 'start', type: 'lesson', id: 'g2-zhi-shi', lesson: 'g2-zhi-shi-2'});" + pass);
        // Passing the control lesson schedules the first review one day ahead. The next two
        // reviews move it to 3 and then 7 days.
        assertEquals(1, due(app.page(review)));
        app.page("dispatch({action: 'start', type: 'review', id: 'g2-zhi-shi'});" + pass);
        assertEquals(3, due(app.page(review)));
        app.page("dispatch({action: 'start', type: 'review', id: 'g2-zhi-shi'});" + pass);
        assertEquals(7, due(app.page(review)));
        // The control lesson and two reviews: three quarters of one of the grade's eight topics.
        assertEquals("\"[0,188,0,0]\"", app.page("JSON.stringify(model().mastery)"));
        app.page("dispatch({action: 'start', type: 'review', id: 'g2-zhi-shi'});" + pass);
        // After the third review no review remains and the topic is listed as mastered.
        assertEquals("\"null\"", app.page(review));
        assertTrue(app.page("JSON.stringify(progress.mastered)").contains("g2-zhi-shi"));
    }

    /**
     * The page answer is a JSON string that holds the stringified review. nextValue unwraps it
     * before it is parsed. The distance to due is rounded to whole days, so 86,399,000 ms ahead
     * counts as 1.
     */
    static long due(String json) {
        try {
            JSONObject review = new JSONObject(new org.json.JSONTokener(json).nextValue().toString());
            return Math.round((review.getLong("due") - System.currentTimeMillis()) / (double) DAY);
        } catch (org.json.JSONException error) { throw new AssertionError(json); }
    }

    /**
     * The seeded week appears in the report history as "2026-11-30: 40 / 250". Playing one lesson
     * with one mistake gives 3 tasks, 2 right and 67% accuracy. The lesson counts as passed, and
     * the week has 3 points.
     */
    @Test public void parentReportAfterPlay() {
        App app = App.start(child(", \"weeklyHistory\": [{\"start\": \"2026-11-30\", \"points\": 40, \"goal\": 250}]"));
        play(app.tap("Начать занятие  →").tap("Попробовать самому · 3 заданий"), 1).tap("Перейти к занятиям");
        app.tap("Для родителей").pin("1234", "Продолжить").pin("1234", "Сохранить PIN");
        assertEquals("report", app.screen());
        for (String text : new String[] {"Миша · 2 класс", "Пройдено уроков: 1", "Выполнено заданий: 3", "Точность в занятиях: 67%",
            "Баллы за неделю: 3", "Что уже получается", "Что повторить", "Сочетания жи–ши, ча–ща, чу–щу · 2 класс", "2026-11-30: 40 / 250"})
            assertTrue(text + " in " + app.texts(), app.shows(text));
    }

    /**
     * The stored day and week are from 2020, so at launch both counters restart at 0. The old week
     * is moved into weeklyHistory with its 30 points.
     */
    @Test public void resumeBringsDaysAndWeeksUpToDate() {
        App app = App.start(child(", \"day\": \"2020-01-06\", \"today\": 9, \"week\": \"2020-01-06\", \"thisWeek\": 30"));
        assertTrue(app.shows("0 / 50"));
        assertTrue(app.shows("0 / 250"));
        assertEquals("2020-01-06", app.activity.state.optJSONArray("weeklyHistory").optJSONObject(0).optString("start"));
        assertEquals(30, app.activity.state.optJSONArray("weeklyHistory").optJSONObject(0).optInt("points"));
        // The page's day ends while the app is away; coming back starts a fresh day.
        app.page("progress.day = '2020-01-07'; progress.today = 5");
        // A pause and resume is enough to notice the changed day, so today restarts at 0.
        app.controller.pause().resume();
        app.idle();
        assertEquals(0, app.activity.state.optInt("today"));
        assertTrue(app.shows("0 / 50"));
    }
}
