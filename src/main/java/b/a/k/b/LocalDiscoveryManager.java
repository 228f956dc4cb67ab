/*
 * Discovers UPnP devices on the local network and talks to them over plain HTTP. search sends one
 * SSDP M-SEARCH from a new UDP socket, collects distinct LOCATION headers for about two seconds,
 * then fetches each description and builds a DeviceInformation from a fixed set of XML elements.
 * startDiscovery runs that search in the background, keeps the results by udn, adds them to
 * DeviceListManager and notifies the listeners. soap fetches the description again on every call
 * to find the service's control URL, then posts a SOAP envelope to it. XML is read with regular
 * expressions through value, which takes the first matching element.
 */
package b.a.k.b;

import android.content.Context;

import b.a.p.Logger;
import b.a.q.g.d.DeviceListManager;
import b.a.q.g.h.ErrorLogger;
import b.a.q.g.h.NetworkUtil;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.u.TaskExecutor;

import com.soldelor.wemo.cache.data.DeviceInformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the devices on the phone's Wi-Fi network with UPnP: an SSDP search, then each answer's
 * device description. The search goes to the address of the setting ssdp.address (host:port),
 * by default the standard multicast group.
 */
public class LocalDiscoveryManager {

    /**
     * Sent with arg1 null and arg2 the number of devices that this search found.
     */
    public static final String DISCOVERY_FINISHED_NOTIFICATION = "localDiscoveryFinished";
    /**
     * Sent with arg1 "true" or "false" and arg2 the udn that was checked.
     */
    public static final String REACHABILITY_FINISHED_NOTIFICATION = "localReachabilityFinished";
    /**
     * Read from the Java system properties, not from preferences; the value must be in host:port
     * form.
     */
    public static final String SSDP_ADDRESS_SETTING = "ssdp.address";
    public static final String SSDP_DEFAULT_ADDRESS = "239.255.255.250:1900";
    /**
     * The total time spent listening for SSDP answers; each receive timeout counts down to this
     * deadline.
     */
    private static final int SEARCH_MILLIS = 2000;
    /**
     * Applied to both connect and read, so a silent device can hold a request for about six
     * seconds.
     */
    private static final int HTTP_TIMEOUT_MILLIS = 3000;
    private static final String TAG = "LocalDiscoveryManager";

    public interface Listener {
        void onNotify(String notification, String arg1, String arg2);
    }

    private static LocalDiscoveryManager instance;
    /**
     * The socket of the search in progress, volatile so that stopDiscovery on another thread sees
     * it.
     */
    private static volatile DatagramSocket activeSearch;
    private final Context context;
    /**
     * Copy-on-write, so listeners can be added while a background notification is iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by udn: a later search replaces an entry with the same udn, and no code here removes
     * devices that stopped answering.
     */
    private final Map<String, DeviceInformation> discovered = new ConcurrentHashMap<>();

