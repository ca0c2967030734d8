/*
 * Shows a modal form that collects a user's name, ID number, phone, area code and SMS code and
 * posts them to a server endpoint to finish real-name registration and phone binding. The static
 * openGameAuthDialog variants and checkRealName first test the cached XDUser, or a JSON user, and
 * build the dialog on the current activity's UI thread only when the name check or the phone is
 * missing. onCreate wires the close and back icons, the input fields, the submit button and a tip
 * popup. Submit validates the fields locally, then gameAuthSubmit posts them and reports the
 * outcome to the OnResultListener. Dialogs opened through openGameAuthDialog are kept in a static
 * weak reference so that setCloseUnable and currentIsShowing can reach the latest one.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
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

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameAuthDialog extends XDDialog {

    private static final String TAG = "GameAuthDialog";

    /**
     * Endpoint for the form; gameAuthSubmit posts every field plus the access token here.
     */
    private static final String URL = "https://api-sdk.xd.com/v2/user/bind_mobile_and_shiming";

    private ImageView closeImageView;
    private ImageView backImageView;
    private Button submitButton;

    /**
     * Receives result codes: 2 means done (submitted, already complete, or closed in a mode that
     * allows it), 5 means cancelled by the close icon, and 6 comes only from checkRealName on
     * errors.
     */
    private OnResultListener onResultListener;
    private BackPressListener backPressListener;

    /**
     * Sent as access_token on submit; the static openers fill it from the cached XDUser.
     */
    private String accessToken = "";

    /**
     * When false, the close icon is made invisible and gets no click listener.
     */
    private boolean showClose = true;

    /**
     * Built on the first tip tap and reused afterwards; onStop dismisses it.
     */
    private PopupWindow popupWindow;

    /**
     * Holds the last dialog opened through openGameAuthDialog; being weak, it does not keep a
     * dismissed dialog alive. Dialogs from checkRealName are never recorded here.
     */
    private static WeakReference<GameAuthDialog> gameAuthDialogWeakReference;

    /**
     * Called when the back icon is tapped, before the dialog dismisses itself; whether one was
     * supplied alone decides if the back icon is shown.
     */
    public interface BackPressListener {
        void onBack();
    }

    /**
     * Returns true only when a user is cached and lacks either the name check (authoriz_state <=
     * 0) or a non-empty phone. For example, state 1 with phone "" gives true, state 1 with a phone
     * gives false, and no cached user also gives false.
     */
    public static boolean canOpenGameAuth() {
        XDUser user = XDUser.getUser();
        if (user != null) {
            if (user.getAuthoriz_state() <=0 || user.getPhone() == null || user.getPhone().length() <= 0) {
                return true;
            }
        }
        Log.d(TAG," openrealNameDialog() return user = " + user);
        return false;
    }

    public static void openGameAuthDialog() {
        // Strict mode 3 makes the close icon report code 5, a cancel.
        openGameAuthDialog(3);
    }

    /**
     * Returns silently when canOpenGameAuth is false, so no result is sent then. Otherwise the
     * dialog's result is passed on to the platform listener: code 2 becomes the success action
     * with an empty text, and any other code becomes the failed action carrying its description.
     */
    public static void openGameAuthDialog(final int strict) {
        if (!canOpenGameAuth()) {
            return;
        }
        // Dialogs must be built and shown on the UI thread; the currently tracked activity serves
        // as both the runner and the dialog's context.
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameAuthDialog realNameDialog = new GameAuthDialog(ActivityManager.getInstance().currentActivity(),
                            XDUser.getUser().getToken(), new OnResultListener() {
                        @Override
                        public void onResult(int code, String desc) {
                            if (code == 2) {
                               XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
                            } else {
                               XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, desc);
                            }
                        }
                    }, strict);
                    GameAuthDialog.setReference(realNameDialog);
                    realNameDialog.show();
                } catch (Exception e) {
                    // Any exception while building or showing is only logged, and the caller
                    // receives no result.
                    e.printStackTrace();
                }
            }
        });
    }

    public static void openGameAuthDialog(OnResultListener onResultListener, int strict) {
        openGameAuthDialog(onResultListener, strict, null);
    }

    public static void openGameAuthDialog(final OnResultListener onResultListener, final int strict, final BackPressListener
            backPressListener) {
        openGameAuthDialog(onResultListener, strict, backPressListener, true);
    }

    public static void openGameAuthDialog(final OnResultListener onResultListener, final int strict, final BackPressListener
            backPressListener, final boolean showClose) {
        // A user with nothing missing gets result 2 at once instead of a dialog, so callers can
        // treat an already complete user as success.
        if (!canOpenGameAuth()) {
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            return;
        }
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameAuthDialog realNameDialog = new GameAuthDialog(ActivityManager.getInstance().currentActivity(),
                            XDUser.getUser().getToken(), onResultListener, strict, backPressListener, showClose);
                    GameAuthDialog.setReference(realNameDialog);
                    realNameDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes the same decision as canOpenGameAuth, but from a JSON user object: a positive
     * authoriz_state together with a non-empty phone gives result 2 immediately, and otherwise the
     * dialog opens on the given context. The listener is called without a null check, so it must
     * be non-null.
     */
    public static void checkRealName(final Context context, final JSONObject user, final OnResultListener onResultListener, final int strict) {
        try {
            // A missing key, or a null phone, counts as not done. A non-integer authoriz_state
            // throws and ends in result 6.
            final boolean hasRealName = user.has("authoriz_state") && user.getInt("authoriz_state") > 0 ? true : false;
            final boolean hasPhone = user.has("phone") && !user.isNull("phone") && user.getString("phone").length() > 0 ? true : false;
            if (hasPhone && hasRealName) {
                onResultListener.onResult(2, "");
            } else {
                // The token comes from the cached XDUser, not from the JSON object passed in.
                final String accessToken = XDUser.getUser().getToken();
                ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new GameAuthDialog(context, accessToken, onResultListener, strict).show();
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

    private EditText nameTextView;
    private EditText idNumberTextView;
    private EditText areaCodeTextView;
    private EditText phoneTextView;
    private EditText authCodeTextView;
    private Button authCodeButton;

    /**
     * Read by the close icon: 1 or 3 give result 5, while 2 and any other value give result 2.
     */
    private int strict = 0;

    public GameAuthDialog(Context context) {
        super(context);
    }

    /**
     * Every other constructor delegates here; it stores the token, listener and mode that the
     * close icon and submit read later, and closes the platform's countdown popup once the dialog
     * is shown.
     */
    public GameAuthDialog(Context context, final String accessToken, final OnResultListener
            onResultListener, final int strict) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.strict = strict;
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                XDPlatform.dismissCountTimePopSimple();
            }
        });
        // not cancelable by back key or outside touch
        this.setCancelable(false);
    }

    public GameAuthDialog(Context context, final String accessToken, final OnResultListener
            onResultListener, final int strict, final BackPressListener backPressListener) {
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
    }

        public GameAuthDialog(Context context, final String accessToken, final OnResultListener
            onResultListener, final int strict, final BackPressListener backPressListener, final boolean showClose) {
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
        this.showClose = showClose;
    }

    /**
     * The header and, in portrait, the logo are looked up before setContentView, so they belong to
     * the layout that super.onCreate sets up. The config calls must follow setContentView because
     * they look up views of the gameauth layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById("header").setVisibility(View.GONE);
        if (getContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            findViewById("logo").setVisibility(View.GONE);
        }
        setContentView(Res.layout(getContext(), "gameauth"));
        configBackAndCloseButton();
        configTextView();
        configSubmitButton();
        configTipButton();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // the tip popup hangs on this dialog's window: it closes with the dialog
        if (null != popupWindow) {
            popupWindow.dismiss();
        }
    }

    private void configBackAndCloseButton() {
        closeImageView = (ImageView) findViewById("close_iv");
        if (showClose) {
            closeImageView.setClickable(true);
            closeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each branch reports its result before dismissing, so the listener runs while
                    // the dialog is still up.
                    if (strict == 2) {
                        if (onResultListener != null)
                            onResultListener.onResult(2, "");
                        GameAuthDialog.this.dismiss();
                    } else if (strict == 1 || strict == 3) {
                        if (onResultListener != null)
                            onResultListener.onResult(5, "REALNAME_CANCEL");
                        GameAuthDialog.this.dismiss();
                    } else {
                        if (onResultListener != null)
                            onResultListener.onResult(2, "");
                        GameAuthDialog.this.dismiss();
                    }

                }
            });
        } else {
            closeImageView.setVisibility(View.INVISIBLE);
        }

        backImageView = (ImageView) findViewById("back_iv");
        // The back icon is usable only when a BackPressListener was supplied.
        resetBackState(null != backPressListener);
    }

    /**
     * A back tap calls the listener and then dismisses, without sending any OnResultListener
     * result.
     */
    private void resetBackState(boolean usable) {
        if (usable) {
            backImageView.setVisibility(View.VISIBLE);
            backImageView.setClickable(true);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != backPressListener) {
                        backPressListener.onBack();
                    }
                    GameAuthDialog.this.dismiss();
                }
            });
        } else {
            backImageView.setVisibility(View.INVISIBLE);
            backImageView.setClickable(false);
        }
    }

    /**
     * Makes the tip icon toggle a text popup anchored below it, hiding the soft keyboard first.
     */
    private void configTipButton() {
        final View tip = findViewById("tip_iv");
        tip.setClickable(true);
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View view = (getWindow() == null ? null : getWindow().getDecorView());
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                // Sizes are in dp; in portrait they change to 226 wide, 60 high and no padding.
                // They are fixed only when the popup is first built, so after a rotation the popup
                // keeps its first size, while the show offset below follows the current
                // orientation.
                int padding = 8;
                int width = 296;
                int paraHeight = 38;

                int orientation = getContext().getResources().getConfiguration().orientation;
                if (null == popupWindow) {
                    //create a new popwindow
                    popupWindow = new PopupWindow();

                    TextView textView = new TextView(getContext());

                    textView.setText("根据国家相关要求，所有网络游戏用户须登记本人有效实名信息。" +
                            "如使用其他身份证件，可联系心动客服协助登记。");

                    // padding and color
                    textView.setPadding(dpToPx(padding), dpToPx(padding), dpToPx(padding), dpToPx(padding));
                    textView.setTextColor(Color.parseColor("#c8c8c8"));
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        width = 226;
                        paraHeight = 60;
                        padding = 0;
                        textView.setPadding(dpToPx(padding), dpToPx(padding), dpToPx(padding), dpToPx(padding));
                        textView.setBackgroundResource(Res.drawable("pop_bg_dark"));
                    } else {
                        textView.setBackgroundResource(Res.drawable("pop_bg_dark_long"));
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);

                    textView.setLineSpacing(dpToPx(1), 1);
                    // click to close pop-window
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });

                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(paraHeight));
                    textView.setLayoutParams(layoutParams);
                    popupWindow.setWidth(dpToPx(width));
                    popupWindow.setHeight(dpToPx(paraHeight));
                    popupWindow.setContentView(textView);
                    popupWindow.setOutsideTouchable(true);
                }

                //if pop-window is showing, close it, otherwise show it
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    // The landscape offsets are converted from dp, while the portrait y offset of
                    // -140 is passed as raw pixels.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        popupWindow.showAsDropDown(tip, dpToPx(20), dpToPx(-30));
                    } else {
                        popupWindow.showAsDropDown(tip, dpToPx(20), -140);
                    }
                }
            }
        });
    }

    /**
     * Prepares the inputs: the area code defaults to +86 and takes at most 4 characters, and the
     * name, ID and phone are prefilled from the cached XDUser and locked when already known. A
     * locked name or ID is also greyed.
     */
    private void configTextView() {
        boolean isBindMobile = true;
        areaCodeTextView = (EditText) findViewById("areacode_tv");
        areaCodeTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        areaCodeTextView.setMaxLines(1);
        areaCodeTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        areaCodeTextView.setText("+86");

        authCodeTextView = (EditText) findViewById("authcode_tv");
        authCodeTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        authCodeTextView.setMaxLines(1);

        authCodeButton = (Button) findViewById("authcode_btn");

        XDUser user = XDUser.getUser();
        // user has  full name
        String name = user.getFullName();
        nameTextView = (EditText) findViewById("name_tv");
        nameTextView.setMaxLines(1);
        if (name != null && name.length() > 0) {
            nameTextView.setText(name);
            nameTextView.setTextColor(Color.parseColor("#999999"));
            nameTextView.setEnabled(false);
        }

        // user has id card number
        String idCardNumber = user.getIdCardNumber();
        idNumberTextView = (EditText) findViewById("id_tv");
        idNumberTextView.setMaxLines(1);
        if (idCardNumber != null && idCardNumber.length() > 0) {
            idNumberTextView.setText(idCardNumber);
            idNumberTextView.setEnabled(false);
            idNumberTextView.setTextColor(Color.parseColor("#999999"));
        }

        // user has phone number
        String existPhone = user.getPhone();
        boolean hasPhone = false;
        if (existPhone != null && existPhone.length() > 0) {
            hasPhone = true;
        }

        // set phone number
        phoneTextView = (EditText) findViewById("phone_tv");
        phoneTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneTextView.setMaxLines(1);
        if (hasPhone) {
            phoneTextView.setText(existPhone);
            phoneTextView.setEnabled(false);
        }
        // The helper gets the code button, area code field and phone field, is set for phone
        // binding with the user's token, and is given the type "shiming".
        VerificationHelper verificationHelper = new VerificationHelper(authCodeButton, areaCodeTextView, phoneTextView);

        verificationHelper.setIsBindMobile(isBindMobile, XDUser.getUser().getToken());
        verificationHelper.defaultType = "shiming";

        // set default
        if (hasPhone) {
            verificationHelper.defaultAreaCode = "";
            verificationHelper.defaultPhoneNumber = "";
        }
    }

    /**
     * Runs local checks before posting; each failing check shows a toast and stops. The name needs
     * at least 2 characters and the ID 15 or 18. For area code 86, after trimming and dropping
     * "+", the phone needs 11 or 13 characters. The SMS code must be non-empty. Other area codes
     * skip the phone length check, so "+1" with a 3-digit phone passes.
     */
    private void configSubmitButton() {
        submitButton = (Button) findViewById("submit_btn");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameTextView.getText().toString();
                String id = idNumberTextView.getText().toString();
                if (name.length() < 2 || (id.length() != 18 && id.length() != 15)) {
                    Toast.makeText(getContext(), "请输入有效身份信息", Toast.LENGTH_SHORT).show();
                    return;
                }

                String phone = phoneTextView.getText().toString();
                String authCode = authCodeTextView.getText().toString();

                String areaCode = areaCodeTextView.getText().toString().trim().replace("+", "");
                if (areaCode.equals("86")) {
                    if (phone.length() != 11 && phone.length() != 13) {
                        Toast.makeText(getContext(), "请输入有效手机号信息", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (authCode.length() == 0) {
                    Toast.makeText(getContext(), "请输入有效手机验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                gameAuthSubmit();
            }
        });
    }

    private void refreshUserInfo() {
        // refresh the user info after the real name submit
        new XDLoginService().getUserInfo(null, null);
    }

    /**
     * Shows a progress bar that every response handler below dismisses. Unlike the submit check,
     * the area code is not trimmed here, only stripped of "+", so " +86" is sent as " 86".
     */
    private void gameAuthSubmit() {
        XDPlatform.showProgressBar(getContext());
        String name = nameTextView.getText().toString();
        String id = idNumberTextView.getText().toString();
        final String phone = phoneTextView.getText().toString();
        RequestParams requestParams = new RequestParams();
        requestParams.put("realname", name);
        requestParams.put("realid", id);
        requestParams.put("mobile", phone);
        requestParams.put("area_code", areaCodeTextView.getText().toString().replace("+", ""));
        requestParams.put("access_token", accessToken);
        requestParams.put("code",authCodeTextView.getText().toString());
        XDHTTPService.post(URL, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(final JSONArray response) {
                super.onSuccess(response);
                // On success the cached authoriz_state is set to 1 and the submitted phone is
                // stored before the listener hears code 2.
                XDUser.setAuthoriz_state(1);
                XDUser.setPhone(phone);
                XDPlatform.dismissProgressBar();
                if (null != onResultListener) {
                    onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
                }

                // no need for response data
                refreshUserInfo();

                GameAuthDialog.this.dismiss();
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
                refreshUserInfo();

                // userInfo holds mobile, fullName and idCardNumber
                if ( response.has("userInfo")) {
                    try {
                        JSONObject userInfo = response.getJSONObject("userInfo");
                        XDUser.setPhone(userInfo.getString("mobile"));
                        XDUser.setFullName(userInfo.getString("fullName"));
                        XDUser.setIdCartNumber(userInfo.getString("idCardNumber"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                XDPlatform.dismissProgressBar();
                if (null != onResultListener) {
                    onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
                }
                GameAuthDialog.this.dismiss();
            }

            // An array body has no error_description: the generic message, as below.
            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                onFailure(e, (JSONObject) null);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
                XDPlatform.dismissProgressBar();
                String error = "信息有误";
                try {
                    error = errorResponse.getString("error_description");
                } catch (Exception er) {
                    er.printStackTrace();
                }
                XDView.alert(getContext(), error);
            }
        });

    }

    /**
     * Clearing the old reference does not close that dialog; it only hides it from setCloseUnable
     * and currentIsShowing.
     */
    private static void setReference(GameAuthDialog dialog) {
        if (null != gameAuthDialogWeakReference) {
            gameAuthDialogWeakReference.clear();
        }
        gameAuthDialogWeakReference = new WeakReference<>(dialog);
    }

    /**
     * Acts only while the tracked dialog is showing and both icons exist, that is, after onCreate.
     * It hides them and turns off their clicks, and since it changes views it must run on the UI
     * thread.
     */
    public static void setCloseUnable() {
        if (null != gameAuthDialogWeakReference) {
            GameAuthDialog realNameDialog = gameAuthDialogWeakReference.get();
            if (realNameDialog != null && realNameDialog.isShowing()) {
                if (null != realNameDialog.backImageView && null != realNameDialog.closeImageView) {
                    realNameDialog.backImageView.setVisibility(View.INVISIBLE);
                    realNameDialog.closeImageView.setVisibility(View.INVISIBLE);

                    realNameDialog.closeImageView.setClickable(false);
                    realNameDialog.backImageView.setClickable(false);
                }
            }
        }
    }

    /**
     * True only while the last dialog opened through openGameAuthDialog is still referenced and
     * showing.
     */
    public static boolean currentIsShowing() {
        if (null != gameAuthDialogWeakReference) {
            GameAuthDialog realNameDialog = gameAuthDialogWeakReference.get();
            if (realNameDialog != null && realNameDialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts dp to pixels using the screen density and truncates the result; for example, 8 dp
     * at density 2.0 gives 16 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
}
