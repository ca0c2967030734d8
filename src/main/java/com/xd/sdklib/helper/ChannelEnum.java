/*
 * Names the three payment channels: UPPAY, ALIPAY and WX.
 */
package com.xd.sdklib.helper;

enum ChannelEnum {
    UPPAY,
    ALIPAY,
    WX
}
