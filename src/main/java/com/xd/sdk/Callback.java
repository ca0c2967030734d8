/*
 * Two-outcome listener whose results arrive as untyped variable-length argument lists.
 */
package com.xd.sdk;

public interface Callback {
    void onSuccess(Object... args);
    void onFailure(Object... args);
}
