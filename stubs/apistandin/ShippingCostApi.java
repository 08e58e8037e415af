/*
 * Stand-in for the shipping-cost web API (GlobalConfig.API_URL), which can't be reached here: a
 * small HTTP server on 127.0.0.1 that answers city, internationalOrigin, internationalDestination,
 * cost, internationalCost and waybill the way the app reads them. Its answers are computed from
 * shipping-data.json beside it and from the request; a bad request gets code 400 and a
 * description of what is wrong, and internationalCost carries its currency whatever its status.
 */
package apistandin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Every request goes through handle, which takes the path without its leading slash as the
 * endpoint name, decodes the URL-encoded form body and dispatches on it; the JSON data is read
 * once at construction, and entries that lose a field before being sent are deep-copied first so
 * the shared tree stays whole. Each answer, success or failure, is wrapped as a "rajaongkir"
 * object with a status and sent with HTTP 200, so an error shows only in status.code. Domestic
 * cost multiplies an integer rate by the weight rounded up to whole kilograms (1001 grams gives
 * 2), and international cost does the same in BigDecimal. Courier codes are colon-separated and
 * lower-cased, and codes not found in the table are skipped.
 */
public class ShippingCostApi {

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonObject data;
    private final HttpServer server;

    private ShippingCostApi() throws IOException {
        try (Reader reader = new InputStreamReader(
                ShippingCostApi.class.getResourceAsStream("shipping-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free port. */
    public static ShippingCostApi start() throws IOException {
        return new ShippingCostApi();
    }

    /** The base URL that the request paths are appended to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject answer = new JsonObject();
        try {
            switch (path) {
                case "city":
                    answer.add("results", cities(false));
                    break;
                case "internationalOrigin":
                    answer.add("results", cities(true));
                    break;
                case "internationalDestination":
                    answer.add("results", data.getAsJsonArray("countries"));
                    break;
                case "cost":
                    cost(form, answer);
                    break;
                case "internationalCost":
                    internationalCost(form, answer);
                    break;
                case "waybill":
                    answer.add("result", waybill(form));
                    break;
                default:
                    throw new BadRequest("Unknown path: " + path);
            }
            answer.add("status", status(200, "OK"));
        } catch (BadRequest e) {
            answer.add("status", status(400, e.getMessage()));
        }
        JsonObject body = new JsonObject();
        body.add("rajaongkir", answer);
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonArray cities(boolean internationalOnly) {
        JsonArray results = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("cities")) {
            JsonObject city = element.getAsJsonObject().deepCopy();
            boolean international = city.remove("international").getAsBoolean();
            if (!internationalOnly || international) {
                results.add(city);
            }
        }
        return results;
    }

    private void cost(Map<String, String> form, JsonObject answer) throws BadRequest {
        find("cities", "city_id", form.get("origin"), "Invalid origin");
        find("cities", "city_id", form.get("destination"), "Invalid destination");
        int kilograms = kilograms(form.get("weight"));
        answer.add("results", courierResults(form, "couriers", service -> {
            JsonObject price = new JsonObject();
            price.addProperty("value", service.get("rate").getAsLong() * kilograms);
            price.addProperty("etd", service.get("etd").getAsString());
            price.addProperty("note", "");
            JsonArray cost = new JsonArray();
            cost.add(price);
            JsonObject item = new JsonObject();
            item.add("service", service.get("service"));
            item.add("description", service.get("description"));
            item.add("cost", cost);
            return item;
        }));
    }

    private void internationalCost(Map<String, String> form, JsonObject answer) throws BadRequest {
        answer.add("currency", data.getAsJsonObject("currency"));
        JsonObject origin = find("cities", "city_id", form.get("origin"), "Invalid origin");
        if (!origin.get("international").getAsBoolean()) {
            throw new BadRequest("Origin is not an international origin");
        }
        find("countries", "country_id", form.get("destination"), "Invalid destination");
        BigDecimal kilograms = BigDecimal.valueOf(kilograms(form.get("weight")));
        answer.add("results", courierResults(form, "internationalCouriers", service -> {
            JsonObject item = new JsonObject();
            item.add("service", service.get("service"));
            item.addProperty("cost", service.get("rate").getAsBigDecimal().multiply(kilograms));
            item.add("etd", service.get("etd"));
            return item;
        }));
    }

    private JsonObject waybill(Map<String, String> form) throws BadRequest {
        String number = form.getOrDefault("waybill", "").trim();
        for (JsonElement element : data.getAsJsonArray("shipments")) {
            JsonObject shipment = element.getAsJsonObject().deepCopy();
            if (shipment.getAsJsonObject("summary").get("waybill_number").getAsString().equalsIgnoreCase(number)
                    && shipment.remove("courier").getAsString().equals(form.get("courier"))) {
                return shipment;
            }
        }
        throw new BadRequest("Invalid waybill");
    }

    private JsonObject find(String table, String key, String value, String error) throws BadRequest {
        for (JsonElement element : data.getAsJsonArray(table)) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject().deepCopy();
            }
        }
        throw new BadRequest(error);
    }

    private JsonObject courier(String table, String code) {
        for (JsonElement element : data.getAsJsonArray(table)) {
            if (element.getAsJsonObject().get("code").getAsString().equals(code)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** One result for each requested courier found in the table, with one cost per service. */
    private JsonArray courierResults(Map<String, String> form, String table, Function<JsonObject, JsonObject> costOf)
            throws BadRequest {
        JsonArray results = new JsonArray();
        for (String code : courierCodes(form)) {
            JsonObject courier = courier(table, code);
            if (courier == null) {
                continue;
            }
            JsonArray costs = new JsonArray();
            for (JsonElement service : courier.getAsJsonArray("services")) {
                costs.add(costOf.apply(service.getAsJsonObject()));
            }
            JsonObject result = new JsonObject();
            result.add("code", courier.get("code"));
            result.add("name", courier.get("name"));
            result.add("costs", costs);
            results.add(result);
        }
        return results;
    }

    private static String[] courierCodes(Map<String, String> form) throws BadRequest {
        String courier = form.get("courier");
        if (courier == null || courier.isEmpty()) {
            throw new BadRequest("Courier is required");
        }
        return courier.toLowerCase().split(":");
    }

    /** Whole kilograms, rounded up, of a weight in grams that must be a positive whole number. */
    private static int kilograms(String weight) throws BadRequest {
        int grams;
        try {
            grams = Integer.parseInt(weight == null ? "" : weight);
        } catch (NumberFormatException e) {
            throw new BadRequest("Weight must be a whole number of grams");
        }
        if (grams < 1) {
            throw new BadRequest("Weight must be more than 0 grams");
        }
        return (grams + 999) / 1000;
    }

    private static JsonObject status(int code, String description) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("description", description);
        return status;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }
}
