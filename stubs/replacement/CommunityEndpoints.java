// Part of the shop API replacement (ShopApiServer): the community feed's calls: likes, views,
// customer follows, comments, popup banners, reports, story delete, gifts (diamonds sent to a
// video) and the diamond list; and the stories' videos under /video/. Seeded from the "community"
// part of shop-data.json.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * register builds one instance and maps each route to a handler. Building it seeds the popup
 * banners, report reasons, gifts and diamonds from shop-data.json and attaches tags and music to
 * the store's products. Each handler returns the JSON answer or null, or throws ApiFailure.
 * Products and customers change under the store's lock, while comments, reports and agreed banners
 * change under this instance's lock; where a handler needs both, it takes the store's lock first.
 */
final class CommunityEndpoints {
    private final ShopStore store;
    private final JsonArray popupBanners;
    private final JsonArray reportReasons;
    private final JsonArray liveItems;
    private final JsonArray diamonds;
    /** Comments by product id, oldest first; reports sent; popup banners agreed to, by customer id. */
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    final List<JsonObject> reports = new ArrayList<>();
    private final Map<String, List<String>> agreed = new HashMap<>();

    private CommunityEndpoints(ShopApiServer server) {
        store = server.store();
        JsonObject data;
        try (InputStream in = ShopStore.class.getResourceAsStream("shop-data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("community");
        } catch (Exception e) {
            throw new IllegalStateException("replacement/shop-data.json not readable from the class path", e);
        }
        popupBanners = data.getAsJsonArray("popup_banners");
        reportReasons = data.getAsJsonArray("reports");
        liveItems = data.getAsJsonArray("live_items");
        diamonds = data.getAsJsonArray("diamonds");
        JsonObject social;
        try (InputStream in = ShopStore.class.getResourceAsStream("shop-data.json")) {
            social = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("social");
        } catch (Exception e) {
            throw new IllegalStateException("replacement/shop-data.json not readable from the class path", e);
        }
        tagVideos(social);
    }

    /** Gives each video its crews (hashTags, and "#name" in its tag text) and its music, from the seeded tags and tracks. */
    private void tagVideos(JsonObject social) {
        for (JsonElement e : social.getAsJsonArray("tags")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject tag = new JsonObject();
            for (String key : new String[]{"filter_id", "name", "description", "image", "customer_id"}) tag.add(key, t.get(key));
            for (JsonElement id : t.getAsJsonArray("product_ids")) {
                JsonObject p = store.product(id.getAsString());
                if (p == null) continue;
                if (!p.has("hashTags")) p.add("hashTags", new JsonArray());
                p.getAsJsonArray("hashTags").add(tag);
                p.addProperty("tag", (text(p, "tag") + " #" + text(t, "name")).trim());
            }
        }
        for (JsonElement e : social.getAsJsonArray("music")) {
            JsonObject m = e.getAsJsonObject();
            for (JsonElement id : m.getAsJsonArray("product_ids")) {
                JsonObject p = store.product(id.getAsString());
                if (p == null) continue;
                JsonObject music = m.deepCopy();
                music.remove("product_ids");
                p.addProperty("is_music", true);
                p.add("music", music);
            }
        }
    }

    static void register(ShopApiServer server) {
        CommunityEndpoints e = new CommunityEndpoints(server);
        server.route("GET", "/products/{id}", r -> e.sharedVideo(server, r));
        server.route("POST", "/like/{id}", r -> e.like(r, true));
        server.route("DELETE", "/like/{id}", r -> e.like(r, false));
        server.route("PUT", "/product/read/id/{id}/android", e::read);
        server.route("PUT", "/customer/follow/new", e::follow);
        server.route("DELETE", "/customer/follow/new/{follow_id}", e::unfollow);
        server.route("GET", "/product/{product_id}/comment/limit/{limit}/page/{page}", e::commentPage);
        server.route("POST", "/product/{product_id}/comment", e::addComment);
        server.route("DELETE", "/product/{product_id}/comment/id/{review_id}", e::deleteComment);
        server.route("GET", "/banner/popup", e::popupBanners);
        server.route("GET", "/banner/agree/{id}", e::agree);
        server.route("GET", "/customer/live/report", r -> e.reportReasons);
        server.route("POST", "/customer/live/report/{customer_id}", e::report);
        server.route("DELETE", "/customer/story/{product_id}", e::deleteStory);
        server.route("GET", "/products/live/item", r -> e.liveItems);
        server.route("GET", "/reward/buy/diamond", r -> e.diamonds);
        server.route("POST", "/reward/send/diamond", e::sendDiamond);
    }

    private static String text(JsonObject o, String key) {
        return ShopApiServer.text(o, key);
    }

    private static int number(JsonObject o, String key) {
        String s = text(o, key);
        return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }

    private JsonObject product(String id) {
        JsonObject p = store.product(id);
        if (p == null) throw new ShopApiServer.ApiFailure("No such product: " + id);
        return p;
    }

    /** The product's counts as the ProductInfo model. */
    private JsonObject info(JsonObject p) {
        JsonObject out = new JsonObject();
        out.addProperty("isRead", true);
        out.addProperty("viewed", text(p, "viewed"));
        out.addProperty("liked", text(p, "liked"));
        out.addProperty("review_count", text(p, "review_count"));
        out.addProperty("bean_cnt", number(p, "bean_cnt"));
        out.addProperty("bean_cnt_unit", String.valueOf(number(p, "bean_cnt")));
        return out;
    }

    /** The caller's own fields over a feed product: liked by the caller, author followed; and its share link. */
    static List<JsonObject> forCaller(ShopApiServer server, ShopApiServer.Request r, List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : list) {
            JsonObject copy = p.deepCopy();
            copy.addProperty("share_url", server.webAddress() + "/benine/?product_id=" + text(p, "id"));
            boolean follows = r.customer != null && r.customer.follows.contains(text(p, "video_customer"));
            copy.addProperty("is_like", r.customer != null && r.customer.likes.contains(text(p, "id")));
            JsonObject vendor = copy.getAsJsonObject("vendor");
            vendor.addProperty("isFollow", follows);
            vendor.addProperty("vendor_follow_id", follows ? text(vendor, "vendor_id") : "");
            out.add(copy);
        }
        return out;
    }

