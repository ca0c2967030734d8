/*
 * Payment channel labelled 支付宝: pay tags the payment, which must be a JSONObject, with paymentType
 * alipay and passes it to XDPayActivity.payForAlipay.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

class Alipay implements IPayChannel {
    @Override
    public String getChannelName() {
        return "支付宝";
    }

    @Override
    public void pay(Object payment) {
        try {
            ((JSONObject) payment).put("paymentType", "alipay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDPayActivity.payForAlipay((JSONObject) payment);
    }
}
