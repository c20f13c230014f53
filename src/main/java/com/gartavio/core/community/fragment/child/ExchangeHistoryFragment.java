/*
 * Lists the user's past exchanges fetched from the server, with an empty-state panel and a refresh
 * button. initData reloads historyList from the server. When the call finishes, the empty panel is
 * shown only if the list holds nothing. The refresh button hides the panel and calls initData
 * again. historyList is the adapter's backing list, so it is cleared and refilled in place rather
 * than replaced.
 */
package com.gartavio.core.community.fragment.child;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gartavio.core.adapter.ExchangeHistoryAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.models.orderModel.ExchangeHistory;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

public class ExchangeHistoryFragment extends CommunityBaseFragment {
    private RecyclerView historyRecyclerView;
    private ExchangeHistoryAdapter historyAdapter;
    /**
     * Shared with historyAdapter; assigning a new list here would detach it from the adapter.
     */
    private List<ExchangeHistory> historyList = new ArrayList<ExchangeHistory>();
    private LinearLayout emptyView;

    public ExchangeHistoryFragment() {
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static ExchangeHistoryFragment newInstance() {
        ExchangeHistoryFragment fragment = new ExchangeHistoryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_exchange_history, container, false);
        //toolbar
        setToolbar(rootView, R.string.fragment_withdraw_history_title);

        emptyView = (LinearLayout) rootView.findViewById(R.id.llEmpty);
        // Hidden until a load finishes, so the empty panel does not appear before data arrives.
        emptyView.setVisibility(View.INVISIBLE);
        Button btnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyView.setVisibility(View.INVISIBLE);
                initData();
            }
        });

        historyAdapter = new ExchangeHistoryAdapter(historyList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        historyRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvHistory);
        historyRecyclerView.setLayoutManager(linearLayoutManager);
        historyRecyclerView.setAdapter(historyAdapter);

        // The first load starts only after the views and adapter exist, because the callbacks
        // touch both.
        initData();

        return rootView;

    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void initData() {
        ApiClient.instance().getExchangeHistory(new ApiCallback<List<ExchangeHistory>>() {
            @Override
            public void Success(List<ExchangeHistory> exchangeHistories, retrofit.client.Response response) {
                // Clearing before addAll makes a refresh replace the rows instead of appending
                // duplicates.
                historyList.clear();
                historyList.addAll(exchangeHistories);
                historyAdapter.notifyDataSetChanged();
            }

            @Override
            public void Finish(boolean result) {
                // The choice is made in Finish rather than in Success, so the panel reflects
                // whatever historyList holds when the call ends. If Success did not run, earlier
                // rows stay and count as non-empty.
                if (historyList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                }
            }
        });

    }
}
