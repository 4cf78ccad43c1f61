/*
 * Stand-in for the starrus JSON batch API of the device (the device cannot be had here), for the starrus
 * driver: an HTTP endpoint on 127.0.0.1 answering POST /fr/api/v2/Batch and /fr/api/v2/<Command>.
 * It keeps the device mode (turn closed, turn open, document open) and the document total, answers
 * LongDeviceStatus, refuses a wrong password, an underpaid document or opening an open turn with the
 * device's error codes, and can answer a fixed error code instead. The driver's `address` setting is
 * 127.0.0.1 and its `port` the one given here:
 *
 *   java -cp ... ru.seltevo.frk.standin.StarrusServer <port> [password [errorCode]]
 */
package ru.seltevo.frk.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StarrusServer implements HttpHandler, AutoCloseable {

    /** device error codes: turn already open, payments less than the total, wrong password */
    public static final int TURN_OPEN = 0x3C, UNDERPAID = 0x45, WRONG_PASSWORD = 0x4F;

    private final HttpServer server;
    private final long password;
    private final int errorCode;
    /** 4 turn closed, 2 turn open, 8 sale open, 40 refund open */
    private int mode = 4;
    /** document total in kopecks */
    private long total;
    /** the body of the last batch, as the driver posted it */
    public volatile String lastBatch;

    /**
     * @param port 0 for a free one
     * @param errorCode 0, or the error code every request is answered with
     */
    public StarrusServer(int port, long password, int errorCode) throws IOException {
        this.password = password;
        this.errorCode = errorCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fr/api/v2/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StarrusServer(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 30,
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        JSONObject out = new JSONObject();
        if (path.endsWith("/Batch")) {
            lastBatch = body;
            JSONObject batch = new JSONObject(body);
            JSONArray responses = new JSONArray();
            int error = 0;
            for (Object o : batch.getJSONArray("Requests")) {
                JSONObject request = (JSONObject) o;
                JSONObject response = new JSONObject();
                if ((error = execute(request, response)) != 0) {
                    break;
                }
                responses.put(new JSONObject().put("Path", request.getString("Path")).put("Response", response));
            }
            out.put("RequestId", batch.opt("RequestId")).put("Error", error).put("Responses", responses);
        } else {
            out.put("Error", execute(new JSONObject().put("Path", path).put("Request", new JSONObject(body)), out));
        }
        byte[] reply = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    /** runs one request, fills its response, returns the error code */
    private int execute(JSONObject request, JSONObject response) {
        JSONObject q = request.getJSONObject("Request");
        if (errorCode != 0) {
            return errorCode;
        }
        if (q.optLong("Password", -1) != password) {
            return WRONG_PASSWORD;
        }
        JSONArray modes = request.optJSONArray("SkipWhenModeNotIn");
        if (modes != null && !modes.toList().contains(mode)) {
            return 0;
        }
        String path = request.getString("Path");
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "LongDeviceStatus":
                response.put("Status", status());
                break;
            case "OpenTurn":
                if (mode != 4) {
                    return TURN_OPEN;
                }
                mode = 2;
                break;
            case "CloseTurn":
                mode = 4;
                break;
            case "OpenDocument":
                mode = q.getInt("DocumentType") == 2 ? 40 : 8;
                total = 0;
                break;
            case "AddLineToDocument":
                total += q.getLong("Qty") * q.getLong("Price") / 1000;
                break;
            case "CloseDocument":
                JSONArray nonCash = q.getJSONArray("NonCash");
                if (q.getLong("Cash") + nonCash.getLong(0) + nonCash.getLong(1) + nonCash.getLong(2) < total) {
                    return UNDERPAID;
                }
                mode = 2;
                break;
            case "CancelDocument":
                mode = 2;
                break;
            default:
                break;
        }
        return 0;
    }

    private JSONObject status() {
        JSONObject date = new JSONObject().put("Year", 24).put("Month", 1).put("Day", 15);
        JSONObject time = new JSONObject().put("Hour", 12).put("Minute", 0).put("Second", 0);
        return new JSONObject().put("Version", new JSONArray().put(1).put(0)).put("Build", 1)
                .put("SoftwareDate", date).put("LeasedTo", date).put("Mode", mode).put("FNStatus", 3)
                .put("LastPrinterStatus", 0).put("FNExpirationDate", date).put("FNFlags", 0)
                .put("CurrentPrinterStatus", 0).put("CurrentDate", date).put("CurrentTime", time)
                .put("LeaseMode", 0).put("FNSerialNumber", new JSONArray().put(57).put(57).put(57).put(57))
                .put("FNLastFiscalDocumentNumber", 1).put("LeaseExpiredSoon", 0)
                .put("FNLastFiscalDocumentDate", new JSONObject().put("Date", date).put("Time", time));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
