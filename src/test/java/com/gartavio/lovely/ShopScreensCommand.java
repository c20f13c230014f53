/*
 * Renders the shop and account screens to PNG files under Robolectric, each from an Intent shaped
 * like the one its caller sends. Every test first gets the state the splash leaves (the @Before
 * runs splash() after the replacement servers start). It then builds the server-side state its
 * screen needs through a chain of helpers: signIn, signInWithAddress, checkout, confirm and
 * placedOrder each call the one before. Last it hands an Intent to show(), which builds, settles
 * and shoots the activity. The helpers share the replacements field and the app's static
 * singletons (ConfigHelper, CartRepository, ProductCache), and the singletons keep their values
 * from one test to the next.
 */
package com.gartavio.lovely;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gartavio.core.AccountEditActivity;
import com.gartavio.core.AccountOrderActivity;
import com.gartavio.core.AccountOrderDetailActivity;
import com.gartavio.core.AddressDetailActivity;
import com.gartavio.core.AddressInfoActivity;
import com.gartavio.core.BraintreeCardActivity;
import com.gartavio.core.BraintreeCardInfoActivity;
import com.gartavio.core.BrandProfileActivity;
import com.gartavio.core.ContactUsActivity;
import com.gartavio.core.EntryActivity;
import com.gartavio.core.FacebookActivity;
import com.gartavio.core.GalleryActivity;
import com.gartavio.core.HashTagActivity;
import com.gartavio.core.ImagesActivity;
import com.gartavio.core.IntroActivity;
import com.gartavio.core.LoginActivity;
import com.gartavio.core.LoginNewActivity;
import com.gartavio.core.MainType1Activity;
import com.gartavio.core.PaymentActivity;
import com.gartavio.core.PostCodeActivity;
import com.gartavio.core.ProductDetailActivity;
import com.gartavio.core.ProductDetailListActivity;
import com.gartavio.core.ProductReturnActivity;
import com.gartavio.core.ProfileActivity;
import com.gartavio.core.ReviewActivity;
import com.gartavio.core.SearchResultActivity;
import com.gartavio.core.SignUpActivity;
import com.gartavio.core.SignUpNewActivity;
import com.gartavio.core.TagCloudActivity;
import com.gartavio.core.TermsActivity;
import com.gartavio.core.VendorSearchActivity;
import com.gartavio.core.WebViewActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Confirm;
import com.gartavio.core.models.Country;
import com.gartavio.core.models.MainConfig;
import com.gartavio.core.models.Order;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Token;
import com.gartavio.core.models.addressModel.Address;
import com.gartavio.core.models.cartModel.CartChange;
import com.gartavio.core.models.orderModel.OrderDetail;
import com.gartavio.core.models.shippingModel.ShippingList;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.payments.PaymentActivity_Inicis;
import com.gartavio.core.payments.PaymentActivity_Web;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.CountryStore;
import com.gartavio.core.repository.MainConfigStore;
import com.gartavio.core.repository.ProductCache;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens each shop and account screen from an Intent like its caller's, on the replacement, and writes
 * target/screens/shop-<Name>.png. Not part of the default test set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopScreensCommand {
    /**
     * The Robolectric application, used as the Context for every Intent, helper and store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with the app's own Gson builder, so the products and logins put into extras are
     * serialized the way the activities parse them.
     */
    private final Gson gson = StringUtils.CreateGsonBuilder();
    private Replacements replacements;

    @Before
    public void startServers() throws Exception {
        // frames only as the clock moves, so an endless view animation can't keep the looper busy
        ShadowChoreographer.setPaused(true);
        // Started before splash(), because splash sends its token, main-config and country
        // requests and then blocks until each one is answered.
        replacements = Replacements.start(app);
        splash();
    }

    @After
    public void stopServers() {
        // Stops the servers after every test, so each test's @Before starts a fresh set.
        replacements.stop();
    }

    /** Builds, settles and shoots the screen; prints what it started next. */
    private Activity show(Class<? extends Activity> cls, Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume, so the screen is laid out
        // before it is settled and shot; the activity is returned so a test can click in it and
        // shoot again.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The file is named after the simple class name: ProductDetailActivity becomes
        // target/screens/shop-ProductDetailActivity.png.
        shoot(activity, cls.getSimpleName());
        return activity;
    }

    private void shoot(Activity activity, String name) throws Exception {
        // settle() returns the Intent the activity started while settling, or null; here it is
        // used only in the printed line.
        Intent next = Screens.settle(activity);
        File dir = new File("target/screens");
        // Creates the directory if it is missing; a directory that already exists is left as it
        // is.
        dir.mkdirs();
        File png = new File(dir, "shop-" + name + ".png");
        Screens.shoot(activity, png);
        // A screen that finished itself and went on to another prints as, for example, "shop: X
        // (finished) -> com...Y target/screens/shop-X.png".
        System.out.println("shop: " + name + (activity.isFinishing() ? " (finished)" : "")
                + (next != null ? " -> " + next.getComponent().getClassName() : "") + " " + png.getPath());
    }

    private Intent to(Class<? extends Activity> cls) {
        // An explicit Intent with no extras; each test adds the extras its screen's caller would
        // send.
        return new Intent(app, cls);
    }

    /** What the splash leaves behind for any screen: settings, image loader, API client, token, main config, countries. */
    @SuppressWarnings("unchecked")
    private void splash() {
        // The configuration and shop address are set up before the callback context, image loader
        // and API client; every later ApiClient call depends on the init done here.
        ConfigHelper.setVersion(app);
        ConfigHelper.loadShopAddress(app);
        ApiCallback.setContext(app);
        ImageLoader.init(app);
        ApiClient.init(app);
        // A one-element array lets the anonymous callback hand its result out of the inner class:
        // it holds either a Token or a RetrofitError.
        final Object[] answer = new Object[1];
        // The token request takes a Retrofit Callback rather than an ApiCallback, so it cannot go
        // through call() and waits on its own slot instead.
        ApiClient.instance().getToken(new Token(), new Callback<Token>() {
            @Override public void success(Token token, Response response) { answer[0] = token; }
            @Override public void failure(RetrofitError error) { answer[0] = error; }
        });
        // If the request failed, the slot holds a RetrofitError, and this cast throws
        // ClassCastException, which ends the test.
        ConfigHelper.setToken((Token) Replacements.await(answer));
        // The main config and the countries go into the static stores the screens read; an app
        // error surfaces as an AssertionError from call().
        MainConfigStore.setMainConfig((MainConfig) call(new Request<MainConfig>() {
            public void send(ApiCallback<MainConfig> callback) { ApiClient.instance().main(callback); }
        }));
        CountryStore.setCountries((List<Country>) call(new Request<List<Country>>() {
            public void send(ApiCallback<List<Country>> callback) { ApiClient.instance().getCountries(callback); }
        }));
    }

    /**
     * Wraps a single ApiClient method so that call() can pass in its own callback and wait for it.
     */
    private interface Request<T> {
        void send(ApiCallback<T> callback);
    }

    /** Runs one ApiClient call and waits: its data ("ok" for none), or an AssertionError with the app's error. */
    private static <T> Object call(Request<T> request) {
        // The slot is filled by whichever callback method runs, and Replacements.await reads it.
        final Object[] answer = new Object[1];
        request.send(new ApiCallback<T>() {
            // A success with null data, as the Void requests give, is stored as "ok", so a success
            // never leaves the slot null.
            @Override public void Success(T data, Response response) { answer[0] = data == null ? "ok" : data; }
            // The overload that carries vendors forwards to the plain Success and drops the vendor
            // list.
            @Override public void Success(T data, List<VendorData> vendor, Response response) { Success(data, response); }
            @Override public void Failure(ApiError error) { answer[0] = error; }
        });
        Object result = Replacements.await(answer);
        // An ApiError becomes an AssertionError carrying the app's message, so a test fails at the
        // step whose request failed.
        if (result instanceof ApiCallback.ApiError) throw new AssertionError(((ApiCallback.ApiError) result).message);
        // Returns an untyped Object; each caller casts it to the T it requested.
        return result;
    }

    /** Signs in with a default address saved, as AddressDetailActivity saves it. */
    private Login signInWithAddress() {
        // Signs in first, so the address is added for that customer's session.
        signIn();
        final Address address = new Address();
        address.firstname = "Demo";
        address.lastname = "User";
        address.address_1 = "152 Teheran-ro, Gangnam-gu";
        address.city = "Seoul";
        address.postcode = "06236";
        address.country_id = "113";
        address.zone_id = "1785";
        // Marked as the default address, the one checkout and confirm rely on.
        address.isDefault = "true";
        call(new Request<Void>() {
            public void send(ApiCallback<Void> callback) { ApiClient.instance().addAddress(address, callback); }
        });
        // Signs in a second time so the returned Login is read after the address exists; confirm()
        // takes address_id from this Login.
        return signIn();
    }

    /** A default address and a product in the cart, as a shopper has them at checkout; cart and shipping loaded. */
    private Login checkout() throws InterruptedException {
        Login login = signInWithAddress();
        final CartChange line = new CartChange();
        // Puts the product at index 1 in the cart, so the shop store must hold at least two
        // products.
        line.product_id = product(1).id;
        line.quantity = "1";
        call(new Request<String>() {
            public void send(ApiCallback<String> callback) { ApiClient.instance().setCart(line, callback); }
        });
        // The context is set before getInstance() is used below.
        CartRepository.setContext(app);
        // the repository outlives a test: wait for a new quote
        ShippingList.Quote before = CartRepository.getInstance().getShipping();
        CartRepository.getInstance().refresh();
        // Waits at most 10 seconds; on timeout it returns anyway, and the caller then sees the old
        // quote or null.
        long end = System.currentTimeMillis() + 10_000;
        while ((CartRepository.getInstance().getShipping() == null || CartRepository.getInstance().getShipping() == before)
                && System.currentTimeMillis() < end) {
            // Runs whatever has been posted to the main looper; the sleep gives other threads time
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return login;
    }

    /** The order PaymentActivity confirms for this payment method. */
    private Order confirm(String method) throws InterruptedException {
        Login login = checkout();
        final Confirm confirm = new Confirm();
        confirm.address_id = login.address_id;
        // Needs the shipping quote that checkout() waited for; if that wait timed out and left
        // null, this line throws NullPointerException.
        confirm.shipping_method = CartRepository.getInstance().getShipping().code;
        confirm.payment_method = method;
        confirm.p_code = login.p_code;
        confirm.telephone = login.telephone;
        confirm.comment = "";
        confirm.drop_off = CartRepository.getInstance().getDropOff();
        // Only "pp_standard" sets confirm to "web"; paymentWeb() then passes the returned order's
        // pay field on to PaymentActivity_Web.
        if (method.equals("pp_standard")) confirm.confirm = "web";
        return (Order) call(new Request<Order>() {
            public void send(ApiCallback<Order> callback) { ApiClient.instance().getConfirm(confirm, callback); }
        });
    }

    /** A cash-on-delivery order placed as PaymentActivity places it, so the order list holds it. */
    private Order placedOrder() throws InterruptedException {
        // A cash-on-delivery confirm, followed by setConfirm, which places the order.
        final Order order = confirm("cod");
        final Order place = new Order();
        place.order_id = order.order_id;
        // Sends only the order id and an empty status id, the fields set for this placement.
        place.payment_method_order_status_id = "";
        call(new Request<Void>() {
            public void send(ApiCallback<Void> callback) { ApiClient.instance().setConfirm(place, callback); }
        });
        // Returns the confirmed order rather than the placement request, so callers get its
        // order_id.
        return order;
    }

    private Login signIn() {
        // Returns the Login for the signed-in customer.
        return replacements.signIn(app);
    }

    private Product product(int index) {
        // Parses the store's product at this index with the app's Gson; an index past the end of
        // the list throws IndexOutOfBoundsException.
        return gson.fromJson(replacements.shop.store().products().get(index), Product.class);
    }

    private List<Product> products() {
        List<Product> list = new ArrayList<>();
        // Parses every product in the store's order, which is the list ProductDetailListActivity
        // receives.
        for (JsonObject p : replacements.shop.store().products()) list.add(gson.fromJson(p, Product.class));
        return list;
    }

    @Test
    public void entry() throws Exception {
        // No sign-in here: this screen gets only the state splash() leaves.
        show(EntryActivity.class, to(EntryActivity.class));
    }

    @Test
    public void intro() throws Exception {
        show(IntroActivity.class, to(IntroActivity.class));
    }

    @Test
    public void login() throws Exception {
        show(LoginActivity.class, to(LoginActivity.class));
    }

    @Test
    public void loginNew() throws Exception {
        show(LoginNewActivity.class, to(LoginNewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Test
    public void signUp() throws Exception {
        show(SignUpActivity.class, to(SignUpActivity.class));
    }

    @Test
    public void signUpNew() throws Exception {
        show(SignUpNewActivity.class, to(SignUpNewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Test
    public void facebook() throws Exception {
        show(FacebookActivity.class, to(FacebookActivity.class));
    }

    @Test
    public void webView() throws Exception {
        // MenuFragment's FAQ link
        Intent intent = to(WebViewActivity.class);
        intent.putExtra("webview_title", app.getString(R.string.fragment_account_faq));
        // The FAQ address is built on the shop address that splash() loaded.
        intent.putExtra("webview_url", ConfigHelper.getShopAddress() + "/index.php?route=baubox/information&information_id=11");
        show(WebViewActivity.class, intent);
    }

    @Test
    public void terms() throws Exception {
        show(TermsActivity.class, to(TermsActivity.class));
    }

    @Test
    public void accountEdit() throws Exception {
        signIn();
        show(AccountEditActivity.class, to(AccountEditActivity.class));
    }

    @Test
    public void accountOrder() throws Exception {
        // Places an order so the order list has a row to show.
        placedOrder();
        show(AccountOrderActivity.class, to(AccountOrderActivity.class));
    }

    @Test
    public void accountOrderDetail() throws Exception {
        Order order = placedOrder();
        // The detail screen is given only the id of the order that was just placed.
        show(AccountOrderDetailActivity.class, to(AccountOrderDetailActivity.class).putExtra("order_id", order.order_id));
    }

    @Test
    public void addressDetail() throws Exception {
        // AddressAdapter's new-address row
        signIn();
        // The "new" edit type opens the screen with an empty address form.
        show(AddressDetailActivity.class, to(AddressDetailActivity.class).putExtra("address_edit_type", "new"));
    }

    @Test
    public void addressInfo() throws Exception {
        signInWithAddress();
        show(AddressInfoActivity.class, to(AddressInfoActivity.class));
    }

    @Test
    public void postCode() throws Exception {
        signIn();
        // The postcode extra is passed as an empty string.
        show(PostCodeActivity.class, to(PostCodeActivity.class).putExtra(PostCodeActivity.DAUM_POSTCODE, ""));
    }

    @Test
    public void payment() throws Exception {
        // checkout() leaves a default address, one cart line and a shipping quote loaded in
        // CartRepository for the screen to read.
        checkout();
        show(PaymentActivity.class, to(PaymentActivity.class));
    }

    @Test
    public void paymentInicis() throws Exception {
        // The amount and product names below are read from the CartRepository state that this
        // confirm's checkout() filled.
        Order order = confirm("inspay");
        Login login = ConfigHelper.getLogin(app);
        Intent intent = to(PaymentActivity_Inicis.class);
        intent.putExtra("BAUMONTH", "1");
        intent.putExtra("LGD_AMOUNT", CartRepository.getInstance().getTotalAmountNotSymbol());
        // First and last name are joined with no space between them.
        intent.putExtra("LGD_BUYER", login.firstname + login.lastname);
        intent.putExtra("LGD_PRODUCTINFO", CartRepository.getInstance().getProductNames());
        intent.putExtra("PAYMENTTYPE", "inspay");
        intent.putExtra("USER_ID", login.customer_id);
        intent.putExtra("MOBILE", login.telephone);
        intent.putExtra("ORDER_ID", order.order_id);
        show(PaymentActivity_Inicis.class, intent);
    }

    @Test
    public void paymentWeb() throws Exception {
        Order order = confirm("pp_standard");
        show(PaymentActivity_Web.class, to(PaymentActivity_Web.class).putExtra("CODE_WEB", order.pay));
    }

    @Test
    public void braintreeCard() throws Exception {
        signIn();
        show(BraintreeCardActivity.class, to(BraintreeCardActivity.class).putExtra("braintree_token", "client-token"));
    }

    @Test
    public void braintreeCardInfo() throws Exception {
        signIn();
        show(BraintreeCardInfoActivity.class, to(BraintreeCardInfoActivity.class));
    }

    @Test
    public void productDetail() throws Exception {
        signIn();
        Intent intent = to(ProductDetailActivity.class);
        // The product travels as JSON, and the cart flag is false.
        intent.putExtra(ProductDetailActivity.PRODUCT_TAG, gson.toJson(product(0), Product.class));
        intent.putExtra(ProductDetailActivity.CART_TAG, false);
        Activity page = show(ProductDetailActivity.class, intent);
        // the product panel with follow, wish and cart
        page.findViewById(R.id.ivShowDetail).performClick();
        shoot(page, "ProductDetailActivity-Details");
    }

    @Test
    public void productDetailList() throws Exception {
        // MainType2Activity's hot feed hand-over through ProductCache
        signIn();
        // Stores the list under a fresh key; the Intent carries only the key, page and index.
        int key = ProductCache.getInstance().newKey();
        ProductCache.getInstance().setProduct(key, products());
        Intent intent = to(ProductDetailListActivity.class);
        intent.putExtra("page", 0);
        intent.putExtra("index", 0);
        intent.putExtra("name", "MainType2Activity");
        intent.putExtra("product_key", key);
        show(ProductDetailListActivity.class, intent);
    }

    @Test
    public void productReturn() throws Exception {
        // a line of the order AccountOrderDetailActivity shows
        final Order order = placedOrder();
        // Fetches the order detail to get its date and first product line; the cart line added in
        // checkout() ensures at least one product line exists.
        OrderDetail detail = (OrderDetail) call(new Request<OrderDetail>() {
            public void send(ApiCallback<OrderDetail> callback) { ApiClient.instance().getAccountOrderDetail(order.order_id, callback); }
        });
        Intent intent = to(ProductReturnActivity.class);
        intent.putExtra("order_id", order.order_id);
        intent.putExtra("order_date_added", detail.date_added);
        intent.putExtra("product_data", gson.toJson(detail.products.get(0)));
        show(ProductReturnActivity.class, intent);
    }

    @Test
    public void review() throws Exception {
        signIn();
        show(ReviewActivity.class, to(ReviewActivity.class).putExtra("product_id", product(0).id));
    }

    @Test
    public void images() throws Exception {
        // the shop detail's product photos
        Product p = product(0);
        ArrayList<String> photos = new ArrayList<>();
        // The store's image paths are prefixed with the shop address to make the photo URLs.
        for (String image : p.images) photos.add(ConfigHelper.getShopAddress() + image);
        Intent intent = to(ImagesActivity.class);
        intent.putExtra("Index", 0);
        // Both "Index" and "INDEX" are set to 0.
        intent.putExtra("INDEX", 0);
        intent.putExtra("Photo", photos);
        show(ImagesActivity.class, intent);
    }

    @Test
    public void gallery() throws Exception {
        signIn();
        show(GalleryActivity.class, to(GalleryActivity.class).putExtra("MODE", 0));
    }

    @Test
    public void searchResult() throws Exception {
        // a tag tapped in a video's description
        signIn();
        Intent intent = to(SearchResultActivity.class);
        // Opens the result screen on tab 2 with the search string "dress".
        intent.putExtra("EXTRA_SEARCH_RESULT_TAB_INDEX", 2);
        intent.putExtra("EXTRA_SEARCH_RESULT_TAB_SEARCH_STRING", "dress");
        show(SearchResultActivity.class, intent);
    }

    @Test
    public void hashTag() throws Exception {
        signIn();
        show(HashTagActivity.class, to(HashTagActivity.class));
    }

    @Test
    public void tagCloud() throws Exception {
        signIn();
        show(TagCloudActivity.class, to(TagCloudActivity.class));
    }

    @Test
    public void vendorSearch() throws Exception {
        signIn();
        show(VendorSearchActivity.class, to(VendorSearchActivity.class));
    }

    @Test
    public void profile() throws Exception {
        // CustomerInfoDialog's hand-over of another customer
        signIn();
        Product p = product(0);
        Login customer = new Login();
        // The other customer is built from product 0's vendor fields and sent as JSON.
        customer.customer_id = p.vendor.customer_id;
        customer.firstname = p.vendor.firstname;
        customer.lastname = p.vendor.lastname;
        customer.image = p.vendor.vendor_image;
        show(ProfileActivity.class, to(ProfileActivity.class).putExtra("customer", gson.toJson(customer)));
    }

    @Test
    public void brandProfile() throws Exception {
        signIn();
        // Product 0's vendor object is passed as JSON.
        show(BrandProfileActivity.class, to(BrandProfileActivity.class).putExtra("code_vendor", gson.toJson(product(0).vendor)));
    }

    @Test
    public void shopMenu() throws Exception {
        // the shop screen with a cart line and a wish, then the drawer's links as a shopper taps them
        checkout();
        // Adds product 0 to the wish list, so the wish-list link has an entry to show.
        call(new Request<Void>() {
            public void send(ApiCallback<Void> callback) { ApiClient.instance().setWishList(product(0).id, "", callback); }
        });
        // The shop screen starts with the cart line from checkout() and the wish just added.
        MainType1Activity shop = Screens.startShop(app).get();
        shoot(shop, "MainType1Activity");
        int[] links = {R.id.btnShowCart, R.id.btnMyList, R.id.btnMyBrands, R.id.btnCancel, R.id.btnInvite, R.id.btnFeedback};
        String[] names = {"Cart", "MyList", "MyBrands", "CancelReturn", "Invite", "Feedback"};
        // Links and names are paired by index, so the two arrays must be the same length; each
        // click acts on the screen the previous click left, without resetting it.
        for (int i = 0; i < links.length; i++) {
            shop.findViewById(links[i]).performClick();
            shoot(shop, "MainType1Activity-" + names[i]);
        }
    }

    @Test
    public void contactUs() throws Exception {
        signIn();
        show(ContactUsActivity.class, to(ContactUsActivity.class));
    }

    /** The shop main screen from a stored login, then its drawer on Me and on Browse. */
    @Test
    public void mainAndDrawer() throws Exception {
        MainType1Activity shop = Screens.startShop(app).get();
        shoot(shop, "MainType1Activity");
        // each home tab: Feed, Brand, Top deals, New arrivals, On sale
        android.support.v4.view.ViewPager tabs = shop.findViewById(R.id.pager);
        // Starts at 1, because tab 0 is already in the first shot.
        for (int i = 1; i < tabs.getAdapter().getCount(); i++) {
            // Switches without smooth scrolling, so no page animation has to run.
            tabs.setCurrentItem(i, false);
            android.support.v7.widget.RecyclerView list = Screens.tab(shop, i).getView().findViewById(R.id.rvProducts);
            // Waits until the tab's list is visible and has more than one row before shooting.
            Screens.until(() -> list.isShown() && list.getChildCount() > 1);
            shoot(shop, "MainType1Activity-tab" + i);
        }
        ((android.support.v4.widget.DrawerLayout) shop.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        shoot(shop, "Drawer-Me");
        shop.findViewById(R.id.btnBrowse).performClick();
        shoot(shop, "Drawer-Browse");
        // Browse > Fashion > Dresses: the category's products
        com.gartavio.core.fragment.MenuFragment menu = Screens.menu(shop);
        // Clicks group 0, child 0 of the menu list, with id 0.
        menu.onChildClick(menu.getView().findViewById(R.id.listView), null, 0, 0, 0);
        shoot(shop, "Category-Dresses");
    }
}
