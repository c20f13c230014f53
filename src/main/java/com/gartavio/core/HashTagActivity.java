/*
 * Lets the user pick a hashtag from a paged list and hands the chosen one back to the calling
 * activity as a JSON extra. On start it loads the default list page by page; once a non-blank
 * search is submitted, the stored query makes endless scrolling fetch further search pages
 * instead. Both loaders append into one shared list that the adapter displays. The isLoading flag
 * is set before each request and cleared in Finish, so no second page or search starts while one
 * is in flight. Picking an entry marked is_new first opens a dialog to create the tag, and only
 * the dialog's result is returned.
 */
package com.gartavio.core;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import gartavio.library.layout.EndlessScrollListener;
import gartavio.library.utility.DeviceInfo;
import com.gartavio.core.adapter.HashTagAdapter2;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.AddHashtagDialog;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.SpeedyLinearLayoutManager;
import com.gartavio.core.models.HashTag;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class HashTagActivity extends AbstractBaseActivity implements View.OnClickListener {

	private HashTagAdapter2 adapter;

	/**
	 * Null until the first search; while it is blank, onLoadMore pages through the default list,
	 * otherwise through search results for this text.
	 */
	private String query;

	//View
	private ImageButton backButton;
	private EditText searchInput;
	private Button searchButton;
	private TextView topHashTag;
	private RecyclerView recyclerView;

	/**
	 * Lets the top heading be hidden only once, on the first search that actually starts.
	 */
	private boolean topTagHidden = false;
	/**
	 * Shared by the adapter and both loaders; click positions index into it, so every change must
	 * be followed by notifyDataSetChanged.
	 */
	private List<HashTag> hashTags = new ArrayList<>();
	/**
	 * Kept so a repeated empty-search warning cancels the previous toast instead of stacking
	 * another behind it.
	 */
	private Toast toast;
	/**
	 * Guards against overlapping requests, since each response appends to the same list.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_hold);

		setContentView(R.layout.activity_hashtag);
		getSupportActionBar().hide();
		DeviceInfo.setFullScreen(this, true);

		Drawable back = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_back_24dp));
		DrawableCompat.setTint(back, getResources().getColor(R.color.theme_font_color));

		//ActionBar 왼쪽 버튼
		backButton = (ImageButton) findViewById(R.id.ibBack);
		backButton.setImageDrawable(back);
		backButton.setOnClickListener(this);

		// 검색 입력창
		searchInput = (EditText)findViewById(R.id.etSearch);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Routes the keyboard's search action through the same checks as the search
					// button.
					onClick(searchButton);

					return true;
				} else {
					return(false);
				}
			}
		});

		// 검색 버튼
		searchButton = (Button)findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(this);

		topHashTag = (TextView)findViewById(R.id.tvTopHashTag);

		adapter = new HashTagAdapter2(getApplicationContext(), hashTags);
		adapter.setListener(new ItemClickListener(){

			@Override
			public void onClick(View view, int position) {
				HashTag hashTag = hashTags.get(position);
				if (hashTag != null) {
					// is_new entries are placeholders built in searchTags for a query with no
					// exact match, so the tag is created through the dialog before it is returned.
					if (hashTag.is_new == true) {
						AddHashtagDialog dialog = new AddHashtagDialog();
						dialog.setName(hashTag.name);
						dialog.setListener(new AddHashtagDialog.HashTagListener() {
							@Override
							public void success(HashTag hashtag) {
								returnHashTag(hashtag);
							}
						});
						dialog.show(getSupportFragmentManager(), null);
					} else {
						returnHashTag(hashTag);
					}
				}
			}

			@Override
			public void onLongClick(View view, int position) {
			}
		});

		SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(getApplicationContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.scrollToPosition(0);

		recyclerView = (RecyclerView)findViewById(R.id.rvHashTag);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		// A page request arriving while another request is still loading is dropped rather than
		// queued.
		recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page) {
				if (!isLoading) {
					if(StringUtils.IsNullOrWhiteSpace(query)) {
						loadTags(page);
					} else {
						searchTags(page, query);
					}
				}
			}
		});

		// Page numbering starts at 1, which searchTags also relies on to decide when to add the
		// placeholder.
		loadTags(1);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.ibBack:
			{
				finish();
			}
			break;
			case R.id.btnSearch:
			{
				String text = searchInput.getText().toString();
				if (StringUtils.IsNullOrWhiteSpace(text)) {
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(this, R.string.activity_hash_tag_crew_empty, Toast.LENGTH_SHORT);
					toast.show();
				} else if (!isLoading) {
					query = text;
					// Cleared first so the new query's results start from page 1 alone, without
					// rows from the previous list.
					hashTags.clear();
					adapter.notifyDataSetChanged();

					searchTags(1, query);

					hideKeyboard();

					if (topTagHidden == false) {
						topTagHidden = true;
						topHashTag.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_hold, R.anim.activity_right_out);

		hideKeyboard();
	}

	/**
	 * Serializes the tag with the project's Gson builder and returns it under "hashtag_data" with
	 * result code 13460, which the caller must check for, then closes the screen.
	 */
	private void returnHashTag(HashTag hashTag) {
		LogHelper.writeLog("HashTagActivity", hashTag.name);

		Gson gson = StringUtils.CreateGsonBuilder();
		String hashtag_data = gson.toJson(hashTag);

		Intent data = new Intent();
		data.putExtra("hashtag_data", hashtag_data);

		setResult(13460, data);
		finish();
	}

	// Clears the search focus and hides the soft keyboard
	private void hideKeyboard() {
		if (searchInput != null) {
			searchInput.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		}
	}

	private void loadTags(int page) {
		isLoading = true;

		// Default-list pages ask for 10 tags; search pages ask for 20.
		ApiClient.instance().getProductFilters(10, page, new ApiCallback<List<HashTag>>() {

			@Override
			public void Success(List<HashTag> hashTags, Response response) {
				// Appends rather than replaces, so page 2 lands after page 1; a failure adds
				// nothing.
				HashTagActivity.this.hashTags.addAll(hashTags);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void Failure(ApiCallback.ApiError error) {

			}

			@Override
			public void Finish(boolean succeeded) {
				// Clears the flag on either outcome, so scrolling can request the next page again.
				isLoading = false;
			}
		});
	}

	private void searchTags(final int page, String query) {
		isLoading = true;

		ApiClient.instance().getProductFilterSearch(query, 20, page, new ApiCallback<List<HashTag>>() {

			@Override
			public void Success(List<HashTag> hashTags, Response response) {
				// Reads the query field rather than the parameter; they agree because a new search
				// cannot start while this one is loading.
				HashTagActivity.this.hashTags.addAll(hashTags);

				boolean isCheck = false;
				if (!hashTags.isEmpty()) {
					for (HashTag ht : hashTags) {
						// Exact, case-sensitive match: for query "cat" with results "Cat" and
						// "cats" nothing matches, so on page 1 a "cat" placeholder is inserted at
						// index 0.
						if (HashTagActivity.this.query.equals(ht.name)) {
							isCheck = true;
							break;
						}
					}
				}

				// If no result's name on the first page exactly matches the query, a placeholder
				// marked is_new is put first so the user can create that tag.
				if (!isCheck && page == 1) {
					HashTag hashTag = new HashTag();
					hashTag.name = HashTagActivity.this.query;
					hashTag.description = getString(R.string.activity_hash_tag_no_crew);
					hashTag.count = getString(R.string.activity_hash_tag_start_crew);
					hashTag.is_new = true;
					HashTagActivity.this.hashTags.add(0, hashTag);
				}

				adapter.notifyDataSetChanged();
			}

			@Override
			public void Failure(ApiCallback.ApiError error) {
				// A failed first page (no match at all) still offers the placeholder, appended at
				// the end, so the query can always be created; a later page's failure is the end
				// of the results.
				if (page != 1) {
					return;
				}
				HashTag hashTag = new HashTag();
				hashTag.name = HashTagActivity.this.query;
				hashTag.description = getString(R.string.activity_hash_tag_no_crew);
				hashTag.count = getString(R.string.activity_hash_tag_start_crew);
				hashTag.is_new = true;
				HashTagActivity.this.hashTags.add(hashTag);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void Finish(boolean succeeded) {
				isLoading = false;
			}
		});
	}
}
