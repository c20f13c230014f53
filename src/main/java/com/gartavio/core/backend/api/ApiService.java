/*
 * Declares the app's HTTP API as a Retrofit interface: each annotated method pairs one HTTP verb
 * with one relative path, and Retrofit generates the implementation at runtime. Every method
 * returns void and takes a callback as its last parameter, so each request runs asynchronously and
 * the deserialized response, or Void when no body is read, arrives in that callback. Braced path
 * placeholders are filled from the matching @Path arguments, and @Body objects go through the
 * adapter's converter. @Multipart methods send each @Part and every @PartMap entry as a separate
 * part. Banner comments group the methods by server controller, and many list calls page through
 * limit and page path segments.
 */
package com.gartavio.core.backend.api;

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
import com.gartavio.core.models.accountModel.AccountPhone;
import com.gartavio.core.models.accountModel.ChangePassword;
import com.gartavio.core.models.addressModel.Address;
import com.gartavio.core.models.addressModel.Info;
import com.gartavio.core.models.bauboxModel.FeedBack;
import com.gartavio.core.models.bauboxModel.UserProfile;
import com.gartavio.core.models.braintreeModel.Nonce;
import com.gartavio.core.models.braintreeModel.Token;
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
import com.gartavio.core.models.storyModel.Story;
import com.gartavio.core.models.tagCloudModel.TagCloud;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.usersModel.Register;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.models.wishListModel.WishList;

import java.util.List;
import java.util.Map;

import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.upload.ImageFileBody;
import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;

/**
 * There is no type-level base path, so each method's path is resolved against the endpoint the
 * adapter is built with. Every path here starts with a slash, as Retrofit's relative paths
 * require.
 */
public interface ApiService {

    /*************************************************** Main Controller ***************************************************/
    @GET("/checkuser")
    public void checkUser (ApiCallback<String> cb);

    /**
     * The platform is fixed in the path, so the call takes no argument, and the response body is
     * read as a single Integer.
     */
    @GET("/version/android")
    public void getVersion(ApiCallback<Integer> cb);

    /**
     * The address travels only as a path segment. Because the type is Void, no response body is
     * read, and the outcome reaches the caller only through the callback's success or failure
     * path.
     */
    @GET("/checkEmail/{email}")
    public void checkEmail(@Path("email") String email, ApiCallback<Void> cb);

    /**
     * Only the guid varies; the rest of the path is fixed. Because the verb is GET, nothing is
     * sent in a body.
     */
    @GET("/device/device/gcm/guid/{guid}")
    public void setDevice(@Path("guid") String guid, ApiCallback<Void> cb);

    /**
     * Uses GET rather than DELETE and takes the same guid value that setDevice sends, so the two
     * calls pair by that identifier.
     */
    @GET("/device/delete/{guid}")
    public void deleteDevice(@Path("guid") String guid, ApiCallback<Void> cb);

    /**
     * A GET with the id in the path; no response body is read.
     */
    @GET("/pay/clear/{id}")
    public void setPayClear(@Path("id") String id, ApiCallback<Void> cb);

    /**
     * Unlike every other method, this one takes Retrofit's own Callback. Its Token is the fully
     * qualified core models class, not the braintreeModel Token imported above. The same type is
     * posted as the body and read back.
     */
    @POST("/oauth2/token/client_credentials")
    public void getToken(@Body com.gartavio.core.models.Token t, Callback<com.gartavio.core.models.Token> cb);

    /*************************************************** Users Controller ***************************************************/
    @POST("/register")
    public void register(@Body Register r, ApiCallback<Login> cb);

    /**
     * The Register part is the bauboxModel class, not the usersModel Register that register posts.
     * It and the UserProfile are each serialized as a named part, and every map entry becomes an
     * extra part named by its key.
     */
    @Multipart
    @POST("/register/vendor")
    public void registerForVendor(@Part("Register") com.gartavio.core.models.bauboxModel.Register r, @Part("UserProfile") UserProfile profile, @PartMap Map<String, ImageFileBody> map, ApiCallback<Void> cb);

    /**
     * Request and response share the Login type. The callback receives a separately deserialized
     * instance, not the object that was posted.
     */
    @POST("/login")
    public void login(@Body Login r, ApiCallback<Login> cb);

    /**
     * The String body is the only payload, and the response is ignored as Void.
     */
    @POST("/logout")
    public void logout(@Body String apk, ApiCallback<Void> cb);

    /**
     * A PUT whose whole payload is the AccountPhone body.
     */
    @PUT("/account/phone")
    public void setAccountPhone(@Body AccountPhone accountPhone, ApiCallback<Void> cb);

