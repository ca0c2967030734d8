/*
 * Reads the network operator code from TelephonyManager and returns an empty string when the
 * telephony service is unavailable.
 */
package com.xd.sdklib.helper.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class RegionUtil
{
    public static String getProviderName(Context ctx)
    {
        String ProvidersName = "";

        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        if ( telephonyManager != null )
        {
            ProvidersName = telephonyManager.getNetworkOperator();
        }

        return ProvidersName;
    }


}
