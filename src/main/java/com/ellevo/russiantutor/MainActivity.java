package com.ellevo.russiantutor;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
    static final String HOST = "appassets.androidplatform.net";
    static final int INK = 0xFF141754;
    static final int MUTED = 0xFF59678B;
    static final int PURPLE = 0xFF6529DF;
    static final int EXPORT = 41, IMPORT = 42;
    /**
     * 4 MiB, which is 4,194,304 bytes.
     */
    static final int MAX_BACKUP = 4 * 1024 * 1024;

    SharedPreferences prefs;
    SharedPreferences regularPrefs;
    Typeface fontRegular;
    Typeface fontBold;
    FrameLayout root;
    LinearLayout shell;
    ScrollView scroll;
    LinearLayout content;
    LinearLayout nav;
    TextView developerCorner;
    WebView runtime;
    JSONObject model = new JSONObject();
    JSONObject state = new JSONObject();
    JSONArray skills = new JSONArray();
    ToneGenerator tone;
    Backdrop backdrop;
    boolean ready, busy;
    volatile boolean serviceMode;
    String screen = "title", parentTarget = "report", selectedSkill, selectedLesson, pendingExport;
    String pinValue = "", pinFirst = "", pinError = "";
    int carousel, mapGrade = 2, selectedGrade = 2, secretTaps, selectedAvatar;
    long secretAt;
    final ArrayList<ObjectAnimator> animations = new ArrayList<>();
    final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        fontRegular = getResources().getFont(R.font.rubik_regular);
        fontBold = getResources().getFont(R.font.rubik_bold);
        // Debuggable builds keep their data in a separate preferences file, so test runs never
        // share state with a release install.
        prefs = getSharedPreferences((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "RussianTutorQA" : "RussianTutor", MODE_PRIVATE);
        if (saved != null) pendingExport = saved.getString("pendingExport");
        getWindow().setStatusBarColor(0xFF2220A8);
        getWindow().setNavigationBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = new FrameLayout(this);
        backdrop = new Backdrop();
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, top, right, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                bottom = bars.bottom;
                // From API 35 the bottom padding also covers the on-screen keyboard, whichever of
                // the two is taller.
                if (Build.VERSION.SDK_INT >= 35) {
                    bottom = Math.max(bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
                }
            }
            else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            shell.setPadding(left, top, right, bottom);
            // The developer corner sits on root, outside the padded shell, so it is moved clear of
            // the status bar and cutout by hand.
            if (developerCorner != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) developerCorner.getLayoutParams();
                params.topMargin = top;
                params.rightMargin = right;
                developerCorner.setLayoutParams(params);
            }
            return insets;
        });
        setContentView(root);
        root.requestApplyInsets();
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        initRuntime();
        installDeveloperCorner();
        render();
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only debuggable builds accept a new intent. They adopt it and reload the page so a fresh
        // fixture is read, and ready stays false until the page reports back.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        setIntent(intent);
        ready = false;
        runtime.reload();
    }
    /**
     * Never returns null. A fresh empty array is not attached to the parent, so changes to it are
     * lost.
     */
    JSONArray arr(JSONObject parent, String key) {
        JSONArray value = parent.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Rounded to whole pixels: at density 2.75, dp(22) is 60.5 and becomes 61.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Never returns null. A fresh empty object is not attached to the parent, so changes to it are
     * lost.
     */
    JSONObject obj(JSONObject parent, String key) {
        JSONObject value = parent.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }
    /**
     * True only when the key exists and is not JSON null.
     */
    boolean hasProfile() { return !state.isNull("profile") && state.has("profile"); }
    boolean hasSession() { return !state.isNull("session") && state.has("session"); }
    JSONObject profile() { return obj(state, "profile"); }
    JSONObject session() { return obj(state, "session"); }
    /**
     * Never returns null: an unknown id yields a new empty object.
     */
    JSONObject skill(String id) {
        for (int i = 0; i < skills.length(); i++) {
            JSONObject item = skills.optJSONObject(i);
            if (item != null && item.optString("id").equals(id)) return item;
        }
        return new JSONObject();
    }
    boolean contains(JSONArray values, String wanted) {
        for (int i = 0; i < values.length(); i++) if (values.optString(i).equals(wanted)) return true;
        return false;
    }
    JSONObject question() {
        JSONObject active = session();
        // Returns null when the session has no questions or the index is past the end.
        return arr(active, "questions").optJSONObject(active.optInt("index"));
    }

    JSONObject command(String action, Object... values) {
        JSONObject command = new JSONObject();
        try {
            command.put("action", action);
            // Values must come in key, value pairs with String keys. An odd count or a non-String
            // key throws, because only JSONException is caught.
            for (int i = 0; i < values.length; i += 2) command.put((String) values[i], values[i + 1]);
        } catch (JSONException ignored) {}
        return command;
    }
    void send(JSONObject command, Runnable after) {
        // Calls made before the page reports ready, or while another dispatch is pending, are
        // silently ignored and their after callback never runs.
        if (!ready || busy) return;
        busy = true;
        // The script's return value arrives JSON-encoded, so an object comes back as a quoted
        // string. nextValue() unwraps that string and the second parse reads the object. While
        // busy, every other send and every button tap is dropped rather than queued. busy is
        // cleared before parsing, so a failed response still unlocks input.
        runtime.evaluateJavascript("JSON.stringify(dispatch(" + command + "))", result -> {
            busy = false;
            try {
                JSONObject response = new JSONObject(new JSONTokener(result).nextValue().toString());
                if (response.optBoolean("ok")) {
                    accept(obj(response, "model"));
                    if (after != null) after.run();
                    else rerender();
                }
                else {
                    toast(response.optString("error"));
                    // A rejected lesson build returns the child to the explanation. An unreadable
                    // response on the same screen goes home instead.
                    if (screen.equals("preparing")) go("explanation");
                }
            }
            catch (Exception ignored) {
                toast("Не удалось выполнить действие. Попробуй ещё раз.");
                if (screen.equals("preparing")) go("home");
            }
        });
    }
    void accept(JSONObject data) {
        model = data;
        state = obj(data, "state");
        skills = arr(data, "skills");
    }

    @SuppressLint("SetJavaScriptEnabled")
    void initRuntime() {
        // This WebView is never shown: it is 1x1 pixel, fully transparent and hidden from
        // accessibility, and serves only to run the bundled script.
        runtime = new WebView(this);
        runtime.setAlpha(0);
        runtime.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        root.addView(runtime, new FrameLayout.LayoutParams(1, 1));
        runtime.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                Log.e("RussianTutor", message.message());
                return true;
            }
        });
        WebSettings settings = runtime.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        runtime.addJavascriptInterface(new Bridge(), "Android");
        runtime.setWebViewClient(new WebViewClient() {
            // Only bundled assets under the virtual host are served; everything else gets a 404.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                try {
                    String path = uri.getPath();
                    // Only https requests to the virtual host under /assets/ without ".." are
                    // opened. Anything else, or a missing asset, falls through to the empty 404
                    // below.
                    if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) || path == null ||
                        !path.startsWith("/assets/") || path.contains("..")) throw new IOException();
                    // Drops the eight-character "/assets/" prefix, so "/assets/native.html" opens
                    // the asset "native.html". Any type other than .js or .json is served as
                    // text/html.
                    String asset = path.substring(8);
                    String type = asset.endsWith(".js") ? "application/javascript" : asset.endsWith(".json") ? "application/json" : "text/html";
                    return new WebResourceResponse(type, "UTF-8", getAssets().open(asset));
                }
                catch (Exception error) {
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.<String, String
                        >emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the page can never leave the loaded
                // document.
                return true;
            }
        });
        runtime.loadUrl("https://" + HOST + "/assets/native.html");
    }
    void go(String next) {
        screen = next;
        render();
    }
    void rerender() {
        // The ScrollView is replaced by render(), so the offset is read first and restored after
        // the next layout pass. Restoring it directly would hit a view that has not been measured
        // yet.
        int y = scroll == null ? 0 : scroll.getScrollY();
        render();
        scroll.post(() -> scroll.scrollTo(0, y));
    }
    void back() {
        if (screen.equals("title") || screen.equals("home")) {
            finish();
            return;
        }
        if (screen.equals("setup")) {
            // Leaving setup without an active profile when other profiles exist first cancels the
            // half-made one, then returns to the list.
            if (!hasProfile() && arr(model, "profiles").length() > 1) {
                send(command("cancelNewProfile"), () -> go("profiles"));
                return;
            }
            go(hasProfile() ? "profiles" : "title");
            return;
        }
        if (screen.equals("feedback")) {
            go("home");
        }
        else go(hasProfile() ? "home" : "title");
    }

    @Override public void onBackPressed() { back(); }
    boolean blue() {
        return Arrays.asList("title", "setup", "diagnosticIntro", "diagnosticResult", "completion", "preparing", "review", "reviewEmpty",
            "rewards", "schoolYear", "offline").contains(screen);
    }
    void render() {
        // Animators hold references to views about to be removed, so they are stopped before the
        // tree is rebuilt.
        for (ObjectAnimator animation : animations) animation.cancel();
        animations.clear();
        shell.removeAllViews();
        backdrop.invalidate();
        getWindow().setStatusBarColor(blue() ? 0xFF2220A8 : 0xFFE9F7FF);
        getWindow().getDecorView().setSystemUiVisibility(blue() ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR :
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        // Weight 1 with zero height makes the scroll area fill whatever the bottom navigation
        // leaves.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            content.setContentDescription("RTQA:" + screen + ":" + getIntent().getStringExtra("qa_fixture"));
        int side = dp(22);
        content.setPadding(side, dp(18), side, dp(28));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Until the page reports ready, only the splash is drawn and no screen builder runs.
        if (!ready) {
            gap(content, 100);
            image(content, "mascot", 145);
            gap(content, 24);
            centered(content, "Русский", 28, 0xFFFFFFFF, true);
            gap(content, 12);
            centered(content, "Открываем твой учебный маршрут…", 18, 0xFFE0F5FF, false);
            return;
        }
        switch (screen) {
            case "home": home(); break;
            case "map": map(); break;
            case "setup": setup(false); break;
            case "profileEdit": setup(true); break;
            case "explanation": explanation(); break;
            case "preparing": preparing(); break;
            case "diagnostic":
            case "lesson": practice(); break;
            case "feedback": feedback(); break;
            case "diagnosticIntro": diagnosticIntro(); break;
            case "diagnosticResult":
            case "completion": result(); break;
            case "review":
            case "reviewEmpty": review(); break;
            case "rewards": rewards(); break;
            case "profiles": profiles(); break;
            case "schoolYear": year(); break;
            case "report": report(); break;
            case "settings": settings(); break;
            case "pin": pinPage(); break;
            case "offline": offline(); break;
            default: title(); break;
        }
        // The bottom navigation appears only on the main tabs and only once a profile exists.
        if (hasProfile() && Arrays.asList("home", "map", "review", "reviewEmpty", "profiles").contains(screen)) navigation();
        if (!ready) content.setAlpha(0.7f);
        else content.setAlpha(1);
    }
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBaselineAligned(false);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    GradientDrawable gradient(int top, int bottom, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {top, bottom});
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    LinearLayout panel(LinearLayout parent, int top, int bottom) {
        LinearLayout layout = vertical();
        layout.setPadding(dp(24), dp(22), dp(24), dp(22));
        GradientDrawable drawable = gradient(top, bottom, 25);
        drawable.setStroke(dp(1), 0x44FFFFFF);
        layout.setBackground(drawable);
        layout.setElevation(dp(2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(15);
        params.bottomMargin = dp(3);
        parent.addView(layout, params);
        return layout;
    }
    LinearLayout card() { return panel(content, 0xFFFAFBFF, 0xFFF1F6FF); }
    void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }
    TextView label(LinearLayout parent, String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        // Text is never smaller than 18sp: cardText's 17 renders as 18. The bold face is used only
        // at 22sp and above.
        view.setTextSize(Math.max(18, size));
        view.setTextColor(color);
        view.setTypeface(bold && size >= 22 ? fontBold : fontRegular);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1);
        view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }
    void cardText(LinearLayout parent, String text) {
        gap(parent, 10);
        label(parent, text, 17, INK, false);
    }
    TextView heading(LinearLayout parent, String text) {
        TextView view = label(parent, text, 26, blue() ? 0xFFFFFFFF : INK, true);
        view.setGravity(Gravity.CENTER);
        return view;
    }
    void sub(LinearLayout parent, String text) {
        gap(parent, 8);
        label(parent, text, 17, blue() ? 0xFFE0F5FF : MUTED, false).setGravity(Gravity.CENTER);
    }
    void centered(LinearLayout parent, String text, int size, int color, boolean bold) {
        label(parent, text, size, color, bold).setGravity(Gravity.CENTER);
    }

    void header(String title) {
        LinearLayout row = row();
        TextView back = new TextView(this);
        back.setText("‹");
        back.setTextSize(30);
        back.setTextColor(PURPLE);
        back.setGravity(Gravity.CENTER);
        back.setBackground(gradient(0xFFFFFFFF, 0xFFF1F2FF, 23));
        row.addView(back, new LinearLayout.LayoutParams(dp(46), dp(46)));
        back.setContentDescription("Назад");
        back.setOnClickListener(view -> back());
        TextView text = new TextView(this);
        text.setText(title);
        text.setTextSize(24);
        text.setTextColor(blue() ? 0xFFFFFFFF : INK);
        text.setTypeface(fontBold);
        text.setPadding(dp(8), 0, dp(8), 0);
        text.setGravity(Gravity.CENTER);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // An empty slot as wide as the back button keeps the title centred on the row.
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(46), 1));
        content.addView(row);
        gap(content, 17);
    }
    TextView button(LinearLayout parent, String text, Runnable action, boolean primary) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(19);
        view.setTypeface(fontRegular);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(primary ? 0xFFFFFFFF : PURPLE);
        view.setPadding(dp(16), dp(13), dp(16), dp(13));
        view.setMinHeight(dp(52));
        GradientDrawable fill = gradient(primary ? 0xFF8A39F7 : 0xFFFFFFFF, primary ? 0xFF3E22D7 : 0xFFF8FAFF, 18);
        if (!primary) fill.setStroke(dp(1), 0xFFDDDFF0);
        view.setBackground(fill);
        view.setElevation(dp(primary ? 3 : 1));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(tapped -> {
            // Taps are ignored until the page is ready and while a dispatch is pending.
            if (!ready || busy) return;
            action.run();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(14);
        parent.addView(view, params);
        return view;
    }
    Bitmap bitmap(String name) {
        // Missing drawables are cached as null too, so a failed lookup is not repeated and callers
        // must accept a null bitmap.
        if (bitmaps.containsKey(name)) return bitmaps.get(name);
        int id = getResources().getIdentifier(name, "drawable", getPackageName());
        Bitmap bitmap = id == 0 ? null : BitmapFactory.decodeResource(getResources(), id);
        bitmaps.put(name, bitmap);
        return bitmap;
    }
    ImageView image(LinearLayout parent, String name, int size) {
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap(name));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(size), dp(size));
        params.gravity = Gravity.CENTER;
        parent.addView(view, params);
        return view;
    }
    void hero(LinearLayout parent, int size) {
        String asset = Arrays.asList("explanation", "preparing", "review", "reviewEmpty", "offline").contains(screen) ?
            "mascot_studying" : Arrays.asList("completion", "diagnosticResult", "rewards").contains(screen) ?
            "mascot_celebrating" : "mascot";
        ImageView view = image(parent, asset, size);
        // && binds tighter than ||, so the debug fixture check applies only to debuggable builds.
        // Service mode, reduced motion or system-disabled animators each turn the bobbing off on
        // their own.
        if (serviceMode || (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            getIntent().hasExtra("qa_fixture") || state.optBoolean("reducedMotion") || !ValueAnimator.areAnimatorsEnabled()) return;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0, -dp(7), 0);
        animator.setDuration(4300);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animations.add(animator);
    }
}
