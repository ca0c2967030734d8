/*
 * Reads a JSON asset named adConfig, keeps its channel and channelName values in static fields,
 * and forwards setup and tracking calls by reflection to com.xd.ads.XDAdSdk when that class is on
 * the classpath. initAdSdk fills both fields and then initializes the ad SDK, while the two
 * getters each fill one field lazily. sendEvent, sendIsDebug and sendRegisterEventWithUniqueId do
 * nothing until both fields are non-empty, so they depend on an earlier initAdSdk or on both
 * getters having run. Reflection failures, including a missing class, are logged and swallowed.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad SDK Helper
 */
public class AdSdkUtill {
    private static final String TAG = "AdSdkUtil";
    private static String channel;
    private static String channelName;

    /**
     * Returns the asset's lines joined with no separators, or null when it cannot be opened or
     * read; once created, the reader is closed on every path.
     */
    private static String getSDKConfig(Context context){
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(assetManager.open("adConfig"));

            bf = new BufferedReader(inputReader);
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();

        } catch (IOException e) {
            Log.e(TAG, "get sdk config file error = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if(null != bf) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取渠道的中文名字
     * @param   context    Context
     * @return  渠道名
     */
    public static String getChannelName(Context context) {
        if (channelName == null) {
            String originStr = getSDKConfig(context);
            // A missing config is not cached, so the next call reads the asset again.
            if (originStr == null) return null;
            JSONObject object;
            try {
                object = new JSONObject(originStr);
                // getString throws when the key is absent; that is logged and leaves the field
                // null for a later retry.
                channelName = object.getString("channelName");
                return channelName;
            } catch (JSONException e) {
                Log.e(TAG, " AdSdk 渠道配置文件格式出错");
                e.printStackTrace();
            }
        }
        return channelName;
    }

    /**
     * 获取渠道的英文
     * @param   context    Context
     * @return  渠道
     */
    public static String getAdChannel(Context context) {
        if (channel == null) {
            String originStr = getSDKConfig(context);
            if (originStr == null) return null;
            JSONObject object;
            try {
                object = new JSONObject(originStr);
                channel = object.getString("channel");
                return channel;
            } catch (JSONException e) {
                Log.e(TAG, " AdSdk 渠道配置文件格式出错");
                e.printStackTrace();
            }
        }
        return channel;
    }
    /**
     * 初始化AD SDK
     * @param   appId    appId
     * @return  渠道名
     */
    public static String initAdSdk(Context context, String appId) {
        String originStr = getSDKConfig(context);
        if (null == originStr) {
            return null;
        }
        JSONObject object;
        try {
            object = new JSONObject(originStr);
            channel = object.getString("channel");
            channelName = object.getString("channelName");
            // optBoolean gives false when isDebug is absent; sendIsDebug runs only after both
            // fields are assigned because it checks them itself.
            boolean isDebug = object.optBoolean("isDebug");
            sendIsDebug(isDebug);
        } catch (JSONException e) {
            // On a parse error the fields keep whatever was assigned before the failure, for
            // example channel set but channelName still null, which counts as invalid below.
            Log.e(TAG, " AdSdk 配置文件格式出错");
        }

        // An invalid channel skips the ad SDK init and returns channelName as it stands, possibly
        // null or empty.
        if (isChannelInvalid()) {
            return channelName;
        }

        try {
            Log.d(TAG, " get channel = " + channel + " channelName = " + channelName);
            Class adSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method init = adSdkClass.getMethod("init", Context.class, String.class, String.class, String.class);
            // The static init method is invoked with a null receiver and context, appId, channel
            // and channelName in that order.
            init.invoke(null, context, appId, channel, channelName);
        } catch (Exception e) {
            Log.e(TAG, "未导入AdSdk jar包");
            e.printStackTrace();
        }
        return channelName;
    }

    /**
     *  发送session事件
     * @param   value    session事件类型
     */
    public static void sendSessionEvent(int value, Context context) {
        // Unlike sendEvent, this does not check the channel fields, so it reaches XDAdSdk even
        // before initAdSdk.
        try {
            Log.d(TAG, " send SessionEvent = " + value);

            Class adSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method method = adSdkClass.getMethod("logSessionAction", int.class, Context.class);
            method.invoke(null, value, context);
        } catch (Exception e) {
            Log.e(TAG, " send session event error = " + e);
            e.printStackTrace();
        }
    }

    /**
     *  发送事件上报广告事件
     *  AdSdkUtill.EVENT_LOGIN 登陆成功；
     *  AdSdkUtill.EVENT_REGISTER 注册成功；
     *  AdSdkUtill.EVENT_UNIQUE_ID ;
     *
     * @param   event    事件类型
     * @param   params   上报的数据 为json格式 简单数据如登陆 ：｛"method":"quick","isSuccess":"1"｝
     */
    public static void sendEvent(int event, String params) {
        if(isChannelInvalid()) {
            return;
        }

        try {
            Log.d(TAG, " send Event = " + event);

            Class adSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method method = adSdkClass.getMethod("logAction", int.class, String.class);
            method.invoke(null,event,params);
        } catch (Exception e) {
            Log.e(TAG, " send session event error = " + e);
            e.printStackTrace();
        }
    }

    /**
     * 设置是否为测试模式
     */
    public static void sendIsDebug(boolean isDebug) {
       if (isChannelInvalid()) {
            return;
        }
        try {
            Log.d(TAG, " set debug " + isDebug);
            Class adSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method method = adSdkClass.getMethod("setIsDebug", boolean.class);
            method.invoke(null,isDebug);
        } catch (Exception e) {
            Log.e(TAG, " set debug  error = " + e);
            e.printStackTrace();
        }
    }

    /**
     *
     *  发送登录事件；一个uniqueId 首次出现时另外发送注册事件
     * @param   context    Context
     * @param   uniqueId   验证id
     * @param   type       登录方式
     */
    public static void sendRegisterEventWithUniqueId(Context context, String uniqueId,String type) {
        if (isChannelInvalid()) {
            return;
        }
        // Known ids are kept as one comma-joined string under key id in the private preferences
        // file uniqueId. Example: with a,b stored, uniqueId c stores a,b,c and sends register then
        // login, while uniqueId b sends only login.
        boolean isNewId = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("uniqueId",Context.MODE_PRIVATE);
        String idStr = sharedPreferences.getString("id", null);
        if (idStr == null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("id", uniqueId);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new list for the next call.
            editor.apply();
            isNewId = true;
        }else {
            String[] ids = idStr.split(",");
            List asList = Arrays.asList(ids);
            if (asList.indexOf(uniqueId) < 0) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("id", idStr + "," + uniqueId);
                editor.apply();
                isNewId = true;
            }
        }
        JSONObject registerParams = new JSONObject();
        try {
            registerParams.put("method",type);
            registerParams.put("isSuccess","1");
            if(isNewId){
                // Both events carry the same method and isSuccess payload, and register is sent
                // first.
                sendEvent(EVENT_REGISTER, registerParams.toString());
            }
            sendEvent(EVENT_LOGIN, registerParams.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断渠道是否无效
     *
     */
    private static boolean isChannelInvalid() {
       // Valid only when channel and channelName are both non-null and non-empty.
       return (channel == null || channel.length() == 0) || (channelName == null || channelName.length() == 0);
    }

    /**
     * Int codes passed as the event argument; EVENT_REGISTER and EVENT_LOGIN are sent by
     * sendRegisterEventWithUniqueId.
     */
    public static final int EVENT_ON_RESUME = 25;
    public static final int EVENT_ON_PAUSE = 26;
    public static final int EVENT_UNIQUE_ID = 19;
    public static final int EVENT_REGISTER = 20;
    public static final int EVENT_LOGIN = 14;
}
