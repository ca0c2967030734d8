// Stand-in for the TapTap sign-in SDK's result manager (written from the callers, no product source).
package com.taptap.sdk;

import android.content.Intent;

public interface CallBackManager {
    // The stand-in's login answers directly, so no activity result belongs to it.
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallBackManager create() {
            return new CallBackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
