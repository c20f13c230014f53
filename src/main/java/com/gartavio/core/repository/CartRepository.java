/*
 * Keeps the shopping cart in one process-wide instance: the server cart, a cache of full product
 * records keyed by id, the chosen shipping quote and drop-off options, and listeners told when the
 * cart or shipping changes. refresh() fetches the cart, then syncCartProducts() fills the product
 * cache and loadShipping() requests shipping for the current address, each step notifying
 * listeners through refreshCart() or refreshShipping(). setContext must be called before
 * loadShipping, getProductNames or error messages need the Context. The amount helpers format
 * totals with the cart's currency symbols and decimal places.
 */
package com.gartavio.core.repository;

import android.content.Context;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.shippingModel.ShippingAddress;
import com.gartavio.core.models.shippingModel.ShippingList;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit.client.Response;

public class CartRepository {
    private static CartRepository instance;

    /**
     * Static Context used to read the login, load string resources and show load errors; set
     * through setContext.
     */
    private static Context context;

    public static synchronized void setContext(Context context) {
        CartRepository.context = context;
    }

    public static synchronized CartRepository getInstance() {
        if (instance == null) {
            instance = new CartRepository();
        }

        return instance;
    }

    /**
     * The pickup quote chosen by loadShipping, an error-only quote after a failed shipping
     * request, or null while loading or when no quote matched.
     */
    private ShippingList.Quote shipping;
    private List<ProductActionListener> shopListeners;
    private String dropOffFeeString = "Free";

    private CartSelect cartSelect = new CartSelect();
    /**
     * Full product records keyed by product id; the first record stored for an id is kept.
     */
    private Hashtable<String, Product> products = new Hashtable<>();
    /**
     * Selected drop-off options from the shipping quote's HTML, mapping each option value to its
     * text.
     */
    private Hashtable<String, String> dropOffs = new Hashtable<>();

    public static void setShopListener(ProductActionListener shopListener) {

        // Creates the singleton if needed so a listener can register before the cart is first
        // loaded.
        if (instance == null) {
            getInstance();
        }

        if (instance.shopListeners == null) {
            instance.shopListeners = new ArrayList<>();
        }

        // Duplicates are not checked, so registering the same listener twice means two
        // notifications per change.
        instance.shopListeners.add(shopListener);
    }

    public static void removeShopListener(ProductActionListener shopListener) {
        if (instance != null && instance.shopListeners != null) {
            instance.shopListeners.remove(shopListener);
        }
    }

    public CartSelect getCartSelect() {
        return cartSelect;
    }

    public void setCartSelect(CartSelect cartSelect) {
        instance.cartSelect = cartSelect;
    }

    /**
     * Empties the cached products and the cart's item list in place, keeping the CartSelect
     * object, then tells listeners; clear() takes the same steps.
     */
    public synchronized void logout() {

        if (products != null) {
            products.clear();
        }

        if (cartSelect != null && cartSelect.products != null) {
            cartSelect.products.clear();
        }


        this.refreshCart();
    }

    public synchronized void clear() {

        if (products != null) {
            products.clear();
        }

        if (cartSelect != null && cartSelect.products != null) {
            cartSelect.products.clear();
        }

        this.refreshCart();
    }

    /**
     * Fetches the server cart; on success the steps run in this order because loadShipping reads
     * the item count of the cart just stored.
     */
    public synchronized void refresh() {
        ApiClient apiClient = ApiClient.instance();
        apiClient.getCart(new ApiCallback<CartSelect>() {

            @Override
            public void Success(CartSelect model, Response response) {
                instance.cartSelect = null;
                instance.cartSelect = model;

                syncCartProducts();

                loadShipping();
            }

            @Override
            public void Failure(ApiError apiError) {
                // A retryable error repeats the whole request; otherwise the cart becomes an empty
                // CartSelect.
                if (apiError.doAgain) {
                    refresh();
                } else {
                    instance.cartSelect = new CartSelect();
                }
            }

            @Override
            public void Finish(boolean isSuccess) {
                // Listeners re-read the cart here, regardless of isSuccess.
                refreshCart();

            }
        });
    }

    public synchronized void refreshCart() {
        if (shopListeners == null) {
            return;
        }

        // A copy: a listener may remove itself while told (ProductDetailFragment does).
        for (ProductActionListener shopListener : new ArrayList<>(shopListeners)) {

            if (shopListener != null) {
                shopListener.refreshCart();
            }
        }
    }

    /**
     * Unlike refreshCart this walks the live list, so a listener must not register or unregister
     * from inside refreshShipping, and a null entry is not skipped.
     */
    public synchronized void refreshShipping() {
        if (shopListeners == null) return;

        for (ProductActionListener shopListener : shopListeners) {
            shopListener.refreshShipping();
        }
    }

