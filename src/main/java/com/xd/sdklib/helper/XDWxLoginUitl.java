/*
 * Launches a separate helper app, package "com.xd.wxlogin", to get a login code or run a payment,
 * and offers to install that app from a bundled asset when it is missing or older than the
 * required version. A static Activity, which the constructor and every getInstance call overwrite,
 * is shared by all methods: results are started from it and toasts are shown on it. The host
 * activity must forward its onActivityResult to onActivityResultData, which dismisses the progress
 * bar shown at launch and hands a successful code to XDCore.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XDWxLoginUitl {
    
    /**
     * Request code for login. onActivityResultData also requires the result code to equal this
     * value, so the helper app must return 1314 as its result code for a login result to be
     * accepted.
     */
    private final static int WX_LOGIN_ONRESULT_CODE = 1314;
    private final static int WX_PAY_ONRESULT_CODE = 20001;
    /**
     * Minimum versionCode of the helper app. getAppVersion returns 0 when the package is absent,
     * so an absent app fails the same check as, for example, an installed version 2.
     */
    private final static int wxapkVersion = 3;//授权用apk版本
    
    
    private static XDWxLoginUitl instance;
    public  XDWxLoginUitl(Activity context){
        setActivity_(context);
        
    }
    
    /**
     * The instance is built on the first call only, but every call replaces the shared activity,
     * so the most recent caller's activity is the one used for launching and toasts.
     */
    public static XDWxLoginUitl getInstance(Activity context){
        
        
        if (instance == null){
            synchronized (XDWxLoginUitl.class) {        //只有一个进入
                instance = new XDWxLoginUitl(context);
            }
        }
        setActivity_(context);
        return  instance; //直接返回
        
        
    }
    
    //loginOrPay = login 表示登录， pay表示支付
    public void openWXLoginApk(final String loginOrPay, String data, final Context context) {
        
        // Both checks are needed because isAppInstalled says nothing about the version; either
        // failing leads to the install prompt.
        if (isAppInstalled("com.xd.wxlogin") && (getAppVersion("com.xd.wxlogin")>=wxapkVersion)) {
            Intent intent = new Intent();
            
            // loginOrPay must not be null, since equals is called on it; only the exact strings
            // "login" and "pay" are accepted.
            if(loginOrPay.equals("login")) {
                intent.setClassName("com.xd.wxlogin", "com.xd.wxlogin.MainActivity");
                getActivity_().startActivityForResult(intent, WX_LOGIN_ONRESULT_CODE);
            }else if(loginOrPay.equals("pay")) {
                intent.setClassName("com.xd.wxlogin", "com.xd.wxlogin.PayActivity");
                // Only the pay path forwards the caller's data, under the extra key "data".
                intent.putExtra("data", data);
                getActivity_().startActivityForResult(intent, WX_PAY_ONRESULT_CODE);
            }else {
                // Unknown mode: return before the progress bar is shown, because no result will
                // come back to dismiss it.
                Toast.makeText(activity_, "参数错误", Toast.LENGTH_SHORT).show();
                return;
            }

            // The bar stays up until onActivityResultData receives a matching login result.
            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);


        } else {
            // Arguments are message, title, the install listener, the cancel listener, which does
            // nothing, and then the two button labels.
            XDView.alert(context,
                    "请先安装最新的“心动平台工具包”，是否现在安装？",
                    "",
                    new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View arg0) {
                            // 安装微信授权
                            try {
                                // The asset is copied to external storage before the installer
                                // opens it, so a storage volume that is not mounted ends the
                                // attempt here.
                                if (!Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    Toast.makeText(getActivity_(), "SD卡不可用！", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                InputStream in = getActivity_().getAssets().open("WXLogin.apk");
                                File apkFile = new File(Environment.getExternalStorageDirectory(),
                                        "WXLogin.apk");
                                // A stale copy from an earlier attempt is removed so that the
                                // asset is written fresh.
                                if (apkFile.exists()) {
                                    apkFile.delete();
                                }
                                // inputStreamToFile closes both streams itself.
                                inputStreamToFile(in, apkFile);
                                String fileName = Environment.getExternalStorageDirectory()
                                        + "/WXLogin.apk";
                                // ACTION_VIEW with the package-archive MIME type hands the copied
                                // file to the system installer.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(new File(fileName)),
                                        "application/vnd.android.package-archive");
                                getActivity_().startActivity(intent);
                                
                            } catch (IOException | RuntimeException e) {
                                // a file URI handed to the installer throws on Android 7 and later
                                e.printStackTrace();
                                Toast.makeText(getActivity_(), "安装失败！", Toast.LENGTH_SHORT).show();
                            }
                            
                        }
                        
                        
                    },
                    
                    
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            
                        }
                    },
                    "安装",
                    "取消"
            );
        }
        
    }
    
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // Both codes must equal 1314; any other request or result code, pay results included, is
        // ignored.
        if(resultCode==WX_LOGIN_ONRESULT_CODE&&requestCode==WX_LOGIN_ONRESULT_CODE) {



            XDPlatform.dismissProgressBar();

            // The "result" extra holds either a login code or one of the markers "xd_cancel" and
            // "xd_denied", matched below ignoring case.
            String wxcode = data.getStringExtra("result");


            Log.d("startview获得的微信code",wxcode);

            if (wxcode.equalsIgnoreCase("xd_cancel")) {
                // The shared activity may be null if no instance has been set up yet, so the toast
                // is skipped.
                if (getActivity_() != null) {
                    Toast.makeText(getActivity_(), "请先授权微信登录！", Toast.LENGTH_SHORT).show();
                }
            } else if (wxcode.equalsIgnoreCase("xd_denied")) {
                if (getActivity_() != null) {
                    Toast.makeText(getActivity_(), "微信登录被拒绝！", Toast.LENGTH_SHORT).show();
                }


            } else {
                // An empty code is dropped without any message.
                if (wxcode.length() > 0) {
                    XDCore.getInstance().wxLogin(wxcode, "app");
                }
            }

        }
    }
    
    
    //获取版本号
    private int getAppVersion(String packageName) {
        // Returns versionCode, or 0 when the package is not found.
        PackageManager pm = getActivity_().getPackageManager();
        int vn=0;
        try
        {
            PackageInfo info=pm.getPackageInfo(packageName, 0);
            vn=info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            vn = 0;
        }
        return vn;
    }
    
    //判断应用是否安装
    private boolean isAppInstalled(String packageName) {
        // Presence is decided by whether getPackageInfo throws; the GET_ACTIVITIES flag only
        // changes what the ignored result carries.
        PackageManager pm = getActivity_().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        
        return installed;
    }
    //将输入流写入文件
    private static void inputStreamToFile(InputStream ins,File file) throws IOException {
        // Copies in 8192-byte chunks until read returns -1; the finally block closes the output
        // and then the input even if a write throws.
        OutputStream os = new FileOutputStream(file);
        try {
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } finally {
            os.close();
            ins.close();
        }
    }
    
    
    Handler handlerTimer = new Handler();    //定时器
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                XDPlatform.dismissProgressBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    public static Activity getActivity_() {
        return activity_;
    }
    
    public static void setActivity_(Activity activity_) {
        XDWxLoginUitl.activity_ = activity_;
    }
    
    /**
     * Static, so it outlives any one instance and is read from the static onActivityResultData.
     */
    private static Activity activity_;
}
