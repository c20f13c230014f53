/*
 * Row click callback; ProductAdapter passes the list index, header excluded.
 */
package com.gartavio.core.adapter.listener;

import android.view.View;

public interface ItemClickListener {
    void onClick(View itemView, int position);
    void onLongClick(View itemView, int position);
}
