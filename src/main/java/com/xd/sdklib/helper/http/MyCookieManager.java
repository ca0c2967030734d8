/*
 * Restricts the JDK cookie store to a fixed allow-list of endpoints. get and put reach
 * CookieManager only when check accepts the request URI; otherwise reads return no cookies and
 * writes are dropped. The list is built once in the constructor and is never changed afterwards.
 */
package com.xd.sdklib.helper.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MyCookieManager extends CookieManager {

    /**
     * Entries containing "://" are full URLs, matched by scheme, host and path prefix. Other
     * entries are bare host names, matched case-insensitively against the URI host.
     */
    private List<String> whiteList;

    public MyCookieManager() {
        whiteList = new ArrayList<>();
        whiteList.add("http://www.sdk-vendor.example/users/registerService");
        whiteList.add("api-sdk.sdk-vendor.example");
        whiteList.add("api-gf.sdk-vendor.example");
    }

    /**
     * The full-URL entry accepts an http URL on its host whose path starts with
     * /users/registerService, but not https or another path. A host entry accepts any scheme and
     * path on that host. Empty, unparsable or host-less URLs are refused.
     */
    private boolean check(String url) {
        if (url == null || url.length() == 0)
            return false;
        URI target;
        try {
            target = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        String host = target.getHost();
        if (host == null)
            return false;
        for (String item : whiteList) {
            if (item.contains("://")) {
                URI allowed = URI.create(item);
                String path = target.getRawPath();
                if (allowed.getScheme().equalsIgnoreCase(target.getScheme())
                        && allowed.getHost().equalsIgnoreCase(host)
                        && path != null && path.startsWith(allowed.getRawPath()))
                    return true;
            } else if (item.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {

        // A null URI is passed straight to the superclass instead of being checked.
        if (uri == null || check(uri.toString())) {
            return super.get(uri, requestHeaders);
        }

        return Collections.emptyMap();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {

        if (uri == null || check(uri.toString())) {
            super.put(uri, responseHeaders);
        }

    }
}