    /**
     * Runs only after refresh() has stored a cart; returns without notifying when the cart has no
     * item list.
     */
    private synchronized void syncCartProducts() {
        if (instance.cartSelect.products == null) {
            return;
        }

        // Products the server sent with the cart go into the cache first, so the items below can
        // be matched without extra requests.
        if (instance.cartSelect.org_products != null) {
            for (Product product : instance.cartSelect.org_products) {
                setProduct(product);
            }
        }

        // Each cart item whose product is cached is marked and given that product's unit.
        for (CartSelect.Product product : instance.cartSelect.products) {
            if (products.containsKey(product.product_id)) {
                Product t = products.get(product.product_id);
                product.isProduct = true;
                product.product_unit = t.getUnit();
            }
        }

        // Items still unmarked are fetched one by one, and each reply notifies listeners again.
        for (CartSelect.Product product : instance.cartSelect.products) {
            if(!product.isProduct){
                loadProduct(product);
            }
        }

        this.refreshCart();
    }

    /**
     * Caches the first product in the reply, marks the cart item with its unit and notifies
     * listeners; retryable errors repeat the request and others show the message through
     * LogHelper.
     */
    private void loadProduct(final CartSelect.Product product) {

        ApiClient apiClient = ApiClient.instance();

        apiClient.getProduct(product.product_id, new ApiCallback<List<Product>>() {
            @Override
            public void Success(List<Product> model, Response response) {
                setProduct(model.get(0));

                product.isProduct = true;
                product.product_unit = model.get(0).getUnit();

                refreshCart();

            }

            @Override
            public void Failure(ApiError apiError) {
                if (apiError.doAgain) {
                    loadProduct(product);
                } else {
                    LogHelper.showTest(CartRepository.context, apiError.message);
                }
            }
        });


    }

    /**
     * Requests shipping quotes for the logged-in user's address id, or "0" with no login; an empty
     * cart makes no request at all.
     */
    private synchronized void loadShipping() {
        if (getCartProductSize() <= 0) {
            return;
        }

        String address_id = "0";

        Login login = ConfigHelper.getLogin(context);
        if (login != null) {
            address_id = login.address_id;
            LogHelper.writeLogDebug("CartRepository", "address_id:" + login.address_id);
        }

        ShippingAddress shippingAddress = new ShippingAddress();
        shippingAddress.address_id = address_id;

        // Cleared before the request so getShipping() returns null and getDropOff() an empty list
        // until a reply arrives.
        instance.shipping = null;
        instance.dropOffs.clear();

        ApiClient apiClient = ApiClient.instance();
        apiClient.setShippingEx(shippingAddress, new ApiCallback<ShippingList>() {
            @Override
            public void Success(ShippingList response, Response r) {
                // Takes the first quote of each method in HashMap order, which is unspecified, and
                // keeps the first whose code contains "mvd_usr_pv.", then stops.
                Collection<ShippingList.Shipping> shippings = response.shipping_methods.values();

                for (ShippingList.Shipping item : shippings) {
                    HashMap<String, ShippingList.Quote> quotes = item.quote;
                    ShippingList.Quote quote = quotes.values().toArray(new ShippingList.Quote[0])[0];

                    LogHelper.writeLogDebug("CartRepository", item.sort_order + ":" + quote.code);

                    if (!quote.code.contains("mvd_usr_pv.")) {
                        continue;
                    }

                    instance.shipping = quote;

                    // The quote title is HTML holding a select element; only options marked
                    // selected are stored, e.g. <option value="3" selected="selected">Counter
                    // A</option> maps 3 to Counter A.
                    Document doc = Jsoup.parse(instance.shipping.title);
                    Elements dropOptions = doc.select("select > option");

                    for (Element ele : dropOptions) {
                        if (ele.attr("selected").equals("selected")) {
                            LogHelper.writeLogDebug("CartRepository", ele.text());
                            LogHelper.writeLogDebug("CartRepository", ele.attr("value"));

                            dropOffs.put(ele.attr("value"), ele.text());
                        }
                    }

                    break;
                }

                if(instance.shipping != null) {
                    LogHelper.writeLogDebug("CartRepository", "LAST->" + instance.shipping.code);
                }
            }

            @Override
            public void Failure(ApiError apiError) {
                // Leaves a quote holding the error message, so getShipping() returns that rather
                // than null.
                ShippingList shippingList= new ShippingList();
                shipping= shippingList.newQuote();
                shipping.error= apiError.message;
                refreshShipping();

            }

            @Override
            public void Finish(boolean isSuccess) {
                refreshShipping();
            }
        });
    }

    public ShippingList.Quote getShipping() {
        return shipping;
    }

    /**
     * Returns the last total with a matching code and a non-null title, or null when none matches.
     */
    public CartSelect.Total getTotal(String code) {
        CartSelect.Total temp = null;
        for (CartSelect.Total t : cartSelect.totals) {
            if (t.title != null && t.code.equals(code)) {
                temp = t;
            }
        }

        return temp;
    }

