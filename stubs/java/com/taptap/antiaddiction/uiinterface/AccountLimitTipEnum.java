// Stand-in for the anti-addiction kit's limit states (written from the callers, no product source).
package com.taptap.antiaddiction.uiinterface;

public enum AccountLimitTipEnum {
    STATE_PAY_LIMIT, STATE_CHILD_ENTER_STRICT, STATE_ENTER_LIMIT, STATE_ENTER_NO_LIMIT,
    STATE_CHILD_ENTER_NO_LIMIT, STATE_CHILD_QUIT_TIP, STATE_QUIT_TIP
}
