package com.xd.sdklib.helper;

/**
 * An Alipay result as XDPayActivity posts it: the resultStatus code ("9000", "8000", "6001", ...).
 */
class Result {

    /**
     * The raw resultStatus string, not parsed into a number.
     */
    private String result;

    Result(String result) {
        this.result = result;
    }

    String getResult() {
        return result;
    }
}
