/*
 * Runs a page's scripts in Rhino for WebView: loadUrl and reload post a load to the main looper,
 * which fetches the page and each src script through the app's WebViewClient and evaluates them in
 * one fresh scope holding the bridges, and evaluateJavascript runs later code in that scope.
 */
package com.ellevo.russiantutor.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for a phone's WebView engine, not the app's code. Robolectric's own WebView runs no
 * JavaScript, so this shadow loads the page through the app's own
 * {@link WebViewClient#shouldInterceptRequest}, runs its scripts in Rhino with each
 * {@code addJavascriptInterface} object bound under its name (only its {@link JavascriptInterface}
 * methods), and answers {@code evaluateJavascript} on the main looper with the JSON encoding of
 * the value, as a WebView does. Registered for every test and run in robolectric.properties.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {
    private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL);
    private static final Pattern SOURCE = Pattern.compile("src\\s*=\\s*\"([^\"]+)\"");
    private final Map<String, Object> bridges = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String url;
    private ScriptableObject scope;
    private boolean destroyed;

    @Implementation @Override protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        bridges.put(name, object);
    }

    @Implementation @Override protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        bridges.remove(name);
    }

    @Implementation @Override protected void loadUrl(String url) { loadUrl(url, null); }

    /**
     * The headers are ignored here, unlike a WebView, which sends them with the request.
     */
    @Implementation @Override protected void loadUrl(String url, Map<String, String> headers) {
        this.url = url;
        main.post(this::run);
    }

    @Implementation @Override protected void reload() {
        super.reload();
        if (url != null) main.post(this::run);
    }

    @Implementation @Override protected void destroy() {
        super.destroy();
        destroyed = true;
    }

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        main.post(() -> {
            String result = "null";
            if (scope != null && !destroyed) {
                try (Context context = enter()) {
                    Object value = context.evaluateString(scope, script, "evaluateJavascript", 1, null);
                    Object json = value == Undefined.instance ? null : NativeJSON.stringify(context, scope, value, null, null);
                    if (json instanceof String) result = (String) json;
                }
                catch (RhinoException error) { System.err.println("JavaScript: " + error.details() + "\n" + error.getScriptStackTrace()); }
            }
            if (callback != null) callback.onReceiveValue(result);
        });
    }

    /** Loads the page in a fresh scope: its inline and src scripts run in document order. */
    private void run() {
        if (destroyed) return;
        String page = fetch(url);
        try (Context context = enter()) {
            // The scope holds only standard JavaScript objects plus the bridges, with no window,
            // document or DOM, unlike a WebView page.
            scope = context.initStandardObjects();
            for (Map.Entry<String, Object> bridge : bridges.entrySet())
                ScriptableObject.putProperty(scope, bridge.getKey(), bind(context, bridge.getValue()));
            if (page == null) return;
            Matcher script = SCRIPT.matcher(page);
            while (script.find()) {
                Matcher source = SOURCE.matcher(script.group(1));
                boolean external = source.find();
                String name = external ? Uri.parse(url).buildUpon().path(resolve(source.group(1))).build().toString() : url;
                String code = external ? fetch(name) : script.group(2);
                if (code == null) continue;
                try { context.evaluateString(scope, code, name, 1, null); }
                catch (RhinoException error) { System.err.println("JavaScript: " + error.details() + "\n" + error.getScriptStackTrace()); }
            }
        }
    }

    private String resolve(String source) {
        if (source.startsWith("/")) return source;
        String path = Uri.parse(url).getPath();
        return path.substring(0, path.lastIndexOf('/') + 1) + source;
    }

    private static Context enter() {
        Context context = Context.enter();
        context.setLanguageVersion(Context.VERSION_ES6);
        context.setInterpretedMode(true);
        return context;
    }

    /** Asks the app's own WebViewClient for the resource, as the engine does; null when not served. */
    private String fetch(String address) {
        WebViewClient client = getWebViewClient();
        if (client == null) return null;
        Uri uri = Uri.parse(address);
        // The client receives a null WebView and a bare GET request, unlike a WebView, which
        // passes itself.
        WebResourceResponse response = client.shouldInterceptRequest((WebView) null, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return address.equals(url); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        if (response == null || response.getData() == null || response.getStatusCode() >= 400) return null;
        try (InputStream input = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
        catch (IOException error) { return null; }
    }

    /** A JS object with one function for each @JavascriptInterface method of the Java object. */
    private Scriptable bind(Context context, Object target) {
        Scriptable object = context.newObject(scope);
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            ScriptableObject.putProperty(object, method.getName(), new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
                @Override public Object call(Context context, Scriptable scope, Scriptable self, Object[] args) {
                    // The bridge's methods take strings: null and undefined arrive as null.
                    Object[] values = new Object[method.getParameterCount()];
                    for (int i = 0; i < values.length; i++)
                        values[i] = i >= args.length || args[i] == null || args[i] == Undefined.instance ? null : Context.toString(args[i]);
                    try {
                        Object result = method.invoke(target, values);
                        return method.getReturnType() == void.class ? Undefined.instance : result;
                    }
                    catch (InvocationTargetException error) {
                        throw ScriptRuntime.constructError("Error", "Java exception was raised during method invocation: " + error.getCause());
                    }
                    catch (IllegalAccessException error) { throw new IllegalStateException(error); }
                }
            });
        }
        return object;
    }
}
