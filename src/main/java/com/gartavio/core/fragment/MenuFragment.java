/*
 * Builds a side menu with two panes, one for account actions and one for an expandable category
 * list, and passes most selections to a host-supplied MenuClickListener. The host sets the
 * category list through newInstance, and calls setStatusBarSize and setMenuClickListener; the
 * status bar height is only read when the view is created, and many click branches call the
 * listener without a null check. refresh runs at view creation and on every resume. It reads the
 * stored login to show or hide the logout and vendor controls and to load the user picture. Logout
 * chains two API calls, logout and then device deletion, and only the second callback clears local
 * state and restarts the app.
 */
package com.gartavio.core.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import gartavio.library.layout.AnimatedExpandableListView;
import gartavio.library.layout.UserImageView;

import com.gartavio.core.AccountEditActivity;
import com.gartavio.core.AccountOrderActivity;
import com.gartavio.core.ContactUsActivity;
import com.gartavio.core.IntroActivity;
import com.gartavio.core.StreamingActivity;
import com.gartavio.core.WebViewActivity;
import com.gartavio.core.adapter.CategoryExpandableAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    /**
     * Callbacks the hosting screen implements. MenuClick receives menu entries built here from a
     * title and an ActivityType. CategoryClick receives a leaf category, and CategoriesClick
     * receives a child that has its own sub-list. VendorProduct receives the vendor id taken from
     * the login.
     */
    public interface MenuClickListener {
        void MenuClick(Category category);

        void CategoryClick(Category category);

        void CategoriesClick(String name, List<Category> categories);

        void MyBrandClick();

        void showCart();

        void VendorProduct(String vendorId);
    }

    /**
     * Extra top space added to the header so it sits below the status bar. It stays 0 unless
     * setStatusBarSize is called before onCreateView.
     */
    private int statusBarHeight = 0;

    /**
     * Category list stored by newInstance and copied into menuItems when the view is built. It is
     * a plain field, so it is not put into the fragment's arguments.
     */
    private List<Category> categories = new ArrayList<>();

    private MenuClickListener menuClickListener;

    private CategoryExpandableAdapter adapter;

    /**
     * List behind the adapter. setMenuItems refills this same instance instead of replacing it,
     * then notifies the adapter.
     */
    private List<Category> menuItems = new ArrayList<>();

    // Button.
    private Button liveBroadcastButton;
    private Button logoutButton;

    private ToggleButton meButton;
    private ToggleButton browseButton;

    // ExpandableListView.
    private AnimatedExpandableListView listView;

    // FrameLayout.
    private FrameLayout meFrame;
    private FrameLayout browseFrame;

    // LinearLayout.
    private LinearLayout vendorLayout;

    // Image.
    private ImageView logoutLine;

    // UserImage.
    private UserImageView userImage;

    /**
     * Login read from ConfigHelper on each refresh. When it is null, the picture load in refresh
     * is skipped.
     */
    private Login login;

    /**
     * Vendor id read from the login's custom fields in refresh, or an empty string when the vendor
     * panel is hidden. It is passed to VendorProduct and to the streaming screen.
     */
    private String vendorId;
    /**
     * Counts taps on the user image in debug builds. The server switch fires when the count
     * reaches exactly 10.
     */
    private int debugTapCount = 0;

    /**
     * Keeps the given list as is. A null list becomes an empty menu later, in setMenuItems.
     */
    public static MenuFragment newInstance(List<Category> categoriesList) {
        MenuFragment f = new MenuFragment();
        f.categories = categoriesList;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        LinearLayout llHeader = (LinearLayout) view.findViewById(R.id.llHeader);
        // Padding pushes the header content down by the status bar height.
        llHeader.setPadding(0, statusBarHeight, 0, 0);
        ViewGroup.LayoutParams headerParams = llHeader.getLayoutParams();
        // The height grows by the same amount so the padding does not squeeze the content. For
        // example, a 56px header with a 24px status bar becomes 80px.
        headerParams.height = headerParams.height + statusBarHeight;

        meButton = (ToggleButton) view.findViewById(R.id.btnMe);
        meButton.setOnClickListener(this);
        browseButton = (ToggleButton) view.findViewById(R.id.btnBrowse);
        browseButton.setOnClickListener(this);

        meFrame = (FrameLayout) view.findViewById(R.id.flMe);
        // The Me pane is shown first and Browse is hidden; the toggle branches in onClick switch
        // between them.
        meFrame.setVisibility(View.VISIBLE);
        browseFrame = (FrameLayout) view.findViewById(R.id.flBrowse);
        browseFrame.setVisibility(View.GONE);

        // The adapter is bound to menuItems, which is still empty here and is filled by
        // setMenuItems below.
        adapter = new CategoryExpandableAdapter(getActivity());
        adapter.setData(menuItems);
        listView = (AnimatedExpandableListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);

        userImage = (UserImageView) view.findViewById(R.id.ivUserImage);
        userImage.setOnClickListener(this);

        TextView homeText = (TextView) view.findViewById(R.id.txtHome);
        homeText.setOnClickListener(this);

        LinearLayout myListMenuLayout = (LinearLayout) view.findViewById(R.id.llMyList);
        myListMenuLayout.setOnClickListener(this);
        LinearLayout myAccountMenuLayout = (LinearLayout) view.findViewById(R.id.llMyAccount);
        myAccountMenuLayout.setOnClickListener(this);
        LinearLayout inviteMenuLayout = (LinearLayout) view.findViewById(R.id.llInvite);
        inviteMenuLayout.setOnClickListener(this);
        LinearLayout feedbackMenuLayout = (LinearLayout) view.findViewById(R.id.llFeedback);
        feedbackMenuLayout.setOnClickListener(this);

        vendorLayout = (LinearLayout) view.findViewById(R.id.llVendor);
        vendorLayout.setVisibility(View.GONE);

        Button vendorProdButton = (Button) view.findViewById(R.id.btnVendorProd);
        vendorProdButton.setOnClickListener(this);
        Button vendorManagementButton = (Button) view.findViewById(R.id.btnVendorManagement);
        vendorManagementButton.setOnClickListener(this);
        liveBroadcastButton = (Button) view.findViewById(R.id.btnVendorLiveBroadcast);
        liveBroadcastButton.setOnClickListener(this);
        Button orderButton = (Button) view.findViewById(R.id.btnOrderHistory);
        orderButton.setOnClickListener(this);
        Button accountButton = (Button) view.findViewById(R.id.btnAccount);
        accountButton.setOnClickListener(this);
        Button cancelButton = (Button) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        Button showCartButton = (Button) view.findViewById(R.id.btnShowCart);
        showCartButton.setOnClickListener(this);
        Button myListButton = (Button) view.findViewById(R.id.btnMyList);
        myListButton.setOnClickListener(this);
        Button myBrandButton = (Button) view.findViewById(R.id.btnMyBrands);
        myBrandButton.setOnClickListener(this);
        Button inviteButton = (Button) view.findViewById(R.id.btnInvite);
        inviteButton.setOnClickListener(this);
        Button contactButton = (Button) view.findViewById(R.id.btnContactUs);
        contactButton.setOnClickListener(this);
        Button QnAButton = (Button) view.findViewById(R.id.btnQnA);
        QnAButton.setOnClickListener(this);
        Button feedbackButton = (Button) view.findViewById(R.id.btnFeedback);
        feedbackButton.setOnClickListener(this);
        Button myQnAButton = (Button) view.findViewById(R.id.btnMyQnA);
        myQnAButton.setOnClickListener(this);

        logoutLine = (ImageView) view.findViewById(R.id.ivLogoutLine);
        logoutLine.setVisibility(View.GONE);
        logoutButton = (Button) view.findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(this);

        // refresh touches userImage, logoutLine, logoutButton, vendorLayout and
        // liveBroadcastButton, so it has to run after all of them are looked up above.
        refresh();
        setMenuItems(categories);

        // In debug mode a marker letter is written into the debug text view.
        if (ConfigHelper.getDebug(getActivity())) {
            TextView debugText = (TextView) view.findViewById(R.id.tvDebug);
            debugText.setText("T");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again on resume so the logout and vendor controls follow a login made in another
        // screen, such as the IntroActivity started by requireLogin.
        refresh();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Paired ids, a row layout and its button, share one
        // branch so both open the same entry.
        switch (view.getId()) {
            case R.id.btnMe:
                meFrame.setVisibility(View.VISIBLE);
                browseFrame.setVisibility(View.INVISIBLE);
                // Checked state and text colour are set by hand on both toggles so only one looks
                // selected.
                meButton.setChecked(true);
                meButton.setTextColor(getResources().getColor(R.color.white));
                browseButton.setChecked(false);
                browseButton.setTextColor(getResources().getColor(R.color.gray));
                break;

            case R.id.btnBrowse:
                meFrame.setVisibility(View.INVISIBLE);
                browseFrame.setVisibility(View.VISIBLE);
                meButton.setChecked(false);
                meButton.setTextColor(getResources().getColor(R.color.gray));
                browseButton.setChecked(true);
                browseButton.setTextColor(getResources().getColor(R.color.white));
                break;

            case R.id.llMyAccount:
            case R.id.btnAccount:
                // The account screen opens only for a logged-in user. It is started from the host
                // activity, so the result is delivered there with the AccountEdit request code.
                if (requireLogin()) {
                    Intent intent = new Intent(getActivity(), AccountEditActivity.class);
                    this.getActivity().startActivityForResult(intent, ActivityType.AccountEdit.getValue());
                }
                break;

            case R.id.llFeedback:
            case R.id.btnFeedback:
                // Feedback, invite, my list, cancel and home are not opened here. Each is wrapped
                // in a Category with its title and ActivityType and handed to the host through
                // MenuClick.
                Category feedback = new Category(getString(R.string.menu_feedback), ActivityType.Feedback);
                menuClickListener.MenuClick(feedback);
                break;

            case R.id.llInvite:
            case R.id.btnInvite:
                Category invite = new Category(getString(R.string.menu_invite), ActivityType.Invite);
                menuClickListener.MenuClick(invite);
                break;

            case R.id.llMyList:
            case R.id.btnMyList:
                Category mylist = new Category(getString(R.string.menu_my_list), ActivityType.MyList);
                menuClickListener.MenuClick(mylist);
                break;

            case R.id.btnMyBrands:
                menuClickListener.MyBrandClick();
                break;

            case R.id.btnLogout:
                // The dialog is shown first and the listener attached afterwards. logout runs only
                // when the user confirms.
                final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                confirmDialog.show(this.getString(R.string.confirm_msg_logout),
                        this.getString(R.string.dialog_yes),
                        this.getString(R.string.dialog_no), true);
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                        MenuFragment.this.logout();
                    }
                });
                break;

            case R.id.btnCancel:
                Category cancel = new Category(getString(R.string.menu_me_cancel), ActivityType.CancelReturnList);
                menuClickListener.MenuClick(cancel);
                break;

            case R.id.btnOrderHistory:
                if (requireLogin()) {
                    Intent intent = new Intent(getActivity(), AccountOrderActivity.class);
                    this.getActivity().startActivityForResult(intent, ActivityType.AccountOrder.getValue());
                }
                break;

            case R.id.btnVendorProd:
                // vendorId is an empty string unless refresh found the vendor keys. In that case
                // refresh also hides vendorLayout, which holds this button.
                menuClickListener.VendorProduct(vendorId);
                break;

            case R.id.btnVendorManagement:
                // Opens the shop admin page in an outside app through ACTION_VIEW, using the
                // configured shop address plus /admin.
                Intent vendor = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigHelper.getShopFixAddress() + "/admin"));
                startActivity(vendor);
                break;

            case R.id.btnVendorLiveBroadcast:
                Intent intent = new Intent(getActivity(), StreamingActivity.class);
                // The streaming screen receives the vendor id under the extra key vendor_id.
                intent.putExtra("vendor_id", vendorId);
                this.getActivity().startActivity(intent);
                System.gc();
                Runtime.getRuntime().gc();
                break;

            case R.id.btnShowCart:
                menuClickListener.showCart();
                break;

            case R.id.ivUserImage:
                // Tapping the user image ten times in a debug build toggles the debug server and restarts.
                if (LogHelper.DEBUG()) {
                    debugTapCount++;
                }

                // The count only grows in debug builds, so in other builds it stays 0 and this
                // branch never fires.
                if (debugTapCount == 10) {
                    // The new flag is the opposite of the stored one. The shop address is cleared
                    // and the flag saved before the app restarts.
                    boolean isDev = !ConfigHelper.getDebug(getActivity());
                    Toast.makeText(getActivity(), "The server is changed. (" + String.valueOf(isDev) + ")", Toast.LENGTH_LONG).show();

                    ConfigHelper.setShopAddress(getActivity(), "");
                    ConfigHelper.setDebug(getActivity(), isDev);

                    StringUtils.restart(getActivity());
                }
                break;

            case R.id.txtHome:
                Category onsale = new Category(getString(R.string.main_title_onsale), ActivityType.Main);
                menuClickListener.MenuClick(onsale);
                break;

            case R.id.btnContactUs:
                Intent contactIntent = new Intent(getActivity(), ContactUsActivity.class);
                startActivity(contactIntent);
                break;

            case R.id.btnQnA:
                Intent qnaIntent = new Intent(getActivity(), WebViewActivity.class);
                qnaIntent.putExtra("webview_title", getString(R.string.fragment_account_faq));
                // The FAQ address is the shop address plus a fixed information query. It is passed
                // with the title to the web view screen.
                String webUrl = ConfigHelper.getShopAddress() + "/index.php?route=baubox/information&information_id=11";
                qnaIntent.putExtra("webview_url", webUrl);
                startActivity(qnaIntent);
                break;

            default:
                break;

        }
    }

    /**
     * Always returns true, so the list's own expand handling is skipped and this method alone
     * decides what happens.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        LogHelper.writeLog("MenuFragment", String.valueOf(groupPosition));
        // Collapse every open group first and count them.
        int openCnt = 0;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // getChildAt indexes the rows on screen, so arrows are reset on the visible rows. Rows
            // without an ivArrow, or missing rows, are skipped.
            View v = listView.getChildAt(i);
            if (v != null) {
                ImageView ivArrow = (ImageView) v.findViewById(R.id.ivArrow);
                if (ivArrow != null) {
                    ivArrow.setRotation(0);
                }
            }
            if (listView.isGroupExpanded(i)) {
                openCnt++;
                listView.collapseGroupWithAnimation(i);
            }
        }

        // The group is read from the adapter by its group position, which open groups and their
        // children don't shift.
        Category category = (Category) adapter.getGroup(groupPosition);
        LogHelper.writeLogDebug("MenuFragment", category.name);
        // Single entries go to MenuClick and category entries to CategoryClick without expanding.
        // Only the remaining groups expand.
        if (category.isSingle) {
            if (menuClickListener != null)
                menuClickListener.MenuClick(category);
        } else if (category.isCategory) {
            if (menuClickListener != null)
                menuClickListener.CategoryClick(category);
        } else if (!listView.isGroupExpanded(groupPosition)) {
            listView.expandGroupWithAnimation(groupPosition);
            // The clicked row's arrow turns 90 degrees only when the expand call left the group
            // marked expanded.
            if (listView.isGroupExpanded(groupPosition)) {
                ((ImageView) view.findViewById(R.id.ivArrow)).setRotation(90);
            }
        }
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The child is taken from the group's own categories list, so childPosition must fall
        // inside it.
        Category groupItem = (Category) adapter.getGroup(groupPosition);
        Category chidItem = groupItem.categories.get(childPosition);
        if (menuClickListener != null) {
            // A child with a non-empty sub-list is sent as a list through CategoriesClick. A null
            // or empty sub-list makes it a leaf for CategoryClick.
            if (chidItem.categories != null && chidItem.categories.size() > 0) {
                menuClickListener.CategoriesClick(chidItem.name, chidItem.categories);
            } else {
                menuClickListener.CategoryClick(chidItem);
            }
        }
        return true;
    }

    /**
     * The parameter shadows the field, hence the this. prefix on the stored list. A null argument
     * gives an empty menu.
     */
    private void setMenuItems(List<Category> menuItems) {
        if (menuItems == null) {
            menuItems = new ArrayList<>();
        }
        this.menuItems.clear();
        this.menuItems.addAll(menuItems);

        // When the adapter does not exist yet, the items are only stored.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true when logged in. Otherwise it starts IntroActivity from the host activity with
     * the Intro request code and returns false, so the caller skips its screen.
     */
    private boolean requireLogin() {
        boolean success = true;
        if (!ConfigHelper.isLogin()) {
            Intent intent = new Intent(getActivity(), IntroActivity.class);
            this.getActivity().startActivityForResult(intent, ActivityType.Intro.getValue());
            success = false;
        }
        return success;
    }

    /**
     * Held in a field so the deleteDevice callback in clearSession can dismiss it.
     */
    ProgressDialog progressDialog;

    public void logout() {
        progressDialog = ProgressDialog.show(this.getActivity(), "", this.getActivity().getString(R.string.progress_Wait), true);
        ApiClient api = ApiClient.instance();
        // clearSession runs from Finish whatever the result flag, so the local logout goes ahead
        // even when the server call fails.
        api.logout("", new ApiCallback<Void>() {

            @Override
            public void Finish(boolean result) {
                clearSession();
            }
        });
    }

    private void clearSession() {
        // The stored device token is sent for deletion, and local state is reset in Finish
        // whatever the result.
        String deviceToken = ConfigHelper.getDeviceToken(this.getActivity());
        ApiClient api = ApiClient.instance();
        api.deleteDevice(deviceToken, new ApiCallback<Void>() {
            @Override
            public void Finish(boolean result) {
                progressDialog.dismiss();

                // The stored login is cleared before the cart, follow and wish list repositories
                // refresh and the saved cards are emptied.
                ConfigHelper.setLogin(MenuFragment.this.getActivity(), null);

                CartRepository.getInstance().refresh();
                VendorFollowRepository.getInstance().refresh();
                WishListRepository.getInstance().refresh();
                PaymentStore.setCards(new ArrayList<>());

                // The views return to the logged-out look, then the shop address is cleared and
                // the app restarts.
                userImage.setImageResource(R.drawable.image_menu_user);
                userImage.setTag("");
                vendorId = "";
                vendorLayout.setVisibility(View.GONE);
                logoutLine.setVisibility(View.GONE);
                logoutButton.setVisibility(View.GONE);

                ConfigHelper.setShopAddress(MenuFragment.this.getActivity(), "");
                StringUtils.restart(getActivity());
            }
        });
    }


    public void refresh() {
        login = ConfigHelper.getLogin(getActivity());

        // Picture and tag are reset first. A stored user's picture is loaded afterwards in the
        // posted runnable.
        userImage.setImageResource(R.drawable.image_menu_user);
        userImage.setTag("");
        // Logout controls show only while logged in. The vendor panel also needs the checked
        // custom field key and the vendor id key, and live broadcast needs one more key.
        if (ConfigHelper.isLogin()) {
            logoutLine.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);

            if (login != null && login.account_custom_field != null && login.account_custom_field.containsKey("31")
                    && login.account_custom_field.containsKey("11")) {
                // The vendor id is the string form of the value stored under key 11.
                vendorId = login.account_custom_field.get("11").toString();
                vendorLayout.setVisibility(View.VISIBLE);
                // Live broadcast is hidden on every refresh and shown again only when key 41 is
                // also present. A later login without that key therefore leaves it hidden.
                liveBroadcastButton.setVisibility(View.GONE);
                if (login.account_custom_field.containsKey("41")) {
                    liveBroadcastButton.setVisibility(View.VISIBLE);
                }
            } else {
                vendorId = "";
                vendorLayout.setVisibility(View.GONE);
            }
        } else {
            vendorId = "";
            logoutLine.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
            vendorLayout.setVisibility(View.GONE);
        }
        // Posted to the view's message queue so the load runs on a later UI-thread pass. The
        // requested size is a square of 100dp converted to pixels.
        userImage.post(new Runnable() {
            @Override
            public void run() {
                int width = StringUtils.DpToPixel(getActivity(), 100);
                int height = width;
                if (MenuFragment.this.login != null) {
                    ImageLoader.setUserImage(userImage, ConfigHelper.getUserImage(login.email), R.drawable.image_menu_user, width, height);
                }
            }
        });
    }

    /**
     * Takes effect only when called before onCreateView, because the header is sized there.
     */
    public void setStatusBarSize(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public void setMenuClickListener(MenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }
}
