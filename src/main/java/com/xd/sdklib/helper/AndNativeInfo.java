/*
 * Builds a JSONObject of device and app identifiers (IMEI, Android ID, build serial, OS version
 * text and package name), or returns null for a null context. Android ID and IMEI fall back to an
 * empty string when their lookup fails or gives an unusable value, and the serial stays empty if
 * its lookup throws. The IMEI comes by reflection from a TapDB helper class when that class is
 * present.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AndNativeInfo {
    public  static JSONObject getAndNativeInfo(Context context) {
        if (null == context) {
            return null;
        }
        String serialno = "";
        String OS = null;
        String packageName = null;
        //IMEI
        String IMEI = "";
        String ANID = "";
        try {
             Class c = null;
            // Above Android N (API 24) the serial comes from Build.SERIAL; on older versions it is
            // the ro.serialno system property read through SystemProperties.get by reflection.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) {
                serialno = android.os.Build.SERIAL;
            } else {
                c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serialno = (String)(get.invoke(c, "ro.serialno"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        OS = android.os.Build.VERSION.RELEASE;
        // An empty release, or one longer than 256 characters, becomes unknown; otherwise it is
        // prefixed, e.g. 9 becomes Android 9.
        if (OS  == null || OS.length() == 0 || OS.length() > 256) {
            OS = "unknown";
        } else {
            OS = "Android " + OS;
        }
        //获取手机的唯一设备ID
        ANID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (null != ANID) {
            // An empty Android ID, or one longer than 64 characters, is dropped and later written
            // as an empty string.
            if (0 == ANID.length() || ANID.length() > 64) {
                ANID = null;
            }
        }
        //获得IMEI
        try {
            Class cls = Class.forName("com.tapdb.util.deprecated.IMEI");
            IMEI = (String)cls.getMethod("getIMEI", Context.class).invoke(null,context);
        } catch (Exception e) {
            Log.e("TapDB", " getIMEI error = " + e);
            e.printStackTrace();
        }

        //获取本包名
        packageName = context.getPackageName();
        //组装参数
        JSONObject mInfoMap = new JSONObject();
        try{
            mInfoMap.put("IMEI",IMEI == null ? "":IMEI);
            mInfoMap.put("ANID",ANID == null ? "":ANID);
            mInfoMap.put("build_serial",serialno);
            mInfoMap.put("os_version",OS);
            mInfoMap.put("app_package",packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mInfoMap;
    }
}
