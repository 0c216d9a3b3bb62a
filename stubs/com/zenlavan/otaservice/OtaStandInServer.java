/*
 * Stands in for the maker's device software (OTA) service, which the app reaches through
 * MsgHelper.action. A plain HTTP server on 127.0.0.1: every request is a JSON object POSTed to
 * "/", its "cmd" says what is asked. State comes from stubs/ota-service.json (the system property
 * ota.data names another file): the newest version per model and each device's version. A
 * notified device reports the newest version once the update delay has passed, here and to the
 * Ayla cloud stand-in. Tests and the start command start it with start(port).
 */
package com.zenlavan.otaservice;

import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OtaStandInServer {

    private static class Version {
        int version;
        String sv;
    }

    private static class Data {
        long update_delay_ms;
        Map<String, Version> models;
        Map<String, Version> devices;
    }

    private static class Pending {
        Version target;
        long dueAt;
    }

    private final HttpServer mServer;
    private final Data mData;
    private final Map<String, Pending> mPending = new HashMap<>();

    private OtaStandInServer(HttpServer server, Data data) {
        mServer = server;
        mData = data;
    }

    /**
     * Loads the data afresh and serves it on 127.0.0.1:port (0 picks a free port, see getPort).
     */
    public static OtaStandInServer start(int port) throws IOException {
        Data data;
        try (Reader reader = Files.newBufferedReader(
                Paths.get(System.getProperty("ota.data", "stubs/ota-service.json")), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final OtaStandInServer standIn = new OtaStandInServer(server, data);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.handle(exchange);
            }
        });
        server.start();
        return standIn;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = answer(JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject()).toString();
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException e) {
            status = 400;
            answer = "bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private synchronized JsonObject answer(JsonObject request) {
        String cmd = request.get("cmd").getAsString();
        String id = request.get("id").getAsString();
        Version current = deviceVersion(id);
        JsonObject answer = new JsonObject();
        if (current == null) {
            answer.addProperty("error", 1);
            return answer;
        }
        if ("get_version".equals(cmd)) {
            answer.addProperty("error", 0);
            answer.add("version", versionJson(current));
            return answer;
        }
        Version newest = mData.models.get(request.get("model").getAsString());
        if (newest == null) {
            answer.addProperty("error", 1);
            return answer;
        }
        JsonObject ota = new JsonObject();
        if (newest.version > current.version) {
            ota.addProperty("result", 1);
            ota.addProperty("version_str", newest.sv);
        } else {
            ota.addProperty("result", 0);
        }
        if ("notify_ota".equals(cmd)) {
            if (newest.version > current.version) {
                Pending pending = new Pending();
                pending.target = newest;
                pending.dueAt = System.currentTimeMillis() + mData.update_delay_ms;
                mPending.put(id, pending);
            }
        } else if (!"get_ota".equals(cmd)) {
            throw new IllegalArgumentException("unknown cmd " + cmd);
        }
        answer.addProperty("error", 0);
        answer.add("ota", ota);
        return answer;
    }

    /**
     * The device's version, after a due pending update has been applied. Null for an unknown
     * device.
     */
    private Version deviceVersion(String id) {
        Pending pending = mPending.get(id);
        if (pending != null && System.currentTimeMillis() >= pending.dueAt) {
            mData.devices.put(id, pending.target);
            mPending.remove(id);
            // The updated device reports its new version to the cloud as well
            AylaCloudStandIn.deviceReports(id, "version", pending.target.sv);
        }
        return mData.devices.get(id);
    }

    private static JsonObject versionJson(Version version) {
        JsonObject json = new JsonObject();
        json.addProperty("version", version.version);
        json.addProperty("sv", version.sv);
        return json;
    }
}
