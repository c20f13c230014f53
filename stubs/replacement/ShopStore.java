// Replacement for the shop's REST API, used by tests and the start command: the in-memory store
// behind ShopApiServer (catalogue, accounts, tokens), seeded from shop-data.json on the class path.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ShopStore {

    /** An account: its Login-shaped profile (no password), password and followed customer ids. */
    public static class Customer {
        public final JsonObject profile;
        public String password;
        public final Set<String> follows = new LinkedHashSet<>();
        /** Cart lines, saved addresses by id and saved cards (CartEndpoints, AddressCardEndpoints). */
        public final List<JsonObject> cart = new ArrayList<>();
        public final Map<String, JsonObject> addresses = new LinkedHashMap<>();
        public final List<JsonObject> cards = new ArrayList<>();
        /** Liked product ids and blocked vendor ids (SocialEndpoints). */
        public final Set<String> likes = new LinkedHashSet<>();
        public final Set<String> blocks = new LinkedHashSet<>();

        Customer(JsonObject profile, String password) {
            this.profile = profile;
            this.password = password;
        }

        public String id() {
            return profile.get("customer_id").getAsString();
        }

        public String email() {
            return profile.get("email").getAsString();
        }
    }

    private final int versionAndroid;
    private final JsonObject mainConfig;
    private final JsonArray categories;
    private final JsonArray countries;
    private final Map<String, JsonObject> vendors = new LinkedHashMap<>();
    private final List<JsonObject> products = new ArrayList<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    /** Access token to signed-in customer id; "" for a token with nobody signed in. */
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextCustomerId = 1;
    /** Carts of tokens with nobody signed in; placed orders and product returns, oldest first. */
    public final Map<String, List<JsonObject>> guestCarts = new HashMap<>();
    public final List<JsonObject> orders = new ArrayList<>();
    public final List<JsonObject> returns = new ArrayList<>();
    private int nextRecordId = 1;
    /** Push device guids registered with the shop, to the customer id signed in then ("" for none). */
    public final Map<String, String> devices = new HashMap<>();
    /** Live broadcasts (DVR sessions) by product id, as LiveEndpoints keeps them. */
    public final Map<String, JsonObject> liveSessions = new LinkedHashMap<>();

    public ShopStore() {
        JsonObject data;
        try (InputStream in = ShopStore.class.getResourceAsStream("shop-data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("replacement/shop-data.json not readable from the class path", e);
        }
        versionAndroid = data.get("version_android").getAsInt();
        mainConfig = data.getAsJsonObject("main_config");
        categories = data.getAsJsonArray("categories");
        fillCategories(categories, "0");
        countries = data.getAsJsonArray("countries");
        for (JsonElement e : data.getAsJsonArray("vendors")) {
            JsonObject v = e.getAsJsonObject();
            vendors.put(v.get("vendor_id").getAsString(), v);
            nextCustomerId = Math.max(nextCustomerId, v.get("customer_id").getAsInt() + 1);
        }
        for (JsonElement e : data.getAsJsonArray("products")) {
            products.add(fillProduct(e.getAsJsonObject()));
        }
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject p = e.getAsJsonObject();
            Customer c = new Customer(p, p.remove("password").getAsString());
            JsonElement follows = p.remove("follows");
            if (follows != null) {
                for (JsonElement f : follows.getAsJsonArray()) c.follows.add(f.getAsString());
            }
            customers.put(c.id(), c);
            nextCustomerId = Math.max(nextCustomerId, c.profile.get("customer_id").getAsInt() + 1);
        }
    }

    private static void fillCategories(JsonArray list, String parentId) {
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            String id = c.get("category_id").getAsString();
            c.addProperty("id", id);
            c.addProperty("parent_id", parentId);
            if (!c.has("categories")) c.add("categories", new JsonArray());
            fillCategories(c.getAsJsonArray("categories"), id);
        }
    }

    private static JsonObject findCategory(JsonArray list, String id) {
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("category_id").getAsString().equals(id)) return c;
            JsonObject child = findCategory(c.getAsJsonArray("categories"), id);
            if (child != null) return child;
        }
        return null;
    }

    /** Adds the fields the app reads that follow from the data: vendor, video fields, formatted prices. */
    private JsonObject fillProduct(JsonObject p) {
        JsonObject vendor = vendors.get(p.get("vendor_id").getAsString());
        p.add("vendor", vendor);
        JsonArray category = new JsonArray();
        if (p.has("category_ids")) {
            for (JsonElement id : p.getAsJsonArray("category_ids")) {
                JsonObject c = findCategory(categories, id.getAsString());
                if (c == null) continue;
                JsonObject one = new JsonObject();
                for (String key : new String[]{"category_id", "id", "parent_id", "name"}) one.add(key, c.get(key));
                category.add(one);
            }
        }
        p.add("category", category);
        p.addProperty("video_customer", vendor.get("customer_id").getAsString());
        if (!p.has("live_use")) p.addProperty("live_use", "0");
        p.addProperty("video_type", p.has("video_url") ? "1" : "0");
        p.addProperty("video_orientation", "1");
        p.addProperty("status", "1");
        p.addProperty("minimum", "1");
        p.addProperty("review_count", "0");
        if (!p.has("product_unit")) p.addProperty("product_unit", "");
        // plain taxable goods (the app treats 11, 12, 14 and 21 apart)
        if (!p.has("tax_class_id")) p.addProperty("tax_class_id", "9");
        // at most 10 of a product in one order; the stock line under the price
        if (!p.has("maximum")) p.addProperty("maximum", "10");
        p.addProperty("stock_status", p.get("quantity").getAsInt() > 0 ? "In Stock" : "Out Of Stock");
        // shipping as CartEndpoints quotes it to the seeded (Korean) customer
        boolean national = "113".equals(vendor.get("country_id").getAsString());
        p.addProperty("shipping_type", national ? "0" : "1");
        p.addProperty("shipping_text", national ? "\u20a93,000, free from \u20a950,000" : "\u20a915,000");
        p.addProperty("shipping_courier", "Vendor delivery");
        p.addProperty("price_formated", won(p.get("price").getAsString()));
        if (p.has("special")) p.addProperty("special_formated", won(p.get("special").getAsString()));
        return p;
    }

    private static String won(String price) {
        return "\u20a9" + String.format(Locale.US, "%,d", (long) Double.parseDouble(price));
    }

    //region Catalogue

    public int versionAndroid() {
        return versionAndroid;
    }

    public JsonObject mainConfig() {
        return mainConfig;
    }

    public JsonArray categories() {
        return categories;
    }

    public JsonArray countries() {
        return countries;
    }

    public JsonObject country(String id) {
        for (JsonElement e : countries) {
            if (e.getAsJsonObject().get("country_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    public List<JsonObject> products() {
        return Collections.unmodifiableList(products);
    }

    public JsonObject product(String id) {
        for (JsonObject p : products) {
            if (p.get("id").getAsString().equals(id)) return p;
        }
        return null;
    }

    /** Adds an uploaded video (a story) under the next free product id, which it returns. */
    public synchronized String addProduct(JsonObject p) {
        int id = 0;
        for (JsonObject o : products) id = Math.max(id, o.get("id").getAsInt());
        p.addProperty("id", String.valueOf(id + 1));
        products.add(p);
        return String.valueOf(id + 1);
    }

    /** Removes a product (a deleted story). */
    public synchronized void removeProduct(String id) {
        products.remove(product(id));
    }

    /** A new id for an address, card, order or return. */
    public synchronized String newId() {
        return String.valueOf(nextRecordId++);
    }

    //endregion

    //region Tokens and accounts

    /** A new access token; a known old token hands over its signed-in customer and is dropped. */
    public synchronized String issueToken(String oldToken) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        String customerId = oldToken == null ? null : tokens.remove(oldToken);
        tokens.put(token.toString(), customerId == null ? "" : customerId);
        return token.toString();
    }

    public synchronized boolean isToken(String token) {
        return token != null && tokens.containsKey(token);
    }

    /** The customer signed in on this token, or null. */
    public synchronized Customer customerOf(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : customers.get(id);
    }

    public synchronized void signIn(String token, Customer c) {
        tokens.put(token, c.id());
    }

    public synchronized void signOut(String token) {
        if (tokens.containsKey(token)) tokens.put(token, "");
    }

    public synchronized Customer customer(String id) {
        return customers.get(id);
    }

    public synchronized List<Customer> customers() {
        return new ArrayList<>(customers.values());
    }

    /** The seeded vendors (each also a customer id of the community). */
    public List<JsonObject> vendors() {
        return new ArrayList<>(vendors.values());
    }

    public synchronized Customer findByEmail(String email) {
        for (Customer c : customers.values()) {
            if (c.email().equalsIgnoreCase(email)) return c;
        }
        return null;
    }

    /** Creates an account from the sign-up fields (already checked) and returns it. */
    public synchronized Customer register(String email, String password, String firstname, String lastname,
                                          String telephone, String countryId) {
        JsonObject p = new JsonObject();
        p.addProperty("customer_id", String.valueOf(nextCustomerId++));
        p.addProperty("customer_group_id", "1");
        p.addProperty("email", email);
        p.addProperty("firstname", firstname);
        p.addProperty("lastname", lastname);
        p.addProperty("telephone", telephone);
        p.addProperty("newsletter", "0");
        p.addProperty("country_id", countryId);
        JsonObject country = country(countryId);
        if (country != null) {
            p.addProperty("iso_code_2", country.get("iso_code_2").getAsString());
            p.addProperty("p_code", country.get("p_code").getAsString());
        }
        p.addProperty("status", "1");
        p.addProperty("approved", "1");
        p.addProperty("level", 1);
        p.addProperty("bean", 0);
        p.addProperty("bean_unit", "0");
        p.addProperty("diamond", 0);
        p.addProperty("diamond_unit", "0");
        p.addProperty("date_added", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        Customer c = new Customer(p, password);
        customers.put(c.id(), c);
        return c;
    }

    /** The account as the Login model, with follower counts worked out. */
    public synchronized JsonObject login(Customer c) {
        int fans = 0;
        for (Customer other : customers.values()) {
            if (other.follows.contains(c.id())) fans++;
        }
        JsonObject login = c.profile.deepCopy();
        login.addProperty("fanCnt", String.valueOf(fans));
        login.addProperty("followCnt", String.valueOf(c.follows.size()));
        return login;
    }

    //endregion
}
