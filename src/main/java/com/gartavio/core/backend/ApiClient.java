/*
 * Gives the app one shared entry point for its REST calls. A lazily created singleton builds two
 * Retrofit adapters over OkHttp: one for the shop API, and one for the chat API that is built only
 * when a chat server address is configured. It implements both service interfaces by forwarding
 * each call to the matching generated proxy. One request interceptor stamps merchant, token,
 * version, language and currency headers on requests from both adapters. Shop responses are read
 * fully into memory before conversion, and follow calls broadcast through the Context stored by
 * init, so init should run before those. clear shuts the shop client's executor and drops the
 * singleton, so the next instance() builds a fresh one.
 */
package com.gartavio.core.backend;

import android.content.Context;

import com.gartavio.core.backend.api.ApiService;
import com.gartavio.core.backend.api.ChatApi;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.upload.ImageFileBody;
import com.gartavio.core.broadcast.follow.FollowBroadcaster;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Banner;
import com.gartavio.core.models.BrandList;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.CollectLiveData;
import com.gartavio.core.models.Confirm;
import com.gartavio.core.models.Country;
import com.gartavio.core.models.CustomerFollow;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.DvrModel;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.Level;
import com.gartavio.core.models.LiveItem;
import com.gartavio.core.models.MCC;
import com.gartavio.core.models.MainConfig;
import com.gartavio.core.models.Manufacturer;
import com.gartavio.core.models.Order;
import com.gartavio.core.models.Origin;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.ProductInfo;
import com.gartavio.core.models.Report;
import com.gartavio.core.models.Review;
import com.gartavio.core.models.ReviewGroup;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.Token;
import com.gartavio.core.models.accountModel.AccountPhone;
import com.gartavio.core.models.accountModel.ChangePassword;
import com.gartavio.core.models.addressModel.Address;
import com.gartavio.core.models.addressModel.Info;
import com.gartavio.core.models.bauboxModel.FeedBack;
import com.gartavio.core.models.bauboxModel.UserProfile;
import com.gartavio.core.models.braintreeModel.Nonce;
import com.gartavio.core.models.cartModel.CartChange;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.cartModel.CartUpdate;
import com.gartavio.core.models.notifyModel.NotifyCount;
import com.gartavio.core.models.notifyModel.NotifyGroup;
import com.gartavio.core.models.orderModel.ExchangeHistory;
import com.gartavio.core.models.orderModel.OrderCancel;
import com.gartavio.core.models.orderModel.OrderDetail;
import com.gartavio.core.models.orderModel.OrderInfo;
import com.gartavio.core.models.paymentModel.PaypalAccountResponse;
import com.gartavio.core.models.returnModel.AddReturn;
import com.gartavio.core.models.returnModel.ReturnData;
import com.gartavio.core.models.rewardModel.BeanToCash;
import com.gartavio.core.models.rewardModel.Diamond;
import com.gartavio.core.models.rewardModel.SendDiamond;
import com.gartavio.core.models.searchModel.SearchProductWithCustomer;
import com.gartavio.core.models.shippingModel.ShippingAddress;
import com.gartavio.core.models.shippingModel.ShippingList;
import com.gartavio.core.models.socketioModel.ChatMessage;
import com.gartavio.core.models.storyModel.Story;
import com.gartavio.core.models.tagCloudModel.TagCloud;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.usersModel.Register;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.models.wishListModel.WishList;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.BufferedSource;
import okio.Okio;
import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Implements ApiService and ChatApi itself, so callers depend on this one type while some wrappers
 * add behaviour before reaching the generated proxies: the follow broadcasts, the num == 0
 * shortcut and the missing chat server case.
 */
public class ApiClient implements ApiService, ChatApi {

    /**
     * Set on the first instance() call and held until clear() sets it back to null.
     */
    private static ApiClient instance;

    /**
     * Set only through init() and read by the follow and unfollow wrappers when broadcasting. It
     * stays null, and isInit() stays false, until init runs. That includes the fresh instance
     * built after clear().
     */
    private Context context;

    //region 인스턴스

    /**
     * 초기화 되었는지 여부
     */
    public static boolean isInit() {
        // Calling this builds the singleton, and with it both HTTP clients, if none exists yet. So
        // even this check reads ConfigHelper endpoints. It is true only once init has stored a
        // non-null Context on the current instance.
        return instance().context != null;
    }

    /**
     * 초기화
     */
    public static void init(Context context) {
        // Stores the Context on whichever instance is current. A new instance made after clear()
        // starts with a null context, so init has to be called again.
        instance().context = context;
    }

    /**
     * 인스턴스
     */
    public static ApiClient instance() {
        // The constructor reads the shop and chat addresses from ConfigHelper here, so
        // configuration must be ready before the first call. Address changes made later take
        // effect only after clear() followed by instance().
        if (instance == null) instance = new ApiClient();
        return instance;
    }

    /**
     * 인스턴스 해제
     */
    public static void clear() {
        if (instance != null) {
            // Shuts the shop client's executor before dropping the reference. Because the field
            // becomes null, the next instance() runs the constructor again and picks up the
            // current endpoints.
            instance.cancelAll();
            instance = null;
        }
    }

    //endregion 인스턴스

    private HeaderInterceptor interceptor = new HeaderInterceptor();
    /**
     * Only the shop client is kept as a field, so cancelAll can reach its dispatcher. The chat
     * client's OkHttpClient is a local inside initChatClient and cannot be reached from here.
     */
    private OkHttpClient okHttpClient;
    /**
     * Retrofit-generated proxy for ApiService. The methods below forward to it with their
     * arguments unchanged, apart from the wrapped follow calls and the num == 0 shortcut.
     */
    private ApiService api;
    /**
     * Stays null when no chat server is configured, so getMessage checks it before each use.
     */
    private ChatApi chatApi;