    /**
     * Uses the same part layout as setAccountForVendor but posts to /accountEx. getAccount reads
     * the UserProfile from that same path with GET.
     */
    @Multipart
    @POST("/accountEx")
    public void setAccount(@Part("UserProfile") UserProfile profile, @PartMap Map<String, ImageFileBody> map, ApiCallback<Void> cb);

    /**
     * Shares the UserProfile-plus-image-map layout with setAccount and differs only in path.
     */
    @Multipart
    @POST("/account/vendor")
    public void setAccountForVendor(@Part("UserProfile") UserProfile profile, @PartMap Map<String, ImageFileBody> map, ApiCallback<Void> cb);

    /**
     * Shares its path with getWithdrawPaypalAccount; the verb alone decides whether the
     * PaypalAccountResponse is written (PUT) or read (GET).
     */
    @PUT("/exchange/bank/paypal")
    public void registerPaypalAccount(@Body PaypalAccountResponse paypalAccountResponse, ApiCallback<Void> cb);

    /**
     * Reads back the same PaypalAccountResponse type that registerPaypalAccount sends.
     */
    @GET("/exchange/bank/paypal")
    public void getWithdrawPaypalAccount(ApiCallback<PaypalAccountResponse> cb);

    /**
     * Takes the same three kinds of parts as registerForVendor and differs only in posting to
     * /registerEx.
     */
    @Multipart
    @POST("/registerEx")
    public void registerEx(@Part("Register") com.gartavio.core.models.bauboxModel.Register register,
                           @Part("UserProfile") UserProfile profile,
                           @PartMap Map<String, ImageFileBody> map, ApiCallback<Void> cb);

    /*************************************************** Account Controller ***************************************************/
    @PUT("/account/password")
    public void setChangePassword(@Body ChangePassword newPassword, ApiCallback<Void> cb);

    /**
     * POST on the collection path. updateAddress and removeAddress below target one entry by
     * appending its id to the same path.
     */
    @POST("/account/address")
    public void addAddress(@Body Address ad, ApiCallback<Void> cb);

    /**
     * The response is read into a single Info object, not a list of Address.
     */
    @GET("/account/address")
    public void getAddress(ApiCallback<Info> cb);

    /**
     * The id picks which address the Address body replaces.
     */
    @PUT("/account/address/{id}")
    public void updateAddress(@Path("id") String id, @Body Address ad, ApiCallback<Void> cb);

    /**
     * A DELETE carries no body here, so the id in the path is the only input.
     */
    @DELETE("/account/address/{id}")
    public void removeAddress(@Path("id") String id, ApiCallback<Void> cb);


    /**
     * GET counterpart of setAccount on the same /accountEx path.
     */
    @GET("/accountEx")
    public void getAccount(ApiCallback<UserProfile> cb);

    /*************************************************** Braintree Controller ****************************************************/
    @POST("/braintree/id/{id}")
    public void addBraintreeCard(@Path("id") String id, @Body String body, ApiCallback<Void> cb);

    /**
     * Shares its path with add and delete; only the verb differs. Add and update both send a raw
     * String body beside the id.
     */
    @PUT("/braintree/id/{id}")
    public void updateBraintreeCard(@Path("id") String id, @Body String body, ApiCallback<Void> cb);

    /**
     * Only the id is sent; no response body is read.
     */
    @DELETE("/braintree/id/{id}")
    public void deleteBraintreeCard(@Path("id") String id, ApiCallback<Void> cb);

    /**
     * Reads the braintreeModel Token, a different class from the core models Token used by
     * getToken.
     */
    @GET("/braintree")
    public void getBraintreeCard(ApiCallback<Token> tokenImpl);

    /**
     * The Nonce body is the whole request, and the response is ignored.
     */
    @POST("/braintree/charge")
    public void setBraintreeCharge(@Body Nonce nonce, ApiCallback<Void> cb);

    /*************************************************** Cart Controller *******************************************************/
    @POST("/cart")
    public void setCart(@Body CartChange cart, ApiCallback<String> cb);

    /**
     * The read side of the cart returns CartSelect, while writes send CartChange (setCart,
     * deleteCart) or CartUpdate (updateCart).
     */
    @GET("/cart")
    public void getCart(ApiCallback<CartSelect> cb);

    /**
     * Removal is a POST because it must carry a CartChange body, which Retrofit does not allow on
     * a DELETE method.
     */
    @POST("/cart/delete")
    public void deleteCart(@Body CartChange cart, ApiCallback<String> cb);

    /**
     * PUT on the same /cart path that setCart POSTs to, but with a CartUpdate body.
     */
    @PUT("/cart")
    public void updateCart(@Body CartUpdate cart, ApiCallback<String> cb);