    private LocalDiscoveryManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocalDiscoveryManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalDiscoveryManager(context);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        // Duplicates are ignored, so registering the same listener twice does not double its
        // notifications.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void notifyListeners(String notification, String arg1, String arg2) {
        for (Listener listener : listeners) {
            // Listeners are called on the worker thread that finished the task, not on the UI
            // thread.
            listener.onNotify(notification, arg1, arg2);
        }
    }

    /** Starts a search in the background; false, and no search, when the phone is not on Wi-Fi. */
    public boolean startDiscovery() {
        if (!new NetworkUtil(context).isWifi()) {
            return false;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker for the search time plus one description fetch per answer.
                List<DeviceInformation> devices = search();
                for (DeviceInformation device : devices) {
                    // Stored before the listeners are told, so getDevice already works inside
                    // their callback.
                    discovered.put(device.getUDN(), device);
                    DeviceListManager.getInstance(context).addDevice(device);
                }
                // Counts only this search, e.g. "3" when three described devices answered, even if
                // the map still holds more from earlier searches.
                notifyListeners(DISCOVERY_FINISHED_NOTIFICATION, null, String.valueOf(devices.size()));
            }
        });
        return true;
    }

    /** Ends a search that is still waiting for answers. */
    public void stopDiscovery() {
        // Copied to a local so that a search ending at the same moment cannot clear the field
        // between the check and close. Closing makes the blocked receive throw, which search
        // treats as the end of listening; it then describes the locations it already has.
        DatagramSocket socket = activeSearch;
        if (socket != null) {
            socket.close();
        }
    }

    public boolean hasDiscoveredDevices() {
        return !discovered.isEmpty();
    }

    public DeviceInformation getDevice(String udn) {
        return discovered.get(udn);
    }

    public JSONArray getDiscoveredWemos() {
        JSONArray devices = new JSONArray();
        for (DeviceInformation device : discovered.values()) {
            devices.put(device.toJSON());
        }
        return devices;
    }

    /** The discovered devices whose udn the stored transition flags do not mark true. */
    public JSONArray getUntransitionedDiscoveredWemos() {
        // The transition flags are a JSON object keyed by udn, and optBoolean gives false for a
        // missing udn, so devices with no flag are included.
        JSONObject transitionFlags = new SharedPreferenceHelper(context).getTransitionFlags();
        JSONArray devices = new JSONArray();
        for (DeviceInformation device : discovered.values()) {
            if (!transitionFlags.optBoolean(device.getUDN())) {
                devices.put(device.toJSON());
            }
        }
        return devices;
    }

    /** Tells the listeners, in the background, whether the device answers: ("true"|"false", udn). */
    public void checkReachability(final String udn) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DeviceInformation device = discovered.get(udn);
                // Reachable means the description URL answers 200 right now; an unknown udn is
                // reported as unreachable rather than skipped.
                boolean reachable = device != null && http(device.get("location"), null, null) != null;
                notifyListeners(REACHABILITY_FINISHED_NOTIFICATION, String.valueOf(reachable), udn);
            }
        });
    }

    /** The bulb type the device reports, or null for an unknown udn or a device that won't say. */
    public String getBulbType(String udn) {
        DeviceInformation device = discovered.get(udn);
        return device == null ? null : value(soap(device, "basicevent", "GetBulbType", null), "BulbType");
    }

    /** An SSDP search; the devices that answered and gave their description. */
    public static List<DeviceInformation> search() {
        List<DeviceInformation> devices = new ArrayList<>();
        // Split at the colon into host and port, so the setting must hold exactly one colon.
        String[] address = System.getProperty(SSDP_ADDRESS_SETTING, SSDP_DEFAULT_ADDRESS).split(":");
        Set<String> locations = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // Published before sending, so stopDiscovery can interrupt the wait.
            activeSearch = socket;
            // MX: 2 asks devices to answer within two seconds, matching SEARCH_MILLIS, and ST:
            // upnp:rootdevice asks only root devices to answer.
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address[0] + ":" + address[1]
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address[0]),
                    Integer.parseInt(address[1])));
            long end = System.currentTimeMillis() + SEARCH_MILLIS;
            // 2048 bytes is enough for an SSDP header; a longer datagram is cut off, and only the
            // LOCATION line is needed.
            byte[] buffer = new byte[2048];
            // Each pass sets the receive timeout to the time that is left, so the whole wait stays
            // near two seconds however many answers arrive. For example, an answer at 1500 ms
            // leaves a 500 ms timeout for the next receive. The loop stops at zero because a
            // timeout of 0 would mean waiting forever.
            for (long left = SEARCH_MILLIS; left > 0; left = end - System.currentTimeMillis()) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                socket.receive(answer);
                // Case-insensitive and multiline, so the header is found on any line and in any
                // letter case; the URL ends at the first whitespace.
                Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)")
                        .matcher(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
                if (location.find()) {
                    // The LinkedHashSet drops repeated answers for the same location while keeping
                    // the order they arrived in.
                    locations.add(location.group(1));
                }
            }
        } catch (SocketTimeoutException e) {
            // This is the normal end of listening: the last receive runs out of time.
            Logger.debug(TAG, "search ended, answers: " + locations.size());
        } catch (IOException e) {
            // Also reached when stopDiscovery closes the socket; the locations gathered so far are
            // still described below.
            Logger.debug(TAG, "search stopped: " + e.getMessage());
        } finally {
            // Cleared in every outcome, so a later stopDiscovery does not touch this finished
            // socket.
            activeSearch = null;
        }
        // Descriptions are fetched one at a time after the socket is closed, each bounded by the
        // HTTP timeouts.
        for (String location : locations) {
            DeviceInformation device = describe(location);
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Element names copied from the description into the device JSON under the same names.
     */
    private static final String[] DESCRIPTION_FIELDS = {"friendlyName", "modelName", "macAddress",
            "serialNumber", "firmwareVersion", "smartSetup", "iotDevice", "homeNetwork"};

    /** The device at a description's location, or null when it gives none. */
    public static DeviceInformation describe(String location) {
        String description = http(location, null, null);
        if (description == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            // A missing UDN element gives null, and put with a null value leaves the key out of
            // the JSON.
            json.put("udn", value(description, "UDN"));
            for (String field : DESCRIPTION_FIELDS) {
                json.put(field, value(description, field));
            }
            // rulesDBVersion is required: a missing or non-numeric value throws
            // NumberFormatException, which is caught below, so that device is dropped from the
            // results.
            json.put("rulesDBVersion", Integer.parseInt(value(description, "rulesDBVersion")));
            // The location is kept so that soap and checkReachability can reach the device again
            // later.
            json.put("location", location);
            return new DeviceInformation(json);
        } catch (JSONException | RuntimeException e) {
            ErrorLogger.logError(TAG, "Bad description at " + location, e);
            return null;
        }
    }

    /**
     * Sends a UPnP action to the device's service whose type names the given service; the answer,
     * or null when the device lacks the service or refuses.
     */
    public static String soap(DeviceInformation device, String service, String action, JSONObject arguments) {
        String location = device.get("location");
        // The description is fetched on every call rather than cached, so each action costs two
        // HTTP requests.
        String description = http(location, null, null);
        if (description == null) {
            return null;
        }
        // Scans each service block in turn; DOTALL lets the lazy match span lines and stop at the
        // first closing tag.
        Matcher services = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(description);
        while (services.find()) {
            String serviceType = value(services.group(1), "serviceType");
            // Matched on the :service:NAME: part of the type, so a type ending in
            // :service:basicevent:1 matches "basicevent" whatever its version; the first matching
            // service wins.
            if (serviceType != null && serviceType.contains(":service:" + service + ":")) {
                StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                        .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:").append(action)
                        .append(" xmlns:u=\"").append(serviceType).append("\">");
                if (arguments != null) {
                    for (Iterator<String> keys = arguments.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Argument values are escaped, but keys are used as element names as
                        // given, so they must already be valid XML names.
                        body.append('<').append(key).append('>').append(escape(arguments.opt(key).toString()))
                                .append("</").append(key).append('>');
                    }
                }
                body.append("</u:").append(action).append("></s:Body></s:Envelope>");
                try {
                    // Resolved against the description's URL, so a relative controlURL becomes an
                    // absolute URL on the device's host and port.
                    String controlUrl = new URL(new URL(location), value(services.group(1), "controlURL")).toString();
                    // The SOAPACTION header carries the quoted service type, a hash sign and the
                    // action name, as UPnP control expects.
                    return http(controlUrl, "\"" + serviceType + "#" + action + "\"", body.toString());
                } catch (IOException e) {
                    // Only building the URL can throw here, since http catches its own I/O errors
                    // and returns null.
                    return null;
                }
            }
        }
        // No service with that name gives null, the same result as a refused action.
        return null;
    }

    /** The text of the first element with this name, unescaped, or null. */
    public static String value(String xml, String element) {
        if (xml == null) {
            return null;
        }
        // An optional namespace prefix is allowed on both tags, so <s:Body> and <Body> both match
        // "Body". The element name goes into the pattern unquoted, so it must contain no regex
        // characters.
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + element + ">(.*?)</(?:\\w+:)?" + element + ">", Pattern.DOTALL).matcher(xml);
        // Undoes the four entities that escape produces, with &amp; last, so text such as &amp;lt;
        // becomes &lt; and not <.
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&") : null;
    }

    private static String escape(String text) {
        // &amp; is replaced first, so the ampersands of the entities added afterwards are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A GET, or a SOAP POST when soapAction is given; the answer's body, or null unless 200. */
    private static String http(String url, String soapAction, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
            connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
            if (soapAction != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPACTION", soapAction);
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is written before getResponseCode, which sends the request and
                    // reads the status line.
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any other status, including the 500 of a SOAP fault, counts as no answer.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            // Timeouts, refused connections and malformed URLs all end here as null.
            Logger.debug(TAG, "no answer from " + url + ": " + e.getMessage());
            return null;
        }
    }
}
