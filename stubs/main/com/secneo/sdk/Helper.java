// Stand-in for the app-protection SDK's Helper, which is not here: install hardens nothing and
// only logs that the application asked for it.
package com.secneo.sdk;

import android.app.Application;
import android.util.Log;

public class Helper {
    public static void install(Application application) {
        Log.i("SecNeoHelper", "install " + application.getClass().getName());
    }
}
