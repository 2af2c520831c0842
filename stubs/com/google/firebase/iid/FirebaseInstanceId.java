/*
 * Stand-in for Firebase's FirebaseInstanceId: Firebase's token server can't be reached here.
 * It makes one random token for the app instance and returns that same token on every call.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    /**
     * A new UUID on each process start, unlike Firebase, whose token is kept across restarts and
     * may be null until it has been fetched.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance()
    {
        return instance;
    }

    public String getToken()
    {
        return token;
    }
}