    /** The product a share link names, as a one-item list. */
    private JsonElement sharedVideo(ShopApiServer server, ShopApiServer.Request r) {
        List<JsonObject> one = new ArrayList<>();
        one.add(product(r.param("id")));
        JsonArray out = new JsonArray();
        for (JsonObject p : forCaller(server, r, one)) out.add(p);
        return out;
    }

    //region Likes, views, follows

    private JsonElement like(ShopApiServer.Request r, boolean like) {
        ShopStore.Customer c = r.signedIn();
        JsonObject p = product(r.param("id"));
        synchronized (store) {
            boolean changed = like ? c.likes.add(text(p, "id")) : c.likes.remove(text(p, "id"));
            if (changed) p.addProperty("liked", String.valueOf(Math.max(0, number(p, "liked") + (like ? 1 : -1))));
            return info(p);
        }
    }

    private JsonElement read(ShopApiServer.Request r) {
        JsonObject p = product(r.param("id"));
        synchronized (store) {
            p.addProperty("viewed", String.valueOf(number(p, "viewed") + 1));
            return info(p);
        }
    }

    /** Follows the customer behind a vendor (or a customer); the answer is the id that unfollows. */
    private JsonElement follow(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject f = r.json();
        String customerId = text(f, "customer_id");
        String vendorId = text(f, "vendor_id");
        if (customerId.equals(c.id())) throw new ShopApiServer.ApiFailure("You cannot follow yourself.");
        if (store.customer(customerId) == null && vendorOfCustomer(customerId) == null) {
            throw new ShopApiServer.ApiFailure("No such customer: " + customerId);
        }
        synchronized (store) {
            c.follows.add(customerId);
            return followResult(c, vendorId.isEmpty() ? customerId : vendorId);
        }
    }

    /** As the CustomerFollow model: the follow id and the caller's own following and fan counts. */
    private JsonObject followResult(ShopStore.Customer c, String followId) {
        JsonObject login = store.login(c);
        JsonObject out = new JsonObject();
        out.addProperty("followId", followId);
        out.add("followCnt", login.get("followCnt"));
        out.add("fanCnt", login.get("fanCnt"));
        return out;
    }

