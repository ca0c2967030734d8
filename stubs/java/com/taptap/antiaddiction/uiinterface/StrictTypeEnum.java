// Stand-in for the anti-addiction kit's strictness type (written from the callers, no product source).
package com.taptap.antiaddiction.uiinterface;

public enum StrictTypeEnum {
}
