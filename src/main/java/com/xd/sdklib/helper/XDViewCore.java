/*
 * Base dialog for the SDK's login, registration, user-center and payment screens. The constructor
 * inflates a root frame and centres an inner content frame in it. It scales that frame up for
 * tablets and sizes the window from fixed dimensions picked by the static landscape flag.
 * Subclasses swap pages into the inner frame through setView, and push/pop slide animations are
 * tracked on a depth stack that dismiss clears. Static helpers open the browser or the XDWebView
 * activity with an auto-login redirect URL, show alerts on the current activity, and hide the
 * keyboard on taps outside a focused EditText. Form submitters validate fields before calling
 * XDLoginService, while the close button and the payment web view turn outcomes into result codes
 * sent through XDCore's result callback, reading and resetting XDPlatform's static flags.
 */
package com.xd.sdklib.helper;

import android.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.Stack;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

public abstract   class  XDViewCore extends Dialog  implements XDViewIF
{

	/**
	 * Static, so it is shared by every instance: each constructor overwrites it, and
	 * getXDWindowSize reads whatever the most recently built dialog set.
	 */
	protected static Boolean isLandscape = false;
	
	/**
	 * Context given at construction, used for inflating, animations, toasts and hiding the
	 * keyboard; isContextChanged compares against it by identity.
	 */
	public Context context_;	
    protected DisplayMetrics screenSize;
    protected float scale;
    protected Activity containerActivity;

    
	protected LayoutInflater mInflater;
	/**
	 * Inflated root that becomes the dialog's content; the constructor scrolls it to keep
	 * oversized content centred.
	 */
	protected FrameLayout layoutall;
	/**
	 * Inner frame that holds the current page; every setView variant removes its children before
	 * adding one.
	 */
	protected FrameLayout layout;
	/**
	 * Only the depth matters: PUSH adds a marker object, POP removes one if any remain, and
	 * dismiss clears it so a reopened dialog starts at depth zero.
	 */
	protected Stack<R.integer> animStack;
	

    @SuppressLint("InflateParams")
    public XDViewCore(Context context)
    {
        // Both constructors apply the same style and finish in goonInit; this one-argument form
        // means portrait.
        super(context, Res.style("dialog"));
        goonInit(context, false);
    }
    
    @SuppressLint("InflateParams")
    public XDViewCore(Context context, Boolean landscape)
    {
        super(context, Res.style("dialog"));
        goonInit(context, landscape);
    }

    @SuppressLint("NewApi")
	private void goonInit(Context context, Boolean landscape) {
        // A transparent window background leaves only the inflated layout visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    	this.animStack = new Stack<R.integer>();
        isLandscape = landscape;
        // The result is swapped to landscape orientation by setScreenSize when the platform is in
        // landscape, so the overflow checks below compare like with like.
        screenSize = setScreenSize(getDisplayMetrics(context));
        Log.v("log", "screenSize = " + screenSize.toString());


        context_ = context;
        mInflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
        // create layout
  
        layoutall = (FrameLayout) mInflater.inflate(Res.layout("dialoglayout"), null);
         layout = (FrameLayout) layoutall.findViewById(Res.id("dialoglayout"));
        this.setContentView(layoutall);
          
        // The 0.67 fallback is used only when getTransformScale throws NullPointerException, which
        // happens when XDPlatform._context is null and getDisplayMetrics dereferences it.
        float scale = 0.67f;
        try
        {
        	scale = getTransformScale();
        }
        catch ( NullPointerException e)
        {
        	e.printStackTrace();
        }
        
        // View scaling changes how the frame draws but not its layout bounds, so the window size
        // below is multiplied by the same factor to match.
        layout.setScaleX(scale);
        layout.setScaleY(scale);
               
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Window size is the fixed size from getXDWindowSize, converted by DensityUtil.dp2px and
        // then multiplied by scale, for example 290 by 330 in portrait before conversion.
        lp.height = (int)(DensityUtil.dp2px( context_,getXDWindowSize().heightPixels) * scale );
        lp.width = (int)(DensityUtil.dp2px( context_,getXDWindowSize().widthPixels) * scale);
        lp.dimAmount = 0.3F;
        getWindow().setAttributes(lp);   

        float offset = 0;
        // When the scaled window is taller (landscape) or wider (portrait) than the screen, the
        // root is scrolled by half the overflow so the middle stays visible; an overflow of 200 px
        // scrolls by 100.
        if ( isLandscape == true )
        {
	        if ( DensityUtil.dp2px( context_,getXDWindowSize().heightPixels ) * scale > screenSize.heightPixels ) 
	        {
	            offset = ((DensityUtil.dp2px( context_,getXDWindowSize().heightPixels * scale ) - screenSize.heightPixels )/ 2.0f);
	            layoutall.scrollTo(0, (int) offset);
	        }        
        }
        else
        {
	        if ( DensityUtil.dp2px( context_,getXDWindowSize().widthPixels * scale ) > screenSize.widthPixels ) 
	        {
	            offset = ((DensityUtil.dp2px( context_,getXDWindowSize().widthPixels * scale ) - screenSize.widthPixels )/ 2.0f);
	            layoutall.scrollTo((int) offset, 0);
	        }        
        }

        
    }

