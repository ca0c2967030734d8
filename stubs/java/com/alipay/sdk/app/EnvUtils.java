// Stand-in for the Alipay SDK's environment switch (written from the callers, no product source).
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        SANDBOX, ONLINE
    }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum env) {
        EnvUtils.env = env;
    }
}
