package com.gartavio.core;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import antistatic.spinnerwheel.WheelHorizontalView;
import com.etsy.android.grid.StaggeredGridView;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.FilterDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.fragment.MainTabsFragment;
import com.gartavio.core.fragment.ManufacturerFragment;
import com.gartavio.core.fragment.MenuFragment;
import com.gartavio.core.fragment.MyBrandsFragment;
import com.gartavio.core.fragment.MyListFragment;
import com.gartavio.core.fragment.ProductListFragment;
import com.gartavio.core.fragment.SearchFragment;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.wishListModel.WishList;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Manufacturer;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.repository.CategoryStore;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

import static com.gartavio.lovely.Screens.menu;
import static com.gartavio.lovely.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop main screen: home tabs with paging, refresh and the filter sheet; the drawer
 * menu; search from the toolbar; brands with follow, My brands and the brand profile; the wish list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopBrowsingTest {
    private Context context;
    private Replacements replacements;
    private ActivityController<MainType1Activity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        replacements = Replacements.start(context);
        ConfigHelper.setToken(null);
        CategoryStore.reset();
        ApiClient.clear();
        VendorFollowRepository.getInstance().setVendorFollows(new ArrayList<>());
        WishListRepository.getInstance().setWishLists(new ArrayList<>());
    }

    @After
    public void tearDown() {
        replacements.stop();
    }

    @Test
    public void homeTabsPageRefreshAndFilterTheList() throws Exception {
        MainType1Activity shop = openShop();
        // On first open, without a refresh, the feed tab shows the followed brand's seven products.
        RecyclerView feed = tab(shop, 0).getView().findViewById(R.id.rvProducts);
        Screens.until(() -> feed.getAdapter().getItemCount() == 7);
        assertEquals("Lovely Closet", ((Product) item(feed, 0)).vendor.getVendorName());
        // Rows sit one under another, each with its picture from the replacement at the size of its view.
        Screens.until(() -> feed.getChildCount() > 1 && pictured(feed.getChildAt(0)));

        // Top deals rows show Like, Comment and Share; Comment opens the product's reviews.
        ((ViewPager) shop.findViewById(R.id.pager)).setCurrentItem(2, false);
        RecyclerView deals = tab(shop, 2).getView().findViewById(R.id.rvProducts);
        View deal = Screens.until(() -> {
            for (int i = 0; i < deals.getChildCount(); i++) {
                if (deals.getChildAt(i).findViewById(R.id.btnComment) != null && deals.getChildAt(i).isShown()) return deals.getChildAt(i);
            }
            return null;
        });
        for (int button : new int[]{R.id.btnLike, R.id.btnComment, R.id.btnShare}) {
            android.widget.ImageButton shown = deal.findViewById(button);
            assertTrue(shown.isShown() && shown.getHeight() > 0 && shown.getDrawable() != null);
        }
        deal.findViewById(R.id.btnComment).performClick();
        Intent reviews = shadowOf(shop).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals(((Product) item(deals, deals.getChildAdapterPosition(deal) - (((com.gartavio.core.adapter.ProductAdapter) deals.getAdapter()).isHeader(0) ? 1 : 0))).id, reviews.getStringExtra("product_id"));

        ProductListFragment newArrivals = tab(shop, 3);
        ((ViewPager) shop.findViewById(R.id.pager)).setCurrentItem(3);
        RecyclerView list = newArrivals.getView().findViewById(R.id.rvProducts);
        Screens.until(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("2024-06-10 10:00:00", ((Product) item(list, 0)).date_added);
        Screens.until(() -> list.getChildCount() > 2 && pictured(list.getChildAt(0)));
        assertFalse(newArrivals.getView().findViewById(R.id.btnRefresh).isShown());

        // Scrolling to the end asks for page 2, which holds the last two of 22.
        list.scrollToPosition(19);
        list.scrollBy(0, 200);
        Screens.until(() -> list.getAdapter().getItemCount() == 22);

        // Pull to refresh starts again from page 1.
        newArrivals.onRefresh();
        Screens.until(() -> list.getAdapter().getItemCount() == 20);

        // Filter sheet from the toolbar: category Fashion (with its children) leaves Fashion's seven products.
        filterByCategory(shop, 1);
        Screens.until(() -> list.getAdapter().getItemCount() == 7);
        for (int i = 0; i < 7; i++) {
            assertEquals("Fashion", ((Product) item(list, i)).category.get(0).name);
        }
        assertTrue(shop.filterSet);

        // A wrong filter undone: Reset goes back to the tab's own search and clears the filter mark.
        tap(shop, R.id.action_filter);
        Screens.settle(shop);
        dialogFragment(shop).getView().findViewById(R.id.btnRest).performClick();
        Screens.until(() -> list.getAdapter().getItemCount() == 20);
        assertFalse(shop.filterSet);

        // On sale filtered by Living matches nothing: the empty panel says so and holds Refresh.
        ProductListFragment onSale = tab(shop, 4);
        ((ViewPager) shop.findViewById(R.id.pager)).setCurrentItem(4);
        RecyclerView sale = onSale.getView().findViewById(R.id.rvProducts);
        Screens.until(() -> sale.getAdapter().getItemCount() == 3);
        filterByCategory(shop, 3);
        View refresh = onSale.getView().findViewById(R.id.btnRefresh);
        Screens.until(() -> sale.getAdapter().getItemCount() == 0 && refresh.isShown());
        assertTrue(onSale.getView().findViewById(R.id.llEmptyProd).isShown());

        // Restored by the system, a page of categories keeps them, and its open filter sheet shows its sort again.
        shop.menuListener.CategoriesClick("Shop", CategoryStore.getCategories());
        Screens.settle(shop);
        tap(shop, R.id.action_filter);
        Screens.settle(shop);
        String sort = Screens.text(dialogFragment(shop).getView(), R.id.tvSortName);
        MainType1Activity again = restored(shop);
        Screens.settle(again);
        assertEquals(sort, Screens.text(dialogFragment(again).getView(), R.id.tvSortName));
        List<String> pages = new ArrayList<>();
        for (android.support.v4.app.Fragment f : again.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainTabsFragment && ((MainTabsFragment) f).isCategory) {
                for (android.support.v4.app.Fragment page : f.getChildFragmentManager().getFragments()) pages.add(((ProductListFragment) page).getName());
            }
        }
        assertEquals(java.util.Arrays.asList("Fashion", "Beauty", "Living"), pages);
    }

    /** The community tab's stories and video rows open the video list at the tapped video; the strip's first cell records. */
    @Test
    public void storiesAndVideoRowsOfTheCommunityTabOpenTheVideoList() throws Exception {
        MainType1Activity shop = openShop();
        ((ViewPager) shop.findViewById(R.id.pager)).setCurrentItem(2);
        ProductListFragment topDeals = tab(shop, 2);
        RecyclerView stories = Screens.until(() -> (RecyclerView) topDeals.getView().findViewById(R.id.rvStory));
        // the record cell, then the followed shop's two stories, newest first
        Screens.until(() -> stories.getAdapter().getItemCount() == 3);
        String[] newestFirst = {"2", "1"};
        for (int i = 0; i < 2; i++) {
            Screens.row(stories, i + 1).findViewById(R.id.ivUserImage).performClick();
            Intent list = Screens.settle(shop);
            assertEquals(ProductDetailListActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(newestFirst[i], listed(list).id);
        }
        Screens.row(stories, 0).findViewById(R.id.ivUserImage).performClick();
        assertEquals(RecordActivity.class.getName(), Screens.settle(shop).getComponent().getClassName());

        RecyclerView videos = topDeals.getView().findViewById(R.id.rvProducts);
        Screens.until(() -> videos.getAdapter().getItemCount() > 3);
        Product second = (Product) item(videos, 1);
        Screens.row(videos, 2).performClick();  // under the strip
        Intent list = Screens.settle(shop);
        assertEquals(second.id, listed(list).id);
        assertTrue(list.getStringExtra(ProductDetailListActivity.TAG_SEARCH).contains("topdeals"));
    }

    /** The video a video list opens at: its cached list at its index. */
    private static Product listed(Intent list) {
        List<Product> videos = ProductCache.getInstance().getProduct(list.getIntExtra(ProductDetailListActivity.TAG_PRODUCT_KEY, -1));
        return videos.get(list.getIntExtra(ProductDetailListActivity.TAG_INDEX, -1));
    }

    @Test
    public void drawerCategoryShowsItsProductsAndLinksOpenTheirScreens() throws Exception {
        MainType1Activity shop = openShop();
        MenuFragment menu = menu(shop);
        // The toolbar's drawer toggle opens the menu on Me: the customer's links, no vendor buttons.
        tap(shop, context.getString(R.string.drawer_open));
        // Robolectric draws no frames, so the slide is stepped as each frame's drawing steps it.
        DrawerLayout drawer = shop.findViewById(R.id.drawer_layout);
        Screens.until(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        assertTrue(menu.getView().findViewById(R.id.btnLogout).isShown());
        assertFalse(menu.getView().findViewById(R.id.btnVendorLiveBroadcast).isShown());
        // A vendor field without the vendor id field shows no vendor panel.
        Login vendor = ConfigHelper.getLogin(context);
        vendor.add("31", "1");
        ConfigHelper.setLogin(context, vendor);
        menu.refresh();
        assertEquals(View.GONE, menu.getView().findViewById(R.id.llVendor).getVisibility());

        // Browse shows the category tree in place of the links; Fashion → Dresses: the category's four products.
        menu.getView().findViewById(R.id.btnBrowse).performClick();
        ListView tree = menu.getView().findViewById(R.id.listView);
        Screens.until(() -> tree.isShown() && tree.getChildCount() == 3);
        assertFalse(menu.getView().findViewById(R.id.btnMyList).isShown());
        menu.onChildClick((android.widget.ExpandableListView) tree, null, 0, 0, 0);
        ProductListFragment dresses = (ProductListFragment) top(shop);
        assertEquals("Dresses", dresses.getName());
        RecyclerView list = dresses.getView().findViewById(R.id.rvProducts);
        Screens.until(() -> list.getAdapter().getItemCount() == 4);

        menu.getView().findViewById(R.id.btnMyList).performClick();
        assertTrue(top(shop) instanceof MyListFragment);
        menu.getView().findViewById(R.id.btnOrderHistory).performClick();
        assertEquals(AccountOrderActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

        // Signed out, the header has no logout and My list sends the user to log in.
        ConfigHelper.setLogin(context, null);
        controller.pause().resume();
        assertEquals(View.GONE, menu.getView().findViewById(R.id.btnLogout).getVisibility());
        menu.getView().findViewById(R.id.btnMyBrands).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchShowsMatchesWithVendorRowsAndTheEmptyViewForNoMatch() throws Exception {
        MainType1Activity shop = openShop();
        tap(shop, R.id.action_search);
        SearchFragment search = (SearchFragment) top(shop);
        StaggeredGridView grid = search.getView().findViewById(R.id.grid_view);
        View empty = search.getView().findViewById(R.id.llEmptyProd);

        submit(shop, "linen");
        Screens.until(() -> grid.getAdapter().getCount() == 3);
        assertEquals(View.GONE, empty.getVisibility());

        submit(shop, "glow");
        Screens.until(() -> grid.getAdapter().getCount() == 1);
        Product vendorRow = (Product) grid.getAdapter().getItem(0);
        assertEquals(ProductType.BSEARCH, vendorRow.getProductType());
        assertEquals("Glow Lab", vendorRow.vendor.getVendorName());
        // A blank search is ignored: the results stay.
        submit(shop, "  ");
        assertEquals(1, grid.getAdapter().getCount());

        submit(shop, "zzz");
        Screens.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getCount());

        // From another screen the toolbar's search brings the one search screen back on top.
        menu(shop).getView().findViewById(R.id.btnMyList).performClick();
        Screens.settle(shop);
        tap(shop, R.id.action_search);
        Screens.settle(shop);
        assertSame(search, top(shop));
    }

    @Test
    public void brandsFollowUnfollowMyBrandsAndProfile() throws Exception {
        MainType1Activity shop = openShop();
        ProductListFragment brands = tab(shop, 1);
        ((ViewPager) shop.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView list = brands.getView().findViewById(R.id.rvProducts);
        // Header, then the two vendors not followed and the followed one.
        Screens.until(() -> list.getAdapter().getItemCount() == 4);
        // Scrolled to its end, the last brand row is drawn under the header.
        list.scrollToPosition(3);
        Screens.until(() -> list.findViewHolderForAdapterPosition(3) != null);

        // Following Glow Lab from its profile's header reaches the server and the follow list.
        VendorData glow = vendorRow(list, "Glow Lab");
        glow.isFollow = false;
        Intent profile = openProfile(shop, glow);
        BrandProfileActivity brand = Robolectric.buildActivity(BrandProfileActivity.class, profile).setup().get();
        Screens.settle(brand);
        assertEquals("Glow Lab", ((android.widget.TextView) brand.findViewById(R.id.tvName)).getText().toString());
        brand.findViewById(R.id.llFollow).performClick();
        Screens.until(() -> VendorFollowRepository.getInstance().getVendorFollow("2") != null);
        assertEquals(2, replacements.shop.store().findByEmail(Replacements.EMAIL).follows.size());
        // The follow broadcast reloads the feed with both brands' products.
        RecyclerView feed = tab(shop, 0).getView().findViewById(R.id.rvProducts);
        Screens.until(() -> feed.getAdapter().getItemCount() == 15);

        // My brands lists both; unfollowing one there removes it on the server.
        menu(shop).getView().findViewById(R.id.btnMyBrands).performClick();
        MyBrandsFragment myBrands = (MyBrandsFragment) top(shop);
        ListView rows = myBrands.getView().findViewById(R.id.lvMyBrands);
        Screens.until(() -> rows.getAdapter().getCount() == 2);
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.btnFollow).performClick();
        Screens.until(() -> VendorFollowRepository.getInstance().getVendorFollows().size() == 1);
        assertTrue(replacements.shop.store().findByEmail(Replacements.EMAIL).follows.contains("3"));
        Screens.until(() -> feed.getAdapter().getItemCount() == 8);
        assertEquals("Glow Lab", ((Product) item(feed, 0)).vendor.getVendorName());

        // Signed out, following sends the user to log in and leaves the follows as they are.
        ConfigHelper.setLogin(context, null);
        brand.findViewById(R.id.llFollow).performClick();
        assertEquals(IntroActivity.class.getName(), Screens.settle(brand).getComponent().getClassName());
        assertEquals(1, replacements.shop.store().findByEmail(Replacements.EMAIL).follows.size());
    }

    @Test
    public void manufacturerGridOpensAManufacturersProducts() throws Exception {
        MainType1Activity shop = openShop();
        shop.menuListener.MenuClick(new Category("Manufacturers", ActivityType.Manufacturer));
        ManufacturerFragment makers = (ManufacturerFragment) top(shop);
        StaggeredGridView grid = makers.getView().findViewById(R.id.grid_view);
        Screens.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals("Glow Lab", ((Manufacturer) grid.getAdapter().getItem(1)).name);
        // A new search loads the list again in place of the old one.
        makers.setSearch(new Search());
        Screens.settle(shop);
        assertEquals(3, grid.getAdapter().getCount());

        grid.performItemClick(null, 1, 1);
        ProductListFragment products = (ProductListFragment) top(shop);
        assertEquals("Glow Lab", products.getName());
        RecyclerView list = products.getView().findViewById(R.id.rvProducts);
        Screens.until(() -> list.getAdapter().getItemCount() == 8);
        for (int i = 0; i < 8; i++) assertEquals("12", ((Product) item(list, i)).manufacturer_id);
    }

    @Test
    public void wishListFromARowShowsInMyListAndRemovingThereRemovesItOnTheServer() throws Exception {
        MainType1Activity shop = openShop();
        ProductListFragment onSale = tab(shop, 4);
        ((ViewPager) shop.findViewById(R.id.pager)).setCurrentItem(4);
        RecyclerView list = onSale.getView().findViewById(R.id.rvProducts);
        Screens.until(() -> list.getAdapter().getItemCount() == 3);
        for (int i = 0; i < 2; i++) {
            wishMark(list, i).performClick();
            final int count = i + 1;
            Screens.until(() -> WishListRepository.getInstance().getWishLists().size() == count);
        }
        assertEquals(2, countWishes());

        menu(shop).getView().findViewById(R.id.btnMyList).performClick();
        MyListFragment myList = (MyListFragment) top(shop);
        ListView rows = myList.getView().findViewById(R.id.lvWishList);
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertTrue(Screens.text(row, R.id.tvProdStatus).matches("\\d+%"));
        // Row 1's cart panel is open when it is deleted, so opening row 0 later has no stale row to close.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.rlCart).performClick();
        // A second tap before the answer is refused by the server, and the refusal is shown.
        row.findViewById(R.id.flDelete).performClick();
        row.findViewById(R.id.flDelete).performClick();
        Screens.until(() -> rows.getAdapter().getCount() == 1 && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The product is not on your wish list", Screens.latestDialogMessage());
        assertEquals(1, countWishes());

        // The row's cart area opens its count wheel, and the cart button puts that count in the cart.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.rlCart).performClick();
        View open = rows.getAdapter().getView(0, null, rows);
        assertEquals(View.VISIBLE, open.findViewById(R.id.llCartView).getVisibility());
        ((WheelHorizontalView) open.findViewById(R.id.wvMaxCount)).setCurrentItem(1);
        open.findViewById(R.id.btnCart).performClick();
        String wished = ((WishList.Product) rows.getAdapter().getItem(0)).product_id;
        Screens.until(() -> CartRepository.getInstance().getCartProduct(wished) != null);
        assertEquals(1, CartRepository.getInstance().getCartProduct(wished).quantity);

        // Signed out, a row's wish mark sends the user to log in and adds nothing.
        ConfigHelper.setLogin(context, null);
        wishMark(list, 2).performClick();
        assertEquals(IntroActivity.class.getName(), Screens.settle(shop).getComponent().getClassName());
        assertEquals(1, countWishes());
    }

    @Test
    public void catalogueSearchRulesAndSignedOutErrors() throws Exception {
        replacements.signIn(context);
        Search byPrice = new Search();
        byPrice.sort = "price";
        byPrice.order = "ASC";
        byPrice.filters.add(filter(byPrice, "price", ">=", "20000"));
        byPrice.filters.add(filter(byPrice, "price", "<", "30000"));
        List<Product> found = products(byPrice);
        assertEquals("21000", found.get(0).price);
        for (Product p : found) assertTrue(Double.parseDouble(p.price) >= 20000 && Double.parseDouble(p.price) < 30000);

        Search onSaleOutsideBeauty = new Search();
        onSaleOutsideBeauty.filters.add(filter(onSaleOutsideBeauty, "special", ">", "0"));
        Search.Filter notBeauty = filter(onSaleOutsideBeauty, "category", "not_in", null);
        List<String> beauty = new ArrayList<>();
        beauty.add("200");
        notBeauty.value = beauty;
        onSaleOutsideBeauty.filters.add(notBeauty);
        assertEquals(2, products(onSaleOutsideBeauty).size());

        Search unknown = new Search();
        unknown.filters.add(filter(unknown, "colour", "=", "red"));
        assertEquals("Unknown search field: colour", failure(unknown));

        // Signed out, the wish list and follows answer the warning.
        Replacements.signOutOnServer();
        final Object[] answer = new Object[1];
        ApiClient.instance().setWishList("1", "", new ApiCallback<Void>() {
            @Override public void Failure(ApiError error) { answer[0] = error.message; }
        });
        assertEquals("User is not logged in", Screens.until(() -> answer[0]));
    }

    // region helpers

    /** Stored login → splash → the shop main screen, settled. */
    private MainType1Activity openShop() throws Exception {
        controller = Screens.startShop(context);
        return controller.get();
    }

    /** The screen saved, destroyed and created again from the saved state, as the system restores it. */
    private MainType1Activity restored(MainType1Activity shop) {
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainType1Activity.class, shop.getIntent()).setup(state);
        return controller.get();
    }

    private static android.support.v4.app.Fragment top(MainType1Activity shop) {
        List<android.support.v4.app.Fragment> list = new ArrayList<>();
        for (android.support.v4.app.Fragment f : shop.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.flContainer && !f.isHidden()) list.add(f);
        }
        return list.get(list.size() - 1);
    }

    /** Taps a toolbar control, which must show: a menu item by its id, or the drawer toggle by its description. */
    private static void tap(MainType1Activity shop, int id) {
        tap(shop.findViewById(id));
    }

    private static void tap(MainType1Activity shop, String description) {
        ArrayList<View> found = new ArrayList<>();
        shop.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tap(found.isEmpty() ? null : found.get(0));
    }

    private static void tap(View control) {
        assertTrue("the control does not show", control != null && control.isShown());
        control.performClick();
    }

    /** The toolbar's filter sheet on the shown tab, set to one category option and applied. */
    private static void filterByCategory(MainType1Activity shop, int option) throws Exception {
        tap(shop, R.id.action_filter);
        Screens.settle(shop);
        FilterDialog filter = (FilterDialog) dialogFragment(shop);
        filter.getView().findViewById(R.id.llFilterCategory).performClick();
        ListView options = filter.getView().findViewById(R.id.lvList);
        options.performItemClick(null, option, option);
        filter.getView().findViewById(R.id.btnApply).performClick();
    }

    private static Fragment dialogFragment(MainType1Activity shop) {
        List<Fragment> list = shop.getFragmentManager().getFragments();
        return list.get(list.size() - 1);
    }

    /** The row's picture is the one loaded for its view's size, not the 32 px placeholder. */
    private static boolean pictured(View row) {
        android.widget.ImageView image = row.findViewById(R.id.ivImage);
        return image.getWidth() > 0 && image.getDrawable() != null
                && image.getDrawable().getIntrinsicWidth() == image.getWidth()
                && image.getDrawable().getIntrinsicHeight() == image.getHeight();
    }

    private static Object item(RecyclerView list, int index) {
        return ((com.gartavio.core.adapter.ProductAdapter) list.getAdapter()).getItem(index);
    }

    private static VendorData vendorRow(RecyclerView list, String name) {
        com.gartavio.core.adapter.ProductAdapter adapter = (com.gartavio.core.adapter.ProductAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            VendorData v = ((Product) adapter.getItem(i)).vendor;
            if (name.equals(v.getVendorName())) return v;
        }
        throw new AssertionError("no vendor row " + name);
    }

    /** A vendor tap: MainType1Activity starts the brand profile. */
    private static Intent openProfile(MainType1Activity shop, VendorData vendor) {
        shop.shopListener.vendorClick(vendor);
        return shadowOf(shop).getNextStartedActivity();
    }

    /** A product row's wish mark, bound as the list binds it. */
    private static View wishMark(RecyclerView list, int position) {
        return Screens.row(list, position).findViewById(R.id.llMyList);
    }

    private static void submit(MainType1Activity shop, String text) {
        EditText edit = shop.getSupportActionBar().getCustomView().findViewById(R.id.etSearch);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private int countWishes() throws Exception {
        final Object[] answer = new Object[1];
        ApiClient.instance().getWishList(new ApiCallback<com.gartavio.core.models.wishListModel.WishList>() {
            @Override public void Success(com.gartavio.core.models.wishListModel.WishList w, Response r) { answer[0] = w.products.size(); }
        });
        return (Integer) Screens.until(() -> answer[0]);
    }

    private static Search.Filter filter(Search search, String field, String operand, String value) {
        Search.Filter f = search.newInstanceFilter();
        f.field = field;
        f.operand = operand;
        f.value = value;
        return f;
    }

    @SuppressWarnings("unchecked")
    private static List<Product> products(Search search) throws Exception {
        final Object[] answer = new Object[1];
        ApiClient.instance().getProducts(20, 1, search, new ApiCallback<List<Product>>() {
            @Override public void Success(List<Product> items, Response r) { answer[0] = items; }
            @Override public void Failure(ApiError error) { answer[0] = error.message; }
        });
        return (List<Product>) Screens.until(() -> answer[0]);
    }

    private static String failure(Search search) throws Exception {
        final Object[] answer = new Object[1];
        ApiClient.instance().getProducts(20, 1, search, new ApiCallback<List<Product>>() {
            @Override public void Success(List<Product> items, Response r) { answer[0] = "no failure"; }
            @Override public void Failure(ApiError error) { answer[0] = error.message; }
        });
        return (String) Screens.until(() -> answer[0]);
    }

    // endregion
}
