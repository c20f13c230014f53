/*
 * Shows the shopping cart held by CartRepository, either as an empty-state panel or as a list of
 * cart items with the order total and a drop-off (shipping) amount, and handles the checkout,
 * go-shopping and refresh buttons. Callers drive it through refreshCart and refreshShipping.
 * refreshCart copies the repository's items into the list the adapter reads and puts the drop-off
 * section back into its loading state. refreshShipping reads the repository's shipping quote,
 * fills the drop-off text and ends that loading state. Checkout is gated on that loading state, on
 * login and on the quote's error text before PaymentActivity is opened.
 */
package com.gartavio.core.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartavio.core.AddressDetailActivity;
import com.gartavio.core.IntroActivity;
import com.gartavio.core.PaymentActivity;
import com.gartavio.core.adapter.CartAdapter;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.EditType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.shippingModel.ShippingList;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.lovely.R;

import java.util.ArrayList;

public class CartFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private LinearLayout cartEmptyLayout;
    private LinearLayout cartLayout;
    private TextView totalText;
    private TextView dropAmountText;
    private ListView cartList;
    /**
     * Backing list handed to cartAdapter; refreshCart refills it in place so the adapter keeps
     * reading the same instance.
     */
    private ArrayList<CartSelect.Product> cartProducts = new ArrayList<>();
    private CartAdapter cartAdapter;
    private ProductActionListener listener;
    private LinearLayout dropOffLayout;
    /**
     * Last quote read by refreshShipping; checkout reads its error field to decide whether payment
     * may start.
     */
    private ShippingList.Quote shippingQuote;
    private Button refreshButton;
    private ProgressBar progressBar;

    public CartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cart, container, false);

        cartEmptyLayout = (LinearLayout) rootView.findViewById(R.id.llEmptyOrder);
        // Starts in the empty state; refreshCart switches panels once it knows the item count.
        cartEmptyLayout.setVisibility(View.VISIBLE);

        cartLayout = (LinearLayout) rootView.findViewById(R.id.llCart);
        cartLayout.setVisibility(View.GONE);
        totalText = (TextView) rootView.findViewById(R.id.tvTotalAmt);
        dropAmountText = (TextView) rootView.findViewById(R.id.tvDropAmt);

        dropOffLayout = (LinearLayout) rootView.findViewById(R.id.llDropOff);
        ProgressBar pbDropOff = (ProgressBar) rootView.findViewById(R.id.pbDropOff);
        pbDropOff.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);

        progressBar = (ProgressBar) rootView.findViewById(R.id.spinner);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);


        progressBar.setVisibility(View.GONE);

        refreshButton = (Button) rootView.findViewById(R.id.btnRefresh);
        refreshButton.setVisibility(View.GONE);
        refreshButton.setOnClickListener(this);

        // The adapter gets cartProducts itself, so later changes to that list appear after
        // notifyDataSetChanged.
        cartAdapter = new CartAdapter(getActivity(), cartProducts, EditType.EDIT);
        cartList = (ListView) rootView.findViewById(R.id.lvCartItem);
        cartList.setAdapter(cartAdapter);
        cartList.setOnItemClickListener(this);

        Button btnCheckout = (Button) rootView.findViewById(R.id.btnCheckout);
        btnCheckout.setOnClickListener(this);

        Button btnGoShopping = (Button) rootView.findViewById(R.id.btnGoShopping);
        btnGoShopping.setOnClickListener(this);

        // refreshCart runs first and shows the drop-off spinner; refreshShipping then hides it
        // again if a quote is already available.
        refreshCart();
        refreshShipping();

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCheckout:

                // Guests are sent to IntroActivity instead of checkout.
                if (!ConfigHelper.isLogin()) {
                    Intent intent = new Intent(getActivity(), IntroActivity.class);
                    startActivity(intent);
                    return;
                }

                // A visible drop-off spinner means no shipping quote has been applied since the
                // last refreshCart, so checkout is refused with a wait message.
                if (dropOffLayout.getVisibility() == View.VISIBLE) {
                    ConfirmDialog dialog = new ConfirmDialog(getActivity());
                    dialog.show(getString(R.string.check_msg_wait));
                    return;
                }

                // A non-blank quote error stops checkout: with no saved address name the user is
                // sent to edit the default address, otherwise a message asks them to check the
                // products.
                if (!StringUtils.IsNullOrWhiteSpace(shippingQuote.error)) {

                    Login login = ConfigHelper.getLogin(getActivity());
                    if (StringUtils.IsNullOrWhiteSpace(login.address_name)) {
                        Intent intent = new Intent(getActivity(), AddressDetailActivity.class);
                        intent.putExtra("address_edit_type", "default");

                        // Started from the activity, not the fragment, so the result with the
                        // AddressDetail request code is delivered to the activity's
                        // onActivityResult.
                        getActivity().startActivityForResult(intent, ActivityType.AddressDetail.getValue());
                    } else {
                        ConfirmDialog dialog = new ConfirmDialog(getActivity());
                        dialog.show(getActivity().getString(R.string.cart_fragment_check_product));
                    }

                    return;
                }


                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                getActivity().startActivityForResult(intent, ActivityType.Payment.getValue());
                break;

            case R.id.btnGoShopping:
                listener.closeMenu();
                break;

            case R.id.btnRefresh:
                // Swaps the button for the spinner before the repository refresh starts; nothing
                // in this class swaps them back.
                refreshButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                CartRepository.getInstance().refresh();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Maps the tapped cart row to the full Product by its id; nothing happens when the
        // repository has no such product or no listener is set.
        CartSelect.Product product = (CartSelect.Product) adapterView.getItemAtPosition(i);
        Product productSelected =
                CartRepository.getInstance().getProduct(product.product_id);

        if (productSelected != null && listener != null) {
            listener.productClick(productSelected, false);
        }
    }

    /**
     * Can be called before onCreateView: while the views are still null it reposts itself every
     * 500 ms through a Handler on the calling thread's looper until they exist.
     */
    public void refreshCart() {

        // Views are not created yet: retry later
        if (cartEmptyLayout == null || cartLayout == null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshCart();
                }
            }, 500);
            return;
        }


        // A count of 0 shows the empty panel and leaves the list and total untouched; any other
        // count refills the list from the repository.
        if (CartRepository.getInstance().getCartProductSize() == 0) {
            cartEmptyLayout.setVisibility(View.VISIBLE);
            cartLayout.setVisibility(View.GONE);
        } else {
            cartEmptyLayout.setVisibility(View.GONE);
            cartLayout.setVisibility(View.VISIBLE);

            cartProducts.clear();
            cartProducts.addAll(CartRepository.getInstance().getCartProducts());

            // Only the entry keyed "total" is shown; if the repository has none, the previous
            // total text stays.
            CartSelect.Total total = CartRepository.getInstance().getTotal("total");
            if (total != null) {
                totalText.setText(total.text);
            }

            LogHelper.writeLogDebug("CartFragment", "Carts Size:" + cartProducts.size());

            cartAdapter.notifyDataSetChanged();
        }

        // Runs in both branches, so every cart refresh puts the drop-off area back into its
        // loading state (spinner shown, amount hidden) until refreshShipping applies a quote.
        dropOffLayout.setVisibility(View.VISIBLE);
        dropAmountText.setVisibility(View.INVISIBLE);
    }

    public void refreshShipping() {

        // A null quote leaves the drop-off spinner showing, which keeps checkout blocked.
        shippingQuote = CartRepository.getInstance().getShipping();

        if (shippingQuote != null) {

            if (StringUtils.IsNullOrWhiteSpace(shippingQuote.error)) {

                // A cost of exactly 0 shows the repository's drop-off fee string instead of the
                // quote's own text.
                if (shippingQuote.cost == 0) {
                    dropAmountText.setText(CartRepository.getInstance().getDropOffFeeString());

                } else {
                    dropAmountText.setText(shippingQuote.text);
                }
            } else {

                // The error text is shown in place of the amount, and onClick will then refuse to
                // start payment.
                dropAmountText.setText(shippingQuote.error);

            }
            // INVISIBLE rather than GONE keeps the spinner's space in the layout.
            dropOffLayout.setVisibility(View.INVISIBLE);
            dropAmountText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the adapter's delete mode and redraws the rows at once.
     */
    public void setShowDelete(boolean show) {
        cartAdapter.setShowDelete(show);
        cartAdapter.notifyDataSetChanged();
    }

    public boolean getShowDelete() {
        return cartAdapter.getShowDelete();
    }

    /**
     * Receives navigation callbacks; the go-shopping button calls its closeMenu and item taps call
     * its productClick.
     */
    public void setBauShopListener(ProductActionListener listener) {
        this.listener = listener;
    }

}
