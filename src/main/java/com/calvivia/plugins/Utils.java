package com.calvivia.plugins;

import android.util.Log;

//! \addtogroup android
//! @{

public class Utils
{
    // writes a debug line to the Android log
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}

//! @}
