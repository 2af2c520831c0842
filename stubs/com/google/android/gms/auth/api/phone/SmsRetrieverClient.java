/*
 * Stand-in for Google Play services' SmsRetrieverClient: Play services is not on this device,
 * so no SMS is watched and startSmsUserConsent starts nothing. On a phone Play services then
 * broadcasts SmsRetriever.SMS_RETRIEVED_ACTION with a consent intent, which MainActivity handles.
 */
package com.google.android.gms.auth.api.phone;

public class SmsRetrieverClient
{
    /**
     * Returns void here, while the real method returns a Task and begins waiting for one matching
     * SMS.
     */
    public void startSmsUserConsent(String senderPhoneNumber)
    {
    }
}