    /** The follow id is a vendor id, or the customer id of a customer without a shop. */
    private JsonElement unfollow(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        String id = r.param("follow_id");
        String customerId = id;
        for (JsonObject v : store.vendors()) {
            if (text(v, "vendor_id").equals(id)) customerId = text(v, "customer_id");
        }
        synchronized (store) {
            if (!c.follows.remove(customerId)) throw new ShopApiServer.ApiFailure("Not following: " + id);
            return followResult(c, id);
        }
    }

    private JsonObject vendorOfCustomer(String customerId) {
        for (JsonObject v : store.vendors()) {
            if (text(v, "customer_id").equals(customerId)) return v;
        }
        return null;
    }

    //endregion

    //region Comments

    private synchronized List<JsonObject> commentsOf(String productId) {
        List<JsonObject> list = comments.get(productId);
        if (list == null) {
            list = new ArrayList<>();
            comments.put(productId, list);
        }
        return list;
    }

    /** Newest first, {limit} a page, as the ReviewGroup model. */
    private JsonElement commentPage(ShopApiServer.Request r) {
        List<JsonObject> list = commentsOf(product(r.param("product_id")).get("id").getAsString());
        int limit = Math.max(0, r.intParam("limit"));
        int from = Math.max(0, r.intParam("page") - 1) * limit;
        JsonArray page = new JsonArray();
        synchronized (this) {
            for (int i = list.size() - 1 - from; i >= 0 && i > list.size() - 1 - from - limit; i--) page.add(list.get(i));
        }
        JsonObject group = new JsonObject();
        group.addProperty("count", list.size());
        group.add("list", page);
        return group;
    }

    private JsonElement addComment(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject p = product(r.param("product_id"));
        JsonObject f = r.json();
        String text = text(f, "text");
        if (text.isEmpty()) throw new ShopApiServer.ApiFailure("Comment text is empty.");
        JsonObject review = new JsonObject();
        review.addProperty("review_id", store.newId());
        review.addProperty("product_id", text(p, "id"));
        review.addProperty("customer_id", c.id());
        review.addProperty("author", text(c.profile, "firstname"));
        review.addProperty("name", text(c.profile, "firstname"));
        review.addProperty("text", text);
        review.addProperty("rating", text(f, "rating"));
        review.addProperty("status", "1");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        review.addProperty("date_added", now);
        review.addProperty("date_modified", now);
        review.addProperty("time", now);
        review.add("customers", f.has("customers") && f.get("customers").isJsonArray() ? f.get("customers") : new JsonArray());
        List<JsonObject> list = commentsOf(text(p, "id"));
        synchronized (store) {
            synchronized (this) {
                list.add(review);
            }
            p.addProperty("review_count", String.valueOf(list.size()));
            return info(p);
        }
    }

    /** Only the author, or the owner of the video, may delete a comment. */
    private JsonElement deleteComment(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject p = product(r.param("product_id"));
        List<JsonObject> list = commentsOf(text(p, "id"));
        synchronized (store) {
            synchronized (this) {
                JsonObject found = null;
                for (JsonObject review : list) {
                    if (text(review, "review_id").equals(r.param("review_id"))) found = review;
                }
                if (found == null) throw new ShopApiServer.ApiFailure("No such comment: " + r.param("review_id"));
                if (!text(found, "customer_id").equals(c.id()) && !text(p, "video_customer").equals(c.id())) {
                    throw new ShopApiServer.ApiFailure("You may delete only your own comments.");
                }
                list.remove(found);
            }
            p.addProperty("review_count", String.valueOf(list.size()));
            return info(p);
        }
    }

    //endregion

    //region Banners, reports, stories

    /** The popup banners the caller has not agreed to hide. */
    private JsonElement popupBanners(ShopApiServer.Request r) {
        JsonArray out = new JsonArray();
        synchronized (this) {
            List<String> hidden = r.customer == null ? null : agreed.get(r.customer.id());
            for (JsonElement e : popupBanners) {
                JsonObject b = e.getAsJsonObject();
                if (hidden == null || !hidden.contains(text(b, "link"))) out.add(b);
            }
        }
        return out;
    }

