/*
 * Sends a connect_state call to Dart with an int state and an optional message. The call is posted
 * to the main looper, which lets it be triggered from any thread while the channel is still used
 * on the main thread.
 */
package com.hm.etcapply;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class BleToolConfig {
    static private String connectstate = "connect_state";

    static public void configConnectState (MethodChannel channel, int state, String... args) {
        Map arguments = new HashMap();
        arguments.put("state", state);
        if (args != null && args.length > 0) {
            // Only args[0] is sent; any further extra arguments are ignored.
            arguments.put("msg", args[0]);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(connectstate, arguments);
            }
        });
    }
}
