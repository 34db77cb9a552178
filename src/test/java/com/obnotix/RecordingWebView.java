package com.obnotix;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView runs no page: this shadow keeps every url the app gives it, javascript: ones included. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> urls = new ArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        // Calling super keeps the shadow's own last loaded url, which finish() reports to the
        // WebViewClient.
        super.loadUrl(url);
    }

    public static List<String> urls(WebView v) {
        return ((RecordingWebView) Shadow.extract(v)).urls;
    }

    /** The page finished loading: the app's WebViewClient hears of it. */
    public static void finish(WebView v) {
        ShadowWebView s = Shadow.extract(v);
        s.getWebViewClient().onPageFinished(v, s.getLastLoadedUrl());
    }

    /** A page's bridge call, made through prompt() as the page's script makes it; returns the app's answer. */
    public static String call(WebView v, String func, Object... args) {
        JSONArray a = new JSONArray();
        for (Object o : args)
            a.put(o instanceof String[] ? new JSONArray(Arrays.asList((String[]) o)) : o);
        String message = "{\"app\":\"PHPWIND\",\"object\":\"wind\",\"func\":\"" + func + "\",\"args\":" + a + "}";
        // The receiver does nothing; the answer is read from the result after onJsPrompt returns,
        // so only an answer given during that call is seen.
        JsPromptResult result = new JsPromptResult(r -> { });
        Shadow.<ShadowWebView>extract(v).getWebChromeClient().onJsPrompt(v, "", message, "", result);
        return result.getStringResult();
    }
}