    //region Constructor

    /**
     * private
     */
    private ApiClient() {
        // The shop client is built first and the chat client second. Neither depends on the other,
        // but both need ConfigHelper to be ready.
        initShopClient();
        initChatClient();
    }

    /**
     * 쇼핑몰 클라이언트 초기화
     */
    private void initShopClient() {
        // Each client gets its own CookieManager with the default in-memory store, accepting
        // cookies from any host. Session cookies set by the shop server are sent back on later
        // shop calls, are not shared with the chat client, and are lost when the singleton is
        // rebuilt.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        okHttpClient = new OkHttpClient();
        okHttpClient.setCookieHandler(cookieManager);
        // Connecting gives up after 20 seconds, and reads or writes after 25. A timeout reaches
        // the caller through Retrofit's failure path rather than as a thrown exception.
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(25, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(25, TimeUnit.SECONDS);

        // Each answer's body is held in memory, as the debug build's FULL logging holds it, so that
        // a callback can read it again after the converter has (ApiCallback.getBody).
        OkClient okClient = new OkClient(okHttpClient) {
            @Override
            public Response execute(Request request) throws IOException {
                // The real request goes out through the stock OkClient. Only the body is swapped
                // afterwards; URL, status, reason and headers are copied across unchanged.
                Response response = super.execute(request);
                TypedInput body = response.getBody();
                // Responses without a body are returned untouched, because there is nothing to
                // buffer.
                if (body == null) return response;
                // The whole stream is read into a byte array and closed by try-with-resources
                // before the converter runs, so a large answer is held in memory in full. The
                // TypedByteArray keeps the original MIME type, so the Gson converter still sees
                // the declared charset.
                try (BufferedSource source = Okio.buffer(Okio.source(body.in()))) {
                    return new Response(response.getUrl(), response.getStatus(), response.getReason(), response.getHeaders(), new TypedByteArray(body.mimeType(), source.readByteArray()));
                }
            }
        };

        // The shop base URL is read once, here. Every request uses it until the singleton is
        // rebuilt.
        String endpoint = ConfigHelper.getShopAPIAddress();
        // Gson settings come from StringUtils.CreateGsonBuilder, the same source the chat adapter
        // uses, so both adapters convert JSON by the same rules.
        RestAdapter.Builder restBuilder = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(StringUtils.CreateGsonBuilder()))
                .setClient(okClient)
                .setRequestInterceptor(interceptor);
        RestAdapter restAdapter = restBuilder.build();
        // The log level is applied to the built adapter and affects every call made through it.
        applyLogLevel(restAdapter);

        // API 서비스 생성
        api = restAdapter.create(ApiService.class);
    }

    /**
     * 채팅 클라이언트 초기화
     */
    private void initChatClient() {
        // Chat용 서버
        String endpoint_Chat = ConfigHelper.getCHATServer();

        // A null, empty or whitespace-only chat address skips the whole chat setup and leaves
        // chatApi null. No adapter is pointed at an unusable endpoint.
        if (StringUtils.IsNullOrWhiteSpace(endpoint_Chat)) {
            return;
        }

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // This local shadows the okHttpClient field, so the chat client is a separate instance.
        // cancelAll never shuts its executor.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setCookieHandler(cookieManager);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(25, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(25, TimeUnit.SECONDS);

        // A plain OkClient without the body buffering used for the shop, so chat callbacks do not
        // receive a pre-read byte array.
        OkClient okClient = new OkClient(okHttpClient);

        RestAdapter.Builder restBuilder = new RestAdapter.Builder()
                .setEndpoint(endpoint_Chat)
                .setConverter(new GsonConverter(StringUtils.CreateGsonBuilder()))
                .setClient(okClient)
                .setRequestInterceptor(interceptor);
        RestAdapter restAdapter = restBuilder.build();
        applyLogLevel(restAdapter);

        chatApi = restAdapter.create(ChatApi.class);
    }

