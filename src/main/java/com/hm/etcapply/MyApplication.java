package com.hm.etcapply;

import android.app.Application;
import android.content.Context;

import com.secneo.sdk.Helper;

/**
 * Application subclass that calls Helper.install from the imported SDK as soon as the base context
 * is attached.
 */
public class MyApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //初始化加固 SDK
        Helper.install(MyApplication.this);
    }
}
