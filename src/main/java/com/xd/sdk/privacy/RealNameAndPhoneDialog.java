/*
 * Runs a three-page dialog that collects a user's ID name and number and binds a mobile phone,
 * then shows a success page. The constructor works out which data the user already has; onCreate
 * orders the pages from that state, and a page listener keeps the step indicator, back button and
 * close button in step with the current page. Submit buttons call one of three network paths: a
 * combined form post, a real-name-only fetch or a phone-only JSON post. Each path moves the pager
 * to the success page when it succeeds. Static open methods build and show the dialog on the
 * current activity's UI thread and keep a weak reference to the last one, which setCloseUnable and
 * currentIsShowing read.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe: 绑定手机号和实名认证二合一dialog
 */
public class RealNameAndPhoneDialog extends XDDialog {
    private static final String TAG = RealNameAndPhoneDialog.class.getSimpleName();
    /**
     * Endpoint used only by onSubmit, which sends name, ID, phone and code in one form request;
     * the phone-only path posts to a separate endpoint.
     */
    private static final String URL = "https://api-sdk.example/v2/user/bind_mobile_and_shiming";
    /**
     * Token sent as access_token by every submit path; the static helpers fill it from the current
     * user's token.
     */
    private String accessToken = "";

    /**
     * The close button reads it: 2 reports result 2, 1 or 3 report result 5 with
     * "REALNAME_CANCEL", and any other value also reports 2.
     */
    private int strict = 0;

    /**
     * The three values below pick the page order and the submit path; the constructor derives one
     * from the current user, unless the state-taking constructor overrides it.
     */
    public static final int STATE_EMPTY_ALL = 0;
    public static final int STATE_HAS_PHONE = 1;
    public static final int STATE_HAS_REAL_NAME = 2;

    private EditText et_identifyNum, et_name, et_phone, et_area, et_code;
    private Button bt_name, bt_phone, bt_finish, bt_submit;
    private ImageView bt_back,bt_close;
    private TextView tv_step1, tv_step2;
    private PopupWindow popupWindow;
    private OnResultListener onResultListener;
    private UnScrollViewPager viewPager;
    /**
     * Read by the page listener and every submit handler, so it must not change after onCreate has
     * built the pages.
     */
    private int state = STATE_EMPTY_ALL;
    private BackPressListener backPressListener;
    /**
     * Built once by resetBackState and then reattached each time the back button becomes usable.
     */
    private View.OnClickListener addressBackListener;
    /**
     * When false, onCreate hides the close button and never gives it a click handler.
     */
    private boolean showClose = true;

    public interface BackPressListener {
        // 供外部添加回退事件监听
        void onBack();
    }