    public void setContainerActivity(Activity activity)
    {
    	containerActivity = activity;
    }
    
    /**
     * Returns 1.3 when isPad classifies XDPlatform._context's display as a tablet, otherwise 1.0;
     * that context must be an Activity because getDisplayMetrics casts it.
     */
    public static float getTransformScale()
    {    	
    	float scale = 1.0f;
	    if( isPad(getDisplayMetrics( XDPlatform._context)) )
	    {
	    	scale = 1.3f;
	    }
	    else
	    {
	    	scale = 1.0f;
	    }

	    return scale;
    }
    
    /**
     * Builds a new DisplayMetrics each call with only width and height filled: 360 by 260 in
     * landscape, 290 by 330 otherwise. All its other fields keep their defaults.
     */
    public static DisplayMetrics getXDWindowSize()
    {    
    	DisplayMetrics dmDisplayMetrics = new DisplayMetrics();
    	
    	if( isLandscape == true )
    	{
    		dmDisplayMetrics.widthPixels = 360;
    		dmDisplayMetrics.heightPixels = 260;
    	}
    	else
    	{
    		dmDisplayMetrics.widthPixels = 290;
    		dmDisplayMetrics.heightPixels = 330;
    	}
    	
    	return dmDisplayMetrics;
    }
    
    /**
     * Metrics of XDPlatform._context, adjusted to landscape orientation by setScreenSize when the
     * platform is landscape.
     */
    public static DisplayMetrics getScreenSize()
    {    	
    	return setScreenSize(getDisplayMetrics( XDPlatform._context));
    }

    
    /**
     * Diagonal in pixels divided by densityDpi gives inches. For 1920x1080 at 480 dpi, that is
     * about 2203 / 480 ≈ 4.6, so false. For 2560x1600 at 320 dpi, it is about 3019 / 320 ≈ 9.4, so
     * true. Exactly 7.0 counts as false.
     */
    public static boolean isPad(DisplayMetrics dm)
    {  
		// 屏幕尺寸  
		double x = Math.sqrt(Math.pow(dm.widthPixels,2)+Math.pow(dm.heightPixels,2));  
		
		// 大于7寸认为是平板  
		if (x/dm.densityDpi > 7.0)  
		{ 
		    return true;  
		}  
		else  
		{ 
		    return false;  
		}  
    } 

    
    
    /**
     * The page is replaced even when the dialog is already visible; only the show call is skipped
     * then.
     */
    public void show( int viewid)
    {
    	setView( viewid );
    	show();
    } 
    
	@Override
    public void show()
    {
		// Guard so repeated calls while visible do not call Dialog.show again.
		if ( isShowing() == false ) 
		{
			super.show(); 
		}
    }

    /**
     * Rewrites the URL through the auto-login redirect and hands it to whichever app handles
     * ACTION_VIEW, starting it from XDPlatform._context.
     */
    static protected void openBroser( String url )
    {
    	 
    	url = XDLoginService.getAutoLoginUrlWithRedirect(url);
    	     
        Log.d("open Browser", url);       
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
        XDPlatform._context.startActivity(browserIntent); 
    } 
    
   
    /**
     * The public overloads all end in the private openWebView; this one uses XDPlatform._context
     * both to build and to start the intent.
     */
    protected static void openWebView( String url)
    {
        openWebView(url, XDPlatform._context);
    }
    
