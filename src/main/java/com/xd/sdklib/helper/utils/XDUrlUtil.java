package com.xd.sdklib.helper.utils;

import android.net.Uri;

public class XDUrlUtil {

    /**
     * The URL-decoded value of the query parameter, or null when the URL has none of that name.
     */
    public static String getUrlParams(String url, String name) {
        // An opaque URL such as "mailto:x" makes getQueryParameter throw
        // UnsupportedOperationException rather than return null.
        return Uri.parse(url).getQueryParameter(name);
    }
}
