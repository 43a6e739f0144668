package com.calvivia.plugins.parse;

import android.app.Application;

import com.calvivia.helper.CalviviaHelper;

/** A plugin class that CalviviaApplication loads by name; it registers as plugins do. */
public class ParseItem
{
    public static Application created;

    static {
        CalviviaHelper.getInstance().addApplicationListener(application -> created = application);
    }
}
