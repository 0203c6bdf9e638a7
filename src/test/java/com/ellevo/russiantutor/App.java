package com.ellevo.russiantutor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ellevo.russiantutor.host.Launcher;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as its host does, taps as a user does and reads the screen. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private App(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    static App start() { return new App(null); }

    /** Starts with a saved progress of the active profile, as an earlier run left it. */
    static App start(String progress) {
        prefs("RussianTutor").edit().putString("progress", progress).commit();
        return start();
    }

    static App start(Intent intent) { return new App(intent); }

    static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A started app with a grade 2 profile, on home. */
    static App withChild() {
        App app = start().tap("Начать приключение  →");
        app.type(0, "Миша").type(1, "8").tap("Продолжить  →");
        return app.tap("Пройти позже");
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    List<String> texts() { return Launcher.texts(activity.getWindow().getDecorView()); }

    boolean shows(String text) {
        for (String shown : texts()) if (shown.contains(text)) return true;
        return false;
    }

    String screen() { return activity.screen; }

    /** Taps the view whose text or description is the given one, or the card that holds it. */
    App tap(String text) {
        View view = find(text);
        if (view == null) throw new AssertionError("No \"" + text + "\" on " + activity.screen + ": " + texts());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
        return this;
    }

    View find(String text) { return find(activity.getWindow().getDecorView(), text); }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Enters a parent PIN on the keypad and confirms it with the given button. */
    App pin(String digits, String confirm) {
        for (char digit : digits.toCharArray()) tap(String.valueOf(digit));
        return tap(confirm);
    }

    /** Answers the current task rightly or wrongly (word tiles in reverse order), and checks it. */
    App solve(boolean right) {
        org.json.JSONObject question = activity.question();
        String answer = question.optString("correctAnswer");
        if (activity.session().has("tiles")) {
            List<String> words = java.util.Arrays.asList(answer.split(" "));
            if (!right) java.util.Collections.reverse(words);
            for (String word : words) tap(word);
            return tap("Проверить ответ");
        }
        for (int i = 0; !right && i < question.optJSONArray("answers").length(); i++)
            if (!question.optJSONArray("answers").optString(i).equals(answer)) answer = question.optJSONArray("answers").optString(i);
        return tap(answer).tap("Проверить ответ");
    }

    App type(int field, String value) {
        fields(activity.content, new ArrayList<>()).get(field).setText(value);
        return this;
    }

    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Presses a button of the open dialog: BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. */
    App press(int which) {
        dialog().getButton(which).performClick();
        idle();
        return this;
    }

    App item(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
        return this;
    }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Runs a script in the page, as the app's own dispatches do, and gives its JSON answer. */
    String page(String script) {
        String[] result = new String[1];
        activity.runtime.evaluateJavascript(script, value -> result[0] = value);
        idle();
        return result[0];
    }
}
