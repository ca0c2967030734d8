/*
 * Turns a Config of visibility flags and name lists into the ordered array of login Entry values
 * to offer. A null config gives defaultTapTapSequence. Otherwise the base list comes from
 * loginEntriesSequence if it is set, or else from one of the two defaults chosen by hideTapTap.
 * Each hide flag and each name in withoutEntries then strips every occurrence of its entry.
 * parseEntryName maps names to entries and drops anything it does not recognise.
 */
package com.xd.sdk.LoginEntries;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginEntriesUtils {
    private static final Entry[] defaultTapTapSequence = {Entry.WECHAT, Entry.TAPTAP, Entry.GUEST, Entry.APPLE, Entry.QQ};
    private static final Entry[] defaultXindongSequence = {Entry.WECHAT, Entry.XINDONG, Entry.GUEST, Entry.APPLE, Entry.QQ};

    /**
     * All defaults mean every entry shown in default order; flags still apply to an explicit
     * sequence, so hideTapTap removes a TAPTAP that loginEntriesSequence named.
     */
    public static class Config {
        public boolean hideWX = false;
        public boolean hideQQ = false;
        public boolean hideGuester = false;
        public boolean hideTapTap = false;
        public boolean hideApple = false;
        public String[] loginEntriesSequence = null;
        public String[] withoutEntries = null;
    }

    public static Entry[] resolveLoginEntriesSequence( Config config) {
        if (config == null) {
            return defaultTapTapSequence;
        }
        List<Entry> sequenceList = new ArrayList<>();
        if (config.loginEntriesSequence != null) {
            for (String entryName : config.loginEntriesSequence) {
                Entry entry = parseEntryName(entryName);
                // Only the first of XINDONG or TAPTAP to appear is kept; e.g. ["XD_LOGIN",
                // "QQ_LOGIN", "TAPTAP_LOGIN"] yields [XINDONG, QQ]. Other duplicates are kept.
                if (sequenceList.contains(Entry.XINDONG) || sequenceList.contains(Entry.TAPTAP)) {
                    if (entry == Entry.XINDONG || entry == Entry.TAPTAP) {
                        continue;
                    }
                }
                // Unknown or empty names parse to null and are skipped, so the list never holds
                // null.
                if (entry != null) {
                    sequenceList.add(entry);
                }
            }
        } else {
            if (config.hideTapTap) {
                for (Entry entry : defaultXindongSequence) {
                    if (entry != null) {
                        sequenceList.add(entry);
                    }
                }
            } else {
                for (Entry entry : defaultTapTapSequence) {
                    if (entry != null) {
                        sequenceList.add(entry);
                    }
                }
            }
        }
        if (config.hideWX) {
            // List.remove(Object) drops only the first match, so the loop is what clears
            // duplicates an explicit sequence may contain.
            while(sequenceList.contains(Entry.WECHAT)) {
                sequenceList.remove(Entry.WECHAT);
            }
        }
        if (config.hideQQ) {
            while(sequenceList.contains(Entry.QQ)) {
                sequenceList.remove(Entry.QQ);
            }
        }
        if (config.hideApple) {
            while(sequenceList.contains(Entry.APPLE)) {
                sequenceList.remove(Entry.APPLE);
            }
        }
        if (config.hideGuester) {
            while(sequenceList.contains(Entry.GUEST)) {
                sequenceList.remove(Entry.GUEST);
            }
        }
        if (config.hideTapTap) {
            while (sequenceList.contains(Entry.TAPTAP)) {
                sequenceList.remove(Entry.TAPTAP);
            }
        }

        if (config.withoutEntries != null) {
            for (String entryName : config.withoutEntries) {
                Entry entry = parseEntryName(entryName);
                // An unrecognised name parses to null, and since the list holds no null this loop
                // then does nothing.
                while (sequenceList.contains(entry)) {
                    sequenceList.remove(entry);
                }
            }
        }

        // E.g. a default config with only hideWX set starts from [WECHAT, TAPTAP, GUEST, APPLE,
        // QQ] and returns [TAPTAP, GUEST, APPLE, QQ].
        Entry[] result = new Entry[sequenceList.size()];
        return sequenceList.toArray(result);
    }

    private static Entry parseEntryName(String entryName) {
        // Matching is exact and case-sensitive; null or empty input also returns null.
        if (TextUtils.isEmpty(entryName)) {
            return null;
        }
        if (entryName.equals("WX_LOGIN")) {
            return Entry.WECHAT;
        }
        if (entryName.equals("TAPTAP_LOGIN")) {
            return Entry.TAPTAP;
        }
        if (entryName.equals("QQ_LOGIN")) {
            return Entry.QQ;
        }
        if (entryName.equals("APPLE_LOGIN")) {
            return Entry.APPLE;
        }
        if (entryName.equals("GUEST_LOGIN")) {
            return Entry.GUEST;
        }
        if (entryName.equals("XD_LOGIN")) {
            return Entry.XINDONG;
        }
        return null;
    }
}
