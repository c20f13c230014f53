/*
 * Robolectric tests that drive the shop activity, its in-place product detail fragment, the video
 * product page and the review screen against per-test replacement servers: a shop store and a
 * socket.io chat server. Each test starts the shop, swipes to a tab, finds a row by its text and
 * taps it. It then checks both the screen and the server-side records: the customer's cart lines,
 * follows and the product's review count. Chat tests also open their own socket.io client in the
 * same room, and wait with Screens.until for events that arrive asynchronously. setUp clears the
 * client-side singletons before each test, and tearDown stops the servers, so no state carries
 * from one test to the next.
 */
package com.gartavio.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartavio.core.adapter.MessageAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.fragment.ProductDetailFragment;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.CategoryStore;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;
import com.google.gson.JsonObject;

import gartavio.library.utility.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import antistatic.spinnerwheel.WheelHorizontalView;
import replacement.ShopStore;

import static com.gartavio.lovely.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Product detail (shop fragment and video page), reviews and the socket.io chat of the video page, on the replacements. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductDetailTest {
    /**
     * Application context from Robolectric, used for string resources, intents and starting the
     * replacements.
     */
    private Context context;
    /**
     * Running replacement servers for this test; the shop store and the chat address are read from
     * it, and it is stopped in tearDown.
     */
    private Replacements replacements;

    @Before
    public void setUp() throws Exception {
        // The replacements start first, then the static client state (token, category cache, API
        // client, cart selection) is reset, so each test begins with no leftovers from an earlier
        // one.
        context = RuntimeEnvironment.getApplication();
        replacements = Replacements.start(context);
        ConfigHelper.setToken(null);
        CategoryStore.reset();
        ApiClient.clear();
        CartRepository.getInstance().setCartSelect(new CartSelect());
    }

    @After
    public void tearDown() {
        // Stopping here lets the next setUp start a fresh shop store and chat server.
        replacements.stop();
    }

    //region Shop detail

    @Test
    public void shopDetailFromARowAddsTheChosenOptionToTheCartThenUpdatesTheLine() throws Exception {
        // Path: option 1 with one wheel step gives quantity 2 in a single cart line; one more step
        // gives quantity 3 in that same line, not a second one.
        MainType1Activity shop = startShop();
        View detail = openShopDetail(shop, "Oak Cutting Board");

        assertEquals("Oak Cutting Board", text(detail, R.id.tvProdName));
        assertEquals("\u20a938,000", text(detail, R.id.tvProdAmt));
        assertEquals("In Stock", text(detail, R.id.tvStockStatus));
        Spinner size = detail.findViewById(R.id.spinner);
        assertEquals(3, size.getCount());
        // Option index 1 is stored in the line as option "121" = "1212" (checked below); the wheel
        // then moves one item, so the quantity becomes 2.
        size.setSelection(1);
        spin(shop, detail, 1);
        Button add = detail.findViewById(R.id.llAddCart);
        assertEquals(context.getString(R.string.product_button_add_cart), add.getText().toString());
        add.performClick();
        Screens.settle(shop);

        // onlyLine also asserts the server cart holds exactly one line.
        JsonObject line = onlyLine();
        assertEquals("12", line.get("product_id").getAsString());
        assertEquals(2, line.get("quantity").getAsInt());
        assertEquals("1212", line.getAsJsonObject("option").get("121").getAsString());
        assertEquals(2, CartRepository.getInstance().getCartProduct("12").quantity);
        assertEquals("2", text(detail, R.id.tvInCart));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvInCart).getVisibility());
        assertEquals(context.getString(R.string.product_button_update_cart), add.getText().toString());
        // Once added, both the button and the option spinner stay disabled until the quantity
        // changes.
        assertFalse(add.isEnabled());
        assertFalse(size.isEnabled());

        // Spinning again changes the quantity, which re-enables the button; the click then updates
        // the existing line to 3.
        spin(shop, detail, 1);
        assertTrue(add.isEnabled());
        add.performClick();
        Screens.settle(shop);

        assertEquals(3, onlyLine().get("quantity").getAsInt());
        assertEquals("3", text(detail, R.id.tvInCart));
    }

    @Test
    public void aSoldOutOptionIsRefusedBeforeAnyRequest() throws Exception {
        // The third option's label starts with the sold-out prefix; picking it shows an alert and
        // sends nothing, so the server cart stays empty.
        MainType1Activity shop = startShop();
        View detail = openShopDetail(shop, "Oak Cutting Board");

        Spinner size = detail.findViewById(R.id.spinner);
        assertTrue(size.getAdapter().getItem(2).toString().startsWith(context.getString(R.string.fragment_prod_detail_option_sold_out)));
        size.setSelection(2);
        detail.findViewById(R.id.llAddCart).performClick();
        Screens.settle(shop);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.fragment_prod_detail_option_select_sold_out), shadowOf(dialog).getMessage().toString());
        assertTrue(customer().cart.isEmpty());
    }

    @Test
    public void aTappedPictureOpensTheViewerThereAndTheWishMarkFollowsTheList() throws Exception {
        MainType1Activity shop = startShop();
        View detail = openShopDetail(shop, "Oak Cutting Board");

        ViewPager pictures = detail.findViewById(R.id.viewPager);
        assertEquals(3, pictures.getAdapter().getCount());
        // Set without animation so the pager's scroll lands on page 1 at once and pageView can
        // find it.
        pictures.setCurrentItem(1, false);
        Screens.settle(shop);
        pageView(pictures, 1).performClick();
        // settle returns the intent the tap started; the viewer is then built by hand from that
        // intent.
        Intent viewer = Screens.settle(shop);
        assertEquals(ImagesActivity.class.getName(), viewer.getComponent().getClassName());
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, viewer).setup().get();
        ViewPager photos = images.findViewById(R.id.vpPhoto);
        assertEquals(3, photos.getAdapter().getCount());
        // The viewer opens on the same index that was tapped, 1 of 3.
        assertEquals(1, photos.getCurrentItem());
        // Index 1 of the photo list is the second picture, the one tapped.
        assertTrue(viewer.getStringArrayListExtra(ImagesActivity.PHOTO).get(1).endsWith("/image/p12b.png"));
        // A touch low on the screen, on the dots below the pictures, is read from the screen's own size.
        images.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, DeviceInfo.getDeviceHeight() - 5, 0));

        // The wish button toggles: the first tap adds product 12 and switches the icon to the "on"
        // drawable, and the second tap removes it.
        detail.findViewById(R.id.llAddList).performClick();
        Screens.settle(shop);
        assertNotNull(WishListRepository.getInstance().getWishLists("12"));
        assertEquals(R.drawable.image_my_list_on, shadowOf(((android.widget.ImageView) detail.findViewById(R.id.ivWishList)).getDrawable()).getCreatedFromResId());

        detail.findViewById(R.id.llAddList).performClick();
        Screens.settle(shop);
        assertNull(WishListRepository.getInstance().getWishLists("12"));
    }

    //endregion

    //region Video page

    @Test
    public void videoPageFollowsTheVendorKeepsTheWishAndAddsToTheCartThroughTheOptionDialog() throws Exception {
        // Opens the video page for the on-sale row at position 1; its vendor starts out followed
        // by the customer.
        ProductDetailActivity page = openVideoPage(startShop(), "Floral Summer Dress", 1);

        assertEquals("\u20a929,000", text(page.getWindow().getDecorView(), R.id.tvProdAmt));
        assertEquals("FOLLOWING", text(page.getWindow().getDecorView(), R.id.tvFollow));
        // Each follow tap flips both the label and the server record: the first tap unfollows "2",
        // the second follows it again.
        page.findViewById(R.id.llFollow).performClick();
        Screens.settle(page);
        assertEquals("FOLLOW", text(page.getWindow().getDecorView(), R.id.tvFollow));
        assertFalse(customer().follows.contains("2"));
        page.findViewById(R.id.llFollow).performClick();
        Screens.settle(page);
        assertEquals("FOLLOWING", text(page.getWindow().getDecorView(), R.id.tvFollow));
        assertTrue(customer().follows.contains("2"));

        page.findViewById(R.id.llAddList).performClick();
        Screens.settle(page);
        assertNotNull(WishListRepository.getInstance().getWishLists("1"));

        // The page's add-to-cart opens the option dialog; its option index 1 is sold out, so it
        // triggers the alert.
        View dialog = openOptionDialog(page);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        dialog.findViewById(R.id.llAddCart).performClick();
        Screens.settle(page);
        assertEquals(context.getString(R.string.fragment_prod_detail_option_select_sold_out),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(customer().cart.isEmpty());
        // OK opens the size list again, its rows drawn by the option adapter.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(page);
        // The dialog's spinner after the alert; its dropdown row text must match the adapter item.
        Spinner size = dialog.findViewById(R.id.spinner);
        assertEquals(size.getAdapter().getItem(1), ((TextView) size.getAdapter().getDropDownView(1, null, size)).getText().toString());

        // Option 0 is valid: the line is product 1, quantity 1, option "101" = "1011".
        size.setSelection(0);
        dialog.findViewById(R.id.llAddCart).performClick();
        Screens.settle(page);
        JsonObject line = onlyLine();
        assertEquals("1", line.get("product_id").getAsString());
        assertEquals(1, line.get("quantity").getAsInt());
        assertEquals("1011", line.getAsJsonObject("option").get("101").getAsString());
        assertEquals(1, CartRepository.getInstance().getCartProduct("1").quantity);
        // After a successful add, the option dialog fragment is gone.
        assertTrue(page.getSupportFragmentManager().getFragments().isEmpty());

        // Tapping the vendor avatar starts the brand profile, passing the vendor as JSON in
        // "code_vendor".
        page.findViewById(R.id.ivVendorUser).performClick();
        Intent brand = Screens.settle(page);
        assertEquals(BrandProfileActivity.class.getName(), brand.getComponent().getClassName());
        assertTrue(brand.getStringExtra("code_vendor").contains("\"vendor_id\":\"1\""));

        // Refused by the server, the wish mark stays as it was.
        Replacements.signOutOnServer();
        // With the server session signed out, the wish request fails and the icon keeps its
        // earlier state.
        page.findViewById(R.id.llAddList).performClick();
        Screens.settle(page);
        assertEquals(R.drawable.image_my_list_on, shadowOf(((android.widget.ImageView) page.findViewById(R.id.ivWishList)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRecordedLivePlaysAndReplaysItsChatInOrder() throws Exception {
        // The live as it was: the vendor in the room hears a viewer's two messages, which the chat server keeps.
        List<String> vendor = new CopyOnWriteArrayList<>();
        // The host is the first user in room-1, so its login reports 1 user; waiting for it orders
        // the viewer's join after the host's.
        Socket host = chatter("room-1", "Lovely Closet", vendor);
        Screens.until(() -> vendor.contains("login 1"));
        Socket viewer = chatter("room-1", "Mina", new CopyOnWriteArrayList<String>());
        viewer.emit("new message", "Love this dress");
        viewer.emit("new message", "Is S in stock?");
        // Waiting until both messages reach the host means the server has stored them before both
        // clients leave.
        Screens.until(() -> vendor.stream().filter(e -> e.startsWith("new message")).count() == 2);
        host.disconnect();
        viewer.disconnect();

        // The video page for position 1 then shows the stored messages in the order they were
        // sent, and hides its loading view.
        ProductDetailActivity page = openVideoPage(startShop(), "Floral Summer Dress", 1);
        Screens.until(() -> chat(page).size() == 2);
        assertEquals(Arrays.asList("Mina: Love this dress", "Mina: Is S in stock?"), chat(page));
        assertEquals(View.GONE, page.findViewById(R.id.llLoading).getVisibility());
    }

    //endregion

    //region Live chat (socket.io) on the video page

    @Test
    public void aLiveProductsChatLogsInSharesMessagesAndCountsWhoComesAndGoes() throws Exception {
        // The page joins the room alone, so the count shows 1; a second client in room-4 raises it
        // to 2 and hears "login 2".
        ProductDetailActivity page = openVideoPage(startShop(), "Leather Ankle Boots", 2);
        TextView count = page.findViewById(R.id.tvUserCnt);
        Screens.until(() -> "1".equals(count.getText().toString()));

        List<String> heard = new CopyOnWriteArrayList<>();
        Socket viewer = chatter("room-4", "Mina", heard);
        Screens.until(() -> "2".equals(count.getText().toString()));
        assertTrue(heard.contains("login 2"));
        viewer.emit("new message", "Welcome!");
        Screens.until(() -> chat(page).contains("Mina: Welcome!"));
        // A join line has an empty user, so it reads ": <name> joined".
        assertTrue(chat(page).contains(": Mina joined"));

        EditText input = page.findViewById(R.id.message_input);
        // Whitespace-only input is not sent; only the second text reaches the other client, so it
        // hears exactly one new message.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_NULL);
        input.setText("Do they run small?");
        input.onEditorAction(EditorInfo.IME_NULL);
        Screens.until(() -> heard.stream().anyMatch(e -> e.startsWith("new message") && e.contains("Do they run small?")));
        assertEquals(1, heard.stream().filter(e -> e.startsWith("new message")).count());
        // Three lines: the join line, the other client's message, and the page's own message; the
        // blank input added none.
        assertEquals(3, chat(page).size());
        assertTrue(chat(page).get(2).endsWith(": Do they run small?"));

        // Adding to the cart from the live page tells the room.
        openOptionDialog(page).findViewById(R.id.llAddCart).performClick();
        // The add is announced to the room as a message containing the ADD CART marker; the cart
        // line is product 4.
        Screens.until(() -> heard.stream().anyMatch(e -> e.contains("==ADD CART==")));
        assertEquals("4", onlyLine().get("product_id").getAsString());

        // When the other client leaves, the count drops back to 1.
        viewer.disconnect();
        Screens.until(() -> "1".equals(count.getText().toString()));
        page.finish();
    }

    //endregion

    //region Reviews

    @Test
    public void reviewsAreAddedDeletedByTheirAuthorAndTheProductCountFollows() throws Exception {
        // Reviews for product 9; the list starts empty, and each change is checked against the
        // store's review_count for that product.
        ReviewActivity reviews = openReviewsFromTheShop();
        RecyclerView list = reviews.findViewById(R.id.rvReview);
        assertEquals(0, list.getAdapter().getItemCount());

        send(reviews, "Nice board");
        send(reviews, "Second one");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("2", replacements.shop.store().product("9").get("review_count").getAsString());

        // Blank text adds no row and leaves the server count unchanged.
        send(reviews, "   ");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("2", replacements.shop.store().product("9").get("review_count").getAsString());

        // Deleting the first review leaves one row and count 1.
        delete(reviews, rowOf(list, "Nice board"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1", replacements.shop.store().product("9").get("review_count").getAsString());
        // The row left is deleted where it stands now.
        delete(reviews, rowOf(list, "Second one"));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", replacements.shop.store().product("9").get("review_count").getAsString());
    }

    @Test
    public void reviewsComeInPagesOfTwentyAndTheNextLoadsAtTheEnd() throws Exception {
        // Signs in, then posts 25 reviews straight through the API client, awaiting each answer
        // before the next post.
        replacements.signIn(context);
        for (int i = 1; i <= 25; i++) {
            com.gartavio.core.models.Review review = new com.gartavio.core.models.Review();
            review.setText("Review " + i);
            review.setRating("5");
            // One-element slot filled by whichever callback runs, with the ProductInfo on success
            // or the ApiError on failure.
            final Object[] answer = new Object[1];
            ApiClient.instance().setReview("13", review, new com.gartavio.core.backend.callback.ApiCallback<com.gartavio.core.models.ProductInfo>() {
                @Override public void Success(com.gartavio.core.models.ProductInfo info, retrofit.client.Response r) { answer[0] = info; }
                @Override public void Failure(ApiError e) { answer[0] = e; }
            });
            Replacements.await(answer);
        }
        ReviewActivity reviews = openReviews("13");
        RecyclerView list = reviews.findViewById(R.id.rvReview);
        // The first page holds 20 reviews; scrolling to its last row (19) loads the rest, so 20 +
        // 5 = 25.
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollToPosition(19);
        Screens.settle(reviews);
        assertEquals(25, list.getAdapter().getItemCount());
    }

    //endregion

    //region Steps

    private ReviewActivity openReviews(String productId) throws Exception {
        // Opens the review screen directly for a product id, without going through the shop.
        Intent intent = new Intent(context, ReviewActivity.class);
        intent.putExtra(ReviewActivity.TAG_PRODUCT_ID, productId);
        ReviewActivity reviews = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        Screens.settle(reviews);
        return reviews;
    }

    /** From the shop's top-deals video feed: the comment button of its first row (the most viewed product, 9). */
    private ReviewActivity openReviewsFromTheShop() throws Exception {
        MainType1Activity shop = startShop();
        ((ViewPager) shop.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Screens.settle(shop);
        shop.findViewById(R.id.btnComment).performClick();
        Intent intent = Screens.settle(shop);
        assertEquals(ReviewActivity.class.getName(), intent.getComponent().getClassName());
        // The comment button passes the row's product id, which is 9 for the first row.
        assertEquals("9", intent.getStringExtra(ReviewActivity.TAG_PRODUCT_ID));
        ReviewActivity reviews = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        Screens.settle(reviews);
        return reviews;
    }

    /**
     * Types the text, taps the send button and settles, so the list and the server count are up to
     * date before the caller asserts.
     */
    private static void send(ReviewActivity reviews, String text) throws Exception {
        ((android.widget.EditText) reviews.findViewById(R.id.etReview)).setText(text);
        reviews.findViewById(R.id.ibReview).performClick();
        Screens.settle(reviews);
    }

    /** A long press on an own review's row, then Delete in its menu. */
    private static void delete(ReviewActivity reviews, View row) throws Exception {
        row.performLongClick();
        Screens.settle(reviews);
        // The latest dialog is the row's menu; a click on item 0 picks its first entry.
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        Screens.settle(reviews);
    }

    /**
     * Searches only laid-out children, so the review must be on screen; fails with an
     * AssertionError if no row has that text.
     */
    private static View rowOf(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (text.equals(((TextView) child.findViewById(R.id.tvReview)).getText().toString())) return child;
        }
        throw new AssertionError("no review " + text);
    }

    /**
     * Starts the shop activity through the shared helper and returns it.
     */
    private MainType1Activity startShop() throws Exception {
        return Screens.startShop(context).get();
    }

    /** Swipes to the home tab, waits for its list and taps the product's row. */
    private View openShopDetail(MainType1Activity shop, String name) throws Exception {
        ViewPager tabs = shop.findViewById(R.id.pager);
        // Tab 3 is the home list; idling 4 s lets its loading run before the row is looked up.
        tabs.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Screens.settle(shop);
        row(shop, name).performClick();
        // A tap here starts no activity, because the detail opens as a fragment inside the shop.
        assertNull(Screens.settle(shop));
        Fragment top = null;
        // Keeps the last visible ProductDetailFragment in manager order, the one now on top.
        for (Fragment f : shop.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProductDetailFragment && !f.isHidden()) top = f;
        }
        assertNotNull(top);
        return top.getView();
    }

    /** Swipes to the on-sale tab, scrolls to the row at position and taps it, which starts the video page. */
    private ProductDetailActivity openVideoPage(MainType1Activity shop, String name, int position) throws Exception {
        ViewPager tabs = shop.findViewById(R.id.pager);
        // Tab 4 is the on-sale list; its loading is given 6 s.
        tabs.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Screens.settle(shop);
        ((RecyclerView) row(shop, "Vitamin C Serum").getParent()).scrollToPosition(position);
        Screens.settle(shop);
        row(shop, name).performClick();
        Intent intent = Screens.settle(shop);
        // Unlike the shop detail, this tap starts a separate activity, built here from its intent.
        assertEquals(ProductDetailActivity.class.getName(), intent.getComponent().getClassName());
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // The first frame lays out the video page, whose surface the device then hands to the player.
        String stream = StringUtils.CreateGsonBuilder().fromJson(intent.getStringExtra("product_tag"), Product.class).getVideoUrl();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        TextureView player = page.findViewById(R.id.playback_live);
        // The surface is handed to the page's listener directly, at 720x1280, which lets playback
        // start.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        Screens.settle(page);
        return page;
    }

    /** Another chat client (a second device) in the room: each event it hears as "<event> <data>", a login as "login <numUsers>". */
    private Socket chatter(final String room, final String name, final List<String> heard) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives this client its own connection instead of sharing one with earlier
        // sockets in the same JVM.
        options.forceNew = true;
        final Socket socket = IO.socket(replacements.chat.address(), options);
        // Joins the room as soon as it connects; the server's login reply follows.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("join room", room, "9", name, "mina@lovely.test", true));
        // Login is recorded only with its numUsers field, e.g. "login 2" when a second user joins.
        socket.on("login", args -> heard.add("login " + ((org.json.JSONObject) args[0]).optString("numUsers")));
        socket.on("new message", args -> heard.add("new message " + args[0]));
        socket.on("user joined", args -> heard.add("user joined " + args[0]));
        socket.on("user left", args -> heard.add("user left " + args[0]));
        socket.connect();
        return socket;
    }

    /** The chat lines the page shows, as "user: message" (a join line has no user), without the empty placeholders. */
    private static List<String> chat(ProductDetailActivity page) {
        RecyclerView list = page.findViewById(R.id.messages);
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Placeholder rows report view type -1 and are skipped.
            int type = adapter.getItemViewType(i);
            if (type == -1) continue;
            // A fresh holder is bound for each item instead of reading laid-out children, so
            // off-screen lines are read too.
            MessageAdapter.MessageViewHolder row = adapter.createViewHolder(list, type);
            adapter.bindViewHolder(row, i);
            lines.add(((TextView) row.itemView.findViewById(R.id.username)).getText() + ": "
                    + ((TextView) row.itemView.findViewById(R.id.message)).getText());
        }
        return lines;
    }

    /**
     * Tapping the page's add-to-cart shows the option dialog as the activity's only fragment; the
     * helper returns that dialog's view.
     */
    private static View openOptionDialog(ProductDetailActivity page) throws Exception {
        page.findViewById(R.id.llAddCart).performClick();
        Screens.settle(page);
        List<Fragment> shown = page.getSupportFragmentManager().getFragments();
        assertEquals(1, shown.size());
        return shown.get(0).getView();
    }

    /**
     * Each view whose text matches is climbed to the child directly under a RecyclerView; the
     * first such row that is shown is returned.
     */
    private static View row(MainType1Activity shop, String name) {
        ArrayList<View> found = new ArrayList<>();
        shop.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            View p = v;
            while (p.getParent() instanceof View && !(p.getParent() instanceof RecyclerView)) p = (View) p.getParent();
            if (p.getParent() instanceof RecyclerView && p.isShown()) return p;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The page in view is the child whose left edge equals the pager's horizontal scroll.
     */
    private static View pageView(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() - pager.getScrollX() == 0) return child;
        }
        throw new AssertionError("page " + position + " not shown");
    }

    /** Drags the quantity wheel by a number of items, slowly, and lets it snap. */
    private static void spin(MainType1Activity shop, View detail, int items) throws Exception {
        WheelHorizontalView wheel = detail.findViewById(R.id.wvMaxCount);
        float y = wheel.getHeight() / 2f;
        float x = wheel.getWidth() / 2f;
        // The drag covers items sevenths of the wheel width, e.g. width 700 and one item give dx
        // 100, split into ten 10 px moves 200 ms apart.
        float dx = items * wheel.getWidth() / 7f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, x - dx * i / 10, y, 0));
        }
        // The last move repeats the end point after a long pause, then the finger lifts 100 ms
        // later, so the release happens slowly.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 4100, MotionEvent.ACTION_UP, x - dx, y, 0));
        Screens.settle(shop);
    }

    /**
     * The server-side customer record for the replacements' signed-in email.
     */
    private ShopStore.Customer customer() {
        return replacements.shop.store().findByEmail(Replacements.EMAIL);
    }

    /**
     * Returns the customer's single cart line, failing unless the cart holds exactly one.
     */
    private JsonObject onlyLine() {
        List<JsonObject> cart = customer().cart;
        assertEquals(1, cart.size());
        return cart.get(0);
    }

    //endregion
}
