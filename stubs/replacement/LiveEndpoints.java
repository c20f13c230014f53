// Part of the shop API replacement (ShopApiServer): live broadcasts: the broadcaster's channels,
// stream origins, DVR sessions (start, stop, cancel), the live notice and the collected counts.
// Channels and origins are seeded from the "live" part of shop-data.json.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class LiveEndpoints {
    private final JsonArray channels;
    private final JsonArray origins;
    /** DVR sessions by product id: the start body, plus "status" (live, stopped, cancelled), "notified" and "collect". */
    private final Map<String, JsonObject> sessions;

    private LiveEndpoints(ShopApiServer server) {
        sessions = server.store().liveSessions;
        JsonObject data;
        try (InputStream in = ShopStore.class.getResourceAsStream("shop-data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("live");
        } catch (Exception e) {
            throw new IllegalStateException("replacement/shop-data.json not readable from the class path", e);
        }
        channels = data.getAsJsonArray("channels");
        origins = data.getAsJsonArray("origins");
    }

    static void register(ShopApiServer server) {
        LiveEndpoints e = new LiveEndpoints(server);
        server.route("GET", "/channel/my", e::myChannels);
        server.route("POST", "/dvr/origin", r -> e.origins);
        server.route("POST", "/dvr/start/product", e::start);
        server.route("POST", "/dvr/stop/product", r -> e.end(r, "stopped"));
        server.route("POST", "/dvr/cancel/product", r -> e.end(r, "cancelled"));
        server.route("GET", "/product/live/notify/{id}", e::notifyLive);
        server.route("PUT", "/product/live/collect", e::collect);
    }

    /** Only a signed-in vendor broadcasts. */
    private static String vendorOf(ShopApiServer.Request r) {
        String vendorId = ShopApiServer.text(r.signedIn().profile, "vendor_id");
        if (vendorId.isEmpty()) throw new ShopApiServer.ApiFailure("Only sellers can broadcast");
        return vendorId;
    }

    /** The channels with the number of broadcasts live on each now. */
    private synchronized JsonElement myChannels(ShopApiServer.Request r) {
        vendorOf(r);
        JsonArray out = new JsonArray();
        for (JsonElement c : channels) {
            JsonObject channel = c.getAsJsonObject().deepCopy();
            int live = 0;
            for (JsonObject s : sessions.values()) {
                if ("live".equals(ShopApiServer.text(s, "status")) && s.getAsJsonArray("categories").contains(channel.get("category_id")))
                    live++;
            }
            channel.addProperty("liveCnt", live);
            out.add(channel);
        }
        return out;
    }

    private synchronized JsonElement start(ShopApiServer.Request r) {
        String vendorId = vendorOf(r);
        JsonObject body = r.json();
        JsonArray categories = body.has("categories") ? body.getAsJsonArray("categories") : new JsonArray();
        boolean known = categories.size() > 0;
        for (JsonElement id : categories) {
            boolean found = false;
            for (JsonElement c : channels) found |= c.getAsJsonObject().get("category_id").equals(id);
            known &= found;
        }
        if (!known) throw new ShopApiServer.ApiFailure("Choose a channel");
        if (ShopApiServer.text(body, "vodId").isEmpty()) throw new ShopApiServer.ApiFailure("No stream name");
        String productId = "live-" + (sessions.size() + 1);
        body.addProperty("vendorId", vendorId);
        body.addProperty("customer_id", r.customer.id());
        body.addProperty("product_id", productId);
        body.addProperty("productId", productId);
        body.addProperty("status", "live");
        body.addProperty("notified", 0);
        sessions.put(productId, body);
        return body;
    }

    /** The session named by productId, or by its stream name (vodId) before the start answer came. */
    private JsonObject session(JsonObject body, ShopApiServer.Request r) {
        JsonObject s = sessions.get(ShopApiServer.text(body, "productId"));
        if (s == null) {
            for (JsonObject each : sessions.values()) {
                if (ShopApiServer.text(each, "vodId").equals(ShopApiServer.text(body, "vodId"))) s = each;
            }
        }
        if (s == null || !ShopApiServer.text(s, "vendorId").equals(vendorOf(r)))
            throw new ShopApiServer.ApiFailure("No such broadcast");
        return s;
    }

    private synchronized JsonElement end(ShopApiServer.Request r, String status) {
        JsonObject s = session(r.json(), r);
        s.addProperty("status", status);
        return s;
    }

    private synchronized JsonElement notifyLive(ShopApiServer.Request r) {
        JsonObject body = new JsonObject();
        body.addProperty("productId", r.param("id"));
        JsonObject s = session(body, r);
        if (!"live".equals(ShopApiServer.text(s, "status"))) throw new ShopApiServer.ApiFailure("The broadcast has ended");
        s.addProperty("notified", s.get("notified").getAsInt() + 1);
        return null;
    }

    private synchronized JsonElement collect(ShopApiServer.Request r) {
        JsonObject body = r.json();
        JsonObject s = session(body, r);
        s.add("collect", body);
        return null;
    }
}
