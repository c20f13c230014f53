/*
 * Base row holder for product lists. It works either as a RecyclerView holder built around an
 * inflated view, or as a ListView-style binder through getView. Subclasses supply the layout, find
 * child views into a ProductViewHolder and bind a Product. This base binds price, stock, live and
 * play markers, a vendor's horizontal product strip, and images once their size is known. Clicks
 * on the row and on follow, wish-list, vendor and price views go to the ProductListener from
 * setProductListener, which may be null; follow and wish-list toggles also call ApiClient and
 * update the matching repositories.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gartavio.core.IntroActivity;
import com.gartavio.core.adapter.ProductListAdapter;
import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

// ProductViewHolder 를 갖는 ListItem 의 Base-Adapter Class
public abstract class BaseProductItem extends RecyclerView.ViewHolder
{
	/**
	 * Kept private so subclasses reach it through getContext; it is used for strings, dp
	 * conversion and starting IntroActivity.
	 */
	private Context context;
	protected Context getContext()
	{
		return context;
	}
	protected Resources resources;

	/**
	 * The holder bound by getView; on reuse it is replaced by the recycled view's tag, so it
	 * matches the view being bound.
	 */
	protected ProductViewHolder mViewHolder;

	// The holder the subclasses fill in createHolder and read in bindHolder.
	protected ProductViewHolder holder;

	/**
	 * Null until setProductListener is called; every forwarding site checks for null, so clicks
	 * before then are dropped.
	 */
	protected ProductListener productListener;

	/**
	 * RecyclerView.ViewHolder rejects a null itemView, so this placeholder View fills that slot
	 * for items whose real view comes later from getView.
	 */
	public BaseProductItem(Context context,Resources resources)
	{
		super(new View(context));
		this.context = context;
		this.resources = resources;
	}
	/**
	 * createHolder runs inside this constructor, before any subclass instance field initializers
	 * run, so a subclass must not depend on its own fields there.
	 */
	public BaseProductItem(View itemView, Context context, Resources resources)
	{
		super(itemView);
		this.context = context;
		this.resources = resources;

		// ViewHolder 의 요소들을 만든다
		createHolder(itemView);

		// 클릭, 롱클릭을 Listener 에게 전달한다
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(productListener!=null) productListener.onClick();
			}
		});
		itemView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				if(productListener!=null) productListener.onLongClick();
				// Returning true consumes the long press, so Android does not also deliver
				// onClick when the finger lifts.
				return true;
			}
		});
	}

	// convertView 가 없으면 새로 만들고, 있으면 Tag 의 ViewHolder 를 다시 사용한다
	public View getView(Product product,View convertView, ViewGroup viewGroup, LayoutInflater inflater)
	{
		// A new view gets its holder from createHolder, which must store it as the view's tag so
		// the reuse branch below can read it back.
		if(convertView==null)
		{
			convertView = createView(viewGroup, inflater);
			createHolder(convertView);
		}
		else
		{
			// 기존 Tag 를 가져와서 mViewHolder 에게 set 해준다
			mViewHolder = (ProductViewHolder) convertView.getTag();
			// Keeps both holder fields pointing at the reused holder.
			holder = mViewHolder;
		}
		bindHolder(product);
		return convertView;
	}
	public abstract View createView(ViewGroup viewGroup, LayoutInflater inflater);
	abstract void createHolder(View convertView);
	public abstract void bindHolder(Product product);
	abstract void setFollow(ProductViewHolder holder,VendorData data);
	abstract int getImageWidth();
	abstract void measureImageWidth(ImageView ivImage);
	abstract int getImageHeight();
	abstract void measureImageHeight(ImageView ivImage);
	abstract int getPlaceholderResource();
	/**
	 * Each optional view is skipped when the layout lacks it, but tvProdAmt and tvProdDisAmt are
	 * used without a check, so any layout bound here must contain them.
	 */
	void bindProductInfo(ProductViewHolder holder, Product mProduct)
	{
		// 상품이름
		if(holder.tvProdName!=null)
		{
			holder.tvProdName.setText(mProduct.getName());
		}

		// 단위
		if(holder.tvProdQty !=null)
		{
			holder.tvProdQty.setText(mProduct.getUnit());
		}

		// 비활성화 표시
		if(holder.tvProdEnable!=null)
		{
			// Enable (1) Disable (0)
			if(mProduct.status.equals("1"))
			{
				holder.tvProdEnable.setText("");
			}
			else
			{
				holder.tvProdEnable.setText("Disable");
			}
		}

		// 할인가가 있으면 할인가와 취소선을 그은 정가를 함께 보여준다
		if(StringUtils.IsNullOrEmpty(mProduct.special_formated))
		{
			holder.tvProdAmt.setText(mProduct.price_formated);
			holder.tvProdAmt.setTextColor(resources.getColor(R.color.product_sale_amt));
			holder.tvProdDisAmt.setText("");
			holder.tvProdDisAmt.setVisibility(View.GONE);
		}
		else
		{
			holder.tvProdAmt.setText(mProduct.special_formated);
			holder.tvProdAmt.setTextColor(resources.getColor(R.color.product_sale_amt));
			holder.tvProdDisAmt.setText(mProduct.price_formated);
			holder.tvProdDisAmt.setTextColor(resources.getColor(R.color.product_normal_amt));
			// OR-ing keeps the view's other paint flags; the no-special branch leaves the flag set
			// but hides the view.
			holder.tvProdDisAmt.setPaintFlags(holder.tvProdDisAmt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.tvProdDisAmt.setVisibility(View.VISIBLE);
		}

		// 가격 글자 수에 비례해서 llAmt 의 너비를 늘린다
		if(holder.llAmt!=null)
		{
			// Width in dp is 40 plus 8 per character, with texts of three or fewer characters
			// counted one longer: "$9.99" (5) gives 80dp, and "$99" (3) counts as 4 and gives
			// 72dp.
			int len = holder.tvProdAmt.getText().length();
			if(len<=3) len++;
			len=40+(len*8);
			int px = StringUtils.DpToPixel(getContext(),len);
			ViewGroup.LayoutParams lp = holder.llAmt.getLayoutParams();
			lp.width=px;
			holder.llAmt.setLayoutParams(lp);
		}

		// 품절표시
		if(holder.tvProdStatus!=null)
		{
			// Hidden first so a recycled view does not keep a badge from an earlier product.
			holder.tvProdStatus.setVisibility(View.GONE);

			// Sold out takes priority over the discount badge and uses a smaller 5pt text; only
			// the exact string "0" counts as sold out.
			if(mProduct.quantity.equals("0"))
			{
				// product_sold_out
				holder.tvProdStatus.setVisibility(View.VISIBLE);
				holder.tvProdStatus.setText(getContext().getString(R.string.product_sold_out));
				holder.tvProdStatus.setTextSize(TypedValue.COMPLEX_UNIT_PT,5);
			}
			else
			{
				holder.tvProdStatus.setTextSize(TypedValue.COMPLEX_UNIT_PT,6);
				// 할인율 표시
				if(StringUtils.IsNullOrEmpty(mProduct.getDiscountRate()))
				{
					holder.tvProdStatus.setVisibility(View.GONE);
				}
				else
				{
					holder.tvProdStatus.setVisibility(View.VISIBLE);
					String sale = String.format(getContext().getString(R.string.product_sale_format),mProduct.getDiscountRate());
					holder.tvProdStatus.setText(sale);
				}
			}
		}

		// Live 표시 처리
		if(holder.tvOnAir!=null)
		{
			holder.tvOnAir.setVisibility(View.GONE);
			// Any live_use other than "0" shows the on-air marker, whereas bindPlayButton treats
			// only "1" as live.
			boolean abc = mProduct.live_use.equals("0");
			if(!abc)
			{
				holder.tvOnAir.setVisibility(View.VISIBLE);
			}
		}

		// tax_class_id 가 12 인 상품은 Content Type 을 숨긴다
		if(holder.llContentType!=null)
		{
			if(mProduct.tax_class_id.equals("12"))
			{
				holder.llContentType.setVisibility(View.GONE);
			}
			else
			{
				holder.llContentType.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A null list and an empty list both show the empty placeholder; the spinner is hidden
	 * whichever branch runs.
	 */
	void bindVendorProducts(ProductViewHolder holder, VendorData vendorData, ProductType buildType)
	{
		holder.spinner.setVisibility(View.INVISIBLE);
		if(vendorData.products==null)
		{
			holder.rlProductEmpty.setVisibility(View.VISIBLE);
			holder.hlvProduct.setVisibility(View.INVISIBLE);
		}
		else
		{
			if(vendorData.products.size()==0)
			{
				holder.rlProductEmpty.setVisibility(View.VISIBLE);
				holder.hlvProduct.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.rlProductEmpty.setVisibility(View.INVISIBLE);
				holder.hlvProduct.setVisibility(View.INVISIBLE);

				// 7개이면 남은 개수를 보여주는 더보기 항목을 추가한다
				if(vendorData.products.size()==7)
				{
					Product more = new Product();
					more.isTotalCount=true;
					try
					{
						// A non-numeric or null total_count throws here and is swallowed, leaving
						// the list without the extra item; a remainder of zero or less adds
						// nothing either.
						int total = Integer.parseInt(vendorData.total_count);
						total=total-vendorData.products.size();
						if(total>0)
						{
							more.totalCount=String.valueOf(total);
							more.vendor=vendorData;
							vendorData.products.add(more);
						}
					}
					catch(Exception e){}
				}

				holder.hlvProduct.setVisibility(View.VISIBLE);
				holder.rlProductEmpty.setVisibility(View.INVISIBLE);
				// The adapter is created once per holder and reused; each bind clears it, refills
				// it from the vendor's list and scrolls back to the first item.
				if(holder.mAdapter==null)
				{
					holder.mAdapter = new ProductListAdapter(getContext(),new ArrayList<AbsListItem>(),buildType);
					holder.hlvProduct.setAdapter(holder.mAdapter);
				}
				holder.mAdapter.clear();
				for (AbsListItem item : vendorData.products)
				{
					holder.mAdapter.add(item);
				}
				holder.mAdapter.notifyDataSetChanged();
				holder.hlvProduct.setSelection(0);
			}
		}
	}

	/**
	 * Play shows for a live product (live_use "1") or for any video_type other than "0"; a product
	 * with both still shows a single button.
	 */
	void bindPlayButton(ProductViewHolder holder, Product product)
	{
		// PlayButton 의 경우 Live, Preview, 둘 다 있는 경우가 있다 여기서 선별
		if(holder.rlPlay !=null)
		{
			holder.rlPlay.setVisibility(View.INVISIBLE);
			if(product.live_use.equals("1"))
			{
				holder.rlPlay.setVisibility(View.VISIBLE);
			}
			else if(!product.video_type.equals("0"))
			{
				holder.rlPlay.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Uses the subclass's cached size and measures the ImageView if either side is zero. If that
	 * still gives zero because the view is not laid out, it retries on the view's queue every 10
	 * ms until a size appears, then loads the cropped image with the placeholder.
	 */
	void loadProductImage(String imageFile, final ImageView ivImage)
	{
		if(getImageWidth()==0 || getImageHeight()==0)
		{
			measureImageWidth(ivImage);
			measureImageHeight(ivImage);
		}

		if(getImageWidth()!=0 && getImageHeight()!=0)
		{
			ImageLoader.setProductCropImage(ivImage, getPlaceholderResource(), imageFile, getImageWidth(),getImageHeight());
		}
		else
		{
			ivImage.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					loadProductImage(imageFile,ivImage);
				}
			},10);
		}
	}

	// Follow, MyList, Vendor, 장바구니 버튼 클릭 처리
	class ProductClickListener implements View.OnClickListener
	{
		ProductViewHolder holder;
		VendorData vendorData;
		Product product;

		/**
		 * Used for the follow views, which read vendorData; product stays null here.
		 */
		ProductClickListener(ProductViewHolder holder, VendorData vendorData)
		{
			this.holder = holder;
			this.vendorData = vendorData;
		}

		/**
		 * Used for the vendor image, wish-list and price views, which read product; vendorData
		 * stays null here.
		 */
		ProductClickListener(ProductViewHolder holder, Product product)
		{
			this.holder = holder;
			this.product = product;
		}

		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				// Without login the intro screen opens and nothing is toggled. Otherwise the
				// request is sent and isFollow flips at once, redrawn by setFollow before any
				// response arrives; this button's callback also triggers VendorFollowRepository.
				case R.id.btnFollow:
				{
					if(ConfigHelper.isLogin() == false)
					{
						Intent intent = new Intent(getContext(), IntroActivity.class);
						getContext().startActivity(intent);
						return;
					}

					if(vendorData.isFollow)
					{
						ApiClient.instance().unFollowVendor(vendorData.vendor_follow_id, vendorFollowCallback);
					}
					else
					{
						VendorFollow vendorFollow = new VendorFollow();
						vendorFollow.vendor_id = vendorData.vendor_id;
						ApiClient.instance().followVendor(vendorFollow, vendorFollowCallback);
					}

					vendorData.isFollow = (vendorData.isFollow==false);
					setFollow(holder,vendorData);
				}
				break;

				// Following UI 변경을 해준다
				case R.id.llFollow:
				{
					if(ConfigHelper.isLogin() == false)
					{
						Intent intent = new Intent(getContext(), IntroActivity.class);
						getContext().startActivity(intent);
						return;
					}

					// Same toggle as btnFollow, but the silent callback only stores the returned
					// follow list.
					if(vendorData.isFollow)
					{
						ApiClient.instance().unFollowVendor(vendorData.vendor_follow_id, vendorFollowSilentCallback);
					}
					else
					{
						VendorFollow vendorFollow = new VendorFollow();
						vendorFollow.vendor_id = vendorData.vendor_id;
						ApiClient.instance().followVendor(vendorFollow, vendorFollowSilentCallback);
					}

					vendorData.isFollow = (vendorData.isFollow==false);
					setFollow(holder,vendorData);
				}
				break;

				case R.id.ivVendorImage:
				{
					// Vendor Page Open
					if(productListener!=null)
					{
						// Passes the vendor attached to the Product given at construction.
						productListener.vendorClick(product.vendor);
					}
				}
				break;

				case R.id.llMyList:
				{
					if(ConfigHelper.isLogin() == false)
					{
						Intent intent = new Intent(getContext(), IntroActivity.class);
						getContext().startActivity(intent);
						return;
					}

					// The flag and both icon sizes change before the request; a successful add or
					// remove refreshes WishListRepository.
					if(product.isWishList)
					{
						product.isWishList = false;
						holder.ivMyList.setImageResource(R.drawable.image_my_list_off);
						holder.ivLike.setImageResource(R.drawable.image_my_list_off_80dp);
						ApiClient.instance().removeWishList(product.id, wishListCallback);
					}
					else
					{
						product.isWishList = true;
						holder.ivMyList.setImageResource(R.drawable.image_my_list_on);
						holder.ivLike.setImageResource(R.drawable.image_my_list_on_80dp);
						ApiClient.instance().setWishList(product.id, "", wishListCallback);
					}

					// 나의 LIST 를 선택 후 ADD 되는 애니매이션이미지 처리
					if(productListener!=null) productListener.setAnimateLike(holder);
				}
				break;

				case R.id.llAmt:
				{
					if(productListener!=null) productListener.addCart(product);
				}
				break;
			}


		}

		ApiCallback<Void> wishListCallback =
			new ApiCallback<Void>()
			{
				@Override
				public void Success(Void a, Response response)
				{
					WishListRepository.getInstance().refresh();
				}

				@Override
				public void Failure(ApiCallback.ApiError error)
				{

				}
			};

		// Follow 목록을 갱신하고 trigger 한다
		ApiCallback<List<VendorFollow>> vendorFollowCallback =
			new ApiCallback<List<VendorFollow>>()
			{
				@Override
				public void Success(List<VendorFollow> vendorFollowList, Response response)
				{
					VendorFollowRepository.getInstance().setVendorFollows(vendorFollowList);
					VendorFollowRepository.getInstance().trigger();
				}

				@Override
				public void Failure(ApiCallback.ApiError error)
				{

				}
			};

		// Follow 목록만 갱신한다 (trigger 없음)
		ApiCallback<List<VendorFollow>> vendorFollowSilentCallback =
			new ApiCallback<List<VendorFollow>>()
			{
				@Override
				public void Success(List<VendorFollow> vendorFollowList, Response response)
				{
					VendorFollowRepository.getInstance().setVendorFollows(vendorFollowList);
				}

				@Override
				public void Failure(ApiCallback.ApiError error)
				{

				}
			};
	}

	public void setProductListener(ProductListener productListener)
	{
		this.productListener=productListener;
	}
}
