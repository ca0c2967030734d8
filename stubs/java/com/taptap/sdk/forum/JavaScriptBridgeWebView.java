// Stand-in for the TapTap forum's JS bridge web view (written from the callers, no product source):
// LoginManagerProxy answers the forum page through this callback type, which it finds by name.
package com.taptap.sdk.forum;

public class JavaScriptBridgeWebView {
    public interface WebViewJavascriptBridgeResponseCallback {
        void onResult(Object data);
    }
}
