/*
 * Hosts a WebView activity for customer-service pages, web sign-in and web payment, driven by the
 * intent's "url", "userFeedback" and "callback" extras. onCreate either shows a native menu whose
 * entries append a path to the base url, or clears cookies and loads the url directly. The
 * WebViewClient checks each navigation and finished page: visiting a payment host sets isPaidflag,
 * which later becomes a success or cancel result, and OAuth callback pages hand codes or tokens to
 * XDPlatform and close the activity. A timer armed per page load swaps in a bundled failure page
 * when progress is still under 50 after ten seconds. The chrome client sends image picks back to
 * the page through onActivityResult.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.utils.XDUrlUtil;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EncodingUtils;

public class XDWebView extends BaseActivity {
	public static final String TAG = XDWebView.class.getSimpleName();
	private Context mContext;
	private LinearLayout xd_service_content_layout;
	private WebView webview;
	private TextView xd_service_title;
	private String url;
	private String questionUrl = "form/";
	private String issuesUrl = "my_issues/";
	private String appealUrl = "appeal_search/";
	/**
	 * True only in feedback mode; there the back button returns to the native menu instead of
	 * closing the activity.
	 */
	private Boolean isOpenServicePage = false;
	/**
	 * At most one of these two holds a pending file-chooser callback: this one for the older
	 * openFileChooser hooks, the next for onShowFileChooser. onActivityResult answers whichever is
	 * set and then clears it.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessageAboveL;
	private final static int FILE_CHOOSER_RESULT_CODE = 10000;
	/**
	 * Set when a navigation targets an alipay.com host. While true, closing or backing out reports
	 * a payment cancel, and the next navigation to a portal page reports success; each report
	 * resets it so a result is sent once.
	 */
	private boolean isPaidflag = false;
    private final int TIMEOUTMESSAGE = 10000;
    /**
     * Milliseconds the page-load timer waits before checking progress.
     */
    private final int TIMEOUT = 10000;
    private Timer timer = null;
    /**
     * Guards the OAuth callback branches in onPageFinished so a callback page that finishes more
     * than once starts only one login.
     */
    private boolean loginFinished = false;
	// 同步cookie
	@SuppressWarnings("deprecation")
	private static void setCookie(Context context, String url, String cookie) {
		// Before Lollipop, a CookieSyncManager instance must be created before CookieManager is
		// used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(context);
		}
		int start = url.indexOf("://");
        if(start > 0) {
            start += 3;
        } else {
            start = 0;
        }
        int end = url.indexOf('/', start);
        if(end > start) {
        } else {
            end = url.length();
        }
		url = url.substring(start, end);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(url, cookie); 
	}
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		// url must be read before setUpWebView, which picks the user agent from it; a missing
		// extra yields an empty string.
		url = getIntent().getExtras().getString("url", "");
        loginFinished = false;
		// The layout must be set before the setup helpers below, since they look up views in it.
		setContentView(Res.layout("xd_service"));
		setUpCloseButton();
		setUpWebView();

		xd_service_content_layout = (LinearLayout) findViewById(Res.id("xd_service_content_layout"));
		xd_service_title = (TextView) findViewById(Res.id("xd_service_title"));

        CookieManager cookieManager = CookieManager.getInstance();
		// Feedback mode keeps the native menu visible and waits for a tap; otherwise the menu is
		// hidden and the url is loaded right away.
		if (getIntent().getExtras().getBoolean("userFeedback")) {
			xd_service_title.setText("\u5ba2\u670d\u4e2d\u5fc3");
			isOpenServicePage = true;
			setButtonListener();
		} else {
			setUpBackButton();
			changeLayout(xd_service_content_layout, webview);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On Lollipop and later, cookie removal is asynchronous, so the page loads only in
				// the completion callback, after the old cookies are gone.
				cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean aBoolean) {
						if (url != null) {
							webview.loadUrl(url);
						}
					}
				});
			} else {
				// Older versions remove cookies synchronously, so the load can follow directly.
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				if (url != null) {
					webview.loadUrl(url);
				}
			}
		}
    }

	@Override
	protected void onDestroy() {
		if(webview != null) {
			webview.stopLoading();
		}
		// If the caller passed a callback name, it is notified on destroy no matter how the page
		// ended.
		String callback = getIntent().getStringExtra("callback");
		if (callback != null) {
			Callbacks.onSuccess(callback);
		}
		ActivityManager.getInstance().finishActivity(XDWebView.class);
		super.onDestroy();
	}

	/**
	 * Reads the whole asset into a buffer sized by available() and renders it with the asset
	 * folder as base URL, so relative links inside the failure page resolve against bundled
	 * assets. Read errors are only printed, and the WebView keeps its current content.
	 */
	private void loadFailedPage() {
		if(webview != null) {
			String fileName = "xd_network_fail.html";
			Resources res = getResources();
			try {
				InputStream in = res.getAssets().open(fileName);
				int length = in.available();
				byte[] buffer = new byte[length];
				in.read(buffer);
				in.close();
				String data = EncodingUtils.getString(buffer, "UTF-8");
				webview.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reloads the original url, not the current page; the load is posted so it runs on the
	 * WebView's UI thread whatever thread calls this.
	 */
	public void webviewReload(){
		if(webview != null){
			webview.post(new Runnable() {
				@Override
				public void run() {
					// 在这里执行UI操作
					webview.loadUrl(url);
				}
			});

		}
	}

	/**
     * 监听反馈系统各个问题回复的点击事件
     */
    private void setButtonListener() {

		LinearLayout xd_service_question = (LinearLayout) findViewById(Res.id("xd_service_question"));
		LinearLayout xd_service_workorder = (LinearLayout) findViewById(Res.id("xd_service_workorder"));
		LinearLayout xd_service_appeal = (LinearLayout) findViewById(Res.id("xd_service_appeal"));

        View.OnClickListener viewlistener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				String st = "";
				String tmpUrl = url;
				int id = v.getId();
				if (id == Res.id("xd_service_question")) {
					// 客服链接非空时，采用客服链接进行问题反馈
					if (XDCore.getKfLink() != null && !XDCore.getKfLink().equals("")) {
						tmpUrl = XDCore.getKfLink();
					} else {
						// Without a support link, the form path gets the game name appended: base
						// url + "form/" + name.
						tmpUrl += questionUrl + XDLoginService.getGAMENAME();
						System.out.println("tempURL:" + tmpUrl + " questionUrl:" + questionUrl + " gameName:" + XDLoginService.getGAMENAME());
					}
					st = "choose";
					xd_service_title.setText("\u95ee\u9898\u53cd\u9988");
				} else if (id == Res.id("xd_service_workorder")) {
					tmpUrl += issuesUrl;
					st = "my_issues";
					xd_service_title.setText("\u5de5\u5355\u67e5\u8be2");
				} else if (id == Res.id("xd_service_appeal")) {
					tmpUrl += appealUrl;
					st = "appeal_search";
					xd_service_title.setText("\u7533\u8bc9\u67e5\u8be2");
				}
                // After starting the load, the back button is revealed and the menu is swapped for
                // the WebView.
                webview.loadUrl(tmpUrl);
				setUpBackButton();
                changeLayout(xd_service_content_layout, webview);
            }

        };


        xd_service_question.setOnClickListener(viewlistener);
        xd_service_workorder.setOnClickListener(viewlistener);
        xd_service_appeal.setOnClickListener(viewlistener);
    }


	private void changeLayout(View v1, View v2) {
		v1.setVisibility(View.GONE);
		v2.setVisibility(View.VISIBLE);
    }

	protected void setUpBackButton() {
        ImageButton back = (ImageButton) findViewById(Res.id("xd_service_back"));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String historyUrl = "";
				// A previous entry of about:blank counts as no history, because returning to the
				// menu loads about:blank and may leave it at the bottom of the stack.
				WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
				// 先检查copyBackForwardList的历史栈来维护
				if(mWebBackForwardList.getCurrentIndex() > 0){
					historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
				} else{
					historyUrl = "about:blank";
				}
				// At the root of history, a normal page closes the activity, first reporting a
				// pending payment as cancelled; feedback mode returns to the native menu instead.
				if (!webview.canGoBack() || historyUrl.equals("about:blank")) {
					if (!isOpenServicePage) {
						if(isPaidflag) {
							XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_CANCEL, "");
							isPaidflag = false;
						}
						finish();
					} else {
						// 清空页面并强制清理历史记录，回到客服中心首页
						webview.loadUrl("about:blank");
						// History is cleared after a 200 ms delay so it follows the about:blank
						// load; the next page opened from the menu then has no earlier entries to
						// go back to.
						webview.postDelayed(new Runnable() {
							public void run() {
								webview.clearHistory();
							}
						}, 200);
						back.setVisibility(View.GONE);
						changeLayout(webview, xd_service_content_layout);
						xd_service_title.setText("\u5ba2\u670d\u4e2d\u5fc3");
					}
				} else {
					webview.goBack();
				}

			}
		});
    }

    protected void setUpCloseButton() {
        ImageButton close = (ImageButton) findViewById(Res.id("xd_service_close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close always finishes, first reporting a cancel if a payment page was visited
                // and no result has been sent yet.
                if(isPaidflag) {
                    XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_CANCEL, "");
                    isPaidflag = false;
                }
                finish();
            }
        });
    }

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	protected void setUpWebView() {
		final ProgressBar progressbar = (ProgressBar) findViewById(Res.id("webview_progressbar"));
		webview = (WebView) findViewById(Res.id("xd_web"));
		WebSettings settings = webview.getSettings();
		settings.setSavePassword(false);
		webview.setWebViewClient(new WebViewClient() {
            // Every navigation returns true, so the WebView never follows a link by itself:
            // trusted hosts are loaded explicitly in this view and everything else goes to an
            // external app. The checks run in order, so an OAuth callback wins over the
            // payment-success test.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 进入支付宝页面时标记为支付中
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
                	isPaidflag = true;
				}

				// Copies the WebView's portal cookies into the persistent store used by the HTTP
				// client, then has the platform check the user and closes.
				if (url.contains("/m/oauth_callback")) {
					// 网页授权登录后设置Cookies
					PersistentCookieStore myCookieStore = new PersistentCookieStore(XDPlatform._context);
					String cookie = CookieManager.getInstance().getCookie("http://www.vendor-portal.example/");
					String[] cookies = cookie == null ? new String[0] : cookie.split(";");
					for (String keyValue: cookies) {
						keyValue = keyValue.trim();
						// split only at the first '=' so values containing '=' stay intact
						String[] cookieSet = keyValue.split("=", 2);
						// For "sid=ab=c" this gives name "sid" and value "ab=c"; each cookie is
						// stored for the whole portal domain at path '/'.
						BasicClientCookie newCookie = new BasicClientCookie(cookieSet[0], cookieSet[1]);
						newCookie.setVersion(0);
						newCookie.setDomain(".vendor-portal.example");
						newCookie.setPath("/");
						myCookieStore.addCookie(newCookie);
					}
					// 1.更新cookie 2.调用登录校验接口
					XDHTTPService.initialize_client().setCookieStore(myCookieStore);
					XDPlatform.getInstance().checkUser();
					XDWebView.this.finish();
				} else if (isPaidflag && url.matches("^(http|https)://.*\\.vendor-portal\\.example/.*")){
                	// 支付宝支付成功
                    isPaidflag = false;
					Toast.makeText(XDWebView.this, "\u652f\u4ed8\u6210\u529f", Toast.LENGTH_SHORT).show();
                    XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_SUCCESS, "");
                    XDWebView.this.finish();
                } else if (isTrustedUrl(url)) {
					// 在当前 WebView 中继续加载
					view.loadUrl(url);
				} else {
					// 其他站点交给系统打开，不在带 Android 接口的 WebView 中加载
					try {
						// Hosts that fail isTrustedUrl go to whatever app handles ACTION_VIEW; if
						// none can, the exception is printed and the page stays where it is.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("onPageStarted", url);
                
                // Only one timeout timer exists at a time, so redirects that start new pages
                // before the first finishes do not stack timers.
                if (timer == null){
                	final Timer pageTimer = timer = new Timer();
                	TimerTask tt = new TimerTask(){

						@Override
						public void run() {
							// Progress under 50 after TIMEOUT counts as a failed load; this check
							// runs on the timer thread, so the WebView work is posted to the UI
							// thread.
							if(progressbar.getProgress()<50){
                                runOnUiThread(new Runnable(){

                                    @Override
                                    public void run() {
                                    	// webview may have been set to null by finish() while the
                                    	// timer was waiting.
                                    	if (webview!=null){
											webview.stopLoading();
											loadFailedPage();
                                    	}

                                    }

                                });
                            }

							// onPageFinished 可能已在 UI 线程把 timer 置空，这里取消本任务自己的计时器
							pageTimer.cancel();
							pageTimer.purge();
						}

                	};

                	// Fires once after 10000 ms unless onPageFinished cancels it first.
                	timer.schedule(tt, TIMEOUT);

                }
                
            }
            
            
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("onPageFinished", url);
                
                // Finishing any page cancels the pending timeout, so the next onPageStarted arms a
                // new one.
                if(timer != null){
                	timer.cancel();
					timer.purge();
					timer = null;
                }

				
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
						!url.startsWith("https://open.weixin.qq.com/connect/qrconnect")) {
					// 除横屏下的微信扫码登录页外，使用宽视口并按 57% 初始缩放
					view.getSettings().setUseWideViewPort(true);
					view.setInitialScale(57);
				}


               if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
                     // Scrolls alipay pages so the element with id "content" sits at the top of
                     // the view.
                     view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
                } 
                // QQ 登录返回流程
				if (url.contains("oauth/sdk_qq_token")) {
					// Returning here skips the rest of onPageFinished for a repeated callback.
					if (loginFinished) return;
					loginFinished = true;
					// A failed=true query parameter ends the flow with a toast and no login call.
					if (XDUrlUtil.getUrlParams(url, "failed") != null && XDUrlUtil.getUrlParams(url, "failed").equals("true")) {
						Toast.makeText(XDPlatform.getActivity(), "\u6388\u6743\u5931\u8d25", Toast.LENGTH_SHORT).show();
						XDWebView.this.finish();
						return;
					}
					String qqOpenid = XDUrlUtil.getUrlParams(url, "openid");
					String qqAccessToken = XDUrlUtil.getUrlParams(url, "access_token");
					// Passes the openid and access_token query values to the platform with source
					// "web", then closes.
					XDPlatform.getInstance().qqLogin(qqOpenid, qqAccessToken, "web");
					XDWebView.this.finish();

				}
				// 微信登陆返回流程
				if (url.contains("oauth/sdk_weixin_callback")) {
					if (loginFinished) return;
					loginFinished = true;
					String wxCode = XDUrlUtil.getUrlParams(url, "code");
					// Only whether a code arrived is logged, not the code itself.
					Log.d(TAG, "Web WeChat Login code received: " + (wxCode != null));
					XDPlatform.getInstance().wxLogin(wxCode, "web");
					XDWebView.this.finish();
				}
				// Apple 登录返回流程
				if (url.contains("oauth/sdk_apple_code")) {
					if (loginFinished) return;
					loginFinished = true;
					String appleCode = XDUrlUtil.getUrlParams(url, "code");
					String appleToken = XDUrlUtil.getUrlParams(url, "id_token");
					Log.d(TAG, "Web Apple Login code received: " + (appleCode != null));
					Log.d(TAG, "Web Apple Login token received: " + (appleToken != null));
					XDPlatform.getInstance().appleLogin(appleCode, appleToken, "", "web");
					XDWebView.this.finish();
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("Web", "Error: " + description);
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {

			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (title == null) {
					return;
				}
				//用Paint计算title文字的长度
				Paint p  = new Paint();
				// The title is measured at 22sp and trimmed one character at a time until it plus
				// "..." fits within 300dp; trimming stops at one character.
				p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, XDWebView.this.getBaseContext().getResources().getDisplayMetrics()));
				float title_width = p.measureText(title);
				//设置标题的宽度不能超过300dp
				float max_width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, XDWebView.this.getBaseContext().getResources().getDisplayMetrics());
				if (title_width > max_width) {
					while (title.length() > 1 && p.measureText(title + "...") > max_width) {
						title = title.substring(0, title.length() - 1);
					}
					title = title + "...";
				}
				// Blank-page titles are ignored, so the header keeps its previous text. Any prefix
				// before " - " is cut to five characters: "ABCDEFG - Help" becomes "ABCDE... -
				// Help".
				if (!title.contains("about:blank")) {
					if (title.contains(" - ")) {
						String gameName = title.substring(0, title.indexOf(" - "));
						if (gameName.length() > 5) {
							gameName = gameName.substring(0, 5) + "...";
						}
						title = gameName + title.substring(title.indexOf(" - "));
					}
					xd_service_title.setText(title);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides at 100 and reappears on the next lower value, so it shows again
				// for each new load.
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					if (progressbar.getVisibility() == View.GONE) {
						progressbar.setVisibility(View.VISIBLE);
					}
					progressbar.setProgress(newProgress);
				}

				super.onProgressChanged(view, newProgress);
			}

			// 旧版 WebView 的文件选择回调
			public void openFileChooser(ValueCallback<Uri> valueCallback) {
				// Each variant stores the callback and opens the same image picker;
				// onActivityResult answers it later.
				uploadMessage = valueCallback;
				openImageChooserActivity();
			}

			public void openFileChooser(ValueCallback valueCallback, String acceptType) {
				uploadMessage = valueCallback;
				openImageChooserActivity();
			}

			public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
				uploadMessage = valueCallback;
				openImageChooserActivity();
			}

			// For Android >= 5.0
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// Returning true tells the WebView the callback will be answered later, from
				// onActivityResult.
				uploadMessageAboveL = filePathCallback;
				openImageChooserActivity();
				return true;
			}

		});
		// 配置自定义UA，支付页面使用桌面UA
		String ua = webview.getSettings().getUserAgentString();
		// Any url containing "pay" gets a desktop-style user agent in place of the default; others
		// keep the default with a suffix appended.
		if (url.contains("pay")) {
			settings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
		} else {
			settings.setUserAgentString(ua + "  XDCustomUA/1");
		}
		settings.setJavaScriptEnabled(true);
		// No caching, so each load fetches fresh content.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 宽屏阅读模式重新适配
        settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// 自定义js接口java实现类
		webview.addJavascriptInterface(new XDWebAppInterface(this), "Android");
		// 滚动条覆盖在内容外侧
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

	}

	// 受信任的页面：SDK 打开的页面及其跳转目标所在站点、SDK 的网站，以及登录、支付流程中的 QQ、微信、Apple、支付宝页面
	private boolean isTrustedUrl(String link) {
		// A host is trusted if it is a listed domain or any subdomain of one: "pay.alipay.com"
		// matches, but "evilqq.com" does not, because the optional prefix must end in a dot. It is
		// also trusted if it equals the host of the opened url or of that url's redirect
		// parameter. A link with no host is never trusted.
		String host = Uri.parse(link).getHost();
		String redirect = Uri.parse(url).getQueryParameter("redirect");
		return host != null && (host.matches("(.*\\.)?((vendor|gamevendor|vendor-portal|gamehost)\\.example|(qq|apple|alipay)\\.com)")
				|| host.equals(Uri.parse(url).getHost()) || redirect != null && host.equals(Uri.parse(redirect).getHost()));
	}

	private static int getScale(WindowManager wm, int width) {
		Display display = wm.getDefaultDisplay();
		// Returns the display width as a percentage of width: a 1080-pixel display and a width of
		// 720 give 150.
		return (int) (((double) display.getWidth() * 100) / width);
	}

	private void openImageChooserActivity() {
		// GET_CONTENT with the openable category limits the choices to image content that can be
		// opened as a stream.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == FILE_CHOOSER_RESULT_CODE){
			// Results are ignored when no page is waiting on a pick.
			if (null == uploadMessage && null == uploadMessageAboveL) return;
			// A cancelled pick or missing data yields null.
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			// The newer callback takes precedence; the older path turns a content uri into a file
			// uri when a path can be found.
			if (uploadMessageAboveL != null) {
				onActivityResultAboveL(requestCode, resultCode, data);
			} else if (uploadMessage != null) {
				Uri selectedImage = null;
				if (result != null) {
					selectedImage = data.getData();
					String path = getRealPathFromURI(this,selectedImage);
					// 取不到文件路径时（如提供方的 _data 为空），直接回传所选图片的 uri
					selectedImage = path == null ? selectedImage : Uri.fromFile(new File(path));
				}
				// 取消选择时回传 null，网页之后仍可再次选择
				uploadMessage.onReceiveValue(selectedImage);
				uploadMessage = null;
			}
		}
	}

	/**
	 * Looks up the DATA column for the uri. It returns null when the cursor has no row and an
	 * empty string when the query returns no cursor, and it always closes the cursor.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			if(cursor!=null){
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (!cursor.moveToFirst()) return null;
				return cursor.getString(column_index);
			}else{
				return "";
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
			return;
		Uri[] results = null;
		if (resultCode == RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				// Several picks arrive as ClipData and a single pick as the data string. When both
				// are present, the data string replaces the ClipData list, so the page gets just
				// that one uri.
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				if (dataString != null)
					results = new Uri[]{Uri.parse(dataString)};
			}
		}
		// Always answers, with null on cancel, so the page can open the chooser again.
		uploadMessageAboveL.onReceiveValue(results);
		uploadMessageAboveL = null;
	}

	@Override
	public void finish() {
		// Tears the WebView down before finishing: it is detached from its parent, stopped,
		// cleared and destroyed, then set to null so later callbacks such as the timeout runnable
		// and onDestroy skip it. Errors from destroy are ignored and those from super.finish are
		// printed.
		if (webview != null) {
			ViewParent parent = webview.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(webview);
			}

			webview.stopLoading();
			webview.getSettings().setJavaScriptEnabled(false);
			webview.clearHistory();
			webview.clearView();
			webview.removeAllViews();

			try {
				webview.destroy();
			} catch (Throwable ex) {

			}
			webview = null;

		}
		try {
			super.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
