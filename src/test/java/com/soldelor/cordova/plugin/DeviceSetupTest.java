package com.soldelor.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import b.a.k.e.DeviceSetupManager;

import com.soldelor.cordova.plugin.runnable.GetProvisionStateRunnable;
import com.soldelor.wemo.cache.data.DeviceInformation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    /**
     * The SSID is filled in per test. The trailing false pairs with the listed password, unlike
     * true, which reuses remembered credentials.
     */
    private static final String NEW_NETWORK = "[[\"%s\",\"WPA2PSK\",\"secret\",\"AES\",\"6\",\"Plug.Setup.A1\"],false]";

    private PluginHost host;
    private DeviceStandIn plug;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        plug = host.device("Plug", "New plug");
        // Makes the plug's setup network the current Wi-Fi, which the setup actions use to reach
        // the device.
        host.wifi("Plug.Setup.A1");
    }

    private String setup(String action, String args) {
        return PluginHost.describe(host.call("SmartSetupPlugin", action, args));
    }

    @Test
    public void deviceInformationIsLoadedAndSet() {
        assertTrue(setup("loadDeviceInformation", "[]").contains("\"udn\":\"" + plug.state.get("udn") + "\""));
        assertEquals("OK \"OK\"", setup("setDeviceInformation",
                "[{\"friendlyName\":\"Desk lamp\",\"icon\":\"https://example.com/i.png\",\"rememberWifiSettings\":true}]"));
        assertEquals("Desk lamp", plug.state.get("friendlyName"));
        assertEquals("https://example.com/i.png", plug.state.get("icon"));
        assertEquals("OK \"true\"", setup("getRememberWifiConfigStatus", "[]"));
        // Leaving out icon makes the JSON lookup fail, and its "No value for icon" message is
        // appended to the error text.
        assertEquals("Error \"Unexpected error occurred No value for icon\"", setup("setDeviceInformation", "[{\"friendlyName\":\"X\"}]"));
        // The access-point list is expected to start with HomeNetwork and its channel.
        assertTrue(setup("getWifiAPList", "[]").startsWith("OK [{\"ssid\":\"HomeNetwork\",\"channel\":\"6\""));
        assertEquals("OK \"OK\"", setup("cleanUp", "[]"));
    }

    @Test
    public void bulbAndDimmerSettingsReachTheDeviceInSetup() {
        setup("loadDeviceInformation", "[]");
        assertTrue(setup("setBulbType", "[{\"bulbType\":\"CFL\"}]").contains("\"bulbType\":\"CFL\""));
        assertEquals("OK \"OK\"", setup("calibrateDimmer", "[{\"minLevel\":4}]"));
        assertEquals("4", plug.state.get("CalibrateDimmer.minLevel"));
        assertEquals("OK \"OK\"", setup("configureDimmingRange", "[{\"maxLevel\":80}]"));
        assertEquals("80", plug.state.get("ConfigureDimmingRange.maxLevel"));
        assertEquals("Error \"Error Configuring Dimming Range\"", setup("configureDimmingRange", "[]"));
    }

    @Test
    public void pairingJoinsTheHomeNetworkRegistersAndIsRememberedForTheNextDevice() throws Exception {
        // With remember_wifi_settings true, a successful pairing stores its credentials, so
        // getWifiCredentialsStored turns from "false" to "true".
        host.pref("remember_wifi_settings", "true");
        assertEquals("OK \"false\"", setup("getWifiCredentialsStored", "[]"));
        setup("loadDeviceInformation", "[]");
        assertEquals("OK 1", setup("startDevicePairing", String.format(NEW_NETWORK, "HomeNetwork")));
        assertEquals("HomeNetwork", plug.state.get("homeNetwork"));
        assertEquals("secret", plug.state.get("password"));
        assertEquals("OK \"true\"", setup("getWifiCredentialsStored", "[]"));
        assertEquals("OK 1", setup("getDeviceRegisteringResult", "[]"));

        setup("cleanUp", "[]");
        DeviceStandIn second = host.device("Plug", "Second plug");
        setup("loadDeviceInformation", "[]");
        // The second plug gets "secret" although the call lists no password, because the true flag
        // reuses the remembered one.
        assertEquals("OK 1", setup("startDevicePairing", "[[\"Plug.Setup.A1\"],true]"));
        assertEquals("secret", second.state.get("password"));
        // Arguments without the expected list and flag are rejected before anything is sent to the
        // device.
        assertEquals("Error \"No data sent to store on device\"", setup("startDevicePairing", "[\"bad\"]"));
    }

    @Test
    public void aNetworkTheDeviceCannotJoinEndsWithItsStatus() {
        setup("loadDeviceInformation", "[]");
        // A network the plug cannot join ends with its status as the error, 2 here, and no
        // credentials are stored.
        assertEquals("Error 2", setup("startDevicePairing", String.format(NEW_NETWORK, "Nowhere")));
        assertEquals("OK \"false\"", setup("getWifiCredentialsStored", "[]"));
    }

    @Test
    public void aStatusThatFallsBackToConnectingKeepsTheJoin() {
        setup("loadDeviceInformation", "[]");
        // Four seconds into pairing the plug's NetworkStatus changes to "0", and pairing is still
        // expected to answer OK 1.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> plug.state.put("NetworkStatus", "0"), 4, TimeUnit.SECONDS);
        assertEquals("OK 1", setup("startDevicePairing", String.format(NEW_NETWORK, "HomeNetwork")));
    }

    @Test
    public void aDeviceTheCloudDoesNotConfirmIsNotRegisteredOnceTheRetriesRunOut() {
        setup("loadDeviceInformation", "[]");
        // With no provision status in the cloud the result is Error 0, and it stays so with status
        // "2" once the retries run out.
        assertEquals("Error 0", setup("getDeviceRegisteringResult", "[]"));
        host.cloud.provisionStatus.put(plug.state.get("macAddress"), "2");
        assertEquals("Error 0", setup("getDeviceRegisteringResult", "[]"));

        setup("cleanUp", "[]");
        DeviceSetupManager.getInstance(host.activity).notifyListeners("onDeviceRegisteringComplete", 1, false);
        DeviceStandIn.stopAll();
        assertEquals("Error 0", setup("getDeviceRegisteringResult", "[]"));
    }

    @Test
    public void aSmartSetupTheCloudKeepsPendingFailsOnceTheRetriesRunOut() throws Exception {
        // Records every result code the setup manager broadcasts. The list tolerates the listener
        // writing from other threads while the test reads it.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        DeviceSetupManager.getInstance(host.activity).addListener(new DeviceSetupManager.Listener() {
            @Override
            public void onNotify(String notification, int result, boolean isError) {
                codes.add(result);
            }

            @Override
            public void onNotify(String notification, DeviceInformation deviceInformation) {
            }
        });
        String mac = plug.state.get("macAddress");
        host.cloud.provisionStatus.put(mac, "2");
        // The access token is marked revoked for the first three seconds and then accepted again,
        // while the cloud keeps the status at "2".
        host.pref("session", "{\"access_token\":\"expired\"}");
        host.cloud.revoked.add("expired");
        // run is called on the test thread, and the outcome arrives later through the listener.
        new GetProvisionStateRunnable(host.activity, mac, "HomeNetwork").run();
        Thread.sleep(3000);
        host.cloud.revoked.remove("expired");
        // Polls every 100 ms, for at most CALL_TIMEOUT_MILLIS, until a code arrives. Exactly one
        // code, 7, is expected.
        for (long end = System.currentTimeMillis() + PluginHost.CALL_TIMEOUT_MILLIS; codes.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(List.of(7), codes);
    }
}
