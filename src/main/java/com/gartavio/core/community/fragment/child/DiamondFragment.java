/*
 * Shows the user's diamond balance and a list of diamond packs that can be bought through in-app
 * billing. Billing setup starts in onCreate, and only after it succeeds is the server's diamond
 * list fetched. Its ids are then queried as store SKUs, and only the packs the store knows about
 * are copied into diamondList for the adapter. Tapping a pack asks for confirmation;
 * purchaseDiamond then runs the purchase flow, consumes the purchase and reports it to the server
 * with setDiamond. The returned balance goes into the view and the stored Login. The billing
 * helper is shared by all these steps and is disposed in onDestroy.
 */
package com.gartavio.core.community.fragment.child;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.core.adapter.DiamondAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.aidl.util.IabHelper;
import com.gartavio.core.helper.aidl.util.IabResult;
import com.gartavio.core.helper.aidl.util.Inventory;
import com.gartavio.core.helper.aidl.util.Purchase;
import com.gartavio.core.helper.aidl.util.SkuDetails;
import com.gartavio.core.models.rewardModel.Diamond;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

public class DiamondFragment extends CommunityBaseFragment {
    /**
     * Billing helper created in setupBilling and released in onDestroy; purchaseDiamond does
     * nothing while it is null.
     */
    IabHelper iabHelper;
    private RecyclerView diamondRecyclerView;
    private DiamondAdapter diamondAdapter;
    /**
     * Backing list handed to diamondAdapter. It only ever receives packs whose store details were
     * found, so it stays empty if billing setup or the store query does not succeed.
     */
    private List<Diamond> diamondList = new ArrayList<Diamond>();
    /**
     * Balance label, refreshed from the server's Login after each recorded purchase.
     */
    private TextView diamondCountView;

