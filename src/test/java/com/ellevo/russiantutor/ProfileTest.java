/*
 * Tests profile creation and its validation, the page's profile checks, adding, switching and
 * editing children behind the parent PIN, creating and resetting the PIN, deleting a profile and
 * the new-school-year grade prompt. The first PIN entry creates the PIN and needs it twice
 * ("Продолжить", then "Сохранить PIN"). Later entries need it once, with "Открыть". Some tests
 * seed stored progress through App.start(String). Others evaluate the page's dispatch or model
 * directly through App.page.
 */
package com.ellevo.russiantutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * An age of 4 is refused with the age message. A name of only spaces is refused as missing
     * even with a valid age. A valid profile leads to the diagnostic intro, which can be put off
     * with "Пройти позже".
     */
    @Test public void createsAProfileThenTheDiagnosticIntro() {
        App app = App.start().tap("Начать приключение  →");
        app.type(0, "Миша").type(1, "4").tap("Продолжить  →");
        assertEquals("Укажи возраст от 5 до 18 лет.", app.toast());
        app.type(0, "  ").type(1, "8").tap("Продолжить  →");
        assertEquals("Напиши, как тебя зовут.", app.toast());
        app.type(0, "Миша").tap("3\nкласс").tap("Продолжить  →");
        assertEquals("diagnosticIntro", app.screen());
        assertTrue(app.shows("20 коротких заданий"));
        app.tap("Пройти позже");
        assertTrue(app.shows("Привет, Миша!"));
        assertTrue(app.shows("Программа 3 класса"));
    }

    @Test public void profileChecksRefuseBadNamesAgesAndGrades() {
        App app = App.start();
        // The page result is JSON of a JSON string, so the Java literal escapes the quotes around
        // ok. Ages 19 and 7.5 are refused, as is grade 5, while ages 5 and 18 with grades 1 and 4
        // pass. The age bounds are therefore inclusive, and the age must be whole.
        assertTrue(app.page("JSON.stringify(dispatch({action: 'profile', name: 'Аня', age: 19, grade: 2}))").contains("от 5 до 18"));
        assertTrue(app.page("JSON.stringify(dispatch({action: 'profile', name: 'Аня', age: 7.5, grade: 2}))").contains("от 5 до 18"));
        assertTrue(app.page("JSON.stringify(dispatch({action: 'profile', name: 'Аня', age: 7, grade: 5}))").contains("от 1 до 4"));
        assertTrue(app.page("JSON.stringify(dispatch({action: 'profile', name: 'Аня', age: 5, grade: 1}))").contains("\\\"ok\\\":true"));
        assertTrue(app.page("JSON.stringify(dispatch({action: 'profile', name: 'Аня', age: 18, grade: 4}))").contains("\\\"ok\\\":true"));
    }

    @Test public void addsSwitchesAndEditsChildrenBehindThePin() {
        // Adding a child with no PIN yet first creates the PIN and then opens setup. Backing out
        // of setup returns to profiles without adding anyone, so the count stays 1.
        App app = App.withChild().tap("Профиль").tap("＋ Добавить ребёнка").pin("1234", "Продолжить").pin("1234", "Сохранить PIN");
        assertEquals("setup", app.screen());
        app.activity.onBackPressed();
        app.idle();
        assertEquals("profiles", app.screen());
        assertEquals(1, app.activity.model.optJSONArray("profiles").length());
        // The PIN now exists, so one entry with "Открыть" is enough.
        app.tap("＋ Добавить ребёнка").pin("1234", "Открыть");
        app.type(0, "Аня").type(1, "7").tap("Девочка").tap("1\nкласс").tap("Продолжить  →").tap("Пройти позже");
        assertTrue(app.shows("Привет, Аня!"));
        // Choosing the other profile switches back to Миша.
        app.tap("Профиль").tap("Выбрать профиль");
        assertTrue(app.shows("Привет, Миша!"));
        app.tap("Профиль").tap("Изменить профиль  ›").pin("1234", "Открыть");
        assertEquals("profileEdit", app.screen());
        Spinner pace = findSpinner(app);
        // Position 2 of the pace spinner is the free pace, as the state check below confirms.
        pace.setSelection(2);
        app.type(0, "Михаил").tap("Сохранить профиль");
        assertTrue(app.shows("Михаил"));
        assertEquals("free", app.activity.state.optString("pace"));
        // The whole program opens: grade 4 topics are no longer later by the calendar.
        app.tap("Программа").tap("4\nкласс");
        assertFalse(app.shows("Позже по программе"));
        // A relaunch restores both children, the active one and its pace.
        App again = App.start();
        assertTrue(again.shows("Привет, Михаил!"));
        assertEquals(2, again.activity.model.optJSONArray("profiles").length());
        assertEquals("free", again.activity.state.optString("pace"));
    }

    /**
     * Returns the first Spinner among the touchable views of the activity's content. It throws
     * when there is none.
     */
    static Spinner findSpinner(App app) {
        for (android.view.View child : app.activity.content.getTouchables()) if (child instanceof Spinner) return (Spinner) child;
        throw new AssertionError("no spinner");
    }

    /**
     * Confirming with a different PIN shows a mismatch message and asks again, and a wrong PIN at
     * the check shows an error. "Забыли PIN?" opens a dialog that asks for the product of two
     * numbers shown in its message. A wrong answer gives a toast. The right one clears the PIN, so
     * the create prompt returns.
     */
    @Test public void parentPinIsCreatedCheckedAndResetBySolvingASum() {
        App app = App.withChild().tap("Для родителей");
        assertTrue(app.shows("Создайте PIN"));
        app.pin("1234", "Продолжить").pin("4321", "Сохранить PIN");
        assertTrue(app.shows("PIN не совпал. Введите его ещё раз."));
        app.pin("1234", "Сохранить PIN");
        assertEquals("report", app.screen());
        app.tap("Назад").tap("Для родителей").pin("9999", "Открыть");
        assertTrue(app.shows("Неверный PIN. Попробуйте ещё раз."));
        app.pin("1234", "Открыть");
        assertEquals("report", app.screen());
        app.tap("Назад").tap("Для родителей").tap("Забыли PIN?");
        ((EditText) shadowOf(app.dialog()).getView()).setText("1");
        app.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ответ не совпал.", app.toast());
        app.tap("Забыли PIN?");
        // The factors are read from the message by a regex, for example "6 × 7" gives 42, which is
        // typed into the dialog's EditText.
        Matcher sum = Pattern.compile("(\\d+) × (\\d+)").matcher(shadowOf(app.dialog()).getMessage());
        assertTrue(sum.find());
        ((EditText) shadowOf(app.dialog()).getView()).setText(String.valueOf(Integer.parseInt(sum.group(1)) * Integer.parseInt(sum.group(2))));
        app.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.shows("Создайте PIN"));
    }

    /**
     * Deleting the only profile returns to the title screen, and the stored progress no longer
     * contains the child's name.
     */
    @Test public void deletesTheCurrentProfile() {
        App app = App.withChild().tap("Настройки для родителей").pin("1234", "Продолжить").pin("1234", "Сохранить PIN");
        app.tap("Удалить текущий профиль").press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("title", app.screen());
        assertFalse(App.prefs("RussianTutor").getString("progress", "").contains("Миша"));
    }

    @Test public void newSchoolYearAsksForTheGradeAndKeepsProgress() {
        // 400 days back is always before the latest 1 September, so the stored grade dates from an
        // earlier school year.
        long lastYear = System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000;
        App app = App.start("{\"schemaVersion\": 1, \"profile\": {\"name\": \"Миша\", \"age\": 8, \"grade\": 2, \"gradeSetAt\": " + lastYear
            + "}, \"completed\": [\"g2-zhi-shi-1\"]}");
        assertEquals("schoolYear", app.screen());
        // Saving keeps the suggested next grade, 2 becomes 3, and keeps the completed lesson.
        app.tap("Сохранить и продолжить");
        assertTrue(app.shows("Программа 3 класса"));
        assertEquals(1, app.activity.state.optJSONArray("completed").length());
        assertFalse(app.activity.model.optBoolean("needsYear"));
    }

    /**
     * The boundary is gradeSetAt against yearStart of today. A grade set exactly at the year start
     * needs no prompt, while one millisecond earlier does.
     */
    @Test public void needsYearOnlyWhenTheGradeWasSetBeforeThisSchoolYear() {
        App app = App.withChild();
        assertEquals("false", app.page("model().needsYear"));
        assertEquals("false", app.page("progress.profile.gradeSetAt = yearStart(new Date()).getTime(); model().needsYear"));
        assertEquals("true", app.page("progress.profile.gradeSetAt = yearStart(new Date()).getTime() - 1; model().needsYear"));
    }
}