    /**
     * Sets the starting state from the stored user, and the phone check wins: a user with a phone
     * and authoriz_state 1 gets STATE_HAS_PHONE. A user with no phone and authoriz_state 1 gets
     * STATE_HAS_REAL_NAME. With no user, or neither value, the state stays STATE_EMPTY_ALL.
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.strict=strict;

        XDUser user = XDUser.getUser();
        if (null != user) {
            if (user.getPhone() != null && user.getPhone().trim().length() > 0) {
                state = STATE_HAS_PHONE;
            } else if (user.getAuthoriz_state() > 0) {
                state = STATE_HAS_REAL_NAME;
            }
        }
        // When the dialog shows, the platform's count-time popup is dismissed so the two do not
        // overlap.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                //取消计时button Simple 气泡
                XDPlatform.dismissCountTimePopSimple();
            }
        });
        // Back key and outside taps cannot cancel, so the dialog closes only through its close,
        // back and finish buttons or a submit path's own flow.
        setCancelable(false);
    }

    /**
     * Adds an external back listener; because one is present, onCreate shows the back button from
     * the start.
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict, BackPressListener backPressListener) {
        this(context, accessToken, onResultListener,strict);
        this.backPressListener = backPressListener;
    }

    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener,int strict, BackPressListener backPressListener, boolean showClose) {
        this(context, accessToken, onResultListener,strict);
        this.backPressListener = backPressListener;
        this.showClose = showClose;
    }

    /**
     * Replaces the state the delegated constructor derived from the user; it must be one of the
     * three STATE constants, since onCreate builds no page list for other values besides the
     * success page.
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict, int state) {
        this(context, accessToken, onResultListener,strict);
        this.state = state;
    }

    /**
     * Builds the layout, the step indicator, the tip popup and a non-swipeable pager. It then
     * wires each page's buttons as the adapter creates it and jumps to page 1 when one step is
     * already done.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById("header").setVisibility(View.GONE);
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById("logo").setVisibility(View.GONE);

            View container = findViewById("container");
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            // Pulls the container up in portrait; on a 2.0-density screen dpToPx(-15) gives -30
            // px.
            marginLayoutParams.topMargin = dpToPx(-15);
            container.setLayoutParams(marginLayoutParams);
        }
        // Resizing the window for the soft keyboard keeps the lower input fields and submit
        // buttons visible while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(Res.layout(getContext(), "viewpage_name_phone_container"));

        // The radio buttons form a step indicator (three steps joined by two lines); the app sets
        // their checked state from page changes, not from user taps.
        LinearLayout linearLayout = (LinearLayout) findViewById("ll_vp_container");
        final RadioButton step1 = (RadioButton) findViewById("rb_auth_step1");
        final RadioButton step2 = (RadioButton) findViewById("rb_auth_step2");
        final RadioButton step3 = (RadioButton) findViewById("rb_auth_step3");
        final RadioButton line1 = (RadioButton) findViewById("rb_auth_line1");
        final RadioButton line2 = (RadioButton) findViewById("rb_auth_line2");

        tv_step1 = (TextView) findViewById("tv_auth_step1");
        tv_step2 = (TextView) findViewById("tv_auth_step2");

        // Every branch of the close handler reports through onResultListener, if one is set, and
        // then dismisses.
        bt_close = (ImageView) findViewById("iv_auth_close");
        if (showClose) {
            bt_close.setClickable(true);
            bt_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //strict为2时可跳过
                    if(strict==2)
                    {
                        if(onResultListener!=null)
                        {
                            onResultListener.onResult(2,"");
                        }
                        dismiss();
                    }
                    else if(strict==1 || strict==3)
                    {
                        if(onResultListener!=null)
                        {
                            onResultListener.onResult(5, "REALNAME_CANCEL");
                        }
                        dismiss();
                    }

                    else
                    {
                        if(onResultListener!=null)
                        {
                            onResultListener.onResult(2, "");
                        }
                        dismiss();
                    }

                }
            });
        } else {
            bt_close.setVisibility(View.INVISIBLE);
        }
        bt_back = (ImageView) findViewById("iv_auth_back");
        // The back button starts visible only with an external listener; otherwise the page
        // listener shows it once the user reaches page 1 in STATE_EMPTY_ALL.
        if (null != backPressListener) {
            resetBackState(true);
        } else {
            resetBackState(false);
        }
        // Tapping the tip row hides the soft keyboard and then toggles an explanatory popup
        // anchored under it.
        final View tip = findViewById("ll_auth_tip");
        tip.setClickable(true);
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏软键盘
                InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    View view = getWindow() == null ? null : getWindow().getDecorView();
                    if (view != null) {
                        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                int orientation = getContext().getResources().getConfiguration().orientation;
                // The popup is built on the first tap only, so its size and background follow the
                // orientation at that moment even after a later rotation.
                if (null == popupWindow) {
                    popupWindow = new PopupWindow();
                    TextView textView = new TextView(getContext());
                    // Landscape uses 330x86 dp and portrait uses 250x90 dp; on a 3.0-density
                    // screen landscape gives 990x258 px.
                    int width = dpToPx(330);
                    int height = dpToPx(86);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        width = dpToPx(250);
                        height = dpToPx(90);
                    }
                    textView.setText("根据国家相关要求，所有网络游戏用户须登记本人有效实名信息。如使用其他身份证件，可联系蓝海客服协助登记。");
                    textView.setTextColor(Color.parseColor("#8c6a66"));
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        textView.setBackgroundResource(Res.drawable("pop_real_bg_port"));
                    } else {
                        textView.setBackgroundResource(Res.drawable("pop_real_bg_land"));
                    }

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    textView.setLineSpacing(dpToPx(1), 1.0f);
                    // Tapping the popup text closes it, as does a touch outside the popup, which
                    // setOutsideTouchable enables.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    textView.setLayoutParams(viewParams);
                    popupWindow.setWidth(width);
                    popupWindow.setHeight(height);
                    popupWindow.setContentView(textView);
                    // With clipping off, the negative drop-down offsets below can place the popup
                    // partly past the anchor's edges.
                    popupWindow.setClippingEnabled(false);
                    popupWindow.setOutsideTouchable(true);
                }

                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    // Landscape shifts the popup 20 dp right and 32 dp up; portrait shifts it 75
                    // dp left and 5 px up.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        popupWindow.showAsDropDown(tip, dpToPx(20), dpToPx(-32));
                    } else {
                        popupWindow.showAsDropDown(tip, dpToPx(-75), -5);
                    }
                }
            }
        });

        final View realNameView = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_realname"), null);
        final View bindPhoneView = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_bind_phone"), null);
        final View authSuccessView = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_auth_success"), null);
        final List<View> viewList = new ArrayList<>();

        // STATE_EMPTY_ALL and STATE_HAS_REAL_NAME put the ID page first, while STATE_HAS_PHONE
        // puts the phone page first and swaps the step labels. The success page is always index 2.
        if (state == STATE_EMPTY_ALL || state == STATE_HAS_REAL_NAME) {
            viewList.add(realNameView);
            viewList.add(bindPhoneView);
        } else if (state == STATE_HAS_PHONE) {
            tv_step1.setText("手机号");
            tv_step2.setText("身份证");
            viewList.add(bindPhoneView);
            viewList.add(realNameView);
        }
        viewList.add(authSuccessView);
        // Built in code and not from layout, so its pages change only through setCurrentItem
        // calls.
        viewPager = new UnScrollViewPager(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.addView(viewPager, lp);
        step1.setChecked(true);
        // Only in STATE_EMPTY_ALL can step 1 be tapped, and only to return from page 1 to page 0;
        // in the other states it is drawn as done and inert.
        if (state == STATE_EMPTY_ALL) {
            step1.setClickable(true);
            step1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int item = viewPager.getCurrentItem();
                    if (item == 1) {
                        viewPager.setCurrentItem(0);
                    }
                }
            });
        } else {
            step1.setBackgroundResource(Res.drawable("step_success"));
            step1.setText("");
            step1.setClickable(false);
        }
        step2.setClickable(false);
        line1.setClickable(false);
        line2.setClickable(false);
        step3.setClickable(false);

        // The adapter always serves the same three inflated views; destroyItem and instantiateItem
        // only detach and reattach them.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewList.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page is attached before the lookups below, because the dialog's findViewById
                // searches its window and finds the fields only once they are in it. Listeners are
                // rewired each time a page is instantiated.
                container.addView(viewList.get(position));
                if (viewList.get(position) == realNameView) {
                    et_name = (EditText) findViewById("et_auth_name");
                    et_identifyNum = (EditText) findViewById("et_auth_number");
                    bt_name = (Button) findViewById("bt_nextStep1");
                    if (state == STATE_HAS_PHONE) {
                        bt_name.setText("提交");
                    }
                    bt_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name = et_name.getText().toString();
                            String identifyNum = et_identifyNum.getText().toString();
                            // Requires at least two name characters and an ID of exactly 15 or 18
                            // characters; for example, a 17-character ID shows the toast and stays
                            // on the page.
                            if (name.length() < 2 || (identifyNum.length() != 18 && identifyNum.length() != 15)) {
                                Toast.makeText(getContext(), "请输入有效身份信息", Toast.LENGTH_SHORT).show();
                            } else {
                                // In STATE_HAS_PHONE this page is the last step, so it submits on
                                // its own; otherwise the pager moves to the phone page and the
                                // combined submit happens there.
                                if (state == STATE_HAS_PHONE) {
                                    addressSingleRealName();
                                } else {
                                    viewPager.setCurrentItem(1);
                                }
                            }
                        }
                    });
                } else if (viewList.get(position) == bindPhoneView) {
                    et_phone = (EditText) findViewById("et_auth_phone_number");
                    et_phone.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_phone.setMaxLines(1);
                    et_area = (EditText) findViewById("et_auth_country_code");
                    et_area.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_area.setMaxLines(1);
                    // The area code accepts digits only and at most four characters.
                    et_area.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    et_code = (EditText) findViewById("et_auth_verify_code");
                    et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_code.setMaxLines(1);
                    bt_phone = (Button) findViewById("bt_auth_verify_action");
                    bt_submit = (Button) findViewById("bt_auth_verify_submit");
                    // The helper gets the send-code button together with the area and phone
                    // fields; the user's token is passed to it here as well.
                    VerificationHelper mHelper = new VerificationHelper(bt_phone, et_area, et_phone);
                    mHelper.setIsShiming(true, XDUser.getUser().getToken());
                    bt_submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String mPhone = et_phone.getText().toString();
                            String mCode = et_code.getText().toString();
                            String mAcode = et_area.getText().toString().trim();
                            // Phone length is checked only for area code "86": "86" with 10 digits
                            // is rejected, while "1" with 10 digits passes. An empty verification
                            // code is always rejected.
                            if (mAcode.equals("86") && mPhone.length() != 11) {
                                Toast.makeText(getContext(), "请输入有效手机号信息", Toast.LENGTH_SHORT).show();
                            } else if (mCode.length() == 0) {
                                Toast.makeText(getContext(), "请输入有效手机验证码", Toast.LENGTH_SHORT).show();
                            } else {
                                // STATE_EMPTY_ALL sends the ID fields from page 0 with the phone
                                // in one request; the other states bind the phone alone.
                                if (state == STATE_EMPTY_ALL) {
                                    onSubmit();
                                } else {
                                    addressSingleBindMobile();
                                }
                            }
                        }
                    });
                } else {
                    // Reached only after a successful submit; it reports code 2 with
                    // "REALNAME_SUBMIT_SUCCESS" and then dismisses.
                    bt_finish = (Button) findViewById("bt_auth_finish");
                    bt_finish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != onResultListener) {
                                onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
                            }
                            dismiss();
                        }
                    });
                }
                return viewList.get(position);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 marks step 2 and focuses the phone field when that is the page shown. In
                // STATE_EMPTY_ALL it also shows the back button so the user can return to page 0.
                if (position == 1) {
                    step2.setChecked(true);
                    line1.setChecked(true);
                    if (viewList.get(1) == bindPhoneView && null != et_phone) {
                        et_phone.requestFocus();
                    }
                    if (state == STATE_EMPTY_ALL && bt_back.getVisibility() == View.INVISIBLE) {
                        resetBackState(true);
                    }
                } else if (position == 0) {
                    step2.setChecked(false);
                    line1.setChecked(false);
                    if (backPressListener == null) {
                        resetBackState(false);
                    }
                } else {
                    step3.setChecked(true);
                    line2.setChecked(true);
                    step1.setClickable(false);
                    tip.setVisibility(View.GONE);
                    resetBackState(false);
                    // Outside STATE_EMPTY_ALL, steps 2 and 3 are also drawn as done, matching step
                    // 1, which onCreate already drew as done.
                    if (state != STATE_EMPTY_ALL) {
                        step2.setBackgroundResource(Res.drawable("step_success"));
                        step2.setText("");
                        step2.setClickable(false);
                        step3.setBackgroundResource(Res.drawable("step_success"));
                        step3.setText("");
                        step3.setClickable(false);
                    }
                    bt_close.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A user with one step done opens on page 1, which holds the missing step.
        if (state != STATE_EMPTY_ALL) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // the tip popup hangs on this dialog's window: it closes with the dialog
        if (null != popupWindow) {
            popupWindow.dismiss();
        }
    }

    /**
     * Shows and enables the back button with its shared listener, or hides and disables it; the
     * page listener and onCreate call it on each change.
     */
    private void resetBackState(boolean usable) {
        if (usable) {
            bt_back.setVisibility(View.VISIBLE);
            bt_back.setClickable(true);
            if (null == addressBackListener) {
                addressBackListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From page 1, back returns to page 0 only in STATE_EMPTY_ALL; in the other
                        // states page 0 is the step already done. Otherwise it notifies the
                        // external listener, if any, then dismisses the dialog.
                        if (viewPager.getCurrentItem() == 1 && state == STATE_EMPTY_ALL) {
                            // Without this branch, back from page 1 would dismiss the dialog and
                            // discard the ID fields already entered on page 0.
                            viewPager.setCurrentItem(0);
                        } else {
                            if (null != backPressListener) {
                                backPressListener.onBack();
                            }
                            dismiss();
                        }
                    }
                };
            }
            bt_back.setOnClickListener(addressBackListener);
        } else {
            bt_back.setVisibility(View.INVISIBLE);
            bt_back.setClickable(false);
        }
    }

    /**
     * Points at the dialog most recently opened through the static open methods, without keeping
     * it alive once it is closed and released.
     */
    private static WeakReference<RealNameAndPhoneDialog> realNameAndPhoneDialogWeakReference;

    /**
     * Opens the dialog with strict 3 only when a user exists and lacks a real name or a phone.
     * Result code 2 is forwarded to the platform listener as success and any other code as failure
     * with its message. A user with both values, or no user, only gets a log line.
     */
    public static void openRealNameAndPhoneDialog() {
        final XDUser xdUser = XDUser.getUser();
        if (xdUser != null && (xdUser.getAuthoriz_state() <= 0 || xdUser.getPhone() == null || xdUser.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), new OnResultListener() {
                            @Override
                            public void onResult(int code, String msg) {
                                if (code == 2) {
                                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
                                } else {
                                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, msg);
                                }
                            }
                        },3);
                        setReference(realNameAndPhoneDialog);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.d(TAG, " openRealNameAndPhoneDialog() return user = " + xdUser);
        }
    }

    /**
     * Same as the method above, but with the caller's strict value in place of 3.
     */
    public static void openRealNameAndPhoneDialog(final int strict) {
        final XDUser xdUser = XDUser.getUser();
        if (xdUser != null && (xdUser.getAuthoriz_state() <= 0 || xdUser.getPhone() == null || xdUser.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), new OnResultListener() {
                            @Override
                            public void onResult(int code, String msg) {
                                if (code == 2) {
                                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
                                } else {
                                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, msg);
                                }
                            }
                        },strict);
                        setReference(realNameAndPhoneDialog);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {

            Log.d(TAG, " openRealNameAndPhoneDialog() return user = " + xdUser);
        }
    }
    /**
     * Uses the caller's listener directly. When no dialog is needed, whether both values are
     * present or no user exists, it reports result 2 at once.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener,final int strict) {
        XDUser xdUser = XDUser.getUser();

        if (xdUser != null && (xdUser.getAuthoriz_state() <= 0 || xdUser.getPhone() == null || xdUser.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), onResultListener,strict);
                        setReference(realNameAndPhoneDialog);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.d(TAG, " openRealNameAndPhoneDialog() return user = " + xdUser);
            if (null != onResultListener) {
                onResultListener.onResult(2, "");
            }
        }
    }

    /**
     * Like the listener-and-strict version, but also passes the external back listener, so the
     * back button shows from the start.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener,final int strict,final BackPressListener backPressListener) {
        XDUser xdUser = XDUser.getUser();

        if (xdUser != null && (xdUser.getAuthoriz_state() <= 0 || xdUser.getPhone() == null || xdUser.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), onResultListener,strict,backPressListener);
                        setReference(realNameAndPhoneDialog);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if (null != onResultListener) {
                onResultListener.onResult(2, "");
            }
            Log.d(TAG, " openRealNameAndPhoneDialog return user = " + xdUser);
        }
    }
    /**
     * Adds showClose, so the caller can hide the close button entirely.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener,final int strict, final BackPressListener backPressListener, final boolean showClose) {
        XDUser xdUser = XDUser.getUser();
        if (xdUser != null && (xdUser.getAuthoriz_state() <= 0 || xdUser.getPhone() == null || xdUser.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog realNameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(),
                                onResultListener, strict,backPressListener, showClose);
                        setReference(realNameAndPhoneDialog);
                        realNameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if (null != onResultListener) {
                onResultListener.onResult(2, "");
            }
            Log.d(TAG, " openRealNameAndPhoneDialog return user = " + xdUser);
        }
    }

    /**
     * Decides from a user JSON object rather than the stored user, and reports result 2 without a
     * dialog when both values are present. A JSON read error or a failure building the dialog
     * reports 6. The dialog is not stored in the weak reference, so setCloseUnable and
     * currentIsShowing do not see it.
     */
    public static void checkRealName(final Context context, JSONObject user, final OnResultListener onResultListener, final int strict){
        try {
            // Both flags are true only when the value is already present: authoriz_state > 0 and a
            // non-empty, non-null phone. Only then is the dialog skipped with onResult(2, "").
            boolean hasRealName = user.has("authoriz_state") && user.getInt("authoriz_state") > 0;
            boolean hasPhone = user.has("phone") && !user.isNull("phone") && user.getString("phone").length() > 0;
            if (hasPhone && hasRealName) {
                onResultListener.onResult(2, "");
            } else {
                // 未实名或未绑定手机
                final String accessToken = XDUser.getUser().getToken();
                ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both branches build the same dialog with the given strict value; the
                            // close button's behavior still depends on strict.
                            if(strict==1 || strict==3)
                            {
                                new RealNameAndPhoneDialog(context, accessToken, onResultListener,strict).show();
                            }
                            else
                            {
                                new RealNameAndPhoneDialog(context, accessToken, onResultListener,strict).show();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            onResultListener.onResult(6, "Real name verify failed.");
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onResultListener.onResult(6, "Real name verify failed.");
        }

    }

    /**
     * Returning false from both touch methods makes the pager ignore swipes, so the user cannot
     * skip a step by dragging.
     */
    class UnScrollViewPager extends ViewPager {
        public UnScrollViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }

    private int dpToPx(int dp) {
        // Converts with the screen density and truncates the result, for example 330 dp at density
        // 2.75 gives 907 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    private void refreshUserInfo() {
        // Asks the login service to refetch user info, with null for both arguments, after the
        // combined submit succeeds.
        new XDLoginService().getUserInfo(null, null);
    }

    /**
     * Shows a progress bar and posts name, ID, phone, area code, token and code as form
     * parameters. Every success or failure callback below dismisses the progress bar.
     */
    private void onSubmit() {
        XDPlatform.showProgressBar(getContext());
        final String realname = et_name.getText().toString();
        final String realid = et_identifyNum.getText().toString();
        final String phone = et_phone.getText().toString();
        RequestParams requestParams = new RequestParams();
        requestParams.put("realname", realname);
        requestParams.put("realid", realid);
        requestParams.put("mobile", phone);
        requestParams.put("area_code", et_area.getText().toString());
        requestParams.put("access_token", accessToken);
        requestParams.put("code", et_code.getText().toString());

        XDHTTPService.post(URL, requestParams, new JsonHttpResponseHandler() {

            // An array response updates the local user and shows the success page, with no
            // userInfo to keep.
            @Override
            public void onSuccess(JSONArray response) {
                super.onSuccess(response);
                // Updates the stored user to real-name state 1 and the submitted phone before
                // moving to the success page, so later checks skip the dialog.
                XDUser.setAuthoriz_state(1);
                XDUser.setPhone(phone);
                XDPlatform.dismissProgressBar();
                viewPager.setCurrentItem(2);
                refreshUserInfo();
            }

            @Override
            public void onFailure(int stateCode) {
                super.onFailure(stateCode);
                XDPlatform.dismissProgressBar();
                XDView.alert(getContext(), "认证失败");
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                XDUser.setAuthoriz_state(1);
                XDUser.setPhone(phone);
                // The object form also stores the response's userInfo string, which becomes empty
                // text when the key is missing.
                XDUser.getUser().setUserInfo(response.optString("userInfo"));
                XDPlatform.dismissProgressBar();
                viewPager.setCurrentItem(2);
                refreshUserInfo();
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                // Routes array failures to the object handler with a null body; getString then
                // throws, the catch below swallows it, and the default reason is shown.
                onFailure(e, (JSONObject) null);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);

                XDPlatform.dismissProgressBar();
                // The default reason is used whenever the body has no error_description.
                String reason = "信息有误";
                try {
                    reason = errorResponse.getString("error_description");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                XDView.alert(getContext(), reason);
            }
        });
    }

    private void addressSingleRealName() {
        XDPlatform.showProgressBar(getContext());
        String realname = et_name.getText().toString();
        String realid = et_identifyNum.getText().toString();
        // A missing user counts as a guest; otherwise the user's own guest flag is sent.
        boolean isGuest = false;
        XDUser mUser = XDUser.getUser();
        if (mUser != null) {
            isGuest = mUser.isGuester();
        } else {
            isGuest = true;
        }

        RealNameHelper.fetch(realname, realid, accessToken, isGuest, new Callback() {
            @Override
            public void onSuccess(Object... objects) {
                // On success, moves to page 2 and sets the stored real-name state to 1; the phone
                // is left unchanged.
                Log.i(TAG, XDPlatform.buildMessage(""));
                viewPager.setCurrentItem(2);
                XDUser.setAuthoriz_state(1);
                XDPlatform.dismissProgressBar();
            }

            @Override
            public void onFailure(Object... objects) {
                Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                XDPlatform.dismissProgressBar();
                String reason = "认证失败";
                // Uses the first callback argument as the alert text only when it is a String;
                // otherwise the default message stays.
                if (null != objects && objects.length > 0 && objects[0] instanceof String) {
                    reason = (String) objects[0];
                }
                XDView.alert(getContext(), reason);
            }
        });
    }

    /**
     * 绑定手机号
     */
    private void addressSingleBindMobile() {
        XDPlatform.showProgressBar(getContext());
        // Sends phone, area code, token and code as a JSON body instead of form parameters; a put
        // failure only prints and the request still goes out.
        JSONObject object = new JSONObject();
        final String phone = et_phone.getText().toString();
        try {
            object.put("mobile", phone);
            object.put("area_code", et_area.getText().toString());
            object.put("access_token", accessToken);
            object.put("code", et_code.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            StringEntity stringEntity = new StringEntity(object.toString());
            XDHTTPService.post("https://api-sdk.example/v1/user/bind_mobile", stringEntity, "application/json;charset=utf-8", new JsonHttpResponseHandler() {

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    super.onFailure(e, errorResponse);
                    // optString gives an empty string for a missing key, which the check below
                    // replaces with the default message.
                    String reason = errorResponse.optString("error_description");
                    Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                    XDPlatform.dismissProgressBar();
                    if (null == reason || reason.length() == 0) {
                        reason = "认证失败";
                    }
                    XDView.alert(getContext(), reason);
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    Log.d(TAG, XDPlatform.buildMessage("认证成功"));
                    XDPlatform.dismissProgressBar();
                    // Success records only the phone locally; the real-name state is untouched,
                    // since this path runs when the ID step is done or handled separately.
                    viewPager.setCurrentItem(2);
                    XDUser.setPhone(phone);
                }
            });

        } catch (UnsupportedEncodingException e) {
            // An encoding failure here only logs; no request is sent.
            Log.e(TAG, " send request error message = " + e.getMessage());
        }
    }

    /**
     * Clears the old reference before replacing it, so only the newest dialog is reachable through
     * it.
     */
    private static void setReference(RealNameAndPhoneDialog realNameAndPhoneDialog) {
        if (null != realNameAndPhoneDialogWeakReference) {
            realNameAndPhoneDialogWeakReference.clear();
        }
        realNameAndPhoneDialogWeakReference = new WeakReference<>(realNameAndPhoneDialog);
    }

    /**
     * Hides and disables both the back and close buttons on the tracked dialog, but only while it
     * is showing and both buttons have been created in onCreate.
     */
    public static void setCloseUnable() {
        if (null != realNameAndPhoneDialogWeakReference) {
            RealNameAndPhoneDialog xd = realNameAndPhoneDialogWeakReference.get();
            if (xd != null) {
                if (xd.isShowing()) {
                    if (null != xd.bt_back && null != xd.bt_close) {
                        xd.bt_back.setVisibility(View.INVISIBLE);
                        xd.bt_close.setVisibility(View.INVISIBLE);
                        xd.bt_close.setClickable(false);
                        xd.bt_back.setClickable(false);
                    }
                }
            }
        }
    }

    /**
     * True only when the tracked dialog is still reachable and showing; dialogs from checkRealName
     * or direct construction are not counted.
     */
    public static boolean currentIsShowing() {
        if (null != realNameAndPhoneDialogWeakReference) {
            RealNameAndPhoneDialog xd = realNameAndPhoneDialogWeakReference.get();
            if (xd != null) {
                if (xd.isShowing()) {
                    return true;
                }
            }
        }
        return false;
    }


}
