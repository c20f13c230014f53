/*
 * Shows a banner image in a dialog, with one button whose role depends on agree mode. Callers must
 * call setBanner before showing, since onCreateView, onResume and the click handlers all read
 * banner without a null check, and must call setAgree before the view is created. Tapping the
 * image opens a screen chosen by banner.type. In agree mode the button calls submitAgree directly
 * when the login's phone is verified. Otherwise it offers phone verification, whose Account Kit
 * result, if delivered here, goes through onActivityResult and LoginHelper.verifiedPhone before
 * reaching submitAgree. The DismissListener is notified from onDestroy.
 */
package com.gartavio.core.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.gartavio.core.CrewActivity;
import com.gartavio.core.MusicActivity;
import com.gartavio.core.WebViewActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.dialog.listener.DismissListener;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.LoginHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Banner;
import com.gartavio.lovely.R;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.google.gson.Gson;

import java.util.Locale;

import retrofit.client.Response;

public class BannerPopupDialog extends DialogFragment {

    private Banner banner;
    /**
     * Read when the button label is chosen, on each button press, and as the "agree_mode" extra
     * for the web view.
     */
    private boolean agreeMode = false;
    private ImageView bannerImage;
    private DismissListener dialogListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_banner_popup, container, false);
        Button btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        btnConfirm.setText(agreeMode ? getString(R.string.dialog_banner_popup_join) : getString(R.string.dialog_banner_popup_do_not_show));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the banner id through ConfigHelper.setBannerPopup on every press, in
                // either mode, before the branch.
                ConfigHelper.setBannerPopup(getContext(), banner.banner_id);
                if (agreeMode) {
                    if (ConfigHelper.getLogin(getContext()).phone_verified) {
                        submitAgree();
                    } else {
                        ConfirmDialog dialog = new ConfirmDialog(getActivity());
                        // The trailing true is passed through to ConfirmDialog.show as given.
                        dialog.show(getString(R.string.dialog_cell_auth), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                        dialog.setConfirmListener(new ConfirmListenerAdapter() {
                            @Override
                            public void confirm() {
                                // Starts verification with the parent fragment. A result with
                                // LoginHelper.APP_FB_ACCOUNT_KIT_REQUEST_CODE is handled by
                                // onActivityResult below only if it reaches this fragment.
                                LoginHelper.verifyPhone(getContext(), getParentFragment());
                            }

                            @Override
                            public void cancel() {
                                // Declining verification closes the banner dialog too.
                                dismiss();
                            }
                        });
                    }
                } else {
                    dismiss();
                }
            }
        });
        // A tap on the root view closes the dialog. The image has its own listener, so taps on it
        // open content instead.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        bannerImage = (ImageView) view.findViewById(R.id.ivBanner);
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // banner.type is a string, and types other than the four listed do nothing. "0"
                // passes banner.filter as JSON to the crew screen, and "1" passes banner.music to
                // the music screen.
                switch (banner.type) {
                    case "0":
                        Gson gson = StringUtils.CreateGsonBuilder();
                        String crew = gson.toJson(banner.filter);

                        Intent intent = new Intent(getActivity(), CrewActivity.class);
                        intent.putExtra("crew", crew);
                        getActivity().startActivity(intent);
                        break;
                    case "1":
                        gson = StringUtils.CreateGsonBuilder();
                        String music = gson.toJson(banner.music);

                        intent = new Intent(getActivity(), MusicActivity.class);
                        intent.putExtra("music", music);
                        getActivity().startActivity(intent);
                        break;
                    case "98":
                    case "99":
                        intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("webview_title", banner.title);
                        // Built from the shop address, the banner link and the device language.
                        // For example, link "12" with language "en" gives shop address +
                        // "/information/12/language/en".
                        intent.putExtra("webview_url", ConfigHelper.getShopAddress() + "/information/" + banner.link + "/language/" + Locale.getDefault().getLanguage());
                        intent.putExtra("webview_id", banner.link);
                        intent.putExtra("agree_mode", agreeMode);
                        // Started from this fragment, so the result comes back to onActivityResult
                        // here. That method passes this request code straight to super.
                        startActivityForResult(intent, ActivityType.WebView.getValue());
                        break;
                }
            }
        });
        // The image is requested at 300 x 325 dp, converted to pixels for this device.
        ImageLoader.setWebImage(bannerImage, banner.image, StringUtils.DpToPixel(getContext(), 300), StringUtils.DpToPixel(getContext(), 325));

        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    public void setAgree() {
        this.agreeMode = true;
    }

    public void setBanner(Banner banner) {
        this.banner = banner;
    }

    public void setListener(DismissListener listener) {
        this.dialogListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Account Kit result is handled here, and only when data is present.
        // Every request code still reaches super.
        if (requestCode == LoginHelper.APP_FB_ACCOUNT_KIT_REQUEST_CODE && data != null) {
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // The error is checked first, then cancellation, then the access token. A result with
            // none of these does nothing.
            if (loginResult.getError() != null) {
                Toast.makeText(getContext(), loginResult.getError().getErrorType().getMessage(), Toast.LENGTH_LONG).show();
            } else if (loginResult.wasCancelled()) {
                Toast.makeText(getContext(), R.string.dialog_cancel_user, Toast.LENGTH_LONG).show();
            } else if (loginResult.getAccessToken() != null) {
                // Fetches the account asynchronously. Only a non-null phone number leads on to
                // verifiedPhone, and submitAgree runs after that call succeeds. With no phone
                // number, the dialog stays open.
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        // Get Account Kit ID
                        String accountKitId = account.getId();
                        String email = account.getEmail();
                        LogHelper.writeLogInfo("BannerPopupDialog", accountKitId);
                        LogHelper.writeLogInfo("BannerPopupDialog", email);
                        // Get phone number
                        PhoneNumber phoneNumber = account.getPhoneNumber();

                        if (phoneNumber != null) {
                            LoginHelper.verifiedPhone(getActivity(), phoneNumber, new ApiCallback<Void>() {
                                @Override
                                public void Success(Void aVoid, Response response) {
                                    submitAgree();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(AccountKitError accountKitError) {
                        Toast.makeText(getContext(), accountKitError.getDetailErrorCode() + ":" + accountKitError.getUserFacingMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, the first one included. For type "99", the dialog stays open only
        // while ConfigHelper.agreeBanner returns true for this banner id.
        if (banner.type.equals("99")) {
            if (!ConfigHelper.agreeBanner(getContext(), banner.banner_id)) {
                dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener fires when the fragment is destroyed, not on each dismiss call.
        if (dialogListener != null) {
            dialogListener.onDismiss();
        }
    }

    private void submitAgree() {
        // The work is done in Finish, which ignores isSuccess. Analytics, the local agree record
        // and dismissal therefore happen the same way whatever the flag is.
        ApiClient.instance().setBannerAgree(banner.link, new ApiCallback<Void>() {
            @Override
            public void Finish(boolean isSuccess) {
                AnalyticsHelper.eventAgree(banner.link, ConfigHelper.getLogin(getContext()).customer_id);
                ConfigHelper.setAgreeBanner(getContext(), banner.banner_id);
                dismiss();
            }
        });
    }
}