    protected static void openWebView( final String url, Callback callback)
    {
        openWebView( XDPlatform._context, url, callback);
    }

    protected static void openWebView( final String url, final Context context)
    {
        openWebView(context, url, null);
    }
    
    /**
     * The intent always targets XDWebView and is built with XDPlatform._context, but it is started
     * from the given context. A callback is stored in Callbacks, and the key it returns travels as
     * the "callback" extra; with no callback, no extra is added.
     */
    private static void openWebView( final Context context, final String url_original, Callback callback)
    {
        String url = XDLoginService.getAutoLoginUrlWithRedirect( url_original );
        
        Log.e("open webview", url);
        Intent intent = new Intent(XDPlatform._context, XDWebView.class);
        intent.putExtra("url", url);
        
        if( callback != null )
        {
        	intent.putExtra("callback", Callbacks.register(callback));
        }
          
        context.startActivity(intent);
    }


    
    /**
     * Same launch as openWebView without a callback, plus the userFeedback flag set to true; it
     * always starts from XDPlatform._context.
     */
    protected static void openService( String url_original )
    {      
        String url = XDLoginService.getAutoLoginUrlWithRedirect(  url_original );
    	
        Intent intent = new Intent(XDPlatform._context, XDWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("userFeedback", true);
        XDPlatform._context.startActivity(intent);
    }
    
    /**
     * Like openService but without the userFeedback extra.
     */
    public static void openReport(String url_original)
    {      
        String url = XDLoginService.getAutoLoginUrlWithRedirect(  url_original );
    	
        Intent intent = new Intent(XDPlatform._context, XDWebView.class);
        intent.putExtra("url", url);
        XDPlatform._context.startActivity(intent);
    }
    
    
    public boolean isContextChanged( Context cx )
    {
    	// Identity comparison, not equals: true whenever cx is not the very object passed at
    	// construction.
    	return  context_ != cx  ;
    }

	protected void setView(View view) 
	{
		// Clearing first keeps exactly one page in the frame.
		layout.removeAllViews();
		layout.addView(view);
	}
	
    protected void setView( int viewid )
    {

		layout.removeAllViews();
		// Inflated with a null parent, so the layout params on the XML root are not applied.
		layout.addView(mInflater.inflate(viewid, null ) );
    }
    
    /**
     * PUSH deepens the stack and slides in from the right. POP slides from the left only if the
     * stack is non-empty. Any other case, including POP at depth zero, sets a null animation, so
     * no slide runs.
     */
    protected void setView( int viewid , AnimationEnum anim)
    {
		layout.removeAllViews();
		layout.addView(mInflater.inflate(viewid, null ) );
		
		Animation animation = null;
		if (anim == AnimationEnum.PUSH)
		{
			animStack.push(new R.integer());
			animation = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_right_slide"));
		}
		else if ( anim == AnimationEnum.POP)
		{
			if ( animStack.isEmpty() == false )
			{
				animStack.pop();
				animation = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_left_slide"));
			}
		}
		
	    layout.setAnimation(animation);

    }

    
    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException and a
     * null one throws NullPointerException.
     */
    protected static DisplayMetrics getDisplayMetrics( Context cx)
    {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)cx).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
    
    
    /**
     * Shows the back button and returns to the bind page or the login page with POP, so the
     * animation depth drops by one.
     */
    protected void setUpBackButton(final Boolean isFromBindView )
    {

    	ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
        backButton.setVisibility(View.VISIBLE);
    	backButton.setOnClickListener(new View.OnClickListener() 
    	{
            @Override
            public void onClick(View v) 
            {
            	if ( isFromBindView == true )
            	{
                	showBind(AnimationEnum.POP, true);
            	}
            	else
            	{
                	showLogin(AnimationEnum.POP);
            	}
            }
        });
    }  
    /**
     * Visibility is left to the layout here. Order: dismiss, a cancellation toast, then the
     * pay-cancel code to the result callback.
     */
    protected void setUpAlipayBackButton()
    {

    	ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
    	backButton.setOnClickListener(new View.OnClickListener() 
    	{
            @Override
            public void onClick(View v) 
            {
            	dismiss();
            	Toast.makeText(context_, "支付取消", Toast.LENGTH_SHORT).show();
            	XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_CANCEL,  "");
            }
        });
    }

    /**
     * Maps the close button's tag to a result code. The tag is compared against "UserCenter",
     * "Login" and "Register", and the tag itself comes from the page layout or caller.
     */
    protected void setUpCloseButton()
    {
    	

    	ImageButton close = (ImageButton) findViewById( Res.id("close") );
    	View.OnClickListener listener =  new View.OnClickListener() {

            @Override
            public void onClick(View v) 
            {        		 
                int id = v.getId();
                if ( id == Res.id("close") )
                {			
                	// Stays null when nothing should be reported, for example Register while
                	// binding with isNeedCallback already true; then the dialog only closes.
                	Integer retCode = null;
					if ( v.getTag().equals("UserCenter")  )
					{
						// The first close with isNeedCallback false re-arms the flag and reports
						// login success; later closes report platform-back.
						if( XDPlatform.isNeedCallback == false )
						{
							XDPlatform.isNeedCallback = true;
							retCode = Constants.XD_ACTION_RET_LOGIN_SUCCESS;
						}
						else
						{
							retCode = Constants.XD_ACTION_RET_PLATFORM_BACK;
						}
						
					}
					else if ( v.getTag().equals("Login"))
					{
						// While binding, the binding flag is cleared and the code depends on the
						// flags in turn: success if isNeedCallback was false, guest-bind failure
						// if isNeedBindCallback is set, otherwise platform-back. When not binding,
						// the code is login-cancel.
						if ( XDPlatform.isBinding )
						{
							XDPlatform.isBinding = false;
							
							if( XDPlatform.isNeedCallback == false )
							{
								XDPlatform.isNeedCallback = true;
								retCode = Constants.XD_ACTION_RET_LOGIN_SUCCESS;
							}
							else if( XDPlatform.isNeedBindCallback )
							{
								retCode = Constants.XD_ACTION_GUEST_BIND_FAILED;
							}
							else
							{
							
								retCode = Constants.XD_ACTION_RET_PLATFORM_BACK;
							}
							
						}
						else
						{
							retCode = Constants.XD_ACTION_RET_LOGIN_CANCEL;
						}
						// Reset for every Login close, whichever branch ran above.
						XDPlatform.isNeedBindCallback = false;
					}
					else if( "Register".equals( v.getTag() ) )
					{
						// Binding only clears the flag without choosing a code. The isNeedCallback
						// check below then overrides any code with login success.
						if ( XDPlatform.isBinding )
						{
							XDPlatform.isBinding = false;
						}
						else
						{
							retCode = Constants.XD_ACTION_RET_LOGIN_CANCEL;
						}
						
						if( XDPlatform.isNeedCallback == false )
						{
							XDPlatform.isNeedCallback = true;
							retCode = Constants.XD_ACTION_RET_LOGIN_SUCCESS;
						}
					}
				
					// The dialog and the container activity are gone before the result callback
					// runs, so a listener that opens new UI does not stack on top of this one.
					dismiss();  
					
					finishContainerActivity();
				
					if( retCode != null )
					{					
						XDCore.getInstance().getRetInfo().onResult(retCode,  "");					
					}

                }
            }
        };

        close.setOnClickListener(  listener  );
    }

    protected void finishContainerActivity()
    {
    	// Asks ActivityManager to finish the XDViewActivity instance hosting the dialog.
    	ActivityManager.getInstance().finishActivity(XDViewActivity.class);
    }
    	
    /**
     * Checks username, then password, focusing the first empty field; failures are only logged,
     * with no alert. Whitespace-only input counts as filled.
     */
    protected void submitLogin(EditText usernameEditor, EditText passwordEditor)
    {
    	if (usernameEditor.getText().toString().length() <=0 ){
    		Log.d("login", "用户名空"); 
    		usernameEditor.requestFocus(); 
    	}
    	else if (passwordEditor.getText().toString().length() <=0 )
    	{
    		Log.d("login", "密码空"); 
    		passwordEditor.requestFocus(); 
    	}
    	else
    	{
    		Log.d("login", "开始登录");
    	
    		XDLoginService.loginWithUsername( usernameEditor.getText().toString(), passwordEditor.getText().toString()  );
    	}
    }

    /**
     * An empty code shows an alert and stops; otherwise the code is sent through
     * XDLoginService.loginWithCode with the handler below.
     */
    protected void submitTwoAuth(final TextView code)
    {
        final CharSequence text = code.getText();
        if (TextUtils.isEmpty(text)) {
            XDView.alert("请输入验证码");
            return;
        }
        XDLoginService.loginWithCode(text.toString(), new JsonHttpResponseHandler() {
            // Per-request flag: onSuccess sets it when the response has an error, needCaptcha is
            // false or absent, and the error text contains the verification-code literal; onFinish
            // then clears the field so the user retypes it.
            private boolean keep;

            @Override
            public void onSuccess(JSONObject jsonObj) {
                if (jsonObj.has("error") && !jsonObj.optBoolean("needCaptcha")) {
                    String error = jsonObj.optString("error");
                    this.keep = error != null && error.contains("验证码");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Failure hides the platform progress bar and shows a network-error toast; the
                // field is left as typed.
                XDPlatform.dismissProgressBar();
                Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                if (this.keep && code != null) {
                    code.setText(null);
                }
            }
        });
    }
    
    /**
     * Checks run in order and the first failure alerts and focuses its field: username, password
     * empty, password shorter than 6 (so "abc" fails), phone number, then SMS code.
     */
    protected void submitRegister(EditText usernameEditor, EditText passwordEditor, 
    		EditText countryCodeEditor, EditText phoneNumberEditor, EditText verificationCodeEditor)
    {
     	if (usernameEditor.getText().length() <=0 ){
    		Log.d("register", "用户名空"); 
    		XDView.alert("用户名不能为空");
    		usernameEditor.requestFocus(); 
    	}
    	else if (passwordEditor.getText().length() <=0 )
    	{
    		Log.d("register", "密码空"); 
    		XDView.alert("密码不能为空");
    		passwordEditor.requestFocus(); 
    	}
        else if (passwordEditor.getText().length() <6 )
        {
            Log.d("register", "至少6位"); 
            XDView.alert("密码至少6位");
            passwordEditor.requestFocus(); 
        }	    	
    	else if (phoneNumberEditor.getText().length() <=0 )
    	{
    		Log.d("register", "电话号码空"); 
    		XDView.alert("请输入手机号码");
    		phoneNumberEditor.requestFocus(); 
    	}	
    	else if (verificationCodeEditor.getText().length() <=0 )
    	{
    		XDView.alert("请输入短信验证码");
    		verificationCodeEditor.requestFocus(); 
    	}	
    	
    	else
    	{
    		Log.d("register", "开始注册");
    		
    		// An empty country-code field falls back to its hint text, so the displayed default is
    		// what gets sent.
    		String countryCode;
    		if (countryCodeEditor.getText().toString().length() > 0)
    		{
                countryCode = countryCodeEditor.getText().toString(); 
    		}
    		else
    		{
    			countryCode = countryCodeEditor.getHint().toString(); 
    		}     		
    		
    		XDLoginService.register( usernameEditor.getText().toString(), passwordEditor.getText().toString(), countryCode, phoneNumberEditor.getText().toString(), verificationCodeEditor.getText().toString() );
    	}
    }	
   
    
    /**
     * Order: username, password, confirmation empty, password length, then match. Passwords
     * "abc123" and "abc124" fail the last check and focus the confirmation field.
     */
    protected void submitRegister(EditText usernameEditor, EditText passwordEditor, EditText checkPasswordEditor)
    {
    	if (usernameEditor.getText().toString().length() <=0 ){
    		Log.d("register", "用户名空"); 
    		XDView.alert("用户名不能为空");
    		usernameEditor.requestFocus(); 
    	}
    	else if (passwordEditor.getText().toString().length() <=0 )
    	{
    		Log.d("register", "密码空"); 
    		XDView.alert("密码不能为空");
    		passwordEditor.requestFocus(); 
    	}
       else if (checkPasswordEditor.getText().toString().length() <=0 )
        {
            Log.d("register", "确认密码空"); 
            XDView.alert("确认密码不能为空");
            checkPasswordEditor.requestFocus(); 
        }
        else if (passwordEditor.getText().toString().length() <6 )
        {
            Log.d("register", "至少6位"); 
            XDView.alert("密码至少6位");
            passwordEditor.requestFocus(); 
        }
        else if (!checkPasswordEditor.getText().toString().contentEquals(passwordEditor.getText().toString()))
        {
            Log.d("register", "确认密码不相同"); 
            XDView.alert("确认密码不相同");
            checkPasswordEditor.requestFocus(); 
        }       
        else
    	{
            Log.d("register", "开始注册");
    		// The confirmation text is passed to register as well, and by now it equals the
    		// password.
    		XDLoginService.register( usernameEditor.getText().toString(), passwordEditor.getText().toString(),checkPasswordEditor.getText().toString() );
    	}
    }

 
    /**
     * Closes the platform's root dialog first, then finishes the hosting XDViewActivity.
     */
    public static void close()
    {  
    	XDPlatform.getInstance().closeRootDialog();   
        ActivityManager.getInstance().finishActivity( XDViewActivity.class );
    }
    
    @Override
    public void dismiss()
    {
    	// The null check covers the case where animStack has not been set yet, since it is
    	// assigned only in goonInit after the Dialog constructor runs.
    	super.dismiss();
    	if ( animStack != null )
    	{
    		animStack.clear();
    	}
    }
    
    /**
     * Single-button alerts all use the same confirm label. Overloads without a context show on
     * ActivityManager's current activity, and msg is cast to String, so it must be a String.
     */
    public static void alert(CharSequence msg){
    	alert(msg, null);
    }
   
    
    public static void alert(Context cx, CharSequence msg)
    {
    	alert(cx, msg, null);
    }
    
    public static void alert(Context cx, CharSequence msg, View.OnClickListener listener)
    {

    	XDAlert.alert(cx, (String) msg, "确定", listener);

    }
       
    
    public static void alert(CharSequence msg, View.OnClickListener listener)
    {
    	Activity cx = ActivityManager.getInstance().currentActivity();
    	
    	XDAlert.alert(cx, (String) msg, "确定", listener);
    }
    
 
    /**
     * Same as the listener variant, but lets the caller choose whether the alert can be cancelled.
     */
    public static void alert(CharSequence msg, boolean cancelable, View.OnClickListener listener)
    {
    	Activity cx = ActivityManager.getInstance().currentActivity();
    	
    	XDAlert.alert(cx, (String) msg, "确定", listener, cancelable);
    }
    
    /**
     * Resolves the current activity and delegates to the context overload below.
     */
    public static void alert(CharSequence msg, CharSequence title, View.OnClickListener posListener, 
  		  View.OnClickListener negListener, String posButton, String negButton)
    {
    	Activity cx = ActivityManager.getInstance().currentActivity();
    	
    	XDViewCore.alert( cx,msg,title,posListener,negListener,posButton,negButton);

    }
    
    
    public static void alert(Context cx, CharSequence msg, CharSequence title, View.OnClickListener posListener, 
  		  View.OnClickListener negListener, String posButton, String negButton)
    {

    	// Two-button alert with caller-chosen labels; the final false is passed through to
    	// XDAlert.
    	XDAlert.alert(cx, (String) msg, posButton, negButton, posListener, negListener, false);
    }
    
    /**
     * On ACTION_DOWN only, a touch outside the focused EditText hides the keyboard. The event is
     * consumed just when the keyboard was actually hidden, so that tap does not also press
     * whatever lies underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {  
          
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {  
            // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）  
            View v = getCurrentFocus();  
              
            if (XDView.isShouldHideInput(v, ev)) 
            {  
                  
                if ( XDView.hideInputMethod( context_,v) ) 
                {  
                    return true; // 隐藏键盘时，拦截掉事件  
                }  
            }  
        }  
        return super.dispatchTouchEvent(ev);  
    }  
      
    /** 
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏 
     */
     
    static public  boolean isShouldHideInput(View v, MotionEvent event) {  
        if (v != null && (v instanceof EditText)) {  
            int[] leftTop = { 0, 0 };  
            // 获得当前得到焦点的View的位置  
            v.getLocationInWindow(leftTop);  
            int left = leftTop[0];  
            int top = leftTop[1];  
            int bottom = top + v.getHeight();  
            int right = left + v.getWidth();  
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {  
                // 点击的是输入框区域,保留点击EditText的事件  
                return false;  
            } else {  
                return true;  
            }  
        }  
        return false;  
    }  

    
    /**
     * Returns what hideSoftInputFromWindow reports, true only when the keyboard state actually
     * changed; v must be non-null, which the caller ensures through isShouldHideInput.
     */
    static public Boolean hideInputMethod(Context cx , View v)
    {  
        InputMethodManager imm = (InputMethodManager) cx.getSystemService(Context.INPUT_METHOD_SERVICE); 
        if (imm != null)
        {  
            return imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘  
        }
        return false;  
    }   
    
    /**
     * Looks up the progress bar and web view in the current page, so a layout with those ids must
     * be set first, as gotoAlipayQRcode does. In emulator pay mode the user agent is replaced.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setUpWebView( final String url )
    {
            
    	final ProgressBar progressbar = (ProgressBar) findViewById(Res.id("webview_progressbar"));
        WebView webview = (WebView) findViewById(Res.id("web"));
        WebSettings settings = webview.getSettings();
        
        Log.e("AliQRPay",url);
        
        if(XDCore.isEmulatorPay()){
        	settings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
        }
        
        webview.setWebViewClient(new WebViewClient() {
        	// Per-client flag: set once any navigation reaches the payment host, so a later
        	// navigation to the vendor domain is treated as a completed payment.
        	private  boolean isPaidflag = false;
        	
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Web", "Processing webview url click..." + url);

                
                if( url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
                	isPaidflag = true;
                }
                
                // For the OAuth callback, the WebView's cookies for the vendor site are copied
                // into a PersistentCookieStore and installed on the HTTP client before checkUser,
                // so SDK requests share the web session. "a=1; b=x=y" yields cookies a="1" and
                // b="x=y".
                if ( url.contains("/m/oauth_callback") )
                {
                    PersistentCookieStore myCookieStore = new PersistentCookieStore( XDPlatform._context );                    
                    String cookie = CookieManager.getInstance().getCookie("http://www.vendor.example/");
                                   
                    String[] cookies = cookie == null ? new String[0] : cookie.split(";");
                    for (String v : cookies)
                    {
                    	v = v.trim();
                        // split only at the first '=' so values containing '=' stay intact
                        String[] cookieSet = v.split("=", 2);
                        BasicClientCookie newCookie   =  new   BasicClientCookie( cookieSet[0], cookieSet[1]  );
                        newCookie.setVersion(0);
                        newCookie.setDomain(".vendor.example");
                        newCookie.setPath("/");
                        
                        
                        myCookieStore.addCookie(newCookie);
                        
                    }
                    
                    XDHTTPService.initialize_client().setCookieStore(myCookieStore);
                    
                    XDPlatform.getInstance().checkUser();
                    

                }
                else if (isPaidflag && url.matches("^(http|https)://.*\\.vendor\\.example/.*")) {
                	// The flag is reset before closing so a second vendor URL cannot report
                	// success twice.
                	isPaidflag = false;
                	XDViewCore.this.dismiss();
                	Toast.makeText(context_, "支付成功", Toast.LENGTH_SHORT).show();
                	XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_SUCCESS,  "");
				}
                else {
                	 // Every other URL loads in this same WebView; returning true below means the
                	 // WebView never navigates on its own.
                	 view.loadUrl(url);
				}
                
                return true;
            }
            
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
            {
                Log.d("Web", "doUpdateVisitedHistory: " + url);
            }
            
            // The initial scale is set on every finished page. Payment host pages scroll to the
            // element with id "content". The WeChat callback repeats the cookie import from the
            // OAuth path, but only after the page finishes loading.
            public void onPageFinished(WebView view, String url) {
            
            	view.setInitialScale(57);

            	if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
					view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
				}
                Log.d("Web", "Finished loading URL: " + url);
                if(url.contains("oauth/weixin_callback"))
                {
                    PersistentCookieStore myCookieStore = new PersistentCookieStore( XDPlatform._context );                    
                    String cookie = CookieManager.getInstance().getCookie("http://www.vendor.example/");
                                   
                    String[] cookies = cookie == null ? new String[0] : cookie.split(";");
                    for (String v : cookies)
                    {
                    	v = v.trim();
                        // split only at the first '=' so values containing '=' stay intact
                        String[] cookieSet = v.split("=", 2);
                        BasicClientCookie newCookie   =  new   BasicClientCookie( cookieSet[0], cookieSet[1]  );
                        newCookie.setVersion(0);
                        newCookie.setDomain(".vendor.example");
                        newCookie.setPath("/");
  
                        myCookieStore.addCookie(newCookie);
                        
                    }
                    
                    XDHTTPService.initialize_client().setCookieStore(myCookieStore);                    
                    XDPlatform.getInstance().checkUser();
                }

            }
            
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.d("Web", "Error: " + description);
            }
        });
        
        webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Null-safe for layouts without a progress bar: it is hidden at 100 and shown and
                // updated for any other value.
                if (progressbar != null)
                {
                    if (newProgress == 100) {
                        progressbar.setVisibility(View.GONE);
                    } else {
                        if (progressbar.getVisibility() == View.GONE)
                            progressbar.setVisibility(View.VISIBLE);
                        progressbar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // Settings are applied before loadUrl so they already hold for the first load. From
        // Lollipop on, third-party cookies are off by default in WebView, so they are enabled
        // explicitly.
        settings.setJavaScriptEnabled(true);       
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webview,
					true);
		}
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        webview.loadUrl( url );
    }
    /**
     * Plain AlertDialog on context_ whose only button dismisses it; no result code is sent.
     */
    public void paySuccess() {
       
        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
        builder.setMessage("充值成功！");
        builder.setTitle("恭喜您");
 
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() 
        {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
        builder.create().show();
    }
    
    /**
     * Same dialog shape as paySuccess with a retry message, and likewise sends no result code.
     */
    public void payFail() {
        
         AlertDialog.Builder builder = new AlertDialog.Builder(context_);
         builder.setMessage("充值失败，请重试");
         builder.setTitle("提示");
  
         builder.setPositiveButton("确认",
                 new DialogInterface.OnClickListener() 
         {
 			public void onClick(DialogInterface dialog, int which) 
 			{
 				dialog.dismiss();
 			}
 		});
         builder.create().show();
     }
    
    
    /**
     * The order id is appended to a fixed orders path and wrapped in the auto-login redirect. The
     * steps run in order because the back-button and web-view setup look up views that exist only
     * after the web layout is set.
     */
    public void gotoAlipayQRcode(String orderid) {
		
		
		String origin_url = "https://www.vendor.example/orders/pay/";
		String url = XDLoginService.getAutoLoginUrlWithRedirect( origin_url + orderid);
		Log.d("AliQR CODE", url); 
		
			setView(Res.layout("web"));
			setUpAlipayBackButton();
			setUpWebView(url);
			show();
		
	}
    
    
    
    /**
     * Uses XDPlatform._context's density, not this dialog's, and rounds half up: 15 dp at density
     * 1.5 gives 22.5 + 0.5 = 23. The Integer is unboxed, so it must be non-null.
     */
    public static int dip2px( Integer dipValue) {
		final float scale = XDPlatform._context.getResources().getDisplayMetrics().density;
																	
		return (int) (dipValue * scale + 0.5f);
	}
    
    
    /**
     * Swaps only when the platform is in landscape and the metrics are portrait-shaped, so
     * 1080x1920 becomes 1920x1080. The same object is mutated and returned.
     */
    private static DisplayMetrics setScreenSize(DisplayMetrics size)
    {

    	if( XDPlatform.getLandscape() == true && size.widthPixels < size.heightPixels)
    	{
    		int hold = 0;
    		hold = size.widthPixels;
    		size.widthPixels = size.heightPixels;
    		size.heightPixels = hold;
    	}
    	return size;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Empty override: the back key never closes the dialog, which closes only through its own
     * buttons or code.
     */
    @Override
    public void onBackPressed() {
        //do nothing

    }

    /**
     * Takes effect only on KitKat and later, by setting the immersive sticky flags on the window's
     * attributes; below that it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            int new_ui_options = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            params.systemUiVisibility = new_ui_options;
           getWindow().setAttributes(params);
            
        }
    }

}
