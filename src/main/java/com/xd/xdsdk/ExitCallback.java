/*
 * Exit-prompt callback whose two hooks default to no-ops, so subclasses override only what they
 * handle.
 */
package com.xd.xdsdk;

public abstract class ExitCallback {

    public void onConfirm() {

    }

    public void onCancle() {

    }

}
