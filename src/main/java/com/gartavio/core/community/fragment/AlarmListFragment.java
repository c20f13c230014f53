/*
 * Shows one category of inbox notifications in a paged, pull-to-refresh list, and opens a target
 * screen when an item is tapped. setAlarmListType stores the category. Once the RecyclerView
 * exists, it also builds the adapter, layout manager, endless-scroll listener and click handler,
 * which is why onCreateView calls it again after finding the views. Pages flow through getItemList
 * and loadNotifies into the notifies list that the adapter shares, and isLoading lets only one
 * request run at a time. onRefresh resets all state and reloads page 1, while deactivate marks
 * every loaded item read locally.
 */
package com.gartavio.core.community.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gartavio.library.layout.EndlessScrollListener;

import com.gartavio.core.CrewActivity;
import com.gartavio.core.MusicActivity;
import com.gartavio.core.ProductDetailListActivity;
import com.gartavio.core.WebViewActivity;
import com.gartavio.core.adapter.NotifyAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.LoadingAnimationView;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.notifyModel.Notify;
import com.gartavio.core.models.notifyModel.NotifyGroup;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import retrofit.client.Response;

public class AlarmListFragment extends CommunityBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private NotifyAdapter adapter;
    /**
     * May be set before the view exists; it is only read when a page is requested.
     */
    private AlarmListType alarmType;
    private EndlessScrollListener scrollListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadingAnimationView loadingView;
    /**
     * The adapter holds this same instance, so it is changed in place and never replaced; a new
     * list would no longer be what is displayed.
     */
    private ArrayList<Notify> notifies = new ArrayList<>();
    private int currentPage = 1;
    /**
     * True while a request is in flight; loadNotifies drops any request made meanwhile, and
     * Success or Failure clears it.
     */
    private boolean isLoading = false;

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * loadNotifies sends ordinal(), so SYSTEM is 0, FOLLOW 1, LIKE 2 and COMMENT 3; reordering the
     * constants changes which category the server is asked for.
     */
    public enum AlarmListType {
        SYSTEM,
        FOLLOW,
        LIKE,
        COMMENT
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvAlarmList);
        emptyView = (LinearLayout) rootView.findViewById(R.id.llEmpty);
        loadingView = (LoadingAnimationView) rootView.findViewById(R.id.loadingView);
        // Rerun now that recyclerView is set, because a call made before onCreateView only stored
        // the type and built nothing.
        setAlarmListType(alarmType);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.apptheme_primary, R.color.apptheme_primary_dark, R.color.apptheme_primary);
        swipeRefreshLayout.setOnRefreshListener(this);

        getItemList(1);
        return rootView;
    }

    public void setAlarmListType(AlarmListType alarmListType) {
        this.alarmType = alarmListType;
        if (recyclerView != null) {
            adapter = new NotifyAdapter(getContext(), notifies);
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // Each page number from onLoadMore goes straight to getItemList, so overlapping
            // requests are held off only by the isLoading check in loadNotifies.
            scrollListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int current_page) {
                    getItemList(current_page);
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            adapter.setClickListener(new ItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // The item is marked read and redrawn before the server call, and readInbox's
                    // result is ignored, so it stays read locally even if that call fails.
                    final Notify notify = notifies.get(position);
                    notify.setRead_check("1");
                    adapter.notifyItemChanged(position);
                    ApiClient.instance().readInbox(notify.getId(), new ApiCallback<Void>() {
                        @Override
                        public void Finish(boolean isSuccess) {

                        }
                    });
                    // Defaults for the product branch, changed only by the fall-through cases
                    // above it: type "3" gives review true plus the gift id, "13" gives review
                    // false plus the gift id, "1" keeps false and an empty gift id.
                    String giftId = "";
                    boolean reviewFlag = false;
                    switch (notify.getType()) {
                        case "3":
                        case "15":
                            reviewFlag = true;
                            // fall through: review types also carry a gift id
                        case "13":
                            giftId = notify.getGift_id();
                            // fall through: all of these open the product detail
                        case "-1":
                        case "0":
                        case "1":
                        case "2":
                        case "14":
                        case "1006":
                            // The product travels through ProductCache under a fresh key rather
                            // than in the intent; the detail screen gets a one-item list, so page
                            // and index are both 0.
                            ArrayList<Product> products = new ArrayList<>();
                            products.add(notify.getProduct());
                            int key = ProductCache.getInstance().newKey();
                            ProductCache.getInstance().setProduct(key, products);
                            Intent intent = new Intent(getActivity(), ProductDetailListActivity.class);
                            intent.putExtra("page", 0);
                            intent.putExtra("index", 0);
                            intent.putExtra("name", "AlarmListFragment");
                            intent.putExtra("review", reviewFlag);
                            intent.putExtra("gift", giftId);
                            intent.putExtra("product_key", key);
                            startActivityForResult(intent, ActivityType.ProductDetailList.getValue());
                            break;
                        case "4":
                            CustomerInfoDialog dialog = new CustomerInfoDialog();
                            dialog.setData(notify.getCustomer_id(), "");
                            dialog.show(getActivity().getFragmentManager(), null);
                            break;
                        case "9":
                        case "10":
                        case "11":
                        case "12":
                            // All four of these types open the same information page 5, titled
                            // with the notification message.
                            final Intent intentPage = new Intent(getActivity(), WebViewActivity.class);
                            intentPage.putExtra("webview_title", notify.getMessage());
                            intentPage.putExtra("webview_url", ConfigHelper.getShopAddress() + "/information/5/language/" + Locale.getDefault().getLanguage());
                            intentPage.putExtra("webview_id", "5");
                            startActivityForResult(intentPage, ActivityType.WebView.getValue());
                            break;
                        case "1001":
                        case "1002":
                        case "1003":
                            // Here the page comes from the notification; page id 7 with an English
                            // locale gives the shop address followed by
                            // /information/7/language/en.
                            Intent intentFeedSystem = new Intent(getActivity(), WebViewActivity.class);
                            intentFeedSystem.putExtra("webview_title", notify.getMessage());
                            intentFeedSystem.putExtra("webview_url", ConfigHelper.getShopAddress() + "/information/" + notify.getPage_id() + "/language/" + Locale.getDefault().getLanguage());
                            intentFeedSystem.putExtra("webview_id", notify.getPage_id());
                            startActivityForResult(intentFeedSystem, ActivityType.WebView.getValue());
                            break;
                        case "1004":
                            // Filter and music objects are passed as JSON strings from the shared
                            // Gson builder, and these screens are started without asking for a
                            // result.
                            Gson gsonCrew = StringUtils.CreateGsonBuilder();
                            String crewJson = gsonCrew.toJson(notify.getFilter());
                            Intent intentCrew = new Intent(getActivity(), CrewActivity.class);
                            intentCrew.putExtra("crew", crewJson);
                            getActivity().startActivity(intentCrew);
                            break;
                        case "1005":
                            Gson gsonMusic = StringUtils.CreateGsonBuilder();
                            String musicJson = gsonMusic.toJson(notify.getMusic());
                            Intent intentMusic = new Intent(getActivity(), MusicActivity.class);
                            intentMusic.putExtra("music", musicJson);
                            getActivity().startActivity(intentMusic);
                            break;
                        // These types, and any unlisted one, get only the read marking done above.
                        case "5":
                        case "6":
                        case "7":
                        case "8":
                        default:
                            break;
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // adapter is null until the view is built, so a refresh before that does nothing.
        if (adapter != null) {
            swipeRefreshLayout.setRefreshing(true);
            scrollListener.clear();
            notifies.clear();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.INVISIBLE);
            // Forced false so the page-1 request below is not dropped while an older request is
            // still pending.
            isLoading = false;
            currentPage = 1;
            getItemList(currentPage);
        }
    }

    public void getItemList(int page) {
        // The loading view appears only for a first page; later pages load behind the existing
        // list.
        if (page == 1) {
            loadingView.setVisibility(View.VISIBLE);
        }
        loadNotifies(alarmType, page);
    }

    private void loadNotifies(AlarmListType alarmListType, final int page) {
        // Recorded before the isLoading check, so it holds the last requested page even when that
        // request is dropped.
        currentPage = page;
        if (isLoading == true) {
            return;
        }
        isLoading = true;
        ApiClient.instance().getInboxType(alarmListType.ordinal(), 10, page, new ApiCallback<NotifyGroup>() {
            @Override
            public void Success(final NotifyGroup notifyGroup, Response response) {
                // Page 1 replaces the list, so a refresh never mixes old and new items; later
                // pages append in arrival order.
                if (page == 1) {
                    notifies.clear();
                }
                notifies.addAll(notifyGroup.getNotify());
                adapter.notifyDataSetChanged();

                isLoading = false;
                emptyView.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                LogHelper.writeLog("AlarmListFragment", error.message);
                isLoading = false;
                // Only a failed first page shows the empty view; a failed later page keeps what is
                // already listed.
                if (page == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void Finish(boolean isSuccess) {
                // isSuccess is not checked, so every Finish hides both the refresh spinner and the
                // loading view.
                swipeRefreshLayout.setRefreshing(false);
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void deactivate() {
        // Marks items read locally with no server call and without calling super.deactivate, so
        // isActive keeps its value.
        if (!notifies.isEmpty()) {
            for (Notify notify : notifies) {
                notify.setRead_check("1");
            }
            adapter.notifyDataSetChanged();
        }
    }
}
