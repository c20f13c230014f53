/*
 * Screen for picking a customer to tag: it first lists the customers the signed-in user follows,
 * lets the user run a text search instead, and returns the chosen entry as JSON to the caller.
 * Both lists fill the same vendors list shown by VendorAdapter, twenty entries per page. An
 * endless scroll listener asks for further pages of whichever source is active, depending on
 * whether searchText is blank. The loading flag is set when a request starts and cleared in its
 * Finish callback, which keeps requests from overlapping. The static makeAtTagText helper builds
 * status text with an inserted @tag.
 */
package com.gartavio.core;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gartavio.library.layout.EndlessScrollListener;
import gartavio.library.utility.DeviceInfo;
import com.gartavio.core.adapter.VendorAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.SpeedyLinearLayoutManager;
import com.gartavio.core.models.CustomerTag;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class VendorSearchActivity extends AbstractBaseActivity implements View.OnClickListener
{
    /**
     * Passed to setResult in place of RESULT_OK, so callers must compare the result code against
     * this value and then read the VENDOR_DATA extra.
     */
    public static final int RESULT_VENDOR = 1000;
    public static final String VENDOR_DATA = "vendor_data";

    /**
     * Kept so an earlier empty-search warning is cancelled before a new one is shown, which stops
     * toasts from stacking.
     */
    private Toast toast;

    private ImageButton backButton;
    private EditText searchInput;
    private Button searchButton;
    private TextView followingTitle;
    private RecyclerView resultList;
    private VendorAdapter vendorAdapter;
    private LinearLayout emptyFollowingView, emptySearchView;

    private String customerId;
    /**
     * Null until the first non-blank search; after that it is only replaced by other non-blank
     * text, so paging never goes back to the followed list once a search has run.
     */
    private String searchText;
    /**
     * Guards the one-time hiding of the following header and the empty-following view on the first
     * search.
     */
    private boolean hasSearched = false;

    private List<VendorData> vendors = new ArrayList<>();
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_hold);
        setContentView(R.layout.activity_vendor_search);

        getSupportActionBar().hide();
        DeviceInfo.setFullScreen(this, true);

        Login login = ConfigHelper.getLogin(getApplicationContext());
        // The signed-in customer id is used both to fetch the followed list and to filter the user
        // out of search results.
        this.customerId = login.customer_id;

        Drawable icon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_back_24dp));
        DrawableCompat.setTint(icon, getResources().getColor(R.color.theme_font_color));

        this.backButton = findViewById(R.id.ibBack);
        this.backButton.setImageDrawable(icon);

        this.backButton.setOnClickListener(this);

        this.searchInput = findViewById(R.id.etSearch);
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (EditorInfo.IME_ACTION_SEARCH == actionId)
                {
                    // Treats the keyboard's search action as a click on the search button;
                    // searchButton is read when the action fires, by which time it has been
                    // assigned below.
                    onClick(searchButton);
                    handled = true;
                }
                return handled;
            }
        });

        this.searchButton = findViewById(R.id.btnSearch);
        this.searchButton.setOnClickListener(this);

        this.followingTitle = findViewById(R.id.tvFollowingUsers);
        this.followingTitle.setVisibility(View.GONE);

        this.vendorAdapter = new VendorAdapter(this, vendors, VendorAdapter.VendorType.select);
        this.vendorAdapter.setListener(new ItemClickListener()
        {
            @Override
            public void onClick(View view, int position)
            {
                // Positions index the same vendors list the adapter displays, so a click maps
                // directly to an entry.
                VendorData vendor = vendors.get(position);
                returnSelectedVendor(vendor);
            }

            @Override
            public void onLongClick(View view, int position)
            {
                return;
            }
        });

        View subTitle = findViewById(R.id.tvSubTitle);
        subTitle.setVisibility(View.GONE);

        SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        this.resultList = findViewById(R.id.rvVendor);
        this.resultList.setLayoutManager(layoutManager);
        this.resultList.setAdapter(vendorAdapter);
        // Page numbers come from the listener; a request is skipped while loading is true, so a
        // scroll during a fetch is dropped rather than queued.
        this.resultList.addOnScrollListener(new EndlessScrollListener(layoutManager)
        {
            @Override
            public void onLoadMore(int current_page)
            {
                if (!loading)
                {
                    if (StringUtils.IsNullOrWhiteSpace(searchText))
                    {
                        loadFollowing(current_page);
                    }
                    else
                    {
                        searchVendors(current_page, searchText);
                    }
                }
            }
        });
        // The list stays hidden and the empty-following view stays visible until the first
        // following request finishes and decides which of them to show.
        this.resultList.setVisibility(View.INVISIBLE);

        this.emptyFollowingView = findViewById(R.id.llEmptyFollowing);
        this.emptyFollowingView.setVisibility(View.VISIBLE);

        this.emptySearchView = findViewById(R.id.llEmptySearchResult);
        this.emptySearchView.setVisibility(View.INVISIBLE);

        // Requests the first page of the followed list right away.
        this.loadFollowing(1);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnSearch:
                String text = this.searchInput.getText().toString();

                if (StringUtils.IsNullOrWhiteSpace(text))
                {
                    if (this.toast != null)
                    {
                        this.toast.cancel();
                    }

                    this.toast = Toast.makeText(this, R.string.activity_vendor_search_customer_empty, Toast.LENGTH_SHORT);
                    this.toast.show();
                }
                else
                {
                    // A new search is ignored while any request is in flight; otherwise the list
                    // is cleared and page 1 is requested for the new text.
                    if (!this.loading)
                    {
                        this.searchText = text;

                        this.vendors.clear();
                        this.vendorAdapter.notifyDataSetChanged();

                        this.resultList.setVisibility(View.INVISIBLE);

                        this.searchVendors(1, this.searchText);
                        this.hideKeyboard();

                        if (!this.hasSearched)
                        {
                            this.hasSearched = true;

                            this.followingTitle.setVisibility(View.GONE);
                            this.emptyFollowingView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                break;
            case R.id.ibBack:
                finish();
                break;
        }
    }

    @Override
    public void finish()
    {
        super.finish();

        // Called after super.finish so the exit transition replaces the default one; the keyboard
        // is hidden as well, since the input may still hold focus.
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_right_out);
        hideKeyboard();
    }

    private void returnSelectedVendor(VendorData vendorData)
    {
        LogHelper.writeLog("VendorSearchActivity", vendorData.getFirstname());

        // Only the customer id and first name are returned, wrapped in a CustomerTag and
        // serialized with the shared Gson builder.
        CustomerTag customerTag = new CustomerTag();
        customerTag.customer_id = vendorData.customer_id;
        customerTag.name = vendorData.getFirstname();

        Gson gsonBuilder = StringUtils.CreateGsonBuilder();
        String vendor = gsonBuilder.toJson(customerTag);

        Intent data = new Intent();
        data.putExtra(VendorSearchActivity.VENDOR_DATA, vendor);

        setResult(VendorSearchActivity.RESULT_VENDOR, data);
        finish();
    }

    private void hideKeyboard()
    {
        // The null check lets finish call this even when the input was never looked up.
        if (this.searchInput != null)
        {
            this.searchInput.clearFocus();

            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        }
    }

    /**
     * Appends one page of followed customers to vendors. Finish clears loading and then shows
     * either the empty-following view or the header and list, depending on whether anything has
     * loaded so far across all pages.
     */
    private void loadFollowing(int page)
    {
        this.loading = true;

        final int size = 20;
        ApiClient.instance().getCustomerFollowing(this.customerId, size, page, new ApiCallback<List<VendorData>>()
        {
            @Override
            public void Success(List<VendorData> vendorData, Response response)
            {
                vendors.addAll(vendorData);
                vendorAdapter.notifyDataSetChanged();
            }

            @Override
            public void Failure(ApiError error)
            {
                super.Failure(error);
            }

            @Override
            public void Finish(boolean success)
            {
                super.Finish(success);

                loading = false;

                if (vendors.isEmpty())
                {
                    emptyFollowingView.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.INVISIBLE);
                }
                else
                {
                    emptyFollowingView.setVisibility(View.INVISIBLE);
                    followingTitle.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Appends one page of search results and drops the signed-in customer, so a page can add fewer
     * than twenty entries or none. Finish then shows the empty-search view only if the whole
     * accumulated list is still empty.
     */
    private void searchVendors(int page, final String searchText)
    {
        this.loading = true;

        final int size = 20;
        ApiClient.instance().getCustomerSearch(searchText, size, page, new ApiCallback<List<VendorData>>()
        {
            @Override
            public void Success(List<VendorData> vendorData, Response response)
            {
                for (VendorData vendor : vendorData)
                {
                    // Skip the signed-in customer
                    if (!vendor.customer_id.equals(customerId))
                    {
                        vendors.add(vendor);
                    }
                }

                vendorAdapter.notifyDataSetChanged();
            }

            @Override
            public void Failure(ApiError error)
            {
                super.Failure(error);
            }

            @Override
            public void Finish(boolean success)
            {
                super.Finish(success);

                loading = false;

                if (vendors.isEmpty())
                {
                    emptySearchView.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.INVISIBLE);
                }
                else
                {
                    emptySearchView.setVisibility(View.INVISIBLE);
                    resultList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public enum AddMode
    {
        AT_CHAR, BUTTON
    };

    public static String makeAtTagText(String status, String tag, AddMode mode)
    {
        int position = status.length();
        StringBuilder builder = new StringBuilder(status);

        switch (mode)
        {
            case AT_CHAR:
                // Put a space before a typed '@' that follows other text
                if (status.length() > 1 && status.charAt(status.length() - 2) != ' ')
                {
                    // A status of length 0 or 1 is left as is, so "@" gives "@tag ", and AT_CHAR
                    // with an empty status gives just the tag and a space, with no @.
                    builder.deleteCharAt(position - 1).append(" @");
                }
                break;

            case BUTTON:
                // Add '@' character
                if (!status.isEmpty() && status.charAt(status.length() - 1) != ' ')
                {
                    builder.append(' ');
                }
                builder.append('@');
                break;
        }
        builder.append(tag).append(' ');

        return builder.toString();
    }
}