    public DiamondFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * name.
     */
    public static DiamondFragment newInstance(String sectionName) {
        DiamondFragment fragment = new DiamondFragment();
        Bundle args = new Bundle();
        args.putString("section_name", sectionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Billing setup starts here, before onCreateView runs; its later callbacks use
        // diamondAdapter, which onCreateView creates.
        setupBilling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_diamond, container, false);
        //toolbar
        setToolbar(rootView, R.string.fragment_diamond_title);
        Login login = ConfigHelper.getLogin(getContext());
        diamondCountView = (TextView) rootView.findViewById(R.id.tvDiamonds);
        // The first balance shown comes from the locally stored Login, not from the server.
        diamondCountView.setText(login.diamond_unit);

        diamondAdapter = new DiamondAdapter(diamondList);
        // Each row's exchange action opens a yes/no dialog, and only the confirm path starts a
        // purchase.
        diamondAdapter.setBeanToCashListener(new DiamondAdapter.ExchangeListener() {
            @Override
            public void exchange(final Diamond diamond) {
                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.show(getString(R.string.dialog_diamond_purchase_text), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                dialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                        purchaseDiamond(diamond);
                    }
                });
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        diamondRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvDiamond);
        diamondRecyclerView.setLayoutManager(linearLayoutManager);
        diamondRecyclerView.setAdapter(diamondAdapter);

        return rootView;

    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing releases the billing connection, and nulling the field makes any later
        // purchaseDiamond call a no-op.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }


    /**
     * Purchase results come back through the activity result, and the billing helper gets first
     * look so the listener given in purchaseDiamond can fire.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupBilling() {
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyMULLNx539eJ6Yp8CrbzKMST17l8aWvDSw+q0IEIvRvnBxw1EfMzelI6LBbaaxnJu1drwpn2fecGZ9Za4sX61+FHQSAJD0dGt66l96vO0bEDtzxYxwT//MTxAKuNMCdy3dD9ncrcAyFjs4rdd/c6bUD1kgkz/zhpWN3lqVVZhFiKDPB9fe7nhXT2HskHu+CKFR7/cK6Op2JBlVGV7dI/njUNtELr07kfo0B0qukV0izb+edY29nk9kzz2nmaLtH9BIyAReMM8RMP2QWdwDDQHVBQ/UnxLBmv1ccC3CDMYXjGApRXdRr55p6hwM/hnGv1qbRx2k8bQfXG58tBKiHpgwIDAQAB";
        LogHelper.writeLog("DiamondFragment", "Creating IAB helper.");
        iabHelper = new IabHelper(this.getActivity(), base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);

        LogHelper.writeLog("DiamondFragment", "Starting setup.");
        // Setup is asynchronous. If it fails, only a log line is written and no diamonds are
        // loaded, so the list stays empty.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                LogHelper.writeLog("DiamondFragment", "Setup finished.");

                if (!result.isSuccess()) {
                    // There was a problem.
                    LogHelper.writeLog("DiamondFragment", "In-app Billing setup failed: " + result);
                } else {
                    LogHelper.writeLog("DiamondFragment", "In-app Billing is set up OK");
                    // The server list is fetched only after setup succeeds, because its ids are
                    // needed for the store query that follows.
                    ApiClient.instance().getDiamondsList(new ApiCallback<List<Diamond>>() {
                        @Override
                        public void Success(List<Diamond> diamonds, retrofit.client.Response response) {
                            // pendingDiamonds is a field, so each run adds to whatever it already
                            // holds.
                            pendingDiamonds.addAll(diamonds);
                            List<String> additionalSkuList = new ArrayList<>();
                            // Each diamond id is used directly as the store SKU id.
                            for (Diamond diamond : pendingDiamonds) {
                                additionalSkuList.add(diamond.getId());
                            }
                            // The true argument asks for item details as well as owned purchases;
                            // the extra SKU list names the packs to describe.
                            iabHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.OnQueryInventoryFinishedListener() {
                                public void onQueryInventoryFinished(IabResult result,
                                                                     Inventory inv) {
                                    LogHelper.writeLog("DiamondFragment", "Query inventory finished.");
                                    if (result.isSuccess()) {
                                        // For packs the store describes, the store price
                                        // overwrites both price and price_unit, and isSync marks
                                        // the pack as known to the store.
                                        for (Diamond diamond : pendingDiamonds) {
                                            SkuDetails sku = inv.getSkuDetails(diamond.getId());
                                            if (sku != null) {
                                                diamond.setPrice(sku.getPrice());
                                                diamond.setPrice_unit(sku.getPrice());
                                                diamond.isSync = true;
                                            }
                                        }
                                    }
                                    // Drops every pack the store did not describe, which is all of
                                    // them when the query failed; i-- re-checks the slot a removal
                                    // shifted into. Example: with flags [true, false, false,
                                    // true], removing index 1 moves the second false into index 1,
                                    // and the decrement makes the loop test it too, leaving two
                                    // packs.
                                    for (int i = 0; i < pendingDiamonds.size(); i++) {
                                        if (!pendingDiamonds.get(i).isSync) {
                                            pendingDiamonds.remove(i);
                                            i--;
                                        }
                                    }
                                    // Only a non-empty result is appended and announced to the
                                    // adapter.
                                    if (!pendingDiamonds.isEmpty()) {
                                        diamondList.addAll(pendingDiamonds);
                                        diamondAdapter.notifyDataSetChanged();
                                    }

                                }
                            });
                        }
                    });

                }
            }
        });
    }


    /**
     * Holds the server's packs while their store details are looked up; after the filter it keeps
     * only synced packs.
     */
    List<Diamond> pendingDiamonds = new ArrayList<>();

    /**
     * Runs one purchase: the store flow first, then consumption, then recording on the server. The
     * progress dialog stays up until whichever branch ends the chain dismisses it.
     */
    private void purchaseDiamond(final Diamond diamond) {
        if (iabHelper != null) {
            final ProgressDialog processDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

            iabHelper.launchPurchaseFlow(getActivity(), diamond.getId(),
                    10001, new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, final Purchase info) {

                            if (result.isSuccess()) {
                                // A successful purchase is consumed right away so the same pack
                                // can be bought again.
                                iabHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                                    public void onConsumeFinished(Purchase purchase,
                                                                  IabResult result) {
                                        // The order id is set on the diamond before the server
                                        // call, so setDiamond sends it with the pack.
                                        diamond.setTransactionIdentifier(info.getOrderId());
                                        if (result.isSuccess()) {
                                            // The server is told of the purchase only after
                                            // consumption succeeds.
                                            ApiClient.instance().setDiamond(diamond.getId(), diamond, new ApiCallback<Login>() {
                                                @Override
                                                public void Success(Login login, retrofit.client.Response response) {
                                                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                                                    confirmDialog.show(getString(R.string.dialog_thx_text));
                                                    // New balance comes from the server's Login. Only
                                                    // diamond and diamond_unit are copied into the
                                                    // stored Login, so its other fields are kept.
                                                    diamondCountView.setText(login.diamond_unit);
                                                    Login oldLoin = ConfigHelper.getLogin(getContext());
                                                    oldLoin.diamond = login.diamond;
                                                    oldLoin.diamond_unit = login.diamond_unit;
                                                    ConfigHelper.setLogin(getContext(), oldLoin);
                                                    AnalyticsHelper.diamondPurchase(diamond.getId());
                                                }

                                                @Override
                                                public void Failure(ApiError error) {
                                                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                                                    confirmDialog.show(error.message);
                                                }

                                                @Override
                                                public void Finish(boolean result) {
                                                    // On the server-call path the progress dialog is
                                                    // dismissed only here, so closing it depends on
                                                    // Finish being called.
                                                    processDialog.dismiss();
                                                }
                                            });
                                        } else {
                                            // handle error
                                            processDialog.dismiss();
                                            ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                            dialog.show(result.getMessage());
                                        }
                                    }
                                });

                            } else {
                                // The purchase flow did not succeed, so the progress dialog is
                                // closed and the billing message is shown.
                                processDialog.dismiss();
                                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                                dialog.show(result.getMessage());
                            }
                        }
                    });
        }
    }
}
