/*
 * Serves as the Qt host activity and relays each lifecycle, result, permission, key, configuration
 * and new-intent callback to the CalviviaHelper singleton. CalviviaHelper then calls every
 * registered plugin listener. Almost every override runs the framework's super method first and
 * the plugins second. onDestroy is the exception: plugins are told before the activity is torn
 * down. The activity also tracks whether it is between resume and pause, and the orientation it
 * requested at creation.
 */
package com.calvivia.helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Forwards lifecycle and system callbacks to the plugin listeners held by CalviviaHelper.
 */
public class CalviviaActivity extends QtActivity
{
    /**
     * Set once in onCreate; later setRequestedOrientation calls do not change it, so it keeps the
     * creation-time value.
     */
    private int m_defaultOrientation;
    /**
     * True only between onResume and onPause; false before the first resume.
     */
    private boolean m_visible;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, so it includes any orientation set during Qt's own setup.
        m_defaultOrientation = getRequestedOrientation();
        // Plugins get the same bundle the activity got, which is null on a fresh start.
        CalviviaHelper.getInstance().notifyPluginsCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        CalviviaHelper.getInstance().notifyPluginsStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_visible = true;
        CalviviaHelper.getInstance().notifyPluginsResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        m_visible = false;
        CalviviaHelper.getInstance().notifyPluginsPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        CalviviaHelper.getInstance().notifyPluginsStop();
    }

    @Override
    protected void onDestroy()
    {
        // Runs before super.onDestroy so plugins can still use the activity; it also empties the
        // plugin listener set.
        CalviviaHelper.getInstance().notifyPluginsDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        CalviviaHelper.getInstance().notifyPluginsSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        CalviviaHelper.getInstance().notifyPluginsActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CalviviaHelper.getInstance().notifyPluginsRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key goes to plugins first, and every plugin is called. If any returns true the
        // key is consumed and super never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK && CalviviaHelper.getInstance().notifyPluginsOnBackPressed())
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        // default onBackPressed calls finish(), which will close the whole app
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        CalviviaHelper.getInstance().notifyPluginsOnConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls return this one and not the
        // launch intent.
        setIntent(intent);
        CalviviaHelper.getInstance().notifyPluginsOnNewIntent(intent);
    }

    public boolean isVisible() {
        return m_visible;
    }

    public int getDefaultOrientation() {
        return m_defaultOrientation;
    }
}
