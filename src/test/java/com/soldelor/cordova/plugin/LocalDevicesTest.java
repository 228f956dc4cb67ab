package com.soldelor.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LocalDevicesTest {

    private PluginHost host;
    private DeviceStandIn dimmer;
    private DeviceStandIn socket;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        dimmer = host.device("Dimmer", "Hall light");
        socket = host.device("Socket", "Coffee maker");
        host.wifi("HomeNetwork");
    }

    private String udn(DeviceStandIn device) {
        return device.state.get("udn");
    }

    private void discover() {
        // Discovery must start with an OK answer. The loop then waits up to 300 × 20 ms, 6
        // seconds, for the finished event to reach the web view.
        assertEquals(PluginResult.Status.OK.ordinal(), host.call("SmartDiscoveryPlugin", "startLocalDiscovery", "[]").getStatus());
        for (int i = 0; i < 300 && !host.javascript.contains("window.smartDiscoveryPlugin.onLocalDiscoveryFinished();"); i++) {
            host.pause(20);
        }
    }

    @Test
    public void discoveryFindsTheDevicesOnWifiOnly() {
        // Without Wi-Fi, discovery is refused at once.
        host.wifi("none");
        assertEquals("Error \"Unable to start local discovery on a non Wi-fi Network\"",
                PluginHost.describe(host.call("SmartDiscoveryPlugin", "startLocalDiscovery", "[]")));
        host.wifi("HomeNetwork");
        discover();
        String found = host.call("SmartDiscoveryPlugin", "getDiscoverededWemos", "[]").getMessage();
        assertTrue(found.contains(udn(dimmer)) && found.contains(udn(socket)) && found.contains("Coffee maker"));
    }

    @Test
    public void untransitionedLeavesOutTheFlaggedDevices() {
        discover();
        // transition_flags maps a udn to true, and that device is then left out of the
        // untransitioned list.
        host.pref("transition_flags", "{\"" + udn(dimmer) + "\":true}");
        String untransitioned = host.call("SmartDiscoveryPlugin", "getUntransitionedDiscoveredWemos", "[]").getMessage();
        assertFalse(untransitioned.contains(udn(dimmer)));
        assertTrue(untransitioned.contains(udn(socket)));
    }

    @Test
    public void reachabilityIsSentToTheWebView() {
        discover();
        // The answers come as web view calls, hence the pause. A udn not discovered is reported as
        // "false" rather than as an error.
        host.call("SmartDiscoveryPlugin", "checkWemoReachability", "[{\"udn\":\"" + udn(socket) + "\"}]");
        host.call("SmartDiscoveryPlugin", "checkWemoReachability", "[{\"udn\":\"uuid:unknown\"}]");
        host.pause(1500);
        assertTrue(host.javascript.contains("window.smartDiscoveryPlugin.onDeviceReachableInLocalResult(\"" + udn(socket) + "\",\"true\")"));
        assertTrue(host.javascript.contains("window.smartDiscoveryPlugin.onDeviceReachableInLocalResult(\"uuid:unknown\",\"false\")"));
    }

    @Test
    public void bulbTypeIsSetOnTheDeviceAndReadBack() throws Exception {
        discover();
        String args = "[{\"udn\":\"" + udn(dimmer) + "\",\"bulbType\":\"CFL\"}]";
        // setBulbType answers with JSON holding the new bulbType, and the device stores it under
        // "BulbType".
        assertEquals("CFL", new org.json.JSONObject(host.call("LocalActionsPlugin", "setBulbType", args).getMessage()).getString("bulbType"));
        assertEquals("CFL", dimmer.state.get("BulbType"));
        assertEquals("OK \"CFL\"", PluginHost.describe(host.call("SmartDiscoveryPlugin", "getDimmerBULBType", args)));
        // An unknown udn errors for both reading and setting the bulb type.
        assertEquals("Error \"Device with UDN uuid:unknown Not found\"",
                PluginHost.describe(host.call("SmartDiscoveryPlugin", "getDimmerBULBType", "[{\"udn\":\"uuid:unknown\"}]")));
        assertEquals("Error \"Error saving bulb type on device\"",
                PluginHost.describe(host.call("LocalActionsPlugin", "setBulbType", "[{\"udn\":\"uuid:unknown\",\"bulbType\":\"LED\"}]")));
    }

    @Test
    public void dimmerSettingsReachTheDevice() {
        discover();
        // One configuration holds both levels: calibrateDimmer writes minLevel 10 and
        // configureDimmingRange writes maxLevel 90.
        String args = "[{\"udn\":\"" + udn(dimmer) + "\",\"dimmingConfiguration\":{\"minLevel\":10,\"maxLevel\":90}}]";
        assertEquals(PluginResult.Status.OK.ordinal(), host.call("LocalActionsPlugin", "calibrateDimmer", args).getStatus());
        assertEquals("10", dimmer.state.get("CalibrateDimmer.minLevel"));
        assertEquals(PluginResult.Status.OK.ordinal(), host.call("LocalActionsPlugin", "configureDimmingRange", args).getStatus());
        assertEquals("90", dimmer.state.get("ConfigureDimmingRange.maxLevel"));
        // Calibrating an unknown udn fails, and configuring without a dimmingConfiguration fails
        // even for a known dimmer.
        assertEquals("Error \"Error Calibrating Dimmer\"", PluginHost.describe(host.call("LocalActionsPlugin", "calibrateDimmer",
                "[{\"udn\":\"uuid:unknown\",\"dimmingConfiguration\":{}}]")));
        assertEquals("Error \"Error Configuring Dimming Range\"", PluginHost.describe(host.call("LocalActionsPlugin",
                "configureDimmingRange", "[{\"udn\":\"" + udn(dimmer) + "\"}]")));
    }
}
