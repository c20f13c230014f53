/*
 * Signs a user in, re-signs them in after a logout, and records a verified phone number, all
 * through the shared ApiClient instance and its asynchronous ApiCallback results. A successful
 * login pushes the locally held cart products to the server, saves the returned Login through
 * ConfigHelper, refreshes the product-time, report and live-item repositories, and closes the
 * calling activity with RESULT_OK. Phone verification takes two steps: verifyPhone launches
 * Account Kit for a phone token, and once the caller's activity or fragment gets that result it
 * passes the PhoneNumber to verifiedPhone, which stores it on the server and flags the saved Login
 * as phone-verified.
 */
package com.gartavio.core.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.models.accountModel.AccountPhone;
import com.gartavio.core.models.cartModel.CartChange;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.LiveItemRepository;
import com.gartavio.core.repository.ProductTimeRepository;
import com.gartavio.core.repository.ReportRepository;
import com.gartavio.lovely.R;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

import java.util.List;

import retrofit.client.Response;

public class LoginHelper {

    /**
     * Request code under which verifyPhone starts Account Kit; the activity or fragment must
     * compare against it in onActivityResult to recognise the phone result.
     */
    public static int APP_FB_ACCOUNT_KIT_REQUEST_CODE = 99;

    public static void login(final Activity activity, String email, String password) {
        // Validation runs before any network work: a non-empty message from CheckLoginInfo is
        // shown in a ConfirmDialog and the method returns, so no progress dialog appears and no
        // request is sent.
        String errorMsg = ValidationHelper.CheckLoginInfo(activity, email, password);
        if (!StringUtils.IsNullOrEmpty(errorMsg)) {
            ConfirmDialog dlg = new ConfirmDialog(activity);
            dlg.show(errorMsg);
            return;
        }
        final ProgressDialog dlg = ProgressDialog.show(activity, "", activity.getString(R.string.progress_login), true);

        final Login sendLogin = new Login();
        sendLogin.email = email;
        sendLogin.password = password;

        final ApiClient client = ApiClient.instance();
        client.login(sendLogin, new ApiCallback<Login>() {
            @Override
            public void Success(final Login login, Response response) {

                // Every product already held in CartRepository is re-sent to the server, so the
                // local cart is carried into the account that just signed in.
                List<CartSelect.Product> productList = CartRepository.getInstance().getCartProducts();
                if (productList != null) {
                    for (CartSelect.Product item : productList) {
                        final CartChange saveCart = new CartChange();
                        // Quantity goes as text, so a quantity of 3 is sent as "3"; each selected
                        // option adds its product_option_id and product_option_value_id pair to
                        // the request.
                        saveCart.quantity = String.valueOf(item.quantity);
                        saveCart.product_id = item.product_id;
                        if (item.option != null) {
                            for (CartSelect.Product.Option option : item.option) {
                                saveCart.add(option.product_option_id, option.product_option_value_id);
                            }
                        }
                        // One setCart request goes out per product and none is awaited, so the
                        // activity can finish before they complete; each success refreshes
                        // CartRepository, and a failure is only logged.
                        client.setCart(saveCart, new ApiCallback<String>() {
                            @Override
                            public void Success(String s, Response response) {
                                // refresh cart
                                CartRepository.getInstance().refresh();
                            }

                            @Override
                            public void Failure(ApiError error) {
                                LogHelper.writeLogError("LoginHelper", "setCart:" + error.message);
                            }
                        });
                    }
                }
                // The server's Login is given the credentials the user entered before it is saved,
                // because logoutAndLogin later passes ConfigHelper.getLogin's result straight back
                // to client.login.
                login.email = sendLogin.email;
                login.password = sendLogin.password;
                ConfigHelper.setLogin(activity, login);
                ProductTimeRepository.getInstance().refresh();
                ReportRepository.getInstance().refresh();
                LiveItemRepository.getInstance().refresh();
                // Setting RESULT_OK before finish lets the activity that launched this screen tell
                // a completed login apart from one the user backed out of.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                AnalyticsHelper.login(login.providetype);
            }

            @Override
            public void Failure(ApiError error) {
                LogHelper.writeLogDebug("LoginHelper", error.message);
                ConfirmDialog dlg = new ConfirmDialog(activity);
                dlg.show(activity.getResources().getString(R.string.check_msg_email_and_password));
            }

            @Override
            public void Finish(boolean isOnline) {
                // Finish dismisses the progress dialog, so neither Success nor Failure has to.
                dlg.dismiss();
            }
        });
    }

