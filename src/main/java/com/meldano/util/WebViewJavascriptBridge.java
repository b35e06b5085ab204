package com.meldano.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries messages between the page's JavaScript and Java handlers.
 * The page side is a script, injected by loadWebViewJavascriptBridgeJs after each page load, that
 * defines window.WebViewJavascriptBridge with registerHandler(name, handler(data, responseCallback))
 * and callHandler(name, data, responseCallback), then calls the functions the page queued in
 * window.WVJBCallbacks. Both sides exchange JSON messages: {handlerName, data, callbackId} for a
 * call and {responseId, responseData} for its answer; data is passed as a string.
 * Handlers and response callbacks run on the UI thread. The bridge sets no WebViewClient, so its
 * owner calls loadWebViewJavascriptBridgeJs from its own onPageFinished.
 */
public class WebViewJavascriptBridge
{
    static final String INTERFACE_NAME = "_WebViewJavascriptBridge";
    private static final String SCRIPT = "(function(){"
        + "if(window.WebViewJavascriptBridge){return;}"
        + "var handlers={},callbacks={},uid=1,java=window." + INTERFACE_NAME + ";"
        + "function parse(d){if(typeof d!=='string'){return d;}try{return JSON.parse(d);}catch(e){return d;}}"
        + "function text(d){return d==null?'':(typeof d==='string'?d:JSON.stringify(d));}"
        + "function send(m){java.send(JSON.stringify(m));}"
        + "var bridge=window.WebViewJavascriptBridge={"
        + "registerHandler:function(n,h){handlers[n]=h;},"
        + "callHandler:function(n,d,cb){if(typeof d==='function'){cb=d;d=null;}"
        + "var m={handlerName:n,data:text(d)};"
        + "if(cb){m.callbackId='js_'+(uid++);callbacks[m.callbackId]=cb;}send(m);},"
        + "_handleMessageFromJava:function(m){"
        + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];if(cb){cb(parse(m.responseData));}return;}"
        + "var h=handlers[m.handlerName];if(!h){return;}"
        + "h(parse(m.data),function(r){if(m.callbackId){send({responseId:m.callbackId,responseData:text(r)});}});}};"
        + "var queued=window.WVJBCallbacks||[];window.WVJBCallbacks=undefined;"
        + "for(var i=0;i<queued.length;i++){queued[i](bridge);}"
        + "var ev=document.createEvent('Events');ev.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(ev);"
        + "})();";

    private final WebView mWebView;
    private final WVJBHandler mMessageHandler;
    private final Map<String, WVJBHandler> mMessageHandlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> mResponseCallbacks = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Messages to the page sent before its script was first injected; null once it was.
     */
    private List<String> mStartupMessages = new ArrayList<>();
    private long mUniqueId;

    /**
     * handler answers the page's messages whose handler name has no registered handler.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebViewJavascriptBridge(Context context, WebView webView, WVJBHandler handler)
    {
        mWebView = webView;
        mMessageHandler = handler;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new BridgeInterface(), INTERFACE_NAME);
    }
    public void registerHandler(String handlerName, WVJBHandler handler)
    {
        mMessageHandlers.put(handlerName, handler);
    }
    /**
     * Sends data to the page's handler handlerName; its answer comes back to responseCallback,
     * which may be null.
     */
    public void callHandler(final String handlerName, final String data, final WVJBResponseCallback responseCallback)
    {
        runOnUiThread(() -> {
            JsonObject message = new JsonObject();
            message.addProperty("handlerName", handlerName);
            message.addProperty("data", data);
            if (responseCallback != null)
            {
                String callbackId = "java_cb_" + (++mUniqueId);
                mResponseCallbacks.put(callbackId, responseCallback);
                message.addProperty("callbackId", callbackId);
            }
            queueMessage(message.toString());
        });
    }
    /**
     * Injects the page side of the bridge (it keeps an existing one) and then delivers the
     * messages sent before it.
     */
    public void loadWebViewJavascriptBridgeJs(WebView webView)
    {
        webView.evaluateJavascript(SCRIPT, null);
        List<String> messages = mStartupMessages;
        mStartupMessages = null;
        if (messages != null)
        {
            for (String message : messages)
            {
                dispatchToPage(message);
            }
        }
    }
    private void queueMessage(String message)
    {
        if (mStartupMessages != null)
        {
            mStartupMessages.add(message);
        }
        else
        {
            dispatchToPage(message);
        }
    }
    private void dispatchToPage(String message)
    {
        mWebView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromJava(" + message + ");", null);
    }
    /**
     * Handles one message from the page: an answer goes to the waiting response callback, a call
     * to its handler, whose answer is sent back when the page asked for one.
     */
    private void onMessageFromPage(String json)
    {
        JsonObject message;
        try
        {
            message = JsonParser.parseString(json).getAsJsonObject();
        }
        catch (RuntimeException e)
        {
            return;
        }
        String responseId = getString(message, "responseId");
        if (responseId != null)
        {
            WVJBResponseCallback callback = mResponseCallbacks.remove(responseId);
            if (callback != null)
            {
                callback.callback(getString(message, "responseData"));
            }
            return;
        }
        final String callbackId = getString(message, "callbackId");
        WVJBHandler handler = mMessageHandlers.get(getString(message, "handlerName"));
        if (handler == null)
        {
            handler = mMessageHandler;
        }
        if (handler != null)
        {
            handler.handle(getString(message, "data"), responseData -> {
                if (callbackId != null)
                {
                    JsonObject response = new JsonObject();
                    response.addProperty("responseId", callbackId);
                    response.addProperty("responseData", responseData);
                    runOnUiThread(() -> queueMessage(response.toString()));
                }
            });
        }
    }
    private static String getString(JsonObject message, String key)
    {
        JsonElement element = message.get(key);
        if (element == null || element.isJsonNull())
        {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
    private void runOnUiThread(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            mMainHandler.post(runnable);
        }
    }
    /**
     * The object the page's script calls; WebView calls it on a background thread.
     */
    class BridgeInterface
    {
        @JavascriptInterface
        public void send(final String json)
        {
            mMainHandler.post(() -> onMessageFromPage(json));
        }
    }
    public interface WVJBHandler
    {
        void handle(String data, WVJBResponseCallback jsCallback);
    }
    public interface WVJBResponseCallback
    {
        void callback(String data);
    }
}
