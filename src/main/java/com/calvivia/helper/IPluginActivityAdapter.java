/*
 * Gives empty implementations of every IPluginActivity callback, so a plugin subclasses it and
 * overrides only the callbacks it needs. The back-press callback returns false, leaving the key
 * unhandled. removeSelf unregisters the adapter from CalviviaHelper on a later main-thread turn,
 * not immediately.
 */
package com.calvivia.helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calvivia.plugins.IPluginActivity;

//! \addtogroup android
//! @{

public class IPluginActivityAdapter implements IPluginActivity
{
    protected void removeSelf() {
        // delay removal until current ActivityListener loop finished running, otherwise it would crash!
        final IPluginActivityAdapter adapter = this;
        // Posting to the main looper delays removal until the current notify loop has returned.
        // Until the Runnable runs, the adapter stays in the listener set.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CalviviaHelper.getInstance().removePluginActivityListener(adapter);
            }
        });
    }

    @Override
    public void onPluginCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onPluginResume() {

    }

    @Override
    public void onPluginPause() {

    }

    @Override
    public void onPluginDestroy() {

    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public boolean onPluginBackPressed() {
        // False means the key is not consumed, so CalviviaActivity passes it to the default key
        // handling unless another plugin claims it.
        return false;
    }

    @Override
    public void onPluginStop() {

    }

    @Override
    public void onPluginStart() {

    }

    @Override
    public void onPluginConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onPluginNewIntent(Intent intent) {

    }

    @Override
    public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}

//! @}
