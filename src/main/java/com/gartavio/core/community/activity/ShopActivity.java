/*
 * Runs the shop full screen, with ShopFragment added to flRoot and product details shown in a
 * bottom sheet. The fragment's back event closes the activity. Its product listener builds a
 * ProductDetailFragment and shows it in the sheet, peeked at three quarters of the device height.
 * A view transformer resizes the fragment as the sheet moves, and it is removed when the sheet is
 * dismissed. The fragment is activated on resume and deactivated on pause.
 */
package com.gartavio.core.community.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.AbstractBaseActivity;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.ShopFragment;
import com.gartavio.core.community.fragment.child.ProductDetailFragment;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.Product;
import com.gartavio.lovely.R;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

public class ShopActivity extends AbstractBaseActivity {

    private ShopFragment shopFragment;
    private BottomSheetLayout bottomSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceInfo.setFullScreen(this, true);

        setContentView(R.layout.activity_shop);
        getSupportActionBar().hide();

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                // Dropping the transformer on dismiss releases the closure that holds the
                // dismissed detail fragment, so later sheet movement no longer resizes it.
                bottomSheet.setDefaultViewTransformer(null);
            }
        });

        shopFragment = new ShopFragment();
        shopFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener() {
            @Override
            public void onBackEvent() {
                finish();
            }
        });

        shopFragment.setBauShopListener(new ProductActionListener() {
            @Override
            public void showProductDetail(Product product) {
                ProductDetailFragment prodDetailFragment = new ProductDetailFragment();
                // The starting height is 75% of the device height plus 1 dp in pixels. On a 2000
                // px screen where 1 dp is 3 px, that is 1500 + 3 = 1503.
                prodDetailFragment.setBottomHeight((int)(DeviceInfo.getDeviceHeight() * 0.75) + StringUtils.DpToPixel(getApplicationContext(), 1));
                prodDetailFragment.setProduct(product);

                prodDetailFragment.show(getSupportFragmentManager(), R.id.bottomsheet);
                // The peek offset is the same 75%, without the extra dp added to the fragment
                // height.
                bottomSheet.setPeekSheetTranslation((float)(DeviceInfo.getDeviceHeight() * 0.75));
                bottomSheet.setDefaultViewTransformer(new com.flipboard.bottomsheet.BaseViewTransformer() {
                    @Override
                    public void transformView(float translation, float maxTranslation, float peekedTranslation,
                                              BottomSheetLayout parent, View view) {
                        LogHelper.writeLogInfo("ShopActivity", "transformView " + String.valueOf(translation) + ", maxTranslation " + String.valueOf(maxTranslation));
                        // The fragment height follows the sheet translation, rounded up: a
                        // translation of 1499.2 gives 1500.
                        prodDetailFragment.setBottomHeight((int) Math.ceil(translation));
                    }
                });
            }

            @Override
            public void shopInit(boolean success) {

            }
        });

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.flRoot, shopFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment is created in onCreate, which runs before onResume and onPause, so the null
        // checks only matter if that order is broken.
        if (shopFragment != null) {
            shopFragment.activate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (shopFragment != null) {
            shopFragment.deactivate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