    /**
     * Takes no body and no id, so it always targets the whole cart of the current session.
     */
    @DELETE("/cart/empty")
    public void allDeleteCart(ApiCallback<String> cb);     // 결제 후 카트 비우기

    /*************************************************** Like Controller *******************************************************/
    @GET("/like")
    public void getProductLike(ApiCallback<List<Product>> cb);

    /**
     * Liking and unliking both hand the product's ProductInfo back to the callback. Liking sends a
     * String body beside the path id.
     */
    @POST("/like/{id}")
    public void setProductLike(@Path("id") String productId, @Body String body, ApiCallback<ProductInfo> cb);

    /**
     * The DELETE counterpart of setProductLike on the same path.
     */
    @DELETE("/like/{id}")
    public void removeProductLike(@Path("id") String productId, ApiCallback<ProductInfo> cb);

    /*************************************************** Manufacturers Controller ************************************************/
    @GET("/manufacturers")
    public void getManufacturers(ApiCallback<List<Manufacturer>> manufacturerImpl);

    /**
     * Sends the same GET /manufacturers as getManufacturers. Only the callback's generic type
     * differs, so the identical response is deserialized as a list of Product rather than
     * Manufacturer.
     */
    @GET("/manufacturers")
    public void getManufacturersAndBrand(ApiCallback<List<Product>> brandImpl);

    /*************************************************** Banner Controller ********************************************************/
    @GET("/banner/popup")
    public void getBannerPopup(ApiCallback<List<Banner>> cb);

    /**
     * Same controller as getBannerPopup but without the popup segment; both read a list of Banner.
     */
    @GET("/banner")
    public void getBanner(ApiCallback<List<Banner>> cb);

    /**
     * A GET that takes the banner id in the path and reads nothing back.
     */
    @GET("/banner/agree/{id}")
    public void setBannerAgree(@Path("id") String id, ApiCallback<Void> cb);

    /* ****************************** Comment-Review Controller *************************************/
    @GET("/product/{product_id}/comment/limit/{limit}/page/{page}")
    public void getReview(@Path("product_id") String product_id, @Path("limit") int limit, @Path("page") int page, ApiCallback<ReviewGroup> cb);

    /**
     * Posting a review and deleting one (below) both return the product's ProductInfo rather than
     * the Review.
     */
    @POST("/product/{product_id}/comment")
    public void setReview(@Path("product_id") String product_id, @Body Review review, ApiCallback<ProductInfo> cb);

    /**
     * Needs both the product id and the review id, filled into their separate path segments.
     */
    @DELETE("/product/{product_id}/comment/id/{review_id}")
    public void deleteReview(@Path("product_id") String product_id, @Path("review_id") String review_id, ApiCallback<ProductInfo> cb);

    /*************************************************** Confirm Controller *********************************************************/
    @POST("/confirm")
    public void getConfirm(@Body Confirm confirm, ApiCallback<Order> cb);

    /**
     * Overloads the method above on the same POST /confirm. Java chooses between them by the
     * argument's static type, so a String sends a raw string body while a Confirm is serialized as
     * an object. Both read an Order.
     */
    @POST("/confirm")
    public void getConfirm(@Body String apk, ApiCallback<Order> cb);

    /**
     * PUT on the same /confirm path, sending back an Order of the type the getConfirm calls
     * return.
     */
    @PUT("/confirm")
    public void setConfirm(@Body Order order, ApiCallback<Void> cb);

    /*************************************************** Products Controller *************************************************************/
    @POST("/products/custom_search/limit/{limit}/page/{page}")
    public void getProducts(@Path("limit") Integer limit, @Path("page") Integer page, @Body Search search, ApiCallback<List<Product>> cb);

    /**
     * limit and page are boxed Integers, and Retrofit rejects a null path value with an
     * IllegalArgumentException, so callers must pass non-null numbers.
     */
    @GET("/product/filter/limit/{limit}/page/{page}")
    public void getProductFilters(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<HashTag>> cb);

    /**
     * The search text fills a path segment rather than a query parameter, ahead of the paging
     * segments.
     */
    @GET("/product/filter/search/{text}/limit/{limit}/page/{page}")
    public void getProductFilterSearch(@Path("text") String text, @Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<HashTag>> cb);

    /**
     * The HashTag is sent as the body, and a HashTag is read back in the callback.
     */
    @PUT("/product/filter")
    public void addProductFilter(@Body HashTag mTag, ApiCallback<HashTag> cb);

    /*************************************************** Category Controller ***************************************************************/
    @GET("/categories/level/{level}")
    public void getCategories(@Path("level") Integer level, ApiCallback<List<Category>> MainCategoryImpl);

