/*
 * Builds the account dialogs for the SDK on top of XDViewCore: login, two-step verification,
 * account binding, registration, the user center, and the launchers for third-party sign-in. Each
 * show method swaps the dialog content through setView, looks up widgets with Res.id names, and
 * wires listeners that navigate to other show methods or open web pages. It then calls
 * setUpCloseButton and show last. State shared between screens lives in static XDPlatform flags
 * (isBinding, isIn3rdActivity, isNeedCallback) and in the static mHints click buffer. Results
 * reach the game through XDCore's result listener or XDPlatform.getLis().
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class XDView extends XDViewCore{
	public final static String TAG = XDView.class.getSimpleName();
	public XDView(Context context) {
		super(context);
	}
	/**
	 * Passes the orientation choice to XDViewCore; the user center later reads the resulting
	 * isLandscape to choose margins.
	 */
	public XDView(Context context, Boolean landscape) {
		super(context, landscape);
	}
	/**
	 * Shows the verification-code step for an account. Username and password are kept only so that
	 * the back button can return to a prefilled login page.
	 */
	public void showTwoAuth(String uid, String phoneNumber, final String username, final String password){
		// Games flagged by SpecialGameUtil get a different layout, so both layouts must provide
		// the same widget ids looked up below.
		if(SpecialGameUtil.isTapTapGame()){
			setView(Res.layout("dialog_auth_confirm"));
		}else{
			setView(Res.layout("xdsdk__twoauth"));
		}
		final TextView phone = (TextView) findViewById(Res.id("phone_number"));
		final EditText code = (EditText) findViewById(Res.id("code"));
		final TextView action = (TextView) findViewById(Res.id("action"));
		final Button submit = (Button) findViewById(Res.id("submit"));
		// The helper is bound to the action view and the uid; the instance is not kept, so any
		// state it needs must live in its listeners on that view.
		new VerificationHelper(action,uid); // 初始化验证码
		phone.setText(phoneNumber);
		// The keyboard action and the submit button both end in submitTwoAuth with the same field.
		// The listener returns true, which consumes every editor action.
		code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitTwoAuth(code);
		        return true;
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitTwoAuth(code);
			}
		});
		findViewById(Res.id("back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back rebuilds the login page with a POP animation and refills the credentials
				// that led here.
				showLogin(AnimationEnum.POP, username, password);
			}
		});
		findViewById(Res.id("close")).setTag("Login");
		setUpCloseButton();
		// Only this screen guards show(); a failure is logged and the dialog stays hidden rather
		// than crashing the caller.
		try {
			show();
		} catch (Exception e) {
			Log.e(TAG, "Popup two auth error");
		}
	}
	@Override
	public void showLogin() {
		showLogin(AnimationEnum.PUSH);
	}
	@Override
	public void showLogin(AnimationEnum anim) {
		showLogin(anim, null, null);
	}
	@SuppressWarnings("unused")
	public void showLogin(AnimationEnum anim, String usernameValue, String passwordValue) {
		setView(Res.layout("login"), anim);

		Button forgetPassword = (Button) findViewById(Res.id("forget_password"));
		Button switcher = (Button) findViewById(Res.id("switchToRegister"));
		ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setVisibility(View.VISIBLE);
		Button login = (Button) findViewById(Res.id("loginButton"));
		ImageView logo = (ImageView) findViewById(Res.id("xd_logo"));
		ImageButton qq = (ImageButton) findViewById(Res.id("qqLogin"));
		ImageButton vc = (ImageButton) findViewById(Res.id("verycdLogin"));
		ImageButton vc2 = (ImageButton) findViewById(Res.id("verycd"));
		ImageButton apple = (ImageButton) findViewById(Res.id("appleLogin"));
		ImageButton wx = (ImageButton) findViewById(Res.id("weixinLogin"));
		ImageButton guest = (ImageButton) findViewById(Res.id("youke"));
		EditText username = (EditText) findViewById(Res.id("username"));
		EditText password = (EditText) findViewById(Res.id("password"));
		CheckBox legal = (CheckBox) findViewById(Res.id("legal_check"));
		username.setText(usernameValue);
		password.setText(passwordValue);

		LinearLayout leagalLinearLayout = (LinearLayout) findViewById(Res.id("legal_ll"));
		LinearLayout guestLoginLinearLayout = (LinearLayout) findViewById(Res.id("guest_loging_ll"));
		LinearLayout otherLoginTypeLinearLayout = (LinearLayout) findViewById(Res.id("other_login_type_ll"));
		View hintButton = findViewById(Res.id("hint_button"));

		// The VC entry has two buttons, one per row, and both follow the same flag.
		if(!XDPlatform.getInstance().isHideVC()) {
			vc.setVisibility(View.VISIBLE);
			vc2.setVisibility(View.VISIBLE);
		} else {
			vc.setVisibility(View.GONE);
			vc2.setVisibility(View.GONE);
		}

		// WeChat is hidden either by platform flag or by an empty app id, so a game without a
		// WeChat id never shows the button.
		if((XDPlatform.getInstance().isHideWX()) || (XDCore.getWXAppId().equals(""))) {
			wx.setVisibility(View.GONE);
		}

		if((XDPlatform.getInstance().isHideQQ())) {
			qq.setVisibility(View.GONE);
		}

		// Apple needs a non-empty client id as well as the flag being off; a null id counts the
		// same as an empty one.
		if(XDPlatform.getInstance().isHideApple() || XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
			apple.setVisibility(View.GONE);
		}

		// This repeats the three hide tests above. It is true only when WeChat, QQ and Apple are
		// all hidden, so the alternative-login row would be empty. In that case the row and guest
		// button go away and the legal row stays visible.
		if(((XDPlatform.getInstance().isHideWX()) || (XDCore.getWXAppId().equals(""))) && ((XDPlatform.getInstance().isHideQQ()))  && (XDPlatform.getInstance().isHideApple() || XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0)) {
			if(XDPlatform.getInstance().isHideGuester()) {
				// The back button, which leads to the platform login, is made invisible only when
				// guest login is hidden too; INVISIBLE keeps its space in the layout.
				backButton.setVisibility(View.INVISIBLE);
			}
			otherLoginTypeLinearLayout.setVisibility(View.GONE);
			guest.setVisibility(View.GONE);
			if (XDPlatform.getLandscape()){
				LinearLayout loginTableLinearLayout = (LinearLayout) findViewById(Res.id("login_table_ll"));
				LinearLayout.LayoutParams loginTableLinearLayoutLayoutParams = (LinearLayout.LayoutParams) loginTableLinearLayout.getLayoutParams();
				// setMargins takes pixels, so the 28 left and right margins are raw pixels, not
				// dp.
				loginTableLinearLayoutLayoutParams.setMargins(28, 0, 28, 0);
			} else {
				logo.setVisibility(View.VISIBLE);
			}
		} else {
			// When any third-party entry is visible, the legal and guest-login rows are removed.
			// The checkbox is still tested on each click, so its state then comes from the
			// layout's default.
			leagalLinearLayout.setVisibility(View.GONE);
			guestLoginLinearLayout.setVisibility(View.GONE);
		}

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A single listener serves all buttons and dispatches on the clicked view id.
				// Nothing runs until the privacy checkbox is ticked; otherwise an alert with only
				// a return button is shown.
				if(!legal.isChecked()) {
					alert(v.getContext(), "进入游戏前，请先阅读并同意《平台用户隐私权声明》。", "操作提示",
                            null,
							null, "返回", null);
				} else {
					final int id = v.getId();
					if (id == Res.id("switchToRegister")) {
						// false tells the register page it was not opened from the bind flow,
						// which controls its back button.
						showRegister(false);
					} else if (id == Res.id("forget_password")) {
						openWebView("https://www.vendor.example/security/forget_pass/");
					} else if (id == Res.id("loginButton")) {
						submitLogin(username, password);
					} else if (id == Res.id("qqLogin")) {
						// When XDCore reports isEmulatorPay, QQ and WeChat sign-in are delegated
						// to XDPlatform instead of this view's own flows.
						if(XDCore.isEmulatorPay()) {
							XDPlatform.getInstance().openLoginViewAndQQ();
						} else {
							showQQLogin(false);
						}
					} else if (id == Res.id("appleLogin")) {
						showAppleLogin();
					} else if (id == Res.id("verycdLogin") || id == Res.id("verycd")) {
						showVCLogin(false);
					} else if (id == Res.id("weixinLogin")) {
						if(XDCore.isEmulatorPay()) {
							XDPlatform.getInstance().openWechatQRCode();
						} else {
							showWXLogin(XDView.this.context_);
						}
					} else if (id == Res.id("back")) {
						// Order matters: this dialog is dismissed before the platform login opens
						// with the saved listener. The container activity is finished last.
						dismiss();
						XDPlatform.getInstance().openLogin(XDPlatform.getLis());
						XDView.this.finishContainerActivity();
					} else if (id == Res.id("youke")) {
						checkGuester();
					} else if (id == Res.id("hint_button")) {
						onClickHintView();
					}
				}
			}
		};

		// Both branches submit; the return value only differs. Returning false for an Enter key
		// event lets the default key handling continue, while any other editor action is consumed.
		TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() { // 处理输入完成后的按钮
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					submitLogin(username, password);
					return false;
				} else {
					submitLogin(username, password);
					return true;
				}
			}
		};

		// 登录界面显示协议
		findViewById(Res.id("legal_info")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openWebView("https://www.vendor.example/privacy");
			}
		});

		// Username and password share the listener, so a keyboard action in either field submits
		// both.
		username.setOnEditorActionListener(action);
		password.setOnEditorActionListener(action);

		switcher.setOnClickListener(listener);
		login.setOnClickListener(listener);
		qq.setOnClickListener(listener);
		apple.setOnClickListener(listener);
		vc.setOnClickListener(listener);
		vc2.setOnClickListener(listener);
		wx.setOnClickListener(listener);
		backButton.setOnClickListener(listener);
		forgetPassword.setOnClickListener(listener);//设置忘记密码按钮事件
		guest.setOnClickListener(listener);
		hintButton.setOnClickListener(listener);

		setUpCloseButton();
		// show comes after all listeners are attached, so the page never appears without its
		// handlers.
		show();
	}

	@SuppressWarnings("unused")
	@Override
	public void showBind(boolean showBack) {
		if(XDPlatform.getInstance().isUseTapTap()){
			showBindWithTapTap(AnimationEnum.PUSH, showBack);
		}else{
			showBind(AnimationEnum.PUSH, showBack);
		}
	}
	@SuppressWarnings("unused")
	@Override
	public void showBind(AnimationEnum anim, boolean showBack) {
		// Sets the static binding flag before the view is built. Only the back button below clears
		// it, so other exits leave it true.
		XDPlatform.isBinding = true;
		// Binding reuses the login layout; the login button is relabelled as an account upgrade
		// and the guest row is removed.
		setView(Res.layout("login"), anim);

		Button forgetPassword = (Button) findViewById(Res.id("forget_password"));
		Button switcher = (Button) findViewById(Res.id("switchToRegister"));
		ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		if(showBack) {
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.INVISIBLE);
		}
		Button login = (Button) findViewById(Res.id("loginButton"));
		login.setText("账号升级");
		ImageButton qq = (ImageButton) findViewById(Res.id("qqLogin"));
		ImageButton vc = (ImageButton) findViewById(Res.id("verycdLogin"));
		ImageButton wx = (ImageButton) findViewById(Res.id("weixinLogin"));
		ImageButton apple = (ImageButton) findViewById(Res.id("appleLogin"));
		EditText username = (EditText) findViewById(Res.id("username"));
		EditText password = (EditText) findViewById(Res.id("password"));
		LinearLayout leagalLinearLayout = (LinearLayout) findViewById(Res.id("legal_ll"));
		LinearLayout loginHelpLinearLayout = (LinearLayout) findViewById(Res.id("legal_ll"));
		LinearLayout guestLoginLinearLayout = (LinearLayout) findViewById(Res.id("guest_loging_ll"));
		LinearLayout otherLoginTypeLinearLayout = (LinearLayout) findViewById(Res.id("other_login_type_ll"));
		if(XDPlatform.getInstance().isHideVC()) {
			vc.setVisibility(View.GONE);
		}
		if ((XDPlatform.getInstance().isHideWX()) || (XDCore.getWXAppId().equals(""))) {
			wx.setVisibility(View.GONE);
		}

		if((XDPlatform.getInstance().isHideQQ())) {
			qq.setVisibility(View.GONE);
		}

		if(XDPlatform.getInstance().isHideApple() || XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
			apple.setVisibility(View.GONE);
		}

		otherLoginTypeLinearLayout.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the legal row's space so the layout does not shift, unlike the GONE used
		// for the guest row.
		leagalLinearLayout.setVisibility(View.INVISIBLE);
		guestLoginLinearLayout.setVisibility(View.GONE);

		// Unlike the login page, no checkbox gate applies here. The register and QQ paths get true
		// so they know they came from binding.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id = v.getId();
				if (id == Res.id("switchToRegister")) {
					showRegister(true);
				} else if (id == Res.id("forget_password")){
					openWebView("https://www.vendor.example/security/forget_pass/");
				} else if (id == Res.id("loginButton")) {
					submitLogin(username, password);
				} else if (id == Res.id("qqLogin")) {
					showQQLogin(true);
				} else if (id == Res.id("appleLogin")) {
					showAppleLogin();
				} else if (id == Res.id("verycdLogin")) {
					showVCLogin(true);
				} else if (id == Res.id("weixinLogin")) {
					showWXLogin(v.getContext());
				} else if (id == Res.id("back")) {
					// Leaving bind mode clears the flag before returning to the user center.
					XDPlatform.isBinding = false;
					showUserCenter();
				}
			}
		};

		TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					submitLogin(username, password);
					return false;
				} else {
					submitLogin(username, password);
					return true;
				}
			}
		};
		username.setOnEditorActionListener(action);
		password.setOnEditorActionListener(action);

		// All buttons share one proxy that wraps the listener; the raw listener is never attached
		// directly.
		XDClickProxy clickProxy = new XDClickProxy(listener);

		switcher.setOnClickListener(clickProxy);
		login.setOnClickListener(clickProxy);
		qq.setOnClickListener(clickProxy);
		apple.setOnClickListener(clickProxy);
		vc.setOnClickListener(clickProxy);
		wx.setOnClickListener(clickProxy);
		backButton.setOnClickListener(clickProxy);
		forgetPassword.setOnClickListener(clickProxy);//设置忘记密码按钮事件

		setUpCloseButton();
		show();
	}
	/**
	 * Builds the bind page as a grid of login entries. LoginEntriesUtils turns the platform flags
	 * and the configured entry order into an ordered Entry array. Up to four buttons are filled,
	 * and each is tagged with its Entry for the click handler.
	 */
	public void showBindWithTapTap(AnimationEnum anim, boolean showBack){
		XDPlatform.isBinding = true;
		setView(Res.layout("xdsdk_bind_without_xd"), anim);
		int[] normalButtonIDs = new int[]{
				Res.id("bind_entry_first"),
				Res.id("bind_entry_second"),
				Res.id("bind_entry_third"),
				Res.id("bind_entry_forth"),
		};
		int centerButtonID = Res.id("bind_entry_center");
		LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
		// This flag is inverted: TapTap is hidden when the platform does not use it, while the
		// other hide flags pass straight through.
		config.hideTapTap = !XDPlatform.getInstance().isUseTapTap();
		config.hideWX = XDPlatform.getInstance().isHideWX();
		config.hideQQ = XDPlatform.getInstance().isHideQQ();
		config.hideApple = XDPlatform.getInstance().isHideApple();
		config.hideGuester = XDPlatform.getInstance().isHideGuester();
		config.loginEntriesSequence = XDPlatform.getInstance().getLoginEntries();
		// Guest login is always excluded from binding, because a guest is the account being
		// upgraded.
		config.withoutEntries = new String[]{"GUEST_LOGIN"};
		// A missing Apple client id forces Apple hidden even if the platform flag allows it.
		if(XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
			config.hideApple = true;
		}
		Entry[] entries = LoginEntriesUtils.resolveLoginEntriesSequence(config);
		ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		if(showBack) {
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.INVISIBLE);
		}
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id = v.getId();
				// Back is matched by id and clears the binding flag. Entry buttons are matched by
				// their tag, so a view needs an Entry tag to reach the switch.
				if (id == Res.id("back")) {
					XDPlatform.isBinding = false;
					showUserCenter();
				}
				if(v.getTag()!=null && v.getTag() instanceof Entry){
					Entry entry = (Entry)v.getTag();
					switch (entry) {
						case WECHAT:
							showWXLogin(v.getContext());
							break;
						case QQ:
							showQQLogin(true);
							break;
						case TAPTAP:
							showTapTapLogin((Activity)v.getContext());
							break;
						// The XINDONG entry falls through to the classic username/password bind
						// form, with a back button.
						case XINDONG:
							showBind(AnimationEnum.PUSH, true);
							break;
						case APPLE:
							showAppleLogin();
							break;
						default:
							break;
					}
				}
			}
		};

		XDClickProxy clickProxy = new XDClickProxy(listener);
		if(entries != null){
			// The loop fills at most as many buttons as there are ids (four). Extra entries are
			// dropped, and buttons without an entry keep their layout visibility.
			for (int i = 0; i < Math.min(entries.length,normalButtonIDs.length); i++) {
				ImageButton ib = (ImageButton) findViewById(normalButtonIDs[i]);
				// With exactly one entry, the center button is used instead of the first slot, so
				// a single option is centered.
				if(entries.length == 1){
					ib = (ImageButton) findViewById(centerButtonID);
				}
				switch (entries[i]) {
					case WECHAT:
						// The first two slots use the large center icons and later slots the
						// bottom-row icons. For example, entries [TAPTAP, WECHAT, QQ] give center
						// icons at i=0 and 1 and a bottom icon at i=2. Apple's bottom icon reuses
						// login_apple.
						ib.setImageResource(Res.drawable(i<2 ? "xdsdk_login_center_wechat":"xdsdk_login_bottom_wechat"));
						ib.setTag(Entry.WECHAT);
						break;
					case QQ:
						ib.setImageResource(Res.drawable(i<2 ? "xdsdk_login_center_qq":"xdsdk_login_bottom_qq"));
						ib.setTag(Entry.QQ);
						break;
					case TAPTAP:
						ib.setImageResource(Res.drawable(i<2 ? "xdsdk_login_center_taptap":"xdsdk_login_bottom_taptap"));
						ib.setTag(Entry.TAPTAP);
						break;
					case XINDONG:
						ib.setImageResource(Res.drawable(i<2 ? "xdsdk_login_center_xindong":"xdsdk_login_bottom_xindong"));
						ib.setTag(Entry.XINDONG);
						break;
					case APPLE:
						ib.setImageResource(Res.drawable(i<2 ? "xdsdk_login_center_apple":"login_apple"));
						ib.setTag(Entry.APPLE);
						break;
					case GUEST:
						ib.setImageResource(Res.drawable(i<2 ? "xdsdk_login_center_guest":"xdsdk_login_bottom_guest"));
						ib.setTag(Entry.GUEST);
						break;
					default:
						break;
				}
				// Only filled buttons are made visible and get the click proxy.
				ib.setVisibility(View.VISIBLE);
				ib.setOnClickListener(clickProxy);
			}
		}
		backButton.setOnClickListener(clickProxy);

		setUpCloseButton();
		show();
	}
	@SuppressWarnings("unused")
	@Override
	public void showRegister(Boolean isFromBindView) {
		setView(Res.layout("xdsdk__page_register"), AnimationEnum.PUSH);

		final EditText username = (EditText) findViewById(Res.id("username"));
		final EditText password = (EditText) findViewById(Res.id("password"));
		final EditText countryCode = (EditText) findViewById(Res.id("country_code"));
		final EditText phoneNumber = (EditText) findViewById(Res.id("phone_number"));
		final EditText code = (EditText) findViewById(Res.id("code"));
		final TextView plus = (TextView) findViewById(Res.id("plus"));
		final TextView action = (TextView) findViewById(Res.id("action"));
		countryCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows a "+" before the country code only while the field has text; an empty
				// field clears it.
				plus.setText(s.length() > 0 ? "+" : null);
			}
		});
		VerificationHelper helper = new VerificationHelper(action, countryCode, phoneNumber);
		// The helper is given a count of 999 and a fallback that switches to the username/password
		// register page. The fallback carries over whatever the user has typed.
		helper.setMaxRetryCount(999, new Runnable() {
			@Override
			public void run() {
				showRegister_(isFromBindView, username.getText().toString(), password.getText().toString());
			}
		});
		findViewById(Res.id("submit")).setOnClickListener(new View.OnClickListener() {
			// The checkbox is looked up once, when the anonymous listener is created, and reused
			// on every click.
			private CheckBox legal = (CheckBox) findViewById(Res.id("legal_check"));
			@Override
			public void onClick(View view) {
				if(!legal.isChecked()) {
					alert(view.getContext(), "请详细阅读并同意《用户协议及隐私政策》", "操作提示",
                            null,
							null, "返回", null);
				} else {
					submitRegister(username, password, countryCode, phoneNumber, code);
				}
			}
		});
		// 注册界面显示协议
		findViewById(Res.id("legal_info1")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openWebView("https://www.vendor.example/agreement/");
			}
		});

        findViewById(Res.id("legal_info2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebView("https://www.vendor.example/privacy#privacy");
            }
        });
		findViewById(Res.id("close")).setTag("Register");
		// The back button's behaviour depends on whether registration came from the bind flow.
		setUpBackButton(isFromBindView);

		setUpCloseButton();
		show();
	}

	/**
	 * Shows the older username/password registration form, prefilled from the phone page. A null
	 * animation is passed to setView.
	 */
	private void showRegister_(Boolean isFromBindView, CharSequence un, CharSequence pw) {
		setView(Res.layout("register"), null);
		final EditText username = (EditText) findViewById(Res.id("reg_username"));
		final EditText password = (EditText) findViewById(Res.id("reg_password"));
		final EditText confirm = (EditText) findViewById(Res.id("reg_confirm"));
		username.setText(un);
		password.setText(pw);
		Button securityButton = (Button) findViewById(Res.id("securityState"));// 设置点击"注册按钮需要担心隐私泄露？一般不会"跳转的View

		final CheckBox checkBox = (CheckBox) findViewById(Res.id("register_checkbox"));// 同意协议的check box

		View.OnClickListener viewActionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				final int id = clickedView.getId();
				if (id == Res.id("securityState")) {
					openWebView("https://www.vendor.example/privacy");
				}
			}
		};
		securityButton.setOnClickListener(viewActionClickListener);
		TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// As on the login page, both branches submit; returning false for Enter lets the
				// key continue to default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					submitRegister(username, password, confirm);
					return false;
				} else {
					submitRegister(username, password, confirm);
					return true;
				}
			}
		};
		username.setOnEditorActionListener(action);
		password.setOnEditorActionListener(action);
		confirm.setOnEditorActionListener(action);
		final Button register = (Button) findViewById(Res.id("registerButton"));// 修改注册button的enable状态，点击button的点击事件
		register.setOnClickListener(new View.OnClickListener() {// 设置注册按钮的点击时候
			@Override
			public void onClick(View v) {
				submitRegister(username, password, confirm);
			}
		});

		// The register button is enabled exactly while the agreement box is checked. Its state
		// before the first toggle comes from the layout.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					register.setEnabled(true);
				else
					register.setEnabled(false);
			}
		});


		findViewById(Res.id("close")).setTag("Register");
		setUpBackButton(isFromBindView);

		setUpCloseButton();
		show();
	}

	@SuppressWarnings({ "unused", "deprecation" })
	@Override
	public void showUserCenter() {
		try{
			showUserCenter(AnimationEnum.POP);
		}catch(NullPointerException e){
			Log.e("XDSDK","Load user data failed.");
		}
	}

	/**
	 * Sets the real-name button text from AuthHelper's check of the current user.
	 */
	public void updateRealNameButton(Button button) {
		XDUser user = XDUser.getUser();
		AuthHelper.AuthState state = AuthHelper.checkAuthentication(user);
		if (AuthHelper.AuthState.UN_AUTH == state) {
			SpannableString spanString = new SpannableString("未实名 | 前往认证");
			ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#999999"));
			// Indices in "未实名 | 前往认证" (length 10): span 0–5 greys "未实名 | ", and 6–10 covers
			// "前往认证", which is made black and bold. The space at index 5 gets no colour span. The
			// size span then sets all ten characters to 8 dp.
			spanString.setSpan(span, 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			span = new ForegroundColorSpan(Color.parseColor("#000000"));
			spanString.setSpan(span, 6, spanString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
			spanString.setSpan(styleSpan, 6, spanString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			AbsoluteSizeSpan absSpan = new AbsoluteSizeSpan(8,true);// 单位dp
			spanString.setSpan(absSpan, 0, spanString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			button.setClickable(true);
			button.setText(spanString);
		} else {
			button.setText("已在本游戏实名");
			// Verified users see a fixed label; it stays clickable unless the state is AUTH_OTHER.
			button.setClickable(state != AuthHelper.AuthState.AUTH_OTHER);
		}
	}

	/**
	 * Returns a listener that pops a small "复制" bubble by the target view; tapping the bubble
	 * copies the view's text. position selects placement: 0 puts it above the view and a positive
	 * value puts it below. Any negative value also goes above, with the down arrow.
	 */
	public View.OnClickListener getCopyListener(TextView targetView, int position) {

		return new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				PopupWindow pop = new PopupWindow(ActivityManager.getInstance().currentActivity());
				TextView tv_copy = new TextView(ActivityManager.getInstance().currentActivity());
				tv_copy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        		tv_copy.setTextColor(Color.parseColor("#C8C8C8"));
        		// The background arrow matches the placement: an up arrow when the bubble is
        		// below, and a down arrow when it is above.
        		tv_copy.setBackgroundResource(Res.drawable(getContext(),position>0?"arrow_up_tip":"arrow_down_tip"));

				tv_copy.setGravity(Gravity.CENTER); // 文字居中
				tv_copy.setText("复制");

				// The 5 dp padding is placed on the side of the arrow so the label stays centred
				// in the body of the bubble.
				if (position == 0) {
					// 顶部显示
					tv_copy.setPadding(0, 0, 0, DensityUtil.dp2px(5));
				} else {
					tv_copy.setPadding(0, DensityUtil.dp2px(5), 0, 0);
				}

				tv_copy.setOnClickListener(new View.OnClickListener() {

					@Override
					@SuppressLint("NewApi")
					public void onClick(View v) {
						ClipboardManager cm = (ClipboardManager) ActivityManager.getInstance().currentActivity()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						// The copied text is read at tap time, so it reflects the view's current
						// content.
						ClipData mClipData = ClipData.newPlainText("", targetView.getText());
						// A missing clipboard service skips the copy, but the success toast and
						// dismissal still happen.
						if (cm != null) {
							cm.setPrimaryClip(mClipData);
						}
						Toast.makeText(getContext(), "复制成功", Toast.LENGTH_SHORT).show();
						pop.dismiss();
					}
				});

				tv_copy.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				pop.setContentView(tv_copy);
				pop.setWidth(DensityUtil.dp2px(50));
				pop.setHeight(DensityUtil.dp2px(32));
				pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				int[] src = new int[2];
				// src receives the view's window coordinates; only the y value is used, for the
				// above placement.
				targetView.getLocationInWindow(src); // 以窗口为参照物获取 targetView 在窗口内的位置
				pop.setOutsideTouchable(true);

				if (position > 0) {
					// Centres the 50 dp bubble under the view. For example, a 200 px wide view at
					// density 3 (150 px bubble) gives an x offset of (200−150)/2 = 25 px.
					pop.showAsDropDown(targetView, (targetView.getWidth() - DensityUtil.dp2px(50)) / 2, 0);
				} else {
					// Places the bubble at the view's window top minus 30 dp, which puts it just
					// above the view.
					pop.showAtLocation(targetView, Gravity.TOP, 0, src[1] - DensityUtil.dp2px(30));
				}
			}
		};
	}

	/**
	 * Fills the user-center identity fields from XDUser. The role avatar comes from the cached
	 * bitmap, or else from a background download that caches its result on the user.
	 */
	public void updateRoleInfo(final TextView roleIdTextView, final TextView userIdTextView,
			final TextView roleNameTextView, final ImageView roleAvatarImageView) {
		XDUser user = XDUser.getUser();
		String userId = user.getID();
		String xdId = user.getXdId();
		// The XD id is shown when present and non-empty; otherwise the plain user ID is shown.
		if (xdId != null && xdId.length() > 0){
			userId = xdId;
		}

		userIdTextView.setText("用户 ID：" + userId);
		userIdTextView.setOnClickListener(getCopyListener(userIdTextView, 1));

		// With no role id, placeholders and the default head are shown and the role id gets no
		// copy listener.
		if (user.getRoleId() == null) {
			roleIdTextView.setText("角色 ID：暂无角色ID");
			roleNameTextView.setText("暂无昵称");
			roleAvatarImageView.setImageResource(Res.drawable("xd_default_head"));
		} else {
			roleIdTextView.setText("角色 ID：" + user.getRoleId());
			roleIdTextView.setOnClickListener(getCopyListener(roleIdTextView, 0));
			roleNameTextView.setText(user.getRoleName());
			if (user.getRoleAvatar() != null) {
				roleAvatarImageView.setImageBitmap(user.getRoleAvatar());
			} else {
				// The download runs on a new thread, and every view update goes back through the
				// current activity's runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						URL avatarUrl = null;
						Bitmap bitmap = null;
						// The user is read again inside the thread, and the bitmap is cached on
						// this instance so later calls can skip the download.
						final XDUser curUser = XDUser.getUser();
						try {
							avatarUrl = new URL(curUser.getRoleAvatarUrl());
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						if (null != avatarUrl) {
							try {
								HttpURLConnection conn = (HttpURLConnection) avatarUrl.openConnection();
								// Only the connect timeout is set, at 5000 ms; a non-200 response
								// leaves the bitmap null.
								conn.setConnectTimeout(5 * 1000);
								conn.setRequestMethod("GET");
								conn.setDoInput(true);
								if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
									InputStream inputStream = conn.getInputStream();
									bitmap = BitmapFactory.decodeStream(inputStream);
									inputStream.close();
								}
							} catch (IOException e) {
								bitmap = null;
								e.printStackTrace();
							}
						}
						// Any failure, whether a bad URL, an IO error or an undecodable body, ends
						// in the default head image.
						if (bitmap != null) {
							curUser.setRoleAvatar(bitmap);
							ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
								public void run() {
									roleAvatarImageView.setImageBitmap(curUser.getRoleAvatar());
								}
							});
						} else {
							ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
								public void run() {
									roleAvatarImageView.setImageResource(Res.drawable("xd_default_head"));
								}
							});
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Shows a 130×49 dp popup under the button with the user's name, ID number and phone; tapping
	 * the text closes it.
	 */
	public void showUserInfo(Button button) {
		XDUser user = XDUser.getUser();
		// 创建 PopupWindow
		final PopupWindow popupWindow = new PopupWindow();

		// 创建一个 TextView，显示信息
		TextView textView = new TextView(getContext());
		int padding = dpToPx(8);
		int width = dpToPx(130);
		int height = dpToPx(49);

        textView.setText("姓名：" + user.getFullName() +
                "\n身份证号：" + user.getIdCardNumber() +
                "\n手机号：" + user.getPhone());
		textView.setPadding(padding, padding, padding, padding);
		// 设置内容样式和行间距
		textView.setTextColor(Color.parseColor("#c8c8c8"));
		textView.setBackgroundResource(Res.drawable("pop_bg_dark"));
		// Text size is 8 dip, matching the fixed 49 dp height, which fits the three lines with 8
		// dp padding.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
		textView.setLineSpacing(dpToPx(1), 1.0f);
		// 设置 TextView 的点击事件
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss(); // 点击后关闭 PopupWindow
			}
		});

		// 设置 TextView 的布局参数
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				height
		);
		textView.setLayoutParams(layoutParams);

		// 设置 PopupWindow 的宽和高
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		popupWindow.setContentView(textView);
		popupWindow.setOutsideTouchable(true); // 允许 PopupWindow 在外部点击时关闭

		// 显示 PopupWindow 在按钮下方
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			// Offsets the popup 22 dp left of and 4 dp below the button's bottom-left corner.
			popupWindow.showAsDropDown(button, dpToPx(-22), dpToPx(4)); // 让 PopupWindow 位于 button 下方
		}
	}
	// 将 dp 值转换为 px
	private int dpToPx(int dp) {
		// Converts dp to pixels with the display density and truncates. For example, at density
		// 2.75, 8 dp gives 22.0 → 22 px and 49 dp gives 134.75 → 134 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}

	@Override
	public void showUserCenter(final AnimationEnum anim) {
		if(SpecialGameUtil.isTapTapGame()){
			setView(Res.layout("usercenter_taptap"), anim);
			final Button logoutBtn = (Button)findViewById(Res.id("logout_btn"));
			logoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first button does nothing and the second logs out. XDUser is cleared
					// locally before the platform logout starts.
					alert(context_, "确定要退出？", "", new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XDUser.logout();
							XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());

							XDPlatform.getInstance().logout(new XDNotification.Logout() {
								@Override
								public void done() {
									XDPlatform.dismissProgressBar();
									// If isNeedCallback was false, it is reset to true and the
									// logout result is not reported. Otherwise the game is told
									// the logout succeeded. The view closes in both cases.
									if(!XDPlatform.isNeedCallback) {
										XDPlatform.isNeedCallback = true;
									} else {
										XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
									}
									close();
								}
							});
						}
					}, "取消", "确定");
				}
			});
			final Button contactButton = (Button) findViewById(Res.id("contact_btn"));
			contactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String kfLink = XDCore.getKfLink();
					// A customer-service link is used only when it is non-empty and starts with
					// "http"; otherwise the default service page opens.
					if(kfLink != null && kfLink.length() > 0 && kfLink.startsWith("http")){
						openWebView(kfLink);
					}else{
						openService("https://www.vendor.example/service/");
					}
				}
			});

			final XDUser user = XDUser.getUser();
			// The auth state and user are read when the page is built, so the click below uses
			// these values even after the user verifies.
			final int auth_state = user.getAuthoriz_state();
			final Button realNameButton = (Button)findViewById(Res.id("auth_btn"));
			updateRealNameButton(realNameButton);
			realNameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A positive auth state plus a non-empty phone shows the identity popup.
					// Otherwise the real-name dialog opens; a result of 2 reports success and
					// refreshes the button label.
					if(auth_state>0 && user.getPhone().length()>0){
						showUserInfo(realNameButton);
					}else{
						SpecialGameUtil.openRealNameDialog(new OnResultListener() {
							@Override
							public void onResult(int ret, String msg) {
								if (ret == 2) {
									XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
									updateRealNameButton(realNameButton);
								} else {
									XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, msg);
								}
							}
						}, 3, null, true);

					}
				}
			});
			TextView taptapNameTextView = (TextView)findViewById(Res.id("taptapName_tv"));

			String taptapName = user.getTaptap_name();

			taptapNameTextView.setText(taptapName);
			final TextView roleIdTextView = (TextView) findViewById(Res.id("roleId_tv"));
			final TextView userIdTextView = (TextView) findViewById(Res.id("userId_tv"));
			final TextView roleNameTextView = (TextView) findViewById(Res.id("roleName_tv"));
			final ImageView roleAvatarImageView = (ImageView) findViewById(Res.id("head_iv"));

			updateRoleInfo(roleIdTextView, userIdTextView, roleNameTextView, roleAvatarImageView);
			setUpCloseButton();
			show();
			return;
		}else{
			setView(Res.layout("usercenter"), anim);

			LinearLayout upgradeAcount = (LinearLayout) findViewById(Res.id("upgradeAcount"));
			Button logoutButton = (Button) findViewById(Res.id("logoutButton"));
			final ImageView portrait = (ImageView) findViewById(Res.id("userPortrait"));
	        // A default portrait is drawn at once with an 8 dp white-bordered circle, then
	        // replaced if the avatar download succeeds.
	        Bitmap bitmap = BitmapFactory.decodeResource(context_.getResources(), Res.drawable("xd_default_portrait"));
	        portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(context_, 8)));
			// Registered users lose the upgrade row, which is why the remaining rows' margins are
			// adjusted to fill the space.
			if(!XDUser.getUser().isGuester()){
				upgradeAcount.setVisibility(View.GONE);
					LinearLayout security = (LinearLayout) findViewById(Res.id("security"));
					LinearLayout service = (LinearLayout) findViewById(Res.id("service"));
					LinearLayout leftLayout = (LinearLayout) findViewById(Res.id("leftLayout"));
					LinearLayout.LayoutParams securityLayoutParames = (LinearLayout.LayoutParams) security.getLayoutParams();
					LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
					if(isLandscape) {
						securityLayoutParames.setMargins(0, DensityUtil.dp2px(context_,33.5f - 2), 0, 0);
						leftLayoutParams.setMargins(DensityUtil.dp2px(context_,45.0f - 3), DensityUtil.dp2px(context_,45.0f), 0, 0);
						// In landscape, service receives the same LayoutParams object as security,
						// so both rows share one set of margins.
						service.setLayoutParams(securityLayoutParames);
					} else {
						securityLayoutParames.setMargins(0, DensityUtil.dp2px(context_,8.0f), 0, 0);
						leftLayoutParams.setMargins(0, DensityUtil.dp2px(context_,8.0f), 0, 0);
						LinearLayout.LayoutParams logoutParams = (LinearLayout.LayoutParams) logoutButton.getLayoutParams();
						logoutParams.setMargins(0, DensityUtil.dp2px(context_,50.0f), 0, 0);
						logoutButton.setLayoutParams(logoutParams);
						logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
						logoutButton.setBackgroundResource(Res.drawable("pay_submit"));
					}
					security.setLayoutParams(securityLayoutParames);
					leftLayout.setLayoutParams(leftLayoutParams);
				 // These fetches run before the avatar download and are not awaited here.
				 XDLoginService.fetchAutoLoginUrl();
				 XDLoginService.fetchGameName();
				final TextView Username = (TextView) findViewById(Res.id("username"));
				Username.setText(XDUser.getUserName());

				// 下载用户头像
				String uid = XDUser.getUser().getXdId();
				// The avatar uses the XD id when it is present and falls back to the plain user
				// ID, as updateRoleInfo does.
				if(uid == null || uid.length() == 0) {
					uid = XDUser.getUser().getID();
				}
				XDHTTPService.getImage("https://bbs.vendor.example/ucenter/avatar.php?uid=" + uid,
						new XDHTTPService.bitmapHandler() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						// Downloaded avatars use a 2 dp border, thinner than the placeholder's 8
						// dp.
						portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(context_, 2)));
					}
				});
			}
			logoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guests are warned that they may lose the account. "马上绑定" opens binding;
					// "继续退出" logs out.
					if (XDUser.getUser().isGuester()) {
						alert(context_, "您现在使用的是游客账号，注销后容易丢失账号信息，建议您升级为正式账号！", "",
								new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showBind(true);
							}
						},new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								XDUser.logout();
								XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
								XDPlatform.getInstance().logout(new XDNotification.Logout() {
									@Override
									public void done() {
										XDPlatform.dismissProgressBar();
										// The guest path differs from the normal logout. When
										// isNeedCallback was false, it is reset and a login-fail
										// result is still sent, so the game always hears back.
										if(!XDPlatform.isNeedCallback) {
											XDPlatform.isNeedCallback = true;
											XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "");
										} else {
											XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
										}
										close();
									}
								});
							}
						}, "马上绑定", "继续退出");
					} else {
						alert(context_, "确定要退出？", "", new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								XDUser.logout();
								XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
								XDPlatform.getInstance().logout(new XDNotification.Logout() {
									@Override
									public void done() {
										XDPlatform.dismissProgressBar();
										if(!XDPlatform.isNeedCallback) {
											XDPlatform.isNeedCallback = true;
										} else {
											XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
										}
										close();
									}
								});
							}
						}, "取消", "确定");
					}
				}
			});
			upgradeAcount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBind(true);
				}
			});

			LinearLayout securityButton = (LinearLayout) findViewById(Res.id("security"));
			LinearLayout serviceButton = (LinearLayout) findViewById(Res.id("service"));
			securityButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guests are offered binding before they can reach the security page;
					// declining does nothing.
					if (XDUser.getUser().isGuester()) {
						alert(context_, "游客需要先升级账号，是否现在去升级？", "", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showBind(true);
							}
						},new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}, "现在就去", "稍后再说");
					} else {
						openWebView("https://www.vendor.example/security/");
					}
				}
			});
			serviceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same guest gate as security; registered users get the customer-service link
					// or the default service page.
					if (XDUser.getUser().isGuester()) {
						alert(context_, "游客需要先升级账号，是否现在去升级？", "", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showBind(true);
							}
						},new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}, "现在就去", "稍后再说");
					} else {
						String kfLink = XDCore.getKfLink();
						if(kfLink != null && kfLink.length() > 0 && kfLink.startsWith("http")){
							openWebView(kfLink);
						}else{
							openService("https://www.vendor.example/service/");
						}
					}
				}
			});

			setUpCloseButton();
			show();
		}
	}
	@SuppressWarnings("unused")
	private boolean canModifyPassord(){
		if(XDUser.getUser().getSite().equals("1")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Opens QQ sign-in inside the small embedded web page. Back closes it and reopens the platform
	 * login only when it was launched from the start view.
	 */
	public void showQQLoginDirect(final Boolean isFromStartView) {
		setView(Res.layout("little_web"));
		ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(isFromStartView) {
					XDPlatform.getInstance().openLogin(XDPlatform.getLis());
				}
			}
		});
		setUpWebView("https://www.vendor.example/oauth/qqwrap/true?scheme=jsios");
		show();
	}
	@Override
	public void showQQLogin(final Boolean isFromBindView) {
		// The native QQ client is used only when it is installed, web login is not forced, and a
		// QQ app id is set. Otherwise the web flow runs.
		if (QQAPIHelper.isQQClientAvailable(context_) && !XDPlatform.getInstance().isUseQQWeb() && !XDCore.getQqAppId().equals("")) {
			XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待完成授权", false, false);
			// The flag marks that another app's activity is in front, and the progress bar waits
			// for its result.
			XDPlatform.isIn3rdActivity = true;
			// A no-argument Handler binds to the calling thread's Looper, so this must be called
			// from a thread that has one, normally the UI thread. The login call runs 500 ms
			// later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					QQAPIHelper.getQqApi().login(ActivityManager.getInstance().currentActivity(), "get_user_info", QQAPIHelper.getLoginListener(), true);
				}
			}, 500);
		}
		else {
			openWebView("https://www.vendor.example/oauth/sdk_qq_login", context_);
		}

	}

	/**
	 * Builds an Apple authorization URL with the configured client id and opens it in a web view.
	 * A missing client id only shows an alert.
	 */
	public void showAppleLogin() {
		if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
			alert("invalid appleId");
		} else {
			try {
				String client_id = java.net.URLEncoder.encode(XDCore.getAppleClientId(), "utf-8");
				String redirect_uri = java.net.URLEncoder.encode("https://api.vendor.example/oauth/sdk_apple_callback", "utf-8");
				// URLEncoder turns the space into "+", so the parameter becomes "code+id_token",
				// and likewise "name+email" for scope.
				String response_type = java.net.URLEncoder.encode("code id_token", "utf-8");
				String scope = java.net.URLEncoder.encode("name email", "utf-8");
				String url = "https://appleid.apple.com/auth/authorize?client_id="+client_id+"&redirect_uri="+redirect_uri+"&response_type="+response_type+"&response_mode=form_post&scope="+scope;
				openWebView(url, context_);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * QQ UI listener that filters empty replies before passing them on. doComplete is an empty
	 * hook for subclasses to override.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Log.d("返回为空", "登录失败");
				return;
			}
			// The cast assumes a JSONObject reply; any other type throws ClassCastException here.
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Log.d("返回为空", "登录失败");
				return;
			}
			Log.d("登录成功", response.toString());
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
			Log.d("error", "onError: " + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Log.d("取消", "onCancel: ");
		}
	}
	/**
	 * Starts TapTap sign-in. The callback is registered on every call before the progress bar
	 * appears, and the login request is posted 500 ms later with the public_profile permission.
	 */
	public void showTapTapLogin(Activity activity) {
		TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(), TapTapAPIHelper.INSTANCE.getCallback());
		XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
		XDPlatform.isIn3rdActivity = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(activity, new String[]{"public_profile"});
			}
		}, 500);

	}
	/**
	 * WeChat QR-code sign-in in the embedded web page, with the same back behaviour as
	 * showQQLoginDirect.
	 */
	public void showWechatQRCode(final Boolean isFromStartView) {
		setView(Res.layout("little_web"));
		ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(isFromStartView) {
					XDPlatform.getInstance().openLogin(XDPlatform.getLis());
				}
			}
		});
		setUpWebView("https://www.vendor.example/oauth/weixin_login?twoauth=xdsdk");
		show();
	}
	@Override
	public void showVCLogin(final Boolean isFromBindView) {
		openWebView("https://www.vendor.example/oauth/vcwrap?scheme=jsios");
	}

	/**
	 * Starts WeChat sign-in. The API is initialised on first use. The native app is used when
	 * installed and web login is not forced; otherwise a web page opens carrying the app id.
	 */
	public void showWXLogin(Context ctx) {
		if (WXAPIHelper.getWxApi() == null) {
			WXAPIHelper.init(ctx, XDCore.getWXAppId());
		}
		if (WXAPIHelper.getWxApi().isWXAppInstalled() && !XDPlatform.getInstance().isUseWXWeb()) {
			// With the shared general WeChat app id, XDPlatform runs the login itself instead of
			// sending a request from here.
			if ( XDCore.getWXAppId().equals(XDStartView.generalWxAppId)){
				// 使用通用微信AppId时由平台发起微信登录
				XDPlatform.getInstance().loginWithWX(ActivityManager.getInstance().currentActivity());
			} else {
				final SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				// The request asks for the snsapi_userinfo scope with a fixed state string; the
				// WeChat reply is expected to echo that state.
				req.state = "xdcompt";
				XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
				XDPlatform.isIn3rdActivity = true;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						WXAPIHelper.getWxApi().sendReq(req);
					}
				}, 500);
			}
		}
		else {
			openWebView("https://www.vendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(), ctx);
		}
	}

	/**
	 * Reuses a stored guest id when one exists. An empty id asks XDLoginService to create a guest
	 * user for this app id, and the result goes to the platform listener.
	 */
	public void checkGuester() {
		GuestId guester = new GuestId(context_, XDPlatform.getAppid());
		String user_id = guester.getGuestId();
		if (user_id.equals("")) {
			XDLoginService service = new XDLoginService();
			service.getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
		} else {
			XDPlatform.getInstance().checkGuester(user_id);
		}
	}
	/**
	 * The phone verification page opens only after the auto-login URL fetch finishes; the callback
	 * is passed on to the web view.
	 */
	public void showBindPhone(final Callback callback){
		XDLoginService.fetchAutoLoginUrl(new Runnable() {
			@Override
			public void run() {
				openWebView("https://www.vendor.example/mobile_verify/", callback);
			}
		});
	}

	/** -------------------------------- 隐藏项目 -------------------------------- */
	private static long[] mHints = new long[5];// 连续点击需要 5s
	/**
	 * Runs its hidden action on five taps within 5000 ms. The buffer holds the last five tap
	 * times, and the oldest is compared with now. For example, taps at 1000, 2000, 3000, 4000 and
	 * 4500 ms give 4500 − 1000 = 3500, which triggers.
	 */
	public void onClickHintView() {  // 主线程调用
		// 将mHints的内容向前移动一个位置
		System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
		// 用新的点击时间覆盖数组的最后一位
		mHints[mHints.length - 1] = SystemClock.uptimeMillis();
		if((SystemClock.uptimeMillis() - mHints[0])<=5000) { // 5s内连续点击5次
			Log.e(TAG, "version");
			// The buffer is cleared after a trigger, so the next action needs five fresh taps.
			mHints = new long[5];
			TextView versionTextView = (TextView) findViewById(Res.id("version"));
			// The first trigger reveals the SDK version label. A later trigger, while it is
			// visible, sends usage and diagnostics information instead.
			if (versionTextView.getVisibility() == View.INVISIBLE) {
				versionTextView.setText(XDPlatform.getSDKVersion());
				versionTextView.setVisibility(View.VISIBLE);
			} else {
				// 发送诊断信息
				Log.e(TAG, "sendUsageAndDiagnosticsInformation");
				XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
			}
		}
	}

}
