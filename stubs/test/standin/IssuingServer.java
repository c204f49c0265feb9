// Stand-in for the issuing server behind com.hm.etcapply.Api.ApiService, which commands the OBUs and
// is not here: plain HTTP with JSON on 127.0.0.1, its state in memory. It records each OBU-card
// binding, answers each write with the command that the OBU or card is to run (respInstructions,
// an UPDATE BINARY "04D6") and its MAC over the challenge that the app read (respMac), finds an
// order by plate and colour, and answers "Success": false on a missing field or an unknown order.
package standin;

import com.google.gson.Gson;
import com.pridavex.obusdk.Packet;
import com.pridavex.obusdk.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssuingServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final List<Binding> bindings = new ArrayList<>();
    private volatile int failingStatus;

    private static class Binding {
        String serialNumber;
        String faceCardNum;
        String plate;
        int colour;
        String obuOrderNo;
        String cardOrderNo;
    }

    public IssuingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** From now on every request is answered with this HTTP status and no body, e.g. 503 while down; 0 answers again. */
    public void failWith(int status) {
        failingStatus = status;
    }

    /** The MAC of an OBU or card command: the 4-byte challenge XORed with the command, byte by byte. */
    public static byte[] mac(byte[] challenge, byte[] command) {
        byte[] mac = Arrays.copyOf(challenge, 4);
        for (int i = 0; i < command.length; i++) {
            mac[i % 4] ^= command[i];
        }
        return mac;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (failingStatus != 0) {
            exchange.sendResponseHeaders(failingStatus, -1);
            exchange.close();
            return;
        }
        Map<?, ?> request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        Map<String, Object> answer = new HashMap<>();
        Object data;
        try {
            data = answer(exchange.getRequestURI().getPath().substring(1), request);
            answer.put("Success", true);
            answer.put("Data", data);
        } catch (IllegalArgumentException e) {
            answer.put("Success", false);
            answer.put("Message", e.getMessage());
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object answer(String endpoint, Map<?, ?> r) {
        require(r, "AppId", "OpenId");
        Binding b;
        switch (endpoint) {
            case "bindCardObu":
                require(r, "vehiclePlate", "vehiclePlateColor", "serialNumber", "faceCardNum", "contractType", "cardVersion");
                b = new Binding();
                b.serialNumber = text(r, "serialNumber");
                b.faceCardNum = text(r, "faceCardNum");
                b.plate = text(r, "vehiclePlate");
                b.colour = colour(r.get("vehiclePlateColor"));
                bindings.add(b);
                return null;
            case "writeVehicle":
            case "writeSystem":
                require(r, "bussType", "orderNo", "random", "serialNumber");
                b = find(r, "serialNumber", null, null);
                b.obuOrderNo = text(r, "orderNo");
                return endpoint.equals("writeVehicle")
                        ? write(r, 0x81, 0, concat(plate(b), new byte[]{0, (byte) b.colour}))
                        : write(r, 0x81, 18, contractDates());
            case "confirmObu":
                require(r, "bussType", "orderNo", "serialNumber");
                find(r, "serialNumber", "orderNo", null);
                return null;
            case "write0015":
            case "write0016":
                require(r, "bussType", "faceCardNum", "orderNo", "random", "version");
                b = find(r, null, null, "faceCardNum");
                b.cardOrderNo = text(r, "orderNo");
                return endpoint.equals("write0015")
                        ? write(r, 0x95, 28, concat(plate(b), new byte[]{0, (byte) b.colour}))
                        : write(r, 0x96, 0, new byte[]{0});
            case "confirmCard":
                require(r, "bussType", "faceCardNum", "orderNo");
                b = find(r, null, null, "faceCardNum");
                if (!text(r, "orderNo").equals(b.cardOrderNo)) {
                    throw new IllegalArgumentException("unknown card order");
                }
                return null;
            case "queryCardState":
                require(r, "bussType", "vehiclePlate", "vehiclePlateColor");
                for (Binding each : bindings) {
                    if (each.plate.equals(text(r, "vehiclePlate")) && each.colour == colour(r.get("vehiclePlateColor"))
                            && each.obuOrderNo != null) {
                        Map<String, Object> order = new HashMap<>();
                        order.put("obuOrderNo", each.obuOrderNo);
                        return order;
                    }
                }
                throw new IllegalArgumentException("no order for this plate");
            case "carDecrypt":
                require(r, "content", "serialNumber", "orderNo", "vehiclePlate", "vehiclePlateColor");
                find(r, "serialNumber", "orderNo", null);
                return null;
            case "reActiveObu":
                require(r, "bussType", "random", "contractVersion", "serialNumber", "orderNo", "startTime", "expireTime");
                find(r, "serialNumber", "orderNo", null);
                return write(r, 0x81, 18, contractDates());
            case "reActiveConfirm":
                require(r, "bussType", "orderNo", "serialNumber");
                find(r, "serialNumber", "orderNo", null);
                return null;
            default:
                throw new IllegalArgumentException("no such endpoint: " + endpoint);
        }
    }

    private static void require(Map<?, ?> r, String... fields) {
        for (String field : fields) {
            if (r.get(field) == null || r.get(field).toString().isEmpty()) {
                throw new IllegalArgumentException(field + " is missing");
            }
        }
    }

    private static String text(Map<?, ?> r, String field) {
        return r.get(field).toString();
    }

    /** A colour arrives as a JSON number from the binding, and as the card's hex byte afterwards. */
    private static int colour(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString(), 16);
    }

    /** The binding whose OBU serial, OBU order and card number equal the request's, where a field is named. */
    private Binding find(Map<?, ?> r, String serialField, String obuOrderField, String cardField) {
        for (Binding b : bindings) {
            if ((serialField == null || b.serialNumber.equals(text(r, serialField)))
                    && (obuOrderField == null || text(r, obuOrderField).equals(b.obuOrderNo))
                    && (cardField == null || b.faceCardNum.equals(text(r, cardField)))) {
                return b;
            }
        }
        throw new IllegalArgumentException("unknown OBU, card or order");
    }

    /** The plate as the card and the OBU keep it: 12 bytes of GBK, zero-padded. */
    private static byte[] plate(Binding b) {
        return Arrays.copyOf(b.plate.getBytes(Charset.forName("GBK")), 12);
    }

    /** Contract start (today) and expiry (ten years on) as BCD dates, then the activated flag 01. */
    private static byte[] contractDates() {
        DateTimeFormatter bcd = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate today = LocalDate.now();
        return new Packet(0, today.format(bcd) + today.plusYears(10).format(bcd) + "01").getData();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** UPDATE BINARY of data at offset in the file named by p1 (0x80 | short file id), with its MAC. */
    private static Map<String, Object> write(Map<?, ?> r, int p1, int offset, byte[] data) {
        byte[] header = {0x04, (byte) 0xD6, (byte) p1, (byte) offset, (byte) (data.length + 4)};
        byte[] command = concat(header, data);
        Map<String, Object> write = new HashMap<>();
        write.put("respInstructions", Utils.bytes2String(command));
        write.put("respMac", Utils.bytes2String(mac(new Packet(0, text(r, "random")).getData(), command)));
        return write;
    }
}
