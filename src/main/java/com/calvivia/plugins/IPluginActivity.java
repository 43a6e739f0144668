package com.calvivia.plugins;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

//! \addtogroup android
//! @{

/**
 * Activity callbacks that CalviviaHelper hands on to a registered plugin.
 */
public interface IPluginActivity
{
    void onPluginCreate(Bundle savedInstanceState);

    void onPluginResume();

    void onPluginPause();

    void onPluginDestroy();

    void onPluginActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    // returns true if the plugin handled the back key
    boolean onPluginBackPressed();

    void onPluginStop();

    void onPluginStart();

    void onPluginConfigurationChanged(Configuration newConfig);

    void onPluginNewIntent(Intent intent);

    void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

//! @}
