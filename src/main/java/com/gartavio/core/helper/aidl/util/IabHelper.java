/*
 * Runs consumable in-app purchases by talking to Play's billing service over its raw binder.
 * startSetup binds and checks support; queryInventoryAsync, launchPurchaseFlow with
 * handleActivityResult, and consumeAsync then use the BillingService proxy that setup stored. The
 * blocking binder calls of setup, query and consume run one at a time on a single worker thread,
 * and deliver posts their results to the main thread. handleActivityResult instead answers on its
 * caller's thread. setupDone and service are the shared state that gates every call after setup,
 * and dispose ends the helper for good.
 */
package com.gartavio.core.helper.aidl.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app purchases of consumable products through Google Play's billing service (API 3), bound by
 * intent. Without that service, setup reports a failed result and so does every purchase.
 * Listeners are called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PLAY_PACKAGE = "com.android.vending";
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;

    /**
     * Play's response codes: only OK is public, and the others name the results this helper
     * reports itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Held as the application context, so the service binding is not tied to the activity that
     * made the helper.
     */
    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the setup check, queries and consumes in the order they were sent, off
     * the main thread, where binder calls would block the UI.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean debugLogging = false;
    private ServiceConnection connection;
    private BillingService service;
    /**
     * Set on the worker thread once support is confirmed, and cleared on disconnect or dispose;
     * checkSetup needs it together with service.
     */
    private boolean setupDone = false;

    /**
     * Only one purchase can be pending: a new launch overwrites both the code and the listener, so
     * only the latest flow's listener can be called.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent(BIND_ACTION);
        // Setting the package makes the intent explicit, which bindService requires on current
        // Android.
        intent.setPackage(PLAY_PACKAGE);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // onServiceConnected runs on the main thread, so the blocking support check is
                // handed to the worker.
                final BillingService billing = new BillingService(binder);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        IabResult result;
                        try {
                            int response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                            if (response == BILLING_RESPONSE_RESULT_OK) {
                                // service and setupDone are set only when the check returns OK, so
                                // on a device that refuses in-app items every later call reports
                                // that billing is not set up.
                                service = billing;
                                setupDone = true;
                                result = new IabResult(response, "Setup successful.");
                            } else {
                                result = new IabResult(response, "In-app billing is not supported.");
                            }
                        } catch (RemoteException e) {
                            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing service error: " + e.getMessage());
                        }
                        deliver(listener, result);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                log("Billing service disconnected.");
                // The binding stays registered; if the service comes back, onServiceConnected runs
                // again and the setup listener gets a second result.
                service = null;
                setupDone = false;
            }
        };

        // The service query comes first, so bindService is only tried when Play's billing service
        // is installed; bindService returning false is handled the same way.
        boolean bound = !context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                && context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // Nothing was bound, so dispose has nothing to unbind.
            connection = null;
            deliver(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Looks up the products' details (price) in Play. querySkuDetails false gives an empty
     * inventory.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final OnQueryInventoryFinishedListener listener) {
        // Checked on the caller's thread, so a call made before the setup listener reported
        // success fails at once.
        if (!checkSetup()) {
            deliver(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
                // With querySkuDetails false, or with no SKUs, no call is made and the listener
                // gets OK with an empty inventory.
                if (querySkuDetails && skus != null && !skus.isEmpty()) {
                    try {
                        Bundle query = new Bundle();
                        // Copied into an ArrayList because Bundle only stores string lists of that
                        // type.
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
                        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
                        int response = responseOf(details);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Could not get product details.");
                        } else {
                            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                            if (list != null) {
                                // Each entry is one product's JSON; a parse failure jumps to the
                                // catch, and the listener then gets the products read so far along
                                // with an error result.
                                for (String json : list) {
                                    inventory.addSkuDetails(new SkuDetails(json));
                                }
                            }
                        }
                    } catch (Exception e) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Could not get product details: " + e.getMessage());
                    }
                }
                deliver(listener, result, inventory);
            }
        });
    }

    /**
     * Opens Play's purchase screen; its result must be passed to handleActivityResult, which
     * calls the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!checkSetup()) {
            deliver(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
            return;
        }
        try {
            // A blocking binder call on the caller's thread, not on the worker; the developer
            // payload is empty.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = responseOf(buy);
            // readBundle never returns null, so a missing intent shows here as a null
            // PendingIntent and is reported with Play's code, which may still be OK.
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                deliver(listener, new IabResult(response, "Unable to buy item."), null);
                return;
            }
            // Stored only after Play accepted the buy request, so a failed request leaves no
            // pending listener.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The empty Intent fills nothing in, and the zero flags change nothing in the
            // IntentSender.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            deliver(listener, new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to buy item: " + e.getMessage()), null);
        }
    }

    /**
     * Returns false when the result is not the purchase screen's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives with no flow pending, is left
        // for the caller to handle.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the listener can start another purchase without
        // this call undoing it.
        purchaseListener = null;

        // Any result code other than RESULT_OK, such as pressing back, is reported as a user
        // cancel, whatever Play put in the data.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled."), null);
            return true;
        }
        // Read through responseOf, so an absent code counts as OK and the purchase then only needs
        // its data.
        int response = responseOf(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
            return true;
        }
        // With a key set, data that has no signature or a wrong one fails here, before any
        // Purchase is made.
        if (!verify(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase signature verification failed."), null);
            return true;
        }
        try {
            // The Purchase is built before the listener runs; JSON that cannot be parsed ends in
            // the catch with an error result.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), new Purchase(purchaseData));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unreadable purchase data."), null);
        }
        return true;
    }

    /** Uses the purchase up, so the product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // A null purchase and a helper that is not set up both give the listener an error, with
        // the purchase passed back as it was given.
        if (!checkSetup() || purchase == null) {
            deliver(listener, purchase, new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Nothing to consume."));
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The token comes from the Purchase; Play answers with a plain code, not a
                    // Bundle.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed." : "Could not consume.");
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Could not consume: " + e.getMessage());
                }
                deliver(listener, purchase, result);
            }
        });
    }

    public void dispose() {
        if (connection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection it doesn't know,
                // and that is only logged.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                log("Billing service was not bound.");
            }
            connection = null;
        }
        service = null;
        setupDone = false;
        purchaseListener = null;
        // shutdownNow interrupts running work and drops queued tasks, whose listeners are then
        // never called. The executor takes no work after this, so a new IabHelper is needed to use
        // billing again.
        worker.shutdownNow();
    }

    private boolean checkSetup() {
        return setupDone && service != null;
    }

    /** Play sends the code as an Integer, some versions as a Long; absent means OK. */
    private static int responseOf(Bundle bundle) {
        // A Long 1 gives 1, an absent key gives 0 (OK), and a String gives the error code.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_ERROR;
    }

    /** SHA1withRSA over the purchase data with the app's public key; no key means no check. */
    private boolean verify(String data, String signature) {
        if (TextUtils.isEmpty(publicKey)) {
            return true;
        }
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is Base64 of an X.509 SubjectPublicKeyInfo; bad Base64 or bad key bytes
            // throw and end in false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string as Play sent it, so
            // the data must not be re-encoded before this.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            log("Signature check failed: " + e.getMessage());
            return false;
        }
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    private void deliver(final OnIabSetupFinishedListener listener, final IabResult result) {
        log(result.toString());
        // The posted runnable calls the listener without a null check, so callers must always pass
        // one.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    private void deliver(final OnQueryInventoryFinishedListener listener, final IabResult result, final Inventory inventory) {
        log(result.toString());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private void deliver(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        log(result.toString());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    private void deliver(final OnConsumeFinishedListener listener, final Purchase purchase, final IabResult result) {
        log(result.toString());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Client side of Play's IInAppBillingService, called through its binder: the calls and their
     * arguments in the order the service's interface declares them.
     */
    private static final class BillingService {
        /**
         * Every call starts with this interface token, which the service checks before reading the
         * arguments.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
        private static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;

        private final IBinder binder;

        BillingService(IBinder binder) {
            this.binder = binder;
        }

        int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            Parcel data = start(apiVersion, packageName);
            data.writeString(type);
            Parcel reply = call(IS_BILLING_SUPPORTED, data);
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
            Parcel data = start(apiVersion, packageName);
            data.writeString(type);
            // The 1 marks the Bundle as present, the same way generated binder code writes a
            // non-null Parcelable before its contents.
            data.writeInt(1);
            skus.writeToParcel(data, 0);
            // readBundle recycles the reply, so the caller gets a Bundle that owns no parcel.
            return readBundle(call(GET_SKU_DETAILS, data));
        }

        Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException {
            Parcel data = start(apiVersion, packageName);
            data.writeString(sku);
            data.writeString(type);
            data.writeString(payload);
            return readBundle(call(GET_BUY_INTENT, data));
        }

        int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException {
            Parcel data = start(apiVersion, packageName);
            data.writeString(token);
            Parcel reply = call(CONSUME_PURCHASE, data);
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        /**
         * Every call opens with the token, API version and package name in this order; the caller
         * appends its own arguments, and call() recycles the parcel.
         */
        private static Parcel start(int apiVersion, String packageName) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(apiVersion);
            data.writeString(packageName);
            return data;
        }

        /** Sends the call and returns the reply, past its exception header. */
        private Parcel call(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                // Flag 0 makes the call synchronous, so the thread waits for the service's reply.
                binder.transact(code, data, reply, 0);
                // Rethrows an exception the service wrote into the reply; on success the reply is
                // left just past that header.
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                // On failure the reply is recycled here; on success the caller recycles it after
                // reading.
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        private static Bundle readBundle(Parcel reply) {
            try {
                // A zero marker means the service sent no Bundle; an empty one is returned
                // instead, so callers never see null.
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
            } finally {
                reply.recycle();
            }
        }
    }
}
