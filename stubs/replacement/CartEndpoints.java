// Part of the shop API replacement (ShopApiServer): the cart, the shipping quote, order confirm and
// payment (cash on delivery places the order; the card, web and Inicis gateways are stand-ins that
// take no payment), the customer's orders with cancel and receipt, and product returns.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class CartEndpoints {
    static final String SHIPPING_CODE = "mvd_usr_pv.mvd_usr_pv";
    static final String UNPAID = "Warning: Payment was not completed. Nothing has been charged.";
    private static final List<String> PAYMENT_METHODS = Arrays.asList(
            "cod", "braintree", "pp_standard", "molpay", "inspay", "inspaybank", "inspayvbank", "inspaybilling");
    private static final String[] RETURN_REASONS = {"", "Dead On Arrival", "Faulty", "Order Error", "Received Wrong Item", "Other"};
    private static final Map<String, String> STATUS = new LinkedHashMap<>();

    static {
        STATUS.put("0", "Missing");
        STATUS.put("101", "Pending");
        STATUS.put("112", "Payment received");
        STATUS.put("161", "Preparing");
        STATUS.put("141", "Shipped");
        STATUS.put("5", "Complete");
        STATUS.put("7", "Canceled");
    }

    private final ShopApiServer server;
    private final ShopStore store;

    private CartEndpoints(ShopApiServer server) {
        this.server = server;
        this.store = server.store();
    }

    static void register(ShopApiServer server) {
        CartEndpoints e = new CartEndpoints(server);
        server.route("GET", "/cart", e::cart);
        server.route("POST", "/cart", e::addLine);
        server.route("PUT", "/cart", e::updateLines);
        server.route("POST", "/cart/delete", e::deleteLine);
        server.route("DELETE", "/cart/empty", e::emptyCart);
        server.route("POST", "/shippingEx", e::shipping);
        server.route("POST", "/confirm", e::confirm);
        server.route("PUT", "/confirm", e::placeOrder);
        server.route("GET", "/pay/clear/{id}", e::payClear);
        server.route("POST", "/braintree/charge", e::charge);
        server.route("GET", "/customerorders", r -> e.orderList(r, false));
        server.route("GET", "/customer/cancelorders", r -> e.orderList(r, true));
        server.route("GET", "/customerorders/{id}", e::orderDetail);
        server.route("PUT", "/customerorders/{id}", e::received);
        server.route("POST", "/cancel", e::cancel);
        server.route("POST", "/return", e::addReturn);
        server.route("GET", "/return", e::returns);
        // The gateways' pages: every payment ends unpaid and goes back to the cart page.
        String notPaid = "<html><body>Payment was not completed. Nothing has been charged.</body></html>";
        server.page("payment/gateway", q -> "<html><body><p>Payment was not completed. Nothing has been charged.</p>"
                + "<a href=\"" + server.webAddress() + "/index.php?route=checkout/cart\">Back to the cart</a></body></html>");
        server.page("checkout/cart", q -> "<html><body>Shopping cart</body></html>");
        server.page("inibill/p_next", q -> notPaid);
        server.page("inibill/p_billing", q -> notPaid);
    }

    //region Cart

    private List<JsonObject> lines(ShopApiServer.Request r) {
        if (r.customer != null) return r.customer.cart;
        List<JsonObject> cart = store.guestCarts.get(r.token);
        if (cart == null) {
            cart = new ArrayList<>();
            store.guestCarts.put(r.token, cart);
        }
        return cart;
    }

    private static JsonObject find(List<JsonObject> lines, String key) {
        for (JsonObject line : lines) {
            if (line.get("key").getAsString().equals(key)) return line;
        }
        return null;
    }

    /** Unit price: the special price when there is one, plus the chosen options' prices. */
    private double unitPrice(JsonObject product, JsonObject chosen) {
        double price = Double.parseDouble((product.has("special") ? product.get("special") : product.get("price")).getAsString());
        for (JsonObject value : chosenValues(product, chosen)) {
            price += Double.parseDouble(ShopApiServer.text(value, "price").isEmpty() ? "0" : ShopApiServer.text(value, "price"));
        }
        return price;
    }

    /** The option values a line's {product_option_id: product_option_value_id} names. */
    private static List<JsonObject> chosenValues(JsonObject product, JsonObject chosen) {
        List<JsonObject> values = new ArrayList<>();
        for (JsonObject option : options(product)) {
            String valueId = ShopApiServer.text(chosen, option.get("product_option_id").getAsString());
            for (JsonElement v : option.getAsJsonArray("option_value")) {
                if (v.getAsJsonObject().get("product_option_value_id").getAsString().equals(valueId)) values.add(v.getAsJsonObject());
            }
        }
        return values;
    }

    private static List<JsonObject> options(JsonObject product) {
        List<JsonObject> list = new ArrayList<>();
        if (product.has("options")) {
            for (JsonElement o : product.getAsJsonArray("options")) list.add(o.getAsJsonObject());
        }
        return list;
    }

    /** In stock when the product and every counted option value hold the line's quantity. */
    private static boolean inStock(JsonObject product, JsonObject line) {
        int quantity = line.get("quantity").getAsInt();
        if (product.get("quantity").getAsInt() < quantity) return false;
        for (JsonObject value : chosenValues(product, line.getAsJsonObject("option"))) {
            if ("1".equals(ShopApiServer.text(value, "subtract"))
                    && Integer.parseInt(ShopApiServer.text(value, "quantity").isEmpty() ? "0" : ShopApiServer.text(value, "quantity")) < quantity) {
                return false;
            }
        }
        return true;
    }

    static String won(double amount) {
        return "\u20a9" + String.format(Locale.US, "%,d", Math.round(amount));
    }

    private JsonElement cart(ShopApiServer.Request r) {
        JsonArray products = new JsonArray();
        JsonArray orgProducts = new JsonArray();
        double subTotal = 0;
        boolean allInStock = true;
        for (JsonObject line : lines(r)) {
            JsonObject p = store.product(line.get("product_id").getAsString());
            int quantity = line.get("quantity").getAsInt();
            double unit = unitPrice(p, line.getAsJsonObject("option"));
            boolean stock = inStock(p, line);
            allInStock &= stock;
            subTotal += unit * quantity;

            JsonObject out = new JsonObject();
            out.add("key", line.get("key"));
            out.add("product_id", line.get("product_id"));
            out.add("name", p.get("name"));
            out.add("model", p.get("model"));
            out.add("thumb", p.get("image"));
            out.addProperty("stock", stock);
            out.addProperty("price", won(unit));
            out.addProperty("total", won(unit * quantity));
            out.addProperty("quantity", quantity);
            out.add("option", optionRows(p, line.getAsJsonObject("option")));
            products.add(out);

            JsonObject org = p.deepCopy();
            if (!org.has("product_unit")) org.addProperty("product_unit", "");
            orgProducts.add(org);
        }
        JsonObject c = new JsonObject();
        if (!allInStock) c.addProperty("error_warning", "Products marked as sold out are not available in the desired quantity!");
        c.addProperty("decimalplace", "0");
        c.addProperty("symbolleft", "\u20a9");
        c.addProperty("symbolright", "");
        c.addProperty("shipping_status", true);
        c.add("products", products);
        JsonArray totals = new JsonArray();
        totals.add(total("sub_total", "Sub-Total", subTotal, 1));
        totals.add(total("total", "Total", subTotal, 9));
        c.add("totals", totals);
        c.add("org_products", orgProducts);
        return c;
    }

    private static JsonArray optionRows(JsonObject product, JsonObject chosen) {
        JsonArray rows = new JsonArray();
        for (JsonObject option : options(product)) {
            String optionId = option.get("product_option_id").getAsString();
            for (JsonObject value : chosenValues(product, chosen)) {
                boolean ofThis = false;
                for (JsonElement v : option.getAsJsonArray("option_value")) ofThis |= v.equals(value);
                if (!ofThis) continue;
                JsonObject row = new JsonObject();
                row.addProperty("product_option_id", optionId);
                row.add("product_option_value_id", value.get("product_option_value_id"));
                row.add("name", option.get("name"));
                row.add("value", value.get("name"));
                row.add("product_option_value_name", value.get("name"));
                rows.add(row);
            }
        }
        return rows;
    }

    private static JsonObject total(String code, String title, double value, int sortOrder) {
        JsonObject t = new JsonObject();
        t.addProperty("code", code);
        t.addProperty("title", title);
        t.addProperty("text", won(value));
        t.addProperty("value", value);
        t.addProperty("sort_order", String.valueOf(sortOrder));
        return t;
    }

    /** Adds a product with its options; the same product with the same options adds to its line. */
    private JsonElement addLine(ShopApiServer.Request r) {
        JsonObject f = r.json();
        JsonObject p = store.product(ShopApiServer.text(f, "product_id"));
        if (p == null) throw new ShopApiServer.ApiFailure("Warning: Product not found!");
        int quantity = quantity(ShopApiServer.text(f, "quantity"));
        if (quantity < 1) throw new ShopApiServer.ApiFailure("Warning: Quantity must be at least 1!");
        JsonObject chosen = f.has("option") && f.get("option").isJsonObject() ? f.getAsJsonObject("option") : new JsonObject();
        TreeMap<String, String> options = new TreeMap<>();
        for (JsonObject option : options(p)) {
            String optionId = option.get("product_option_id").getAsString();
            String valueId = ShopApiServer.text(chosen, optionId);
            boolean known = false;
            for (JsonElement v : option.getAsJsonArray("option_value")) {
                known |= v.getAsJsonObject().get("product_option_value_id").getAsString().equals(valueId);
            }
            if (known) {
                options.put(optionId, valueId);
            } else if ("1".equals(ShopApiServer.text(option, "required"))) {
                throw new ShopApiServer.ApiFailure(option.get("name").getAsString() + " required!");
            }
        }
        String key = p.get("id").getAsString() + ":" + options;
        List<JsonObject> lines = lines(r);
        JsonObject line = find(lines, key);
        if (line == null) {
            line = new JsonObject();
            line.addProperty("key", key);
            line.add("product_id", p.get("id"));
            line.addProperty("quantity", 0);
            JsonObject option = new JsonObject();
            for (Map.Entry<String, String> o : options.entrySet()) option.addProperty(o.getKey(), o.getValue());
            line.add("option", option);
            lines.add(line);
        }
        line.addProperty("quantity", line.get("quantity").getAsInt() + quantity);
        return new JsonPrimitive("Success: You have added " + p.get("name").getAsString() + " to your shopping cart!");
    }

    private static int quantity(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** New quantities by line key; 0 removes the line. */
    private JsonElement updateLines(ShopApiServer.Request r) {
        JsonObject f = r.json();
        JsonObject quantities = f.has("quantity") && f.get("quantity").isJsonObject() ? f.getAsJsonObject("quantity") : new JsonObject();
        List<JsonObject> lines = lines(r);
        for (Map.Entry<String, JsonElement> e : quantities.entrySet()) {
            JsonObject line = find(lines, e.getKey());
            if (line == null) throw new ShopApiServer.ApiFailure("Warning: This product is no longer in your cart!");
            int quantity = quantity(e.getValue().getAsString());
            if (quantity < 1) {
                lines.remove(line);
            } else {
                line.addProperty("quantity", quantity);
            }
        }
        return new JsonPrimitive("Success: You have modified your shopping cart!");
    }

    /** Removes the line whose key comes as product_id. */
    private JsonElement deleteLine(ShopApiServer.Request r) {
        List<JsonObject> lines = lines(r);
        JsonObject line = find(lines, ShopApiServer.text(r.json(), "product_id"));
        if (line == null) throw new ShopApiServer.ApiFailure("Warning: This product is no longer in your cart!");
        lines.remove(line);
        return new JsonPrimitive("Success: You have modified your shopping cart!");
    }

    private JsonElement emptyCart(ShopApiServer.Request r) {
        lines(r).clear();
        return new JsonPrimitive("Success: You have modified your shopping cart!");
    }

    //endregion

    //region Shipping quote

    private JsonObject address(ShopStore.Customer c, String addressId) {
        JsonObject address = addressId == null ? null : c.addresses.get(addressId);
        if (address == null) throw new ShopApiServer.ApiFailure("Warning: Shipping address required!");
        return address;
    }

    /**
     * Each vendor ships its own lines: 3,000 won within its country, free from 50,000 won, and
     * 15,000 won to another country.
     */
    private Map<String, Double> vendorCosts(List<JsonObject> lines, JsonObject address) {
        Map<String, Double> subTotals = new LinkedHashMap<>();
        for (JsonObject line : lines) {
            JsonObject p = store.product(line.get("product_id").getAsString());
            String vendorId = p.get("vendor_id").getAsString();
            double amount = unitPrice(p, line.getAsJsonObject("option")) * line.get("quantity").getAsInt();
            subTotals.put(vendorId, subTotals.containsKey(vendorId) ? subTotals.get(vendorId) + amount : amount);
        }
        Map<String, Double> costs = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : subTotals.entrySet()) {
            JsonObject vendor = store.product(firstProductOf(lines, e.getKey())).getAsJsonObject("vendor");
            boolean domestic = ShopApiServer.text(vendor, "country_id").equals(ShopApiServer.text(address, "country_id"));
            costs.put(e.getKey(), domestic ? (e.getValue() >= 50000 ? 0 : 3000.0) : 15000.0);
        }
        return costs;
    }

    private String firstProductOf(List<JsonObject> lines, String vendorId) {
        for (JsonObject line : lines) {
            String id = line.get("product_id").getAsString();
            if (store.product(id).get("vendor_id").getAsString().equals(vendorId)) return id;
        }
        return null;
    }

    private JsonObject quote(List<JsonObject> lines, JsonObject address) {
        double cost = 0;
        StringBuilder title = new StringBuilder("Delivery by each vendor");
        for (Map.Entry<String, Double> e : vendorCosts(lines, address).entrySet()) {
            cost += e.getValue();
            String vendorName = store.product(firstProductOf(lines, e.getKey())).getAsJsonObject("vendor").get("vendor_name").getAsString();
            title.append("<select name=\"drop_off[").append(e.getKey()).append("]\"><option value=\"").append(e.getKey())
                    .append("\" selected=\"selected\">").append(vendorName).append(" ").append(won(e.getValue())).append("</option></select>");
        }
        JsonObject quote = new JsonObject();
        quote.addProperty("code", SHIPPING_CODE);
        quote.addProperty("title", title.toString());
        quote.addProperty("cost", cost);
        quote.addProperty("text", won(cost));
        quote.addProperty("tax_class_id", "0");
        return quote;
    }

    private JsonElement shipping(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonObject address = address(c, ShopApiServer.text(r.json(), "address_id"));
        if (c.cart.isEmpty()) throw new ShopApiServer.ApiFailure("Warning: Your shopping cart is empty!");
        JsonObject quotes = new JsonObject();
        quotes.add("mvd_usr_pv", quote(c.cart, address));
        JsonObject method = new JsonObject();
        method.addProperty("title", "Vendor delivery");
        method.addProperty("sort_order", "1");
        method.addProperty("error", false);
        method.add("quote", quotes);
        JsonObject methods = new JsonObject();
        methods.add("mvd_usr_pv", method);
        JsonObject list = new JsonObject();
        list.add("shipping_methods", methods);
        return list;
    }

    //endregion

    //region Confirm and payment

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Checks the checkout and records the cart as an order not yet placed (status 0). */
    private JsonElement confirm(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonObject f = r.json();
        if (c.cart.isEmpty()) throw new ShopApiServer.ApiFailure("Warning: Your shopping cart is empty!");
        for (JsonObject line : c.cart) {
            if (!inStock(store.product(line.get("product_id").getAsString()), line)) {
                throw new ShopApiServer.ApiFailure("Warning: Products marked as sold out are not available in the desired quantity!");
            }
        }
        JsonObject address = address(c, ShopApiServer.text(f, "address_id"));
        if (!SHIPPING_CODE.equals(ShopApiServer.text(f, "shipping_method"))) throw new ShopApiServer.ApiFailure("Warning: Shipping method required!");
        String method = ShopApiServer.text(f, "payment_method");
        if (!PAYMENT_METHODS.contains(method)) throw new ShopApiServer.ApiFailure("Warning: Payment method required!");
        String telephone = ShopApiServer.text(f, "telephone");
        if (telephone.length() < 3 || telephone.length() > 32) throw new ShopApiServer.ApiFailure("Telephone must be between 3 and 32 characters!");

        JsonObject order = new JsonObject();
        order.addProperty("order_id", store.newId());
        order.addProperty("customer_id", c.id());
        order.addProperty("order_status_id", "0");
        order.addProperty("date_added", now());
        order.addProperty("payment_code", method);
        order.addProperty("payment_method", method);
        order.addProperty("telephone", ShopApiServer.text(f, "p_code") + " " + telephone);
        order.addProperty("comment", ShopApiServer.text(f, "comment"));
        order.addProperty("shipping_code", SHIPPING_CODE);
        order.addProperty("shipping_method", "Vendor delivery");
        order.add("shipping_address", address.deepCopy());
        JsonArray products = new JsonArray();
        double subTotal = 0;
        for (JsonObject line : c.cart) {
            JsonObject p = store.product(line.get("product_id").getAsString());
            double unit = unitPrice(p, line.getAsJsonObject("option"));
            int quantity = line.get("quantity").getAsInt();
            subTotal += unit * quantity;
            JsonObject item = new JsonObject();
            item.add("product_id", p.get("id"));
            item.add("vendor_id", p.get("vendor_id"));
            item.add("name", p.get("name"));
            item.add("model", p.get("model"));
            item.add("line", line.deepCopy());
            item.add("option", optionRows(p, line.getAsJsonObject("option")));
            item.addProperty("quantity", String.valueOf(quantity));
            item.addProperty("price", won(unit));
            item.addProperty("total", won(unit * quantity));
            item.addProperty("is_return", false);
            products.add(item);
        }
        double shipping = quote(c.cart, address).get("cost").getAsDouble();
        order.add("products", products);
        JsonArray totals = new JsonArray();
        totals.add(total("sub_total", "Sub-Total", subTotal, 1));
        totals.add(total("shipping", "Vendor delivery", shipping, 3));
        totals.add(total("total", "Total", subTotal + shipping, 9));
        order.add("totals", totals);
        order.addProperty("total", won(subTotal + shipping));
        order.add("histories", new JsonArray());
        store.orders.add(order);

        JsonObject answer = new JsonObject();
        for (String key : new String[]{"order_id", "customer_id", "payment_method", "payment_code", "shipping_method", "telephone", "comment", "total"}) {
            answer.add(key, order.get(key));
        }
        if ("web".equals(ShopApiServer.text(f, "confirm"))) {
            // The gateway's form; its stand-in page takes no payment.
            answer.addProperty("pay", "<html><body><form id=\"pay\" method=\"post\" action=\"" + server.webAddress()
                    + "/index.php?route=payment/gateway\"><input type=\"hidden\" name=\"method\" value=\"" + method
                    + "\"/><input type=\"hidden\" name=\"order_id\" value=\"" + order.get("order_id").getAsString()
                    + "\"/></form><script>document.getElementById('pay').submit();</script></body></html>");
        }
        return answer;
    }

    private JsonObject order(ShopStore.Customer c, String orderId) {
        for (JsonObject order : store.orders) {
            if (order.get("order_id").getAsString().equals(orderId) && order.get("customer_id").getAsString().equals(c.id())) return order;
        }
        throw new ShopApiServer.ApiFailure("Warning: Order not found!");
    }

    private static void setStatus(JsonObject order, String statusId, String comment) {
        order.addProperty("order_status_id", statusId);
        JsonObject history = new JsonObject();
        history.addProperty("date_added", now());
        history.addProperty("status_id", statusId);
        history.addProperty("status", STATUS.get(statusId));
        history.addProperty("comment", comment);
        order.getAsJsonArray("histories").add(history);
    }

    /** Places a cash-on-delivery order: stock is taken, the ordered lines leave the cart. */
    private JsonElement placeOrder(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonObject order = order(c, ShopApiServer.text(r.json(), "order_id"));
        if (!"0".equals(ShopApiServer.text(order, "order_status_id"))) throw new ShopApiServer.ApiFailure("Warning: This order has already been placed!");
        if (!"cod".equals(ShopApiServer.text(order, "payment_code"))) throw new ShopApiServer.ApiFailure(UNPAID);
        for (JsonElement e : order.getAsJsonArray("products")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = store.product(item.get("product_id").getAsString());
            int quantity = Integer.parseInt(item.get("quantity").getAsString());
            p.addProperty("quantity", String.valueOf(p.get("quantity").getAsInt() - quantity));
            for (JsonObject value : chosenValues(p, item.getAsJsonObject("line").getAsJsonObject("option"))) {
                if ("1".equals(ShopApiServer.text(value, "subtract"))) {
                    value.addProperty("quantity", String.valueOf(Integer.parseInt(ShopApiServer.text(value, "quantity")) - quantity));
                }
            }
            c.cart.remove(find(c.cart, item.getAsJsonObject("line").get("key").getAsString()));
        }
        setStatus(order, "101", "Cash on delivery");
        return null;
    }

    /** After a web payment: only a paid order is cleared, and the gateway stand-ins never pay. */
    private JsonElement payClear(ShopApiServer.Request r) {
        order(r.signedIn(ShopApiServer.MUST_LOGIN), r.param("id"));
        throw new ShopApiServer.ApiFailure(UNPAID);
    }

    /** The card gateway stand-in declines every charge. */
    private JsonElement charge(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonObject f = r.json();
        if (AddressCardEndpoints.card(c, ShopApiServer.text(f, "token")) == null) throw new ShopApiServer.ApiFailure("Warning: Card not found!");
        JsonObject order = order(c, ShopApiServer.text(f, "order_id"));
        if (!"0".equals(ShopApiServer.text(order, "order_status_id"))) throw new ShopApiServer.ApiFailure("Warning: This order has already been placed!");
        throw new ShopApiServer.ApiFailure(UNPAID);
    }

    //endregion

    //region Orders and returns

    private JsonElement orderList(ShopApiServer.Request r, boolean canceled) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonArray list = new JsonArray();
        for (int i = store.orders.size() - 1; i >= 0; i--) {
            JsonObject order = store.orders.get(i);
            String status = order.get("order_status_id").getAsString();
            if (!order.get("customer_id").getAsString().equals(c.id()) || "0".equals(status) || canceled != "7".equals(status)) continue;
            JsonArray products = order.getAsJsonArray("products");
            JsonObject item = new JsonObject();
            item.add("order_id", order.get("order_id"));
            item.addProperty("name", c.profile.get("firstname").getAsString());
            item.addProperty("status", STATUS.get(status));
            item.addProperty("status_id", status);
            item.add("date_added", order.get("date_added"));
            item.add("total", order.get("total"));
            item.addProperty("products", products.size());
            item.add("product_name", products.get(0).getAsJsonObject().get("name"));
            list.add(item);
        }
        JsonObject info = new JsonObject();
        info.add("orders", list);
        return info;
    }

    private JsonElement orderDetail(ShopApiServer.Request r) {
        JsonObject order = order(r.signedIn(ShopApiServer.MUST_LOGIN), r.param("id"));
        JsonObject d = new JsonObject();
        for (String key : new String[]{"order_id", "date_added", "payment_method", "shipping_method", "comment", "order_status_id", "histories"}) {
            d.add(key, order.get(key));
        }
        d.add("invoice_no", order.get("order_id"));
        JsonObject a = order.getAsJsonObject("shipping_address");
        d.addProperty("shipping_address", ShopApiServer.text(a, "firstname") + " " + ShopApiServer.text(a, "lastname") + "<br />"
                + ShopApiServer.text(a, "address_1") + " " + ShopApiServer.text(a, "address_2") + "<br />"
                + ShopApiServer.text(a, "city") + " " + ShopApiServer.text(a, "postcode") + "<br />" + ShopApiServer.text(a, "country"));
        JsonArray products = new JsonArray();
        for (JsonElement e : order.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.remove("line");
            products.add(p);
        }
        d.add("products", products);
        JsonArray totals = new JsonArray();
        for (JsonElement e : order.getAsJsonArray("totals")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.add("order_id", order.get("order_id"));
            t.addProperty("value", t.get("value").getAsString());
            totals.add(t);
        }
        d.add("totals", totals);
        return d;
    }

    /** A pending, paid or preparing order can be canceled; its stock goes back. */
    private JsonElement cancel(ShopApiServer.Request r) {
        JsonObject order = order(r.signedIn(ShopApiServer.MUST_LOGIN), ShopApiServer.text(r.json(), "order_id"));
        String status = order.get("order_status_id").getAsString();
        if (!Arrays.asList("101", "112", "161").contains(status)) throw new ShopApiServer.ApiFailure("Warning: This order can no longer be canceled!");
        for (JsonElement e : order.getAsJsonArray("products")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = store.product(item.get("product_id").getAsString());
            int quantity = Integer.parseInt(item.get("quantity").getAsString());
            p.addProperty("quantity", String.valueOf(p.get("quantity").getAsInt() + quantity));
            for (JsonObject value : chosenValues(p, item.getAsJsonObject("line").getAsJsonObject("option"))) {
                if ("1".equals(ShopApiServer.text(value, "subtract"))) {
                    value.addProperty("quantity", String.valueOf(Integer.parseInt(ShopApiServer.text(value, "quantity")) + quantity));
                }
            }
        }
        setStatus(order, "7", "Canceled by the customer");
        return null;
    }

    /** The customer confirms receipt of a shipped order. */
    private JsonElement received(ShopApiServer.Request r) {
        JsonObject order = order(r.signedIn(ShopApiServer.MUST_LOGIN), r.param("id"));
        if (!"141".equals(order.get("order_status_id").getAsString())) throw new ShopApiServer.ApiFailure("Warning: Only a shipped order can be completed!");
        setStatus(order, "5", "Receipt confirmed by the customer");
        return null;
    }

    /** A product of a shipped order is returned once. */
    private JsonElement addReturn(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonObject f = r.json();
        JsonObject order = order(c, ShopApiServer.text(f, "order_id"));
        if (!"141".equals(order.get("order_status_id").getAsString())) throw new ShopApiServer.ApiFailure("Warning: Only products of a shipped order can be returned!");
        JsonObject item = null;
        for (JsonElement e : order.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("product_id").getAsString().equals(ShopApiServer.text(f, "product_id"))) item = e.getAsJsonObject();
        }
        if (item == null) throw new ShopApiServer.ApiFailure("Warning: This product is not part of the order!");
        if (item.get("is_return").getAsBoolean()) throw new ShopApiServer.ApiFailure("Warning: This product has already been returned!");
        int reason = quantity(ShopApiServer.text(f, "return_reason_id"));
        if (reason < 1 || reason >= RETURN_REASONS.length) throw new ShopApiServer.ApiFailure("Warning: Please select a reason for returning the product!");

        JsonObject ret = new JsonObject();
        String id = store.newId();
        ret.addProperty("return_id", id);
        ret.add("order_id", order.get("order_id"));
        ret.add("product", item.get("name"));
        ret.add("model", item.get("model"));
        ret.add("quantity", item.get("quantity"));
        ret.addProperty("opened", ShopApiServer.text(f, "opened"));
        ret.addProperty("reason", RETURN_REASONS[reason]);
        ret.addProperty("action", "");
        ret.addProperty("status", "Awaiting Products");
        ret.add("date_ordered", order.get("date_added"));
        ret.addProperty("date_added", now());
        ret.addProperty("date_modified", now());
        for (String key : new String[]{"firstname", "lastname", "email", "telephone", "comment"}) {
            ret.addProperty(key, ShopApiServer.text(f, key));
        }
        ret.add("total", item.get("total"));
        ret.addProperty("customer_id", c.id());
        store.returns.add(ret);

        item.addProperty("is_return", true);
        item.addProperty("return_id", id);
        item.addProperty("return_status_id", "1");
        item.addProperty("return_status_text", "Awaiting Products");
        return null;
    }

    private JsonElement returns(ShopApiServer.Request r) {
        ShopStore.Customer c = r.signedIn(ShopApiServer.MUST_LOGIN);
        JsonArray list = new JsonArray();
        for (int i = store.returns.size() - 1; i >= 0; i--) {
            JsonObject ret = store.returns.get(i);
            if (ret.get("customer_id").getAsString().equals(c.id())) list.add(ret);
        }
        return list;
    }

    //endregion
}
