/*
 * Binds one vendor row: the vendor's name, a 50dp vendor image, a follow toggle, and a horizontal
 * strip of the vendor's products built by bindVendorProducts. The Product passed to bindHolder is
 * used only for its vendor field. Follow state is re-read from VendorFollowRepository on each
 * bind, and the toggle runs through ProductClickListener. Image size is cached in static fields
 * shared by all instances.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gartavio.library.utility.DisplayUtils;
import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.lovely.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

// Vendor 정보와 Vendor Product 리스트를 보여주는 Item (B2S)
class VendorB2sItem extends BaseProductItem
{

	@Override
	public View createView(ViewGroup viewGroup, LayoutInflater inflater)
	{
		// attachToRoot is false so the list itself attaches the row.
		return inflater.inflate(R.layout.list_item_brand_b2s, viewGroup, false);
	}

	VendorB2sItem(Context context, Resources resources)
	{
		super(context, resources);
	}

	VendorB2sItem(View itemView, Context context, Resources resources)
	{
		super(itemView, context, resources);
	}


	@Override
	void createHolder(View convertView)
	{
		// Filled into mViewHolder and stored as the view's tag, which getView reads back on reuse.
		mViewHolder=new ProductViewHolder();

		mViewHolder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage);
		mViewHolder.tvProdName = (TextView)convertView.findViewById(R.id.tvName);
		mViewHolder.tvDescription = (TextView)convertView.findViewById(R.id.tvDescription);
		mViewHolder.spinner = (ProgressBar)convertView.findViewById(R.id.spinner);
		// Tints the spinner's indeterminate drawable with the theme color by multiplying it.
		mViewHolder.spinner.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
		mViewHolder.hlvProduct = (HListView)convertView.findViewById(R.id.hlvProduct);
		mViewHolder.hlvProduct.setHeaderDividersEnabled(true);
		mViewHolder.hlvProduct.setFooterDividersEnabled(true);
		mViewHolder.rlProductEmpty = (RelativeLayout)convertView.findViewById(R.id.rlProductEmpty);
		mViewHolder.btnFollow = (ImageButton)convertView.findViewById(R.id.btnFollow);
		mViewHolder.vBgLike = convertView.findViewById(R.id.vBgLike);
		mViewHolder.ivLike = (ImageView)convertView.findViewById(R.id.ivLike);
		mViewHolder.rlPlay= (RelativeLayout)convertView.findViewById(R.id.rlPlay);

		// Vendor 에 대한 추가 UI
		mViewHolder.ivVendorUser = (ImageView)convertView.findViewById(R.id.ivVendorUser);
		mViewHolder.llFollow = (LinearLayout)convertView.findViewById(R.id.llFollow);
		mViewHolder.ivFollow = (ImageView)convertView.findViewById(R.id.ivFollow);
		mViewHolder.tvFollow = (TextView)convertView.findViewById(R.id.tvFollow);

		// convertView 하나로 관리 된다!
		convertView.setTag(mViewHolder);
	}

	/**
	 * <p>Vendor 의 : Vendor Product 리스트로 구성 되어 있다. 주의 : Product 를 포함 할 뿐 list_item_product_1way_list 리스트 처럼 사용하는게 아니다.
	 */
	@Override
	public void bindHolder(Product mProduct)
	{
		// Vendor Data
		VendorData mVendorData = mProduct.vendor;
		// mProduct.vendor must be non-null; the vendor's name, not a product name, goes into
		// tvProdName.
		mViewHolder.tvProdName.setText(mVendorData.getVendorName());

		// 가로 리스트의 Item 을 선택하면 Product 를 Listener 에게 전달한다
		mViewHolder.hlvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View imageView, int position, long id)
			{
				// Items come from the strip's adapter, including the added "more" entry, which is
				// also a Product and is passed on like any other.
				Product product = (Product)mViewHolder.hlvProduct.getItemAtPosition(position);
				if(productListener!=null) productListener.click(product);
			}
		});

		// Vendor Image Loading!
		ImageLoader.setProductCropImage(mViewHolder.ivVendorUser, R.drawable.place_holder_product_small, mVendorData.vendor_image, DisplayUtils.DpToPixel(getContext(), 50), DisplayUtils.DpToPixel(getContext(), 50));

		// Follow 여부를 가지고 있는 List
		VendorFollow vendorFollow = VendorFollowRepository.getInstance().getVendorFollow(mVendorData.vendor_id);
		// Re-read on every bind, so the repository overrides any flag flipped locally; a found
		// entry also supplies vendor_follow_id, which the unfollow request uses.
		if(vendorFollow!=null)
		{
			mVendorData.vendor_follow_id = vendorFollow.vendor_follow_id;
			mVendorData.isFollow=true;
		}
		else
		{
			mVendorData.isFollow=false;
		}

		setFollow(mViewHolder, mVendorData);

		// Only llFollow gets this listener, so follow taps on this row use the silent callback
		// that does not trigger repository listeners.
		ProductClickListener productClickListener=new ProductClickListener(mViewHolder, mVendorData);
		mViewHolder.llFollow.setOnClickListener(productClickListener);

		// Vendor Product 리스트 UI
		bindVendorProducts(mViewHolder, mVendorData, ProductType.P2B);
	}

	public void setUpdate(ProductViewHolder holder, Product mProduct)
	{

	}

	// Brand , Vendor Follow
	@Override
	public void setFollow(ProductViewHolder holder, VendorData vendorData)
	{
		// Button texts are fixed strings, not string resources.
		if(vendorData.isFollow)
		{
			holder.llFollow.setBackgroundResource(R.drawable.bg_button_following_b2s);
			holder.ivFollow.setImageResource(R.drawable.icn_following_b2s);
			holder.tvFollow.setTextColor(resources.getColor(R.color.white));
			holder.tvFollow.setText("FOLLOWING");
		}
		else
		{
			holder.llFollow.setBackgroundResource(R.drawable.bg_button_follow_b2s);
			holder.ivFollow.setImageResource(R.drawable.icn_follow_b2s);
			holder.tvFollow.setTextColor(resources.getColor(R.color.baubox));
			holder.tvFollow.setText("FOLLOW");
		}
	}

	// 이미지 크기는 모든 Instance 가 공유한다
	private static int imageWidth;
	@Override
	int getImageWidth(){ return imageWidth; }
	@Override
	void measureImageWidth(ImageView ivImage){ imageWidth = View.MeasureSpec.getSize(ivImage.getMeasuredWidth()); }

	private static int imageHeight ;
	@Override
	int getImageHeight(){ return imageHeight; }
	@Override
	void measureImageHeight(ImageView ivImage){ imageHeight = DisplayUtils.DpToPixel(getContext(), 350); }

	@Override
	int getPlaceholderResource(){ return R.drawable.place_holder_product_small; }
}
