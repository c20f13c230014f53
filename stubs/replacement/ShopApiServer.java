// Replacement for the shop's REST API, used by tests and the start command: an in-memory HTTP
// server on loopback answering the app's ApiService calls under /api (OpenCart-style envelope
// {success, data, error}), plus generated PNGs under /image/ for the catalogue's pictures.
package replacement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ShopApiServer {
    public static final int DEFAULT_PORT = 18480;
    public static final String API = "/api";
    private static final long TOKEN_LIFETIME = 30L * 24 * 3600;
    /** The shop's own calls (cart, orders, addresses, cards) refuse a signed-out caller with this. */
    static final String MUST_LOGIN = "Warning: You must login or create an account!";

    /** Handles one API call; the result is the envelope's data (or the whole body on a plain route). */
    interface Handler {
        JsonElement handle(Request r);
    }

    /** One API call: path parameters, body, bearer token and the customer signed in on it. */
    public static class Request {
        final Map<String, String> params = new HashMap<>();
        String body;
        /** The body as sent, and its Content-Type (multipart calls). */
        byte[] raw;
        String contentType;
        String token;
        ShopStore.Customer customer;
        /** Members added to the envelope beside data (a call whose caller reads them there). */
        final JsonObject envelope = new JsonObject();

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name) {
            return Integer.parseInt(params.get(name));
        }

        JsonObject json() {
            JsonElement e = body.isEmpty() ? null : new JsonParser().parse(body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The signed-in customer, or the failure most calls give without one. */
        ShopStore.Customer signedIn() {
            return signedIn("User is not logged in");
        }

        /** The signed-in customer, or a failure with this warning. */
        ShopStore.Customer signedIn(String warning) {
            if (customer == null) throw new ApiFailure(warning);
            return customer;
        }
    }

    /** Answered as {success: false, error: {warning: message}}. */
    static class ApiFailure extends RuntimeException {
        ApiFailure(String warning) {
            super(warning);
        }
    }

    /** Answered with an HTTP error status and the body {code, message, doAgain}. */
    static class HttpFailure extends RuntimeException {
        final int code;

        HttpFailure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        /** No token needed and no envelope. */
        final boolean plain;
        final Handler handler;

        Route(String method, String path, boolean plain, Handler handler) {
            this.method = method;
            this.plain = plain;
            this.handler = handler;
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(path.substring(last)));
            pattern = Pattern.compile(regex.toString());
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final ShopStore store = new ShopStore();
    private final int port;
    private HttpServer server;
    private volatile boolean maintenance;
    /** The tracks' audio under /music/, which the social area serves. */
    HttpHandler music;

    public ShopApiServer(int port) {
        this.port = port;
        routes.add(new Route("POST", "/oauth2/token/client_credentials", true, this::token));
        route("GET", "/mainEx", this::mainConfig);
        route("GET", "/categories/level/{level}", this::categories);
        route("GET", "/countries", this::countries);
        route("GET", "/countries/{id}", this::country);
        route("POST", "/register", this::register);
        route("POST", "/login", this::login);
        route("POST", "/logout", this::logout);
        route("GET", "/checkuser", this::checkUser);
        route("GET", "/version/android", this::version);
        route("GET", "/feed/hot/limit/{limit}/page/{page}", this::feedHot);
        route("GET", "/feed/follow/limit/{limit}/page/{page}", this::feedFollow);
        route("GET", "/feed/shop/limit/{limit}/page/{page}", this::feedShop);
        CartEndpoints.register(this);
        AddressCardEndpoints.register(this);
        AccountsEndpoints.register(this);
        CatalogueEndpoints.register(this);
        SocialEndpoints.register(this);
        CommunityEndpoints.register(this);
        CreationEndpoints.register(this);
        LiveEndpoints.register(this);
    }

    /** A page of the shop's web side, as HTML: NAME answers /index.php?route=NAME, "/path" answers that path (query and form fields given). */
    interface Page {
        String html(Map<String, String> fields);
    }

    private final Map<String, Page> pages = new ConcurrentHashMap<>();

    void page(String route, Page page) {
        pages.put(route, page);
    }

    /** The shop's web address, as the app's settings name it. */
    String webAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Adds an API call; each area of the shop (cart, orders, ...) registers its calls here. */
    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, this::serveApi);
        server.createContext("/image/", this::serveImage);
        server.createContext("/music/", music);
        server.createContext("/video/", ex -> CommunityEndpoints.serveVideo(store, ex));
        server.createContext("/", this::servePage);
        WebPages.register(this, server);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /**
     * While on, every API call but the token answers HTTP 503 Service Unavailable: the app reads
     * maintenance from the calls that follow the token.
     */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    public ShopStore store() {
        return store;
    }

    //region Dispatch

    private void serveApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(API.length());
            Request r = new Request();
            Route route = null;
            for (Route candidate : routes) {
                Matcher m = candidate.pattern.matcher(path);
                if (candidate.method.equals(ex.getRequestMethod()) && m.matches()) {
                    route = candidate;
                    for (int i = 0; i < candidate.names.size(); i++) r.params.put(candidate.names.get(i), m.group(i + 1));
                    break;
                }
            }
            if (route == null) throw new HttpFailure(404, "No such call: " + ex.getRequestMethod() + " " + path);
            r.raw = Http.readAll(ex.getRequestBody());
            r.body = new String(r.raw, StandardCharsets.UTF_8);
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (route.plain) {
                send(ex, 200, route.handler.handle(r));
                return;
            }
            if (maintenance) throw new HttpFailure(503, "Service Unavailable");
            r.token = bearer(ex.getRequestHeaders().getFirst("Authorization"));
            if (!store.isToken(r.token)) throw new HttpFailure(401, "Invalid or missing access token");
            r.customer = store.customerOf(r.token);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("success", true);
            envelope.add("data", route.handler.handle(r));
            for (Map.Entry<String, JsonElement> extra : r.envelope.entrySet()) envelope.add(extra.getKey(), extra.getValue());
            send(ex, 200, envelope);
        } catch (ApiFailure f) {
            JsonObject error = new JsonObject();
            error.addProperty("warning", f.getMessage());
            JsonObject envelope = new JsonObject();
            envelope.addProperty("success", false);
            envelope.add("error", error);
            send(ex, 200, envelope);
        } catch (HttpFailure f) {
            send(ex, f.code, apiError(f.code, f.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, apiError(500, String.valueOf(e)));
        }
    }

    private static JsonObject apiError(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        body.addProperty("doAgain", false);
        return body;
    }

    /** The token from an Authorization value, with or without its "Bearer " prefix. */
    static String bearer(String value) {
        if (value == null) return null;
        value = value.trim();
        return value.regionMatches(true, 0, "Bearer ", 0, 7) ? value.substring(7).trim() : value;
    }

    private void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(absolute(body)).getBytes(StandardCharsets.UTF_8);
        Http.respond(ex, status, "application/json; charset=utf-8", bytes);
    }

    /** A copy in which paths of this server ("/image/...", "/video/...", "/music/...") become full URLs. */
    private JsonElement absolute(JsonElement e) {
        if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), absolute(entry.getValue()));
            }
            return copy;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) copy.add(absolute(item));
            return copy;
        }
        String s = e.getAsJsonPrimitive().isString() ? e.getAsString() : "";
        if (s.startsWith("/image/") || s.startsWith("/video/") || s.startsWith("/music/")) {
            return new JsonPrimitive("http://127.0.0.1:" + getPort() + s);
        }
        return e;
    }

    private void servePage(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(Http.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        Page page = pages.get(path.equals("/index.php") ? String.valueOf(fields.get("route")) : path);
        byte[] html = (page == null ? "<html><body>Page not found</body></html>" : page.html(fields)).getBytes(StandardCharsets.UTF_8);
        Http.respond(ex, page == null ? 404 : 200, "text/html; charset=utf-8", html);
    }

    /** Serves these bytes as /image/NAME from now on (an uploaded picture). */
    void putImage(String name, byte[] bytes) {
        images.put(name, bytes);
    }

    /** Any /image/NAME answers a small PNG in one colour picked from NAME. */
    private void serveImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/image/".length());
        byte[] png = images.get(name);
        if (png == null) {
            BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            images.put(name, png);
        }
        Http.respond(ex, 200, "image/png", png);
    }

    //endregion

    //region Handlers

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private JsonElement token(Request r) {
        String token = store.issueToken(bearer(text(r.json(), "old_token")));
        JsonObject t = new JsonObject();
        t.addProperty("access_token", token);
        t.addProperty("token_type", "Bearer");
        t.addProperty("expires_in", TOKEN_LIFETIME);
        return t;
    }

    private JsonElement mainConfig(Request r) {
        return store.mainConfig();
    }

    private JsonElement categories(Request r) {
        return categoryLevels(store.categories(), Math.max(1, r.intParam("level")));
    }

    /** The category tree cut to the given number of levels. */
    private static JsonArray categoryLevels(JsonArray list, int levels) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.add("categories", levels > 1 ? categoryLevels(c.getAsJsonArray("categories"), levels - 1) : new JsonArray());
            out.add(c);
        }
        return out;
    }

    private JsonElement countries(Request r) {
        return store.countries();
    }

    private JsonElement country(Request r) {
        JsonObject country = store.country(r.param("id"));
        if (country == null) throw new HttpFailure(404, "No such country: " + r.param("id"));
        return country;
    }

    private JsonElement register(Request r) {
        JsonObject f = r.json();
        String email = text(f, "email");
        String password = text(f, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiFailure("E-Mail Address does not appear to be valid!");
        if (store.findByEmail(email) != null) throw new ApiFailure("Warning: E-Mail Address is already registered!");
        if (password.length() < 4 || password.length() > 20) throw new ApiFailure("Password must be between 4 and 20 characters!");
        if (f.has("confirm") && !text(f, "confirm").equals(password)) throw new ApiFailure("Password confirmation does not match password!");
        String firstname = text(f, "firstname");
        if (firstname.isEmpty() || firstname.length() > 32) throw new ApiFailure("First Name must be between 1 and 32 characters!");
        ShopStore.Customer c = store.register(email, password, firstname, text(f, "lastname"),
                text(f, "telephone"), text(f, "country_id"));
        store.signIn(r.token, c);
        return store.login(c);
    }

    private JsonElement login(Request r) {
        JsonObject f = r.json();
        ShopStore.Customer c = store.findByEmail(text(f, "email"));
        if (c == null || !c.password.equals(text(f, "password"))) {
            throw new ApiFailure("Warning: No match for E-Mail Address and/or Password.");
        }
        store.signIn(r.token, c);
        return store.login(c);
    }

    private JsonElement logout(Request r) {
        store.signOut(r.token);
        return null;
    }

    private JsonElement checkUser(Request r) {
        return new JsonPrimitive(r.signedIn().id());
    }

    private JsonElement version(Request r) {
        return new JsonPrimitive(store.versionAndroid());
    }

    /** Video products, most viewed first. */
    private JsonElement feedHot(Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.products()) {
            if (p.has("video_url")) list.add(p);
        }
        list.sort(Comparator.comparing((JsonObject p) -> p.get("viewed").getAsInt()).reversed());
        return page(CommunityEndpoints.forCaller(this, r, list), r);
    }

    /** Video products of the vendors the signed-in customer follows, newest first. */
    private JsonElement feedFollow(Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.products()) {
            if (r.customer != null && p.has("video_url") && r.customer.follows.contains(text(p, "video_customer"))) list.add(p);
        }
        list.sort(Comparator.comparing((JsonObject p) -> text(p, "date_added")).reversed());
        return page(CommunityEndpoints.forCaller(this, r, list), r);
    }

    /** Products on a time sale (with a special price), earliest sale first. */
    private JsonElement feedShop(Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.products()) {
            if (p.has("special")) list.add(p);
        }
        list.sort(Comparator.comparing((JsonObject p) -> text(p, "special_start_date")));
        return page(list, r);
    }

    /** Page {page} (from 1) of {limit} items. */
    private static JsonArray page(List<JsonObject> list, Request r) {
        int limit = Math.max(0, r.intParam("limit"));
        int from = Math.max(0, r.intParam("page") - 1) * limit;
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) out.add(list.get(i));
        return out;
    }

    //endregion

    /** Runs the replacement alone: java replacement.ShopApiServer [port], port 18480 by default. */
    public static void main(String[] args) throws IOException {
        ShopApiServer server = new ShopApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Shop API replacement at http://127.0.0.1:" + server.getPort() + API);
    }
}
