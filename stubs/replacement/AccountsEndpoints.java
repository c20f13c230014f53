// Part of the shop API replacement: accounts (e-mail check, multipart sign-up, account edit,
// password, phone, interest tags), feedback topics and push device registration.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AccountsEndpoints {
    private final ShopApiServer server;
    private final ShopStore store;
    private final JsonArray feedback;
    private final JsonArray vendors;

    private AccountsEndpoints(ShopApiServer server) {
        this.server = server;
        this.store = server.store();
        JsonObject data;
        try (InputStream in = ShopStore.class.getResourceAsStream("shop-data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("replacement/shop-data.json not readable from the class path", e);
        }
        feedback = data.getAsJsonArray("feedback");
        vendors = data.getAsJsonArray("vendors");
    }

    static void register(ShopApiServer server) {
        AccountsEndpoints a = new AccountsEndpoints(server);
        server.route("GET", "/checkEmail/{email}", a::checkEmail);
        server.route("POST", "/registerEx", a::register);
        server.route("POST", "/register/vendor", a::register);
        server.route("GET", "/accountEx", a::account);
        server.route("POST", "/accountEx", a::saveAccount);
        server.route("POST", "/account/vendor", a::saveAccount);
        server.route("PUT", "/account/password", a::password);
        server.route("PUT", "/account/phone", a::phone);
        server.route("GET", "/customer/tag", a::tags);
        server.route("PUT", "/customer/tag", a::saveTags);
        server.route("GET", "/feedback", r -> a.feedback);
        server.route("GET", "/device/device/gcm/guid/{guid}", a::setDevice);
        server.route("GET", "/device/delete/{guid}", a::deleteDevice);
    }

    /** Answers success while the address is free, so the caller goes on to sign up. */
    private JsonElement checkEmail(ShopApiServer.Request r) {
        String email = r.param("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ShopApiServer.ApiFailure("E-Mail Address does not appear to be valid!");
        if (store.findByEmail(email) != null) throw new ShopApiServer.ApiFailure("Warning: E-Mail Address is already registered!");
        return null;
    }

    /** Multipart parts "Register" and "UserProfile", and the photo (a part with a file name). */
    private JsonElement register(ShopApiServer.Request r) {
        Map<String, Part> parts = parts(r);
        JsonObject reg = json(parts.get("Register"));
        JsonObject profile = json(parts.get("UserProfile"));
        String email = ShopApiServer.text(reg, "Email");
        String password = ShopApiServer.text(reg, "Password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ShopApiServer.ApiFailure("E-Mail Address does not appear to be valid!");
        if (store.findByEmail(email) != null) throw new ShopApiServer.ApiFailure("Warning: E-Mail Address is already registered!");
        if (password.length() < 4 || password.length() > 25) throw new ShopApiServer.ApiFailure("Password must be between 4 and 25 characters!");
        if (!ShopApiServer.text(reg, "ConfirmPassword").equals(password)) throw new ShopApiServer.ApiFailure("Password confirmation does not match password!");
        String name = checkedName(profile);
        String countryId = "";
        for (JsonElement e : store.countries()) {
            JsonObject country = e.getAsJsonObject();
            if (!ShopApiServer.text(profile, "p_code").isEmpty() && ShopApiServer.text(country, "p_code").equals(ShopApiServer.text(profile, "p_code"))) {
                countryId = ShopApiServer.text(country, "country_id");
                break;
            }
        }
        ShopStore.Customer c = store.register(email, password, name, "", ShopApiServer.text(profile, "TelNo"), countryId);
        String provider = ShopApiServer.text(profile, "ProviderType");
        c.profile.addProperty("providetype", provider.isEmpty() ? "BAUSHOP" : provider);
        c.profile.addProperty("providekey", ShopApiServer.text(profile, "ProviderKey"));
        fill(c, profile, parts);
        return null;
    }

    /** The profile in the shape of the app's UserProfile. */
    private JsonElement account(ShopApiServer.Request r) {
        JsonObject p = r.signedIn().profile;
        JsonObject out = new JsonObject();
        out.addProperty("ProviderType", p.has("providetype") ? ShopApiServer.text(p, "providetype") : "BAUSHOP");
        out.addProperty("ProviderKey", ShopApiServer.text(p, "providekey"));
        out.addProperty("Email", ShopApiServer.text(p, "email"));
        out.addProperty("Name", ShopApiServer.text(p, "firstname"));
        out.addProperty("NickName", ShopApiServer.text(p, "nickname"));
        out.addProperty("Birthday", ShopApiServer.text(p, "birthday"));
        out.addProperty("Sex", p.has("sex") ? p.get("sex").getAsInt() : -1);
        out.addProperty("p_code", ShopApiServer.text(p, "p_code"));
        out.addProperty("TelNo", ShopApiServer.text(p, "telephone"));
        out.addProperty("ImagePath", ShopApiServer.text(p, "image"));
        return out;
    }

    private JsonElement saveAccount(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        Map<String, Part> parts = parts(r);
        JsonObject profile = json(parts.get("UserProfile"));
        c.profile.addProperty("firstname", checkedName(profile));
        c.profile.addProperty("telephone", ShopApiServer.text(profile, "TelNo"));
        c.profile.addProperty("p_code", ShopApiServer.text(profile, "p_code"));
        fill(c, profile, parts);
        return null;
    }

    private static String checkedName(JsonObject profile) {
        String name = ShopApiServer.text(profile, "Name");
        if (name.isEmpty() || name.length() > 32) throw new ShopApiServer.ApiFailure("First Name must be between 1 and 32 characters!");
        return name;
    }

    /** Nickname, birthday, sex and the uploaded photo, which becomes the customer's picture. */
    private void fill(ShopStore.Customer c, JsonObject profile, Map<String, Part> parts) {
        c.profile.addProperty("nickname", ShopApiServer.text(profile, "NickName"));
        c.profile.addProperty("birthday", ShopApiServer.text(profile, "Birthday"));
        c.profile.addProperty("sex", profile.has("Sex") ? profile.get("Sex").getAsInt() : -1);
        for (Part part : parts.values()) {
            if (part.fileName == null) continue;
            server.putImage("customer/" + c.id() + ".jpg", part.bytes);
            server.putImage("customer/email/" + c.email() + ".jpg", part.bytes);
            c.profile.addProperty("image", "/image/customer/" + c.id() + ".jpg");
        }
    }

    private JsonElement password(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject f = r.json();
        String password = ShopApiServer.text(f, "password");
        if (password.length() < 4 || password.length() > 25) throw new ShopApiServer.ApiFailure("Password must be between 4 and 25 characters!");
        if (!ShopApiServer.text(f, "confirm").equals(password)) throw new ShopApiServer.ApiFailure("Password confirmation does not match password!");
        c.password = password;
        return null;
    }

    /** A number the phone check confirmed: code "+82", phone, iso_code_2. */
    private JsonElement phone(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonObject f = r.json();
        String phone = ShopApiServer.text(f, "phone");
        if (!phone.matches("\\d{3,32}")) throw new ShopApiServer.ApiFailure("Telephone must be between 3 and 32 digits!");
        c.profile.addProperty("telephone", phone);
        c.profile.addProperty("p_code", ShopApiServer.text(f, "code").replace("+", ""));
        c.profile.addProperty("iso_code_2", ShopApiServer.text(f, "iso_code_2"));
        c.profile.addProperty("phone_verified", true);
        return null;
    }

    /** Every vendor tag once, in the order the vendors list them. */
    private JsonElement tags(ShopApiServer.Request r) {
        Set<String> tags = new LinkedHashSet<>();
        for (JsonElement v : vendors) {
            for (JsonElement tag : v.getAsJsonObject().getAsJsonArray("tags")) tags.add(tag.getAsString());
        }
        JsonArray out = new JsonArray();
        for (String tag : tags) {
            JsonObject t = new JsonObject();
            t.addProperty("vendor_tag", tag);
            out.add(t);
        }
        return out;
    }

    /** Follows the vendors carrying any chosen tag; answers the customer's vendor follows. */
    private JsonElement saveTags(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn();
        JsonElement body = new JsonParser().parse(r.body);
        List<String> chosen = new ArrayList<>();
        if (body.isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray()) chosen.add(e.getAsString());
        }
        for (JsonElement e : vendors) {
            JsonObject v = e.getAsJsonObject();
            for (JsonElement tag : v.getAsJsonArray("tags")) {
                if (chosen.contains(tag.getAsString())) c.follows.add(ShopApiServer.text(v, "customer_id"));
            }
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : vendors) {
            JsonObject v = e.getAsJsonObject();
            if (!c.follows.contains(ShopApiServer.text(v, "customer_id"))) continue;
            JsonObject follow = new JsonObject();
            follow.addProperty("vendor_follow_id", ShopApiServer.text(v, "customer_id"));
            follow.addProperty("customer_id", c.id());
            follow.addProperty("vendor_id", ShopApiServer.text(v, "vendor_id"));
            out.add(follow);
        }
        return out;
    }

    private JsonElement setDevice(ShopApiServer.Request r) {
        synchronized (store) {
            store.devices.put(r.param("guid"), r.customer == null ? "" : r.customer.id());
        }
        return null;
    }

    private JsonElement deleteDevice(ShopApiServer.Request r) {
        synchronized (store) {
            store.devices.remove(r.param("guid"));
        }
        return null;
    }

    //region Multipart

    private static final class Part {
        String fileName;
        byte[] bytes;
    }

    private static JsonObject json(Part part) {
        if (part == null) throw new ShopApiServer.ApiFailure("Missing form part");
        JsonElement e = new JsonParser().parse(new String(part.bytes, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> parts(ShopApiServer.Request r) {
        Map<String, Part> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.contentType == null ? "" : r.contentType);
        if (!b.find()) throw new ShopApiServer.HttpFailure(400, "Expected multipart/form-data");
        // ISO-8859-1 keeps one char per byte, so the photo's bytes come back unchanged.
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Pattern file = Pattern.compile("filename=\"([^\"]*)\"");
        for (String chunk : body.split(Pattern.quote(delimiter))) {
            int headersEnd = chunk.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = chunk.substring(0, headersEnd);
            String content = chunk.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher n = name.matcher(headers);
            if (!n.find()) continue;
            Part part = new Part();
            Matcher f = file.matcher(headers);
            part.fileName = f.find() ? f.group(1) : null;
            part.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            parts.put(n.group(1), part);
        }
        return parts;
    }

    //endregion
}
