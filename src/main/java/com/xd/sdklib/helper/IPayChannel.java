package com.xd.sdklib.helper;

/**
 * A pay button's channel: tags the order JSON with its payment type and starts the payment.
 */
interface IPayChannel {
    /**
     * The label shown on the pay button, e.g. "微信".
     */
    String getChannelName();

    void pay(Object payment);
}
