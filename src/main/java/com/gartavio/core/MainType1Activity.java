/*
 * Runs the main shopping screen: a drawer layout holds a left menu drawer, a right cart drawer and
 * a container where product, list, search and account screens stack on top of a root tab screen.
 * Requests from the menu callbacks and the product callbacks set a navigation field such as
 * product, category or vendor and then call showFragment. showFragment builds or reuses a
 * fragment, pauses and hides the old top, and pushes the new one onto fragmentStack.
 * fragmentRecords keeps a matching (type, label) record at the same index, and onBackPressed pops
 * both lists together. activityType mirrors the top record and decides which action-bar items
 * onPrepareOptionsMenu shows. Video products, vendor profiles and tapped product lists open
 * separate activities instead of stacking a fragment. loadMainContent must run first, because it
 * creates the action bar reference, the drawers, the search field and the shared fragments that
 * every other method uses.
 */
package com.gartavio.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.FilterDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.fragment.CancelReturnFragment;
import com.gartavio.core.fragment.CartFragment;
import com.gartavio.core.fragment.FeedbackFragment;
import com.gartavio.core.fragment.InviteFragment;
import com.gartavio.core.fragment.MainTabsFragment;
import com.gartavio.core.fragment.ManufacturerFragment;
import com.gartavio.core.fragment.MenuFragment;
import com.gartavio.core.fragment.MyBrandsFragment;
import com.gartavio.core.fragment.MyListFragment;
import com.gartavio.core.fragment.ProductDetailFragment;
import com.gartavio.core.fragment.ProductListFragment;
import com.gartavio.core.fragment.SearchFragment;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.BadgeDrawable;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Manufacturer;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.CategoryStore;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.lovely.R;

import com.google.gson.Gson;

import gartavio.library.utility.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * fragmentManager, fragmentStack, fragmentRecords, activityType, applyTitleFont and showFragments
 * are used here but not declared here, so they come from MainActivityBase; fragmentStack and
 * fragmentRecords are read as stacks with the root Main screen at index 0.
 */
public class MainType1Activity extends MainActivityBase {

    /**
     * Created in setupDrawerAndSearch, so it is still null if onPostCreate runs before
     * loadMainContent has finished; that is why onPostCreate checks for null.
     */
    private ActionBarDrawerToggle drawerToggle;
    private android.support.v7.app.ActionBar actionBar;
    /**
     * drawerLayout and both drawer views are looked up only after wrapContentInDrawer has put the
     * inflated drawer layout into the decor view, so they can't be found any earlier.
     */
    private DrawerLayout drawerLayout;
    private View leftDrawer;
    private View rightDrawer;

    /**
     * Root screen at the bottom of the stack; its getName() supplies the title whenever Main is
     * the top record.
     */
    private MainTabsFragment mainFragment2;
    private MenuFragment menuFragment;
    private CartFragment cartFragment;
    /**
     * One shared search screen: every Search request reuses it, so it keeps its results between
     * visits.
     */
    private SearchFragment searchFragment;

    private EditText searchEdit;
    /**
     * True while the search field is shown in the action bar; onBackPressed and the search menu
     * item use it to decide whether to call closeSearch.
     */
    private boolean searchActive;
    /**
     * Cleared by closeSearch, while lastSearchQuery survives, so going back to the Search screen
     * can refill the field with the last submitted query.
     */
    private String searchQuery;
    private String lastSearchQuery;
    /**
     * Set through shopListener.setFilter; updateFilterIcon picks the filled or plain filter icon
     * from it.
     */
    protected boolean filterSet = false;
    /**
     * Set through changeMainCategory; hides or shows the filter item only while Main is on top.
     */
    protected boolean mainFilterVisible = true;

    private FrameLayout leftBackground;
    private FrameLayout rightBackground;
    /**
     * True while the drawer indicator is shown and the left drawer can open;
     * setBackArrowMode(true) makes it false, which shows the back arrow and makes the home button
     * act as back.
     */
    private boolean backArrowEnabled = true;
    private FrameLayout actionbarLayout;

