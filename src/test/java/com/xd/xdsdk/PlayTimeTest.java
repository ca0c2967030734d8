/*
 * Exercises the anti-addiction play-time limit for guests. With anti_addiction 1, a guest login
 * brings up a countdown popup, and the tests move the clock with idleFor to reach the last minute
 * and the used-up limit. The popup is found by scanning every window's views for its content text,
 * and the limit tip through Robolectric's latest AlertDialog. Real-name entry through the popup
 * link, the tip's positive button or sendRealNameInfo ends the limit, while switching account from
 * the tip logs the player out. loginGuest is static so other test classes can reuse it.
 */
package com.xd.xdsdk;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDStartView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlayTimeTest extends SdkTest {
    /**
     * One minute in milliseconds, the unit idleFor is given here.
     */
    private static final long MINUTE = 60 * 1000L;

    @Test
    public void countdownShowsTheTimeLeftAndCountsTheLastMinute() throws Exception {
        init("pt-app", "anti_addiction", 1, "game_type", 0);
        loginGuest(this);
        Spanned text = (Spanned) awaitPop("还剩余 15 分钟").getText();
        assertEquals("您的游戏体验时间还剩余 15 分钟，登记实名信息后可深度体验。", text.toString());
        // The first styled span covers exactly the minute count, and the clickable span covers
        // exactly the real-name link text.
        assertEquals("15", spanned(text, text.getSpans(0, text.length(), CharacterStyle.class)[0]));
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("登记实名信息", spanned(text, link));
        link.onClick(pop());
        // The real-name dialog must be showing and the popup must have left the screen.
        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameAndPhoneDialog && pop() == null, "real-name dialog");
        ShadowDialog.getLatestDialog().findViewById(Res.id("iv_auth_close")).performClick();
        await("onRealNameFailed:REALNAME_CANCEL");

        // Advancing 59 minutes reaches the final minute, where the popup switches to a seconds
        // count.
        idleFor(59 * MINUTE);
        awaitPop("还剩余 60 秒");
        awaitPop("还剩余 5"); // 59, 58, ... as the seconds pass
        // The close button hides the popup only until the next onResume brings it back.
        pop().getRootView().findViewById(Res.id("ib_pop_count_close")).performClick();
        await(() -> pop() == null, "closed");
        XDSDK.onResume(game);
        awaitPop("秒");
        // onStop hides the popup as well, and onResume shows it again.
        XDSDK.onStop(game);
        await(() -> pop() == null, "hidden on stop");
        XDSDK.onResume(game);
        awaitPop("秒");
        XDSDK.sendRealNameInfo("张三", "110101199003070011");
        await("onRealNameSucceed");
        // Once real-name succeeds, the countdown is gone for good.
        assertNull(pop());
    }

    @Test
    public void usedUpTimeShowsTheLimitTipAndSwitchingAccountEndsTheSession() throws Exception {
        init("pt-app", "anti_addiction", 1, "game_type", 0);
        loginGuest(this);
        // A full hour after login the allowance is used up and the limit tip appears.
        idleFor(60 * MINUTE);
        AlertDialog tip = awaitTip();
        assertEquals("健康游戏提示", Shadows.shadowOf(tip).getTitle().toString());
        assertEquals("您的游戏体验时间已用完，登记实名信息后可继续游戏。", Shadows.shadowOf(tip).getMessage().toString());
        assertEquals("切换账号", tip.getButton(BUTTON_NEGATIVE).getText().toString());
        // The negative button switches account: it reports onLoginCanceled, closes the tip and
        // leaves nobody logged in.
        tip.getButton(BUTTON_NEGATIVE).performClick();
        await("onLoginCanceled");
        assertFalse(tip.isShowing());
        assertFalse(XDSDK.isLoggedIn());
    }

    @Test
    public void realNameClosesTheTipAndAUserWithRealNameHasNoLimit() throws Exception {
        init("pt-app", "anti_addiction", 1, "game_type", 0);
        loginGuest(this);
        idleFor(60 * MINUTE);
        AlertDialog tip = awaitTip();
        // The positive button opens the real-name dialog on top of the tip, which stays open until
        // real-name succeeds.
        tip.getButton(BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameAndPhoneDialog, "real-name dialog");
        assertTrue(tip.isShowing());
        XDSDK.sendRealNameInfo("张三", "110101199003070011");
        await("onRealNameSucceed");
        assertFalse(tip.isShowing());

        // the same guest again, now with real name: its used-up hour no longer counts
        XDSDK.logout();
        await("onLogoutSucceed");
        loginGuest(this);
        // An unverified guest would see the tip by now; here no popup appears and the latest
        // alert, the old tip, stays closed.
        idleFor(61 * MINUTE);
        assertNull(pop());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Logs in as a guest from the start screen, as a player would. */
    static void loginGuest(SdkTest t) {
        // Clears events first so the final wait can demand that onLoginSucceed is the only event.
        t.events.clear();
        XDSDK.login();
        t.await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, "start screen");
        // The guest entry is found by its tag anywhere in the start screen's view tree, whichever
        // slot holds it.
        t.started(XDStartView.class).getWindow().getDecorView().findViewWithTag(Entry.GUEST).performClick();
        t.await(() -> t.events.size() == 1 && t.events.get(0).startsWith("onLoginSucceed"), "onLoginSucceed");
    }

    private static String spanned(Spanned text, Object span) {
        // Returns the text between the span's start and end offsets.
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    /** The countdown popup's text view, when it is on screen. */
    private static TextView pop() {
        // Scanning every window's root view finds the popup wherever it was added. A view that
        // exists but is not shown counts as absent.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            View t = v.findViewById(Res.id("tv_pop_count_content"));
            if (t != null && t.isShown()) return (TextView) t;
        }
        return null;
    }

    private TextView awaitPop(String part) {
        // Matching on part of the text lets callers wait for a given stage of the countdown.
        await(() -> pop() != null && pop().getText().toString().contains(part), "popup with " + part);
        return pop();
    }

    private AlertDialog awaitTip() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "limit tip");
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