    /*************************************************** Products Wish List ****************************************************************/
    @GET("/wishlist")
    public void getWishList(ApiCallback<WishList> cb);

    /**
     * The parameter is named prod but binds to the {id} placeholder. The String body is the only
     * other payload.
     */
    @POST("/wishlist/{id}")
    public void setWishList(@Path("id") String prod, @Body String body, ApiCallback<Void> cb);

    /**
     * The DELETE counterpart of setWishList, keyed by the same id segment.
     */
    @DELETE("/wishlist/{id}")
    public void removeWishList(@Path("id") String id, ApiCallback<Void> cb);

    /*************************************************** Products Return Controller *************************************************************/
    @POST("/return")
    public void setReturnProduct(@Body AddReturn product, ApiCallback<Void> cb); //Add

    /**
     * Reads the list of ReturnData; setReturnProduct posts an AddReturn to the same path.
     */
    @GET("/return")
    public void getReturnProducts(ApiCallback<List<ReturnData>> cb);

    /*************************************************** Countries Controller *********************************************************************/
    @GET("/countries")
    public void getCountries(ApiCallback<List<Country>> cb);

    /**
     * Overloads the list call with an id: with one it fetches a single Country from
     * /countries/{id}, without one the whole list.
     */
    @GET("/countries/{id}")
    public void getCountries(@Path("id") String id, ApiCallback<Country> cb);

    /*************************************************** Orders Controller *************************************************************************/
    @GET("/customerorders")
    public void getAccountOrders(ApiCallback<OrderInfo> cb);//진행 중

    /**
     * Reads the same OrderInfo type as getAccountOrders but from a separate customer path.
     */
    @GET("/customer/cancelorders")
    public void getAccountCancelOrders(ApiCallback<OrderInfo> cb);//취소

    /**
     * The order id from the path selects one OrderDetail.
     */
    @GET("/customerorders/{id}")
    public void getAccountOrderDetail(@Path("id") String id, ApiCallback<OrderDetail> cb);

    /**
     * Cancellation is a POST to /cancel carrying an OrderCancel body, not a request on
     * /customerorders/{id}.
     */
    @POST("/cancel")
    public void setOrderCancel(@Body OrderCancel cancel, ApiCallback<Void> cb);

    /**
     * A PUT on the same path that getAccountOrderDetail reads with GET; it sends a String body and
     * reads nothing back.
     */
    @PUT("/customerorders/{id}")
    public void setAccountOrderComplete(@Path("id") String id, @Body String body, ApiCallback<Void> cb);

    /* ****************************** Reward Controller *************************************/
    @GET("/feedback")
    public void getFeedback(ApiCallback<List<FeedBack>> cb);

    /**
     * Returns a Login, as sendDiamond and setExchangeCash do, so reward changes come back as an
     * account object.
     */
    @PUT("/reward/buy/diamond/id/{id}")
    public void setDiamond(@Path("id") String id, @Body Diamond diamond, ApiCallback<Login> cb);

    /**
     * Reads the list of Diamond; setDiamond sends one Diamond with an id in the path.
     */
    @GET("/reward/buy/diamond")
    public void getDiamondsList(ApiCallback<List<Diamond>> cb);

    /**
     * Reads the list of BeanToCash; setExchangeCash takes an id and a String body.
     */
    @GET("/reward/exchange/cash")
    public void getExchangeCashList(ApiCallback<List<BeanToCash>> cb);

    /**
     * The whole request is the SendDiamond body, and a Login comes back.
     */
    @POST("/reward/send/diamond")
    public void sendDiamond(@Body SendDiamond data, ApiCallback<Login> cb);

    /**
     * The id is in the path and the String body is the only payload; the response is a Login.
     */
    @PUT("/reward/exchange/cash/{id}")
    public void setExchangeCash(@Path("id") String id, @Body String body, ApiCallback<Login> cb);

    /*************************exchange******************************************/
    @GET("/exchange/history")
    public void getExchangeHistory(ApiCallback<List<ExchangeHistory>> cb);

    /* ****************************** Notify Controller  *************************************/
    @GET("/customer/inbox/limit/{limit}/page/{page}")
    public void getInbox(@Path("limit") int limit, @Path("page") int page, ApiCallback<NotifyGroup> cb);

    /**
     * Reads a NotifyCount for the whole inbox; getInboxTypeCount is the per-type counterpart.
     */
    @GET("/customer/inbox/count")
    public void getInboxCount(ApiCallback<NotifyCount> cb);

