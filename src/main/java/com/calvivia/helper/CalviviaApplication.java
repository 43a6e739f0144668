/*
 * Starts the application by storing the application context statically and loading optional plugin
 * classes by name. It then tells application listeners the app was created. Plugins are loaded
 * first, so any listener a plugin class registers while it initialises receives the create event.
 */
package com.calvivia.helper;

import android.content.Context;

import org.qtproject.qt.android.bindings.QtApplication;

public class CalviviaApplication extends QtApplication
{
    /**
     * Null until onCreate has run.
     */
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();

        // load plugin classes if present, missing ones are ignored
        initializePlugins("com.calvivia.plugins.parse.ParseItem",
                          "com.calvivia.plugins.branch.BranchItem",
                          "com.calvivia.plugins.gigya.GigyaItem");

        CalviviaHelper.getInstance().notifyApplicationCreate(this);
    }

    private void initializePlugins(String... pluginClasses) {
        for(String item : pluginClasses) {
            try {
                // Class.forName also initialises the class, running its static initialisers; a
                // class absent from the build throws and is skipped.
                Class.forName(item);
            } catch (Exception ignored) {
            }
        }
    }

    public static Context getContext() {
        return context;
    }
}
