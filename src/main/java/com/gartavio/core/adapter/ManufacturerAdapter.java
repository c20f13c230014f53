/*
 * Shows one list row per Manufacturer, with its name, a cropped image and a horizontal list of its
 * products. Products load lazily: the first bind of a manufacturer whose products list is null
 * requests them from ApiClient and caches the result on the Manufacturer, and later binds draw
 * from that cache. Each row's holder remembers which manufacturer it was last bound to, which lets
 * the request callback drop its result when the row has been reused in the meantime. Product taps
 * go to the listener set through setProductListener.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.adapter.product.ProductListener;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.Manufacturer;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.lovely.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class ManufacturerAdapter extends ArrayAdapter<Manufacturer> {

	/**
	 * Static, so once measured, the image size is shared by every row and every instance of this
	 * adapter.
	 */
	private static int imageWidth;
	private static int imageHeight;

	private final LayoutInflater inflater;
	private final Resources resources;
	private ProductListener productListener;

	private class ManufacturerViewHolder {
		ImageView image;
		TextView name;
		ProgressBar progressBar;
		RelativeLayout emptyView;
		HListView productList;
		ProductListAdapter productAdapter;
		/**
		 * The manufacturer most recently bound to this row. The request callback compares against
		 * it.
		 */
		Manufacturer manufacturer;
	}

	public ManufacturerAdapter(final Context context, final ArrayList<Manufacturer> objects) {
		super(context, R.layout.list_item_manufacturer, objects);
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Manufacturer manufacturer = getItem(position);

		final ManufacturerViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_manufacturer, parent, false);

			holder = new ManufacturerViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.name = (TextView) convertView.findViewById(R.id.tvName);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.spinner);

			// The spinner is tinted with the theme color once, when the row view is created.
			holder.progressBar.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
			holder.productList = (HListView) convertView.findViewById(R.id.hlvProduct);
			holder.productList.setHeaderDividersEnabled(true);
			holder.productList.setFooterDividersEnabled(true);
			holder.emptyView = (RelativeLayout) convertView.findViewById(R.id.rlProductEmpty);
			convertView.setTag(holder);
		} else {
			holder = (ManufacturerViewHolder) convertView.getTag();
		}

		// Recorded before any request starts, so a later Finish can tell whether this row still
		// shows the same manufacturer.
		holder.manufacturer = manufacturer;
		holder.name.setText(manufacturer.name);
		holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD);

		// Every bind starts in the loading state, with the spinner shown and the list and empty
		// view hidden. One of the branches below then picks what to show.
		holder.progressBar.setVisibility(View.VISIBLE);
		holder.emptyView.setVisibility(View.INVISIBLE);
		holder.productList.setVisibility(View.INVISIBLE);

		// Set again on each bind, so a tap reads the product at the tapped position from this
		// row's current list.
		holder.productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> hListViewAdapterView, View view, int position, long id) {
				Product product = (Product) holder.productList.getItemAtPosition(position);

				if (productListener != null) {
					productListener.click(product);
				}
			}
		});

		loadProductImage(manufacturer.image, holder.image);

		// A null products list means nothing has been fetched yet. The query sorts by sort_order
		// descending and keeps only products of this manufacturer with a price above 0.
		if (manufacturer.products == null) {
			Search search = new Search();
			search.sort = "sort_order";
			search.order = "DESC";

			Search.Filter filter1 = search.newInstanceFilter();
			filter1.field = "manufacturer";
			filter1.operand = "=";
			filter1.value = manufacturer.manufacturer_id;

			Search.Filter filter2 = search.newInstanceFilter();
			filter2.field = "price";
			filter2.operand = ">";
			filter2.value = "0";

			search.filters = new ArrayList<>();
			search.filters.add(filter1);
			search.filters.add(filter2);

			ApiClient client = ApiClient.instance();
			client.getProducts(7, 1, search, new ApiCallback<List<Product>>() {
				@Override
				public void Success(List<Product> data, Response response) {
					// The result is copied into a new list on the manufacturer, which is what
					// sends later binds to the cached branch.
					manufacturer.products = new ArrayList<>();
					manufacturer.products.addAll(data);
				}

				// Nothing is stored on failure, so products stays null and the next bind of this
				// manufacturer sends the request again.
				@Override
				public void Failure(ApiCallback.ApiError error) {

				}

				@Override
				public void Finish(boolean success) {
					// Runs after Success or Failure. The spinner is hidden either way, then the
					// list or the empty view is shown. A row rebound to another manufacturer is left alone.
					if (holder.manufacturer != manufacturer) {
						return;
					}
					holder.progressBar.setVisibility(View.INVISIBLE);

					if (success) {
						holder.productList.setVisibility(View.VISIBLE);
						holder.productAdapter = new ProductListAdapter(ManufacturerAdapter.this.getContext(), manufacturer.products, ProductType.P2B);
						holder.productList.setAdapter(holder.productAdapter);
						holder.productAdapter.notifyDataSetChanged();
					} else {
						holder.emptyView.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			holder.progressBar.setVisibility(View.INVISIBLE);

			// For cached data, an empty list shows the empty view instead of the product list.
			if (manufacturer.products.size() == 0) {
				holder.emptyView.setVisibility(View.VISIBLE);
			} else {
				holder.productList.setVisibility(View.VISIBLE);
				holder.productAdapter = new ProductListAdapter(getContext(), manufacturer.products, ProductType.P2B);
				holder.productList.setAdapter(holder.productAdapter);
				holder.productAdapter.notifyDataSetChanged();
			}
		}

		return convertView;
	}

	protected final void loadProductImage(final String path, final ImageView imageView) {
		// Width is the view's measured width and height is a fixed 240 dp. Both are read only
		// while one of the cached values is still 0.
		if (imageWidth == 0 || imageHeight == 0) {

			imageWidth = android.view.View.MeasureSpec.getSize(imageView.getMeasuredWidth());

			imageHeight = DisplayUtils.DpToPixel(getContext(), 240);
		}

		// Before layout the measured width is 0, so the call posts itself again on the view every
		// 10 ms until a width is available, then loads the cropped image at that size.
		if (imageWidth == 0 || imageHeight == 0) {
			// view not measured yet, retry shortly
			imageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadProductImage(path, imageView);
				}
			}, 10);
		} else {
			ImageLoader.setProductCropImage(imageView, R.color.white, path, imageWidth, imageHeight, null);
		}
	}

	public void setProductListener(ProductListener listener) {
		productListener = listener;
	}
}
