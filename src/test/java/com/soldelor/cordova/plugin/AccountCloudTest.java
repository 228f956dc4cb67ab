/*
 * Drives the account, HTTP and rules-database plugin actions through a PluginHost, and compares
 * each answer as the described result string "OK …" or "Error …". Every test starts from a stored
 * session with refresh token r1, private key K1 and group G1. The rules tests call storeDb first
 * so that the cloud holds a database for G1, which the later steps then read or replace. Runnables
 * run on their own thread while the test blocks until their callback answers.
 */
package com.soldelor.cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldelor.cordova.plugin.runnable.GetDbFromCloudRunnable;
import com.soldelor.cordova.plugin.runnable.StoreDbToCloudRunnable;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountCloudTest {

    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        // The refresh token r1 is what checkAndRefreshToken sends; once the session is removed,
        // the refresh answers "No session to refresh" instead.
        host.pref("session", "{\"access_token\":\"a1\",\"refresh_token\":\"r1\"}");
        host.pref("private_key", "K1");
        host.pref("group_id", "G1");
    }

    private String account(String action, String args) {
        return PluginHost.describe(host.call("AccountPlugin", action, args));
    }

    /**
     * Starts the runnable on a new thread and blocks on host.await until its callback gets a
     * result, which is then returned in described form.
     */
    private String run(Runnable runnable, CallbackContext callback) {
        new Thread(runnable).start();
        return PluginHost.describe(host.await(callback));
    }

    private String getDb() {
        CallbackContext callback = host.callback();
        return run(new GetDbFromCloudRunnable(host.activity, callback), callback);
    }

    private String storeDb() {
        CallbackContext callback = host.callback();
        return run(new StoreDbToCloudRunnable(host.activity, callback), callback);
    }

    private String rulesVersion() {
        // An unset version reads as "0", the same value the refusal case expects after a reset.
        return host.activity.getSharedPreferences("smart_device_prefs", 0).getString("rules_db_version", "0");
    }

    @Test
    public void logOutForgetsTheSession() {
        assertEquals("OK \"true\"", account("isLoggedIn", "[]"));
        assertEquals("OK \"true\"", account("privateKeyExist", "[]"));
        assertEquals("OK \"K1\"", account("getPrivateKey", "[]"));
        // logOut answers with an empty string, and afterwards the private key reads as empty and
        // privateKeyExist answers "false".
        assertEquals("OK \"\"", account("logOut", "[]"));
        // After logout isLoggedIn is expected to answer a single space, not "false".
        assertEquals("OK \" \"", account("isLoggedIn", "[]"));
        assertEquals("OK \"\"", account("getPrivateKey", "[]"));
        assertEquals("OK \"false\"", account("privateKeyExist", "[]"));
    }

    @Test
    public void tokenRefreshStoresTheNewSessionAndAnExpiredOneLogsOut() throws Exception {
        // The first refresh is expected to succeed and answer with the merged session, and the new
        // access token from that answer must then appear in the stored session.
        String refreshed = host.call("AccountPlugin", "checkAndRefreshToken", "[]").getMessage();
        String newToken = new JSONObject(refreshed).getString("access_token");
        assertEquals("OK \"true\"", account("isLoggedIn", "[]"));
        assertTrue(host.activity.getSharedPreferences("smart_device_prefs", 0).getString("session", "").contains(newToken));
        // With the original tokens put back, the next refresh is expected to fail, and shortly
        // after it a logout event must reach the web view, hence the pause.
        host.pref("session", "{\"access_token\":\"a1\",\"refresh_token\":\"r1\"}");
        assertTrue(account("checkAndRefreshToken", "[]").startsWith("Error"));
        host.pause(200);
        assertTrue(host.javascript.contains("window.globalEvent.emit('logout');"));
        // With no session stored, the refresh stops at its first check and answers the exact "No
        // session to refresh" message.
        host.activity.getSharedPreferences("smart_device_prefs", 0).edit().remove("session").commit();
        assertEquals("Error \"{message:'No session to refresh'}\"", account("checkAndRefreshToken", "[]"));
    }

    @Test
    public void accountStateIsKeptInThePreferences() throws Exception {
        assertEquals("OK \"OK\"", account("setTransitionFlags", "[{\"rules\":true}]"));
        assertEquals("OK {\"rules\":true}", account("getTransitionFlags", "[]"));
        assertEquals("OK \"OK\"", account("storedAccountIdOnSessionData", "[{\"accountId\":\"A7\"}]"));
        // The accountId is merged into the stored session JSON rather than kept under a key of its
        // own.
        assertEquals("A7", new JSONObject(host.activity.getSharedPreferences("smart_device_prefs", 0).getString("session", "")).getString("accountId"));
        assertEquals("OK \"OK\"", account("setUserSelectedGroupId", "[{\"groupID\":\"G9\"}]"));
        assertEquals("G9", host.activity.getSharedPreferences("smart_device_prefs", 0).getString("group_id", ""));
        assertEquals("OK \"OK\"", account("checkNotificationSettingSilent", "[]"));
        // The URL passed in becomes the data of the activity the plugin starts.
        assertEquals("OK \"OK\"", account("returnToGoogleHome", "[\"https://example.com/back\"]"));
        assertEquals("https://example.com/back", host.startedActivity().getDataString());
    }

    @Test
    public void localWemoDiscoveredFollowsDiscovery() throws Exception {
        // Before any discovery no device is known, so the action errors. After discovery on Wi-Fi
        // with one device it answers OK, and the 2500 ms pause leaves discovery time to find that
        // device.
        assertEquals("Error \"Wemo not Discovered in Local\"", account("localWemoDiscovered", "[]"));
        host.device("Socket", "Lamp");
        host.wifi("HomeNetwork");
        host.call("SmartDiscoveryPlugin", "startLocalDiscovery", "[]");
        host.pause(2500);
        assertEquals("OK \"OK\"", account("localWemoDiscovered", "[]"));
    }

    @Test
    public void passwordIsEncryptedWithTheGivenKey() throws Exception {
        // The plugin gets only the Base64 public key. Decrypting its answer with the private key
        // under RSA/ECB/PKCS1Padding must give back "secret", so the plugin's padding has to
        // match.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String answer = host.call("AccountPlugin", "passwordEncryption",
                "[{\"password\":\"secret\",\"publicKey\":\"" + publicKey + "\"}]").getMessage();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] encrypted = Base64.getDecoder().decode(new JSONObject(answer).getString("encryptedPassword"));
        assertEquals("secret", new String(cipher.doFinal(encrypted), "UTF-8"));
        assertEquals("Error \"Missing public key or password\"", account("passwordEncryption", "[]"));
    }

    @Test
    public void storeRaisesTheVersionAndARefusedUploadPutsItBack() {
        // The first store raises the version from 0 to 1, both in the cloud for G1 and in the
        // local preference.
        assertEquals("OK 200", storeDb());
        assertEquals(Integer.valueOf(1), host.cloud.rulesVersion.get("G1"));
        assertEquals("1", rulesVersion());
        // Storing again from local version 0 is answered "Error". The local version stays 0 and
        // the cloud keeps version 1.
        host.pref("rules_db_version", "0");
        assertEquals("Error \"Error\"", storeDb());
        assertEquals("0", rulesVersion());
        assertEquals(Integer.valueOf(1), host.cloud.rulesVersion.get("G1"));
    }

    @Test
    public void transitionSendsTheVersionAndTheRulesDb() {
        // storeDb seeds G1's database. transitionRules then uploads the local version, 5, together
        // with the rules database, whose length is expected to be 12288 bytes.
        storeDb();
        host.pref("rules_db_version", "5");
        assertEquals("OK \"OK\"", account("transitionRules", "[{\"isMagicBox\":false}]"));
        assertEquals(Integer.valueOf(5), host.cloud.rulesVersion.get("G1"));
        assertEquals(12288, host.cloud.rulesDb.get("G1").length);
    }

    @Test
    public void getDbFetchesOnlyForANewerDeviceVersionAndKeepsTheHighest() throws Exception {
        storeDb();
        byte[] cloudDb = host.cloud.rulesDb.get("G1");
        // The two devices report rules versions 3 and 2. Discovery on Wi-Fi makes both known
        // before getDb runs.
        DeviceStandIn newest = host.device("Dimmer", "Newest");
        newest.state.put("rulesDBVersion", "3");
        host.device("Socket", "Newer").state.put("rulesDBVersion", "2");
        host.wifi("HomeNetwork");
        host.call("SmartDiscoveryPlugin", "startLocalDiscovery", "[]");
        host.pause(2500);
        host.pref("rules_db_version", "3");
        assertEquals("OK \"1\"", getDb());
        // Back at local version 0, the fetch is expected to store the highest device version, 3
        // rather than 2, and to write the cloud's G1 bytes unchanged to RulesPaths.rulesDb.
        host.pref("rules_db_version", "0");
        assertEquals("OK \"1\"", getDb());
        assertEquals("3", rulesVersion());
        assertArrayEquals(cloudDb, java.nio.file.Files.readAllBytes(b.a.q.t.RulesPaths.rulesDb().toPath()));
        // Group G2 has no database in the cloud, so the answer is "0" and the local version stays
        // 0.
        host.pref("group_id", "G2");
        host.pref("rules_db_version", "0");
        assertEquals("OK \"0\"", getDb());
        assertEquals("0", rulesVersion());
    }

    @Test
    public void sendRequestAnswersByWhatTheServerSays() {
        host.cloud.provisionStatus.put("M1", "1");
        // Each call fills in the device id in the path, the HTTP method and the JSON body, and
        // keeps the other arguments fixed.
        String request = "[\"/device/provision/%s\",\"%s\",[{\"X-Trace\":\"1\"}],\"10\",\"application/json\",\"true\",%s]";
        assertEquals("OK {\"status\":\"1\"}", PluginHost.describe(host.call("HttpWrapperPlugin", "sendRequest",
                String.format(request, "M1", "GET", "{}"))));
        assertEquals("OK \"OK\"", PluginHost.describe(host.call("HttpWrapperPlugin", "sendRequest",
                String.format(request, "M2", "POST", "{\"status\":\"2\"}"))));
        assertEquals("2", host.cloud.provisionStatus.get("M2"));
        // An unknown device passes the server's JSON error through as an error, and a path the
        // server does not serve answers Error 404.
        assertEquals("Error {\"error\":\"unknown device\"}", PluginHost.describe(host.call("HttpWrapperPlugin", "sendRequest",
                String.format(request, "M3", "GET", "{}"))));
        assertEquals("Error 404", PluginHost.describe(host.call("HttpWrapperPlugin", "sendRequest",
                String.format(request, "M1/none", "GET", "{}"))));
        // A call with only a path is rejected as an invalid request with code 0.
        assertEquals("Error {\"code\":0,\"message\":\"Invalid request\"}",
                PluginHost.describe(host.call("HttpWrapperPlugin", "sendRequest", "[\"/x\"]")));
    }
}
