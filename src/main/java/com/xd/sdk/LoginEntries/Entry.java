package com.xd.sdk.LoginEntries;

/**
 * Login methods of the start screen; LoginEntriesUtils.parseEntryName maps the server names.
 */
public enum Entry {
    /**
     * The order of declaration fixes each constant's ordinal().
     */
    WECHAT,
    TAPTAP,
    GUEST,
    APPLE,
    QQ,
    XINDONG
}
