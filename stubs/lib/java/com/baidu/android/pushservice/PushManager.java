// Stand-in for Baidu push's PushManager: no push cloud here; it logs the start and keeps the api key.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    /** The api key of the last startWork call. */
    public static String apiKey;

    public static void startWork(Context context, int loginType, String apiKey) {
        PushManager.apiKey = apiKey;
        Log.i("PushManager", "startWork loginType=" + loginType + " apiKey=" + apiKey);
    }
}
