// Part of the shop API replacement (ShopApiServer): product lists by search (custom_search, with
// vendor rows for a name search), manufacturers, vendor (brand) lists, following and unfollowing a
// vendor, and the customer's wish list.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CatalogueEndpoints {
    private final ShopStore store;
    private final ShopApiServer server;
    /** Wish-listed product ids by customer id, in the order added. */
    private final Map<String, Set<String>> wishLists = new HashMap<>();

    private CatalogueEndpoints(ShopApiServer server) {
        this.store = server.store();
        this.server = server;
    }

    static void register(ShopApiServer server) {
        CatalogueEndpoints e = new CatalogueEndpoints(server);
        server.route("POST", "/products/custom_search/limit/{limit}/page/{page}", e::search);
        server.route("GET", "/manufacturers", e::manufacturers);
        server.route("GET", "/vendor/list/limit/{limit}/page/{page}", e::vendorList);
        server.route("GET", "/vendorEx/list/limit/{limit}/page/{page}", e::brandList);
        server.route("GET", "/vendor/follow/limit/{limit}/page/{page}", e::followedVendors);
        server.route("GET", "/vendor", r -> e.follows(r.signedIn()));
        server.route("PUT", "/vendor", e::follow);
        server.route("DELETE", "/vendor/{id}", e::unfollow);
        server.route("GET", "/wishlist", e::wishList);
        server.route("POST", "/wishlist/{id}", e::addWish);
        server.route("DELETE", "/wishlist/{id}", e::removeWish);
    }

    //region Products

    /** Products matching the Search body, sorted and paged; a "search" by name adds vendor rows on page 1. */
    private JsonElement search(ShopApiServer.Request r) {
        JsonObject s = r.json();
        String name = ShopApiServer.text(s, "name");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.products()) {
            if (name.equals("feed") && !follows(r.customer, p.getAsJsonObject("vendor"))) continue;
            if (matches(p, s.getAsJsonArray("filters"))) list.add(p);
        }
        list.sort(order(ShopApiServer.text(s, "sort"), ShopApiServer.text(s, "order")));
        int limit = r.intParam("limit");
        int from = Math.max(0, r.intParam("page") - 1) * limit;
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) out.add(withWish(list.get(i), r.customer));
        if (name.equals("search") && from == 0) {
            String text = ShopApiServer.text(s, "field").toLowerCase(Locale.ROOT);
            JsonArray vendors = new JsonArray();
            for (JsonObject v : vendors()) {
                if (!text.isEmpty() && ShopApiServer.text(v, "vendor_name").toLowerCase(Locale.ROOT).contains(text)) {
                    vendors.add(vendorRow(v, r.customer));
                }
            }
            if (vendors.size() > 0) r.envelope.add("vendor", vendors);
        }
        return out;
    }

    /** Filters apply in turn; each joins the result so far by "and", or by "or" when its logical_operand says so. */
    private static boolean matches(JsonObject p, JsonArray filters) {
        boolean result = true;
        if (filters == null) return true;
        for (JsonElement e : filters) {
            JsonObject f = e.getAsJsonObject();
            boolean one = test(p, f);
            result = "or".equalsIgnoreCase(ShopApiServer.text(f, "logical_operand")) ? result || one : result && one;
        }
        return result;
    }

    private static boolean test(JsonObject p, JsonObject f) {
        String field = ShopApiServer.text(f, "field");
        String op = ShopApiServer.text(f, "operand");
        JsonElement value = f.get("value");
        switch (field) {
            case "category": {
                Set<String> mine = new LinkedHashSet<>();
                for (JsonElement id : p.getAsJsonArray("category_ids")) mine.add(id.getAsString());
                List<String> wanted = values(value);
                boolean any = false;
                for (String id : wanted) any |= mine.contains(id);
                if (op.equals("not_in") || op.equals("!=")) return !any;
                return any;
            }
            case "product_id":
                return values(value).contains(ShopApiServer.text(p, "id")) != op.equals("not_in");
            case "manufacturer":
                return compare(ShopApiServer.text(p, "manufacturer_id"), op, values(value));
            case "vendor":
            case "vendor_test":
                return ShopApiServer.text(p, "vendor_id").equals(value.getAsString());
            case "name":
                if (op.equals("like")) {
                    return ShopApiServer.text(p, "name").toLowerCase(Locale.ROOT).contains(value.getAsString().trim().toLowerCase(Locale.ROOT));
                }
                return compare(ShopApiServer.text(p, "name"), op, values(value));
            case "price":
            case "special":
            case "quantity": {
                if (!p.has(field)) return false;
                double a = p.get(field).getAsDouble();
                double b = Double.parseDouble(value.getAsString());
                switch (op) {
                    case ">": return a > b;
                    case ">=": return a >= b;
                    case "<": return a < b;
                    case "<=": return a <= b;
                    case "!=": return a != b;
                    default: return a == b;
                }
            }
            default:
                throw new ShopApiServer.ApiFailure("Unknown search field: " + field);
        }
    }

    private static boolean compare(String actual, String op, List<String> values) {
        boolean in = values.contains(actual);
        return op.equals("!=") || op.equals("not_in") ? !in : in;
    }

    /** A filter value: one value or a list of them. */
    private static List<String> values(JsonElement value) {
        List<String> out = new ArrayList<>();
        if (value == null || value.isJsonNull()) return out;
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) out.add(e.getAsString());
        } else {
            out.add(value.getAsString());
        }
        return out;
    }

    private static Comparator<JsonObject> order(String sort, String order) {
        Comparator<JsonObject> c;
        switch (sort) {
            case "price":
                c = Comparator.comparingDouble(p -> p.get("price").getAsDouble());
                break;
            case "name":
                c = Comparator.comparing(p -> ShopApiServer.text(p, "name").toLowerCase(Locale.ROOT));
                break;
            case "rating":
                c = Comparator.comparingDouble(p -> p.get("rating").getAsDouble());
                break;
            case "date_added":
            case "date_modified":
                c = Comparator.comparing(p -> ShopApiServer.text(p, "date_added"));
                break;
            default:
                c = Comparator.comparingInt(p -> p.get("viewed").getAsInt());
                break;
        }
        return "DESC".equalsIgnoreCase(order) ? c.reversed() : c;
    }

    /** A copy marked with whether it is on the customer's wish list. */
    private JsonObject withWish(JsonObject p, ShopStore.Customer c) {
        JsonObject copy = p.deepCopy();
        copy.addProperty("isWishList", c != null && wishes(c).contains(ShopApiServer.text(p, "id")));
        if (!copy.has("tax_class_id")) copy.addProperty("tax_class_id", "9");
        // the link the app's share sheet and video rows read
        copy.addProperty("share_url", server.webAddress() + "/benine/?product_id=" + ShopApiServer.text(p, "id"));
        return copy;
    }

    //endregion

    //region Manufacturers and vendors

    /** One entry per manufacturer of the catalogue, in the order first met. */
    private JsonElement manufacturers(ShopApiServer.Request r) {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonObject p : store.products()) {
            String id = ShopApiServer.text(p, "manufacturer_id");
            if (found.containsKey(id)) continue;
            JsonObject m = new JsonObject();
            m.addProperty("manufacturer_id", id);
            m.addProperty("name", ShopApiServer.text(p, "manufacturer"));
            m.addProperty("image", "/image/manufacturer" + id + ".png");
            m.addProperty("sort_order", String.valueOf(found.size()));
            found.put(id, m);
        }
        JsonArray out = new JsonArray();
        for (JsonObject m : found.values()) out.add(m);
        return out;
    }

    /** The vendors, one per product's vendor, in the order first met. */
    private List<JsonObject> vendors() {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonObject p : store.products()) {
            JsonObject v = p.getAsJsonObject("vendor");
            found.put(ShopApiServer.text(v, "vendor_id"), v);
        }
        return new ArrayList<>(found.values());
    }

    private static boolean follows(ShopStore.Customer c, JsonObject vendor) {
        return c != null && c.follows.contains(ShopApiServer.text(vendor, "customer_id"));
    }

    /** A vendor as VendorData: follow state for this customer, product count and its first products. */
    private JsonObject vendorRow(JsonObject v, ShopStore.Customer c) {
        JsonObject row = v.deepCopy();
        boolean following = follows(c, v);
        row.addProperty("isFollow", following);
        row.addProperty("vendor_follow_id", following ? ShopApiServer.text(v, "vendor_id") : "");
        JsonArray products = new JsonArray();
        int count = 0;
        for (JsonObject p : store.products()) {
            if (!ShopApiServer.text(p, "vendor_id").equals(ShopApiServer.text(v, "vendor_id"))) continue;
            count++;
            if (products.size() < 4) {
                JsonObject item = withWish(p, c);
                item.remove("vendor");
                products.add(item);
            }
        }
        row.addProperty("count", String.valueOf(count));
        row.addProperty("total_count", String.valueOf(count));
        row.add("products", products);
        return row;
    }

    private JsonArray vendorPage(List<JsonObject> list, ShopApiServer.Request r) {
        int limit = r.intParam("limit");
        int from = Math.max(0, r.intParam("page") - 1) * limit;
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) out.add(vendorRow(list.get(i), r.customer));
        return out;
    }

    private JsonElement vendorList(ShopApiServer.Request r) {
        return vendorPage(vendors(), r);
    }

    /** Vendors the customer follows, and the others, with every vendor as a banner on page 1. */
    private JsonElement brandList(ShopApiServer.Request r) {
        List<JsonObject> followed = new ArrayList<>();
        List<JsonObject> others = new ArrayList<>();
        for (JsonObject v : vendors()) (follows(r.customer, v) ? followed : others).add(v);
        JsonArray follow = vendorPage(followed, r);
        JsonArray unfollow = vendorPage(others, r);
        JsonArray banner = r.intParam("page") == 1 ? vendorPage(vendors(), r) : new JsonArray();
        JsonObject out = new JsonObject();
        out.addProperty("count", follow.size() + unfollow.size());
        out.addProperty("bannerCnt", banner.size());
        out.addProperty("followCnt", follow.size());
        out.addProperty("unfollowCnt", unfollow.size());
        out.add("banner", banner);
        out.add("follow", follow);
        out.add("unfollow", unfollow);
        return out;
    }

    private JsonElement followedVendors(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : vendors()) {
            if (follows(c, v)) list.add(v);
        }
        return vendorPage(list, r);
    }

    /** The customer's follows as VendorFollow rows; the follow id is the vendor id. */
    private JsonElement follows(ShopStore.Customer c) {
        JsonArray out = new JsonArray();
        for (JsonObject v : vendors()) {
            if (!follows(c, v)) continue;
            JsonObject f = new JsonObject();
            f.addProperty("vendor_follow_id", ShopApiServer.text(v, "vendor_id"));
            f.addProperty("customer_id", c.id());
            f.addProperty("vendor_id", ShopApiServer.text(v, "vendor_id"));
            out.add(f);
        }
        return out;
    }

    private JsonObject vendor(String vendorId) {
        for (JsonObject v : vendors()) {
            if (ShopApiServer.text(v, "vendor_id").equals(vendorId)) return v;
        }
        throw new ShopApiServer.ApiFailure("No such vendor: " + vendorId);
    }

    private JsonElement follow(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        c.follows.add(ShopApiServer.text(vendor(ShopApiServer.text(r.json(), "vendor_id")), "customer_id"));
        return follows(c);
    }

    private JsonElement unfollow(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        c.follows.remove(ShopApiServer.text(vendor(r.param("id")), "customer_id"));
        return follows(c);
    }

    //endregion

    //region Wish list

    private Set<String> wishes(ShopStore.Customer c) {
        synchronized (wishLists) {
            Set<String> set = wishLists.get(c.id());
            if (set == null) {
                set = new LinkedHashSet<>();
                wishLists.put(c.id(), set);
            }
            return set;
        }
    }

    private JsonElement wishList(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonArray lines = new JsonArray();
        JsonArray products = new JsonArray();
        for (String id : wishes(c)) {
            JsonObject p = store.product(id);
            JsonObject line = new JsonObject();
            line.addProperty("product_id", id);
            for (String key : new String[]{"name", "model", "price", "special", "price_formated", "special_formated", "quantity"}) {
                if (p.has(key)) line.add(key, p.get(key));
            }
            line.add("thumb", p.get("image"));
            line.addProperty("stock", p.get("quantity").getAsInt() > 0 ? "In Stock" : "Out Of Stock");
            line.addProperty("maximum", p.get("quantity").getAsString());
            lines.add(line);
            products.add(withWish(p, c));
        }
        JsonObject out = new JsonObject();
        out.add("products", lines);
        out.add("org_products", products);
        return out;
    }

    private JsonElement addWish(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        if (store.product(r.param("id")) == null) throw new ShopApiServer.ApiFailure("No such product: " + r.param("id"));
        wishes(c).add(r.param("id"));
        return null;
    }

    private JsonElement removeWish(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        if (!wishes(c).remove(r.param("id"))) throw new ShopApiServer.ApiFailure("The product is not on your wish list");
        return null;
    }

    //endregion
}
