// Part of the shop API replacement: the music channels of the record screens, and stories (videos
// made there) added with their thumbnail and listed in the story strip; once added, a story is one
// of its customer's videos.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CreationEndpoints {
    private final ShopStore store;
    private final ShopApiServer server;
    private final JsonArray musicChannels;

    private CreationEndpoints(ShopApiServer server) {
        this.server = server;
        this.store = server.store();
        try (InputStream in = ShopStore.class.getResourceAsStream("shop-data.json")) {
            musicChannels = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("music_channels");
        } catch (Exception e) {
            throw new IllegalStateException("replacement/shop-data.json not readable from the class path", e);
        }
    }

    static void register(ShopApiServer server) {
        CreationEndpoints e = new CreationEndpoints(server);
        server.route("GET", "/channel/music", r -> e.musicChannels);
        server.route("POST", "/customer/story/image", e::addStory);
        server.route("GET", "/customer/story/limit/{limit}/page/{page}", e::stories);
    }

    /** Multipart: the part "story" (Story as JSON) and the thumbnail (a part with a file name). */
    private JsonElement addStory(ShopApiServer.Request r) {
        r.signedIn();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> parts = parts(r, files);
        if (!parts.containsKey("story")) throw new ShopApiServer.ApiFailure("Missing story");
        JsonObject story = new JsonParser().parse(parts.get("story")).getAsJsonObject();
        String videoUrl = ShopApiServer.text(story, "video_url");
        if (videoUrl.isEmpty()) throw new ShopApiServer.ApiFailure("Missing video");
        JsonObject p = new JsonObject();
        p.addProperty("name", ShopApiServer.text(story, "name"));
        p.addProperty("video_url", videoUrl);
        p.addProperty("video_type", ShopApiServer.text(story, "video_type"));
        p.addProperty("video_orientation", ShopApiServer.text(story, "video_orientation"));
        p.addProperty("video_customer", r.customer.id());
        p.addProperty("tax_class_id", ShopApiServer.text(story, "taxClassId"));
        p.addProperty("site_link", ShopApiServer.text(story, "site_link"));
        p.addProperty("product_unit", ShopApiServer.text(story, "product_unit"));
        p.addProperty("description", ShopApiServer.text(story, "description"));
        p.addProperty("tag", ShopApiServer.text(story, "tag"));
        p.add("filters", story.has("filters") ? story.get("filters") : new JsonArray());
        p.add("customers", story.has("customers") ? story.get("customers") : new JsonArray());
        p.addProperty("price", "0");
        p.addProperty("viewed", "0");
        p.addProperty("liked", "0");
        p.addProperty("status", "1");
        p.addProperty("date_added", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        String id = store.addProduct(p);
        if (!files.isEmpty()) {
            server.putImage("story/" + id + ".jpg", files.values().iterator().next());
            p.addProperty("image", "/image/story/" + id + ".jpg");
        }
        return p;
    }

    /** Stories of the signed-in customer and of those they follow, newest first. */
    private JsonElement stories(ShopApiServer.Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.products()) {
            String owner = ShopApiServer.text(p, "video_customer");
            boolean story = p.has("tag") && p.has("video_url");
            if (story && r.customer != null && (owner.equals(r.customer.id()) || r.customer.follows.contains(owner))) {
                list.add(0, p);
            }
        }
        int limit = Math.max(0, r.intParam("limit"));
        int from = Math.max(0, r.intParam("page") - 1) * limit;
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) out.add(list.get(i));
        return out;
    }

    /** Text parts of a multipart/form-data body by name; parts with a file name go to files. */
    private static Map<String, String> parts(ShopApiServer.Request r, Map<String, byte[]> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.contentType == null ? "" : r.contentType);
        if (!b.find()) throw new ShopApiServer.HttpFailure(400, "Expected multipart/form-data");
        // ISO-8859-1 keeps one char per byte, so file bytes come back unchanged.
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Pattern file = Pattern.compile("filename=\"([^\"]*)\"");
        for (String chunk : body.split(Pattern.quote("--" + b.group(1)))) {
            int headersEnd = chunk.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = chunk.substring(0, headersEnd);
            String content = chunk.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher n = name.matcher(headers);
            if (!n.find()) continue;
            if (file.matcher(headers).find()) {
                files.put(n.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                parts.put(n.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }
}
