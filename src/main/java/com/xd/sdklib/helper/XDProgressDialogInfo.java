/*
 * Holds the settings for one progress dialog as a plain mutable bean: the context to show it in,
 * the text to display, whether it may be cancelled and whether a return button shows. Nothing is
 * checked on set, and the fields stay null or false until they are given.
 */
package com.xd.sdklib.helper;

import android.content.Context;

/**
 * What XDPlatform.showProgressBar hands to its UI handler.
 */
public class XDProgressDialogInfo {

    private Context context;
    private String content;
    private boolean cancelable;
    private boolean returnButtonShow;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isReturnButtonShow() {
        return returnButtonShow;
    }

    public void setReturnButtonShow(boolean returnButtonShow) {
        this.returnButtonShow = returnButtonShow;
    }
}
