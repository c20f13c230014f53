/*
 * Shows either a month picker or a list of payment methods and reports the choice to a
 * FinishListener. newInstance fixes the PaymentType. Long shows a horizontal wheel whose position
 * converts to a month count, and a total equal to the cart amount times the months. Short shows
 * radio buttons whose tags set selectedPayMethod. Both action buttons call longFinish with the
 * month count or shortFinish with the selected method, depending on the type.
 */
package com.gartavio.core.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.gartavio.core.dialog.listener.FinishListener;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.lovely.R;

public class PaymentDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Holds the dialog most recently built by newInstance.
     */
    private static PaymentDialog instance;
    private WheelHorizontalView monthWheel;
    private TextView totalAmountView;

    /**
     * Set only by newInstance and not stored in arguments; a null value falls to the short layout
     * and the shortFinish path.
     */
    private PaymentType paymentType;
    /**
     * Starts empty, so shortFinish receives an empty string if no method radio was tapped.
     */
    private String selectedPayMethod = "";
    private FinishListener listener;

    /**
     * Public type and method codes for callers; in this class the selected method comes from each
     * radio's tag instead.
     */
    public final static int PAY_SHORT_TYPE = 0;
    public final static int PAY_LONG_TYPE  = 1;
    public final static String PAY_PP_STANDARD   = "pp_standard";
    public final static String PAY_BRAINTREE     = "braintree";
    public final static String PAY_INICIS_CARD   = "inspay";
    public final static String PAY_INICIS_BANK   = "inspaybank";
    public final static String PAY_INICIS_VBANK  = "inspayvbank";
    public final static String PAY_INICIS_BILLING= "inspaybilling";

    public final static String PAY_MOL_PAY = "molpay";
    public final static String PAY_CASH = "cod";
    public final static String PAY_KAKAOPAY = "kakaopay";

    public enum PaymentType {
        Long,
        Short
    }

    public static PaymentDialog newInstance(PaymentType type) {

        instance = new PaymentDialog();
        instance.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Transparent);
        instance.paymentType = type;
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialog_payment, container, false);

        LinearLayout rlOutside = (LinearLayout) view.findViewById(R.id.rlOutside);
        rlOutside.setOnClickListener(this);

        LinearLayout llLong = (LinearLayout) view.findViewById(R.id.llLong);
        LinearLayout llShort = (LinearLayout) view.findViewById(R.id.llShort);

        TextView tvPaymentType = (TextView) view.findViewById(R.id.tvPaymentType);

        // Only one of the two panels is visible, matching the branch onClick takes for the
        // buttons.
        if(paymentType == PaymentType.Long) {
            llLong.setVisibility(View.VISIBLE);
            llShort.setVisibility(View.GONE);
            tvPaymentType.setText(getString(R.string.dialog_payment_long_term_title));
        } else {
            llLong.setVisibility(View.GONE);
            llShort.setVisibility(View.VISIBLE);
            tvPaymentType.setText(R.string.dialog_payment_short_term_title);
        }

        Button btnApply = (Button) view.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(this);
        Button btnPayment = (Button) view.findViewById(R.id.btnPayment);
        btnPayment.setOnClickListener(this);

        // month wheel from 2 to 6; item index + 2 is the month count
        NumericWheelAdapter adapter = new NumericWheelAdapter(getActivity(), 2, 6);
        adapter.setItemResource(R.layout.list_item_month_count);
        adapter.setItemTextResource(R.id.tvOrderCnt);
        monthWheel = (WheelHorizontalView) view.findViewById(R.id.wbLongMonth);
        monthWheel.setVisibleItems(7);
        monthWheel.setViewAdapter(adapter);
        // Position 1 starts the wheel at 3 months.
        monthWheel.setCurrentItem(1);

        monthWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                // The total is recomputed only when a scroll ends, not on each item passed.
                updateTotal(monthWheel.getCurrentItem() + 2);
            }
        });

        totalAmountView = (TextView) view.findViewById(R.id.tvTotalAmt);
        // Sets the initial total, 3 months of the cart amount.
        updateTotal(monthWheel.getCurrentItem() + 2);

        RadioButton rdCredit = (RadioButton) view.findViewById(R.id.rdCredit);
        rdCredit.setOnClickListener(this);
        RadioButton rdBank   = (RadioButton) view.findViewById(R.id.rdBank);
        rdBank.setOnClickListener(this);

        RadioButton rdNoBank = (RadioButton) view.findViewById(R.id.rdNoBank);
        rdNoBank.setOnClickListener(this);

        RadioButton rdPP_STANDARD = (RadioButton) view.findViewById(R.id.rdPP_STANDARD);
        rdPP_STANDARD.setOnClickListener(this);

        RadioButton rdMolPay   = (RadioButton) view.findViewById(R.id.rdMolPay);
        rdMolPay.setOnClickListener(this);

        RadioButton rdTestCash   = (RadioButton) view.findViewById(R.id.rdTestCash);
        rdTestCash.setOnClickListener(this);

        // The test cash option and its separator line are shown only when LogHelper.DEBUG()
        // returns true.
        if(LogHelper.DEBUG()==true) {
            rdTestCash.setVisibility(View.VISIBLE);
        } else {
            rdTestCash.setVisibility(View.GONE);
            LinearLayout line = (LinearLayout) view.findViewById(R.id.line);
            line.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping outside dismisses without notifying the listener.
            case R.id.rlOutside:
                dismiss();
                break;
            case R.id.btnApply:
            // Both buttons act the same, and neither dismisses the dialog.
            case R.id.btnPayment:
                if(paymentType == PaymentType.Long) {
                    if(listener != null) {
                        listener.longFinish(monthWheel.getCurrentItem() + 2);
                    }
                } else {
                    if(listener != null) {
                        listener.shortFinish(selectedPayMethod);
                    }
                }
                break;
            case R.id.rdCredit:
            case R.id.rdBank:
            case R.id.rdNoBank:
            case R.id.rdMolPay:
            case R.id.rdPP_STANDARD:
            case R.id.rdTestCash:
                // Each radio's tag, set in the layout, carries its method code; a radio without a
                // tag would throw here.
                selectedPayMethod = view.getTag().toString();
                break;
        }
    }

    public void setPaymentListener(FinishListener listener) {
        this.listener = listener;
    }

    private void updateTotal(int monthCount) {
        // Multiplies the cart total by the month count and formats the result through
        // getAmountSymbol; e.g. a total of 15000 with the wheel at position 1 (3 months) gives
        // 45000.
        double amount = CartRepository.getInstance().getTotalAmount();
        amount = amount * monthCount;
        totalAmountView.setText(CartRepository.getInstance().getAmountSymbol(amount));
    }
}
