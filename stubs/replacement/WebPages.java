// Part of the shop API replacement: the shop's web pages that the app's WebViews load. Information
// pages (/information/ID/language/LANG and /index.php?route=baubox/information), the postcode
// search (/daum/zipcode, whose picks go to postcode://key=value&...) and the Facebook web login
// (/facebook/check leading to /facebook/user, whose body is the signed-in identity as JSON; the
// identity comes from the lovely.signin.* settings, as with the sign-in stand-ins).
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebPages {
    private static final Pattern INFORMATION = Pattern.compile("/information/([^/]+)(?:/language/([^/]+))?/?");

    private final JsonArray information;
    private final JsonArray postcodes;

    private WebPages() {
        JsonObject data;
        try (InputStream in = ShopStore.class.getResourceAsStream("shop-data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("replacement/shop-data.json not readable from the class path", e);
        }
        information = data.getAsJsonArray("information");
        postcodes = data.getAsJsonArray("postcodes");
    }

    static void register(ShopApiServer shop, HttpServer server) {
        final WebPages pages = new WebPages();
        shop.page("baubox/information", fields -> {
            String html = pages.information(fields.get("information_id"));
            return html != null ? html : "<html><body>Page not found</body></html>";
        });
        server.createContext("/information/", ex -> {
            Matcher m = INFORMATION.matcher(ex.getRequestURI().getPath());
            String html = m.matches() ? pages.information(m.group(1)) : null;
            send(ex, html);
        });
        server.createContext("/daum/zipcode", ex -> send(ex, pages.postcode(query(ex, "postcode"))));
        // Redirects at once to /facebook/user without showing a sign-in form or checking any
        // credentials, unlike Facebook's web login, which asks the user to sign in first. The
        // token in the returned identity is a fresh random "fb-web-" value rather than one
        // Facebook issued.
        server.createContext("/facebook/check", ex -> {
            ex.getResponseHeaders().set("Location", "/facebook/user");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/facebook/user", ex -> send(ex, "<html><body>" + escape(facebookUser().toString()) + "</body></html>"));
    }

    /** The information page with this id, or null. */
    private String information(String id) {
        for (JsonElement e : information) {
            JsonObject page = e.getAsJsonObject();
            if (ShopApiServer.text(page, "information_id").equals(id)) {
                return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                        + escape(ShopApiServer.text(page, "title")) + "</title></head><body><h2>"
                        + escape(ShopApiServer.text(page, "title")) + "</h2>" + page.get("description").getAsString() + "</body></html>";
            }
        }
        return null;
    }

    /** Addresses whose postcode starts with the one asked for (all for none), each a postcode:// link. */
    private String postcode(String start) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<form action=\"/daum/zipcode\"><input name=\"postcode\" value=\"" + escape(start) + "\"><button>Search</button></form><ul>");
        for (JsonElement e : postcodes) {
            JsonObject a = e.getAsJsonObject();
            if (!ShopApiServer.text(a, "postcode").startsWith(start)) continue;
            String link = "postcode://postcode=" + URLEncoder.encode(ShopApiServer.text(a, "postcode"), "UTF-8")
                    + "&city=" + URLEncoder.encode(ShopApiServer.text(a, "city"), "UTF-8")
                    + "&addr1=" + URLEncoder.encode(ShopApiServer.text(a, "addr1"), "UTF-8");
            html.append("<li><a href=\"").append(escape(link)).append("\">").append(escape(ShopApiServer.text(a, "postcode")))
                    .append(' ').append(escape(ShopApiServer.text(a, "city") + ", " + ShopApiServer.text(a, "addr1"))).append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    /** The Facebook model the app reads back: the identity the lovely.signin.* settings name. */
    private static JsonObject facebookUser() {
        String id = System.getProperty("lovely.signin.id", "1047382916");
        String name = System.getProperty("lovely.signin.name", "Social Tester");
        int space = name.indexOf(' ');
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("email", System.getProperty("lovely.signin.email", "social@lovely.test"));
        user.addProperty("name", name);
        user.addProperty("first_name", space < 0 ? name : name.substring(0, space));
        user.addProperty("last_name", space < 0 ? "" : name.substring(space + 1));
        user.addProperty("token", "fb-web-" + UUID.randomUUID());
        return user;
    }

    private static String query(HttpExchange ex, String key) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(key)) {
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                return "null".equals(value) ? "" : value;
            }
        }
        return "";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, String html) throws IOException {
        byte[] bytes = (html == null ? "<html><body>Page not found</body></html>" : html).getBytes(StandardCharsets.UTF_8);
        Http.respond(ex, html == null ? 404 : 200, "text/html; charset=utf-8", bytes);
    }
}
