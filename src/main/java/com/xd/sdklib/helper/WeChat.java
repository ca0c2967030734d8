package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tags the payment JSON as pingpp (WeChat pay through Ping++) before handing it to XDPayActivity.
 */
class WeChat implements IPayChannel {
    @Override
    public String getChannelName() {
        return "微信";
    }

    @Override
    public void pay(Object payment) {
        // Changes the caller's JSON in place. A JSONException is only printed, and the payment
        // still starts.
        try {
            ((JSONObject) payment).put("paymentType", "pingpp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDPayActivity.payForAlipay((JSONObject) payment);
    }
}
