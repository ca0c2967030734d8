/*
 * Collects the app's package details, activity names, target SDK, a cleartext meta-data flag and
 * MD5 digests of its signing certificates. It then adds the caller's app id, channel, version and
 * TapDB flags and posts the result as JSON to /check/config through XDHTTPService. getManifestInfo
 * builds the base object, sendConfig extends it and sendConfigRequestToServer sends it; nothing
 * from the reply reaches the caller. An error while gathering stops later fields, but the partial
 * object is still sent.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报App的各项配置，主要上报Manifest里与联运相关的配置以及开发者在init时传递的参数
 *
 */
public class ConfigParamsCheck {
    /**
     * 获取manifest 里的SDK参数，与联运相关的部分
     *
     * 包名、versionCode、versionName、activities、targetSDKVersion，
     * 明文流量配置、app签名(MD5)
     */
    private static JSONObject getManifestInfo(Context context) {
        if (null == context) return null;
        JSONObject params = new JSONObject();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo;
        int versionCode;
        String versionName;

        try {
            //获取包名，版本名称，版本号
            packageInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES | PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            params.put("packageName",packageName);
            params.put("versionCode",versionCode);
            params.put("versionName",versionName);

            //获取所有已注册Activity
            List<String> activities = new ArrayList<>();
            ActivityInfo[] activityInfos = packageInfo.activities;
            for (ActivityInfo info : activityInfos) {
                activities.add(info.name);
            }
            params.put("activities",activities);

            //获取targetSdkVersion
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName,PackageManager.GET_META_DATA);
            int targetSDKVersion = appInfo.targetSdkVersion;
            params.put("targetSdkVersion",targetSDKVersion);

            //检查明文流量
            Bundle mata = appInfo.metaData;
            // This reads a meta-data entry named usesCleartextTraffic, not a manifest attribute;
            // it defaults to false, and the key is left out when the app declares no meta-data.
            if (mata != null) {
                boolean cleartextTrafficPermitted = mata.getBoolean("usesCleartextTraffic", false);
                params.put("usesCleartextTraffic",cleartextTrafficPermitted);
            }

            //校验app签名md5
            List<String> signMD5s = new ArrayList<>();
            // Signatures need a separate query with GET_SIGNATURES, and each certificate's bytes
            // are hashed with a fresh MD5 instance.
            PackageInfo info = packageManager.getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            for (Signature signature : signatures) {
                byte[] byteSig = signature.toByteArray();
                MessageDigest md5;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                    if(null != md5) {
                        md5.update(byteSig);
                        byte[] digest = md5.digest();
                        StringBuilder hex = new StringBuilder();
                        for(byte digestByte : digest) {
                            int p = digestByte & 0xff;
                            // OR-ing with 0x100 forces three hex digits and substring(1, 3) drops
                            // the leading 1, keeping a zero-padded pair: byte 0x0a gives p 10,
                            // then 0x10a, "10a", "0a".
                            hex.append(Integer.toHexString(0x100 | p).substring(1, 3));
                        }
                        signMD5s.add(hex.toString());
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            if (signMD5s.size() > 0) {
                // The digests are stored as the list's toString text, such as [3f0a..., 9b21...],
                // and only when at least one was computed.
                params.put("signatures",signMD5s.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 上传与联运相关的配置项
     * @param appid appid
     * @param channel channel
     * @param version version
     */
    public static void sendConfig(Context context, String appid, String channel, String version,
                                  boolean enableTapdb) {
        JSONObject params = getManifestInfo(context);
        // Only a null context yields null here, in which case nothing is sent.
        if (params == null) return;
        try {
            params.put("appId",appid);
            params.put("channel",channel);
            params.put("version",version);
            params.put("enableTapdb",enableTapdb);
            try {
                Class cls = Class.forName("com.tapdb.sdk.TapDB");
                // Class.forName returns a class or throws, so hasTapDb is true whenever TapDB is
                // on the classpath and false when the lookup throws ClassNotFoundException.
                boolean hasTapDB = (cls != null);
                params.put("hasTapDb",hasTapDB);
            } catch (ClassNotFoundException e) {
                params.put("hasTapDb",false);
            }
            Log.d("configParams",params.toString());
            sendConfigRequestToServer(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void sendConfigRequestToServer(JSONObject params) {
        if (null == params) return;
        try {
            Log.d("config","send config request");
            // The body is the JSON text encoded as UTF-8 and posted with a JSON content type;
            // exceptions while building or posting are printed, not passed on.
            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
            XDHTTPService.post("/check/config", entity, "application/json;charset=utf-8",
                    new JsonHttpResponseHandler() {
                        // 返回成功
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            try {
                                // The reply's code field is read as an int; a missing or
                                // non-numeric code throws and is printed.
                                int status = response.getInt("code");
                                if (status != 200) {
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        //请求失败
                        @Override
                        public void onFailure(Throwable e, JSONObject errorResponse) {
                            super.onFailure(e, errorResponse);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
