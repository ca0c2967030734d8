/*
 * Exposes refreshPage to WebView JavaScript; it reloads the page through the Context given here,
 * which must be an XDWebView.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class XDWebAppInterface {
    Context mContext;

    /**
     * 实例化类
     */
    XDWebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void refreshPage(){
        ((XDWebView) mContext).webviewReload();
    }
}
