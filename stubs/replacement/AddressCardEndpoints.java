// Part of the shop API replacement (ShopApiServer): the account's addresses (the default one is
// the profile's address_id, address_name and address_text) and its saved cards under a Braintree
// stand-in client token (only a card's type and last four digits are kept; nothing is charged).
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

final class AddressCardEndpoints {
    private static final String[] CARD_TYPES = {"Card", "American Express", "Discover", "JCB", "Maestro", "MasterCard", "Visa", "PayPal", "UnionPay"};

    private final ShopStore store;
    /** Braintree stand-in client token by customer id. */
    private final Map<String, String> clientTokens = new HashMap<>();

    private AddressCardEndpoints(ShopStore store) {
        this.store = store;
    }

    static void register(ShopApiServer server) {
        AddressCardEndpoints e = new AddressCardEndpoints(server.store());
        server.route("GET", "/account/address", e::addresses);
        server.route("POST", "/account/address", r -> e.saveAddress(r, null));
        server.route("PUT", "/account/address/{id}", r -> e.saveAddress(r, r.param("id")));
        server.route("DELETE", "/account/address/{id}", e::deleteAddress);
        server.route("GET", "/braintree", e::cards);
        server.route("POST", "/braintree/id/{id}", e::addCard);
        server.route("PUT", "/braintree/id/{id}", e::defaultCard);
        server.route("DELETE", "/braintree/id/{id}", e::deleteCard);
    }

    //region Addresses

    private JsonElement addresses(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonObject map = new JsonObject();
        for (Map.Entry<String, JsonObject> e : c.addresses.entrySet()) map.add(e.getKey(), e.getValue());
        JsonObject info = new JsonObject();
        info.addProperty("address_id", ShopApiServer.text(c.profile, "address_id"));
        info.add("addresses", map);
        return info;
    }

    /** Adds (id null) or changes an address; one marked default, or the first, becomes the default. */
    private JsonElement saveAddress(ShopApiServer.Request r, String id) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        if (id != null && !c.addresses.containsKey(id)) throw new ShopApiServer.ApiFailure("Warning: Address not found!");
        JsonObject f = r.json();
        String firstname = ShopApiServer.text(f, "firstname");
        if (firstname.isEmpty() || firstname.length() > 32) throw new ShopApiServer.ApiFailure("First Name must be between 1 and 32 characters!");
        String address1 = ShopApiServer.text(f, "address_1");
        if (address1.length() < 3 || address1.length() > 128) throw new ShopApiServer.ApiFailure("Address must be between 3 and 128 characters!");
        String city = ShopApiServer.text(f, "city");
        if (city.length() < 2 || city.length() > 128) throw new ShopApiServer.ApiFailure("City must be between 2 and 128 characters!");
        JsonObject country = store.country(ShopApiServer.text(f, "country_id"));
        if (country == null) throw new ShopApiServer.ApiFailure("Please select a country!");
        String postcode = ShopApiServer.text(f, "postcode");
        if ("1".equals(ShopApiServer.text(country, "postcode_required")) && (postcode.length() < 2 || postcode.length() > 10)) {
            throw new ShopApiServer.ApiFailure("Postcode must be between 2 and 10 characters!");
        }
        JsonObject zone = null;
        for (JsonElement z : country.getAsJsonArray("zone")) {
            if (z.getAsJsonObject().get("zone_id").getAsString().equals(ShopApiServer.text(f, "zone_id"))) zone = z.getAsJsonObject();
        }
        if (zone == null) throw new ShopApiServer.ApiFailure("Please select a region / state!");

