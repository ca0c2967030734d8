// Stand-in for the TapTap sign-in SDK's login kinds (written from the callers, no product source).
package com.taptap.sdk;

public enum LoginType {
    TapTap, Apple, QQ, WeiXin, Tourist, Custom
}