    /**
     * Puts a boxed Integer type id in front of the primitive int paging values.
     */
    @GET("/customer/inbox/type/{id}/limit/{limit}/page/{page}")
    public void getInboxType(@Path("id") Integer id, @Path("limit") int limit, @Path("page") int page, ApiCallback<NotifyGroup> cb);

    /**
     * Reads the same NotifyCount type as getInboxCount from the type path.
     */
    @GET("/customer/inbox/type/count")
    public void getInboxTypeCount(ApiCallback<NotifyCount> cb);

    /**
     * Issued as a DELETE on one message id, so no body can be sent.
     */
    @DELETE("/customer/inbox/{id}")
    public void readInbox(@Path("id") String id, ApiCallback<Void> cb);

    /**
     * The bulk variant uses PUT with a String body, unlike the per-message DELETE above.
     */
    @PUT("/customer/inbox/all")
    public void readInboxAll(@Body String apk, ApiCallback<Void> cb);

    /**
     * Same shape as readInboxAll but on the my sub-path.
     */
    @PUT("/customer/inbox/my/all")
    public void readMyInboxAll(@Body String apk, ApiCallback<Void> cb);

    /**
     * Pages the my sub-path and reads the same NotifyGroup as getInbox.
     */
    @GET("/customer/inbox/my/limit/{limit}/page/{page}")
    public void getMyInbox(@Path("limit") int limit, @Path("page") int page, ApiCallback<NotifyGroup> cb);

    /*************************************************** App Controller *****************************************************************/
    @GET("/mainEx")
    public void main(ApiCallback<MainConfig> config);

    /*********************************************** Channel Controller *****************************************************************/
    @GET("/channel")
    public void getPublicChannel(ApiCallback<List<Category>> cb);

    /**
     * Reads a list of Category, as getPublicChannel and getMusicChannel do.
     */
    @GET("/channel/my")
    public void getMyChannel(ApiCallback<List<Category>> cb);

    /*************************************************** Customer Controller *****************************************************************/
    @PUT("/customer/follow")
    public void setCustomerFollow(@Body VendorFollow follow, ApiCallback<String> cb);

    /**
     * Following sends a VendorFollow body, but unfollowing needs only the follow_id path value,
     * and the response is ignored.
     */
    @DELETE("/customer/follow/{follow_id}")
    public void setCustomerUnFollow(@Path("follow_id") String follow_id, ApiCallback<Void> cb);

    /**
     * The /new path returns a CustomerFollow instead of the String that setCustomerFollow reads.
     */
    @PUT("/customer/follow/new")
    public void setCustomerFollowNew(@Body VendorFollow follow, ApiCallback<CustomerFollow> cb);

    /**
     * The /new unfollow also returns a CustomerFollow, unlike setCustomerUnFollow.
     */
    @DELETE("/customer/follow/new/{follow_id}")
    public void setCustomerUnFollowNew(@Path("follow_id") String follow_id, ApiCallback<CustomerFollow> cb);

    /**
     * The customer is read into a Login object, the same type login returns.
     */
    @GET("/customer/view/{id}")
    public void getCustomerInfo(@Path("id") String id, ApiCallback<Login> cb);

    /**
     * Reads a list of TagCloud; setCustomerTagCloud writes to the same path with PUT.
     */
    @GET("/customer/tag")
    public void getCustomerTagCloud(ApiCallback<List<TagCloud>> cb);

    /**
     * The tag strings travel as the request body, and a list of VendorFollow comes back.
     */
    @PUT("/customer/tag")
    public void setCustomerTagCloud(@Body List<String> list, ApiCallback<List<VendorFollow>> cb);

    /**
     * Boxed Integer paging values feed the limit and page segments.
     */
    @GET("/customer/recommend/follow/limit/{limit}/page/{page}")
    public void getRecommendCustomer(@Path("limit") Integer limit, @Path("page") Integer page,
                                 ApiCallback<List<VendorData>> cb);

    /**
     * Reads a Level; setExpStatic and setExpDynamic return that same type.
     */
    @GET("/customer/level")
    public void getLevelInfo(ApiCallback<Level> cb);

    /**
     * Uses GET despite its set name. exp_id is a primitive int, so a null cannot reach the path.
     */
    @GET("/customer/getexp/exp_id/{exp_id}")
    public void setExpStatic(@Path("exp_id") int exp_id, ApiCallback<Level> cb);

    /**
     * Two int path values precede the String body, which the PUT carries.
     */
    @PUT("/customer/getuseexp/exp_id/{exp_id}/num/{num}")
    public void setExpDynamic(@Path("exp_id") int exp_id, @Path("num") int num,
                              @Body String body, ApiCallback<Level> cb);

