/*
 * Shows a real-name verification form, checks that both fields are filled, sends them through
 * RealNameHelper.fetch and reports the outcome to an OnResultListener as an integer code plus a
 * string. The static checkRealName methods read the user's JSON and then let the user through,
 * prompt, or open the form. openRealName opens the form for the current user and forwards its
 * results to the platform listener. The strict value, set at construction, picks the texts and
 * button labels and decides whether closing asks for confirmation.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameDialog extends XDDialog {
	private static final String TAG = RealNameDialog.class.getSimpleName();
	
	private String accessToken = "";
	private OnResultListener onResultListener;
	private boolean isTmp = false;
	private boolean isRegistering = false;
	/**
	 * Values 1 and 3 treat verification as required in the texts and the cancel code. Value 2 lets
	 * the close button dismiss without asking. Any other value asks before closing, but reports a
	 * plain skip.
	 */
	private int strict = 0;
	
	public RealNameDialog(Context context, String accessToken, boolean isTmp, boolean isRegistering, OnResultListener onResultListener, int strict) {
		super(context);
		this.accessToken = accessToken;
		this.onResultListener = onResultListener;
		this.isTmp = isTmp;
		this.isRegistering = isRegistering;
		this.strict = strict;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(Res.layout(getContext(), "xdsdk__page_real_name_content"));
		
		// INVISIBLE rather than GONE keeps the back button's slot in the layout, so the header
		// does not shift.
		findViewById("back").setVisibility(View.INVISIBLE);
		
        final TextView name = (TextView) findViewById("name");
        final TextView idNumber = (TextView) findViewById("id_number");
        Button submit = (Button) findViewById("submit");
        
        //监听键盘的“完成”事件
        idNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard "done" action submits the same way as the button; a hardware Enter,
				// which comes here on key down and again on key up, submits on key down. It
				// returns true so the editor does not run its own default action.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					onSubmit(accessToken, isTmp);
				}
			    return true;
			}
		});
        
        
        // Only the title depends on isRegistering; the rest of the form is the same for both
        // cases.
        if (isRegistering) {
        	((TextView) findViewById("title")).setText("注册成功");
        } else {
        	((TextView) findViewById("title")).setText("安全实名认证");
        }
        
        
        ((TextView) findViewById("content")).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        
        // Strict modes 1 and 3 add a leading line saying the account is not yet verified.
        if (strict == 1 || strict == 3) {
        	((TextView) findViewById("content")).setText("你的账号尚未通过实名认证\n根据文化部《网络游戏管理暂行办法》的相关要求，游戏用户需使用有效身份证件进行实名认证。海外用户请联系【心动客服】进行人工认证。");
        } else {
        	((TextView) findViewById("content")).setText("根据文化部《网络游戏管理暂行办法》的相关要求，游戏用户需使用有效身份证件进行实名认证。海外用户请联系【心动客服】进行人工认证。");
        }
        
        // The cast assumes the form's parent is a FrameLayout. The params must be set back for the
        // 10dp upward shift to take effect.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) findViewById("form_content").getLayoutParams();
        layoutParams.topMargin = DensityUtil.dp2px(getContext(), -10);
        findViewById("form_content").setLayoutParams(layoutParams);
        
        submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit(accessToken, isTmp);
			}
		});
        
        //关闭按钮
        findViewById("close").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // In mode 2, closing skips the confirmation and reports code 2 with empty data,
                // the same as a skip.
                if(strict == 2){
                    if (onResultListener != null) {
                        onResultListener.onResult(2, "");
                    }

                    dismiss();
                    return;
                }

        		// Only mode 1 warns that the user cannot play. Modes 0, 2 and 3 share the softer
        		// text, but mode 2 never reaches here.
        		final String message = (strict == 1) ? "未经实名认证的用户将无法正常游戏，确认离开吗?" : "未进行实名认证可能会影响部分游戏功能的体验。";
        		
        		// The first listener reports and closes the form; the second does nothing, so the
        		// user stays on the form. For example, strict 3 gets the labels "回到游戏" and "去认证".
        		XDView.alert(message, "", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if (onResultListener != null) {
							// Required modes report code 5 with "REALNAME_CANCEL", so a caller can
							// tell cancelling apart from the code 2 of an optional skip.
							if (strict == 1 || strict == 3) {
								onResultListener.onResult(5, "REALNAME_CANCEL");
							} else {
								onResultListener.onResult(2, "");
							}
						}
						
						dismiss();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				}, strict == 1 ? "离开" : (strict == 3 ? "回到游戏" : "进入游戏"), strict == 1 ? "继续认证" : "去认证");
			}
		});
	}
	
	//提交认证
	private void onSubmit(final String accessToken, final boolean isTmp) {
        // The views are looked up again, so this works the same whether called from the button or
        // from the keyboard action.
        TextView name = (TextView) findViewById("name");
        TextView idNumber = (TextView) findViewById("id_number");
		String nameText = name.getText().toString();
		String idText = idNumber.getText().toString();
		// The name is checked first, so with both fields empty only the name alert shows. Nothing
		// is sent until both are non-empty.
		if (TextUtils.isEmpty(nameText)) {
			XDView.alert(getContext(), "请填写真实姓名");
		} else if (TextUtils.isEmpty(idText)) {
			XDView.alert(getContext(), "请填写真实有效证件信息");
		} else {	
			// The progress bar stays up until one of the callbacks below dismisses it.
			XDPlatform.showProgressBar(getContext());
			
			//提交实名认证
			RealNameHelper.fetch(nameText, idText, accessToken, isTmp, new Callback() {
				@Override
				public void onSuccess(Object... args) {
					Log.i(TAG, XDPlatform.buildMessage(""));
                    // The success code is 2, the same as a skip. Callers tell them apart by the
                    // data string "REALNAME_SUBMIT_SUCCESS" versus "".
                    onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
					XDPlatform.dismissProgressBar();
					dismiss();
				}
				
				@Override
				public void onFailure(Object... args) {
					Log.e(TAG, XDPlatform.buildMessage("认证失败"));
					XDPlatform.dismissProgressBar();
					
					String error = "认证失败";
					// RealNameHelper passes its message as the first argument; anything else falls
					// back to the default text. The form stays open so the user can retry.
					if (args != null && args.length > 0 && args[0] instanceof String) {
						error = (String)args[0];
					}
					
					XDView.alert(getContext(), error);
				}
			});
		}
		
	}
	
	/**
	 * 验证实名认证
	 * 
	 * @param context
	 */
	public static void checkRealName(Context context, JSONObject user, OnResultListener onResultListener, int strict) {
		// Delegates with isTmp and isRegistering both false.
		checkRealName(context, user, false, false, onResultListener, strict);
	}
	
	/**
	 * 验证实名认证
	 * 
	 * @param context
	 */
	public static void checkRealName(Context context, JSONObject user, boolean isRegistering, OnResultListener onResultListener, int strict) {
		// Delegates with isTmp false.
		checkRealName(context, user, false, isRegistering,onResultListener, strict);
	}
	
	/**
	 * 验证实名认证
	 * 
	 * @param context
	 */
	public static void checkRealName(Context context, JSONObject user, boolean isTmp, boolean isRegistering, final OnResultListener onResultListener, final int strict) {
		try {	
			// A missing authoriz_state, or any value other than "0", counts as verified and
			// reports code 2 at once.
			if (user.has("authoriz_state") && user.getString("authoriz_state").equals("0")) {//代表未实名认证
				String token = "";
				// A token in the JSON takes precedence over the stored user's token.
				if (user.has("access_token")) {
					token = user.getString("access_token");
				} else {
					token = XDUser.getUser().getToken();
				}
				
				final String accessToken = token;
				
				// The dialog work is posted to the current activity's UI thread, so this method
				// returns before any dialog appears.
				ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							
							//strict 为 1 或 3 时直接打开认证窗口；其他情况允许不认证，直接进入游戏
							if (strict == 1 || strict == 3) {
								new RealNameDialog(context, accessToken, isTmp, isRegistering, onResultListener, strict).show();
							} else {
								// For optional modes the user first sees a prompt: "进入游戏" reports
								// code 2, and "去认证" opens the form.
								XDView.alert("你的账号尚未通过实名认证，可能会影响部分游戏功能的体验。", "", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (onResultListener != null) {
											onResultListener.onResult(2, "");
										}
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new RealNameDialog(context, accessToken, isTmp, isRegistering, onResultListener, strict).show();
									}
								}, "进入游戏", "去认证");
							}
						} catch (Exception e) {
							e.printStackTrace();
							onResultListener.onResult(6, "Real name verify failed.");
						}
					}
				});
			} else {
				onResultListener.onResult(2, "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON read error reports code 6 without showing anything.
			onResultListener.onResult(6, "Real name verify failed.");
		}
	}

	/**
	 * 打开实名认证窗口。（防沉迷未实名认证的用户，可打开实名认证窗口进行实名认证。）
	 */
	public static void openRealName() {
		ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Uses strict 3, so the form is required in wording but closing still asks. A
					// guest user's token is sent with is_tmp set.
					RealNameDialog dialog = new RealNameDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), XDUser.getUser().isGuester(), false, new OnResultListener() {
						@Override
						public void onResult(int code, String data) {
							// Only code 2, which here means a submit success, maps to the success
							// action. The cancel code 5 forwards its "REALNAME_CANCEL" data with
							// the failed action.
							if (code == 2) {
								//实名认证提交返回
								XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
							} else {
								//关闭
								XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, data);
							}
						}
					}, 3);
				
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
