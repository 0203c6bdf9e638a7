/*
 * Builds the app's whole native interface in code and leaves the learning logic to JavaScript
 * running in a hidden WebView. onCreate builds the view tree and loads a bundled page, and that
 * page calls Bridge.ready with a JSON model. accept keeps that model as model, state and skills,
 * and render redraws the screen named by the screen field from them. A user action builds a
 * command object, send passes it to the page's dispatch function, and the reply replaces the model
 * before a callback or a re-render runs. Bridge also gives the page storage in SharedPreferences,
 * sounds, and backup file pickers that finish in onActivityResult through pendingExport.
 */
package com.ellevo.russiantutor;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every screen is a method that appends fresh views to content. render picks one from screen, so
 * only the fields below carry anything from one render to the next.
 */
public final class MainActivity extends Activity {
    /**
     * The loaded page URL and the request filter in initRuntime both use this host, so they have
     * to match or every asset request returns 404.
     */
    static final String HOST = "appassets.androidplatform.net";
    static final int INK = 0xFF141754;
    static final int MUTED = 0xFF59678B;
    static final int PURPLE = 0xFF6529DF;

    /**
     * Backing store for Bridge load/save and the parent PIN hash. Debuggable builds use a separate
     * file name from release builds, and developer mode swaps in a third store for a while.
     */
    SharedPreferences prefs;
    /**
     * Non-null only while developer mode is on; it keeps the normal store so exitDeveloper can put
     * it back.
     */
    SharedPreferences regularPrefs;
    Typeface fontRegular;
    Typeface fontBold;
    FrameLayout root;
    LinearLayout shell;
    ScrollView scroll;
    LinearLayout content;
    LinearLayout nav;
    TextView developerCorner;
    /**
     * Invisible WebView that hosts the JavaScript engine. Each send goes through it, and Bridge is
     * exposed inside it.
     */
    WebView runtime;
    /**
     * Last full snapshot returned by the runtime. state and skills are parts of it, and accept
     * replaces all three together so they always come from the same reply.
     */
    JSONObject model = new JSONObject();
    JSONObject state = new JSONObject();
    JSONArray skills = new JSONArray();
    ToneGenerator tone;
    Backdrop backdrop;
    /**
     * ready stays false until Bridge.ready has delivered a model. busy is true while one dispatch
     * is in flight. Buttons and send do nothing while either blocks, so a second tap during a
     * dispatch is dropped rather than queued.
     */
    boolean ready, busy;
    volatile boolean developerMode;
    /**
     * screen is the key render switches on. parentTarget is where a correct PIN leads.
     * pendingExport holds backup JSON between starting the save picker and its result.
     */
    String screen = "title", parentTarget = "report", selectedSkill, selectedLesson, pendingExport;
    /**
     * PIN entry buffers: digits typed so far, the first entry while a new PIN is being created,
     * and the red message under the dots.
     */
    String pinValue = "", pinFirst = "", pinError = "";
    /**
     * mapGrade is the grade shown on the program map, selectedGrade the one preset in setup, and
     * selectedAvatar is 0 or 1, which picks the boy or girl profile image. secretTaps counts quick
     * taps on the developer corner.
     */
    int carousel, mapGrade = 2, selectedGrade = 2, secretTaps, selectedAvatar;
    long secretAt;
    /**
     * Bobbing animators started by hero. render cancels and clears them, onPause and onResume
     * pause and resume them, and onDestroy cancels them.
     */
    final ArrayList<ObjectAnimator> animations = new ArrayList<>();
    /**
     * Decoded drawables keyed by resource name. A missing resource is stored as null, so it is not
     * looked up again.
     */
    final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * Order matters. Fonts and prefs must exist before anything renders, the layout tree and
     * insets listener come next, then the runtime starts loading. The developer corner is added
     * last so it sits above the shell, and render shows the loading splash because ready is still
     * false.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        fontRegular = getResources().getFont(R.font.rubik_regular);
        fontBold = getResources().getFont(R.font.rubik_bold);
        prefs = getSharedPreferences((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "RussianTutorQA" : "RussianTutor", MODE_PRIVATE);
        // Restores backup JSON that was waiting for the save picker, so a result arriving after
        // the activity is recreated can still be written.
        if (saved != null) pendingExport = saved.getString("pendingExport");
        getWindow().setStatusBarColor(COLOR_BACKGROUND_DARK);
        getWindow().setNavigationBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = new FrameLayout(this);
        backdrop = new Backdrop();
        // The backdrop is added first, so it draws behind the shell. -1 means MATCH_PARENT in both
        // directions.
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));
        // Pads the shell by the system bars and display cutout so content never sits under them.
        // It also moves the developer corner below the status bar and left of any right inset.
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, top, right, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                bottom = bars.bottom;
                // From API 35 the bottom padding also grows to the keyboard height when that is
                // larger. For example, a 48 px navigation bar with a 900 px keyboard gives 900 px
                // of padding.
                if (Build.VERSION.SDK_INT >= 35) {
                    bottom = Math.max(bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
                }
            }
            else {
                // Before API 30 the older per-side system window inset getters give the same four
                // values.
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            shell.setPadding(left, top, right, bottom);
            if (developerCorner != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) developerCorner.getLayoutParams();
                params.topMargin = top;
                params.rightMargin = right;
                developerCorner.setLayoutParams(params);
            }
            return insets;
        });
        setContentView(root);
        // Asks for insets straight away, so the listener runs before the first layout and the
        // padding is right on the first frame.
        root.requestApplyInsets();
        // On API 33 and later, system back gestures go to the back method through the dispatcher.
        // Older versions reach it through the onBackPressed override.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        initRuntime();
        installDeveloperCorner();
        render();
    }
    /**
     * Only debuggable builds react to a new intent. The intent replaces the stored one so
     * Bridge.qaScenario and ready read its extras, and ready goes false so the reloaded page must
     * call Bridge.ready again before input is accepted.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        setIntent(intent);
        ready = false;
        runtime.reload();
    }
    /**
     * Never returns null: a missing key or a non-array value gives a new empty array. Anything
     * added to that array is not stored back into parent.
     */
    JSONArray arr(JSONObject parent, String key) {
        JSONArray value = parent.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Converts density-independent pixels to pixels and rounds. At density 2.75, dp(22) is 60.5,
     * which rounds to 61 px.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Same rule as arr for objects: a missing or non-object value gives a detached empty object,
     * so callers can chain opt calls without null checks.
     */
    JSONObject obj(JSONObject parent, String key) {
        JSONObject value = parent.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }
    /**
     * True only when the key is present and not JSON null. The runtime can report "no profile"
     * either way.
     */
    boolean hasProfile() { return !state.isNull("profile") && state.has("profile"); }
    boolean hasSession() { return !state.isNull("session") && state.has("session"); }
    JSONObject profile() { return obj(state, "profile"); }
    JSONObject session() { return obj(state, "session"); }
    /**
     * Linear search of skills by id. An unknown or null id gives an empty object, so titles read
     * as "" and numbers as 0.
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
    /**
     * Current question, found from the session's questions array and its index. Returns null when
     * there is no session or the index is outside the array, and callers fall back to home then.
     */
    JSONObject question() {
        JSONObject active = session();
        return arr(active, "questions").optJSONObject(active.optInt("index"));
    }

    /**
     * values must come in key/value pairs with String keys. For example, command("select",
     * "index", 2) builds {"action":"select","index":2}. A JSONException is swallowed and leaves a
     * partly filled command.
     */
    JSONObject command(String action, Object... values) {
        JSONObject command = new JSONObject();
        try {
            command.put("action", action);
            for (int i = 0; i < values.length; i += 2) command.put((String) values[i], values[i + 1]);
        } catch (JSONException ignored) {}
        return command;
    }
    /**
     * Runs dispatch(command) in the page and reads back its JSON reply. A call made while not
     * ready or busy is dropped silently, so callers cannot assume their action happened.
     */
    void send(JSONObject command, Runnable after) {
        if (!ready || busy) return;
        busy = true;
        // The command's JSON text is inserted straight into the script as an object literal. The
        // callback receives the script's string result encoded as a JSON string literal, which is
        // why it is unwrapped once with JSONTokener and then parsed again.
        runtime.evaluateJavascript("JSON.stringify(dispatch(" + command + "))", result -> {
            // busy is cleared before the reply is handled, so an after-callback such as resume can
            // send its own follow-up command.
            busy = false;
            try {
                JSONObject response = new JSONObject(new JSONTokener(result).nextValue().toString());
                // On success the new model is adopted first. Then either the caller's continuation
                // runs or the current screen is redrawn with its scroll position kept.
                if (response.optBoolean("ok")) {
                    accept(obj(response, "model"));
                    if (after != null) after.run();
                    else rerender();
                }
                else {
                    // The runtime's error message is shown as is. The preparing screen would
                    // otherwise stay up with its spinner, so it falls back to the explanation
                    // screen.
                    toast(response.optString("error"));
                    if (screen.equals("preparing")) go("explanation");
                }
            }
            catch (Exception ignored) {
                // A reply that cannot be parsed as an object gets a generic message, and the
                // preparing screen goes back to home.
                toast("Не удалось выполнить действие. Попробуй ещё раз.");
                if (screen.equals("preparing")) go("home");
            }
        });
    }
    /**
     * Lists and objects read from an earlier snapshot are not updated by this. Code must read
     * model, state or skills again after any send.
     */
    void accept(JSONObject data) {
        model = data;
        state = obj(data, "state");
        skills = arr(data, "skills");
    }

    @SuppressLint("SetJavaScriptEnabled")
    void initRuntime() {
        runtime = new WebView(this);
        runtime.setAlpha(0);
        runtime.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        root.addView(runtime, new FrameLayout.LayoutParams(1, 1));
        runtime.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Page console output goes to logcat at error level, and returning true stops the
                // default console handling.
                Log.e("RussianTutor", message.message());
                return true;
            }
        });
        WebSettings settings = runtime.getSettings();
        settings.setJavaScriptEnabled(true);
        // File and content URLs and mixed content are all turned off. Every page resource comes
        // through shouldInterceptRequest below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Bridge is reachable from page script as the global object named Android.
        runtime.addJavascriptInterface(new Bridge(), "Android");
        runtime.setWebViewClient(new WebViewClient() {
            // Only bundled assets under the virtual host are served; everything else gets a 404.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                try {
                    String path = uri.getPath();
                    if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) || path == null ||
                        !path.startsWith("/assets/") || path.contains("..")) throw new IOException();
                    String asset = path.substring(8);
                    String type = asset.endsWith(".js") ? "application/javascript" : asset.endsWith(".json") ? "application/json" : "text/html";
                    return new WebResourceResponse(type, "UTF-8", getAssets().open(asset));
                }
                catch (Exception error) {
                    // Also reached when the asset does not exist, because getAssets().open throws.
                    // The page gets an empty 404 instead of a network fetch.
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page starts, so the loaded page
                // stays in place.
                return true;
            }
        });
        // Loads the entry page through the intercepted host. The page eventually calls
        // Bridge.ready or Bridge.failed.
        runtime.loadUrl("https://" + HOST + "/assets/native.html");
    }
    /**
     * A full render builds a new ScrollView, so the new screen starts scrolled to the top. Use
     * rerender to keep the position.
     */
    void go(String next) {
        screen = next;
        render();
    }
    void rerender() {
        // Reads the old scroll offset before render replaces the ScrollView. The restore is posted
        // so it runs after the new content has been laid out. For example, an offset of 640 px on
        // the settings screen comes back as 640 px.
        int y = scroll == null ? 0 : scroll.getScrollY();
        render();
        scroll.post(() -> scroll.scrollTo(0, y));
    }
    /**
     * title and home close the activity. Setup, feedback and every other screen step back to a
     * fixed parent rather than a history stack.
     */
    void back() {
        if (screen.equals("title") || screen.equals("home")) {
            finish();
            return;
        }
        if (screen.equals("setup")) {
            // Setup with no active profile while the registry lists more than one entry means a
            // new profile was being added. The runtime is told to cancel it before the list is
            // shown again.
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
    /**
     * Screens drawn on the dark blue backdrop. The result sets the status bar color and icon
     * style, Backdrop's colors, and whether headings and headers use white or ink text.
     */
    boolean blue() {
        return Arrays.asList("title", "setup", "diagnosticIntro", "diagnosticResult", "completion", "preparing", "review", "reviewEmpty",
            "rewards", "schoolYear", "offline").contains(screen);
    }
    void render() {
        // Animators from the old screen are cancelled before its views are dropped, so none keeps
        // running on a detached view.
        for (ObjectAnimator animation : animations) animation.cancel();
        animations.clear();
        // Every view from the previous screen is discarded, so typed text in fields is lost on any
        // render or rerender.
        shell.removeAllViews();
        backdrop.invalidate();
        getWindow().setStatusBarColor(blue() ? COLOR_BACKGROUND_DARK : COLOR_BACKGROUND_LIGHT);
        getWindow().getDecorView().setSystemUiVisibility(blue() ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR :
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        // The scroll area gets weight 1 and zero height, so it fills whatever the bottom
        // navigation added later leaves free.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // In debuggable builds the content's accessibility description carries the screen key and
        // the qa_fixture extra. For example, RTQA:home:null when no extra is present.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            content.setContentDescription("RTQA:" + screen + ":" + getIntent().getStringExtra("qa_fixture"));
        int side = dp(22);
        content.setPadding(side, dp(18), side, dp(28));
        // -2 (WRAP_CONTENT) height plus fillViewport lets screens such as title stretch to the
        // viewport when their content is shorter.
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Until Bridge.ready the splash is the only thing shown, whatever screen says.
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
            // Any key without a case, including "title", draws the title screen.
            default: title(); break;
        }
        // The bottom navigation only appears on these five screens, and only when a profile
        // exists. On other screens back is the only way out.
        if (hasProfile() && Arrays.asList("home", "map", "review", "reviewEmpty", "profiles").contains(screen)) navigation();
        if (!ready) content.setAlpha(0.7f);
        else content.setAlpha(1);
    }
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment is turned off so children of different heights are centered
        // vertically instead of lined up on text baselines.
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
        // Two-color fill running from the top-left to the bottom-right corner. radius is in dp.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {top, bottom});
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * Adds a rounded card with a 1 dp half-transparent white border to parent and returns its
     * inner vertical layout for the caller to fill.
     */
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
        // A 1 px wide, invisible view that gives vertical space in dp.
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }
    TextView label(LinearLayout parent, String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        // Text size has a floor of 18 sp, so requests of 13, 14, 15 or 17 all show at 18 sp. The
        // bold face depends on the requested size, so label(..., 15, ..., true) still comes out in
        // the regular font.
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
        // White on blue screens and ink elsewhere, centered and in the bold font because 26 passes
        // the bold threshold in label.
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

    /**
     * The back chip is 46 dp wide and an empty 46 dp view is added on the right, so the weighted
     * title stays centered in the row.
     */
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
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(46), 1));
        content.addView(row);
        gap(content, 17);
    }
    /**
     * primary buttons get a purple gradient with white text. Others are white with a border. The
     * click is ignored while not ready or busy, so a second tap during a dispatch does nothing.
     */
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
            if (!ready || busy) return;
            action.run();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(14);
        parent.addView(view, params);
        return view;
    }
    Bitmap bitmap(String name) {
        // containsKey rather than a null check, so a name that resolved to nothing once is not
        // searched for again.
        if (bitmaps.containsKey(name)) return bitmaps.get(name);
        // getIdentifier returns 0 when no drawable of that name exists. The view then shows no
        // image instead of failing.
        int id = getResources().getIdentifier(name, "drawable", getPackageName());
        Bitmap bitmap = id == 0 ? null : BitmapFactory.decodeResource(getResources(), id);
        bitmaps.put(name, bitmap);
        return bitmap;
    }
    ImageView image(LinearLayout parent, String name, int size) {
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap(name));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Images are decorative by default. Callers that make one tappable switch accessibility
        // back on.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(size), dp(size));
        params.gravity = Gravity.CENTER;
        parent.addView(view, params);
        return view;
    }
    void hero(LinearLayout parent, int size) {
        // The mascot variant follows the screen: studying on explanation, preparing, review and
        // offline screens, celebrating on results and rewards, and the plain mascot elsewhere.
        String asset = Arrays.asList("explanation", "preparing", "review", "reviewEmpty", "offline").contains(screen) ?
            "mascot_studying" : Arrays.asList("completion", "diagnosticResult", "rewards").contains(screen) ?
            "mascot_celebrating" : "mascot";
        ImageView view = image(parent, asset, size);
        // && binds tighter than ||, so the debug fixture check applies only to debuggable builds.
        // Developer mode, reduced motion or system-disabled animators each turn the bobbing off on
        // their own.
        if (developerMode || (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            getIntent().hasExtra("qa_fixture") || state.optBoolean("reducedMotion") || !ValueAnimator.areAnimatorsEnabled()) return;
        // The image bobs 7 dp up and back over 4.3 s and repeats forever. It is stored in
        // animations so the next render and the lifecycle methods can stop or pause it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0, -dp(7), 0);
        animator.setDuration(4300);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animations.add(animator);
    }

    void progress(final LinearLayout parent, final int value, final int total, final int color) {
        final ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(color));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFDAE1F1));
        // The max is at least 1, so a total of 0 gives an empty bar. The value is still shown as
        // "0 из 0" in the accessibility description.
        progress.setMax(Math.max(1, total));
        progress.setProgress(value);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(12));
        params.topMargin = dp(12);
        params.bottomMargin = dp(8);
        parent.addView(progress, params);
        progress.setContentDescription(value + " из " + total);
    }

    void tile(
            final String icon,
            final String title,
            final String meta,
            final int background,
            final int border,
            final Runnable action) {
        final LinearLayout card = panel(content, background, border);
        final LinearLayout body = row();
        final ImageView iconView = new ImageView(this);
        iconView.setImageBitmap(bitmap(icon));
        body.addView(iconView, new LinearLayout.LayoutParams(dp(72), dp(72)));
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final LinearLayout text = vertical();
        text.setPadding(dp(13), 0, 0, 0);
        label(text, title, 23, 0xFFFFFFFF, true);
        gap(text, 6);
        label(text, meta, 15, 0xFFEAF6FF, false);
        body.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(body);
        card.setOnClickListener(view -> action.run());
        card.setFocusable(true);
        card.setContentDescription(title + ". " + meta);
    }

    void title() {
        // Mascot size is two thirds of the screen width in dp, capped at 270. For example, 1080 px
        // at density 2.625 is 411 dp, times 0.67 is 275.5, which rounds to 276 and is capped to
        // 270.
        hero(content, Math.min(270, Math.round(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density * 0.67f)));
        gap(content, 14);
        centered(content, "РУССКИЙ — ЭТО", 23, 0xFFFFFFFF, true);
        gap(content, 8);
        centered(content, "ПРИКЛЮЧЕНИЕ!", 32, 0xFFFFFFFF, true);
        gap(content, 15);
        centered(content, "Играй со словами, собирай фразы\nи открывай новые знания", 20, 0xFFFFFFFF, false);
        final View spacer = new View(this);
        // A weighted spacer that, together with fillViewport, pushes the button and caption to the
        // bottom on tall screens.
        content.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));
        gap(content, 24);
        button(content, "Начать приключение  →", () -> {
            // A returning child whose school year has rolled over is sent to the grade choice
            // screen before home.
            if (hasProfile()) go(model.optBoolean("needsYear") ? "schoolYear" : "home");
            else go("setup");
        }, false);
        gap(content, 18);
        centered(content, "Полная программа 1–4 классов", 15, 0xFFFFFFFF, false);
    }

    EditText input(final LinearLayout parent, final String labelText, final String value, final int type) {
        gap(parent, 14);
        label(parent, labelText, 17, INK, true);
        final EditText field = new EditText(this);
        // Single-line fields, so the Enter key does not add line breaks to the name or the goals.
        field.setSingleLine(true);
        field.setText(value);
        field.setTextSize(21);
        field.setTextColor(INK);
        field.setInputType(type);
        field.setTypeface(fontRegular);
        field.setPadding(dp(15), dp(14), dp(15), dp(14));
        field.setBackground(gradient(0xFFF1F0FF, 0xFFF3F7FF, 15));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(9);
        parent.addView(field, params);
        return field;
    }

    /**
     * Draws four options for grades 1 to 4, with the selected one in orange. A tap only calls
     * select, and the caller redraws whatever it needs.
     */
    void grades(final LinearLayout parent, final int selected, final IntConsumer select) {
        final LinearLayout line = row();
        for (int grade = 1; grade <= 4; grade++) {
            final TextView option = new TextView(this);
            option.setText(grade + "\nкласс");
            option.setTextSize(19);
            option.setGravity(Gravity.CENTER);
            option.setTypeface(fontRegular);
            option.setTextColor(grade == selected ? 0xFFFFFFFF : INK);
            option.setBackground(gradient(grade == selected ? 0xFFFFAB29 : 0xFFF0EEFF, grade == selected ? 0xFFFF7818 : 0xFFE7F4FF, 17));
            option.setPadding(dp(2), dp(14), dp(2), dp(14));
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (grade > 1) params.leftMargin = dp(8);
            line.addView(option, params);
            option.setContentDescription(grade + " класс" + (grade == selected ? ", выбран" : ""));
            final int value = grade;
            // value is copied per pass, so each listener reports its own grade instead of the loop
            // variable's final value.
            option.setOnClickListener(view -> select.accept(value));
        }
        gap(parent, 13);
        parent.addView(line);
    }

    /**
     * Two options, 0 and 1. Child index equals the gender value because they are added in that
     * order, and the repaint loop relies on this.
     */
    void avatars(final LinearLayout parent) {
        final LinearLayout line = row();
        for (int gender = 0; gender < 2; gender++) {
            final LinearLayout option = vertical();
            option.setPadding(dp(8), dp(8), dp(8), dp(8));
            option.setBackground(gradient(selectedAvatar == gender ? 0xFFDCD0FF : 0xFFF4F5FF, 0xFFE3F8FF, 18));
            image(option, gender == 0 ? "icon_profile" : "icon_profile_girl", 64);
            centered(option, gender == 0 ? "Мальчик" : "Девочка", 15, INK, true);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (gender > 0) params.leftMargin = dp(10);
            line.addView(option, params);
            final int value = gender;
            option.setOnClickListener(view -> {
                // Only the backgrounds are repainted, without a render, so the name and age
                // already typed stay in their fields.
                selectedAvatar = value;
                for (int index = 0; index < line.getChildCount(); index++) {
                    line.getChildAt(index).setBackground(gradient(index == value ? 0xFFDCD0FF : 0xFFF4F5FF, 0xFFE3F8FF, 18));
                }
            });
        }
        gap(parent, 13);
        parent.addView(line);
    }

    /**
     * Shared by first-time setup and profile editing. Editing first copies the grade and avatar
     * from the runtime, while a new profile keeps whatever selectedGrade and selectedAvatar the
     * caller set.
     */
    void setup(final boolean editing) {
        header(editing ? "Профиль ребёнка" : "Давай знакомиться");
        if (!editing) hero(content, 155);
        final JSONObject profile = profile();
        if (editing) {
            selectedGrade = profile.optInt("grade", 2);
            selectedAvatar = state.optInt("avatar");
        }

        final LinearLayout card = card();
        headingCard(card, "Расскажи о себе");
        final EditText name = input(card, "Как тебя зовут?", profile.optString("name", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Name length is limited to 60 characters as it is typed.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        final EditText age = input(card, "Сколько тебе лет?", String.valueOf(profile.optInt("age", 8)), InputType.TYPE_CLASS_NUMBER);
        gap(card, 16);
        label(card, "Твой персонаж", 19, INK, true);
        avatars(card);
        gap(card, 19);
        label(card, "В каком ты классе?", 21, INK, true);
        // Held in a one-element array so the grade listener can update it. Only gradeBox is
        // redrawn, so the text fields keep their input.
        final int[] currentGrade = {selectedGrade};
        final LinearLayout gradeBox = vertical();
        card.addView(gradeBox);
        // Held in an array so the listener can re-render the grade row with itself
        final IntConsumer[] select = new IntConsumer[1];
        select[0] = value -> {
            currentGrade[0] = value;
            selectedGrade = value;
            gradeBox.removeAllViews();
            grades(gradeBox, value, select[0]);
        };
        grades(gradeBox, currentGrade[0], select[0]);

        // Only filled when editing. A new profile always sends "withSchool" as its pace.
        final Spinner[] paceRef = new Spinner[1];
        final List<String> paces = Arrays.asList("withSchool", "ahead", "free");
        if (editing) {
            gap(card, 18);
            label(card, "Учебный темп", 19, INK, true);
            // An unknown or missing pace gives indexOf -1, which spinner turns into the first
            // item.
            paceRef[0] = spinner(card, new String[]{"Вместе со школой", "На 4 недели вперёд", "Вся программа"}, paces.indexOf(state.optString("pace")));
        }

        button(content, editing ? "Сохранить профиль" : "Продолжить  →", () -> {
            final int value;
            try {
                // Only a non-numeric entry is rejected here, for example an empty field. A number
                // such as 3 is passed on to the runtime as is.
                value = Integer.parseInt(age.getText().toString());
            } catch (final Exception exception) {
                toast("Укажи возраст от 5 до 18 лет.");
                return;
            }
            send(command("profile", "name", name.getText().toString(), "age", value, "grade", currentGrade[0], "avatar", selectedAvatar,
                            "pace", paceRef[0] != null ? paces.get(paceRef[0].getSelectedItemPosition()) : "withSchool"),
                    () -> {
                        // The map opens on the grade just saved. A new profile continues to the
                        // diagnostic intro, and an edited one returns to the profile list.
                        mapGrade = currentGrade[0];
                        go(editing ? "profiles" : "diagnosticIntro");
                    });
        }, true);
    }


    void headingCard(final LinearLayout parent, final String value) {
        centered(parent, value, 22, INK, true);
    }

    Spinner spinner(final LinearLayout parent, final String[] items, final int selected) {
        final Spinner spinner = new Spinner(this);
        // Both the closed spinner and its dropdown rows use the regular font at 18 sp instead of
        // the platform default.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items) {
            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                textView.setTypeface(fontRegular);
                textView.setTextSize(18);
                return textView;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTypeface(fontRegular);
                textView.setTextSize(18);
                return textView;
            }
        };
        spinner.setAdapter(adapter);
        // A negative index, as produced by indexOf on no match, is clamped to the first item.
        spinner.setSelection(Math.max(0, selected));
        parent.addView(spinner, new LinearLayout.LayoutParams(-1, dp(56)));
        return spinner;
    }

    void diagnosticIntro() {
        header("Проверим знания");
        hero(content, 185);
        centered(content, "Давай узнаем,\nчто ты уже умеешь", 29, 0xFFFFFFFF, true);
        final LinearLayout card = panel(content, 0xFFE5D9FF, 0xFFDCEFFF);
        // The task count shown depends only on whether the profile is in grade 1.
        headingCard(card, profile().optInt("grade") == 1 ? "10 коротких заданий" : "20 коротких заданий");
        cardText(card, "По твоей программе и темам предыдущих классов. Можно спокойно подумать.");
        final LinearLayout notice = panel(content, 0xFFFFE8AF, 0xFFFFD6A8);
        headingCard(notice, "Оценок не будет");
        cardText(notice, "Ошибки помогут выбрать полезные занятия. При необходимости добавим несколько уточняющих вопросов.");
        button(content, "Начать диагностику", () -> start("diagnostic", null, null), false);
        button(content, "Пройти позже", () -> go("home"), false);
    }
    void home() {
        JSONObject child = profile();
        // The avatar is read again each time home is drawn, so a profile switch shows the right
        // image without other bookkeeping.
        selectedAvatar = state.optInt("avatar");
        int grade = child.optInt("grade", 2);
        // mastery is a per-grade array, index 0 for grade 1. For example, grade 3 reads
        // mastery[2], and a missing entry reads as 0.
        int mastery = arr(model, "mastery").optInt(grade - 1);

        LinearLayout top = row();
        ImageView avatar = image(top, selectedAvatar == 1 ? "icon_profile_girl" : "icon_profile", 56);
        avatar.setOnClickListener(v -> go("profiles"));
        avatar.setContentDescription("Выбрать ребёнка");
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        LinearLayout names = vertical();
        names.setPadding(dp(12), 0, dp(8), 0);
        top.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        label(names, "Привет, " + child.optString("name") + "!", 22, INK, true);
        gap(names, 4);
        label(names, "Продолжим наше приключение?", 13, MUTED, false);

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
            // The session index is 0-based, so the shown task number adds one. For example, index
            // 4 of 20 questions reads "Задание 5 из 20".
            cardText(session, "Задание " + (session().optInt("index") + 1) + " из "
                    + arr(session(), "questions").length());
            orangeButton(session, "Продолжить занятие", this::resume);
        }

        // The recommended skill id comes from model.next. An unknown id gives an empty skill, so
        // the card shows blank titles and zero counts.
        JSONObject next = skill(model.optString("next"));
        JSONObject lesson = obj(next, "nextLesson");
        LinearLayout recommendation = card();
        centered(recommendation, "Твоё следующее занятие", 18, PURPLE, true);
        gap(recommendation, 14);
        LinearLayout recommendationTop = row();
        image(recommendationTop, "icon_map", 56);
        LinearLayout recommendationText = vertical();
        recommendationText.setPadding(dp(14), 0, 0, 0);
        recommendationTop.addView(recommendationText, new LinearLayout.LayoutParams(0, -2, 1));
        label(recommendationText, next.optString("title"), 20, INK, true);
        gap(recommendationText, 6);
        label(recommendationText,
                "Короткое объяснение и новые задания", 13, MUTED, false);
        recommendation.addView(recommendationTop);
        gap(recommendation, 12);
        label(recommendation, "Урок " + lesson.optInt("number") + " из " + lesson.optInt("count")
                + " · " + lesson.optInt("exerciseCount") + " заданий", 13, MUTED, false);
        orangeButton(recommendation, "Начать занятие  →",
                () -> openLesson(next.optString("id"), null));

        LinearLayout knowledge = card();
        headingCard(knowledge, "Карта знаний");
        gap(knowledge, 14);

        // Counts only skills of the child's grade. Topics count when their id is in
        // state.mastered, and lessons count when their id is in state.completed.
        int masteredTopics = 0;
        int lessonsCompleted = 0;
        int lessonsTotal = 0;
        for (int i = 0; i < skills.length(); i++) {
            JSONObject item = skills.optJSONObject(i);
            if (item.optInt("grade") == grade) {
                if (contains(arr(state, "mastered"), item.optString("id"))) {
                    masteredTopics += 1;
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
        // For example, 21 mastered topics picks the "one" form, 3 the "few" form and 12 the "many"
        // form, followed by completed and total lesson counts.
        knowledgeRow(knowledge, "✓", "Освоено", masteredTopics + " " + plural(masteredTopics,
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
        label(check, state.optBoolean("diagnosticComplete") ? "Проверка знаний" : "Подберём задания точнее",
                18, PURPLE, true);
        gap(check, 7);
        label(check, "Диагностика обновит карту сильных сторон и тем для повторения.",
                14, MUTED, false);
        button(check, "Проверить знания", () -> go("diagnosticIntro"), false);
        menuRow(content, "icon_lock", "Для родителей", "Отчёт, настройки и сохранение",
                0xFFFFFFFF, 0xFFF6F8FF, () -> parent("report"));
    }

    void compactProgress(LinearLayout parent, int value, int max, int color) {
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The max is at least 1, so a daily goal of 0 gives an empty 6 dp bar instead of dividing
        // by zero.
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
        label(out, title, 15, titleColor, true).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        label(out, trailing, 15, trailingColor, true).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        parent.addView(out);
    }

    void activityRow(LinearLayout parent, String title, int value, int goal) {
        metricLine(parent, title, value + " / " + goal, Color.WHITE, Color.WHITE);
        compactProgress(parent, value, goal, 0xFF45D9BD);
    }

    void orangeButton(LinearLayout parent, String text, Runnable action) {
        // Built as a primary button, then its purple fill is replaced with orange. It keeps the
        // white text and the ready/busy guard.
        TextView view = button(parent, text, action, true);
        view.setBackground(gradient(0xFFFFA12D, 0xFFFF7C20, 18));
    }

    void knowledgeRow(LinearLayout parent, String icon, String title, String body, int color) {
        LinearLayout out = row();
        TextView iconView = label(out, icon, 23, color, true);
        iconView.setGravity(Gravity.CENTER);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(dp(34), dp(40)));
        LinearLayout text = vertical();
        text.setPadding(dp(7), 0, 0, 0);
        out.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        label(text, title, 15, color, true);
        gap(text, 3);
        label(text, body, 13, MUTED, false);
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
        label(text, title, 18, INK, true);
        gap(text, 4);
        label(text, body, 13, MUTED, false);
        label(row, "›", 29, PURPLE, true).setLayoutParams(new LinearLayout.LayoutParams(dp(20), -2));
        card.addView(row);
        card.setOnClickListener(v -> action.run());
        card.setFocusable(true);
        card.setContentDescription(title);
    }

    void navigation() {
        // The bar is added to the shell below the ScrollView, outside content, so it stays at the
        // bottom while the screen scrolls.
        nav = row();
        nav.setPadding(dp(9), dp(8), dp(9), dp(8));
        nav.setBackground(gradient(0xFFFFFFFF, 0xFFF7F8FF, 21));
        String[] titles = {"Главная", "Программа", "Повторение", "Профиль"};
        String[] icons = {"icon_home", "icon_map", "icon_review",
                state.optInt("avatar") == 1 ? "icon_profile_girl" : "icon_profile"};
        String[] targets = {"home", "map", "review", "profiles"};
        for (int i = 0; i < 4; i++) {
            String target = targets[i];
            LinearLayout item = vertical();
            // The review tab also counts as current on the empty review screen, because both show
            // the same screen method.
            if (screen.equals(target) || (target.equals("review") && screen.equals("reviewEmpty"))) {
                item.setBackground(gradient(0xFFEEE5FF, 0xFFE8F2FF, 16));
            }
            image(item, icons[i], 27);
            // label puts the size up to 18 sp, so it is set back to 13 sp. Autosizing between 10
            // and 13 sp keeps each caption on one line on narrow screens.
            TextView caption = label(item, titles[i], 11, PURPLE, true);
            caption.setTextSize(13);
            caption.setGravity(Gravity.CENTER);
            caption.setMaxLines(1);
            caption.setPadding(dp(4), 0, dp(4), 0);
            caption.setAutoSizeTextTypeUniformWithConfiguration(
                    10, 13, 1, TypedValue.COMPLEX_UNIT_SP);
            item.setGravity(Gravity.CENTER);
            nav.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
            item.setOnClickListener(v -> go(target));
            item.setFocusable(true);
            item.setContentDescription(titles[i]);
        }
        shell.addView(nav, new LinearLayout.LayoutParams(-1, -2));
    }

    void map() {
        header("Карта знаний");
        // Picking a grade stores it and redraws the whole map, so only that grade's skills are
        // listed.
        grades(content, mapGrade, grade -> { mapGrade = grade; go("map"); });
        LinearLayout summary = card();
        headingCard(summary, arr(model, "mastery").optInt(mapGrade - 1) + " из 1000");
        progress(summary, arr(model, "mastery").optInt(mapGrade - 1), 1000, PURPLE);
        label(summary,
                "Баллы отражают контрольный урок и три интервальных повторения.",
                16, MUTED, false);
        String section = "";
        for (int i = 0; i < skills.length(); i++) {
            JSONObject item = skills.optJSONObject(i);
            if (item.optInt("grade") != mapGrade) {
                continue;
            }
            String current = item.optString("section");
            // A section heading is added whenever the section changes from the previous listed
            // skill. A section whose skills are not next to each other in skills gets one heading
            // per run.
            if (!current.equals(section)) {
                gap(content, 24);
                heading(content, current);
                section = current;
            }
            LinearLayout card = card();
            String status = item.optString("status");
            label(card, statusText(status), 14,
                    status.equals("mastered") ? 0xFF148663 : PURPLE, true);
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
            // A null lesson id means chosenLesson falls back to the skill's nextLesson.
            button(card, "Открыть тему", () -> openLesson(item.optString("id"), null), true);
            button(card, "Все уроки темы", () -> lessonList(item), false);
        }
    }

    String statusText(String status) {
        // Unknown or missing statuses read as "available".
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
        // which is the tapped row index. Rows are built in lessons order, so it selects the same
        // lesson back from the array.
        new AlertDialog.Builder(this)
                .setTitle(skill.optString("title"))
                .setItems(names, (d, which) ->
                        openLesson(skill.optString("id"), lessons.optJSONObject(which).optString("id")))
                .setNegativeButton("Закрыть", null)
                .show();
    }

    void openLesson(String skillId, String lessonId) {
        JSONObject item = skill(skillId);
        // Topics marked future cannot be opened yet. Only a toast is shown and the selection
        // fields stay unchanged.
        if (item.optString("status").equals("future")) {
            toast("Тема откроется позже по школьному календарю. В профиле родитель может выбрать свободный темп.");
            return;
        }
        selectedSkill = skillId;
        selectedLesson = lessonId;
        go("explanation");
    }

    /**
     * An explicit lesson id is looked up in the skill's lessons. No id, or an id that is not
     * found, gives the skill's nextLesson.
     */
    JSONObject chosenLesson() {
        JSONObject item = skill(selectedSkill);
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
    void explanation() {
        header("Разберём правило");
        JSONObject s = skill(selectedSkill);
        JSONObject lesson = chosenLesson();
        LinearLayout top = panel(content, 0xff7853f5, 0xff3168df);
        centered(top, s.optInt("grade") + " КЛАСС · УРОК " + lesson.optInt("number") + " ИЗ " + lesson.optInt("count"), 14, 0xffddebff, true);
        gap(top, 12); centered(top, lesson.optString("title"), 27, 0xffffffff, true);
        gap(top, 14); hero(top, 115);

        LinearLayout rule = panel(content, 0xffddf4ff, 0xffe8e4ff);
        // A lesson-level rule and hint win over the skill-level ones, because the skill value is
        // only the optString fallback.
        headingCard(rule, "Главное правило"); cardText(rule, lesson.optString("rule", s.optString("rule")));
        LinearLayout ex = card(); headingCard(ex, s.optString("exampleTitle", "Посмотрим на примере")); cardText(ex, s.optString("example"));
        LinearLayout hint = panel(content, 0xffffe8b8, 0xffffd6a2); headingCard(hint, "Как запомнить"); cardText(hint, lesson.optString("hint", s.optString("hint")));
        button(content, "Попробовать самому · " + lesson.optInt("exerciseCount") + " заданий", () -> start("lesson", selectedSkill, selectedLesson), true);
    }

    // Starts a new session; if one is already running, asks whether to replace it or continue.
    void start(String type, String skill, String lesson) {
        // The preparing screen is shown before the dispatch, so the spinner stays up while the
        // runtime builds the session. For word-tile sessions the tiles are fetched as a second
        // dispatch before the question screen opens.
        Runnable launch = () -> {
            carousel = 0; go("preparing");
            // The skill and lesson ids are only added when given. A diagnostic starts with just
            // its type.
            JSONObject command = command("start", "type", type); try { if (skill != null) command.put("id", skill); if (lesson != null) command.put("lesson", lesson); } catch (Exception ignored) {}
            send(command, () -> { if (isWords() && !session().has("tiles")) send(command("tiles"), this::resume); else resume(); });
        };
        if (hasSession()) new AlertDialog.Builder(this).setTitle("Начать новое занятие?")
            .setMessage("Начатую подборку можно продолжить с главной. Проверенные ответы и награды сохранятся при замене.")
            .setPositiveButton("Начать новое", (d, w) -> launch.run()).setNegativeButton("Продолжить начатое", (d, w) -> resume()).show();
        else launch.run();
    }
    void resume() {
        // Routes by session state: a checked answer goes to feedback, a word task without tiles
        // fetches them first, and everything else opens the diagnostic or lesson screen.
        if (!hasSession()) { go("home"); return; }
        if (session().optBoolean("checked")) { go("feedback"); return; }
        // resume is also called from send's after-callback, and busy is already cleared by then,
        // so this nested send is not dropped.
        if (isWords() && !session().has("tiles")) { send(command("tiles"), this::resume); return; }
        go(!session().optString("type").equals("diagnostic") ? "lesson" : "diagnostic");
    }

    /**
     * Static screen shown while the start command runs. send's error paths move away from it, and
     * the success path moves on through resume.
     */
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
        // Counts whitespace-separated words in the trimmed answer. A four-word answer qualifies, a
        // one-word or nine-word one does not, and an empty answer counts as one word.
        int count = q.optString("correctAnswer").trim().split("\\s+").length;
        return session().optString("type").equals("lesson") && q.optString("gameMode").equals("sentenceWorkshop") && count >= 3 && count <= 8;
    }

    String modeName(String mode) {
        // Unknown game modes, including the word detective mode, get the default title.
        return switch (mode) {
            case "ruleLab" -> "Лаборатория правил";
            case "sentenceWorkshop" -> "Мастерская фраз";
            case "proofChallenge" -> "Проверка доказательств";
            default -> "Словесный детектив";
        };
    }

    void practice() {
        // The question screen depends on both an active session and a valid current question.
        // Without either it falls back to home.
        if (!hasSession()) { go("home"); return; }
        JSONObject s = session(), q = question(); if (q == null) { go("home"); return; }
        String type = s.optString("type"), mode = q.optString("gameMode");
        header(type.equals("diagnostic") ? "Диагностика" : type.equals("review") ? "Повторение" : modeName(mode));
        label(content, "Задание " + (s.optInt("index") + 1) + " из " + arr(s, "questions").length() + "    ★ " + state.optInt("stars") + " / 10", 16, MUTED, true);
        // The bar shows the task number, 1-based. For example, index 0 of 10 fills a tenth of the
        // bar.
        progress(content, s.optInt("index") + 1, arr(s, "questions").length(), PURPLE);
        int cardColor = mode.equals("ruleLab") ? 0xffffe8b8 : mode.equals("proofChallenge") ? 0xffd9f7e8 : 0xffe8e4ff;
        LinearLayout task = panel(content, cardColor, 0xffddf4ff);
        if (!type.equals("diagnostic")) { label(task, mode.equals("proofChallenge") ? "ВЫБЕРИ ВЕРНОЕ ДОКАЗАТЕЛЬСТВО" : mode.equals("ruleLab") ? "ПРОВЕРЬ ПРАВИЛО НА ПРИМЕРЕ" : mode.equals("sentenceWorkshop") ? (isWords() ? "СОБЕРИ ФРАЗУ ИЗ СЛОВ" : "ВЫБЕРИ ВЕРНЫЙ ОТВЕТ") : "НАЙДИ ВЕРНЫЙ ОТВЕТ", 14, PURPLE, true); gap(task, 10); }
        // Diagnostic tasks show the skill name, taken from the question or else from the skill's
        // title, instead of the task-type banner.
        if (type.equals("diagnostic")) { label(task, q.optString("skillName", skill(q.optString("skillID")).optString("title")), 15, PURPLE, true); gap(task, 10); }
        centered(task, q.optString("prompt"), 26, INK, true);
        if (isWords()) {
            LinearLayout built = card(); headingCard(built, "Собери фразу из всех слов");
            // tiles holds {id, text} objects. wordOrder lists the tile ids the child has picked,
            // in order.
            JSONArray tiles = arr(s, "tiles"), order = arr(s, "wordOrder");
            StringBuilder sentence = new StringBuilder();
            // Rebuild the phrase from the tiles in the order the user picked them.
            for (int i = 0; i < order.length(); i++) for (int j = 0; j < tiles.length(); j++) if (tiles.optJSONObject(j).optInt("id") == order.optInt(i)) { sentence.append(tiles.optJSONObject(j).optString("text")).append(' '); }
            cardText(built, sentence.length() == 0 ? "Нажимай на слова по порядку" : sentence.toString());
            Flow flow = new Flow(); LinearLayout.LayoutParams flowParams = new LinearLayout.LayoutParams(-1, -2); flowParams.topMargin = dp(12); content.addView(flow, flowParams);
            // Only tiles not yet placed are offered as chips.
            for (int i = 0; i < tiles.length(); i++) { JSONObject tile = tiles.optJSONObject(i); boolean used = false; for (int j = 0; j < order.length(); j++) used |= order.optInt(j) == tile.optInt("id"); if (!used) wordChip(flow, tile.optString("text"), () -> send(command("word", "id", tile.optInt("id")), null)); }
            // Undo and clear are separate runtime commands. Each reply re-renders with the scroll
            // position kept.
            button(content, "↶ Убрать последнее слово", () -> send(command("undo"), null), false); button(content, "Собрать заново", () -> send(command("clearWords"), null), false);
        } else {
        // Each answer becomes a button that sends its index. The answer equal to the session's
        // selection is drawn as primary with a check mark.
        JSONArray answers = arr(q, "answers");
        for (int i = 0; i < answers.length(); i++) {
            String answer = answers.optString(i); boolean selected = answer.equals(s.optString("selection"));
            int index = i;
            TextView choice = button(content, (selected ? "✓  " : "") + answer, () -> send(command("select", "index", index), null), selected); choice.setTextSize(22); choice.setMinHeight(dp(64));
        }
        }
        // Enabled only when the session has a non-null selection. A disabled view ignores clicks
        // and is dimmed to 45 percent alpha. On success the feedback screen opens.
        TextView check = button(content, "Проверить ответ", () -> send(command("answer"), () -> go("feedback")), true); check.setEnabled(!s.isNull("selection") && s.has("selection")); check.setAlpha(check.isEnabled()?1:.45f);
        button(content, "Продолжить позже", () -> go("home"), false);
    }
    void wordChip(Flow parent, String text, Runnable action) {
        TextView v = new TextView(this); v.setText(text); v.setTextSize(22); v.setTextColor(INK); v.setTypeface(fontRegular); v.setPadding(dp(17), dp(14), dp(17), dp(14));
        // Chips are added to a Flow, which wraps them onto new rows, so each keeps its natural
        // wrap-content size.
        v.setBackground(gradient(0xffffe8b8, 0xffffd6a2, 18)); v.setElevation(dp(2)); v.setOnClickListener(x -> action.run()); v.setFocusable(true); parent.addView(v, new ViewGroup.LayoutParams(-2, -2));
    }

    void feedback() {
        header("Разберём ответ");
        // Reads the outcome the runtime stored on the session after the answer command. wasCorrect
        // decides the title, colors and card heading.
        JSONObject s = session(), q = question(); if (q == null) { go("home"); return; }
        boolean ok = s.optBoolean("wasCorrect");
        hero(content, 145); centered(content, ok ? "Верно! Отличная работа" : "Почти получилось", 27, INK, true);
        LinearLayout result = panel(content, ok ? 0xffd9f7e8 : 0xffffe7cd, ok ? 0xffe8f8ff : 0xfffff1e5);
        headingCard(result, ok ? "Ты нашёл правильный ответ" : "Правильный ответ"); cardText(result, q.optString("correctAnswer"));
        String explanation = q.optString("explanation"); if (!explanation.isEmpty()) { LinearLayout why = card(); headingCard(why, "Почему так"); cardText(why, explanation); }
        // The button label switches on the last question. After next, a session that is still
        // active resumes, and otherwise lastResult.type picks the diagnostic or lesson result
        // screen.
        button(content, s.optInt("index") == arr(s, "questions").length()-1 ? "Узнать результат" : "Следующее задание  →", () -> send(command("next"), () -> { carousel = 0; if (hasSession()) resume(); else go(obj(state, "lastResult").optString("type").equals("diagnostic") ? "diagnosticResult" : "completion"); }), true);
        button(content, "Продолжить позже", () -> go("home"), false);
    }
    void result() {
        header("Результат");
        JSONObject r = obj(state, "lastResult"); hero(content, 190);
        // Checked in order: diagnostic, then mastered, then passed, then a retry message.
        boolean diagnostic = r.optString("type").equals("diagnostic"); centered(content,
            diagnostic ? "Отличное начало!" : r.optBoolean("mastered") ? "Тема освоена!" : r.optBoolean("passed") ? "Отличная работа!" : "Ещё немного тренировки", 29, 0xffffffff, true);
        LinearLayout score = card(); centered(score, r.optInt("correct") + " из " + r.optInt("total"), 38, INK, true); gap(score, 10); centered(score, "правильных ответов", 18, MUTED, false);
        // Non-diagnostic results show activity points with the right plural form and a message
        // that follows the same priority as the title.
        if (!diagnostic) { cardText(score, "+" + r.optInt("points") + " " + plural(r.optInt("points"), "балл", "балла", "баллов") + " активности"); cardText(score, r.optBoolean("mastered") ? "Знание закреплено после трёх повторений." : r.optString("type").equals("review") ? "Следующая проверка запланирована по результатам повторения." : r.optBoolean("passed") ? "Урок засчитан. Продолжим следующий шаг темы." : "Занятие сохранено. Чтобы засчитать урок, допускается не больше одной ошибки."); }
        else { cardText(score, "Персональный маршрут обновлён. Начнём с понятных объяснений."); evidenceCards(false); }
        button(content, "Перейти к занятиям", () -> go("home"), false);
    }
    void review() {
        header("Повторение"); hero(content, 165);
        JSONArray due = arr(state,"reviews");
        if(due.length()==0){
            centered(content,"Пока нечего повторять",28,Color.WHITE,true); sub(content,"Пройди контрольный урок темы. Здесь появится повторение через день, затем через 3 и 7 дней."); button(content,"Начать обычное занятие",()->openLesson(model.optString("next"),null),false);
        } else {
            centered(content,"Закрепим то,\nчто уже изучили",28,Color.WHITE,true);
            ArrayList<JSONObject> items=new ArrayList<>();
            for(int i=0;i<due.length();i++) items.add(due.optJSONObject(i));
            // Reviews are listed soonest first by their due time in epoch milliseconds.
            items.sort(Comparator.comparingLong(o->o.optLong("due")));
            for(JSONObject item:items){ LinearLayout card=card(); headingCard(card,skill(item.optString("skillID")).optString("title"));
                // A review is open when its due time has passed. Otherwise its day and month are
                // shown in Russian, for example a due time in early March shows as "Откроется 3
                // марта".
                cardText(card,"Успешных повторений: "+item.optInt("count")+" из 3"); boolean open=item.optLong("due")<=System.currentTimeMillis(); cardText(card,open?"5 коротких заданий готовы":"Откроется "+new SimpleDateFormat("d MMMM",new Locale("ru","RU")).format(new Date(item.optLong("due"))));
                if(open) button(card,"Пройти повторение",()->start("review",item.optString("skillID"),null),true);
            }
            button(content,"Обычные занятия",()->go("home"),false);
        }
    }

    /**
     * Picks a Russian plural form from the last two digits. 11 to 14 always take many, then a last
     * digit of 1 takes one and 2 to 4 take few. For example, 1 and 21 give one, 3 and 24 give few,
     * 12, 5 and 0 give many.
     */
    String plural(int n,String one,String few,String many){
        int m100=n%100,m10=n%10;
        if(m100>=11&&m100<=14)return many;
        if(m10==1)return one;
        if(m10>=2&&m10<=4)return few;
        return many;
    }

    /* ── Rewards ───────────────────────────────────────────────────── */
    void rewards(){ header("Достижения"); image(content,"icon_trophy",175); centered(content,"Твой путь к знаниям",29,Color.WHITE,true);
        LinearLayout starsCard=card(); headingCard(starsCard,"Звёзды занятия"); centered(starsCard,"★ "+state.optInt("stars")+" / 10",36,0xFFFF9827,true);
        // Mastery uses the same per-grade array and grade default as home, out of 1000 points.
        LinearLayout mastery=card(); headingCard(mastery,"Освоение программы"); int g=profile().optInt("grade",2); cardText(mastery, arr(model,"mastery").optInt(g-1)+" из 1000 баллов"); progress(mastery, arr(model,"mastery").optInt(g-1),1000,PURPLE);
        LinearLayout rewards=card(); headingCard(rewards,"Пройденные уроки"); cardText(rewards,arr(state,"completed").length()+" "+plural(arr(state,"completed").length(),"урок","урока","уроков")); cardText(rewards,"Точность: "+accuracy()+"% · "+state.optInt("attempts")+" заданий");
        button(content,"На главную",()->go("home"),false); }
    /**
     * Percentage rounded to the nearest whole number, or 0 when there are no attempts. For
     * example, 7 correct of 9 is 77.8, which shows as 78.
     */
    int accuracy(){ return state.optInt("attempts")==0?0:Math.round(state.optInt("correct")*100f/state.optInt("attempts")); }

    /* ── Profiles/Parent ───────────────────────────────────────────── */
    void profiles(){ header("Профили"); sub(content,"У каждого ребёнка свой учебный маршрут."); JSONArray entries=arr(model,"profiles");
        for(int i=0;i<entries.length();i++){ JSONObject wrapper=entries.optJSONObject(i), profile=obj(wrapper,"profile"); if(profile.length()==0)continue; boolean current=wrapper.optString("id").equals(model.optString("active"));
            LinearLayout card=card(); LinearLayout row=row(); image(row,wrapper.optInt("avatar")==1?"icon_profile_girl":"icon_profile",62); LinearLayout text=vertical(); text.setPadding(dp(14),0,0,0); row.addView(text,new LayoutParams(0,-2,1f));
            label(text,profile.optString("name"),21,INK,true); gap(text,4); label(text,profile.optInt("grade")+" класс"+(current?" · текущий профиль":""),14,current?PURPLE:MUTED,false); card.addView(row);
            // After the switch the model belongs to the new child, so the map grade and the year
            // check are read from it.
            orangeButton(card,current?"Продолжить занятия":"Выбрать профиль",()->send(command("switchProfile","id",wrapper.optString("id")),()->{ mapGrade=profile().optInt("grade",2); go(model.optBoolean("needsYear")?"schoolYear":"home");}));
            // Editing goes through the parent PIN first, so a child cannot change the profile
            // directly.
            if(current){ TextView edit=label(card,"Изменить профиль  ›",15,PURPLE,true); edit.setPadding(0,dp(14),0,dp(5)); edit.setGravity(Gravity.CENTER); edit.setMinHeight(dp(44)); edit.setOnClickListener(v->parent("profileEdit")); edit.setFocusable(true); }
        }
        gap(content,22); heading(content,"Для родителей"); menuRow(content,"icon_report","Отчёт о занятиях","Результаты и темы для повторения",0xFFFFFFFF,0xFFF6F8FF,()->parent("report"));
        menuRow(content,"icon_settings","Настройки и сохранение","Цели, звук и резервная копия",0xFFFFFFFF,0xFFF6F8FF,()->parent("settings")); gap(content,8); button(content,"＋ Добавить ребёнка",()->parent("addProfile"),false);
    }
    /**
     * Resets all PIN buffers and opens the PIN screen, remembering where a correct PIN should
     * lead.
     */
    void parent(String target){parentTarget=target;pinValue="";pinFirst="";pinError="";go("pin");}
    /**
     * With no stored hash the screen creates a PIN in two steps, entry then repeat. Otherwise it
     * checks the entered PIN against the stored one.
     */
    void pinPage(){ header("Для родителей"); boolean create=!prefs.contains("parentPinHash"); gap(content,10);
        // Header icon + title
        LinearLayout lockRow=vertical(); image(lockRow,"icon_lock",48); gap(lockRow,10); LinearLayout titleBox=vertical(); lockRow.addView(titleBox,new LayoutParams(-1,-2));
        centered(titleBox,create?(pinFirst.isEmpty()?"Создайте PIN":"Повторите PIN"):"Введите PIN",23,INK,true); gap(titleBox,5); centered(titleBox,create?(pinFirst.isEmpty()?"Придумайте от 4 до 8 цифр":"Введите тот же код ещё раз"):"Доступ к настройкам и профилям",14,MUTED,false); content.addView(lockRow);
        // Dots indicator
        gap(content,28); LinearLayout dotsRow=row(); dotsRow.setGravity(Gravity.CENTER); int maxDots=Math.max(4,pinValue.length());
        for(int i=0;i<maxDots;i++){ View dot=new View(this); dot.setBackground(gradient(i<pinValue.length()?PURPLE:0xFFDFE2F1,i<pinValue.length()?PURPLE:0xFFDFE2F1,7)); LayoutParams dotParams=new LayoutParams(dp(13),dp(13)); dotParams.leftMargin=dotParams.rightMargin=dp(8); dotsRow.addView(dot,dotParams); }
        dotsRow.setContentDescription("Введено цифр: "+pinValue.length()); content.addView(dotsRow); gap(content,18); TextView message=label(content,pinError,14,0xFFC53C44,false); message.setGravity(Gravity.CENTER); message.setMinHeight(dp(24));
        // Numpad
        gap(content,10); String[] keys={"1","2","3","4","5","6","7","8","9","","0","⌫"};
        for(int r=0;r<4;r++){ LinearLayout line=row(); line.setGravity(Gravity.TOP);
            // Twelve keys in a 4x3 grid. The empty cell is a plain spacer, and backspace removes
            // one digit. Digits stop being added at eight, and every tap clears the error and
            // redraws.
            for(int c=0;c<3;c++){ String key=keys[r*3+c]; TextView b=new TextView(this); b.setText(key); b.setTextSize(key.equals("⌫")?23:27); b.setTypeface(fontRegular); b.setTextColor(INK); b.setGravity(Gravity.CENTER); b.setMinHeight(dp(60)); b.setPadding(dp(8),dp(10),dp(8),dp(10)); if(!key.isEmpty()){ GradientDrawable bg=gradient(Color.WHITE,0xFFF8FAFF,18); bg.setStroke(dp(1),0xFFE0E4F3); b.setBackground(bg); b.setElevation(dp(1)); b.setOnClickListener(v->{ if(key.equals("⌫")){ if(!pinValue.isEmpty())pinValue=pinValue.substring(0,pinValue.length()-1);} else if(pinValue.length()<8)pinValue+=key; pinError=""; rerender(); }); b.setFocusable(true); b.setContentDescription(key.equals("⌫")?"Удалить последнюю цифру":key);} LayoutParams lp=new LayoutParams(0,-2,1f); lp.leftMargin=c==0?0:dp(5); lp.rightMargin=c==2?0:dp(5); line.addView(b,lp);}
            LayoutParams lp=new LayoutParams(-1,-2); lp.bottomMargin=dp(10); content.addView(line,lp); }
        // Confirm button
        TextView ok=button(content,create?(pinFirst.isEmpty()?"Продолжить":"Сохранить PIN"):"Открыть",()->submitPin(!create),true); ok.setEnabled(pinValue.length()>=4); ok.setAlpha(pinValue.length()>=4?1f:0.45f); gap(content,14); centered(content,"PIN защищает родительские настройки от случайных изменений",13,MUTED,false); if(!create)button(content,"Забыли PIN?",this::resetPin,false); else if(!pinFirst.isEmpty())button(content,"Создать другой PIN",()->{pinFirst="";pinValue="";pinError="";rerender();},false); }
    void submitPin(boolean open){
        // Checking compares SHA-256 of salt plus digits with the stored hash. Creating keeps the
        // first entry in pinFirst, clears the input for the repeat, and on a match saves a random
        // UUID salt with the new hash.
        if(pinValue.length()<4)return;
        if(open){ String expected=prefs.getString("parentPinHash",""); if(!hash(prefs.getString("parentPinSalt","")+pinValue).equals(expected)){pinValue="";pinError="Неверный PIN. Попробуйте ещё раз.";rerender();return;}
        } else if(pinFirst.isEmpty()){ pinFirst=pinValue; pinValue=""; rerender(); return; }
        else if(!pinValue.equals(pinFirst)){pinValue="";pinError="PIN не совпал. Введите его ещё раз.";rerender();return;}
        else { String salt=UUID.randomUUID().toString(); prefs.edit().putString("parentPinSalt",salt).putString("parentPinHash",hash(salt+pinValue)).apply(); }
        // Buffers are cleared before leaving. The add-child route first asks the runtime for a
        // blank profile and resets the setup defaults, and every other target is opened directly.
        pinValue="";pinFirst="";pinError=""; if(parentTarget.equals("addProfile"))send(command("newProfile"),()->{selectedGrade=2;selectedAvatar=0;go("setup");}); else go(parentTarget);
    }
    /**
     * Asks for the product of a in 17..29 and b in 11..19, for example 23 × 14 = 322. A correct
     * answer removes the hash and salt, so the PIN screen switches to creating a new PIN. Progress
     * data is not touched.
     */
    void resetPin(){ int a=17+new Random().nextInt(13),b=11+new Random().nextInt(9); EditText input=new EditText(this); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setTextSize(23); new AlertDialog.Builder(this).setTitle("Сброс родительского PIN").setMessage("Для сброса решите пример: "+a+" × "+b+" = ? Прогресс ребёнка сохранится.").setView(input).setPositiveButton("Сбросить",(d,w)->{ if(input.getText().toString().equals(String.valueOf(a*b))){prefs.edit().remove("parentPinHash").remove("parentPinSalt").apply();pinValue="";pinFirst="";pinError="";go("pin");} else toast("Ответ не совпал."); }).setNegativeButton("Отмена",null).show(); }
    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters. Failure is turned into an
     * unchecked exception.
     */
    String hash(String value){ try{ byte[] bytes=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder b=new StringBuilder(); for(byte part:bytes)b.append(String.format("%02x",part)); return b.toString(); }catch(Exception error){ throw new IllegalStateException(error); } }
    void report() {
        header("Отчёт для родителей");
        LinearLayout card = card();
        headingCard(card, profile().optString("name") + " · " + profile().optInt("grade") + " класс");
        cardText(card, "Пройдено уроков: " + arr(state, "completed").length());
        cardText(card, "Выполнено заданий: " + state.optInt("attempts"));
        // Zero attempts shows a placeholder instead of a 0 percent accuracy.
        cardText(card, state.optInt("attempts") == 0
                ? "Точность появится после первого занятия."
                : "Точность в занятиях: " + accuracy() + "%");
        cardText(card, "Баллы за неделю: " + state.optInt("thisWeek"));
        label(card, "Диагностика учитывается отдельно от точности в занятиях.", 15, MUTED, false);
        evidenceCards(true);
        evidenceCards(false);
        LinearLayout history = card();
        headingCard(history, "Предыдущие недели");
        JSONArray weeks = arr(state, "weeklyHistory");
        if (weeks.length() == 0) {
            cardText(history, "История появится после первой недели занятий.");
        }
        // One line and bar per stored week. The bar's max is the week's goal, kept at least 1 by
        // progress.
        for (int i = 0; i < weeks.length(); i++) {
            JSONObject week = weeks.optJSONObject(i);
            cardText(history, week.optString("start") + ": " + week.optInt("points") + " / " + week.optInt("goal"));
            progress(history, week.optInt("points"), week.optInt("goal"), PURPLE);
        }
        button(content, "Цели и настройки", () -> go("settings"), true);
    }

    /**
     * Sorts skills by their evidence. The confirmed list takes mastered skills or those answered
     * at least 75 percent correctly. The other list takes unmastered skills below 75 percent. For
     * example, 3 of 4 counts as confirmed and 2 of 3 needs review, while skills never attempted
     * appear in neither list.
     */
    void evidenceCards(boolean confirmed) {
        LinearLayout card = card();
        TextView heading = label(card, confirmed ? "Что уже получается" : "Что повторить",
                23, INK, true);
        JSONObject evidence = obj(state, "evidence");
        boolean any = false;
        for (int i = 0; i < skills.length(); i++) {
            JSONObject skill = skills.optJSONObject(i);
            JSONObject item = obj(evidence, skill.optString("id"));
            boolean mastered = contains(arr(state, "mastered"), skill.optString("id"));
            float accuracy = item.optInt("attempts") == 0 ? 0
                    : (float) item.optInt("correct") / item.optInt("attempts");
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
        // When nothing needs review, the heading changes depending on whether any evidence exists
        // at all.
        if (!any && !confirmed) {
            heading.setText(evidence.length() == 0 ? "Проверим знания" : "Проверенные темы");
        }
        // With no evidence at all, the review card only suggests running the diagnostic and stops
        // there.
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
        sound.setTextColor(INK);
        sound.setChecked(state.optBoolean("sound", true));
        sound.setMinHeight(dp(58));
        card.addView(sound, new LinearLayout.LayoutParams(-1, -2));
        Switch motion = new Switch(this);
        motion.setText("Уменьшить движение");
        motion.setTextSize(18);
        motion.setTypeface(fontRegular);
        motion.setTextColor(INK);
        motion.setChecked(state.optBoolean("reducedMotion"));
        motion.setMinHeight(dp(58));
        card.addView(motion, new LinearLayout.LayoutParams(-1, -2));
        button(card, "Сохранить настройки", () -> {
            try {
                int day = Integer.parseInt(daily.getText().toString());
                int week = Integer.parseInt(weekly.getText().toString());
                // Goals outside 5–200 per day or 25–1400 per week are refused before sending. A
                // non-numeric field throws and ends in the catch below.
                if (day < 5 || day > 200 || week < 25 || week > 1400) {
                    toast("Цель на день: 5–200, на неделю: 25–1400.");
                    return;
                }
                send(command("settings", "sound", sound.isChecked(), "reducedMotion", motion.isChecked(),
                        "dailyGoal", day, "weeklyGoal", week), () -> {
                    toast("Настройки сохранены.");
                    // Redraws after the toast so the switches and fields show the values the
                    // runtime returned.
                    rerender();
                });
            } catch (Exception e) {
                toast("Проверьте цели активности.");
            }
        }, true);
        LinearLayout backup = card();
        headingCard(backup, "Резервная копия");
        cardText(backup, "Прогресс хранится на телефоне. Сохраните текущий профиль в файл, чтобы восстановить его на другом Android.");
        // Both buttons only send a command to the runtime. Any file picker opens later, through
        // Bridge.exportBackup or Bridge.importBackup.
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
        centered(content, "Русский · Android 1.1", 15, MUTED, false);
    }

    void year() {
        header("Новый учебный год");
        hero(content, 180);
        centered(content, "Новые открытия впереди!", 28, Color.WHITE, true);
        LinearLayout choice = card();
        headingCard(choice, "В каком ты теперь классе?");
        // Offers the next grade, capped at 4. A missing grade reads as 1, so it offers 2.
        int[] next = {Math.min(4, profile().optInt("grade", 1) + 1)};
        LinearLayout gradeBox = vertical();
        choice.addView(gradeBox);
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
        centered(content, "Знания всегда с тобой", 28, Color.WHITE, true);
        LinearLayout card = card();
        headingCard(card, "Вся программа на телефоне");
        cardText(card, "Объяснения, задания и повторения доступны без подключения. Результаты сохраняются после каждого ответа.");
        LinearLayout backup = card();
        headingCard(backup, "Сохрани свою копию");
        cardText(backup, "В родительских настройках можно записать прогресс в файл. Автоматической синхронизации между устройствами нет.");
        button(content, "На главную", () -> go("home"), false);
    }

    /**
     * An invisible tap target in the top-right corner, laid over the shell. Its text is empty
     * until developer mode shows a menu mark.
     */
    void installDeveloperCorner() {
        developerCorner = new TextView(this);
        developerCorner.setGravity(Gravity.CENTER);
        developerCorner.setTextSize(25);
        developerCorner.setTextColor(PURPLE);
        developerCorner.setContentDescription("Режим разработчика: четыре нажатия");
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(dp(44), dp(44),
                Gravity.TOP | Gravity.RIGHT);
        // The shell has no insets yet at this point. The insets listener moves the corner's
        // margins later.
        corner.topMargin = shell.getPaddingTop();
        root.addView(developerCorner, corner);
        // Four taps, each within 1.6 s of the previous one, open the developer menu.
        developerCorner.setOnClickListener(view -> {
            if (!ready || busy) return;
            // Once developer mode is on, a single tap opens the menu without counting.
            if (developerMode) {
                developerMenu();
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Taps less than 1.6 s apart keep counting, and a longer pause restarts at 1. For
            // example, taps at 0, 900, 1800 and 2500 ms reach four and open the menu.
            secretTaps = now - secretAt < 1600 ? secretTaps + 1 : 1;
            secretAt = now;
            if (secretTaps == 4) {
                secretTaps = 0;
                developerMenu();
            }
        });
    }
    private static final int REQUEST_EXPORT=41;
    private static final int REQUEST_RESTORE=42;
    /**
     * Size cap in bytes for backup JSON in validJSON and while reading a restore file, 4 MiB.
     */
    private static final int MAX_BACKUP_BYTES=4*1024*1024;
    /**
     * Backdrop gradient ends. The dark and light backgrounds also set the status bar color.
     */
    private static final int COLOR_BACKGROUND_LIGHT=0xFFE9F7FF;
    private static final int COLOR_BACKGROUND_DARK=0xFF2220A8;
    private static final int COLOR_ACCENT_LIGHT=0xFFFFF9E8;
    private static final int COLOR_ACCENT_DARK=0xFF087FEF;
    /**
     * Developer mode points prefs at a separate store before the fixture is loaded, so the
     * fixture's saves do not touch real progress. After the reply, selection and PIN fields are
     * reset from the fixture model and the chosen screen opens.
     */
    void developerScreen(String fixture,String screen){
        if(!developerMode){
            // Keep the regular preferences before switching to the developer store. The
            // !developerMode guard stops a second entry from overwriting regularPrefs with the
            // developer store itself.
            regularPrefs=prefs;
            prefs=getSharedPreferences("RussianTutorDeveloper",MODE_PRIVATE);
            developerMode=true;
            developerCorner.setText("⋮");
            developerCorner.setContentDescription("Открыть меню разработчика");
        }
        send(command("developerScreen","fixture",fixture),()->{
            // mapGrade and selectedGrade are both set from the fixture profile, with 2 as the
            // default.
            mapGrade=selectedGrade=profile().optInt("grade",2);
            selectedAvatar=state.optInt("avatar");
            // Explanation and lesson screens need selectedSkill. It comes from the active
            // session's skill or else from the recommended next skill.
            selectedSkill=hasSession()?session().optString("skillID",model.optString("next")):model.optString("next");
            selectedLesson=null;
            pinValue="";
            pinFirst="";
            pinError="";
            parentTarget="settings";
            go(screen);
        });
    }
    void exitDeveloper(){
        // The regular store is restored only after the runtime confirms the exit. If the exit
        // command is dropped, developer mode stays on.
        send(command("developerExit"),()->{
            developerMode=false;
            if(regularPrefs!=null){
                prefs=regularPrefs;
                regularPrefs=null;
            }
            developerCorner.setText("");
            developerCorner.setContentDescription("Режим разработчика: четыре нажатия");
            go(hasProfile()?"home":"title");
        });
    }
    void developerMenu(){
        // titles, fixtures and screens are parallel arrays of 37 entries each. The tapped index
        // picks the same position in all three, so an entry added to one must be added to the
        // others at the same place.
        String[] titles={"Старт приложения","Создание профиля","Главная · 1 класс","Главная · 2 класс","Главная · 3 класс","Главная · 4 класс и длинное имя","Программа и темы","Редактирование профиля","Перед диагностикой","Диагностика · 1 класс","Диагностика · 2 класс","Диагностика · 3 класс","Диагностика · 4 класс","Результат диагностики","Объяснение урока","Подготовка занятия","Словесный детектив","Мастерская фраз","Лаборатория правил","Проверка доказательств","Ответ · словесный детектив","Ответ · мастерская фраз","Ответ · лаборатория правил","Ответ · проверка доказательств","Ответ с ошибкой","Результат занятия","Результат · нужна тренировка","Повторения по расписанию","Повторение · задание","Повторения · пустой экран","Достижения","Профили детей","Родительский PIN","Отчёт для родителей","Настройки и резервная копия","Новый учебный год","Работа без интернета"};
        String[] fixtures={"blank","blank","grade1","grade2","grade3","grade4","grade2","grade2","grade2","diagnostic1","diagnostic2","diagnostic3","diagnostic4","diagnosticResult","grade2","grade2","wordDetective","sentenceWorkshop","ruleLab","proofChallenge","wordDetectiveFeedback","sentenceWorkshopFeedback","ruleLabFeedback","proofChallengeFeedback","wrongFeedback","completion","failedCompletion","reviews","reviewTask","grade1","completion","grade2","grade2","completion","grade2","year","grade2"};
        String[] screens={"title","setup","home","home","home","home","map","profileEdit","diagnosticIntro","diagnostic","diagnostic","diagnostic","diagnostic","diagnosticResult","explanation","preparing","lesson","lesson","lesson","lesson","feedback","feedback","feedback","feedback","feedback","completion","completion","review","lesson","reviewEmpty","rewards","profiles","pin","report","settings","schoolYear","offline"};
        new AlertDialog.Builder(this).setTitle("Режим разработчика · все экраны").setItems(titles,(d,i)->developerScreen(fixtures[i],screens[i]))
                .setNegativeButton("Закрыть",null).setNeutralButton(developerMode?"Выйти из режима":"Обычное приложение",(d,i)->{if(developerMode)exitDeveloper();}).show();
    }
    void toast(String text){
        Toast.makeText(this,text,Toast.LENGTH_LONG).show();
    }
    /**
     * Accepts only non-null text of at most 4 MiB in UTF-8 that parses as an object with
     * schemaVersion 1. Every other case, including a parse error, returns false.
     */
    boolean validJSON(String raw){
        try{
            if(raw==null||raw.getBytes(StandardCharsets.UTF_8).length>MAX_BACKUP_BYTES)return false;
            return new JSONObject(raw).optInt("schemaVersion")==1;
        }catch(Exception e){
            return false;
        }
    }
    @Override protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Saves the waiting export so onCreate can restore it if the activity is recreated while
        // the picker is open.
        outState.putString("pendingExport",pendingExport);
    }
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        // A cancelled picker or a result without a URI is ignored, and pendingExport stays set.
        if(result!=RESULT_OK||data==null||data.getData()==null)return;
        try{
            if(request==REQUEST_EXPORT&&pendingExport!=null){
                // Mode "wt" truncates the chosen file, so an older, longer file leaves no bytes
                // behind.
                try(OutputStream output=getContentResolver().openOutputStream(data.getData(),"wt")){
                    if(output==null)throw new IOException();
                    output.write(pendingExport.getBytes(StandardCharsets.UTF_8));
                }
                // Cleared only after a successful write. A failed write keeps the data and shows
                // the error toast.
                pendingExport=null;
                toast("Копия сохранена.");
            }else if(request==REQUEST_RESTORE){
                String raw;
                try(InputStream input=getContentResolver().openInputStream(data.getData())){
                    if(input==null)throw new IOException();
                    ByteArrayOutputStream out=new ByteArrayOutputStream();
                    byte[] buffer=new byte[8192];
                    for(int count=input.read(buffer);count!=-1;count=input.read(buffer)){
                        // The cap is checked before each chunk is appended, so the buffer never
                        // passes 4 MiB. A file of exactly 4 MiB is read, and one byte more aborts.
                        if(out.size()+count>MAX_BACKUP_BYTES)throw new IOException();
                        out.write(buffer,0,count);
                    }
                    raw=out.toString("UTF-8");
                }
                // Parsing here rejects non-JSON before the dialog appears. The name comes from the
                // file's profile object, with a fallback label when it is missing.
                String name=obj(new JSONObject(raw),"profile").optString("name","неизвестный профиль");
                new AlertDialog.Builder(this).setTitle("Восстановить прогресс?")
                        .setMessage("Профиль: "+name+". Данные текущего ребёнка будут заменены.")
                        .setPositiveButton("Восстановить",(d,w)->send(command("restore","json",raw),()->go("home")))
                        .setNegativeButton("Отмена",null).show();
            }
        }catch(Exception e){
            toast("Не удалось прочитать или записать файл.");
        }
    }
    @Override protected void onPause(){
        // Pauses the mascot bobbing while the activity is not in the foreground.
        for(ObjectAnimator animation:animations)animation.pause();
        super.onPause();
    }
    @Override protected void onResume(){
        super.onResume();
        for(ObjectAnimator animation:animations)animation.resume();
        // Once the model is loaded, each return to the foreground sends a preview command. The
        // reply redraws the current screen with its scroll position kept.
        if(ready)send(command("preview"),null);
    }
    @Override protected void onDestroy(){
        for(ObjectAnimator animation:animations)animation.cancel();
        if(tone!=null)tone.release();
        // The JavaScript interface is removed before the WebView is destroyed, so the page cannot
        // call Bridge during teardown.
        if(runtime!=null){runtime.removeJavascriptInterface("Android");runtime.destroy();}
        super.onDestroy();
    }
    /**
     * Full-screen background. A diagonal gradient with a soft radial glow near the top-right, plus
     * faint large letters on dark screens. render invalidates it so it follows blue().
     */
    final class Backdrop extends View{
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        Backdrop(){super(MainActivity.this);}
        @Override protected void onDraw(Canvas c){
            int width=getWidth(),height=getHeight(); boolean night=blue();
            p.setAlpha(255);
            // New shaders are built on every draw from the current size, so the gradient always
            // spans the whole view.
            p.setShader(new LinearGradient(0,0,width,height,night?COLOR_BACKGROUND_DARK:COLOR_BACKGROUND_LIGHT,night?COLOR_ACCENT_DARK:COLOR_ACCENT_LIGHT,Shader.TileMode.CLAMP));
            c.drawRect(0,0,width,height,p);
            // The glow is centered at 90 percent of the width and 16 percent of the height, with a
            // radius of 70 percent of the width, fading to fully transparent.
            p.setShader(new RadialGradient(width*0.9f,height*0.16f,width*0.7f,night?0x702DE8FF:0x5539DBFF,0x0034E9FF,Shader.TileMode.CLAMP));
            c.drawCircle(width*0.9f,height*0.16f,width*0.7f,p);
            p.setShader(null);
            if(night){
                p.setTypeface(Typeface.DEFAULT_BOLD);p.setTextSize(dp(48));p.setColor(0x33FFFFFF);
                c.drawText("Б",dp(25),height*0.22f,p);c.drawText("Я",width-dp(60),height*0.35f,p);c.drawText("Ё",dp(35),height*0.72f,p);
            }
        }
    }
    // Lays children out left to right, wrapping to a new row when the current one is full.
    final class Flow extends ViewGroup {
        Flow() { super(MainActivity.this); }

        @Override protected void onMeasure(int width, int height) {
            // Children are measured at most as wide as the Flow. A child wraps to a new row when
            // it would overflow and is not already first in its row, with 10 dp gaps. For example,
            // with 300 px usable and three 120 px chips, the third starts a new row because 260 +
            // 120 is more than 300.
            int usable = MeasureSpec.getSize(width), x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(usable, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                if (x + childWidth > usable && x > 0) { x = 0; y += row + dp(10); row = 0; }
                x += childWidth + dp(10); row = Math.max(row, childHeight);
            }
            // The height is every row plus the gaps, plus 5 dp at the bottom, and the width is
            // always the full width offered.
            setMeasuredDimension(usable, y + row + dp(5));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Repeats the measuring pass's wrap rule with the same gaps, so positions match the
            // height reported in onMeasure.
            int usable = right - left, x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                if (x + childWidth > usable && x > 0) { x = 0; y += row + dp(10); row = 0; }
                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth + dp(10); row = Math.max(row, childHeight);
            }
        }
    }

    /**
     * Its annotated methods are called from page script on a WebView thread. Anything that touches
     * views or screen state moves to the UI thread with runOnUiThread.
     */
    public final class Bridge {
        String readAsset(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[8192]; int count;
            while ((count = in.read(data)) != -1) out.write(data, 0, count);
            return out.toString("UTF-8");
        }

        String assetJSON(String name) {
            // A missing or unreadable asset throws an unchecked exception, which reaches the
            // calling page script.
            try (InputStream input = getAssets().open(name)) { return readAsset(input); }
            catch (IOException failure) { throw new IllegalStateException("Не удалось прочитать учебные данные", failure); }
        }

        @JavascriptInterface public String curriculum() { return assetJSON("curriculum.json"); }
        @JavascriptInterface public String developerFixtures() { return assetJSON("developer-preview.json"); }
        @JavascriptInterface public String fixtures() {
            // Release builds always get an empty object, so QA fixtures are only loaded in
            // debuggable builds.
            return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? assetJSON("qa-fixtures.json") : "{}";
        }
        @JavascriptInterface public String qaScenario() { return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ? null : getIntent().getStringExtra("qa_fixture"); }
        /**
         * Returns "" when nothing has been saved yet in the current store.
         */
        @JavascriptInterface public String load() { return prefs.getString("progress", ""); }
        @JavascriptInterface public String loadRegistry() { return prefs.getString("profiles", ""); }
        /**
         * Only snapshots that pass validJSON are stored. commit writes synchronously and returns
         * whether it succeeded, so the page learns of a failed save.
         */
        @JavascriptInterface public boolean save(String value) { return validJSON(value) && prefs.edit().putString("progress", value).commit(); }
        @JavascriptInterface public boolean saveRegistry(String value) {
            // The profile registry skips schema checks and only has a much larger size cap, 64
            // MiB.
            if (value == null || value.getBytes(StandardCharsets.UTF_8).length > 64 * 1024 * 1024) return false;
            return prefs.edit().putString("profiles", value).commit();
        }
        /**
         * Runs on the UI thread. A reply that cannot be parsed throws before ready is set, so the
         * splash stays up after the error toast. On success the grade and avatar fields are seeded
         * from the new profile.
         */
        @JavascriptInterface public void ready(String value) { runOnUiThread(() -> {
            try {
                accept(new JSONObject(value)); ready = true; selectedGrade = profile().optInt("grade", 2);
                mapGrade = selectedGrade; selectedAvatar = state.optInt("avatar");
                String qaScreen = getIntent().getStringExtra("qa_screen");
                // Debuggable builds can jump straight to the screen named by the qa_screen extra,
                // with the recommended skill preselected.
                if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && qaScreen != null) {
                    selectedSkill = model.optString("next"); go(qaScreen); return;
                }
                go(hasProfile() ? (model.optBoolean("needsYear") ? "schoolYear" : "home") : "title");
            } catch (Exception failure) { toast("Не удалось открыть сохранение."); } }); }
        @JavascriptInterface public void failed(String message) { runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this).setTitle("Не удалось открыть программу").setMessage(message).setPositiveButton("Попробовать снова", (dialog, id) -> runtime.reload()).show()); }

        @JavascriptInterface public void sound(String kind) { runOnUiThread(() -> {
            try {
                // The tone generator is created on first use at volume 24 out of 100 on the music
                // stream and reused until onDestroy releases it.
                if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 24);
                // "wrong" and "correct" get their own tones, and any other kind plays a short
                // beep. Each lasts 140 ms, and any failure is silently ignored.
                tone.startTone(kind.equals("wrong") ? ToneGenerator.TONE_PROP_NACK : kind.equals("correct") ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_BEEP2, 140);
            } catch (Exception ignored) {}
        }); }

        @JavascriptInterface public void exportBackup(String value) {
            // Invalid or oversized backup text is dropped before anything reaches the UI thread.
            if (!validJSON(value)) return;
            // pendingExport keeps the data until the picker returns under REQUEST_EXPORT.
            runOnUiThread(() -> { pendingExport = value; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE, "RussianTutor-backup.json");
                try { startActivityForResult(intent, REQUEST_EXPORT); }
                catch (Exception error) { toast("Выбор файла недоступен."); } });
        }
        @JavascriptInterface public void importBackup() { runOnUiThread(() -> {
            // The open picker accepts any MIME type. The JSON check happens in onActivityResult
            // after the file is read.
            try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_RESTORE); }
            catch (Exception error) { toast("Выбор файла недоступен."); } }); }
    }
}