    /**
     * The customer id comes before the paging segments; the parameter is named customer_id but
     * binds to {id}.
     */
    @GET("/customer/fans/{id}/limit/{limit}/page/{page}")
    public void getCustomerFans(@Path("id") String customer_id, @Path("limit") int limit, @Path("page") int page,
                                ApiCallback<List<VendorData>> cb);

    /**
     * Same shape as getCustomerFans but on the following path.
     */
    @GET("/customer/following/{id}/limit/{limit}/page/{page}")
    public void getCustomerFollowing(@Path("id") String customer_id, @Path("limit") int limit, @Path("page") int page,
                                     ApiCallback<List<VendorData>> cb);

    /**
     * Pages only the current session's block list, since no id is given.
     */
    @GET("/customer/block/limit/{limit}/page/{page}")
    public void getBlockList(@Path("limit") int limit, @Path("page") int page,
                                   ApiCallback<List<VendorData>> cb);

    /**
     * Sends a String body with the vendor id; deleteBlock undoes it on the same path.
     */
    @PUT("/customer/block/{vendor_id}")
    public void setBlock(@Path("vendor_id") String vendor_id, @Body String obj, ApiCallback<Void> cb);

    /**
     * DELETE on the same path as setBlock, carrying no body.
     */
    @DELETE("/customer/block/{vendor_id}")
    public void deleteBlock(@Path("vendor_id") String vendor_id, ApiCallback<Void> cb);

    /**
     * The customer_id parameter binds to {id}, and the results are read as Product items.
     */
    @GET("/customer/video/{id}/limit/{limit}/page/{page}")
    public void getCustomerVideo(@Path("id") String customer_id, @Path("limit") int limit,
                                 @Path("page") int page, ApiCallback<List<Product>> cb);

    /**
     * Same shape as getCustomerVideo with an extra like segment.
     */
    @GET("/customer/video/like/{id}/limit/{limit}/page/{page}")
    public void getCustomerLikeVideo(@Path("id") String customer_id, @Path("limit") int limit,
                                 @Path("page") int page, ApiCallback<List<Product>> cb);

    /**
     * Takes no paging arguments and reads a list of VendorData.
     */
    @GET("/customer/top")
    public void getCustomerTop(ApiCallback<List<VendorData>> cb);

    /**
     * The parameter is named customer_id but binds to {search}, so it carries the search text.
     */
    @GET("/customer/search/{search}/limit/{limit}/page/{page}")
    public void getCustomerSearch(@Path("search") String customer_id, @Path("limit") Integer limit,
                                 @Path("page") Integer page, ApiCallback<List<VendorData>> cb);

    /**
     * Pages with primitive int values and reads Product items.
     */
    @GET("/customer/story/limit/{limit}/page/{page}")
    public void getStory(@Path("limit") int limit, @Path("page") int page, ApiCallback<List<Product>> cb);

    /**
     * The Story object is one part and each image map entry is another part named by its key; the
     * callback receives a Product.
     */
    @Multipart
    @POST("/customer/story/image")
    public void addStory(@Part("story") Story story, @PartMap Map<String, ImageFileBody> images, ApiCallback<Product> cb);

    /**
     * The story is addressed by a product id, matching the Product items that getStory returns.
     */
    @DELETE("/customer/story/{product_id}")
    public void deleteStory(@Path("product_id") String product_id, ApiCallback<Void> cb);

    /**
     * A PUT whose whole payload is the CollectLiveData body.
     */
    @PUT("/product/live/collect")
    public void setLiveCollect(@Body CollectLiveData body, ApiCallback<Void> cb);

    /**
     * The customer id in the path picks the target, and the Report body is the payload.
     */
    @POST("/customer/live/report/{customer_id}")
    public void setCustomerReport(@Path("customer_id") String customer_id, @Body Report report, ApiCallback<Void> cb);

    /**
     * Reads a list of Report from the same live report base path.
     */
    @GET("/customer/live/report")
    public void getCustomerReport(ApiCallback<List<Report>> cb);


    /*************************************************** Channel Controller ******************************************************************/
    @GET("/channel/music")
    public void getMusicChannel(ApiCallback<List<Category>> cb);

    /*************************************************** MCC Controller **********************************************************************/
    @POST("/dvr/origin")
    public void getOrigin(@Body MCC mcc, ApiCallback<List<Origin>> cb);

    /*************************************************** Products Music Controller ******************************************************/
    @GET("/products/music/info/{id}/new/limit/{limit}/page/{page}")
    public void getMusicInfoNew(@Path("id") String id,@Path("limit") Integer limit,
                          @Path("page") Integer page,ApiCallback<List<Product>> cb);

