/*
 * Exercises the biometric plugin through a PluginHost, simulating the sensor with host.finger
 * answers "ok", "fail" or "none". An action that opens a prompt gives no immediate result.
 * withFinger answers the prompt and reads the result recorded later for the last callback id.
 * Enabling stores the given login, and a login with the sensor returns it until biometric login is
 * disabled.
 */
package com.soldelor.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    private static final String LOGIN = "[{\"username\":\"ann\",\"password\":\"secret\"}]";

    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
    }

    private String biometric(String action, String args) {
        return PluginHost.describe(host.call("BiometricPlugin", action, args));
    }

    /** Runs an action that opens the prompt, answers it, and gives the result. */
    private String withFinger(String action, String args, String finger) {
        // A null result shows that the plugin is waiting on the prompt. The pause after the answer
        // gives its callback time to arrive.
        assertNull(host.call("BiometricPlugin", action, args));
        host.finger(finger);
        host.pause(100);
        // Reads the first result recorded for that callback id.
        return PluginHost.describe(host.results.get(host.lastCallbackId).get(0));
    }

    @Test
    public void canAuthenticateFollowsTheSensor() {
        assertEquals("OK \"true\"", biometric("ActionCanAuthenticate", "[]"));
        // With the sensor set to "none", canAuthenticate errors instead of answering "true".
        host.finger("none");
        assertEquals("Error \"Error.BiometricUnavailable\"", biometric("ActionCanAuthenticate", "[]"));
    }

    @Test
    public void enabledLoginHandsBackWhatEnableKeptUntilDisabled() {
        // Enabling without a login object fails before any prompt is shown.
        assertEquals("Error \"Error.WrongParameter\"", biometric("ActionEnableBiometric", "[]"));
        assertEquals("OK \"false\"", biometric("ActionHasEnableBiometric", "[]"));
        assertEquals("OK \"OK\"", withFinger("ActionEnableBiometric", LOGIN, "ok"));
        assertEquals("OK \"true\"", biometric("ActionHasEnableBiometric", "[]"));
        assertEquals("OK {\"username\":\"ann\",\"password\":\"secret\"}", withFinger("ActionLoginWithBiometric", "[{}]", "ok"));
        // A "fail" answer to the prompt is expected to give the too-many-attempts error.
        assertEquals("Error \"Error.Authentication: Too many attempts\"", withFinger("ActionLoginWithBiometric", "[{}]", "fail"));
        assertEquals("OK \"OK\"", biometric("ActionDisableBiometric", "[]"));
        assertEquals("OK \"false\"", biometric("ActionHasEnableBiometric", "[]"));
        // Once biometric login is disabled, login answers straight away with an error and opens no
        // prompt.
        assertEquals("Error \"Error.BiometricNotEnabled\"", biometric("ActionLoginWithBiometric", "[{}]"));
    }

    @Test
    public void verifyAnswersThePrompt() {
        assertEquals("Error \"Error.WrongParameter\"", biometric("ActionVerifyWithBiometric", "[]"));
        assertEquals("OK \"OK\"", withFinger("ActionVerifyWithBiometric", "[{}]", "ok"));
        assertEquals("Error \"Error.Authentication: Too many attempts\"", withFinger("ActionVerifyWithBiometric", "[{}]", "fail"));
    }

    @Test
    public void securitySettingsAreOpened() {
        host.call("BiometricPlugin", "ActionGoSecuritySettings", "[]");
        // Only the action of the started intent is checked.
        assertEquals("android.settings.SECURITY_SETTINGS", host.startedActivity().getAction());
    }
}