        if (id == null) id = store.newId();
        JsonObject a = new JsonObject();
        a.addProperty("address_id", id);
        a.addProperty("firstname", firstname);
        a.addProperty("lastname", ShopApiServer.text(f, "lastname"));
        a.addProperty("company", ShopApiServer.text(f, "company"));
        a.addProperty("address_1", address1);
        a.addProperty("address_2", ShopApiServer.text(f, "address_2"));
        a.addProperty("city", city);
        a.addProperty("postcode", postcode);
        for (String key : new String[]{"country_id", "iso_code_2", "iso_code_3", "address_format"}) a.add(key, country.get(key));
        a.add("country", country.get("name"));
        a.add("zone_id", zone.get("zone_id"));
        a.add("zone", zone.get("name"));
        a.add("zone_code", zone.get("code"));
        c.addresses.put(id, a);
        if ("true".equals(ShopApiServer.text(f, "default")) || c.addresses.size() == 1 || id.equals(ShopApiServer.text(c.profile, "address_id"))) {
            setDefault(c, a);
        }
        // The app reads the new id beside the envelope's data (AddressDetailActivity).
        r.envelope.addProperty("address_id", id);
        return null;
    }

    private static void setDefault(ShopStore.Customer c, JsonObject a) {
        a.addProperty("default", "true");
        for (JsonObject other : c.addresses.values()) {
            if (other != a) other.addProperty("default", "false");
        }
        c.profile.add("address_id", a.get("address_id"));
        c.profile.add("address_name", a.get("firstname"));
        c.profile.addProperty("address_text", a.get("address_1").getAsString() + " " + a.get("address_2").getAsString());
    }

    private JsonElement deleteAddress(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        String id = r.param("id");
        if (!c.addresses.containsKey(id)) throw new ShopApiServer.ApiFailure("Warning: Address not found!");
        if (c.addresses.size() == 1) throw new ShopApiServer.ApiFailure("Warning: You must have at least one address!");
        if (id.equals(ShopApiServer.text(c.profile, "address_id"))) throw new ShopApiServer.ApiFailure("Warning: You can not delete your default address!");
        c.addresses.remove(id);
        return null;
    }

    //endregion

    //region Saved cards

    static JsonObject card(ShopStore.Customer c, String id) {
        for (JsonObject card : c.cards) {
            if (card.get("id").getAsString().equals(id)) return card;
        }
        return null;
    }

    private String clientToken(ShopStore.Customer c) {
        String token = clientTokens.get(c.id());
        if (token == null) {
            // A customer keeps this one plain-string token for the server's life in this stub,
            // unlike Braintree, which issues a fresh encoded client token each time one is
            // generated.
            token = "client-" + c.id() + "-" + store.newId();
            clientTokens.put(c.id(), token);
        }
        return token;
    }

    private JsonElement cards(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonArray cards = new JsonArray();
        for (JsonObject card : c.cards) cards.add(card);
        JsonObject token = new JsonObject();
        token.addProperty("client_token", clientToken(c));
        token.add("cards", cards);
        return token;
    }

    /** Saves a card under the customer's client token; the body is the card's JSON, sent as a string. */
    private JsonElement addCard(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        if (!r.param("id").equals(clientTokens.get(c.id()))) throw new ShopApiServer.ApiFailure("Warning: Invalid client token!");
        JsonElement body = new JsonParser().parse(r.body);
        if (body.isJsonPrimitive()) body = new JsonParser().parse(body.getAsString());
        JsonObject f = body.getAsJsonObject();
        String last = ShopApiServer.text(f, "last");
        int index = f.has("index") ? f.get("index").getAsInt() : 0;
        // Only the four given digits are checked here, unlike Braintree, which validates the full
        // card number before a card can be saved.
        if (!last.matches("\\d{4}") || index < 0 || index >= CARD_TYPES.length) throw new ShopApiServer.ApiFailure("Warning: Card number is not valid!");
        JsonObject card = new JsonObject();
        card.addProperty("id", "card" + store.newId());
        card.addProperty("index", index);
        card.addProperty("last", last);
        card.addProperty("text", CARD_TYPES[index] + " " + last);
        card.addProperty("default", c.cards.isEmpty());
        c.cards.add(card);
        return null;
    }

    private JsonElement defaultCard(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonObject card = card(c, r.param("id"));
        if (card == null) throw new ShopApiServer.ApiFailure("Warning: Card not found!");
        for (JsonObject other : c.cards) other.addProperty("default", other == card);
        return null;
    }

    /** Deletes a card; when it was the default, the first card left becomes the default. */
    private JsonElement deleteCard(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonObject card = card(c, r.param("id"));
        if (card == null) throw new ShopApiServer.ApiFailure("Warning: Card not found!");
        c.cards.remove(card);
        if (card.get("default").getAsBoolean() && !c.cards.isEmpty()) c.cards.get(0).addProperty("default", true);
        return null;
    }

    //endregion
}
