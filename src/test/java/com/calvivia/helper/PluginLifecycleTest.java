/*
 * Registers recording plugins with the CalviviaHelper singleton and drives the activity through
 * Robolectric. It checks which plugin callbacks fire and in what order, and how the back key,
 * removeSelf, visibility and the default orientation behave. Every Recorder appends "name:event"
 * to the shared events list, so a single list shows the order across all plugins.
 */
package com.calvivia.helper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PluginLifecycleTest extends AppTestBase
{
    private final List<String> events = new ArrayList<>();

    /**
     * An inner class, so every instance writes to this test's events list. handlesBack is the
     * value onPluginBackPressed returns.
     */
    private class Recorder extends IPluginActivityAdapter
    {
        final String name;
        final boolean handlesBack;

        Recorder(String name, boolean handlesBack) {
            this.name = name;
            this.handlesBack = handlesBack;
        }

        void add(String event) { events.add(name + ":" + event); }
        @Override public void onPluginCreate(Bundle state) { add("create"); }
        @Override public void onPluginStart() { add("start"); }
        @Override public void onPluginResume() { add("resume"); }
        @Override public void onPluginPause() { add("pause"); }
        @Override public void onPluginStop() { add("stop"); }
        @Override public void onPluginDestroy() { add("destroy"); }
        @Override public void onSaveInstanceState(Bundle state) { add("save"); }
        @Override public void onPluginActivityResult(int request, int result, Intent data) { add("result " + request); }
        @Override public void onPluginRequestPermissionsResult(int request, String[] permissions, int[] results) { add("permission " + request); }
        @Override public void onPluginConfigurationChanged(Configuration config) { add("configuration"); }
        @Override public void onPluginNewIntent(Intent intent) { add("intent " + intent.getAction()); }
        @Override public boolean onPluginBackPressed() { add("back"); return handlesBack; }
    }

    @Test
    public void aRegisteredPluginGetsEveryActivityCallback() throws Exception {
        // The plugin is added before start, so it also receives create, start and resume.
        CalviviaHelper.getInstance().addPluginActivityListener(new Recorder("p", false));
        start();
        // The activity is called directly with request codes 7 and 8 and a "next" intent. Each
        // appears in the events with its code or action.
        controller.saveInstanceState(new Bundle());
        activity.onActivityResult(7, 0, null);
        activity.onRequestPermissionsResult(8, new String[0], new int[0]);
        activity.onConfigurationChanged(new Configuration());
        activity.onNewIntent(new Intent("next"));
        controller.pause().stop().destroy();
        assertEquals("[p:create, p:start, p:resume, p:save, p:result 7, p:permission 8, p:configuration,"
                + " p:intent next, p:pause, p:stop, p:destroy]", events.toString());
        // onNewIntent also makes the new intent the activity's current one.
        assertEquals("next", activity.getIntent().getAction());
        // destroy emptied the set
        CalviviaHelper.getInstance().notifyPluginsResume();
        // The count is still 11, so the resume added no event.
        assertEquals(11, events.size());
    }

    @Test
    public void backKeyGoesToAllPluginsAndIsConsumedOnlyWhenOneHandlesIt() throws Exception {
        start();
        Recorder refusing = new Recorder("a", false);
        CalviviaHelper.getInstance().addPluginActivityListener(refusing);
        KeyEvent unhandled = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Plugin a refuses the key, so it falls through to the activity's own back handling, which
        // sets the tracking flag.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, unhandled);
        assertTrue(tracked(unhandled));

        CalviviaHelper.getInstance().addPluginActivityListener(new Recorder("b", true));
        KeyEvent handled = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, handled));
        // Plugin b handles the key, so onKeyDown returns true and the key is not tracked. Plugin a
        // is still asked too, giving a:back, a:back and b:back, three events in all.
        assertFalse(tracked(handled));
        assertEquals(3, events.size());
    }

    // the activity's own back handling starts tracking the key
    private static boolean tracked(KeyEvent event) {
        return (event.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0;
    }

    @Test
    public void removeSelfTakesEffectOnTheMainLooper() throws Exception {
        start();
        CalviviaHelper helper = CalviviaHelper.getInstance();
        helper.addPluginActivityListener(new Recorder("r", false) {
            // removeSelf is called from inside a callback. The removal only takes effect once the
            // main looper runs, so the stop sent before idle still arrives and the one sent after
            // it does not.
            @Override public void onPluginStart() { super.onPluginStart(); removeSelf(); }
        });
        helper.notifyPluginsStart();
        helper.notifyPluginsStop();
        idle();
        helper.notifyPluginsStop();
        assertEquals("[r:start, r:stop]", events.toString());
    }

    @Test
    public void visibleOnlyWhileResumedAndDefaultOrientationIsTheLaunchOne() throws Exception {
        CalviviaHelper.getInstance().addPluginActivityListener(new IPluginActivityAdapter() {
            @Override public void onPluginCreate(Bundle state) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
        // The activity is built by hand instead of through start(), so visibility can be checked
        // between start, resume and pause.
        controller = org.robolectric.Robolectric.buildActivity(CalviviaActivity.class);
        activity = controller.get();
        controller.create().start();
        assertFalse(activity.isVisible());
        controller.resume();
        assertTrue(activity.isVisible());
        controller.pause();
        assertFalse(activity.isVisible());
        // Landscape was requested during create, yet the default orientation stays unspecified, so
        // a plugin's request does not change it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getDefaultOrientation());
    }
}
