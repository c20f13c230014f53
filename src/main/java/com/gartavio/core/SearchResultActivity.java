/*
 * Hosts four search-result tabs (crew, user, tag, music) over one shared search field. A TabLayout
 * with custom tab views and a paging GartavioViewPager stay in step in both directions. Choosing a
 * tab, pressing the search button or the keyboard's search action all go through runSearch, which
 * passes the current text to the fragment of the selected tab. An optional starting tab index and
 * query come in as intent extras. The query is given to the pager adapter before the starting tab
 * is selected.
 */
package com.gartavio.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gartavio.library.layout.GartavioViewPager;

import com.gartavio.core.adapter.SearchPagerAdapter;
import com.gartavio.core.community.fragment.child.SearchResultRenewalFragment;
import com.gartavio.lovely.R;

/**
 * Parent search result activity that contains search result tab pages.
 * This activity shows different tab results: Crew, User, Tag and Music.
 */
public class SearchResultActivity extends AbstractBaseActivity implements View.OnClickListener {

    /**
     * Index of the tab to open first; must be 0 to 3, because getTabAt returns null outside that
     * range and onCreate dereferences the result.
     */
    public static final String EXTRA_SEARCH_RESULT_TAB_INDEX = "EXTRA_SEARCH_RESULT_TAB_INDEX";

    /**
     * Optional starting query; when it is non-empty it is put in the search field and handed to
     * the pager adapter.
     */
    public static final String EXTRA_SEARCH_RESULT_TAB_SEARCH_STRING = "EXTRA_SEARCH_RESULT_TAB_SEARCH_STRING";

    private ImageButton backButton;

    private EditText searchInput;
    private Button searchButton;

    private TabLayout tabLayout;
    private GartavioViewPager viewPager;

    private int initialTab;
    private String initialQuery;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        getSupportActionBar().hide();

        initialTab = this.getIntent().getIntExtra(EXTRA_SEARCH_RESULT_TAB_INDEX, 0);
        initialQuery = this.getIntent().getStringExtra(EXTRA_SEARCH_RESULT_TAB_SEARCH_STRING);

        backButton = (ImageButton) findViewById(R.id.ibBack);
        backButton.setOnClickListener(this);

        searchInput = (EditText) findViewById(R.id.etSearch);
        searchButton = (Button) findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(this);

        // Search Result tab setting
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // All four tabs inflate the same tab_item_search_result layout, which holds the tvName
        // label and the flLine underline that updateTabStyles toggles.
        RelativeLayout rlTab1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_item_search_result, null);
        TextView tv1 = (TextView) rlTab1.findViewById(R.id.tvName);
        tv1.setText(getString(R.string.activity_search_result_tab_item_crew));

        RelativeLayout rlTab2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_item_search_result, null);
        TextView tv2 = (TextView) rlTab2.findViewById(R.id.tvName);
        tv2.setText(getString(R.string.activity_search_result_tab_item_user));

        RelativeLayout rlTab3 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_item_search_result, null);
        TextView tv3 = (TextView) rlTab3.findViewById(R.id.tvName);
        tv3.setText(getString(R.string.activity_search_result_tab_item_tag));

        RelativeLayout rlTab4 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_item_search_result, null);
        TextView tv4 = (TextView) rlTab4.findViewById(R.id.tvName);
        tv4.setText(getString(R.string.activity_search_result_tab_item_music));

        tabLayout.addTab(tabLayout.newTab().setCustomView(rlTab1));
        tabLayout.addTab(tabLayout.newTab().setCustomView(rlTab2));
        tabLayout.addTab(tabLayout.newTab().setCustomView(rlTab3));
        tabLayout.addTab(tabLayout.newTab().setCustomView(rlTab4));

        viewPager = (GartavioViewPager) findViewById(R.id.vpContent);
        // A limit of 4 keeps every page of the four tabs created, so switching tabs does not
        // destroy the fragments that runSearch looks up.
        viewPager.setOffscreenPageLimit(4);

        final SearchPagerAdapter pagerAdapter = new SearchPagerAdapter(
                getSupportFragmentManager(),
                tabLayout.getTabCount()
        );
        viewPager.setAdapter(pagerAdapter);
        // Swiping the pager selects the matching tab; the listener below covers the other
        // direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                updateTabStyles(tab.getPosition());
                // Every tab change reruns the search, so the newly shown tab reflects whatever
                // text is currently in the field.
                runSearch();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    //tapped
                    case MotionEvent.ACTION_DOWN:
                        hideKeyboard();
                        break;

                    default:
                        break;
                }
                // Returning false lets the pager still receive the touch for swiping after the
                // keyboard is hidden.
                return false;
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        runSearch();
                        handled = true;
                        break;
                }
                // Only the search action is consumed; returning false for other actions leaves
                // them to the default editor handling.
                return handled;
            }
        });

        if (initialQuery != null && !initialQuery.equals("")) {
            searchInput.setText(initialQuery);
            pagerAdapter.setInitStrSearch(initialQuery);
        }

        // Styled explicitly because TabLayout auto-selects the first tab added. When initialTab is
        // 0, select() below is a reselect, which reaches the empty onTabReselected, not
        // onTabSelected.
        updateTabStyles(initialTab);

        TabLayout.Tab tab = tabLayout.getTabAt(initialTab);
        tab.select();
    }

    /**
     * Marks one tab as active with white text and a visible underline. Every other tab gets a
     * fixed dimmer color and an INVISIBLE underline, which keeps its layout space so tab heights
     * do not shift.
     */
    private void updateTabStyles(int tabIndex) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        TextView tvName = (TextView) tab.getCustomView().findViewById(R.id.tvName);
        tvName.setTextColor(getResources().getColor(R.color.white));

        FrameLayout flLine = (FrameLayout) tab.getCustomView().findViewById(R.id.flLine);
        flLine.setVisibility(View.VISIBLE);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab mTab = tabLayout.getTabAt(i);
            if (tab.getPosition() != mTab.getPosition()) {
                TextView mTvName = (TextView) mTab.getCustomView().findViewById(R.id.tvName);
                mTvName.setTextColor(Color.parseColor("#47ffffff"));

                FrameLayout mFlLine = (FrameLayout) mTab.getCustomView().findViewById(R.id.flLine);
                mFlLine.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibBack:
                finish();
                break;
            case R.id.btnSearch:
                runSearch();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the fragment registered for the selected position. If the adapter has none
     * registered yet, the search is dropped without any message.
     */
    private void runSearch() {
        hideKeyboard();
        String strSearch = searchInput.getText().toString();

        // run the search in the fragment of the selected tab
        int position = tabLayout.getSelectedTabPosition();
        SearchPagerAdapter searchResultTabPagerAdapter = (SearchPagerAdapter) viewPager.getAdapter();
        SearchResultRenewalFragment searchResultRenewalFragment = searchResultTabPagerAdapter.getRegisteredFragment(position);
        if (searchResultRenewalFragment != null) {
            searchResultRenewalFragment.searchStart(strSearch);
        }
    }

    /**
     * Uses whichever view holds focus to get the window token; when nothing is focused, there is
     * nothing to hide.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
