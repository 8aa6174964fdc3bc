/*
 * Application subclass whose onCreate only runs the framework's default startup.
 */
package com.fenrovex.cusa.meapmobile.android;

import android.app.Application;

public class MeapMobileApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
