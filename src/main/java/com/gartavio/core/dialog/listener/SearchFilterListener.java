package com.gartavio.core.dialog.listener;

import com.gartavio.core.models.Search;

/**
 *
 * listener for apply and reset search filter
 */
public interface SearchFilterListener {

	/**
	 * Receives the search object to apply as the filter.
	 */
	public void apply(Search search);

	public void reset();
}
