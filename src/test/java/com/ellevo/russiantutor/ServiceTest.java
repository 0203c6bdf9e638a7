/*
 * Tests saving a backup to a file and restoring it, the messages for broken or foreign files, the
 * developer menu of fixture screens, and the QA launch intents. The pick helper plays the system
 * document picker. It takes the next activity the app started for a result, checks its action, and
 * answers with RESULT_OK and the file's URI. Backup and restore are reached through parent
 * settings, so the PIN is created first. The QA test changes the application's debuggable flag
 * mid-test.
 */
package com.ellevo.russiantutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /** Plays the system file picker's part: it answers the app's request with the file. */
    static void pick(App app, String action, File file) {
        // Taking the pending request consumes it, so pick must follow exactly the tap that started
        // the picker.
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.idle();
    }

    @Test public void backupIsSavedToAFileAndRestoredFromIt() throws Exception {
        File file = File.createTempFile("backup", ".json");
        App app = App.withChild().tap("Настройки для родителей").pin("1234", "Продолжить").pin("1234", "Сохранить PIN");
        app.tap("Сохранить копию в файл");
        pick(app, Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals("Копия сохранена.", app.toast());
        String backup = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(backup.contains("\"schemaVersion\":1") && backup.contains("Миша"));
        // The name is changed to Гоша so that the restore visibly brings back Миша. Parent
        // settings need the PIN again after the profile edit.
        app.tap("Изменить профиль").type(0, "Гоша").tap("Сохранить профиль").tap("Настройки и сохранение").pin("1234", "Открыть");
        app.tap("Восстановить из файла");
        pick(app, Intent.ACTION_OPEN_DOCUMENT, file);
        // Before replacing anything, the restore asks for confirmation and names the profile found
        // in the file.
        assertEquals("Профиль: Миша. Данные текущего ребёнка будут заменены.", shadowOf(app.dialog()).getMessage());
        app.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.shows("Привет, Миша!"));
        // The restore replaces the current child instead of adding one, so there is still one
        // profile.
        assertEquals(1, app.activity.model.optJSONArray("profiles").length());
    }

    @Test public void brokenOrForeignBackupFilesGetAMessage() throws Exception {
        File file = File.createTempFile("broken", ".json");
        App app = App.withChild().tap("Настройки для родителей").pin("1234", "Продолжить").pin("1234", "Сохранить PIN");
        // Truncated JSON fails while reading and gives the file error toast without any
        // confirmation dialog.
        Files.write(file.toPath(), "{\"schemaVersion\": 1, \"profile\": ".getBytes(StandardCharsets.UTF_8));
        app.tap("Восстановить из файла");
        pick(app, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("Не удалось прочитать или записать файл.", app.toast());
        // Well-formed JSON without a schemaVersion still reaches the confirmation dialog. It is
        // refused only after the positive button, and the current child keeps its name.
        Files.write(file.toPath(), "{\"profile\": {\"name\": \"Чужой\"}}".getBytes(StandardCharsets.UTF_8));
        app.tap("Восстановить из файла");
        pick(app, Intent.ACTION_OPEN_DOCUMENT, file);
        app.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Этот файл не похож на резервную копию прогресса.", app.toast());
        assertEquals("Миша", app.activity.profile().optString("name"));
    }

    /**
     * Four taps on the hidden target open a 37-item menu. screens[i] is the screen that item i
     * must open. After every item the latest toast must still be null, so no fixture shows one.
     * Items 17, 24 and 5 are then checked for their content. The neutral button leaves the
     * fixtures, and the real child and its stored progress come back.
     */
    @Test public void developerModeShowsEveryScreenOnItsFixtureApartFromTheRealData() {
        App app = App.withChild();
        String[] screens = {"title", "setup", "home", "home", "home", "home", "map", "profileEdit", "diagnosticIntro", "diagnostic",
            "diagnostic", "diagnostic", "diagnostic", "diagnosticResult", "explanation", "preparing", "lesson", "lesson", "lesson", "lesson",
            "feedback", "feedback", "feedback", "feedback", "feedback", "completion", "completion", "review", "lesson", "reviewEmpty",
            "rewards", "profiles", "pin", "report", "settings", "schoolYear", "offline"};
        for (int i = 0; i < 4; i++) app.tap("Режим разработчика: четыре нажатия");
        assertEquals(37, shadowOf(app.dialog()).getItems().length);
        for (int i = 0; i < screens.length; i++) {
            app.item(i);
            assertEquals("item " + i, screens[i], app.screen());
            assertEquals(null, app.toast());
            app.tap("Открыть меню разработчика");
        }
        app.item(17);
        assertTrue(app.shows("СОБЕРИ ФРАЗУ ИЗ СЛОВ"));
        app.tap("Открыть меню разработчика").item(24);
        assertTrue(app.shows("Почти получилось"));
        app.tap("Открыть меню разработчика").item(5);
        assertTrue(app.shows("Привет, Александра-Виктория Константинопольская!"));
        app.tap("Открыть меню разработчика").press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(app.shows("Привет, Миша!"));
        assertTrue(App.prefs("RussianTutor").getString("progress", "").contains("Миша"));
    }

    @Test public void qaLaunchOpensAFixtureOnAScreenInDebuggableBuildsOnly() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("qa_fixture", "home").putExtra("qa_screen", "map");
        // Without FLAG_DEBUGGABLE the QA extras have no effect, and the app opens on the title
        // screen.
        assertEquals("title", App.start(launch).screen());
        // The flag is set on the application's info, so it stays set for the starts that follow in
        // this test.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        App app = App.start(launch);
        assertEquals("map", app.screen());
        // The content description joins a prefix, the screen and the fixture, here map and home.
        assertEquals("RTQA:map:home", app.activity.content.getContentDescription());
        assertTrue(app.shows("Правописание"));
        // A new intent to the running activity switches both the fixture and the screen without a
        // restart.
        app.controller.newIntent(new Intent(launch).putExtra("qa_fixture", "review").putExtra("qa_screen", "review"));
        app.idle();
        assertEquals("review", app.screen());
        assertTrue(app.shows("5 коротких заданий готовы"));
    }
}
