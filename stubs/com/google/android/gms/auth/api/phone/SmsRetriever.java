/*
 * Stand-in for Google Play services' SmsRetriever: Play services is not on this device.
 * It holds the names of the broadcast that Play services sends and of its extras.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever
{
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    /**
     * Ignores context and returns a client that does nothing, unlike Play services, whose
     * getClient returns a client bound to the given context.
     */
    public static SmsRetrieverClient getClient(Context context)
    {
        return new SmsRetrieverClient();
    }
}
