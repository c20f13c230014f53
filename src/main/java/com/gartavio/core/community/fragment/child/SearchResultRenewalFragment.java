/*
 * Shows one of four kinds of list (crews, users, tagged products or music) in a swipe-to-refresh
 * RecyclerView, fetching pages from ApiClient and opening a screen or dialog when a row is tapped.
 * The type is fixed through setSearchResultType before the view is built, and onCreateView then
 * binds the matching list to the adapter and either starts the pending search or loads page 1.
 * getItemList routes each page request by type, and by whether searchQuery is blank, to a top-list
 * loader or a search loader. All eight loaders share isLoading, currentPage and requestGeneration.
 * onRefresh and searchStart reset paging, bump the generation so late replies are dropped, and
 * reload from page 1.
 */
package com.gartavio.core.community.fragment.child;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartavio.core.CrewActivity;
import com.gartavio.core.MusicActivity;
import com.gartavio.core.ProductDetailListActivity;
import com.gartavio.core.adapter.SearchResultAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.callback.ApiCallback.ApiError;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.LoadingAnimationView;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.lovely.R;
import com.google.gson.Gson;
import gartavio.library.layout.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * Search Result Fragment
 * fragment_search_result.xml과 연결
 * CREW, USER, TAG, MUSIC 공통으로 사용되는 Fragment Class이다
 * setSearchResultType, setInitStrSearch로 지정된
 * 두필드를 통해 적절히 진행되도록 구성되어 있다
 * 
 * build 근본적으로 swipe refresh를 기초로 하나 search string이 있으면 search 결과를 얻어온다.
 */
