// Stand-in for the anti-addiction kit's result listener type (written from the callers, no product source).
package com.taptap.antiaddiction;

public interface OnResultListener {
}
