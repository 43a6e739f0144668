/*
 * Tests network state and service discovery against Robolectric's connectivity and NSD shadows.
 * The connection type is mapped from the active network's type and mobile subtype. Monitoring
 * reports the current type at once and then on callbacks, always with the id from the first
 * enable, until disable removes the callbacks. Discovery sends the platform's start, resolved,
 * lost, stop and failure events to C++ with the request id and a map of service fields. A late
 * stop from an earlier discovery leaves a newer one running.
 */
package com.calvivia.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.telephony.TelephonyManager;

import com.calvivia.cpp.ShadowNativeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkTest extends AppTestBase
{
    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // the active network, or none for a negative type
    private void network(int type, int subtype) {
        // A connected, available network of the given type and subtype; any negative type clears
        // the active network.
        shadowOf(connectivity()).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void connectionTypeFollowsTheActiveNetwork() throws Exception {
        start();
        // Pairs of network type and mobile subtype, in the order of the expected names below; -1
        // means no active network.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 0}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN},
                {ConnectivityManager.TYPE_ETHERNET, 0}, {-1, 0}};
        List<String> types = new ArrayList<>();
        for (int[] n : networks) {
            network(n[0], n[1]);
            types.add(NativeUtils.getConnectionType());
        }
        // EDGE maps to 2g, HSPA to 3g, LTE to 4g and NR to 5g, an unknown subtype to plain
        // cellular, and ethernet to unknown.
        assertEquals("[wifi, 2g, 3g, 4g, 5g, cellular, unknown, none]", types.toString());
    }

    @Test
    public void monitoringReportsAtOnceAndOnChangesUntilDisabled() throws Exception {
        start();
        network(ConnectivityManager.TYPE_WIFI, 0);
        NativeUtils.enableNetworkStateMonitoring(1);
        // The second enable neither reports nor replaces the id: only 1 appears below.
        NativeUtils.enableNetworkStateMonitoring(2);
        // Setting the network sends nothing by itself; the new type is reported when a callback
        // fires, here onLost on every registered callback.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks())
            callback.onLost(null);
        NativeUtils.disableNetworkStateMonitoring();
        // Disabling unregisters every callback the app added.
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        assertEquals("[connectionTypeChanged[1, wifi], connectionTypeChanged[1, 4g]]", calls());
    }

    // the app asks the application context for the NSD service
    private ShadowNsdManager nsd() throws Exception {
        // Starts the app first, since the NSD service comes from the activity's application
        // context.
        return shadowOf((NsdManager) start().getApplicationContext().getSystemService(Context.NSD_SERVICE));
    }

    private static Map<?, ?> service(int call) {
        // The second argument of a recorded call is its map of service fields.
        return (Map<?, ?>) ShadowNativeUtils.calls().get(call).args.get(1);
    }

    @Test
    public void serviceDiscoveryReportsStartFoundResolvedLostStopAndFailure() throws Exception {
        ShadowNsdManager nsd = nsd();
        // the platform reports discovery started and stopped by itself
        NativeUtils.startNetworkServiceDiscovery(4, "_ipp._tcp");
        // The listener the app registered for this type, used below to play platform events.
        NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners("_ipp._tcp").get(0);
        assertTrue(NativeUtils.isNetworkServiceDiscoveryActive());
        NsdServiceInfo printer = new NsdServiceInfo();
        printer.setServiceName("printer");
        printer.setServiceType("_ipp._tcp");
        printer.setPort(631);
        // Found alone sends nothing to C++; it starts a resolve, and the single
        // networkServiceDiscovered call comes from the resolve result.
        listener.onServiceFound(printer);
        // Host and attribute are set on the same object before the resolve completes, so the
        // resolved report carries them.
        printer.setHost(InetAddress.getLoopbackAddress());
        printer.setAttribute("note", "hall");
        nsd.getResolveListeners(printer).get(0).onServiceResolved(printer);
        listener.onServiceLost(printer);
        NativeUtils.stopNetworkServiceDiscovery();
        assertFalse(NativeUtils.isNetworkServiceDiscoveryActive());

        NativeUtils.startNetworkServiceDiscovery(4, "_http._tcp");
        // A failed start turns discovery off and sends networkServiceDiscoveryFailed, with no
        // extra active-changed call.
        nsd.getDiscoveryListeners("_http._tcp").get(0).onStartDiscoveryFailed("_http._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        assertFalse(NativeUtils.isNetworkServiceDiscoveryActive());

        assertEquals("[networkServiceDiscoveryActiveChanged[4, true], networkServiceDiscovered, networkServiceRemoved,"
                + " networkServiceDiscoveryActiveChanged[4, false], networkServiceDiscoveryActiveChanged[4, true], networkServiceDiscoveryFailed]",
                calls().replaceAll("(Discovered|Removed|Failed)\\[[^]]*]", "$1"));
        // Index 1 is the resolved report: the loopback host reads as localhost, and the attributes
        // as map text.
        assertEquals("printer 631 localhost {note=hall} true", String.join(" ", "" + service(1).get("name"),
                "" + service(1).get("port"), "" + service(1).get("hostName"), "" + service(1).get("attributes"), "" + service(1).get("resolved")));
        assertEquals("printer", service(2).get("name"));
        // Index 5 is the failure report, carrying the platform's error code.
        assertEquals(NsdManager.FAILURE_INTERNAL_ERROR, service(5).get("errorCode"));
    }

    @Test
    public void lateStopOfAnEarlierDiscoveryLeavesTheNewOneActive() throws Exception {
        ShadowNsdManager nsd = nsd();
        NativeUtils.startNetworkServiceDiscovery(4, "_ipp._tcp");
        NsdManager.DiscoveryListener first = nsd.getDiscoveryListeners("_ipp._tcp").get(0);
        NativeUtils.stopNetworkServiceDiscovery();
        NativeUtils.startNetworkServiceDiscovery(4, "_ipp._tcp");
        // The first listener's stop arrives after the second start, and discovery stays active, so
        // the late stop is tied to its own listener.
        first.onDiscoveryStopped("_ipp._tcp");
        assertTrue(NativeUtils.isNetworkServiceDiscoveryActive());
        // False is sent for the stop call and true for the new start, and nothing after the late
        // stop.
        assertTrue(calls().endsWith("false], networkServiceDiscoveryActiveChanged[4, true]]"));
        NativeUtils.stopNetworkServiceDiscovery();
        assertFalse(NativeUtils.isNetworkServiceDiscoveryActive());
    }
}