    /**
     * logout and login.
     */
    public static void logoutAndLogin(final Activity activity) {
        final ApiClient client = ApiClient.instance();
        // The logout's own Success and Failure are ignored; the re-login happens in Finish.
        client.logout("", new ApiCallback<Void>() {
            @Override
            public void Success(Void aVoid, Response response) {
            }

            @Override
            public void Failure(ApiError error) {
            }

            @Override
            public void Finish(boolean isOnline) {
                // new Handler() binds to the Looper of the thread running Finish, so that thread
                // must have one; the login is posted 500 ms after the logout finishes.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Signs in again with the saved Login; only a success has an effect,
                        // refreshing the cart, and a failure is silently dropped.
                        client.login(ConfigHelper.getLogin(activity), new ApiCallback<Login>() {
                            @Override
                            public void Success(final Login login, Response response) {
                                // refresh cart
                                CartRepository.getInstance().refresh();
                            }

                            @Override
                            public void Failure(ApiError error) {
                            }
                        });
                    }
                }, 500);
            }
        });
    }

    public static void verifyPhone(Activity activity) {
        final Intent intent = new Intent(activity, AccountKitActivity.class);
        // Account Kit is configured for phone login returning an access token, not an
        // authorization code.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        final AccountKitConfiguration configuration = configurationBuilder.build();
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration);
        activity.startActivityForResult(intent, APP_FB_ACCOUNT_KIT_REQUEST_CODE);
    }

    /**
     * Same launch as the Activity overload, but started from the fragment so the result is
     * delivered to the fragment's own onActivityResult.
     */
    public static void verifyPhone(Context context, Fragment fragment) {
        final Intent intent = new Intent(context, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        final AccountKitConfiguration configuration = configurationBuilder.build();
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration);
        fragment.startActivityForResult(intent, APP_FB_ACCOUNT_KIT_REQUEST_CODE);
    }

    /**
     * Takes the PhoneNumber that Account Kit returned and stores it for the account while a
     * progress dialog is shown; callback may be null, and it receives only Success or Failure,
     * never Finish.
     */
    public static void verifiedPhone(final Activity activity, PhoneNumber phoneNumber, final ApiCallback<Void> callback) {
        AccountPhone model = new AccountPhone();
        // The dial code gets a leading plus sign, so a country code of "44" is sent as "+44".
        model.code = "+" + phoneNumber.getCountryCode();
        model.iso_code_2 = phoneNumber.getCountryCodeIso();
        model.phone = phoneNumber.getPhoneNumber();
        final ProgressDialog dlg = ProgressDialog.show(activity, "", activity.getString(R.string.progress_Wait), true);
        ApiClient.instance().setAccountPhone(model, new ApiCallback<Void>() {
            @Override
            public void Success(Void aVoid, Response response) {
                // The saved Login is read, flagged phone_verified and written back, so later code
                // reading ConfigHelper sees the verified state without asking the server again.
                Login login = ConfigHelper.getLogin(activity);
                login.phone_verified = true;
                ConfigHelper.setLogin(activity, login);
                if (callback != null) {
                    callback.Success(aVoid, response);
                }
            }

            @Override
            public void Failure(ApiError error) {
                // The user always gets a toast on failure, whether or not a callback was supplied.
                Toast.makeText(activity, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.Failure(error);
                }
            }

            @Override
            public void Finish(boolean isOnline) {
                dlg.dismiss();
            }
        });
    }
}
