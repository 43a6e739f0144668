/*
 * Lazily created singleton holding two listener sets, one for activity callbacks and one for
 * application callbacks. CalviviaActivity and CalviviaApplication call its notify methods, and
 * each one loops over a set and invokes the matching callback on every listener. Because the sets
 * are HashSets, adding the same listener twice has no effect and the call order among listeners is
 * unspecified.
 */
package com.calvivia.helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.calvivia.plugins.IApplicationListener;
import com.calvivia.plugins.IPluginActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

//! \addtogroup android
//! @{

public class CalviviaHelper
{
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CalviviaHelper instance;
    /**
     * A listener registered twice is still called once per event.
     */
    private Set<IPluginActivity> activityListeners = new HashSet<IPluginActivity>();
    private Set<IApplicationListener> applicationListeners = new HashSet<IApplicationListener>();

    public static final String LOG_TAG = "CalviviaHelper";

    public static CalviviaHelper getInstance() {
        if(instance == null)
            instance = new CalviviaHelper();
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the helper.
     */
    private CalviviaHelper() {

    }

    public void addPluginActivityListener(IPluginActivity listener) {
        activityListeners.add(listener);
    }

    public void removePluginActivityListener(IPluginActivity listener) {
        activityListeners.remove(listener);
    }

    public void addApplicationListener(IApplicationListener listener) {
        applicationListeners.add(listener);
    }

    public void  removeApplicationListener(IApplicationListener listener) {
        applicationListeners.remove(listener);
    }

    /**
     * Called from CalviviaApplication.onCreate.
     */
    public void notifyApplicationCreate(CalviviaApplication application) {
        for(IApplicationListener listener : applicationListeners) {
            listener.onApplicationCreate(application);
        }
    }

    public void notifyPluginsCreate(Bundle savedInstanceState) {
        // Changing activityListeners inside a for-each loop like this throws
        // ConcurrentModificationException, so a listener that removes itself during a callback
        // must defer that (IPluginActivityAdapter.removeSelf posts it).
        for(IPluginActivity listener : activityListeners) {
            listener.onPluginCreate(savedInstanceState);
        }
    }

    public void notifyPluginsResume() {
        for(IPluginActivity listener : activityListeners) {
            listener.onPluginResume();
        }
    }

    public void notifyPluginsPause() {
        for(IPluginActivity listener : activityListeners) {
            listener.onPluginPause();
        }
    }

    public void notifyPluginsDestroy() {
        // activitylisteners might remove themselves on onPluginDestroy(), thus use an iterator and remove first
        Iterator<IPluginActivity> it = activityListeners.iterator();
        while (it.hasNext()) {
            IPluginActivity listener = it.next();
            // Removing through the iterator is the one change allowed mid-loop. When the loop ends
            // the set is empty, so plugins must register again to hear from a later activity.
            it.remove();
            listener.onPluginDestroy();
        }
    }

    public void notifyPluginsActivityResult(int requestCode, int resultCode, Intent data) {
        for(IPluginActivity listener : activityListeners) {
            listener.onPluginActivityResult(requestCode, resultCode, data);
        }
    }

    public void notifyPluginsSaveInstanceState(Bundle savedInstanceState)
    {
        for(IPluginActivity listener : activityListeners) {
            listener.onSaveInstanceState(savedInstanceState);
        }
    }

    public boolean notifyPluginsOnBackPressed() {
        boolean handled = false;
        for(IPluginActivity listener : activityListeners) {
            // The non-short-circuit |= still calls every listener after one returns true. For
            // example, results false, true, false give true.
            handled |= listener.onPluginBackPressed();
        }
        return handled;
    }

    public void notifyPluginsStop() {
        for(IPluginActivity listener : activityListeners) {
            listener.onPluginStop();
        }
    }

    public void notifyPluginsStart() {
        for(IPluginActivity listener : activityListeners) {
            listener.onPluginStart();
        }
    }

    public void notifyPluginsOnConfigurationChanged(Configuration config) {
        for(IPluginActivity listener : activityListeners) {
            listener.onPluginConfigurationChanged(config);
        }
    }

    public void notifyPluginsOnNewIntent(Intent intent) {
        for(IPluginActivity listener : activityListeners) {
            listener.onPluginNewIntent(intent);
        }
    }

    public void notifyPluginsRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for(IPluginActivity listener : activityListeners) {
            listener.onPluginRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

//! @}