    private JsonElement agree(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        synchronized (this) {
            List<String> list = agreed.get(c.id());
            if (list == null) {
                list = new ArrayList<>();
                agreed.put(c.id(), list);
            }
            if (!list.contains(r.param("id"))) list.add(r.param("id"));
        }
        return null;
    }

    private JsonElement report(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject f = r.json();
        boolean known = false;
        for (JsonElement e : reportReasons) {
            if (text(e.getAsJsonObject(), "id").equals(text(f, "reason_id"))) known = true;
        }
        if (!known) throw new ShopApiServer.ApiFailure("Choose a reason for the report.");
        f.addProperty("customer_id", r.param("customer_id"));
        f.addProperty("reporter_id", c.id());
        synchronized (this) {
            reports.add(f);
        }
        return null;
    }

    /** Removes one of the caller's own videos. */
    private JsonElement deleteStory(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject p = product(r.param("product_id"));
        if (!text(p, "video_customer").equals(c.id())) throw new ShopApiServer.ApiFailure("You may delete only your own videos.");
        store.removeProduct(text(p, "id"));
        return null;
    }

    //endregion

    //region Gifts

    /** Debits the gift's price in diamonds from the caller and credits it as beans to the video and its author. */
    private JsonElement sendDiamond(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject f = r.json();
        JsonObject p = product(text(f, "product_id"));
        JsonObject gift = null;
        for (JsonElement e : liveItems) {
            if (text(e.getAsJsonObject(), "product_id").equals(text(f, "gift_id"))) gift = e.getAsJsonObject();
        }
        if (gift == null) throw new ShopApiServer.ApiFailure("No such gift: " + text(f, "gift_id"));
        int price = number(gift, "price");
        synchronized (store) {
            int balance = number(c.profile, "diamond");
            if (balance < price) throw new ShopApiServer.ApiFailure("Not enough diamonds. Buy more diamonds to send this gift.");
            c.profile.addProperty("diamond", balance - price);
            c.profile.addProperty("diamond_unit", String.valueOf(balance - price));
            p.addProperty("bean_cnt", number(p, "bean_cnt") + price);
            ShopStore.Customer author = store.customer(text(p, "video_customer"));
            if (author != null) {
                author.profile.addProperty("bean", number(author.profile, "bean") + price);
                author.profile.addProperty("bean_unit", String.valueOf(number(author.profile, "bean")));
            }
            JsonObject login = store.login(c);
            login.addProperty("object_bean", number(p, "bean_cnt"));
            login.addProperty("object_bean_unit", String.valueOf(number(p, "bean_cnt")));
            login.addProperty("product_bean_cnt", number(p, "bean_cnt"));
            login.addProperty("product_bean_cnt_unit", String.valueOf(number(p, "bean_cnt")));
            return login;
        }
    }

    //endregion

    //region Videos

    /** The MP4s made so far, by name; the same name always gives the same clip. */
    private static final Map<String, byte[]> videos = new ConcurrentHashMap<>();

    /**
     * /video/NAME of a story in the store answers a 1 s MP4 (H.264 144x256 in one colour picked from
     * NAME, AAC tone), made by Debian's ffmpeg on first request; any other name is 404.
     */
    static void serveVideo(ShopStore store, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean story = false;
        synchronized (store) {
            for (JsonObject p : store.products()) story |= path.equals(text(p, "video_url"));
        }
        byte[] mp4 = story ? videos.get(path) : null;
        if (story && mp4 == null) {
            File out = File.createTempFile("story", ".mp4");
            String colour = String.format("0x%06x", java.awt.Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f) & 0xffffff);
            try {
                Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                        "-f", "lavfi", "-i", "color=c=" + colour + ":s=144x256:r=15:d=1",
                        "-f", "lavfi", "-i", "sine=f=440:d=1",
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest",
                        "-movflags", "+faststart", out.getPath()).redirectErrorStream(true).start();
                Http.readAll(ffmpeg.getInputStream());
                if (ffmpeg.waitFor() != 0) throw new IOException("ffmpeg could not make " + path);
                mp4 = Files.readAllBytes(out.toPath());
                videos.put(path, mp4);
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                out.delete();
            }
        }
        Http.readAll(ex.getRequestBody());
        if (mp4 == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        Http.respond(ex, 200, "video/mp4", mp4);
    }

    //endregion
}