    /**
     * Same id and paging as getMusicInfoNew, with top in place of new.
     */
    @GET("/products/music/info/{id}/top/limit/{limit}/page/{page}")
    public void getMusicInfoTop(@Path("id") String id, @Path("limit") Integer limit,
                              @Path("page") Integer page, ApiCallback<List<Product>> cb);

    /**
     * Without paging, the same id reads one Download rather than a list of Product.
     */
    @GET("/products/music/info/{id}")
    public void getMusicInfo(@Path("id") String id, ApiCallback<Download> cb);

    /**
     * Liking sends a String body; deleteMusicLike removes the like on the same path.
     */
    @POST("/products/music/like/{id}")
    public void addMusicLike(@Path("id") String id, @Body String body, ApiCallback<Void> cb);

    /**
     * DELETE on the same path as addMusicLike, carrying no body.
     */
    @DELETE("/products/music/like/{id}")
    public void deleteMusicLike(@Path("id") String id, ApiCallback<Void> cb);

    /**
     * Reads liked items as Download, the same type getMusicInfo returns.
     */
    @GET("/products/music/like/limit/{limit}/page/{page}")
    public void getMusicLikes(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Download>> cb);

    /**
     * Reads a page of Download items from the top list.
     */
    @GET("/products/music/top/limit/{limit}/page/{page}")
    public void getProductTopMusic(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Download>> cb);

    /**
     * The search text fills a path segment ahead of the paging values.
     */
    @GET("/products/music/search/{text}/limit/{limit}/page/{page}")
    public void getProductSearchMusic(@Path("text") String text, @Path("limit") Integer limit,
                                 @Path("page") Integer page, ApiCallback<List<Download>> cb);

    /**
     * The category id fills a path segment ahead of the paging values.
     */
    @GET("/products/music/category/{id}/limit/{limit}/page/{page}")
    public void getProductCategoryMusic(@Path("id") String id, @Path("limit") Integer limit,
                                 @Path("page") Integer page, ApiCallback<List<Download>> cb);

    /*************************************************** Products live Controller ******************************************************/
    @GET("/products/search/{search}/limit/{limit}/page/{page}")
    public void getProductSearch(@Path("search") String search, @Path("limit") Integer limit,
                              @Path("page") Integer page, ApiCallback<List<Product>> cb);

    /**
     * Same search and paging segments as getProductSearch, but the response is one
     * SearchProductWithCustomer instead of a list.
     */
    @GET("/products/search/{search}/with/customer/limit/{limit}/page/{page}")
    public void getProductWithCustomerSearch(@Path("search") String search, @Path("limit") Integer limit,
                                             @Path("page") Integer page, ApiCallback<SearchProductWithCustomer> cb);

    /**
     * Reads a page of Product items from the top story list.
     */
    @GET("/products/top/story/limit/{limit}/page/{page}")
    public void getProductTopStory(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> cb);

    /**
     * Same shape as getProductTopStory on the live path.
     */
    @GET("/products/top/live/limit/{limit}/page/{page}")
    public void getProductTopLive(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> cb);

    /**
     * Takes a single id, yet the callback expects a List of Product.
     */
    @GET("/products/{id}")
    public void getProduct(@Path("id") String id, ApiCallback<List<Product>> cb);

    /**
     * Takes no arguments and reads a list of LiveItem.
     */
    @GET("/products/live/item")
    public void getLiveItem(ApiCallback<List<LiveItem>> cb);


    /*************************************************** Feed Controller *****************************************************************/
    @GET("/feed/hot/limit/{limit}/page/{page}")
    public void getFeedHot(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> cb);

    /**
     * Shares the feed paging shape with getFeedHot and getFeedShop; only the middle segment
     * differs.
     */
    @GET("/feed/follow/limit/{limit}/page/{page}")
    public void getFeedFollow(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> cb);

    /**
     * Same paging shape as the other feed calls, on the shop path.
     */
    @GET("/feed/shop/limit/{limit}/page/{page}")
    public void getFeedShop(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<Product>> cb);

    /**
     * A PUT with the String body named apk to a path ending in a fixed android segment; the
     * product's ProductInfo comes back.
     */
    @PUT("/product/read/id/{id}/android")
    public void readProduct(@Path("id") String id, @Body String apk, ApiCallback<ProductInfo> cb);

    /**
     * Reads a page of HashTag from the filter top path, like the other filter calls.
     */
    @GET("/product/filter/top/limit/{limit}/page/{page}")
    public void getSearchTagList(@Path("limit") Integer limit, @Path("page") Integer page, ApiCallback<List<HashTag>> cb);