    /**
     * Has no body; totals change only when refresh() replaces the cart.
     */
    public void setTotal(String code, CartSelect.Total total) {
    }

    public List<CartSelect.Total> getTotals() {
        return cartSelect.totals;
    }

    /**
     * Returns the stored option values in Hashtable order, which is unspecified; the option texts
     * are not included.
     */
    public ArrayList<String> getDropOff() {
        ArrayList<String> result = null;
        if (dropOffs != null) {
            result = new ArrayList<>();

            Enumeration<String> e = dropOffs.keys();
            while (e.hasMoreElements()) {
                result.add(e.nextElement().toString());
            }

        }

        return result;
    }

    public String getDropOffFeeString() {
        return dropOffFeeString;
    }

    /**
     * Keeps the first record per id; a null product or id makes the Hashtable throw, which is
     * swallowed, so nothing is stored.
     */
    public void setProduct(Product product) {
        try {
            if (!products.containsKey(product.id)) {
                products.put(product.id, product);
            }
        } catch (Exception ignored) {
        }
    }

    public Product getProduct(String id) {
        return products.containsKey(id) ? products.get(id) : null;
    }

    /**
     * Labels the cart by its first item: one item gives its name, three items give the format
     * string filled with the first name and "2", and an empty cart gives the fixed default.
     */
    public String getProductNames() {
        String result = "SAMPLESHOP";
        if (cartSelect != null && cartSelect.products != null && cartSelect.products.size() > 0) {
            result = cartSelect.products.get(0).name;
            if (cartSelect.products.size() > 1) {
                result = String.format(context.getString(R.string.cart_repository_product_name_format), result, String.valueOf(cartSelect.products.size() - 1));
            }
        }

        return result;
    }

    public int getCartProductSize() {
        return cartSelect != null && cartSelect.products != null ? cartSelect.products.size() : 0;
    }

    public List<CartSelect.Product> getCartProducts() {
        return cartSelect != null && cartSelect.products != null ? cartSelect.products : null;
    }

    public CartSelect.Product getCartProduct(String product_id) {
        if(cartSelect != null && cartSelect.products != null) {
            for(CartSelect.Product product : cartSelect.products) {
                if(product.product_id.equals(product_id)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Removes the item from both the cart and the product cache but sends no request and does not
     * notify listeners.
     */
    public void removeCartProduct(CartSelect.Product product) {
        products.remove(product.product_id);
        cartSelect.products.remove(product);

        LogHelper.writeLogDebug("CartRepository", "dicProduct Size:"+products.size());
        LogHelper.writeLogDebug("CartRepository", "carts.products Size:"+cartSelect.products.size());
    }

    /**
     * Adds the shipping cost to the "total" entry; both getTotal and getShipping must return
     * non-null here.
     */
    public double getTotalAmount() {
        CartSelect.Total total = getTotal("total");
        ShippingList.Quote shipping = getShipping();
        return total.value + shipping.cost;
    }

    public String getTotalAmountSymbol() {
        CartSelect.Total total = getTotal("total");
        ShippingList.Quote shipping = getShipping();
        return getAmountSymbol(total.value + shipping.cost);
    }

    /**
     * Uses "sub_total" plus shipping with no currency symbols or grouping: with decimalplace "2"
     * and a sum of 1234.5 the pattern ###.00 gives 1234.50.
     */
    public String getTotalAmountNotSymbol() {
        CartSelect.Total total = getTotal("sub_total");
        ShippingList.Quote shipping = getShipping();

        String decimalFormat = "";

        //clould be like cents, other country will only get big unit
        int place = Integer.parseInt(cartSelect.decimalplace);

        for (int i = 0; i < place; i++) {
            decimalFormat = decimalFormat + "0";
        }

        if (!StringUtils.IsNullOrWhiteSpace(decimalFormat)) {
            decimalFormat = "." + decimalFormat;
        }

        DecimalFormat formatter = new DecimalFormat("###" + decimalFormat);

        return formatter.format(total.value + shipping.cost);
    }

    /**
     * Builds a pattern from decimalplace, e.g. "2" gives #,###.00 so 1234.5 becomes 1,234.50, then
     * wraps it in the cart's left and right symbols; decimalplace must parse as an integer.
     */
    public String getAmountSymbol(double value) {
        String decimalFormat = "";

        int place = Integer.parseInt(cartSelect.decimalplace);
        for (int i = 0; i < place; i++) {
            decimalFormat = decimalFormat + "0";
        }

        if (!StringUtils.IsNullOrWhiteSpace(decimalFormat)) {
            decimalFormat = "." + decimalFormat;
        }

        LogHelper.writeLogDebug("CartRepository", decimalFormat);

        DecimalFormat formatter = new DecimalFormat("#,###" + decimalFormat);
        String amt = formatter.format(value);

        return cartSelect.symbolleft + amt + cartSelect.symbolright;
    }

}