    private void applyLogLevel(RestAdapter restAdapter) {
        // FULL logs request and response lines, headers and bodies for every call. NONE logs
        // nothing, so release builds keep no traffic in the log.
        if (LogHelper.DEBUG())
            restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);
        else
            restAdapter.setLogLevel(RestAdapter.LogLevel.NONE);
    }

    //endregion Constructor

    //region 헤더 지정 클래스

    /**
     * 헤더 지정 클래스
     */
    public class HeaderInterceptor implements RequestInterceptor {
        /**
         * Runs as each request is built, so every value is fetched fresh from ConfigHelper. For
         * example, a token stored after login is sent on the very next call without rebuilding
         * either client.
         */
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("X-Oc-Merchant-Id", ConfigHelper.getShopAPIKey());
            // The token is sent exactly as ConfigHelper returns it. No scheme prefix is added
            // here, so the stored value must already be the complete header value.
            request.addHeader("Authorization", ConfigHelper.getToken());
            // The version from ConfigHelper is appended after the fixed "Android, App Ver: "
            // prefix.
            request.addHeader("User-Agent", "Android, App Ver: " + ConfigHelper.getVersion());
            // Uses the device's default locale at the moment of the request, for example "ko" on a
            // Korean-language device or "en" on an English one.
            request.addHeader("X-Oc-Merchant-Language", Locale.getDefault().getLanguage());
            // The currency header is fixed and does not follow the locale used for the language
            // header.
            request.addHeader("X-Oc-Merchant-Currency", "WON");
        }
    }

    //endregion 헤더 지정 클래스

    /**
     * 전체 요청 취소
     */
    public void cancelAll() {
        // ExecutorService.shutdown stops the shop dispatcher's executor from accepting new work.
        // It does not interrupt calls already submitted; those run to completion. The chat client
        // is not touched.
        okHttpClient.getDispatcher().getExecutorService().shutdown();
    }

    //region open_cart Token

    @Override
    public void getToken(@Body Token args, Callback<Token> callback) {
        // Takes a plain retrofit Callback, unlike the other shop calls, which take ApiCallback.
        // Its result therefore arrives through Retrofit's success/failure pair with no Finish
        // step.
        api.getToken(args, callback);
    }

    //endregion open_cart Token

    //region Version - 버전

    @Override
    public void getVersion(ApiCallback<Integer> callback) {
        api.getVersion(callback);
    }

    //endregion Version - 버전

    //region 통합 검색 - Filters

    @Override
    public void getProductFilters(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<HashTag>> callback) {
        // Retrofit reads the @Path and @Body annotations from ApiService when it builds the proxy,
        // not from these overriding methods. The argument order passed on must therefore match
        // ApiService's declaration, here limit before page.
        api.getProductFilters(limit, page, callback);
    }

    @Override
    public void getProductFilterSearch(@Path("text") String text, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<HashTag>> callback) {
        // The search text fills a path segment, so it is inserted into the URL rather than sent as
        // a body.
        api.getProductFilterSearch(text, limit, page, callback);
    }

    @Override
    public void addProductFilter(@Body HashTag args, ApiCallback<HashTag> callback) {
        // Answers with a HashTag, the same type that was sent.
        api.addProductFilter(args, callback);
    }

    //endregion 통합 검색 - Filters

    //region Application Main

    @Override
    public void main(ApiCallback<MainConfig> callback) {
        // Answers with a single MainConfig object rather than a list.
        api.main(callback);
    }

    @Override
    public void getPublicChannel(ApiCallback<List<Category>> callback) {
        api.getPublicChannel(callback);
    }

    @Override
    public void getMyChannel(ApiCallback<List<Category>> callback) {
        api.getMyChannel(callback);
    }

    @Override
    public void getMusicChannel(ApiCallback<List<Category>> callback) {
        api.getMusicChannel(callback);
    }

    @Override
    public void getFeedShop(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getFeedShop(limit, page, callback);
    }

    @Override
    public void getFeedHot(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getFeedHot(limit, page, callback);
    }

    @Override
    public void getFeedFollow(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getFeedFollow(limit, page, callback);
    }

    @Override
    public void getSearchTagList(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<HashTag>> callback) {
        api.getSearchTagList(limit, page, callback);
    }

    @Override
    public void getMusicInfo(@Path("id") String id, ApiCallback<Download> callback) {
        // Music and crew info come in pairs: one call for the single item by id, then Top and New
        // lists for that id with limit and page.
        api.getMusicInfo(id, callback);
    }

    @Override
    public void getMusicInfoTop(@Path("id") String id, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getMusicInfoTop(id, limit, page, callback);
    }

    @Override
    public void getMusicInfoNew(@Path("id") String id, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getMusicInfoNew(id, limit, page, callback);
    }

    @Override
    public void getCrewInfo(@Path("id") String id, ApiCallback<HashTag> callback) {
        api.getCrewInfo(id, callback);
    }

    @Override
    public void getCrewInfoTop(@Path("id") String id, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getCrewInfoTop(id, limit, page, callback);
    }

    @Override
    public void getCrewInfoNew(@Path("id") String id, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getCrewInfoNew(id, limit, page, callback);
    }

    @Override
    public void getBanner(ApiCallback<List<Banner>> callback) {
        api.getBanner(callback);
    }

    @Override
    public void getBannerPopup(ApiCallback<List<Banner>> callback) {
        api.getBannerPopup(callback);
    }

    @Override
    public void setBannerAgree(String id, ApiCallback<Void> callback) {
        // Unlike the other forwarding methods, this one has no parameter annotations. That makes
        // no difference here, because the proxy uses ApiService's own declaration.
        api.setBannerAgree(id, callback);
    }

    @Override
    public void getRecommendCustomer(Integer limit, Integer page, ApiCallback<List<VendorData>> callback) {
        // Answers with VendorData entries, the same type the customer search and follower lists
        // use.
        api.getRecommendCustomer(limit, page, callback);
    }

    //endregion Application Main

    //region Users

    @Override
    public void login(@Body Login args, ApiCallback<Login> callback) {
        // login and register both answer with the Login model, so a successful sign-up delivers
        // the same shape as a sign-in.
        api.login(args, callback);
    }

    @Override
    public void checkUser(ApiCallback<String> callback) {
        // Answers with a raw String rather than a model.
        api.checkUser(callback);
    }

    @Override
    public void checkEmail(@Path("email") String email, ApiCallback<Void> callback) {
        api.checkEmail(email, callback);
    }

    @Override
    public void register(@Body Register args, ApiCallback<Login> callback) {
        api.register(args, callback);
    }

    @Override
    public void registerEx(@Part("Register") com.gartavio.core.models.bauboxModel.Register args, @Part("UserProfile") UserProfile userProfile, @PartMap Map<String, ImageFileBody> images, ApiCallback<Void> callback) {
        // The mirrored annotations describe a multipart request. The Register and UserProfile
        // objects go as the parts named "Register" and "UserProfile", and each map entry becomes
        // one ImageFileBody part. The Register type here is the bauboxModel one, written out in
        // full to keep it apart from the imported usersModel Register used by register().
        api.registerEx(args, userProfile, images, callback);
    }

    @Override
    public void registerForVendor(@Part("Register") com.gartavio.core.models.bauboxModel.Register args, @Part("UserProfile") UserProfile userProfile, @PartMap Map<String, ImageFileBody> images, ApiCallback<Void> callback) {
        // Same multipart form as registerEx, sent to the vendor registration call.
        api.registerForVendor(args, userProfile, images, callback);
    }

    @Override
    public void logout(@Body String data, ApiCallback<Void> callback) {
        // The body is a raw String, not a model object.
        api.logout(data, callback);
    }

    //endregion Users

    //region Account

    @Override
    public void getAccount(ApiCallback<UserProfile> callback) {
        api.getAccount(callback);
    }

    @Override
    public void setAccount(@Part("UserProfile") UserProfile userProfile, @PartMap Map<String, ImageFileBody> images, ApiCallback<Void> callback) {
        // Multipart like registerEx, but without a Register part: only the profile and its images
        // are sent.
        api.setAccount(userProfile, images, callback);
    }

    @Override
    public void setAccountForVendor(@Part("UserProfile") UserProfile userProfile, @PartMap Map<String, ImageFileBody> images, ApiCallback<Void> callback) {
        api.setAccountForVendor(userProfile, images, callback);
    }

    @Override
    public void setAccountPhone(AccountPhone data, ApiCallback<Void> callback) {
        // The phone change has its own call with its own AccountPhone body, separate from the
        // multipart profile update.
        api.setAccountPhone(data, callback);
    }

    @Override
    public void setChangePassword(@Body ChangePassword args, ApiCallback<Void> callback) {
        api.setChangePassword(args, callback);
    }

    //endregion Account

    //region Account Address

    @Override
    public void getAddress(ApiCallback<Info> callback) {
        // Answers with an Info object, not a list of Address.
        api.getAddress(callback);
    }

    @Override
    public void addAddress(@Body Address data, ApiCallback<Void> callback) {
        api.addAddress(data, callback);
    }

    @Override
    public void updateAddress(@Path("id") String id, @Body Address data, ApiCallback<Void> callback) {
        // The address id goes in the URL path and the Address goes in the body. removeAddress
        // below needs only the id.
        api.updateAddress(id, data, callback);
    }

    @Override
    public void removeAddress(@Path("id") String id, ApiCallback<Void> callback) {
        api.removeAddress(id, callback);
    }

    //endregion Account Address

    //region Manufacturer

    @Override
    public void getManufacturers(ApiCallback<List<Manufacturer>> callback) {
        api.getManufacturers(callback);
    }

    @Override
    public void getManufacturersAndBrand(ApiCallback<List<Product>> callback) {
        api.getManufacturersAndBrand(callback);
    }

    //endregion Manufacturer

    //region Cart

    @Override
    public void getCart(ApiCallback<CartSelect> callback) {
        api.getCart(callback);
    }

    @Override
    public void deleteCart(@Body CartChange data, ApiCallback<String> callback) {
        // deleteCart and setCart both send a CartChange and answer with a raw String. updateCart
        // sends a CartUpdate instead.
        api.deleteCart(data, callback);
    }

    @Override
    public void allDeleteCart(ApiCallback<String> callback) {
        // Takes no body or id, unlike deleteCart.
        api.allDeleteCart(callback);
    }

    @Override
    public void setCart(@Body CartChange data, ApiCallback<String> callback) {
        api.setCart(data, callback);
    }

    @Override
    public void updateCart(@Body CartUpdate data, ApiCallback<String> callback) {
        api.updateCart(data, callback);
    }

    //endregion Cart

    //region Category

    @Override
    public void getCategories(@Path("level") Integer level, ApiCallback<List<Category>> callback) {
        // The category level is an Integer placed in the URL path.
        api.getCategories(level, callback);
    }

    //endregion Category

    //region Wish List

    @Override
    public void getWishList(ApiCallback<WishList> callback) {
        api.getWishList(callback);
    }

    @Override
    public void setWishList(@Path("id") String id, @Body String data, ApiCallback<Void> callback) {
        // Adding to the wish list sends the product id in the path plus a raw String body.
        // Removing sends only the id.
        api.setWishList(id, data, callback);
    }

    @Override
    public void removeWishList(@Path("id") String id, ApiCallback<Void> callback) {
        api.removeWishList(id, callback);
    }

    //endregion Wish List

    //region Product

    @Override
    public void getProducts(@Path("limit") Integer limit, @Path("page") Integer page, @Body Search data, ApiCallback<List<Product>> callback) {
        // Search criteria travel in the body while limit and page sit in the path, so one call
        // carries both paging and filters.
        api.getProducts(limit, page, data, callback);
    }

    @Override
    public void getProduct(@Path("id") String id, ApiCallback<List<Product>> callback) {
        // Looking up a single id still answers with a List of Product.
        api.getProduct(id, callback);
    }

    @Override
    public void readProduct(@Path("id") String id, @Body String data, ApiCallback<ProductInfo> callback) {
        // Answers with ProductInfo rather than Product. setProductLike, removeProductLike and the
        // review writes below answer with the same type.
        api.readProduct(id, data, callback);
    }

    @Override
    public void getProductTopLive(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getProductTopLive(limit, page, callback);
    }

    @Override
    public void getProductTopStory(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getProductTopStory(limit, page, callback);
    }

    @Override
    public void getProductSearch(@Path("search") String search, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> callback) {
        api.getProductSearch(search, limit, page, callback);
    }

    @Override
    public void getProductTopMusic(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Download>> callback) {
        api.getProductTopMusic(limit, page, callback);
    }

    @Override
    public void getProductCategoryMusic(@Path("id") String categoryId, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Download>> callback) {
        // The first argument is a category id, placed in the "id" path segment.
        api.getProductCategoryMusic(categoryId, limit, page, callback);
    }

    @Override
    public void getProductSearchMusic(@Path("text") String text, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Download>> callback) {
        api.getProductSearchMusic(text, limit, page, callback);
    }

    @Override
    public void addMusicLike(@Path("id") String id, @Body String data, ApiCallback<Void> callback) {
        // Liking music sends the id with a String body. deleteMusicLike sends only the id.
        api.addMusicLike(id, data, callback);
    }

    @Override
    public void deleteMusicLike(@Path("id") String id, ApiCallback<Void> callback) {
        api.deleteMusicLike(id, callback);
    }

    @Override
    public void getMusicLikes(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Download>> callback) {
        api.getMusicLikes(limit, page, callback);
    }

    @Override
    public void getCustomerSearch(@Path("search") String customerName, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<VendorData>> callback) {
        api.getCustomerSearch(customerName, limit, page, callback);
    }

    @Override
    public void getProductWithCustomerSearch(@Path("search") String search, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<SearchProductWithCustomer> callback) {
        // Answers with a single SearchProductWithCustomer object that combines product and
        // customer results for one search string.
        api.getProductWithCustomerSearch(search, limit, page, callback);
    }

    //endregion Product

    //region Product Like

    @Override
    public void getProductLike(ApiCallback<List<Product>> callback) {
        api.getProductLike(callback);
    }

    @Override
    public void setProductLike(@Path("id") String id, @Body String data, ApiCallback<ProductInfo> callback) {
        // Liking and unliking both answer with ProductInfo, so either result can be used to
        // refresh the product view.
        api.setProductLike(id, data, callback);
    }

    @Override
    public void removeProductLike(@Path("id") String id, ApiCallback<ProductInfo> callback) {
        api.removeProductLike(id, callback);
    }

    //endregion Product Like

    //region Account Order

    @Override
    public void getAccountCancelOrders(ApiCallback<OrderInfo> callback) {
        // Cancelled orders and all orders both answer with an OrderInfo object.
        api.getAccountCancelOrders(callback);
    }

    @Override
    public void getAccountOrders(ApiCallback<OrderInfo> callback) {
        api.getAccountOrders(callback);
    }

    @Override
    public void getAccountOrderDetail(@Path("id") String id, ApiCallback<OrderDetail> callback) {
        api.getAccountOrderDetail(id, callback);
    }

    @Override
    public void setAccountOrderComplete(@Path("id") String id, @Body String data, ApiCallback<Void> callback) {
        // Marks order completion with the order id in the path and a raw String body.
        api.setAccountOrderComplete(id, data, callback);
    }

    //endregion Account Order

    //region Confirm Order

    @Override
    public void setShippingEx(@Body ShippingAddress data, ApiCallback<ShippingList> callback) {
        // Sends a ShippingAddress and answers with a ShippingList.
        api.setShippingEx(data, callback);
    }

    @Override
    public void getConfirm(@Body Confirm data, ApiCallback<Order> callback) {
        // getConfirm is overloaded: this version sends a Confirm object, and the next sends a
        // prepared String body. Java chooses the overload from the argument's static type, so a
        // call like getConfirm(null, cb) does not compile because it is ambiguous.
        api.getConfirm(data, callback);
    }

    @Override
    public void getConfirm(@Body String data, ApiCallback<Order> callback) {
        api.getConfirm(data, callback);
    }

    @Override
    public void setConfirm(@Body Order data, ApiCallback<Void> callback) {
        // Posts an Order, the same type the getConfirm calls answer with.
        api.setConfirm(data, callback);
    }

    @Override
    public void setPayClear(@Path("id") String id, ApiCallback<Void> callback) {
        api.setPayClear(id, callback);
    }

    //endregion ConFirm Order

    //region Order Cancel

    @Override
    public void setOrderCancel(@Body OrderCancel data, ApiCallback<Void> callback) {
        // Cancellation details travel in an OrderCancel body.
        api.setOrderCancel(data, callback);
    }

    //endregion Order Cancel

    //region Return Product

    @Override
    public void setReturnProduct(@Body AddReturn data, ApiCallback<Void> callback) {
        // Sends an AddReturn body. getReturnProducts below reads the list back as ReturnData.
        api.setReturnProduct(data, callback);
    }

    @Override
    public void getReturnProducts(ApiCallback<List<ReturnData>> callback) {
        api.getReturnProducts(callback);
    }

    //endregion Return Product

    //region Vendor - Brand

    @Override
    public void getVendorList(@Path("limit") int limit, @Path("page") int page, ApiCallback<List<VendorData>> callback) {
        // The vendor paging arguments are primitive int, so unlike the Integer paging elsewhere,
        // null cannot be passed.
        api.getVendorList(limit, page, callback);
    }

    @Override
    public void getVendorListEx(@Path("limit") int limit, @Path("page") int page, ApiCallback<BrandList> callback) {
        api.getVendorListEx(limit, page, callback);
    }

    @Override
    public void getVendorFollowList(@Path("limit") int limit, @Path("page") int page, ApiCallback<List<VendorData>> callback) {
        api.getVendorFollowList(limit, page, callback);
    }

    @Override
    public void getVendorFollowIdList(ApiCallback<List<VendorFollow>> callback) {
        api.getVendorFollowIdList(callback);
    }

    @Override
    public void followVendor(@Body VendorFollow data, ApiCallback<List<VendorFollow>> callback) {
        // Following and unfollowing a vendor both answer with the caller's list of VendorFollow
        // entries. No broadcast is sent here, unlike the customer follow calls below.
        api.followVendor(data, callback);
    }

    @Override
    public void unFollowVendor(@Path("id") String id, ApiCallback<List<VendorFollow>> callback) {
        api.unFollowVendor(id, callback);
    }

    //endregion Vendor - Brand

    //region Vendor - Feeback

    @Override
    public void getFeedback(ApiCallback<List<FeedBack>> callback) {
        api.getFeedback(callback);
    }

    //endregion Vendor - Feedback

    //region Origin

    @Override
    public void getOrigin(@Body MCC data, ApiCallback<List<Origin>> callback) {
        // Sends an MCC body and answers with a list of Origin.
        api.getOrigin(data, callback);
    }

    //endregion Origin

    //region DvrModel

    @Override
    public void dvr_start(@Body DvrModel args, ApiCallback<Void> callback) {
        // The first three DVR calls answer with nothing. The NewProduct variants below send the
        // same DvrModel type and answer with a DvrModel.
        api.dvr_start(args, callback);
    }

    @Override
    public void dvr_stop(@Body DvrModel args, ApiCallback<Void> callback) {
        api.dvr_stop(args, callback);
    }

    @Override
    public void dvr_cancel(@Body DvrModel args, ApiCallback<Void> callback) {
        api.dvr_cancel(args, callback);
    }

    @Override
    public void dvrStartNewProduct(@Body DvrModel dvrModel, ApiCallback<DvrModel> callback) {
        api.dvrStartNewProduct(dvrModel, callback);
    }

    @Override
    public void dvrStopNewProduct(@Body DvrModel dvrModel, ApiCallback<DvrModel> callback) {
        api.dvrStopNewProduct(dvrModel, callback);
    }

    @Override
    public void dvrCancelNewProduct(@Body DvrModel dvrModel, ApiCallback<DvrModel> callback) {
        api.dvrCancelNewProduct(dvrModel, callback);
    }

    //endregion DvrModel

    //region TagCloud - Know the vendor

    @Override
    public void getTagCloud(@Path("sex") int sex, ApiCallback<List<TagCloud>> callback) {
        // The sex value is an int placed in the URL path. setTagCloud sends the chosen tag ids as
        // a JSON list body.
        api.getTagCloud(sex, callback);
    }

    @Override
    public void setTagCloud(@Path("sex") int sex, @Body List<String> tagIds, ApiCallback<List<VendorFollow>> callback) {
        api.setTagCloud(sex, tagIds, callback);
    }

    //endregion TagCloud - Know the vendor

    //region TagCloud - Know the customer

    @Override
    public void getCustomerTagCloud(ApiCallback<List<TagCloud>> callback) {
        api.getCustomerTagCloud(callback);
    }

    @Override
    public void setCustomerTagCloud(@Body List<String> tagIds, ApiCallback<List<VendorFollow>> callback) {
        // The customer tag cloud mirrors the vendor one but has no sex path segment.
        api.setCustomerTagCloud(tagIds, callback);
    }

    //endregion TagCloud - Know the customer

    //region Device token

    @Override
    public void setDevice(@Path("guid") String guid, ApiCallback<Void> callback) {
        // The device guid is registered and removed through the URL path alone.
        api.setDevice(guid, callback);
    }

    @Override
    public void deleteDevice(@Path("guid") String guid, ApiCallback<Void> callback) {
        api.deleteDevice(guid, callback);
    }

    //endregion Device token

    //region Braintree Customer Card

    @Override
    public void getBraintreeCard(ApiCallback<com.gartavio.core.models.braintreeModel.Token> callback) {
        // This Token is the braintreeModel type, written out in full because the imported Token
        // belongs to the shop token call.
        api.getBraintreeCard(callback);
    }

    @Override
    public void addBraintreeCard(@Path("id") String id, @Body String data, ApiCallback<Void> callback) {
        // Adding and updating a card both send the id in the path plus a raw String body.
        api.addBraintreeCard(id, data, callback);
    }

    @Override
    public void updateBraintreeCard(@Path("id") String id, @Body String data, ApiCallback<Void> callback) {
        api.updateBraintreeCard(id, data, callback);
    }

    @Override
    public void deleteBraintreeCard(@Path("id") String id, ApiCallback<Void> callback) {
        api.deleteBraintreeCard(id, callback);
    }

    //endregion Braintree Customer Card

    //region Braintree Payment Method

    @Override
    public void setBraintreeCharge(@Body Nonce data, ApiCallback<Void> callback) {
        // Sends a Nonce body.
        api.setBraintreeCharge(data, callback);
    }

    //endregion Braintree Payment Method

    //region Country

    @Override
    public void getCountries(ApiCallback<List<Country>> callback) {
        // getCountries is overloaded: with no id it answers with all countries, and with an id it
        // answers with one Country.
        api.getCountries(callback);
    }

    //endregion Country

    //region Zones

    @Override
    public void getCountries(@Path("id") String id, ApiCallback<Country> callback) {
        api.getCountries(id, callback);
    }

    //endregion Zones

    //region Story

    @Override
    public void addStory(@Part("story") Story story, @PartMap Map<String, ImageFileBody> images, ApiCallback<Product> callback) {
        // Multipart: the Story goes as the "story" part and each image as its own part. The answer
        // is the Product that was created.
        api.addStory(story, images, callback);
    }

    @Override
    public void getStory(@Path("limit") int limit, @Path("page") int page, ApiCallback<List<Product>> callback) {
        // Story paging uses primitive int, so null cannot be passed.
        api.getStory(limit, page, callback);
    }

    @Override
    public void deleteStory(@Path("product_id") String productId, ApiCallback<Void> callback) {
        api.deleteStory(productId, callback);
    }

    //endregion Story

    //region 팔로우 기능

    @Override
    public void getCustomerTop(ApiCallback<List<VendorData>> json_vendor) {
        // The parameter named json_vendor is the callback itself.
        api.getCustomerTop(json_vendor);
    }

    @Override
    public void getCustomerInfo(@Path("id") String customerId, ApiCallback<Login> login) {
        api.getCustomerInfo(customerId, login);
    }

    @Override
    public void setCustomerFollow(@Body final VendorFollow args, final ApiCallback<String> follow_id) {
        // Routes through setCustomerFollowNew so the follow broadcast still fires, then narrows
        // the CustomerFollow answer to its followId string for callers that expect
        // ApiCallback<String>.
        setCustomerFollowNew(args, new ApiCallback<CustomerFollow>() {
            @Override
            public void Success(CustomerFollow customerFollow, Response response) {
                follow_id.Success(customerFollow.followId, response);
            }

            @Override
            public void Failure(ApiError error) {
                // Failure and Finish are passed straight through, so the caller sees the same call
                // order as the inner callback.
                follow_id.Failure(error);
            }

            @Override
            public void Finish(boolean success) {
                follow_id.Finish(success);
            }
        });
    }

    @Override
    public void setCustomerUnFollow(@Path("follow_id") String args, final ApiCallback<Void> json) {
        setCustomerUnFollowNew(args, new ApiCallback<CustomerFollow>() {
            @Override
            public void Success(CustomerFollow customerFollow, Response response) {
                // The caller's type is Void, so Success receives null. The CustomerFollow answer
                // is used only by the broadcast inside setCustomerUnFollowNew.
                json.Success(null, response);
            }

            @Override
            public void Failure(ApiError error) {
                json.Failure(error);
            }

            @Override
            public void Finish(boolean success) {
                json.Finish(success);
            }
        });
    }

    @Override
    public void setCustomerFollowNew(@Body final VendorFollow args, final ApiCallback<CustomerFollow> follow_id) {
        api.setCustomerFollowNew(args, new ApiCallback<CustomerFollow>() {
            @Override
            public void Success(CustomerFollow customerFollow, Response response) {
                // The broadcast uses the Context stored by init(), the VendorFollow that was sent
                // and the server's answer. It is sent before the caller's Success runs, so
                // receivers are notified first.
                FollowBroadcaster.sendFollow(context, args, customerFollow);
                follow_id.Success(customerFollow, response);
            }

            @Override
            public void Failure(ApiError error) {
                // Nothing is broadcast on failure; only a successful answer triggers a follow
                // broadcast.
                follow_id.Failure(error);
            }

            @Override
            public void Finish(boolean success) {
                follow_id.Finish(success);
            }
        });
    }

    @Override
    public void setCustomerUnFollowNew(final @Path("follow_id") String follow_id, final ApiCallback<CustomerFollow> json) {
        // Wraps the callback the same way setCustomerFollowNew does, but for removal.
        api.setCustomerUnFollowNew(follow_id, new ApiCallback<CustomerFollow>() {
            @Override
            public void Success(CustomerFollow customerFollow, Response response) {
                // The broadcast carries the follow id passed in, which is why the parameter is
                // declared final for use inside the anonymous callback.
                FollowBroadcaster.sendUnFollow(context, follow_id, customerFollow);
                json.Success(customerFollow, response);
            }

            @Override
            public void Failure(ApiError error) {
                json.Failure(error);
            }

            @Override
            public void Finish(boolean success) {
                json.Finish(success);
            }
        });
    }

    @Override
    public void getCustomerReport(ApiCallback<List<Report>> callback) {
        api.getCustomerReport(callback);
    }

    @Override
    public void setCustomerReport(@Path("customer_id") String customerId, @Body Report args, ApiCallback<Void> callback) {
        // The reported customer's id goes in the path and the Report goes in the body.
        api.setCustomerReport(customerId, args, callback);
    }

    //endregion 팔로우 기능

    //region Reward

    @Override
    public void getLevelInfo(ApiCallback<Level> args) {
        // Here the parameter named args is the callback itself.
        api.getLevelInfo(args);
    }

    @Override
    public void setExpStatic(@Path("exp_id") int id, ApiCallback<Level> args) {
        // Sends a fixed experience id with no body.
        api.setExpStatic(id, args);
    }

    @Override
    public void setExpDynamic(@Path("exp_id") int id, @Path("num") int num, @Body String json, ApiCallback<Level> args) {
        // When the shortcut is taken, neither Success nor Failure is called. For example,
        // setExpDynamic(3, 0, json, cb) calls only cb.Finish(true), before the method returns, and
        // no Level value is delivered.
        if (num == 0) // num 이 0 이면 요청하지 않고 바로 종료
            args.Finish(true);
        else
            api.setExpDynamic(id, num, json, args);
    }

    //endregion Reward

    //region Notify

    @Override
    public void getInboxTypeCount(ApiCallback<NotifyCount> callback) {
        api.getInboxTypeCount(callback);
    }

    @Override
    public void getInboxType(@Path("id") Integer id, @Path("limit") int limit, @Path("page") int page, ApiCallback<NotifyGroup> callback) {
        // The inbox type id is an Integer while limit and page are primitive int.
        api.getInboxType(id, limit, page, callback);
    }

    @Override
    public void getInboxCount(ApiCallback<NotifyCount> callback) {
        api.getInboxCount(callback);
    }

    @Override
    public void readInbox(@Path("id") String id, ApiCallback<Void> callback) {
        api.readInbox(id, callback);
    }

    @Override
    public void readInboxAll(@Body String data, ApiCallback<Void> callback) {
        // Marking the inbox read and marking the personal inbox read are separate calls, each
        // sending a raw String body.
        api.readInboxAll(data, callback);
    }

    @Override
    public void getInbox(@Path("limit") int limit, @Path("page") int page, ApiCallback<NotifyGroup> callback) {
        api.getInbox(limit, page, callback);
    }

    @Override
    public void readMyInboxAll(@Body String data, ApiCallback<Void> callback) {
        api.readMyInboxAll(data, callback);
    }

    @Override
    public void getMyInbox(@Path("limit") int limit, @Path("page") int page, ApiCallback<NotifyGroup> callback) {
        api.getMyInbox(limit, page, callback);
    }

    //endregion Notify

    //region Review

    @Override
    public void getReview(@Path("product_id") String id, @Path("limit") int limit, @Path("page") int page, ApiCallback<ReviewGroup> callback) {
        // Reading reviews needs the product id plus paging. Deleting one needs both the product id
        // and the review id.
        api.getReview(id, limit, page, callback);
    }

    @Override
    public void setReview(@Path("product_id") String id, @Body Review review, ApiCallback<ProductInfo> callback) {
        // Writing a review answers with ProductInfo, so the updated product data comes back with
        // the result.
        api.setReview(id, review, callback);
    }

    @Override
    public void deleteReview(@Path("product_id") String id, @Path("review_id") String review_id, ApiCallback<ProductInfo> callback) {
        api.deleteReview(id, review_id, callback);
    }

    //endregion Review

    //region 상품 등록 - 라이브 아이템, 페이팔

    @Override
    public void getLiveItem(ApiCallback<List<LiveItem>> callback) {
        // Answers with the list of LiveItem entries.
        api.getLiveItem(callback);
    }

    @Override
    public void getWithdrawPaypalAccount(ApiCallback<PaypalAccountResponse> callback) {
        api.getWithdrawPaypalAccount(callback);
    }

    @Override
    public void registerPaypalAccount(@Body PaypalAccountResponse paypal_email, ApiCallback<Void> callback) {
        // PaypalAccountResponse is sent here as the request body, the same type
        // getWithdrawPaypalAccount answers with.
        api.registerPaypalAccount(paypal_email, callback);
    }

    //endregion 상품 등록 - 라이브 아이템, 페이팔

    //region 셀러 클라우드

    @Override
    public void getCustomerVideo(@Path("id") String customer_id, @Path("limit") int limit, @Path("page") int page, ApiCallback<List<Product>> callback) {
        // The customer's own videos and liked videos take the same arguments: a customer id in the
        // path plus limit and page.
        api.getCustomerVideo(customer_id, limit, page, callback);
    }

    @Override
    public void getCustomerLikeVideo(@Path("id") String customer_id, @Path("limit") int limit, @Path("page") int page, ApiCallback<List<Product>> callback) {
        api.getCustomerLikeVideo(customer_id, limit, page, callback);
    }

    @Override
    public void getBlockList(@Path("limit") int limit, @Path("page") int page, ApiCallback<List<VendorData>> callback) {
        api.getBlockList(limit, page, callback);
    }

    @Override
    public void setBlock(@Path("vendor_id") String block_vendor_id, @Body String data, ApiCallback<Void> callback) {
        // Blocking sends the vendor id in the path with a raw String body. deleteBlock sends only
        // the id.
        api.setBlock(block_vendor_id, data, callback);
    }

    @Override
    public void deleteBlock(@Path("vendor_id") String block_vendor_id, ApiCallback<Void> callback) {
        api.deleteBlock(block_vendor_id, callback);
    }

    //endregion 셀러 클라우드

    //region 팬/팔로잉 보기

    @Override
    public void getCustomerFans(@Path("id") String customer_id, @Path("limit") int limit, @Path("page") int page, ApiCallback<List<VendorData>> callback) {
        // Fans and following lists take the same arguments and both answer with VendorData
        // entries.
        api.getCustomerFans(customer_id, limit, page, callback);
    }

    @Override
    public void getCustomerFollowing(@Path("id") String customer_id, @Path("limit") int limit, @Path("page") int page, ApiCallback<List<VendorData>> callback) {
        api.getCustomerFollowing(customer_id, limit, page, callback);
    }

    //endregion 팬/팔로잉 보기

    //region 통합 리워드 시스템

    @Override
    public void getExchangeCashList(ApiCallback<List<BeanToCash>> callback) {
        api.getExchangeCashList(callback);
    }

    @Override
    public void setExchangeCash(@Path("id") String id, @Body String data, ApiCallback<Login> callback) {
        // Exchanging cash answers with a Login model, as sendDiamond and setDiamond below do.
        api.setExchangeCash(id, data, callback);
    }

    @Override
    public void getExchangeHistory(ApiCallback<List<ExchangeHistory>> callback) {
        api.getExchangeHistory(callback);
    }

    @Override
    public void sendDiamond(@Body SendDiamond data, ApiCallback<Login> callback) {
        api.sendDiamond(data, callback);
    }

    @Override
    public void sendLiveNotify(@Path("id") String id, ApiCallback<Void> callback) {
        // Only the id is sent, in the URL path, with no body.
        api.sendLiveNotify(id, callback);
    }

    //endregion 통합 리워드 시스템

    //region 동영상 수집(히스토리)

    @Override
    public void setLiveCollect(@Body CollectLiveData data, ApiCallback<Void> callback) {
        // Sends a CollectLiveData body and expects no answer data.
        api.setLiveCollect(data, callback);
    }

    //endregion 동영상 수집(히스토리)

    //region 통합 리워드 시스템2

    @Override
    public void getDiamondsList(ApiCallback<List<Diamond>> callback) {
        api.getDiamondsList(callback);
    }

    @Override
    public void setDiamond(@Path("id") String id, @Body Diamond diamond, ApiCallback<Login> callback) {
        // The diamond id goes in the path and a Diamond object goes in the body.
        api.setDiamond(id, diamond, callback);
    }

    //endregion 통합 리워드 시스템2

    //region 채팅 서버

    @Override
    public void getMessage(@Query("roomId") String roomId, Callback<List<ChatMessage>> callback) {
        // The only chat call. When chatApi is null, the failure callback runs before getMessage
        // returns, on the caller's thread. It receives a network-kind RetrofitError wrapping a new
        // IOException, so callers handle a missing chat server the same way as an unreachable one.
        if (chatApi != null)
            chatApi.getMessage(roomId, callback);
        else {
            callback.failure(RetrofitError.networkError("", new IOException()));
        }
    }

    //endregion 채팅 서버
}