public class SearchResultRenewalFragment extends CommunityBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    //스와이프하여 새로고침하는 View
    private SwipeRefreshLayout swipeRefresh;
    //LOADING VIEW
    private LoadingAnimationView loadingView;
    /**
     * Created in onCreateView over the list that matches searchResultType; onRefresh does nothing
     * while it is still null, so a refresh or search requested before the view exists starts no
     * request.
     */
    private SearchResultAdapter adapter;
    private RecyclerView recyclerView;
    //등록된 데이터가 없는경우에 보이는 layout
    private LinearLayout emptyView;

    //이벤트에 의해 데이터를 append하는 class
    private EndlessScrollListener endlessScroll;

    //화면이 CREW, USER, TAG, MUSIC 어떤 화면을 구성할 것인지 지시하는 필드
    private SearchResultType searchResultType;
    //search result를 CREW, USER, TAG, MUSIC type으로 구분하기 위한 enum list
    // 구분자 목적으로 사용되는 enum class이다
    public enum SearchResultType{
        CREW,
        USER,
        TAG,
        MUSIC
    }

    // onCreateView에서 처음 검색할 키워드
    private String pendingSearch;
    //현재의 키워드를 지정하는 필드
    private String searchQuery;
    //현재 페이지의 수
    private int currentPage;
    //데이터를 append하고 있는지 여부 flag
    private boolean isLoading;
    // Incremented on refresh so replies to earlier requests are ignored.
    private int requestGeneration;

    //리스트에 표현할 데이터
    private ArrayList<HashTag> hashTagList;//CREW의 구성을 위한 리스트
    private ArrayList<VendorData> vendorList;//USER의 구성을 위한 리스트
    private ArrayList<Product> productList;//TAG의 구성을 위한 리스트
    private ArrayList<Download> musicList;//MUSIC의 구성을 위한 리스트

    /**
     * CONSTRUCTOR
     */
    public SearchResultRenewalFragment() {
        // The four lists are created once here and never reassigned; loaders change them only with
        // clear and addAll, and the click handler reads from the same list by adapter position, so
        // the tapped row and the opened item come from one list.
        hashTagList = new ArrayList<>();
        vendorList = new ArrayList<>();
        productList = new ArrayList<>();
        musicList = new ArrayList<>();
        // Both strings start empty instead of null because searchStart calls equals on searchQuery
        // and onCreateView tests pendingSearch, possibly before either has been set.
        pendingSearch = "";
        searchQuery = "";
        // Pages are 1-based; page 1 is the one that shows the loading view, clears the list on
        // success and may show the empty view.
        currentPage = 1;
        isLoading = false;
    }

    /**
     * View 그리기
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setSearchResultType must be called before this view is created; its arguments bring the
        // type back when the system recreates the fragment. Every loader and click handler also
        // switches on this field.
        searchResultType = (SearchResultType) getArguments().getSerializable("searchResultType");
        View rootView = inflater.inflate(R.layout.fragment_search_result, container, false);

        //RecyclerView, Empty View 초기화
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvSearchResult);
        emptyView = (LinearLayout) rootView.findViewById(R.id.llEmpty);
        //로딩화면 초기화
        loadingView = (LoadingAnimationView) rootView.findViewById(R.id.loadingView);

        //검색 결과 타입에 맞는 Adapter 생성
        switch (searchResultType) {
            case CREW:
                adapter = new SearchResultAdapter(getContext(), searchResultType, hashTagList);
                break;
            case USER:
                adapter = new SearchResultAdapter(getContext(), searchResultType, vendorList);
                break;
            case TAG:
                adapter = new SearchResultAdapter(getContext(), searchResultType, productList);
                break;
            case MUSIC:
                adapter = new SearchResultAdapter(getContext(), searchResultType, musicList);
                break;
            default:
                adapter = new SearchResultAdapter(getContext(), searchResultType, hashTagList);
                break;
        }

        //RecyclerView에 Adapter, LayoutManager 적용
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        //EndlessScroll리스너 구현 및 등록

        endlessScroll = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int current_page) {
                getItemList(current_page);
            }
        };
        recyclerView.addOnScrollListener(endlessScroll);

        // Taps look up the item by adapter position in the list for the current type: crews and
        // music are sent as Gson JSON extras, users open a profile dialog, and tagged products are
        // handed over through ProductCache.
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                String json;
                Gson gson = StringUtils.CreateGsonBuilder();
                Intent intent;
                switch (searchResultType) {
                    case CREW:
                        json = gson.toJson(hashTagList.get(position));
                        intent = new Intent(getActivity(), CrewActivity.class);
                        intent.putExtra("crew", json);
                        getActivity().startActivity(intent);
                        break;
                    case USER:
                        VendorData vendorData = vendorList.get(position);

                        //User Profile Dialog
                        CustomerInfoDialog dialog = new CustomerInfoDialog();
                        // Only the tapped vendor's customer_id is passed to the dialog; the second
                        // argument is an empty string.
                        dialog.setData(vendorData.customer_id, "");
                        dialog.show(getActivity().getFragmentManager(), null);
                        break;
                    case TAG:
                        // The whole productList, not just the tapped item, is stored under a fresh
                        // cache key; the detail activity receives that key, the tapped index and
                        // the current searchQuery as its name extra.
                        int key = ProductCache.getInstance().newKey();
                        ProductCache.getInstance().setProduct(key, productList);

                        intent = new Intent(getActivity(), ProductDetailListActivity.class);
                        intent.putExtra("index", position);
                        intent.putExtra("name", searchQuery);
                        intent.putExtra("product_key", key);
                        // Started through the host activity's startActivityForResult with the
                        // ProductDetailList request code, so any result is delivered to the
                        // activity's onActivityResult rather than to this fragment.
                        getActivity().startActivityForResult(intent, ActivityType.ProductDetailList.getValue());

                        break;
                    case MUSIC:
                        //To Music Activity
                        json = gson.toJson(musicList.get(position));
                        intent = new Intent(getActivity(), MusicActivity.class);
                        intent.putExtra("music", json);
                        getActivity().startActivity(intent);
                        break;
                }
            }

            // Long presses do nothing.
            @Override
            public void onLongClick(View view, int position) {

            }
        });


        //Swipe Refresh View 적용
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // swipeRefresh is set up after the adapter and scroll listener and before the first load
        // below, because searchStart reaches onRefresh, which uses swipeRefresh, emptyView and
        // endlessScroll.
        swipeRefresh.setColorSchemeResources(R.color.apptheme_primary,
                R.color.apptheme_primary_dark,
                R.color.apptheme_primary);
        swipeRefresh.setOnRefreshListener(this);

        //가장 첫 로딩에서, 초기 검색어가 있는 경우에는 그 검색어로 검색을 시작한다
        if(!StringUtils.IsNullOrWhiteSpace(pendingSearch)){
            // Example: setInitStrSearch("dance") and then onCreateView calls searchStart("dance");
            // since searchQuery was "", the query changes, onRefresh runs and, for CREW,
            // searchCrews fetches page 1. pendingSearch is then cleared so a later onCreateView on
            // this instance loads by searchQuery instead of running the search again.
            searchStart(pendingSearch);
            pendingSearch = "";
        }
        else
        {
            //초기 검색어가 없으면 첫 페이지부터 목록을 불러온다
            getItemList(1);
        }
        return rootView;
    }

    /**
     * 검색 결과 타입을 지정하는 setter
     * @param searchResultType view type
     */
    public void setSearchResultType(SearchResultType searchResultType){
        // The type is stored both in the field and in the arguments Bundle, and onCreateView reads
        // only the Bundle, so the arguments decide the type. Call this before the fragment is
        // added, since setArguments replaces any earlier arguments and cannot be used once the
        // fragment's state is saved.
        this.searchResultType = searchResultType;
        Bundle args = new Bundle();
        args.putSerializable("searchResultType", searchResultType);
        setArguments(args);
    }

    /**
     * 화면 생성시 처음 검색할 검색어를 지정한다
     * @param initStrSearch : 검색어 String
     */
    public void setInitStrSearch(String initStrSearch)
    {
        // Read only in onCreateView; setting it while the view is already built has no effect
        // until the view is created again. Use searchStart to change the query of a live view.
        pendingSearch = initStrSearch;
    }

    /**
     * onRefresh 구현
     */
    @Override
    public void onRefresh() {

        // Runs for a swipe and from searchStart, and is skipped until onCreateView has built the
        // adapter, since every step below uses views created there.
        if (adapter != null) {
            swipeRefresh.setRefreshing(true);
            emptyView.setVisibility(View.INVISIBLE);

            // isLoading is forced false so the page-1 request below is not dropped because of a
            // request still in flight; bumping requestGeneration makes that older request's
            // Success and Failure return early, so its items cannot land in the cleared list.
            isLoading = false;
            currentPage = 1;
            requestGeneration++;
            endlessScroll.clear();

            // The scroll listener, page counter and adapter are all reset and the emptied list
            // redrawn before page 1 is requested.
            adapter.clear();
            adapter.notifyDataSetChanged();
            getItemList(currentPage);
        }
    }

    /**
     * 서버로부터 Search결과를 받아온다
     *
     * @param page 현재의 PAGE를 추적하는 변수
     */
    public void getItemList(final int page) {
        // Example: onRefresh calls getItemList(1), which shows the loading view; a
        // scroll-triggered getItemList(3) leaves it hidden, so only first pages cover the screen
        // while loading.
        if(page == 1)
        {
            loadingView.setVisibility(View.VISIBLE);
        }
        //Search Text가 없는경우, 상위 목록을 받아온다
        if (StringUtils.IsNullOrWhiteSpace(searchQuery)) {
            // IsNullOrWhiteSpace decides the path, so a query of only spaces loads the top lists
            // here, even though searchStart counts it as a non-empty query.
            switch (searchResultType)
            {
                case CREW:
                    loadCrews(page);
                    break;
                case USER:
                    loadRecommendedUsers(page);
                    break;
                case TAG:
                    loadTopProducts(page);
                    break;
                case MUSIC:
                    loadTopMusic(page);
                    break;
            }
        }
        //Search Text가 있는 경우, 검색 결과를 받아온다
        else {
            switch (searchResultType) {
                case CREW:
                    searchCrews(page);
                    break;
                case USER:
                    searchUsers(page);
                    break;
                case TAG:
                    searchProducts(page);
                    break;
                case MUSIC:
                    searchMusic(page);
                    break;
            }
        }
    }

    /**
     * Crew목록을 불러온다
     *
     * @param page 현재 Page
     */
    private void loadCrews(final int page) {
        // currentPage is set before the isLoading check, so it holds the requested page even when
        // that request is dropped.
        currentPage = page;

        //데이터를 얻는 중인 경우는 새로운 Request를 만들지 않는다
        if (isLoading == false) {
            // Set before the call and cleared in Success or Failure of the current generation;
            // while it is true every loader returns without a request, so outside onRefresh at
            // most one page request is outstanding.
            isLoading = true;
            // Captured so the callbacks can tell whether onRefresh has run since this request was
            // made.
            final int generation = requestGeneration;

            // The unfiltered crew list is fetched 20 per page; every other loader asks for 10.
            ApiClient.instance().getProductFilters(20, page, new ApiCallback<List<HashTag>>() {
                @Override
                public void Success(List<HashTag> hashTags, retrofit.client.Response response) {
                    // A stale reply: onRefresh ran after this request, so its hash tags are
                    // dropped and isLoading, already reset by onRefresh, is left alone.
                    if (generation != requestGeneration) return;
                    // Page 1 replaces the list and later pages append; for example, full pages 1
                    // and 2 of 20 leave 40 crews.
                    if(page == 1) {
                        hashTagList.clear();
                    }

                    hashTagList.addAll(hashTags);
                    adapter.notifyDataSetChanged();
                    isLoading = false;

                    // The empty view appears only when page 1 comes back empty; an empty later
                    // page leaves the loaded rows visible.
                    if(page == 1 && hashTagList.size() == 0)
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        emptyView.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void Failure(ApiError error) {
                    // Logged before the generation check, so failures of stale requests are still
                    // recorded.
                    LogHelper.writeLog("SearchResultRenewalFragment", error.message);
                    if (generation != requestGeneration) return;
                    isLoading = false;

                    // A failed first page shows the empty view; a failed later page keeps the
                    // current rows on screen.
                    if(page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void Finish(boolean state) {
                    // Not checked against the generation; it hides the swipe spinner and the
                    // loading view whenever it is called.
                    swipeRefresh.setRefreshing(false);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Recommended User 목록을 불러온다
     *
     * @param page 현재 Page
     */
    private void loadRecommendedUsers(final int page) {
        // Same gate, generation check and page handling as loadCrews, but fetching recommended
        // customers 10 per page into vendorList.
        currentPage = page;

        //데이터를 얻는 중인 경우는 새로운 Request를 만들지 않는다
        if (!isLoading) {
            isLoading = true;
            final int generation = requestGeneration;

            ApiClient.instance().getRecommendCustomer(10, page, new ApiCallback<List<VendorData>>() {
                @Override
                public void Success(List<VendorData> vendors, retrofit.client.Response response) {
                    if (generation != requestGeneration) return;
                    if(page == 1) {
                        vendorList.clear();
                    }


                    // Example: a refresh followed by two full pages gives 10 and then 20 vendors
                    // in the list.
                    vendorList.addAll(vendors);
                    adapter.notifyDataSetChanged();
                    isLoading = false;

                    if(page == 1 && vendorList.size() == 0)
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        emptyView.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void Failure(ApiError error) {
                    LogHelper.writeLog("SearchResultRenewalFragment", error.message);
                    if (generation != requestGeneration) return;
                    isLoading = false;

                    if(page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void Finish(boolean state) {
                    swipeRefresh.setRefreshing(false);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Top Products 목록을 불러온다.
     *
     * @param page 현재 Page
     */
    private void loadTopProducts(final int page) {
        // Fetches top products 10 per page into productList with the same gate and generation
        // scheme as the other loaders.
        currentPage = page;

        //데이터를 얻는 중인 경우는 새로운 Request를 만들지 않는다
        if (!isLoading) {
            isLoading = true;
            final int generation = requestGeneration;

            ApiClient.instance().getProductTopStory(10, page, new ApiCallback<List<Product>>() {
                @Override
                public void Success(List<Product> mProducts, Response response) {
                    if (generation != requestGeneration) return;
                    if(page == 1) {
                        productList.clear();
                    }

                    // productList is also what the TAG click stores in ProductCache, so every page
                    // loaded so far is handed to the detail activity.
                    productList.addAll(mProducts);
                    adapter.notifyDataSetChanged();
                    isLoading = false;

                    // Tests the reply's size rather than productList; after the page-1 clear the
                    // two are equal, so the outcome matches the other loaders.
                    if(page == 1 && mProducts.size() == 0)
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        emptyView.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void Failure(ApiError error) {
                    LogHelper.writeLog("SearchResultRenewalFragment", error.message);
                    if (generation != requestGeneration) return;
                    isLoading = false;

                    if(page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void Finish(boolean state) {
                    swipeRefresh.setRefreshing(false);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Top Music 목록을 불러온다.
     *
     * @param page 현재 Page
     */
    private void loadTopMusic(final int page) {
        // Fetches top music 10 per page into musicList; each item is later written whole as JSON
        // into the MUSIC click extra.
        currentPage = page;

        //데이터를 얻는 중인 경우는 새로운 Request를 만들지 않는다
        if (!isLoading) {
            isLoading = true;
            final int generation = requestGeneration;

            ApiClient.instance().getProductTopMusic(10, page, new ApiCallback<List<Download>>() {
                @Override
                public void Success(List<Download> mDownloads, Response response) {
                    if (generation != requestGeneration) return;
                    if(page == 1) {
                        musicList.clear();
                    }

                    musicList.addAll(mDownloads);
                    adapter.notifyDataSetChanged();
                    isLoading = false;

                    if(page == 1 && mDownloads.size() == 0)
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        emptyView.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void Failure(ApiError error) {
                    LogHelper.writeLog("SearchResultRenewalFragment", error.message);
                    if (generation != requestGeneration) return;
                    isLoading = false;

                    if(page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void Finish(boolean state) {
                    swipeRefresh.setRefreshing(false);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Search 시작
     * @param search : 검색어 String
     */
    public void searchStart(String search) {
        //이전과 다른 검색어인 경우만 사용한다.
        if (!this.searchQuery.equals(search)) {
            // Only a changed query gets here, so passing the current query again does not reload.
            // Example: "a" then "a" again makes one request, and "" afterwards reloads the top
            // list.
            searchQuery = search;
            //검색어가 공백이 아닌경우
            if (!searchQuery.equals("")) {
                // Only non-empty queries are sent to AnalyticsHelper; both branches then refresh
                // from page 1, and getItemList chooses search or top list from the new
                // searchQuery.
                AnalyticsHelper.search(search);
                onRefresh();
            }
            //공백인경우 상위 목록을 다시 불러온다
            else {
                // Setting an empty query reloads the top lists from page 1.
                onRefresh();
            }
        }


    }

    /**
     * 검색어로 Crew를 검색한다.
     * @param page 현재 Page
     */
    private void searchCrews(final int page) {
        // Searches hash tags by searchQuery 10 per page, unlike the 20 used for the unfiltered
        // crew list; the query is read when each page is requested.
        currentPage = page;

        //데이터를 얻는 중인 경우는 새로운 Request를 만들지 않는다
        if (!isLoading) {
            isLoading = true;
            final int generation = requestGeneration;

            ApiClient.instance().getProductFilterSearch(searchQuery, 10, page,
                    new ApiCallback<List<HashTag>>() {
                        @Override
                        public void Success(List<HashTag> mHashTags, retrofit.client.Response response) {
                            // A reply to a query replaced by searchStart is dropped here, because
                            // a change of query always goes through onRefresh, which bumps
                            // requestGeneration once the view exists.
                            if (generation != requestGeneration) return;
                            if (page == 1) {
                                hashTagList.clear();
                            }

                            hashTagList.addAll(mHashTags);
                            adapter.notifyDataSetChanged();
                            isLoading = false;

                            // Example: a query with no matching crews returns an empty page 1, so
                            // the empty view replaces the list.
                            if (page == 1 && hashTagList.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            } else {
                                emptyView.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void Failure(ApiError error) {
                            LogHelper.writeLog("SearchResultRenewalFragment", error.message);
                            if (generation != requestGeneration) return;
                            isLoading = false;

                            if(page == 1) {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void Finish(boolean state) {
                            swipeRefresh.setRefreshing(false);
                            loadingView.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    /**
     * 검색어로 USER를 검색한다.
     *
     * @param page 현재 Page
     */
    private void searchUsers(final int page) {
        // Searches customers by searchQuery 10 per page into vendorList, with the same paging,
        // gate and generation rules as searchCrews.
        currentPage = page;

        //데이터를 얻는 중인 경우는 새로운 Request를 만들지 않는다
        if (!isLoading) {
            isLoading = true;
            final int generation = requestGeneration;

            ApiClient.instance().getCustomerSearch(searchQuery, 10, page, new ApiCallback<List<VendorData>>() {
                        @Override
                        public void Success(List<VendorData> mVendorDatas, retrofit.client.Response response) {
                            if (generation != requestGeneration) return;
                            if (page == 1) {
                                vendorList.clear();
                            }

                            vendorList.addAll(mVendorDatas);
                            adapter.notifyDataSetChanged();
                            isLoading = false;

                            if(page == 1 && vendorList.size() == 0)
                            {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                            else
                            {
                                emptyView.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void Failure(ApiError error) {
                            // Logging happens before the stale check, so every failed user search
                            // is recorded even if a refresh has already replaced it.
                            LogHelper.writeLog("SearchResultRenewalFragment", error.message);
                            if (generation != requestGeneration) return;
                            isLoading = false;

                            if(page == 1) {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void Finish(boolean state) {
                            swipeRefresh.setRefreshing(false);
                            loadingView.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    /**
     * 검색어로 TAG를 검색한다.
     *
     * @param page 현재 Page
     */
    private void searchProducts(final int page) {
        // Searches products by searchQuery 10 per page into productList; the same query is sent as
        // the name extra when a result is opened.
        currentPage = page;

        //데이터를 얻는 중인 경우는 새로운 Request를 만들지 않는다
        if (!isLoading) {
            isLoading = true;
            final int generation = requestGeneration;

            ApiClient.instance().getProductSearch(searchQuery, 10, page, new ApiCallback<List<Product>>() {
                @Override
                public void Success(List<Product> mProducts, retrofit.client.Response response) {
                    if (generation != requestGeneration) return;
                    if (page == 1) {
                        productList.clear();
                    }

                    productList.addAll(mProducts);
                    adapter.notifyDataSetChanged();
                    isLoading = false;

                    // Tests the reply's size; after the page-1 clear this equals the list size.
                    if (page == 1 && mProducts.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    } else {
                        emptyView.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void Failure(ApiError error) {
                    LogHelper.writeLog("SearchResultRenewalFragment", error.message);
                    if (generation != requestGeneration) return;
                    isLoading = false;

                    if(page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void Finish(boolean state) {
                    swipeRefresh.setRefreshing(false);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * 검색어로 Music를 검색한다.
     *
     * @param page 현재 Page
     */
    private void searchMusic(final int page) {
        // Searches music by searchQuery 10 per page into musicList, with the same paging, gate and
        // generation rules as the other search loaders.
        currentPage = page;

        //데이터를 얻는 중인 경우는 새로운 Request를 만들지 않는다
        if (!isLoading) {
            isLoading = true;
            final int generation = requestGeneration;

            ApiClient.instance().getProductSearchMusic(searchQuery, 10, page, new ApiCallback<List<Download>>() {
                @Override
                public void Success(List<Download> mDownloads, retrofit.client.Response response) {
                    if (generation != requestGeneration) return;
                    if (page == 1) {
                        musicList.clear();
                    }

                    musicList.addAll(mDownloads);
                    adapter.notifyDataSetChanged();
                    isLoading = false;

                    // Only an empty first page shows the empty view; a short or empty later page
                    // leaves the loaded songs in place.
                    if (page == 1 && mDownloads.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    } else {
                        emptyView.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void Failure(ApiError error) {
                    LogHelper.writeLog("SearchResultRenewalFragment", error.message);
                    if (generation != requestGeneration) return;
                    isLoading = false;

                    // A failed first page hides the list; isLoading was cleared above, so the next
                    // onLoadMore or refresh can retry.
                    if(page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void Finish(boolean state) {
                    // Runs without the generation check, so a stale request's completion also
                    // hides the spinner and loading view.
                    swipeRefresh.setRefreshing(false);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * 뒤로가기 버튼을 이 Fragment에서 처리하지 않는다.
     * @return 항상 false
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
