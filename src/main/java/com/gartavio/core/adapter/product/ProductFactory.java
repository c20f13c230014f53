/*
 * Maps each ProductType to its BaseProductItem subclass in two ways. createProduct builds a
 * view-less item whose views come later from getView. createProductByLayout inflates the matching
 * layout and builds the item around it, so its holder is made in the constructor. Both switches
 * pair the same types with the same classes, with P2 and Vendor_2way sharing the two-way item;
 * Community_Search is the exception and is handled only by createProductByLayout.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavio.core.enums.ProductType;
import com.gartavio.lovely.R;

// 상품 형태별 View Inflate Class
public class ProductFactory
{

	/**
	 * Callers must handle null: Community_Search creates nothing here, and neither does any type
	 * without a case.
	 */
	public static BaseProductItem createProduct(Context context, Resources resources, ProductType type)
	{
		// Product Adapter 를 만들어서 return
		BaseProductItem productAdapter = null;
		switch (type)
		{
			case Community_P1:
			{
				productAdapter = new ProductCp1Adapter(context, resources);
			}
			break;

			case P1:
			{
				productAdapter = new ProductVideoItem(context, resources);
			}
			break;

			case P1S:
			{
				productAdapter = new ProductListItem(context, resources);
			}
			break;

			case Event:
			{
				productAdapter = new EventProductAdapter(context, resources);
			}
			break;

			case P2:
			case Vendor_2way:
			{
				productAdapter = new ProductTwoWayItem(context, resources);
			}
			break;

			case Search:
			{
				productAdapter = new ProductSearchItem(context, resources);
			}
			break;

			case PL1:
			{
				productAdapter = new LiveProductItem(context, resources);
			}
			break;

			case P2B:
			{
				productAdapter = new InnerProductItem(context, resources);
			}
			break;

			case Brand:
			{
				productAdapter = new ManufacturerAdapter(context, resources);
			}
			break;

			case BSEARCH:
			{
				productAdapter = new BrandSearchAdapter(context, resources);
			}
			break;

			case B2S:
			{
				productAdapter = new VendorB2sItem(context, resources);
			}
			break;

			case BL1:
			{
				productAdapter = new VendorHeaderAdapter(context, resources);
			}
			break;

			case Browse:
			{
				productAdapter = new ProductBrowseAdapter(context, resources);
			}
			break;

			// Leaves productAdapter null; this type has an item only in createProductByLayout.
			case Community_Search:
				break;
		}

		return productAdapter;
	}

	// Layout 을 inflate 해서 itemView 를 가진 Product Item 을 만든다
	public static BaseProductItem createProductByLayout(ProductType type, Context context, final Resources resources, ViewGroup parent,LayoutInflater inflater)
	{
		// Stays null for a type with no case, and then no layout is inflated.
		BaseProductItem productAdapter = null;

		View convertView;
		switch (type)
		{
			case Community_P1:
			{
				// attachToRoot is false: the list attaches the row itself, while parent still
				// supplies the layout params.
				convertView = inflater.inflate(R.layout.list_item_product_cp1, parent, false);
				productAdapter = new ProductCp1Adapter(convertView, context, resources);
			}
			break;

			case P1:
			{
				convertView = inflater.inflate(R.layout.list_item_product_video, parent, false);
				productAdapter = new ProductVideoItem(convertView, context, resources);
			}
			break;

			case P1S:
			{
				convertView = inflater.inflate(R.layout.list_item_product_1way_list, parent, false);
				productAdapter = new ProductListItem(convertView, context, resources);
			}
			break;

			case Event:
			{
				convertView = inflater.inflate(R.layout.list_item_product_event, parent, false);
				productAdapter = new EventProductAdapter(convertView, context, resources);
			}
			break;

			case P2:
			case Vendor_2way:
			{
				convertView = inflater.inflate(R.layout.list_item_product_2way, parent, false);
				productAdapter = new ProductTwoWayItem(convertView, context, resources);
			}
			break;

			case Search:
			{
				convertView = inflater.inflate(R.layout.list_item_product_search, parent, false);
				productAdapter = new ProductSearchItem(convertView, context, resources);
			}
			break;

			case PL1:
			{
				convertView = inflater.inflate(R.layout.list_item_product_live_list, parent, false);
				productAdapter = new LiveProductItem(convertView, context, resources);
			}
			break;

			case P2B:
			{
				convertView = inflater.inflate(R.layout.list_item_product_inner, parent, false);
				productAdapter = new InnerProductItem(convertView, context, resources);
			}
			break;

			case Brand:
			{
				convertView = inflater.inflate(R.layout.list_item_manufacturer, parent, false);
				productAdapter = new ManufacturerAdapter(convertView, context, resources);
			}
			break;

			case BSEARCH:
			{
				convertView = inflater.inflate(R.layout.list_item_brand_search, parent, false);
				productAdapter = new BrandSearchAdapter(convertView, context, resources);
			}
			break;
			
			case B2S:
			{
				// Same layout that VendorB2sItem.createView inflates, so both paths bind identical
				// views.
				convertView = inflater.inflate(R.layout.list_item_brand_b2s, parent, false);
				productAdapter = new VendorB2sItem(convertView, context, resources);
			}
			break;

			case BL1:
			{
				convertView = inflater.inflate(R.layout.list_item_vendor_header, parent, false);
				productAdapter = new VendorHeaderAdapter(convertView, context, resources);
			}
			break;

			case Browse:
			{
				convertView = inflater.inflate(R.layout.list_item_product_browse, parent, false);
				productAdapter = new ProductBrowseAdapter(convertView, context, resources);
			}
			break;

			case Community_Search:
			{
				convertView = inflater.inflate(R.layout.list_item_product_search_coummity, parent, false);
				productAdapter = new CommunityProductAdapter(convertView, context, resources);
			}
			break;
		}

		return productAdapter;
	}
}