    /**
     * Navigation arguments: each callback stores one of these just before calling showFragment,
     * which reads it when it builds the screen, so a case reached without its field set has
     * nothing to build from.
     */
    protected Product product;
    protected Category category;
    protected List<Category> categories;
    protected Manufacturer manufacturer;
    protected VendorData vendor;
    protected Search eventSearch;
    protected List<String> categoryIds;
    protected String vendorId;
    /**
     * Sent on to ProductDetailActivity as "is_cart_mapping"; only productClick updates it, so
     * productVideoClick and searchClick reuse the last value.
     */
    protected boolean cartMapping = false;


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if( drawerToggle != null )
            drawerToggle.syncState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it touches the stack; closing the cart drawer also
        // turns off its delete mode.
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
            cartFragment.setShowDelete(false);
        } else {
            // An open product detail can take the back press for itself, for example to leave an
            // inner state, and then nothing else happens.
            if (fragmentStack.lastElement() instanceof ProductDetailFragment) {
                ProductDetailFragment prodDetailFragment = (ProductDetailFragment) fragmentStack.lastElement();
                if (prodDetailFragment.onBackPressed()) {
                    return;
                }
            }

            // Any back press that leaves a screen first restores the drawer indicator if the back
            // arrow was showing.
            if (!backArrowEnabled) {
                setBackArrowMode(false);
            }

            if (searchActive) {
                closeSearch();
            }


            // Only the root record is left, so the press goes to the base class and the screen
            // stack is not changed.
            if (fragmentStack.size() == 1) {
                super.onBackPressed();
            } else {
                // hide and show do not pause or resume a fragment, so onPause and onResume are
                // called by hand to keep each fragment's own pause and resume logic in step with
                // which one is visible.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                fragmentStack.lastElement().onPause();
                transaction.remove(fragmentStack.pop());
                fragmentStack.lastElement().onResume();
                transaction.show(fragmentStack.lastElement());
                transaction.commit();

                // Records are popped together with fragments, so index i in fragmentRecords keeps
                // describing index i in fragmentStack.
                fragmentRecords.pop();
                MainActivityBase.FragmentRecord stackFragment = fragmentRecords.lastElement();
                activityType = stackFragment.activityType;

                // Fragment의 데이터를 보존해야 하는 예외처리
                if (activityType == ActivityType.Search) {
                    // The uncovered Search screen gets its field back with the last submitted
                    // query, because closeSearch cleared searchQuery but not lastSearchQuery.
                    actionBar.setDisplayShowCustomEnabled(true);
                    searchActive = true;
                    searchEdit.setText(lastSearchQuery);
                    searchEdit.requestFocus();
                }

                if (activityType == ActivityType.Manufacturer_Prod_List) {
                    // The manufacturer field is cleared here; opening a manufacturer list again
                    // therefore needs manufacturerClick to set it first, because showFragment
                    // reads manufacturer.name.
                    manufacturer = null;
                }

                LogHelper.writeLogDebug("MainType1Activity", "fragmentTypeStack Cnt:" + fragmentRecords.size());
                LogHelper.writeLogDebug("MainType1Activity", "fragmentStack Cnt:" + fragmentStack.size());

                // The record's label becomes the title, except that Main takes its title from the
                // tab fragment's current name.
                setActionBarTitle(stackFragment.label);
                supportInvalidateOptionsMenu();

                if (activityType == ActivityType.Main) {
                    setActionBarTitle(mainFragment2.getName());
                }
            }
        }
    }

    /**
     * Central navigation: it handles a request for the screen already on top, then builds the
     * screen for fragmentType or starts an activity, checks login, removes an older copy of a
     * single-instance screen, and finally pushes the new screen with its record. label becomes
     * both the record label and the title.
     */
    public void showFragment(ActivityType fragmentType, String label) {
        LogHelper.writeLogDebug("MainType1Activity", "showFragment: " + fragmentType.toString() + ", fragmentType: " + activityType.toString());

        // Stays true except when a list replaces a list of the same type; then no record is added,
        // because one fragment was popped and one will be pushed, which keeps both stacks the same
        // length.
        boolean addFlag = true; // true-fragmentTypeStack.push()
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = null;

        boolean isShowMenu = false;
        boolean checkedLogin = false;

        Gson gson = StringUtils.CreateGsonBuilder();

        // Same type as the top: Prod_List and Prod_Categories drop the top fragment and rebuild,
        // keeping its record; Prod_Detail with the same label is a no-op; every other type just
        // closes the drawers.
        if (fragmentType == activityType) {
            if (activityType == ActivityType.Prod_List) {
                addFlag = false;
                transaction.remove(fragmentStack.pop());
            } else if (activityType == ActivityType.Prod_Categories) {
                addFlag = false;
                transaction.remove(fragmentStack.pop());
            } else if (activityType == ActivityType.Prod_Detail) {
                MainActivityBase.FragmentRecord stackFragment = fragmentRecords.lastElement();
                if (stackFragment.label.equals(label)) {
                    closeDrawers();
                    return;
                }
            } else {
                closeDrawers();
                return;
            }
        }

        switch (fragmentType) {
            case Main:
                // Pops every fragment above the root: with 4 records the loop runs for i = 1, 2,
                // 3, so 3 fragments are removed and mainFragment2 is left on the stack.
                for (int i = 1; i < fragmentRecords.size(); i++) {
                    transaction.remove(fragmentStack.pop());
                }
                // Records are reset to a single Main record so they match the one-fragment stack.
                fragmentRecords.clear();
                fragmentRecords.add(new MainActivityBase.FragmentRecord(fragmentType, label));

                activityType = fragmentType;
                fragmentStack.lastElement().onResume();
                transaction.show(fragmentStack.lastElement());
                transaction.commit();

                setActionBarTitle(label);
                supportInvalidateOptionsMenu();
                closeDrawers();

                return;
            case BAUBOX:
                // Opens another installed app by package name; the stack, records and title stay
                // as they are.
                String packageName = "com.gartavio.baubox";
                StringUtils.launch3rdApp(this, packageName);
                return;
            case MyList:
                fragment = new MyListFragment();
                // checkedLogin sends a logged-out user to IntroActivity instead of pushing this
                // screen; isShowMenu closes the drawers and the search field before the push.
                checkedLogin = true;
                isShowMenu = true;
                ((MyListFragment) fragment).setBauShopListener(shopListener);
                break;
            case MyBrand:
                fragment = new MyBrandsFragment();
                checkedLogin = true;
                isShowMenu = true;
                ((MyBrandsFragment) fragment).setBauShopListener(shopListener);
                break;
            case Invite:
                fragment = new InviteFragment();
                isShowMenu = true;
                ((InviteFragment) fragment).setBauShopListener(shopListener);
                break;
            case Feedback:
                fragment = new FeedbackFragment();
                isShowMenu = true;
                ((FeedbackFragment) fragment).setBauShopListener(shopListener);
                break;
            case CancelReturnList:
                fragment = new CancelReturnFragment();
                checkedLogin = true;
                isShowMenu = true;
                break;
            case Search:
                // The shared instance may already be added and hidden deeper in the stack; the
                // single-instance check and the isAdded branch below handle that.
                fragment = searchFragment;
                break;
            case Manufacturer:
                fragment = ManufacturerFragment.newInstance("제조사");
                isShowMenu = true;
                ((ManufacturerFragment) fragment).setBauShopListener(shopListener);
                break;
            case Prod_List: {
                // The category list searches by the category_id of the category set in
                // CategoryClick, with equality, sorted by views from most to fewest.
                fragment = ProductListFragment.newInstance(category.name, ProductType.P2, 10, true);
                isShowMenu = true;
                ((ProductListFragment) fragment).setBauShopListener(shopListener);

                Search search = ((ProductListFragment) fragment).getSearch();
                search.sort = "view";
                search.order = "DESC";
                search.name = category.name;
                search.filters = new ArrayList<Search.Filter>();
                Search.Filter filter = search.newInstanceFilter();
                filter.field = "category";
                filter.operand = "=";
                filter.value = category.category_id;
                search.filters.add(filter);
                ((ProductListFragment) fragment).setSearch(search, true);
            }
            break;
            case Manufacturer_Prod_List: {
                // Same query shape as Prod_List, but filtered on the selected manufacturer's
                // manufacturer_id.
                fragment = ProductListFragment.newInstance(manufacturer.name, ProductType.P2, 10, true);
                isShowMenu = true;
                ((ProductListFragment) fragment).setBauShopListener(shopListener);

                Search search = ((ProductListFragment) fragment).getSearch();
                search.sort = "view";
                search.order = "DESC";
                search.filters = new ArrayList<Search.Filter>();
                Search.Filter filter = search.newInstanceFilter();
                filter.field = "manufacturer";
                filter.operand = "=";
                filter.value = manufacturer.manufacturer_id;
                search.filters.add(filter);
                ((ProductListFragment) fragment).setSearch(search, true);
            }
            break;
            case Prod_Browse: {
                // Browsing matches any category in categoryIds (set by BrowseClick) through an
                // "in" filter joined with "and".
                fragment = ProductListFragment.newInstance(label, ProductType.P2, 10, false);
                isShowMenu = true;
                ((ProductListFragment) fragment).setBauShopListener(shopListener);

                Search search = ((ProductListFragment) fragment).getSearch();
                search.sort = "view";
                search.order = "DESC";
                search.filters = new ArrayList<Search.Filter>();
                Search.Filter filter = search.newInstanceFilter();
                filter.field = "category";
                filter.operand = "in";
                filter.logical_operand = "and";
                filter.value = categoryIds;
                search.filters.add(filter);
                ((ProductListFragment) fragment).setSearch(search, false);
            }
            break;
            case Vendor_Management_Product: {
                // The vendor filter is appended to the filters list that getSearch() already
                // holds, rather than to a new list as in the other cases, and results are sorted
                // newest first.
                fragment = ProductListFragment.newInstance("Vendor", ProductType.P1S, 10, true);
                isShowMenu = true;

                Search search = ((ProductListFragment) fragment).getSearch();
                search.sort = "date_added";
                search.order = "DESC";
                Search.Filter filter = search.newInstanceFilter();
                filter.field = "vendor_test";
                filter.operand = ">";
                filter.value = vendorId;
                search.filters.add(filter);

                ((ProductListFragment) fragment).setBauShopListener(shopListener);
                ((ProductListFragment) fragment).setSearch(search, true);
                break;
            }
            case Prod_Vendor: {
                // Only the vendor fields the profile screen shows are copied into a fresh
                // VendorData, which Gson turns into the JSON sent in "code_vendor"; the stack is
                // not changed.
                VendorData vendorCopy = new VendorData();
                vendorCopy.vendor_id = vendor.vendor_id;
                vendorCopy.firstname = vendor.getVendorName();
                vendorCopy.setDescription(vendor.getVendorDescription());
                vendorCopy.vendor_image = vendor.vendor_image;
                vendorCopy.vendor_background = vendor.vendor_background;

                String vendorStr = gson.toJson(vendorCopy);


                Intent intent = new Intent(getApplicationContext(), BrandProfileActivity.class);
                intent.putExtra("code_vendor", vendorStr);
                startActivityForResult(intent, ActivityType.BrandProfile.getValue());
                return;
            }
            case Prod_Event: {
                // The event list uses the Search object from eventClick exactly as given, with no
                // sort or filter set here.
                fragment = ProductListFragment.newInstance(label, ProductType.P2, 10, false);
                isShowMenu = true;
                ((ProductListFragment) fragment).setBauShopListener(shopListener);
                ((ProductListFragment) fragment).setSearch(eventSearch, false);

                break;
            }
            case Prod_Detail_Video: {
                // productVideoClick, searchClick and productClick of a video product route here. The product goes
                // to ProductDetailActivity as JSON together with the current cartMapping flag.
                String productStr = gson.toJson(product, Product.class);

                Intent intent = new Intent(this, ProductDetailActivity.class);
                intent.putExtra("product_tag", productStr);
                intent.putExtra("is_cart_mapping", cartMapping);
                startActivityForResult(intent, ActivityType.ProductVideo.getValue());
                return;
            }
            case Prod_Detail:
                // The detail screen is given the product stored by productClick before it is
                // added.
                fragment = new ProductDetailFragment();
                isShowMenu = true;
                ((ProductDetailFragment) fragment).setProduct(product);
                ((ProductDetailFragment) fragment).setBauShopListener(shopListener);
                break;


            case Prod_New:
                // The "New" list sorts by date added and excludes five fixed category ids through
                // one "not_in" filter.
                fragment = ProductListFragment.newInstance("New", ProductType.P2, 10, true);
                isShowMenu = true;
                ((ProductListFragment) fragment).setBauShopListener(shopListener);

                Search newSearch = ((ProductListFragment) fragment).getSearch();
                newSearch.sort = "date_added";
                newSearch.order = "DESC";
                List<String> ids = new ArrayList<String>();
                ids.add("181");
                ids.add("221");
                ids.add("211");
                ids.add("251");
                ids.add("371");
                Search.Filter newFilter = newSearch.newInstanceFilter();
                newFilter.field = "category";
                newFilter.operand = "not_in";
                newFilter.logical_operand = "and";
                newFilter.value = ids;
                newSearch.filters = new ArrayList<Search.Filter>();
                newSearch.filters.add(newFilter);
                ((ProductListFragment) fragment).setSearch(newSearch, true);
                break;
            case Prod_Categories:
                // Category tabs are built from the list stored by CategoriesClick.
                fragment = MainTabsFragment.newInstance("prod_categories", categories);
                isShowMenu = true;
                ((MainTabsFragment) fragment).setBauShopListener(shopListener);
                break;
            // Types with no case, for example MyAccount, leave fragment null and end in the toast
            // branch below.
            default:
                break;
        }

        if (fragment == null) {
            // No screen was built, so only a short toast is shown and activityType is set back to
            // Main, although the stack and records stay as they were.
            Toast.makeText(getApplicationContext(), "구현 중..", Toast.LENGTH_SHORT).show();
            activityType = ActivityType.Main;
        } else if (checkedLogin && !ConfigHelper.isLogin()) {
            // Starts IntroActivity for a result; nothing is pushed, so a user who logs in has to
            // request the screen again.
            Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
            startActivityForResult(intent, ActivityType.Intro.getValue());
        } else {
            // MyList/MyAccount/Search 화면이 스택에 중복되지 않도록 기존 항목을 제거
            if (fragmentType == ActivityType.MyList ||
                    fragmentType == ActivityType.MyAccount ||
                    fragmentType == ActivityType.Search) {

                // Starts at 1 so the root is never removed. Example: records [Main, Search,
                // Prod_Detail] and a new Search request: i = 1 matches, both lists drop index 1,
                // the shared search fragment is not removed from the transaction, and the push
                // below gives [Main, Prod_Detail, Search].
                for (int i = 1; i < fragmentRecords.size(); i++) {
                    MainActivityBase.FragmentRecord stackFragment = fragmentRecords.get(i);
                    if (stackFragment.activityType == fragmentType) {
                        fragmentRecords.remove(i);
                        Fragment delete = fragmentStack.remove(i);
                        // The one search screen stays added, so it keeps its container and results.
                        if (delete != fragment) transaction.remove(delete);
                        break;
                    }
                }
            }


            if (addFlag) {
                // One record per pushed fragment, so the records stay index-aligned with
                // fragmentStack.
                fragmentRecords.add(new MainActivityBase.FragmentRecord(fragmentType, label));
            }

            // Only screens flagged isShowMenu close the drawers and the search field; Search
            // itself is not flagged, so startSearch's field stays visible.
            if (isShowMenu) {
                closeDrawers();
                closeSearch();
            }


            // Must be set before supportInvalidateOptionsMenu below, because onPrepareOptionsMenu
            // picks the items from activityType.
            activityType = fragmentType;
            // A fragment still added was paused by hand when it was hidden, so it is resumed by hand.
            if (fragment.isAdded()) {
                fragment.onResume();
            } else {
                transaction.add(R.id.flContainer, fragment);
            }
            transaction.show(fragment);

            // The old top is paused and hidden, not removed, so back can show it again with its
            // state.
            if (fragmentStack.size() > 0) {
                fragmentStack.lastElement().onPause();
                transaction.hide(fragmentStack.lastElement());
            }

            fragmentStack.push(fragment);
            transaction.commit();
            // Applies the commit at once, so the new fragment is attached before the title and
            // menu are refreshed.
            fragmentManager.executePendingTransactions();

            setActionBarTitle(label);
            supportInvalidateOptionsMenu();
        }
    }

    public MainType1Activity() {
        // Hands the main layout resource to the base class's onCreate(int) overload while the
        // activity object is being constructed.
        onCreate(R.layout.activity_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so this comes before
        // super.onCreate. The overlay lets content draw under the action bar, which is why the
        // layout code pads the content by the bar height.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Moves the decor view's first child into drawer_content of the inflated drawer layout and
     * adds that layout back to the decor view, so the drawers slide over the action bar too. It
     * calls menuFragment.setStatusBarSize, so menuFragment must exist first.
     */
    private void wrapContentInDrawer() {

        actionbarLayout = (FrameLayout) findViewById(R.id.flActionbarLayout);
        // Move the decor view's content into the drawer layout
        DrawerLayout newContent = (DrawerLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_main_child, null);


        ViewGroup contentParent = (ViewGroup) getWindow().getDecorView();
        // Expects the decor view's child 0 to be the whole content root; that view is detached
        // here and inserted at the top of drawer_content.
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        ((LinearLayout) newContent.findViewById(R.id.drawer_content)).addView(content, 0);

        int statusBarHeight = getStatusBarMargin(); //29
        int actionbarHeight = getActionBarHeight(); //51
        int navigationBottomPadding = 0;

        boolean hasMenuKey = ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);


        // With neither a permanent menu key nor a hardware back key, the device is taken to draw
        // an on-screen navigation bar, so the drawers get bottom padding of its height; otherwise
        // the padding stays 0.
        if (!hasMenuKey && !hasBackKey) {
            navigationBottomPadding = getNavigationBarHeight();
        }

        newContent.findViewById(R.id.flLeftDrawer).setPadding(0, 0, 0, navigationBottomPadding);

        // The cart drawer starts below the status margin plus the action bar height, so its
        // content isn't drawn under the overlaid bar.
        newContent.findViewById(R.id.flRightDrawer).setPadding(0, statusBarHeight + actionbarHeight, 0, navigationBottomPadding);

        // From KitKat on, the bar area and the toolbar container padding reserve the status margin
        // plus the action bar height, and the status bar strip is sized to the real status bar
        // height; on older versions only the action bar height is reserved and the strip gets
        // height 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            ViewGroup.LayoutParams params = actionbarLayout.getLayoutParams();
            params.height = statusBarHeight + actionbarHeight;

            newContent.findViewById(R.id.container_toolbar).setPadding(0, statusBarHeight + actionbarHeight, 0, 0);
            newContent.findViewById(R.id.flLeftBackground).setPadding(0, getStatusBarHeight(), 0, navigationBottomPadding);

            menuFragment.setStatusBarSize(getStatusBarHeight());
            View statusBar = newContent.findViewById(R.id.flStatusBar);
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            // The height is changed on the existing LayoutParams object; the view picks it up when
            // the tree is added and laid out at the end.
            layoutParams.height = getStatusBarHeight();

        } else {
            ViewGroup.LayoutParams params = actionbarLayout.getLayoutParams();
            params.height = actionbarHeight;

            newContent.findViewById(R.id.container_toolbar).setPadding(0, actionbarHeight, 0, 0);
            newContent.findViewById(R.id.flLeftBackground).setPadding(0, 0, 0, navigationBottomPadding);
            menuFragment.setStatusBarSize(getStatusBarHeight());
            newContent.findViewById(R.id.flStatusBar).getLayoutParams().height = 0;
        }
        contentParent.addView(newContent);
    }


    /**
     * Reads the platform's status_bar_height dimension in pixels; getIdentifier returns 0 when the
     * name isn't found, and the method then returns 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }


    /**
     * A fixed 29 dp turned into pixels by DisplayUtils; it is used for padding, while
     * getStatusBarHeight gives the system's real height.
     */
    private int getStatusBarMargin() {
        return DisplayUtils.DpToPixel(getApplicationContext(), 29);
    }


    /**
     * A fixed 51 dp turned into pixels by DisplayUtils; used as the action bar height in all
     * padding sums.
     */
    private int getActionBarHeight() {
        return DisplayUtils.DpToPixel(getApplicationContext(), 51);
    }

    /**
     * Same lookup as getStatusBarHeight but for navigation_bar_height; returns 0 when the
     * dimension doesn't exist.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int navigationBarHeight = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }


    /**
     * Builds the drawer toggle and the search field; drawerLayout, both drawer views and actionBar
     * must already be set, which loadMainContent does first.
     */
    private void setupDrawerAndSearch() {

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // While one drawer is open the other is locked closed, so it cannot be swiped
                // in; closing unlocks it again.
                if (drawerView.equals(leftDrawer)) {
                    setRightDrawerGravity(true);
                }

                if (drawerView.equals(rightDrawer)) {
                    setLeftDrawerGravity(true);
                    // Opening the cart drawer replaces the title with the cart title;
                    // onDrawerClosed puts back the title of the top record.
                    setActionBarTitle(getString(R.string.fragment_cart_title));
                }

                // Opening either drawer hides the search field and keyboard, and the menu is
                // rebuilt for the drawer state.
                closeSearch();
                supportInvalidateOptionsMenu();
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (drawerView.equals(leftDrawer)) {
                    setRightDrawerGravity(false);
                }

                if (drawerView.equals(rightDrawer)) {
                    setLeftDrawerGravity(false);
                    // Closing the cart drawer always leaves its delete mode, so it reopens in
                    // normal mode.
                    cartFragment.setShowDelete(false);

                    // Main takes the tab fragment's current name rather than its record label, as
                    // in onBackPressed.
                    if (fragmentRecords.lastElement().activityType == ActivityType.Main) {
                        setActionBarTitle(mainFragment2.getName());
                    } else {
                        setActionBarTitle(fragmentRecords.lastElement().label);
                    }
                }

                supportInvalidateOptionsMenu();
            }

            // The drawer layout's own scrim is made transparent below; instead the matching
            // background view gets the scrim colour faded by slideOffset, which runs from 0 when
            // closed to 1 when fully open.
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (drawerView.equals(leftDrawer)) {
                    int scrimColor = getResources().getColor(R.color.drawer_scrim_color);
                    int newColor = DisplayUtils.getFadeBackgroundColor(scrimColor, slideOffset);
                    leftBackground.setBackgroundColor(newColor);
                    leftBackground.invalidate();
                }

                if (drawerView.equals(rightDrawer)) {
                    int scrimColor = getResources().getColor(R.color.drawer_scrim_color);
                    int newColor = DisplayUtils.getFadeBackgroundColor(scrimColor, slideOffset);
                    rightBackground.setBackgroundColor(newColor);
                    rightBackground.invalidate();
                }

            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        // A transparent scrim leaves dimming to the background views that onDrawerSlide colours.
        drawerLayout.setScrimColor(getResources().getColor(R.color.transparent));

        drawerToggle.setDrawerIndicatorEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // This arrow is what the home button shows while setBackArrowMode turns the drawer
        // indicator off.
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_24dp);
        actionBar.setElevation(0f);
        actionBar.setDisplayShowCustomEnabled(false);
        // The search layout is installed as the custom view but kept hidden until startSearch
        // enables custom display.
        actionBar.setCustomView(R.layout.actionbar_search);

        // The field is looked up once here; startSearch, closeSearch and onBackPressed all use
        // this reference.
        searchEdit = (EditText) actionBar.getCustomView().findViewById(R.id.etSearch);

        searchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // On the keyboard's search action the text is saved as both the current and
                    // the last query, given to the search screen, and the keyboard is hidden;
                    // returning false leaves the event unconsumed.
                    case EditorInfo.IME_ACTION_SEARCH:
                        searchQuery = v.getText().toString();
                        lastSearchQuery = searchQuery;
                        searchFragment.setSearchText(v.getText().toString());

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }


    /**
     * true locks the menu drawer closed and false unlocks it. Nothing happens while
     * backArrowEnabled is false, which is why setBackArrowMode locks before clearing the flag and
     * sets the flag before unlocking.
     */
    private void setLeftDrawerGravity(boolean isCenter) {

        if (backArrowEnabled) {
            // Locked shut instead of CENTER gravity, which this DrawerLayout takes for a second right-edge drawer and throws.
            drawerLayout.setDrawerLockMode(isCenter ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawer);
        }
    }


    private void toggleLeftDrawer() {
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            drawerLayout.openDrawer(leftDrawer);
        }
    }


    /**
     * true locks the cart drawer closed; false also sets its gravity back to END and unlocks it.
     * The LayoutParams are set again so the gravity change applies. Nothing happens in back arrow
     * mode.
     */
    private void setRightDrawerGravity(boolean isCenter) {
        if (backArrowEnabled) {
            android.support.v4.widget.DrawerLayout.LayoutParams params = (android.support.v4.widget.DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
            if (isCenter) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
            } else {
                params.gravity = Gravity.END;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightDrawer);
            }
            rightDrawer.setLayoutParams(params);
        }
    }

    private void toggleRightDrawer() {
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);

        } else {
            drawerLayout.openDrawer(rightDrawer);
        }
    }


    /**
     * Asks both drawers to close; used before most navigation so no drawer stays over the new
     * screen.
     */
    private void closeDrawers() {
        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);
    }

    // Shows title in the action bar, in the title font.
    public void setActionBarTitle(String title) {
        applyTitleFont(title);
    }

    /**
     * on shows the back arrow and locks the menu drawer; off brings back the indicator, syncs it
     * with the drawer state and unlocks. The order of each pair around backArrowEnabled matters
     * because setLeftDrawerGravity only works while that flag is true.
     */
    private void setBackArrowMode(boolean on) {
        if (on) {
            setLeftDrawerGravity(true);
            backArrowEnabled = false;
            // With the indicator off, the toggle shows the home-as-up arrow set in
            // setupDrawerAndSearch.
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            backArrowEnabled = true;
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
            setLeftDrawerGravity(false);
        }
    }

    /**
     * Setup order matters: action bar, root record, shared fragments, then wrapContentInDrawer
     * (needs menuFragment), then view lookups and fragment manager, then setupDrawerAndSearch
     * (needs drawerLayout and actionBar), then the repository contexts and listeners.
     */
    @Override
    protected void loadMainContent() {
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);
        actionBar = getSupportActionBar();
        // MainActivityBase hides the bar; this screen keeps its drawer toggle, title, search, filter and cart there.
        actionBar.show();

        // The root record is Main, matching mainFragment2, which showFragments places at the
        // bottom of the stack.
        fragmentRecords.add(new MainActivityBase.FragmentRecord(ActivityType.Main, getApplicationContext().getResources().getString(R.string.activity_main)));
        setActionBarTitle(getApplicationContext().getResources().getString(R.string.activity_main));

        mainFragment2 = MainTabsFragment.newInstance("main");
        mainFragment2.setBauShopListener(shopListener);
        menuFragment = MenuFragment.newInstance(CategoryStore.getCategories());
        menuFragment.setMenuClickListener(menuListener);
        cartFragment = new CartFragment();
        cartFragment.setBauShopListener(shopListener);
        searchFragment = new SearchFragment();
        searchFragment.setBauShopListener(shopListener);

        wrapContentInDrawer();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.flLeftDrawer);
        rightDrawer = findViewById(R.id.flRightDrawer);
        leftBackground = (FrameLayout) findViewById(R.id.flLeftBackground);
        rightBackground = (FrameLayout) findViewById(R.id.flRightBackground);

        fragmentManager = getSupportFragmentManager();
        showFragments(mainFragment2, menuFragment, cartFragment);
        // The feed tab and the rows' wish marks load from these lists.
        VendorFollowRepository.getInstance().refresh();
        WishListRepository.getInstance().refresh();

        setupDrawerAndSearch();

        ApiCallback.setContext(getApplicationContext());
        // CartRepository gets the shop listener so it can call refreshCart and refreshShipping on
        // this activity.
        CartRepository.setShopListener(shopListener);
        CartRepository.setContext(getApplicationContext());
        // The saved cards, so checkout starts with the default one.
        PaymentStore.refresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle has to see configuration changes to keep its indicator correct, for example
        // after rotation.
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides every item, then shows items for the state: none while the menu drawer is open, delete
     * only for a non-empty cart while the cart drawer is open, and otherwise a set chosen by
     * activityType. A null activityType leaves the menu untouched and returns true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        if (activityType != null) {
            LogHelper.writeLogDebug("MainType1Activity", "onPrepareOptionsMenu:" + activityType.toString());

            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }

            if (drawerLayout.isDrawerOpen(leftDrawer)) {
                result = super.onPrepareOptionsMenu(menu);
            } else if (drawerLayout.isDrawerOpen(rightDrawer) == true) {
                if (CartRepository.getInstance().getCartProductSize() > 0) {
                    menu.findItem(R.id.action_delete).setVisible(true);
                }
                result = super.onPrepareOptionsMenu(menu);
            } else {
                switch (activityType) {
                    case Main:
                    case Prod_List:
                    case Manufacturer_Prod_List:
                    case Prod_New:
                    case Prod_Categories:
                        menu.findItem(R.id.action_search).setVisible(true);
                        menu.findItem(R.id.action_cart).setVisible(true);
                        menu.findItem(R.id.action_filter).setVisible(true);
                        updateFilterIcon(menu);
                        break;
                    case Search:
                        // Search, vendor, event and detail screens switch to back arrow mode each
                        // time the menu is prepared while they are on top.
                        setBackArrowMode(true);
                        menu.findItem(R.id.action_cart).setVisible(true);

                        // A non-empty current query keeps the search field visible when the menu
                        // is rebuilt, for example after the drawers close.
                        if (StringUtils.IsNullOrWhiteSpace(searchQuery) == false) {
                            actionBar.setDisplayShowCustomEnabled(true);
                        }
                        break;
                    case MyList:
                        menu.findItem(R.id.action_search).setVisible(true);
                        menu.findItem(R.id.action_delete).setVisible(true);
                        menu.findItem(R.id.action_cart).setVisible(true);
                        break;
                    case MyBrand:
                    case Invite:
                    case Feedback:
                    case CancelReturnList:
                    case MyAccount:
                        menu.findItem(R.id.action_cart).setVisible(true);
                        break;
                    case Manufacturer:
                        menu.findItem(R.id.action_cart).setVisible(true);
                        break;
                    case Prod_Vendor:
                        setBackArrowMode(true);
                        menu.findItem(R.id.action_cart).setVisible(true);
                        menu.findItem(R.id.action_filter).setVisible(true);
                        updateFilterIcon(menu);
                        break;
                    case Prod_Event:
                        menu.findItem(R.id.action_cart).setVisible(true);
                        setBackArrowMode(true);
                        break;
                    case Vendor_Management_Product:
                        menu.findItem(R.id.action_filter).setVisible(true);
                        menu.findItem(R.id.action_cart).setVisible(true);
                        break;
                    case Prod_Detail:
                    case Prod_Detail_Video:
                        setBackArrowMode(true);
                        menu.findItem(R.id.action_cart).setVisible(true);
                        break;
                    case LeftMenu:
                        menu.findItem(R.id.action_search).setVisible(true);
                        break;
                    case RightMenu:
                        menu.findItem(R.id.action_search).setVisible(true);
                        menu.findItem(R.id.action_delete).setVisible(true);

                        menu.findItem(R.id.action_cart).setVisible(true);
                        break;
                    default:
                        break;
                }

                // The cart item's icon must be a LayerDrawable; BadgeDrawable writes the cart's
                // product count onto it, so the badge follows every invalidate after a cart
                // change.
                MenuItem item = menu.findItem(R.id.action_cart);
                LayerDrawable icon = (LayerDrawable) item.getIcon();
                BadgeDrawable.setBadgeCount(getApplicationContext(), icon, CartRepository.getInstance().getCartProductSize());

                result = super.onPrepareOptionsMenu(menu);
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // In back arrow mode with the cart drawer closed, home hides the keyboard and acts
                // as back; otherwise it closes an open cart drawer or toggles the menu drawer.
                if (backArrowEnabled == false &&
                        !drawerLayout.isDrawerOpen(rightDrawer) &&
                        !drawerLayout.isDrawerOpen(rightDrawer)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

                    onBackPressed();
                    result = true;
                } else {
                    if (drawerLayout.isDrawerOpen(rightDrawer)) {
                        toggleRightDrawer();
                    } else {
                        toggleLeftDrawer();
                    }
                    result = true;
                }
                break;
            case R.id.action_cart:
                toggleRightDrawer();
                result = true;
                break;
            case R.id.action_delete:
                // With the cart drawer open, the wish list leaves delete mode first if MyList is
                // on top, then the cart's delete mode flips and the icon swaps between delete and
                // done.
                if (drawerLayout.isDrawerOpen(rightDrawer)) {
                    if (fragmentRecords.lastElement().activityType == ActivityType.MyList) {
                        MyListFragment wishListFragment = (MyListFragment) fragmentStack.lastElement();
                        wishListFragment.setShowDelete(false);
                    }
                    if (cartFragment.getShowDelete()) {
                        item.setIcon(R.drawable.actionbar_delete_24dp);
                        cartFragment.setShowDelete(false);
                    } else {
                        item.setIcon(R.drawable.actionbar_done_24dp);
                        cartFragment.setShowDelete(true);
                    }
                }

                // This block runs whether or not the cart drawer is open; with the drawer closed
                // it alone flips the wish list's delete mode and swaps the icon.
                if (fragmentRecords.lastElement().activityType == ActivityType.MyList) {
                    MyListFragment wishListFragment = (MyListFragment) fragmentStack.lastElement();
                    if (wishListFragment.getShowDelete()) {
                        item.setIcon(R.drawable.actionbar_delete_24dp);
                        wishListFragment.setShowDelete(false);
                    } else {
                        item.setIcon(R.drawable.actionbar_done_24dp);
                        wishListFragment.setShowDelete(true);
                    }
                }
                result = true;
                break;
            case R.id.action_search:
                // The search item toggles: it hides the field when search is active, or else opens
                // the Search screen with an empty query.
                if (searchActive) {
                    closeSearch();
                } else {
                    startSearch("");
                }

                result = true;
                break;
            case R.id.action_filter:
                // The filter goes to the top fragment, cast by the top record's type: tab screens
                // open their own filter, "New", vendor and vendor-management lists use the Main
                // filter type, and category and manufacturer lists use the Category type. The item
                // is always reported as handled.
                MainActivityBase.FragmentRecord stackFragment = fragmentRecords.lastElement();

                if (stackFragment.activityType == ActivityType.Main) {
                    MainTabsFragment mainFragment = (MainTabsFragment) fragmentStack.lastElement();
                    mainFragment.showFilter();
                    result = true;
                } else if (stackFragment.activityType == ActivityType.Prod_New) {
                    ProductListFragment prodListFragment = (ProductListFragment) fragmentStack.lastElement();
                    prodListFragment.showFilter(FilterDialog.FilterType.Main);
                    result = true;
                } else if (stackFragment.activityType == ActivityType.Prod_List) {
                    ProductListFragment prodListFragment = (ProductListFragment) fragmentStack.lastElement();
                    prodListFragment.showFilter(FilterDialog.FilterType.Category);
                    result = true;
                } else if (stackFragment.activityType == ActivityType.Manufacturer_Prod_List) {
                    ProductListFragment prodListFragment = (ProductListFragment) fragmentStack.lastElement();
                    prodListFragment.showFilter(FilterDialog.FilterType.Category);
                    result = true;
                } else if (stackFragment.activityType == ActivityType.Prod_Vendor) {
                    ProductListFragment prodListFragment = (ProductListFragment) fragmentStack.lastElement();
                    prodListFragment.showFilter(FilterDialog.FilterType.Main);
                    result = true;
                } else if (stackFragment.activityType == ActivityType.Vendor_Management_Product) {
                    ProductListFragment prodListFragment = (ProductListFragment) fragmentStack.lastElement();
                    prodListFragment.showFilter(FilterDialog.FilterType.Main);
                    result = true;
                } else if (stackFragment.activityType == ActivityType.Prod_Categories) {
                    MainTabsFragment mainFragment = (MainTabsFragment) fragmentStack.lastElement();
                    mainFragment.showFilter();
                    result = true;
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }

    /**
     * Shows the field with the given text, opens or moves the Search screen to the top, then
     * forces the keyboard. If Search is already on top, showFragment only closes the drawers, and
     * the field and keyboard are still shown.
     */
    private void startSearch(String searchQuery) {
        closeDrawers();
        actionBar.setDisplayShowCustomEnabled(true);
        searchActive = true;
        searchEdit.setText(searchQuery);
        searchEdit.requestFocus();
        showFragment(ActivityType.Search, "Search");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Clears only searchQuery; lastSearchQuery is kept so back navigation to Search can restore
     * the text.
     */
    private void closeSearch() {
        searchActive = false;
        searchQuery = "";
        actionBar.setDisplayShowCustomEnabled(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

    }

    /**
     * Visibility is changed here only on Main; the icon is set for any screen that calls this,
     * based on whether a filter is applied.
     */
    private void updateFilterIcon(Menu menu) {
        if (activityType == ActivityType.Main) {
            menu.findItem(R.id.action_filter).setVisible(mainFilterVisible);
        }

        if (filterSet) {
            menu.findItem(R.id.action_filter).setIcon(R.drawable.actionbar_filter_set_24dp);
        } else {
            menu.findItem(R.id.action_filter).setIcon(R.drawable.actionbar_filter_24dp);
        }
    }

    /**
     * Menu drawer callbacks: each one stores what the target screen needs and then calls
     * showFragment with the type and title.
     */
    MenuFragment.MenuClickListener menuListener = new MenuFragment.MenuClickListener() {
        @Override
        public void MenuClick(Category category) {
            showFragment(category.activityType, category.name);
        }

        @Override
        public void CategoryClick(Category category) {
            // The category must be stored before showFragment, because the Prod_List case builds
            // its query from this field.
            MainType1Activity.this.category = category;
            LogHelper.writeLog("MainType1Activity", MainType1Activity.this.category.name);
            showFragment(category.activityType, category.name);
        }


        @Override
        public void CategoriesClick(final String name, List<Category> categories) {
            MainType1Activity.this.categories = categories;
            showFragment(ActivityType.Prod_Categories, name);
        }


        @Override
        public void VendorProduct(final String vendor_id) {
            vendorId = vendor_id;
            showFragment(ActivityType.Vendor_Management_Product, getString(R.string.menu_me_vendor_product));
        }

        @Override
        public void MyBrandClick() {
            showFragment(ActivityType.MyBrand, getString(R.string.menu_me_my_brands));
        }

        @Override
        public void showCart() {
            // Toggles the menu drawer, which is normally the open one, and then the cart drawer,
            // which swaps the open drawer.
            toggleLeftDrawer();
            toggleRightDrawer();
        }
    };


    /**
     * Shared with every fragment built here and with CartRepository; its callbacks drive
     * navigation, title, filter icon and cart refresh on this activity.
     */
    ProductActionListener shopListener = new ProductActionListener() {

        @Override
        public void productClick(Product product, boolean isCartMapping) {
            MainType1Activity.this.product = product;
            cartMapping = isCartMapping;
            // A product with neither video nor live opens the shop detail.
            boolean video = "1".equals(product.live_use) || !"0".equals(product.video_type);
            showFragment(video ? ActivityType.Prod_Detail_Video : ActivityType.Prod_Detail, MainType1Activity.this.product.getName());
        }

        @Override
        public void productVideoClick(Product product) {
            MainType1Activity.this.product = product;
            // cartMapping is not updated here, so the video activity gets the value left by the
            // last productClick.
            showFragment(ActivityType.Prod_Detail_Video, MainType1Activity.this.product.getName());
        }


        @Override
        public void searchClick(String query, Product product) {
            MainType1Activity.this.product = product;
            // Saves the query as both current and last before opening the video detail, so a later
            // return to Search can show it.
            MainType1Activity.this.searchQuery = query;
            MainType1Activity.this.lastSearchQuery = query;
            LogHelper.writeLogDebug("MainType1Activity", "searchClick: " + searchQuery);
            showFragment(ActivityType.Prod_Detail_Video, MainType1Activity.this.product.getName());
        }

        @Override
        public void BrowseClick(String name, List<String> categoriesId) {
            // Stored for the Prod_Browse case, which puts the whole list into an "in" filter.
            categoryIds = categoriesId;
            showFragment(ActivityType.Prod_Browse, name);
        }

        @Override
        public void manufacturerClick(Manufacturer manufacturer) {
            MainType1Activity.this.manufacturer = manufacturer;
            showFragment(ActivityType.Manufacturer_Prod_List, manufacturer.name);
        }

        @Override
        public void vendorClick(VendorData vendor) {
            MainType1Activity.this.vendor = vendor;
            showFragment(ActivityType.Prod_Vendor, vendor.getVendorName());
        }

        @Override
        public void eventClick(String title, Search search) {
            eventSearch = search;
            showFragment(ActivityType.Prod_Event, title);
        }

        @Override
        public void refreshCart() {

            // The cart refresh and the menu rebuild are posted to the UI thread, so they touch
            // views there whichever thread calls refreshCart.
            runOnUiThread(new Runnable() {
                public void run() {
                    cartFragment.refreshCart();
                    supportInvalidateOptionsMenu();
                }
            });
        }

        @Override
        public void refreshShipping() {
            runOnUiThread(new Runnable() {
                public void run() {
                    cartFragment.refreshShipping();
                }
            });
        }

        @Override
        public void showMenu() {
            drawerLayout.openDrawer(leftDrawer);
        }

        @Override
        public void closeMenu() {
            closeDrawers();
        }


        @Override
        public void setFilter(boolean filterSet) {
            MainType1Activity.this.filterSet = filterSet;
            supportInvalidateOptionsMenu();
        }

        @Override
        public void setTitleText(String title) {
            setActionBarTitle(title);
        }

        @Override
        public void setActionbarStatus(boolean isVisible) {
        }

        @Override
        public void changeMainCategory(boolean isVisible) {
            mainFilterVisible = isVisible;
            supportInvalidateOptionsMenu();
        }

        @Override
        public void logout() {
            // Logging out pops one screen as back would, then lets the menu drawer update itself
            // if it exists.
            onBackPressed();
            if (menuFragment != null) {
                menuFragment.logout();
            }
        }

        @Override
        public void finish() {
            // finish here means leaving the current screen through back handling, not ending the
            // activity.
            onBackPressed();
        }

        @Override
        public void manageBrand() {
            showFragment(ActivityType.MyBrand, getString(R.string.menu_me_my_brands));
        }

        @Override
        public void productListClick(String name, int page, int position, ArrayList<AbsListItem> list, Search search) {
            // The list goes to the video list under a new cache key, opened at the tapped item.
            List<Product> products = new ArrayList<>();
            // Each item is cast to Product; the list must hold only products, or the cast throws.
            for (AbsListItem item : list) {
                products.add((Product) item);
            }
            // The activity receives only the cache key and looks the products up with it, so the
            // list itself is not put into the intent.
            int key = ProductCache.getInstance().newKey();
            ProductCache.getInstance().setProduct(key, products);

            Intent intent = new Intent(MainType1Activity.this, ProductDetailListActivity.class);
            intent.putExtra(ProductDetailListActivity.TAG_INDEX, position);
            intent.putExtra(ProductDetailListActivity.TAG_NAME, name);
            intent.putExtra(ProductDetailListActivity.TAG_PAGE, page);
            intent.putExtra(ProductDetailListActivity.TAG_PRODUCT_KEY, key);
            // The search is optional; when present it is sent as Gson JSON so the list activity
            // can load further pages after the given page.
            if (search != null) {
                intent.putExtra(ProductDetailListActivity.TAG_SEARCH, StringUtils.CreateGsonBuilder().toJson(search));
            }
            startActivityForResult(intent, ActivityType.ProductDetailList.getValue());
        }
    };
}
