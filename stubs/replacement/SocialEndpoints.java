// Part of the shop API replacement (ShopApiServer): the community's social calls: banners, tags
// (crews) and their videos, music (with its audio under /music/) and its videos and likes, customer
// search, profiles, video and like lists, fans and following lists, blocks,
// the inbox, level and experience, and beans (exchange to cash, PayPal account, exchange history). Seeded from the
// "social" part of shop-data.json.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SocialEndpoints {
    private static final String[] KINDS = {"system", "follow", "heart", "comment"};

    private final ShopStore store;
    private final Map<String, JsonObject> tags = new LinkedHashMap<>();
    private final Map<String, JsonObject> music = new LinkedHashMap<>();
    private final JsonArray banners;
    private final List<JsonObject> inbox = new ArrayList<>();
    private final JsonArray exchangeCash;
    private final JsonArray levelExp;
    /** Experience points a unit of each activity earns, by exp_id. */
    private final JsonObject expRewards;
    /** By customer id: PayPal e-mail, exchange history, liked track ids. */
    private final Map<String, String> paypal = new HashMap<>();
    private final Map<String, JsonArray> history = new HashMap<>();
    private final Map<String, List<String>> musicLikes = new HashMap<>();
    private int nextTagId;

    private SocialEndpoints(ShopApiServer server) {
        store = server.store();
        JsonObject data;
        try (InputStream in = ShopStore.class.getResourceAsStream("shop-data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("social");
        } catch (Exception e) {
            throw new IllegalStateException("replacement/shop-data.json not readable from the class path", e);
        }
        for (JsonElement e : data.getAsJsonArray("tags")) {
            JsonObject t = e.getAsJsonObject();
            tags.put(text(t, "filter_id"), t);
            nextTagId = Math.max(nextTagId, t.get("filter_id").getAsInt() + 1);
        }
        for (JsonElement e : data.getAsJsonArray("music")) music.put(text(e.getAsJsonObject(), "download_id"), e.getAsJsonObject());
        banners = data.getAsJsonArray("banners");
        for (JsonElement e : data.getAsJsonArray("inbox")) {
            JsonObject n = e.getAsJsonObject();
            n.addProperty("read_check", "0");
            inbox.add(n);
        }
        exchangeCash = data.getAsJsonArray("exchange_cash");
        levelExp = data.getAsJsonArray("level_exp");
        expRewards = data.getAsJsonObject("exp_rewards");
    }

    static void register(ShopApiServer server) {
        SocialEndpoints e = new SocialEndpoints(server);
        server.music = e::serveMusic;
        server.route("GET", "/banner", e::banners);
        server.route("GET", "/product/filter/top/limit/{limit}/page/{page}", r -> page(e.tagList(true), r));
        server.route("GET", "/product/filter/limit/{limit}/page/{page}", r -> page(e.tagList(false), r));
        server.route("GET", "/product/filter/search/{text}/limit/{limit}/page/{page}", e::searchTags);
        server.route("PUT", "/product/filter", e::addTag);
        server.route("GET", "/product/filter/info/{id}", r -> e.tagOut(e.tag(r.param("id")), false));
        server.route("GET", "/product/filter/info/{id}/top/limit/{limit}/page/{page}",
                r -> page(sorted(e.products(e.tag(r.param("id"))), "viewed"), r));
        server.route("GET", "/product/filter/info/{id}/new/limit/{limit}/page/{page}",
                r -> page(sorted(e.products(e.tag(r.param("id"))), "date_added"), r));
        server.route("GET", "/products/search/{search}/limit/{limit}/page/{page}", e::taggedVideos);
        server.route("GET", "/products/top/story/limit/{limit}/page/{page}", e::topVideos);
        server.route("GET", "/products/music/top/limit/{limit}/page/{page}", r -> page(e.musicList(r, null), r));
        server.route("GET", "/products/music/search/{text}/limit/{limit}/page/{page}", r -> page(e.musicList(r, r.param("text")), r));
        server.route("GET", "/products/music/category/{id}/limit/{limit}/page/{page}", e::musicOfCategory);
        server.route("GET", "/products/music/like/limit/{limit}/page/{page}", e::likedMusic);
        server.route("POST", "/products/music/like/{id}", r -> e.likeMusic(r, true));
        server.route("DELETE", "/products/music/like/{id}", r -> e.likeMusic(r, false));
        server.route("GET", "/products/music/info/{id}", r -> e.musicOut(r, e.track(r.param("id"))));
        server.route("GET", "/products/music/info/{id}/top/limit/{limit}/page/{page}",
                r -> page(sorted(e.products(e.track(r.param("id"))), "viewed"), r));
        server.route("GET", "/products/music/info/{id}/new/limit/{limit}/page/{page}",
                r -> page(sorted(e.products(e.track(r.param("id"))), "date_added"), r));
        server.route("GET", "/customer/top", e::topCustomers);
        server.route("GET", "/customer/recommend/follow/limit/{limit}/page/{page}", e::recommended);
        server.route("GET", "/customer/search/{search}/limit/{limit}/page/{page}", e::searchCustomers);
        server.route("GET", "/customer/view/{id}", e::view);
        server.route("GET", "/customer/video/{id}/limit/{limit}/page/{page}", e::videos);
        server.route("GET", "/customer/video/like/{id}/limit/{limit}/page/{page}", e::likedVideos);
        server.route("GET", "/customer/fans/{id}/limit/{limit}/page/{page}", r -> page(e.people(r, e.fansOf(r.param("id"))), r));
        server.route("GET", "/customer/following/{id}/limit/{limit}/page/{page}", r -> page(e.people(r, e.followingOf(r.param("id"))), r));
        server.route("GET", "/customer/block/limit/{limit}/page/{page}", e::blockList);
        server.route("PUT", "/customer/block/{vendor_id}", r -> e.block(r, true));
        server.route("DELETE", "/customer/block/{vendor_id}", r -> e.block(r, false));
        server.route("GET", "/customer/level", e::level);
        server.route("PUT", "/customer/getuseexp/exp_id/{exp_id}/num/{num}", e::earnExp);
        server.route("GET", "/customer/inbox/limit/{limit}/page/{page}", r -> e.inboxGroup(r, 0, 3));
        server.route("GET", "/customer/inbox/my/limit/{limit}/page/{page}", r -> e.inboxGroup(r, 1, 3));
        server.route("GET", "/customer/inbox/type/{id}/limit/{limit}/page/{page}", r -> e.inboxGroup(r, r.intParam("id"), r.intParam("id")));
        server.route("GET", "/customer/inbox/count", e::inboxCount);
        server.route("GET", "/customer/inbox/type/count", e::inboxCount);
        server.route("DELETE", "/customer/inbox/{id}", e::readOne);
        server.route("PUT", "/customer/inbox/all", r -> e.readAll(r, 0, 0));
        server.route("PUT", "/customer/inbox/my/all", r -> e.readAll(r, 1, 3));
        server.route("GET", "/reward/exchange/cash", r -> e.exchangeCash);
        server.route("PUT", "/reward/exchange/cash/{id}", e::exchange);
        server.route("GET", "/exchange/history", e::exchangeHistory);
        server.route("GET", "/exchange/bank/paypal", e::paypalAccount);
        server.route("PUT", "/exchange/bank/paypal", e::savePaypal);
    }

    private static String text(JsonObject o, String key) {
        return ShopApiServer.text(o, key);
    }

    /** Page {page} (from 1) of {limit} items; past the end answers the "no data" failure the lists stop on. */
    private static JsonArray page(List<JsonObject> list, ShopApiServer.Request r) {
        int limit = Math.max(0, r.intParam("limit"));
        int from = Math.max(0, r.intParam("page") - 1) * limit;
        if (from >= list.size()) throw new ShopApiServer.ApiFailure("No data");
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) out.add(list.get(i));
        return out;
    }

    /** Highest first by a number field, newest first by a date field. */
    private static List<JsonObject> sorted(List<JsonObject> list, String key) {
        if (key.startsWith("date")) list.sort(Comparator.comparing((JsonObject p) -> text(p, key)).reversed());
        else list.sort(Comparator.comparing((JsonObject p) -> p.get(key).getAsInt()).reversed());
        return list;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    //region Tags, music, banners

    private synchronized JsonObject tag(String id) {
        JsonObject t = tags.get(id);
        if (t == null) throw new ShopApiServer.ApiFailure("No such crew: " + id);
        return t;
    }

    private JsonObject track(String id) {
        JsonObject m = music.get(id);
        if (m == null) throw new ShopApiServer.ApiFailure("No such music: " + id);
        return m;
    }

    /** The seeded products a tag or track names. */
    private List<JsonObject> products(JsonObject owner) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : owner.getAsJsonArray("product_ids")) {
            JsonObject p = store.product(id.getAsString());
            if (p != null) list.add(p);
        }
        return list;
    }

    /** A tag as the HashTag model: video count, and its videos when asked. */
    private JsonObject tagOut(JsonObject t, boolean withProducts) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"filter_id", "name", "description", "image", "customer_id"}) out.add(key, t.get(key));
        out.addProperty("count", String.valueOf(t.getAsJsonArray("product_ids").size()));
        JsonObject owner = person(text(t, "customer_id"));
        if (owner != null) out.addProperty("firstname", text(owner, "firstname"));
        if (withProducts) {
            JsonArray products = new JsonArray();
            for (JsonObject p : products(t)) products.add(p);
            out.add("products", products);
        }
        return out;
    }

    /** All tags, most used first (top, with their videos) or in the order made. */
    private synchronized List<JsonObject> tagList(boolean top) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tags.values()) list.add(tagOut(t, top));
        if (top) sorted(list, "count");
        return list;
    }

    private JsonElement searchTags(ShopApiServer.Request r) {
        String q = r.param("text").replace("#", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tagList(false)) {
            if (!q.isEmpty() && text(t, "name").toLowerCase(Locale.ROOT).contains(q)) list.add(t);
        }
        return page(list, r);
    }

    /** A new tag (crew) of the signed-in customer; its name must be new and it needs a description. */
    private synchronized JsonElement addTag(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject f = r.json();
        String name = text(f, "name").replace("#", "").trim();
        if (name.isEmpty()) throw new ShopApiServer.ApiFailure("Crew name is required!");
        if (text(f, "description").isEmpty()) throw new ShopApiServer.ApiFailure("Crew description is required!");
        for (JsonObject t : tags.values()) {
            if (text(t, "name").equalsIgnoreCase(name)) throw new ShopApiServer.ApiFailure("Crew already exists!");
        }
        JsonObject t = new JsonObject();
        t.addProperty("filter_id", String.valueOf(nextTagId++));
        t.addProperty("name", name);
        t.addProperty("description", text(f, "description"));
        t.addProperty("image", "/image/tag" + t.get("filter_id").getAsString() + ".png");
        t.addProperty("customer_id", c.id());
        t.add("product_ids", new JsonArray());
        tags.put(text(t, "filter_id"), t);
        return tagOut(t, false);
    }

    /** Videos of the tags whose name holds the query, most viewed first. */
    private synchronized JsonElement taggedVideos(ShopApiServer.Request r) {
        String q = r.param("search").replace("#", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tags.values()) {
            if (q.isEmpty() || !text(t, "name").toLowerCase(Locale.ROOT).contains(q)) continue;
            for (JsonObject p : products(t)) {
                if (!list.contains(p)) list.add(p);
            }
        }
        return page(sorted(list, "viewed"), r);
    }

    private JsonElement topVideos(ShopApiServer.Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.products()) {
            if (p.has("video_url")) list.add(p);
        }
        return page(sorted(list, "viewed"), r);
    }

    private synchronized List<String> musicLikesOf(ShopStore.Customer c) {
        List<String> likes = musicLikes.get(c.id());
        if (likes == null) {
            likes = new ArrayList<>();
            musicLikes.put(c.id(), likes);
        }
        return likes;
    }

    /** A track as the Download model, with its use count and whether the caller likes it. */
    private JsonObject musicOut(ShopApiServer.Request r, JsonObject m) {
        JsonObject out = m.deepCopy();
        out.remove("product_ids");
        out.remove("category_id");
        out.addProperty("count", String.valueOf(m.getAsJsonArray("product_ids").size()));
        out.addProperty("is_like", r.customer != null && musicLikesOf(r.customer).contains(text(m, "download_id")));
        return out;
    }

    /** Tracks, most used first; with a query, those whose name or title holds it. */
    private List<JsonObject> musicList(ShopApiServer.Request r, String query) {
        String q = query == null ? null : query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : music.values()) {
            String words = (text(m, "name") + " " + text(m, "title")).toLowerCase(Locale.ROOT);
            if (q == null || (!q.isEmpty() && words.contains(q))) list.add(musicOut(r, m));
        }
        return sorted(list, "count");
    }

    private JsonElement musicOfCategory(ShopApiServer.Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : music.values()) {
            if (text(m, "category_id").equals(r.param("id"))) list.add(musicOut(r, m));
        }
        return page(list, r);
    }

    private JsonElement likedMusic(ShopApiServer.Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : musicLikesOf(r.signedIn())) list.add(musicOut(r, track(id)));
        return page(list, r);
    }

    private JsonElement likeMusic(ShopApiServer.Request r, boolean like) {
        List<String> likes = musicLikesOf(r.signedIn());
        String id = text(track(r.param("id")), "download_id");
        synchronized (this) {
            likes.remove(id);
            if (like) likes.add(0, id);
        }
        return null;
    }

    /** Banners by sort order, with the crew, track or product each one opens. */
    private JsonElement banners(ShopApiServer.Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : banners) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            JsonElement filter = b.remove("filter_id");
            if (filter != null) b.add("filter", tagOut(tag(filter.getAsString()), false));
            JsonElement download = b.remove("download_id");
            if (download != null) b.add("music", musicOut(r, track(download.getAsString())));
            JsonElement product = b.remove("product_id");
            if (product != null) b.add("product", store.product(product.getAsString()));
            out.add(b);
        }
        return out;
    }

    //endregion

    //region People

    /** A vendor or customer as a profile: the vendor's seeded fields, or the customer's Login. */
    private JsonObject person(String customerId) {
        for (JsonObject v : store.vendors()) {
            if (text(v, "customer_id").equals(customerId)) return v;
        }
        ShopStore.Customer c = store.customer(customerId);
        return c == null ? null : c.profile;
    }

    private List<String> fansOf(String customerId) {
        List<String> ids = new ArrayList<>();
        for (ShopStore.Customer c : store.customers()) {
            if (c.follows.contains(customerId)) ids.add(c.id());
        }
        return ids;
    }

    private List<String> followingOf(String customerId) {
        ShopStore.Customer c = store.customer(customerId);
        return c == null ? new ArrayList<String>() : new ArrayList<>(c.follows);
    }

    /** A person as the VendorData model, followed or not by the caller. */
    private JsonObject vendorData(ShopApiServer.Request r, String customerId) {
        JsonObject p = person(customerId);
        JsonObject out = new JsonObject();
        out.addProperty("customer_id", customerId);
        out.addProperty("firstname", text(p, "firstname"));
        out.addProperty("lastname", text(p, "lastname"));
        out.addProperty("vendor_id", text(p, "vendor_id"));
        out.addProperty("vendor_name", p.has("vendor_name") ? text(p, "vendor_name") : text(p, "firstname"));
        out.addProperty("vendor_image", p.has("vendor_image") ? text(p, "vendor_image") : text(p, "image"));
        out.addProperty("vendor_background", text(p, "vendor_background"));
        out.addProperty("fans", String.valueOf(fansOf(customerId).size()));
        out.addProperty("following", String.valueOf(followingOf(customerId).size()));
        boolean follows = r.customer != null && r.customer.follows.contains(customerId);
        out.addProperty("isFollow", follows);
        out.addProperty("vendor_follow_id", follows ? followId(p) : "");
        return out;
    }

    /** The follow id the app sends back to unfollow: the vendor id, or the customer id of a customer. */
    private static String followId(JsonObject p) {
        return p.has("vendor_id") ? text(p, "vendor_id") : text(p, "customer_id");
    }

    private List<JsonObject> people(ShopApiServer.Request r, List<String> ids) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids) {
            if (person(id) != null) list.add(vendorData(r, id));
        }
        return list;
    }

    /** Everyone but the caller, the blocked, and (when asked) those already followed. */
    private List<String> everyone(ShopApiServer.Request r, boolean skipFollowed) {
        List<String> ids = new ArrayList<>();
        for (JsonObject v : store.vendors()) ids.add(text(v, "customer_id"));
        for (ShopStore.Customer c : store.customers()) ids.add(c.id());
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if (r.customer != null && (id.equals(r.customer.id()) || r.customer.blocks.contains(text(person(id), "vendor_id"))
                    || (skipFollowed && r.customer.follows.contains(id)))) continue;
            out.add(id);
        }
        return out;
    }

    private JsonElement topCustomers(ShopApiServer.Request r) {
        JsonArray out = new JsonArray();
        for (JsonObject v : sorted(people(r, everyone(r, false)), "fans")) out.add(v);
        return out;
    }

    private JsonElement recommended(ShopApiServer.Request r) {
        return page(sorted(people(r, everyone(r, true)), "fans"), r);
    }

    private JsonElement searchCustomers(ShopApiServer.Request r) {
        String q = r.param("search").trim().toLowerCase(Locale.ROOT);
        List<String> ids = new ArrayList<>();
        for (String id : everyone(r, false)) {
            JsonObject p = person(id);
            String names = (text(p, "firstname") + " " + text(p, "lastname") + " " + text(p, "vendor_name")).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && names.contains(q)) ids.add(id);
        }
        List<JsonObject> rows = people(r, ids);
        for (JsonObject row : rows) row.addProperty("total_count", String.valueOf(videosOf(text(row, "customer_id")).size()));
        return page(rows, r);
    }

    /** A profile as the Login model; another's without e-mail or phone. */
    private JsonElement view(ShopApiServer.Request r) {
        String id = r.param("id");
        JsonObject p = person(id);
        if (p == null) throw new ShopApiServer.ApiFailure("No such customer: " + id);
        ShopStore.Customer c = store.customer(id);
        JsonObject out;
        if (c != null) {
            out = store.login(c);
        } else {
            out = new JsonObject();
            for (String key : new String[]{"customer_id", "firstname", "lastname", "vendor_id", "country_id"}) out.add(key, p.get(key));
            out.addProperty("image", text(p, "vendor_image"));
            out.addProperty("level", 1);
            out.addProperty("sex", -1);
            out.addProperty("bean_unit", "0");
            out.addProperty("diamond_unit", "0");
            out.addProperty("fanCnt", String.valueOf(fansOf(id).size()));
            out.addProperty("followCnt", "0");
        }
        if (r.customer == null || !r.customer.id().equals(id)) {
            out.remove("email");
            out.remove("telephone");
        }
        JsonObject v = vendorData(r, id);
        out.add("isFollow", v.get("isFollow"));
        out.add("vendor_follow_id", v.get("vendor_follow_id"));
        return out;
    }

    /** The person's videos, newest first. */
    private JsonElement videos(ShopApiServer.Request r) {
        return page(sorted(videosOf(r.param("id")), "date_added"), r);
    }

    private List<JsonObject> videosOf(String customerId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.products()) {
            if (p.has("video_url") && text(p, "video_customer").equals(customerId)) list.add(p);
        }
        return list;
    }

    /** Videos the customer liked, last liked first. */
    private JsonElement likedVideos(ShopApiServer.Request r) {
        ShopStore.Customer c = store.customer(r.param("id"));
        List<JsonObject> list = new ArrayList<>();
        if (c != null) {
            List<String> ids = new ArrayList<>(c.likes);
            for (int i = ids.size() - 1; i >= 0; i--) {
                JsonObject p = store.product(ids.get(i));
                if (p != null) list.add(p);
            }
        }
        return page(list, r);
    }

    private JsonElement blockList(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : store.vendors()) {
            if (!c.blocks.contains(text(v, "vendor_id"))) continue;
            JsonObject d = vendorData(r, text(v, "customer_id"));
            d.addProperty("block_customer_id", text(v, "vendor_id"));
            list.add(d);
        }
        return page(list, r);
    }

    /** Blocking a vendor also drops following it. */
    private JsonElement block(ShopApiServer.Request r, boolean on) {
        ShopStore.Customer c = r.signedIn();
        String vendorId = r.param("vendor_id");
        JsonObject vendor = null;
        for (JsonObject v : store.vendors()) {
            if (text(v, "vendor_id").equals(vendorId)) vendor = v;
        }
        if (vendor == null) throw new ShopApiServer.ApiFailure("No such vendor: " + vendorId);
        synchronized (c) {
            if (on) {
                c.blocks.add(vendorId);
                c.follows.remove(text(vendor, "customer_id"));
            } else {
                c.blocks.remove(vendorId);
            }
        }
        return null;
    }

    /** Level from the customer's experience points against the level table. */
    private JsonElement level(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        int exp = c.profile.has("exp") ? c.profile.get("exp").getAsInt() : 0;
        int level = 1;
        while (level < levelExp.size() && exp >= levelExp.get(level).getAsInt()) level++;
        int from = levelExp.get(level - 1).getAsInt();
        int to = level < levelExp.size() ? levelExp.get(level).getAsInt() : from;
        JsonObject out = new JsonObject();
        out.addProperty("user_level", level);
        out.addProperty("level_color", level >= 4 ? "#ff5a8c" : "#7b6cff");
        out.addProperty("total_exp", exp);
        out.addProperty("current_exp", exp - from);
        out.addProperty("next_level_exp", to - from);
        return out;
    }

    /** {num} units of an activity (exp_id 1 broadcasting, 2 watching a live) add to the experience; the level follows it. */
    private synchronized JsonElement earnExp(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonElement points = expRewards.get(r.param("exp_id"));
        if (points == null) throw new ShopApiServer.ApiFailure("Unknown exp_id: " + r.param("exp_id"));
        int exp = c.profile.has("exp") ? c.profile.get("exp").getAsInt() : 0;
        c.profile.addProperty("exp", exp + points.getAsInt() * Math.max(0, r.intParam("num")));
        JsonObject level = level(r).getAsJsonObject();
        c.profile.add("level", level.get("user_level"));
        return level;
    }

    //endregion

    //region Inbox

    private synchronized List<JsonObject> notes(ShopStore.Customer c, int fromKind, int toKind) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = inbox.size() - 1; i >= 0; i--) {
            JsonObject n = inbox.get(i);
            int kind = n.get("kind").getAsInt();
            if (text(n, "to").equals(c.id()) && kind >= fromKind && kind <= toKind) list.add(n);
        }
        return list;
    }

    /** A notification as the Notify model, with the product, crew or track it points at. */
    private JsonObject noteOut(ShopApiServer.Request r, JsonObject n) {
        JsonObject out = n.deepCopy();
        out.remove("to");
        out.remove("kind");
        JsonElement product = out.remove("product_id");
        if (product != null) out.add("product", store.product(product.getAsString()));
        JsonElement filter = out.remove("filter_id");
        if (filter != null) out.add("filter", tagOut(tag(filter.getAsString()), false));
        JsonElement download = out.remove("download_id");
        if (download != null) out.add("music", musicOut(r, track(download.getAsString())));
        return out;
    }

    private JsonElement inboxGroup(ShopApiServer.Request r, int fromKind, int toKind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : notes(r.signedIn(), fromKind, toKind)) list.add(noteOut(r, n));
        JsonObject group = new JsonObject();
        group.addProperty("count", list.size());
        group.add("notify", page(list, r));
        return group;
    }

    /** Unread notifications, in all and by kind. */
    private JsonElement inboxCount(ShopApiServer.Request r) {
        JsonObject out = new JsonObject();
        int all = 0;
        for (int kind = 0; kind < KINDS.length; kind++) {
            int unread = 0;
            for (JsonObject n : notes(r.signedIn(), kind, kind)) {
                if (!"1".equals(text(n, "read_check"))) unread++;
            }
            out.addProperty(KINDS[kind], unread);
            all += unread;
        }
        out.addProperty("count", all);
        return out;
    }

    private JsonElement readOne(ShopApiServer.Request r) {
        for (JsonObject n : notes(r.signedIn(), 0, 3)) {
            if (text(n, "id").equals(r.param("id"))) {
                synchronized (this) {
                    n.addProperty("read_check", "1");
                }
                return null;
            }
        }
        throw new ShopApiServer.ApiFailure("No such notification: " + r.param("id"));
    }

    private JsonElement readAll(ShopApiServer.Request r, int fromKind, int toKind) {
        for (JsonObject n : notes(r.signedIn(), fromKind, toKind)) {
            synchronized (this) {
                n.addProperty("read_check", "1");
            }
        }
        return null;
    }

    //endregion

    /**
     * /music/NAME of a seeded track answers a tone of the track's duration as MP3 (mono, 44.1 kHz),
     * its pitch picked from NAME, made by Debian's ffmpeg; any other name is 404.
     */
    void serveMusic(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject track = null;
        for (JsonObject m : music.values()) if (path.equals(text(m, "path"))) track = m;
        Http.readAll(ex.getRequestBody());
        if (track == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=f=" + (220 + (path.hashCode() & 0xff)) + ":d=" + text(track, "duration"), "-f", "mp3", "-")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Http.respond(ex, 200, "audio/mpeg", Http.readAll(ffmpeg.getInputStream()));
    }

    //region Beans

    /** Exchanges beans for cash; the bean balance must cover it. */
    private JsonElement exchange(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject offer = null;
        for (JsonElement e : exchangeCash) {
            if (text(e.getAsJsonObject(), "id").equals(r.param("id"))) offer = e.getAsJsonObject();
        }
        if (offer == null) throw new ShopApiServer.ApiFailure("No such exchange: " + r.param("id"));
        synchronized (this) {
            int beans = c.profile.has("bean") ? c.profile.get("bean").getAsInt() : 0;
            int cost = offer.get("bean").getAsInt();
            if (beans < cost) throw new ShopApiServer.ApiFailure("Not enough beans.");
            c.profile.addProperty("bean", beans - cost);
            c.profile.addProperty("bean_unit", String.format(Locale.US, "%,d", beans - cost));
            JsonObject entry = new JsonObject();
            entry.addProperty("date_requested", now());
            entry.addProperty("amount", text(offer, "cash_unit"));
            entry.addProperty("status", "Requested");
            JsonArray list = history.get(c.id());
            if (list == null) history.put(c.id(), list = new JsonArray());
            list.add(entry);
        }
        return store.login(c);
    }

    private synchronized JsonElement exchangeHistory(ShopApiServer.Request r) {
        JsonArray list = history.get(r.signedIn().id());
        if (list == null) throw new ShopApiServer.ApiFailure("No data");
        JsonArray out = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) out.add(list.get(i));
        return out;
    }

    private synchronized JsonElement paypalAccount(ShopApiServer.Request r) {
        String email = paypal.get(r.signedIn().id());
        if (email == null) throw new ShopApiServer.ApiFailure("No PayPal account");
        JsonObject out = new JsonObject();
        out.addProperty("paypal_email", email);
        return out;
    }

    private synchronized JsonElement savePaypal(ShopApiServer.Request r) {
        String email = text(r.json(), "paypal_email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ShopApiServer.ApiFailure("E-Mail Address does not appear to be valid!");
        paypal.put(r.signedIn().id(), email);
        return null;
    }

    //endregion
}
