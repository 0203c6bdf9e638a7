package com.ellevo.russiantutor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    SharedPreferences prefs;
    WebView runtime;
    JSONObject model = new JSONObject(), state = new JSONObject();
    int mapGrade = 2;
    int selectedGrade = 2;
    int selectedAvatar;
    ToneGenerator tone;
    boolean ready;
    String selectedSkill, pendingExport;

    // Lays children out left to right, wrapping to a new row when the current one is full.
    final class Flow extends ViewGroup {
        Flow() { super(MainActivity.this); }

        @Override protected void onMeasure(int width, int height) {
            int usable = MeasureSpec.getSize(width), x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(usable, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                // Wrap only when the row already holds something (x > 0), so a child wider than
                // the row sits alone on its own row instead of leaving an empty row. Example with
                // usable 300 and children 120 wide, gap G=10: they sit at 0, 130, and the third
                // needs 250+120=370 > 300, so it wraps.
                if (x + childWidth > usable && x > 0) { x = 0; y += row + dp(10); row = 0; }
                x += childWidth + dp(10); row = Math.max(row, childHeight);
            }
            setMeasuredDimension(usable, y + row + dp(5));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int usable = right - left, x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                // This must repeat the wrap rule in onMeasure exactly, or children land outside
                // the measured height.
                if (x + childWidth > usable && x > 0) { x = 0; y += row + dp(10); row = 0; }
                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth + dp(10); row = Math.max(row, childHeight);
            }
        }
    }

    public final class Bridge {
        String readAsset(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[8192]; int count;
            while ((count = in.read(data)) != -1) out.write(data, 0, count);
            return out.toString("UTF-8");
        }

        String assetJSON(String name) {
            try (InputStream input = getAssets().open(name)) { return readAsset(input); }
            catch (IOException failure) { throw new IllegalStateException("Не удалось прочитать учебные данные", failure); }
        }

        @JavascriptInterface public String curriculum() { return assetJSON("curriculum.json"); }
        @JavascriptInterface public String developerFixtures() { return assetJSON("developer-preview.json"); }
        @JavascriptInterface public String fixtures() {
            // Release builds return "{}" so the caller still gets parseable JSON.
            return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? assetJSON("qa-fixtures.json") : "{}";
        }
        /**
         * Returns null in release builds, whatever the intent carries.
         */
        @JavascriptInterface public String qaScenario() { return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ? null : getIntent().getStringExtra("qa_fixture"); }
        /**
         * Returns "" when nothing has been saved yet.
         */
        @JavascriptInterface public String load() { return prefs.getString("progress", ""); }
        @JavascriptInterface public String loadRegistry() { return prefs.getString("profiles", ""); }
        /**
         * commit() writes synchronously, so the JavaScript caller learns whether the write
         * succeeded.
         */
        @JavascriptInterface public boolean save(String value) { return validJSON(value) && prefs.edit().putString("progress", value).commit(); }
        @JavascriptInterface public boolean saveRegistry(String value) {
            // The 64 MiB limit is checked on UTF-8 bytes, not on chars. A null value is refused
            // before it reaches the preferences.
            if (value == null || value.getBytes(StandardCharsets.UTF_8).length > 64 * 1024 * 1024) return false;
            return prefs.edit().putString("profiles", value).commit();
        }
        /**
         * JavaScript bridge calls arrive off the UI thread, so all view and field work is posted
         * with runOnUiThread. Any exception, including a malformed JSON string, shows a toast and
         * leaves the current screen as it is.
         */
        @JavascriptInterface public void ready(String value) { runOnUiThread(() -> {
            try {
                accept(new JSONObject(value)); ready = true; selectedGrade = profile().optInt("grade", 2);
                mapGrade = selectedGrade; selectedAvatar = state.optInt("avatar");
                String screen = getIntent().getStringExtra("qa_screen");
                if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && screen != null) {
                    selectedSkill = model.optString("next"); go(screen); return;
                }
                go(hasProfile() ? (model.optBoolean("needsYear") ? "schoolYear" : "home") : "title");
            } catch (Exception failure) { toast("Не удалось открыть сохранение."); } }); }
        @JavascriptInterface public void failed(String message) { runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this).setTitle("Не удалось открыть программу").setMessage(message).setPositiveButton("Попробовать снова", (dialog, id) -> runtime.reload()).show()); }

        @JavascriptInterface public void sound(String kind) { runOnUiThread(() -> {
            try {
                // The generator is created once at volume 24 of 100 and reused. A null kind throws
                // inside the try and plays nothing.
                if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 24);
                tone.startTone(kind.equals("wrong") ? ToneGenerator.TONE_PROP_NACK : kind.equals("correct") ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_BEEP2, 140);
            } catch (Exception ignored) {}
        }); }

        @JavascriptInterface public void exportBackup(String value) {
            if (!validJSON(value)) return;
            // pendingExport keeps the data until the picker returns under request code 41. Import
            // uses 42.
            runOnUiThread(() -> { pendingExport = value; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE, "RussianTutor-backup.json");
                try { startActivityForResult(intent, 41); }
                catch (Exception error) { toast("Выбор файла недоступен."); } });
        }
        @JavascriptInterface public void importBackup() { runOnUiThread(() -> {
            try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 42); }
            catch (Exception error) { toast("Выбор файла недоступен."); } }); }
    }
}
