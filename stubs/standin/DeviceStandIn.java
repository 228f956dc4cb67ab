/*
 * Stand-in for the smart plugs, dimmers and bulbs on the home network (a device is not rebuilt
 * here): an SSDP responder and one UPnP HTTP endpoint a device, all on 127.0.0.1. Each device
 * keeps what the actions set, prints each action it gets, and once it has joined a home network
 * tells the cloud stand-in (setting cloud.url) that it is provisioned.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStandIn {

    /** The access points a device in setup "sees". */
    public static final String AP_LIST = "HomeNetwork|6|WPA2PSK|AES|92\nNeighbourNetwork|11|WPA2PSK|AES|40";

    private static final List<DeviceStandIn> DEVICES = new CopyOnWriteArrayList<>();
    private static DatagramSocket ssdp;

    public final Map<String, String> state = new ConcurrentHashMap<>();
    private final HttpServer server;

    private DeviceStandIn(String model, String name) throws IOException {
        int number = DEVICES.size() + 1;
        state.put("modelName", model);
        state.put("friendlyName", name);
        state.put("serialNumber", String.format("SN%08d", number));
        state.put("macAddress", String.format("02AB00%06X", number));
        state.put("udn", "uuid:" + model + "-1_0-" + state.get("serialNumber"));
        state.put("firmwareVersion", "2.00.1");
        state.put("rulesDBVersion", "1");
        state.put("BulbType", "LED");
        state.put("smartSetup", model.contains("Smart") ? "1" : "0");
        state.put("iotDevice", "0");
        state.put("homeNetwork", "");
        state.put("NetworkStatus", "0");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a device of this model and name; the address its SSDP answers come from. */
    public static synchronized DeviceStandIn start(String model, String name) throws IOException {
        DeviceStandIn device = new DeviceStandIn(model, name);
        DEVICES.add(device);
        if (ssdp == null) {
            ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            Thread responder = new Thread(DeviceStandIn::answerSearches, "ssdp-stand-in");
            responder.setDaemon(true);
            responder.start();
        }
        return device;
    }

    /** Stops every device; the next one started is number 1 again. */
    public static synchronized void stopAll() {
        for (DeviceStandIn device : DEVICES) {
            device.server.stop(0);
        }
        DEVICES.clear();
    }

    /** host:port of the SSDP responder, for the setting ssdp.address. */
    public static String ssdpAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    public String location() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/setup.xml";
    }

    private static void answerSearches() {
        byte[] buffer = new byte[2048];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                    continue;
                }
                // Answers every M-SEARCH for every device as upnp:rootdevice, ignoring the ST and
                // MX headers; a UPnP device answers only a matching search target, after a random
                // delay of up to MX seconds.
                for (DeviceStandIn device : DEVICES) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + device.location()
                            + "\r\nST: upnp:rootdevice\r\nUSN: " + device.state.get("udn") + "::upnp:rootdevice\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private String description() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:soldelor-com:device:" + state.get("modelName") + ":1</deviceType><UDN>" + state.get("udn") + "</UDN>");
        for (String field : new String[] {"friendlyName", "modelName", "macAddress", "serialNumber", "firmwareVersion",
                "rulesDBVersion", "smartSetup", "iotDevice", "homeNetwork"}) {
            xml.append('<').append(field).append('>').append(state.get(field)).append("</").append(field).append('>');
        }
        xml.append("<serviceList>");
        for (String service : new String[] {"basicevent", "WiFiSetup"}) {
            xml.append("<service><serviceType>urn:soldelor-com:service:").append(service).append(":1</serviceType>")
                    .append("<controlURL>/upnp/control/").append(service).append("1</controlURL></service>");
        }
        return xml.append("</serviceList></device></root>").toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/setup.xml")) {
            answer = description();
        } else {
            String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
            String action = soapAction.substring(soapAction.indexOf('#') + 1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> arguments = new TreeMap<>();
            Matcher call = Pattern.compile("<u:" + action + "[^>]*>(.*)</u:" + action + ">", Pattern.DOTALL).matcher(body);
            Matcher argument = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL).matcher(call.find() ? call.group(1) : "");
            while (argument.find()) {
                arguments.put(argument.group(1), argument.group(2).replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&amp;", "&"));
            }
            System.out.println("[device " + state.get("friendlyName") + "] " + action + " " + arguments);
            String output = act(action, arguments);
            if (output == null) {
                status = 500;
                // The fault has only a faultstring, whereas a UPnP device's UPnPError fault also
                // carries a faultcode and a detail with an errorCode.
                answer = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                        + "<faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>";
            } else {
                answer = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                        + "Response xmlns:u=\"" + soapAction.substring(0, Math.max(0, soapAction.indexOf('#'))) + "\">"
                        + output + "</u:" + action + "Response></s:Body></s:Envelope>";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Does the action; its output arguments, or null for an action this device does not know. */
    private String act(String action, Map<String, String> arguments) {
        switch (action) {
            case "GetBulbType":
                return element("BulbType", state.get("BulbType"));
            case "SetBulbType":
                state.put("BulbType", arguments.get("BulbType"));
                return element("BulbType", state.get("BulbType"));
            case "CalibrateDimmer":
            case "ConfigureDimmingRange":
                for (Map.Entry<String, String> entry : arguments.entrySet()) {
                    state.put(action + "." + entry.getKey(), entry.getValue());
                }
                return element("status", "success");
            case "ChangeFriendlyName":
                state.put("friendlyName", arguments.get("FriendlyName"));
                return element("FriendlyName", state.get("friendlyName"));
            case "SetIcon":
                state.put("icon", arguments.get("Icon"));
                return element("Icon", state.get("icon"));
            case "GetApList":
                return element("ApList", AP_LIST);
            case "ConnectHomeNetwork":
                return connectHomeNetwork(arguments);
            case "GetNetworkStatus":
                return element("NetworkStatus", state.get("NetworkStatus"));
            default:
                return null;
        }
    }

    /** Decrypts the password with this device's key; joins the network (status 1) or fails (status 2). */
    private String connectHomeNetwork(Map<String, String> arguments) {
        String password;
        try {
            byte[] sealed = Base64.getDecoder().decode(arguments.get("password"));
            String keyText = state.get("macAddress") + state.get("serialNumber")
                    + ("1".equals(state.get("iotDevice")) ? state.get("modelName") : "");
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(sealed, 0, 16));
            password = new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            password = "";
        }
        boolean joined = !password.isEmpty() && AP_LIST.contains(arguments.get("ssid") + "|");
        state.put("NetworkStatus", joined ? "1" : "2");
        if (joined) {
            state.put("homeNetwork", arguments.get("ssid"));
            state.put("password", password);
            registerWithCloud();
        }
        return element("PairingStatus", String.valueOf(joined));
    }

    private void registerWithCloud() {
        String cloud = System.getProperty("cloud.url");
        if (cloud == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(cloud + "/device/provision/" + state.get("macAddress")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write("{\"status\":\"1\"}".getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
        } catch (IOException e) {
            System.out.println("[device " + state.get("friendlyName") + "] cloud not reached: " + e.getMessage());
        }
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }
}
