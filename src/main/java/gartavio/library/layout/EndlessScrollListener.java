/*
 * Runs on every scroll event and compares the manager's item count with the count seen at the last
 * request, to decide whether a page has arrived and whether the end is near. The state lives in
 * currentPage, previousTotal and loading, and clear resets all three.
 */
package gartavio.library.layout;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within VISIBLE_THRESHOLD rows of the
 * end. The caller loads page 1 itself; the first onLoadMore asks for page 2. After a request no
 * other is made until the item count grows, so the end of the data stops the requests.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final RecyclerView.LayoutManager layoutManager;
    private int currentPage = 1;
    private int previousTotal = 0;
    private boolean loading = true;

    /**
     * Linear and grid managers (GridLayoutManager is a LinearLayoutManager) and any other.
     */
    public EndlessScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalItemCount = layoutManager.getItemCount();
        int lastVisible = findLastVisiblePosition();

        // The list shrank (rows removed): count from the new size. An emptied list is being
        // reloaded, so it starts over from page 1.
        if (totalItemCount < previousTotal) {
            previousTotal = totalItemCount;
            if (totalItemCount == 0) clear();
        }
        // New items have arrived since the last request: the pending load counts as done and their
        // count becomes the new baseline.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // With 20 items and the last visible row at position 15, 15 + 5 >= 20 triggers a request;
        // at position 14 it does not.
        if (!loading && totalItemCount > 0 && lastVisible + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    private int findLastVisiblePosition() {
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        // For other managers the last attached child is taken as the last visible row, or -1 when
        // there are no children.
        int childCount = layoutManager.getChildCount();
        return childCount == 0 ? -1 : layoutManager.getPosition(layoutManager.getChildAt(childCount - 1));
    }

    /**
     * Back to the start state, before the caller reloads page 1.
     */
    public void clear() {
        currentPage = 1;
        previousTotal = 0;
        loading = true;
    }
}