    /**
     * Same id and paging as getCrewInfoNew, with top in place of new.
     */
    @GET("/product/filter/info/{id}/top/limit/{limit}/page/{page}")
    public void getCrewInfoTop(@Path("id") String id, @Path("limit") Integer limit,
                               @Path("page") Integer page, ApiCallback<List<Product>> cb);

    /**
     * Pages Product items for one filter id, sorted under the new segment.
     */
    @GET("/product/filter/info/{id}/new/limit/{limit}/page/{page}")
    public void getCrewInfoNew(@Path("id") String id, @Path("limit") Integer limit,
                           @Path("page") Integer page, ApiCallback<List<Product>> cb);

    /**
     * Without paging, the same id reads one HashTag.
     */
    @GET("/product/filter/info/{id}")
    public void getCrewInfo(@Path("id") String id, ApiCallback<HashTag> cb);

    /**
     * A GET with the id in the path and no response body read.
     */
    @GET("/product/live/notify/{id}")
    public void sendLiveNotify(@Path("id") String id, ApiCallback<Void> cb);



    /*************************************************** DVR Controller *******************************************************************/
    @POST("/dvr/start/product")
    public void dvrStartNewProduct(@Body DvrModel model, ApiCallback<DvrModel> cb);

    /**
     * Posts the same DvrModel as dvrStartNewProduct and reads a DvrModel back.
     */
    @POST("/dvr/stop/product")
    public void dvrStopNewProduct(@Body DvrModel model, ApiCallback<DvrModel> cb);

    /**
     * Third of the /product trio; all three send and receive a DvrModel.
     */
    @POST("/dvr/cancel/product")
    public void dvrCancelNewProduct(@Body DvrModel model, ApiCallback<DvrModel> cb);

    /**
     * The Ex variants post the same DvrModel but read no response body, while the /product
     * variants above return a DvrModel.
     */
    @POST("/dvr/startEx")
    public void dvr_start(@Body DvrModel model, ApiCallback<Void> cb);

    /**
     * Same body and Void response as dvr_start, on the stop path.
     */
    @POST("/dvr/stopEx")
    public void dvr_stop(@Body DvrModel model, ApiCallback<Void> cb);

    /**
     * Same body and Void response as dvr_start, on the cancel path.
     */
    @POST("/dvr/cancelEx")
    public void dvr_cancel(@Body DvrModel model, ApiCallback<Void> cb);

    /*************************************************** Search Controller *********************************************************************/
    @GET("/vendor/tag/{sex}")
    public void getTagCloud(@Path("sex") int sex, ApiCallback<List<TagCloud>> cb);

    /**
     * Writes to the same int-keyed path that getTagCloud reads. The tag strings form the body, and
     * VendorFollow entries come back.
     */
    @PUT("/vendor/tag/{sex}")
    public void setTagCloud(@Path("sex") int sex, @Body List<String> list, ApiCallback<List<VendorFollow>> cb);



    /*************************************************** Vendor Controller **********************************************************************/
    @GET("/vendor")
    public void getVendorFollowIdList(ApiCallback<List<VendorFollow>> impl);

    /**
     * Pages followed vendors as VendorData, while getVendorFollowIdList returns the unpaged
     * VendorFollow list.
     */
    @GET("/vendor/follow/limit/{limit}/page/{page}")
    public void getVendorFollowList(@Path("limit") int limit, @Path("page") int page,
                                    ApiCallback<List<VendorData>> cb);

    /**
     * Pages vendors as a plain list of VendorData.
     */
    @GET("/vendor/list/limit/{limit}/page/{page}")
    public void getVendorList(@Path("limit") int limit, @Path("page") int page, ApiCallback<List<VendorData>> impl);

    /**
     * Same paging as getVendorList, but the response is wrapped in a single BrandList object.
     */
    @GET("/vendorEx/list/limit/{limit}/page/{page}")
    public void getVendorListEx(@Path("limit") int limit, @Path("page") int page, ApiCallback<BrandList> impl);

    /**
     * Unfollowing returns the full VendorFollow list, the same type getVendorFollowIdList reads.
     */
    @DELETE("/vendor/{id}")
    public void unFollowVendor(@Path("id") String vendor_id, ApiCallback<List<VendorFollow>> impl);

    /**
     * PUT on the /vendor path that getVendorFollowIdList reads with GET; it also returns the
     * VendorFollow list.
     */
    @PUT("/vendor")
    public void followVendor(@Body VendorFollow follow, ApiCallback<List<VendorFollow>> impl);

    /*************************************************** Shipping Controller *********************************************************************/
    @POST("/shippingEx")
    public void setShippingEx(@Body ShippingAddress body, ApiCallback<ShippingList> impl);


}
