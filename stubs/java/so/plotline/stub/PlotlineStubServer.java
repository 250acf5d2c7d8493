/*
 * STAND-IN: the Plotline API server cannot be had here, so this small server on loopback takes its place for the
 * tests and the example host app. It answers every call of Network/PlotlineService from a data file (no answers in
 * code), records every request it receives (path, headers, body) for a run to read back, answers the screenshot
 * upload URL with an address on itself and stores the bytes uploaded there.
 *
 * Data file: {"init": {the init answer's data}, "campaigns": {id: campaign details}, "nextFlows": {flowId: flow}}
 * - v1/sdk/init answers {"data": init}
 * - v1/sdk/campaigns answers {"data": campaigns[id]} for the first asked id it holds (studyIds, flowIds,
 *   journeyFlowIds, journeyIds, in that order), else {"data": {}}
 * - v1/sdk/campaign-event answers a "click" of a flow with {"data": {"nextFlow": nextFlows[flowId]}} when it holds one
 * - v1/sdk/page/upload-url answers {"data": {"url": "<this server>/upload/<clientPageId>.png"}}; a PUT there is stored
 *   and answered with uploadStatus (200 unless a test sets another)
 * - every other call answers {"data": {}}
 * Run alone: java ... so.plotline.stub.PlotlineStubServer stubs/example-data.json [port]
 */
package so.plotline.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlotlineStubServer {
    public static class Request {
        public String method, path, body;
        public Map<String, String> headers = new HashMap<>();

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    public final JSONObject data;
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public volatile int uploadStatus = 200;
    public HttpServer server;

    public PlotlineStubServer(String dataJson) throws JSONException {
        data = new JSONObject(dataJson);
    }

    public static PlotlineStubServer fromFile(String path) throws IOException, JSONException {
        return new PlotlineStubServer(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public PlotlineStubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // the requests whose path ends with the given suffix, in the order they came
    public List<Request> requests(String pathSuffix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.endsWith(pathSuffix)) found.add(request);
        }
        return found;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        byte[] bytes = readAll(exchange.getRequestBody());
        request.body = new String(bytes, StandardCharsets.UTF_8);
        requests.add(request);

        String answer;
        try {
            answer = answer(request, bytes).toString();
        } catch (JSONException e) {
            answer = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(request.path.startsWith("/upload/") ? uploadStatus : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public JSONObject answer(Request request, byte[] bytes) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject body = request.json();
        if (request.path.startsWith("/upload/")) {
            uploads.put(request.path, bytes);
        } else if (request.path.endsWith("/init")) {
            result = data.optJSONObject("init");
        } else if (request.path.endsWith("/campaigns")) {
            JSONObject campaigns = data.optJSONObject("campaigns");
            List<String> ids = new ArrayList<>();
            addAll(ids, body.optJSONArray("studyIds"), null);
            addAll(ids, body.optJSONArray("flowIds"), null);
            addAll(ids, body.optJSONArray("journeyFlowIds"), "flowId");
            addAll(ids, body.optJSONArray("journeyIds"), null);
            for (String id : ids) {
                if (campaigns != null && campaigns.has(id)) {
                    result = campaigns.getJSONObject(id);
                    break;
                }
            }
        } else if (request.path.endsWith("/campaign-event")) {
            JSONObject nextFlows = data.optJSONObject("nextFlows");
            String flowId = body.optString("flowId");
            if ("click".equals(body.optString("actionType")) && nextFlows != null && nextFlows.has(flowId)) {
                result.put("nextFlow", nextFlows.getJSONObject(flowId));
            }
        } else if (request.path.endsWith("/page/upload-url")) {
            result.put("url", url() + "/upload/" + body.optString("clientPageId") + ".png");
        }
        return new JSONObject().put("data", result == null ? new JSONObject() : result);
    }

    public static void addAll(List<String> ids, JSONArray array, String key) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            ids.add(object != null ? object.optString(key) : array.optString(i));
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        PlotlineStubServer stub = fromFile(args[0]).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Plotline stand-in server at " + stub.url());
    }
}
