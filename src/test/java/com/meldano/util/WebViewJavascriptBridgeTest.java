/*
 * Drives WebViewJavascriptBridge both ways. A message from the page reaches the Java handler, and
 * the handler's answer goes back tagged with the page's callbackId. A call from Java goes out with
 * a callbackId of its own, and the page's reply carrying that id as responseId reaches the Java
 * callback.
 */
package com.meldano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A WebView runs no script under Robolectric, so the test plays the page: it calls the Java
 * interface the way the injected script does and reads the messages the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewJavascriptBridgeTest {

    @Test
    public void messagesAndAnswersMakeTheRoundTrip() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        final List<String> received = new ArrayList<>();
        // The handler records each payload and answers at once, so the first leg can check both
        // delivery and the reply.
        WebViewJavascriptBridge.WVJBHandler handler = (data, callback) -> {
            received.add(data);
            callback.callback("{\"action\":\"continue\"}");
        };
        // The same handler is passed as the default and registered under "ml", so the "ml" message
        // reaches it by either route.
        WebViewJavascriptBridge bridge = new WebViewJavascriptBridge(webView.getContext(), webView, handler);
        bridge.registerHandler("ml", handler);
        // This only checks that the injected script defines window.WebViewJavascriptBridge, since
        // the script itself never runs here.
        bridge.loadWebViewJavascriptBridgeJs(webView);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge="));
        WebViewJavascriptBridge.BridgeInterface page = (WebViewJavascriptBridge.BridgeInterface)
                shadowOf(webView).getJavascriptInterface(WebViewJavascriptBridge.INTERFACE_NAME);

        // page -> handler "ml" -> answer to the page's callback
        page.send("{\"handlerName\":\"ml\",\"data\":\"{\\\"action\\\":\\\"get_app_info\\\"}\",\"callbackId\":\"js_1\"}");
        // Runs whatever the bridge posted to the main looper, so the handler call and its answer
        // have happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("{\"action\":\"get_app_info\"}"), received);
        JsonObject answer = lastMessageToPage(webView);
        assertEquals("js_1", answer.get("responseId").getAsString());
        // responseData carries the handler's answer as a string, not as nested JSON.
        assertEquals("{\"action\":\"continue\"}", answer.get("responseData").getAsString());

        // Java -> page handler "ml" -> the page's answer reaches the Java callback
        final List<String> answers = new ArrayList<>();
        bridge.callHandler("ml", "{\"action\":\"media_pause\"}", answers::add);
        JsonObject call = lastMessageToPage(webView);
        assertEquals("ml", call.get("handlerName").getAsString());
        assertEquals("{\"action\":\"media_pause\"}", call.get("data").getAsString());
        // The page replies by echoing the callbackId the bridge generated as responseId, so the
        // test never assumes the id's format.
        page.send("{\"responseId\":\"" + call.get("callbackId").getAsString() + "\",\"responseData\":\"{}\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("{}"), answers);
    }

    /**
     * Reads the last script the bridge evaluated, checks that it is a _handleMessageFromJava call,
     * and parses its argument by cutting off the prefix and the two closing characters ");". The
     * test fails if anything else was evaluated last.
     */
    private static JsonObject lastMessageToPage(WebView webView) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleMessageFromJava(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
        return JsonParser.parseString(script.substring(prefix.length(), script.length() - 2)).getAsJsonObject();
    }
}
