/*
 * Runs a card, bank, virtual-account or recurring-billing payment in a WebView and hands the
 * outcome back to the calling activity. onCreate builds a form body from the launching Intent's
 * extras and the stored login, then POSTs it to the endpoint picked by the PAYMENTTYPE extra.
 * InicisWebViewClient keeps http, https and javascript URLs inside the WebView, sends other
 * schemes to external apps, and offers an install dialog when no app handles them. When a page
 * whose URL passes isResultUrl finishes loading, injected script passes its body to
 * InicisScriptInterface.showHTML, which sets RESULT_OK or RESULT_CANCELED and finishes. The static
 * fields carry the WebView, the return URL and the chosen card code between these callbacks and
 * across a relaunch of the activity.
 */
package com.gartavio.core.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import gartavio.library.utility.DisplayUtils;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * The caller reads the result code, plus the INICIS_ERROR extra on RESULT_CANCELED; the cancel
 * buttons in the install dialogs finish without setResult, which leaves the default
 * RESULT_CANCELED and no data.
 */
public class PaymentActivity_Inicis extends Activity {
    /**
     * These four URLs are built once, when the class loads, from ConfigHelper.getShopAddress();
     * isResultUrl compares loaded pages against them by exact string equality.
     */
    private static final String billingUrl = ConfigHelper.getShopAddress() + "/index.php?route=inibill/p_billing";
    private static final String nextUrl = ConfigHelper.getShopAddress() + "/index.php?route=inibill/p_next";
    /**
     * The order id is appended to this prefix to form orderReturnUrl.
     */
    private static final String returnUrl = ConfigHelper.getShopAddress() + "/inspay/return/";
    private static final String notiUrl = ConfigHelper.getShopAddress() + "/index.php?route=inibill/p_noti";
    /**
     * Card code such as "KB", written by the WebViewClient just before showDialog(3), and read by
     * onCreateDialog to choose the install dialog's text and store link.
     */
    private static String cardName = "";
    /**
     * Set in onCreate to returnUrl plus the order id; it is both a result URL and the page loaded
     * when the app's return scheme comes back.
     */
    private static String orderReturnUrl = "";
    /**
     * Static, so a later instance started by the return scheme can still reach the WebView that
     * the payment instance set up.
     */
    private static WebView webView;
    private static EditText urlView;
    private static InicisScriptInterface scriptInterface;
    private static InicisChromeClient chromeClient;
    private static InicisWebViewClient webViewClient;

    /**
     * Key of the Intent extra that carries the error text on RESULT_CANCELED.
     */
    public static final String INICIS_ERROR = "inicis_error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_inicis);

        // An activity started normally always has a launching Intent, so this early return guards
        // an unusual start; the layout is then shown empty.
        Intent i = getIntent();
        if (i == null) {
            return;
        }


        // The payment app reopens this activity through its return scheme; this branch drives the
        // earlier instance's WebView to the order's return page, then closes itself, so only that
        // instance reports the result.
        if (i.getData() != null && i.getData().toString().equals("applrbaumart://inicis")) {
            webView.loadUrl(orderReturnUrl);
            finish();
        } else {
            urlView = (EditText) findViewById(R.id.etURL);

            // The URL field shows each finished page URL, and only in debug builds.
            if (LogHelper.DEBUG()) {
                urlView.setVisibility(View.VISIBLE);
            } else {
                urlView.setVisibility(View.GONE);
            }


            LinearLayout layout = (LinearLayout) findViewById(R.id.tstLinearLayout);
            layout.setVisibility(View.GONE);

            chromeClient = new InicisChromeClient();
            webViewClient = new InicisWebViewClient();
            // The interface keeps this activity as its Context so it can post to the main looper,
            // set the result and finish.
            scriptInterface = new InicisScriptInterface(this);

            webView = (WebView) findViewById(R.id.contentView);
            webView.setWebChromeClient(chromeClient);
            webView.setWebViewClient(webViewClient);

            webView.getSettings().setJavaScriptEnabled(true);
            // The name "HtmlViewer" must match the object that onPageFinished's injected script
            // calls.
            webView.addJavascriptInterface(scriptInterface, "HtmlViewer");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            webView.getSettings().setSavePassword(false);

            String postData = "";
            String payment_url = "";

            // Field values below are URL-encoded as EUC-KR for the non-billing endpoints, so pages
            // that declare no charset are decoded the same way.
            webView.getSettings().setDefaultTextEncodingName("EUC-KR");
            Login login = ConfigHelper.getLogin(getApplicationContext());

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault());
            String timestamp = dateFormat.format(cal.getTime());
            SimpleDateFormat startDateFormat = new SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault());
            String startDate = startDateFormat.format(cal.getTime());
            // BAUMONTH is a month count; with BAUMONTH 3 the end date is three calendar months
            // after the start date, and Calendar.add clamps the day, so a start on the 31st ends
            // on the last day of a 30-day month.
            cal.add(Calendar.MONTH, Integer.valueOf(i.getStringExtra("BAUMONTH")));
            String endDate = startDateFormat.format(cal.getTime());

            String emailtmp = login.email.split("@")[0];

            String P_MID = "";
            String P_OID = i.getStringExtra("ORDER_ID");
            String P_AMT = i.getStringExtra("LGD_AMOUNT");
            String P_UNAME = i.getStringExtra("LGD_BUYER");
            String P_GOODS = i.getStringExtra("LGD_PRODUCTINFO");
            String P_MOBILE = i.getStringExtra("MOBILE");
            String P_EMAIL = login.email;
            String P_GOPAYMETHOD = "CARD";
            String P_OFFER_PERIOD = null;
            String RESERVED = null;
            String P_NOTI = null;

            // Strips separators so only digits are sent; for example "12-34.56" becomes "123456".
            if (P_MOBILE != null) {
                P_MOBILE = P_MOBILE.replace("-", "");
                P_MOBILE = P_MOBILE.replace(".", "");
            }

            // Must be set before any page loads, because isResultUrl and the return-scheme
            // handling both read it.
            orderReturnUrl = returnUrl + P_OID;

            // Sent unchanged as the RESERVED field of the non-billing form.
            RESERVED = "twotrs_isp=Y&block_isp=Y&twotrs_isp_noti=N&apprun_check=Y";


            // P_NOTI joins start date, end date, amount, months, user id, email, buyer name, goods
            // and mobile with "-", in that order, and goes out in both form variants so the
            // payment service can pass it back.
            P_NOTI = "";
            P_NOTI += startDate;
            P_NOTI += "-" + endDate;
            /* 결제 금액 */
            P_NOTI += "-" + P_AMT;
            P_NOTI += "-" + i.getStringExtra("BAUMONTH");

            P_NOTI += "-" + i.getStringExtra("USER_ID");
            P_NOTI += "-"+ P_EMAIL;
            P_NOTI += "-" + P_UNAME;
            P_NOTI += "-" + P_GOODS;
            P_NOTI += "-" + P_MOBILE;

            // PAYMENTTYPE selects the endpoint URL, the merchant id and the method sent as
            // P_GOPAYMETHOD; any unknown value takes the card endpoint and keeps P_MID as it was
            // first set.
            switch (i.getStringExtra("PAYMENTTYPE")) {
                case "inspay":
                    payment_url = "https://mobile.inicis.com/smart/wcard/";
                    P_MID = "YOUR_INICIS_MID";
                    P_GOPAYMETHOD = "CARD";

                    break;
                case "inspaybank":
                    payment_url = "https://mobile.inicis.com/smart/bank/";
                    P_MID = "YOUR_INICIS_MID";
                    P_GOPAYMETHOD = "BANK";

                    break;
                case "inspayvbank":
                    payment_url = "https://mobile.inicis.com/smart/vbank/";
                    P_MID = "YOUR_INICIS_MID";
                    P_GOPAYMETHOD = "VBANK";

                    break;
                // Billing alone uses a separate endpoint and merchant id, and later replaces the
                // whole form with a different field set.
                case "inspaybilling":
                    payment_url = "https://inilite.inicis.com/inibill/inibill_card.jsp";
                    P_GOPAYMETHOD = "BILLING";
                    P_MID = "YOUR_INICIS_BILLING_MID";
                    break;
                default:
                    payment_url = "https://mobile.inicis.com/smart/wcard/";
                    P_GOPAYMETHOD = "CARD";
                    break;

            }

            // Both dates in yyyyMMdd form joined with no separator, so the billing period is a
            // 16-digit string.
            P_OFFER_PERIOD = startDate + endDate;

            // Each value goes through URLEncoder with EUC-KR; P_RETURN_URL is appended raw, since
            // it holds the app scheme that reopens this activity.
            try {
                postData = "P_NEXT_URL=" + URLEncoder.encode(nextUrl, "EUC-KR");
                postData += "&P_NOTI_URL=" + URLEncoder.encode(notiUrl, "EUC-KR");
                postData += "&P_RETURN_URL=applrbaumart://inicis";

                postData += "&P_GOPAYMETHOD=" + URLEncoder.encode(P_GOPAYMETHOD, "EUC-KR");

                //상점아이디
                postData += "&P_MID=" + URLEncoder.encode(P_MID, "EUC-KR");


                //가맹점주문번호
                postData += "&P_OID=" + URLEncoder.encode(P_OID, "EUC-KR");

                //거래금액
                postData += "&P_AMT=" + URLEncoder.encode(P_AMT, "EUC-KR");

                //구매자 성명
                postData += "&P_UNAME=" + URLEncoder.encode(P_UNAME, "EUC-KR");

                postData += "&P_GOODS=" + URLEncoder.encode(P_GOODS, "EUC-KR");

                postData += "&P_MOBILE=" + URLEncoder.encode(P_MOBILE, "EUC-KR");

                //구매자 이메일
                postData += "&P_EMAIL=" + URLEncoder.encode(P_EMAIL, "EUC-KR");

                //상점예비필드
                postData += "&RESERVED=" + URLEncoder.encode(RESERVED, "EUC-KR");
                //상점 임의 가맹점 관리 정보
                postData += "&P_NOTI=" + URLEncoder.encode(P_NOTI, "EUC-KR");

                // For billing, the form built above is thrown away and rebuilt with lowercase
                // field names, UTF-8 encoding and a hashdata field.
                if (i.getStringExtra("PAYMENTTYPE").equals("inspaybilling")){

                    String SIGNKEY="YOUR_INICIS_SIGNKEY";
                    // hashdata comes from the merchant id, order id, the yyyyMMddHHmmss timestamp
                    // and the sign key concatenated in that order, and the same timestamp is sent
                    // as its own field.
                    String hashdata =  DisplayUtils.SHA256(P_MID + P_OID + timestamp + SIGNKEY);

                    postData =

                            "mid=" + P_MID +
                            "&buyername=" + URLEncoder.encode(P_UNAME,"UTF-8") +
                            "&price=" + URLEncoder.encode(P_AMT,"UTF-8") +
                            "&orderid=" + URLEncoder.encode(P_OID,"UTF-8") +
                            "&timestamp=" + URLEncoder.encode(timestamp,"UTF-8") +
                            "&period=" + URLEncoder.encode(P_OFFER_PERIOD,"UTF-8") +
                            "&hashdata=" + hashdata +
                            "&goodname=" + URLEncoder.encode(P_GOODS,"UTF-8")+
                            "&returnurl=" + URLEncoder.encode(billingUrl,"UTF-8") +
                            "&p_noti=" + URLEncoder.encode(P_NOTI,"UTF-8") ;
                }
            } catch (UnsupportedEncodingException e) {
                // If an encoding is unsupported, postData keeps only the part built before the
                // failure, and that part is still posted below.
                e.printStackTrace();
            }

            LogHelper.writeLogDebug("PaymentActivity_Inicis", postData);

            // The body's byte encoding must match the encoding used for its values: UTF-8 for
            // billing, EUC-KR for the rest.
            try {
                if(i.getStringExtra("PAYMENTTYPE").equals("inspaybilling")) {
                    webView.postUrl(payment_url, postData.getBytes("UTF-8"));
                }
                else{
                    webView.postUrl(payment_url, postData.getBytes("EUC-KR"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the dialog shown when a card app is missing; coCardNm must be one of the six keys put
     * below, since both the message and the store link are looked up by it.
     */
    private AlertDialog createCardAppDialog(final String coCardNm) {
        Hashtable<String, String> cardNm = new Hashtable<String, String>();
        cardNm.put("HYUNDAE", "현대 앱카드");
        cardNm.put("SAMSUNG", "삼성 앱카드");
        cardNm.put("LOTTE", "롯데 앱카드");
        cardNm.put("SHINHAN", "신한 앱카드");
        cardNm.put("KB", "국민 앱카드");
        cardNm.put("HANASK", "하나SK 통합안심클릭");

        Hashtable<String, String> cardInstallUrl_plus = new Hashtable<String, String>();

        cardInstallUrl_plus.put("HYUNDAE", "market://details?id=com.hyundaicard.appcard");
        cardInstallUrl_plus.put("SAMSUNG", "market://details?id=kr.co.samsungcard.mpocket");
        cardInstallUrl_plus.put("LOTTE", "market://details?id=com.lotte.lottesmartpay");
        cardInstallUrl_plus.put("SHINHAN", "market://details?id=com.shcard.smartpay");
        cardInstallUrl_plus.put("KB", "market://details?id=com.kbcard.cxh.appcard");
        cardInstallUrl_plus.put("HANASK", "market://details?id=com.ilk.visa3d");

        final Hashtable<String, String> t_cardNm = cardNm;
        final Hashtable<String, String> t_cardInstallUrl_plus = cardInstallUrl_plus;
        AlertDialog alertCardApp = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("알림")
                .setMessage(cardNm.get(coCardNm) + " 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다.")
                .setPositiveButton("설치", new DialogInterface.OnClickListener() {
                    // Install opens the store listing through ACTION_VIEW and leaves this activity
                    // open, so the payment page can be retried after installing.
                    public void onClick(DialogInterface dialog, int which) {
                        String cardInstallUrl = t_cardInstallUrl_plus.get(coCardNm);

                        Uri uri = Uri.parse(cardInstallUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        LogHelper.writeLogDebug("<INIPAYMOBILE>", "Call : " + uri.toString());
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Shown when no app can open the store link, for example on a device
                            // without a store app.
                            Toast.makeText(PaymentActivity_Inicis.this, t_cardNm.get(coCardNm) + "설치 url이 올바르지 않습니다"
                                    , Toast.LENGTH_SHORT).show();
                        }

                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    // Cancel ends the payment; no result is set, so the caller sees
                    // RESULT_CANCELED with no data.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText(PaymentActivity_Inicis.this, "(-1)결제를 취소 하셨습니다."
                                , Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .create();

        return alertCardApp;
    }

    /**
     * Dialog ids used with showDialog in this activity: 0 is the loading spinner, 2 the mobile ISP
     * install prompt, 3 the card app install prompt. The platform builds each id's dialog once and
     * then reuses it.
     */
    @Override
    protected Dialog onCreateDialog(int prog) {
        Dialog dialog = null;
        AlertDialog alertIsp = null;
        ProgressDialog progressDlg = null;

        switch (prog) {
            // progress circle
            case 0:
                progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage("로딩중입니다. \n잠시만 기다려주세요.");
                progressDlg.setIndeterminate(true);
                // Cancelable, so the user can close the spinner while a page is still loading.
                progressDlg.setCancelable(true);

                return progressDlg;
            // 알림창
            case 2:
                alertIsp = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("알림")
                        .setMessage("모바일 ISP 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다.")
                        .setPositiveButton("설치", new DialogInterface.OnClickListener() {
                            // Install loads the ISP download page in the WebView and then finishes
                            // this activity.
                            public void onClick(DialogInterface dialog, int which) {
                                String ispUrl = "http://mobile.vpay.co.kr/jsp/MISP/andown.jsp";

                                webView.loadUrl(ispUrl);

                                finish();
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(PaymentActivity_Inicis.this, "(-1)결제를 취소 하셨습니다."
                                        , Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        })
                        .create();

                return alertIsp;
            // 앱카드 설치
            case 3:
                // Reads the static cardName, which the WebViewClient sets just before it calls
                // showDialog(3).
                dialog = createCardAppDialog(cardName);
        }

        // Ids not handled above go to the platform default.
        if (dialog == null) {
            dialog = super.onCreateDialog(prog);
        }

        return dialog;
    }

    //WebChromeClient 정의
    private class InicisChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Forwards the WebView's load progress to the activity's window progress.
            PaymentActivity_Inicis.this.setProgress(progress * 1000);
        }
    }

    //WebViewClient 정의
    private class InicisWebViewClient extends WebViewClient {
        /**
         * Routes navigations. http, https and javascript URLs load in the WebView. The return
         * scheme loads orderReturnUrl. Any other URL is read as an intent URI and rebuilt as a
         * plain ACTION_VIEW from its data string, which drops its package and extras, and then
         * started. Returning true means the WebView does not load that URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogHelper.writeLogDebug("PaymentActivity_Inicis", "shouldOverrideUrlLoading:" + url);

            boolean isOverride = false;
            // This is the value sent as P_RETURN_URL, reached here when the payment page redirects
            // to it inside the WebView.
            if ("applrbaumart://inicis".equals(url)) {
                webView.loadUrl(orderReturnUrl);
                isOverride = false;
            }
            else if (url.startsWith("http://") || url.startsWith("https://")) {
                view.loadUrl(url);
                isOverride = false;
            }
            else if (url.startsWith("javascript:")) {
                view.loadUrl(url);
                isOverride = false;
            }
            else {

                Uri uri = null;
                Intent intent = null;

                try {

                    LogHelper.writeLogDebug("<INIPAYMOBILE>", "intent url : " + url);

                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    LogHelper.writeLogDebug("<INIPAYMOBILE>", "intent getDataString : " + intent.getDataString());

                    String packageNm = intent.getPackage();
                    LogHelper.writeLogDebug("<INIPAYMOBILE>", "intent getPackage : " + packageNm);

                    uri = Uri.parse(intent.getDataString());
                    intent = new Intent(Intent.ACTION_VIEW, uri);

                    startActivity(intent);
                    isOverride = true;

                    if (url.startsWith("ispmobile://")) {
                    }

                } catch (URISyntaxException ex) {
                    LogHelper.writeLogDebug("<INIPAYMOBILE>", "URI syntax error : " + url + ":" + ex.getMessage());
                    // A URL that can't be parsed is handed back to the WebView to load.
                    isOverride = false;

                } catch (ActivityNotFoundException e) {
                    LogHelper.writeLogDebug("INIPAYMOBILE", "INIPAYMOBILE, ActivityNotFoundException INPUT >> " + url);
                    LogHelper.writeLogDebug("INIPAYMOBILE", "INIPAYMOBILE, uri.getScheme()" + intent.getDataString());
                    isOverride = true;

                    if (url.startsWith("ispmobile://")) {
                        // A blank page replaces the failed one before the install prompt, so the
                        // WebView shows no broken page behind the dialog.
                        view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                        showDialog(2);
                        isOverride = false;
                    } else if (intent.getDataString().startsWith("hdcardappcardansimclick://")) {
                        // cardName must be set before showDialog(3) so that onCreateDialog picks
                        // the matching text and store link.
                        cardName = "HYUNDAE";
                        LogHelper.writeLogDebug("INIPAYMOBILE", "INIPAYMOBILE, 현대앱카드설치 ");
                        view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                        showDialog(3);
                        isOverride = false;
                    } else if (intent.getDataString().startsWith("shinhan-sr-ansimclick://")) {
                        cardName = "SHINHAN";
                        LogHelper.writeLogDebug("INIPAYMOBILE", "INIPAYMOBILE, 신한카드앱설치 ");
                        view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                        showDialog(3);
                        isOverride = false;

                    } else if (intent.getDataString().startsWith("mpocket.online.ansimclick://")) {
                        cardName = "SAMSUNG";
                        LogHelper.writeLogDebug("INIPAYMOBILE", "INIPAYMOBILE, 삼성카드앱설치 ");
                        view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                        showDialog(3);
                        isOverride = false;

                    } else if (intent.getDataString().startsWith("lottesmartpay://")) {
                        cardName = "LOTTE";
                        LogHelper.writeLogDebug("INIPAYMOBILE", "INIPAYMOBILE, 롯데카드앱설치 ");
                        view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                        showDialog(3);
                        isOverride = false;

                    } else if (intent.getDataString().startsWith("kb-acp://")) {
                        cardName = "KB";
                        LogHelper.writeLogDebug("INIPAYMOBILE", "INIPAYMOBILE, KB카드앱설치 ");
                        view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                        showDialog(3);
                        isOverride = false;
                    } else if (intent.getDataString().startsWith("hanaansim://")) {
                        cardName = "HANASK";
                        LogHelper.writeLogDebug("INIPAYMOBILE", "INIPAYMOBILE, 하나카드앱설치 ");
                        view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                        showDialog(3);
                        isOverride = false;
                    } else if (intent.getDataString().startsWith("droidxantivirusweb")) {
                        LogHelper.writeLogError("<INIPAYMOBILE>", "ActivityNotFoundException, droidxantivirusweb 문자열로 인입될시 마켓으로 이동되는 예외 처리: ");
                        Intent hydVIntent = new Intent(Intent.ACTION_VIEW);
                        hydVIntent.setData(Uri.parse("market://search?q=net.nshc.droidxantivirus"));
                        startActivity(hydVIntent);
                    } else if (url.startsWith("intent://")) {
                        LogHelper.writeLogError("<INIPAYMOBILE>", "Custom URL (intent://) 로 인입될시 마켓으로 이동되는 예외 처리: ");

                        try {
                            Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                            String packageNm = excepIntent.getPackage();
                            LogHelper.writeLogDebug("<INIPAYMOBILE>", "excepIntent getPackage : " + packageNm);

                            Intent excepIntent2 = new Intent(Intent.ACTION_VIEW);
                            excepIntent2.setData(Uri.parse("market://search?q=" + packageNm));
                            startActivity(excepIntent2);

                        } catch (URISyntaxException e1) {
                            LogHelper.writeLogError("<INIPAYMOBILE>", "INTENT:// 인입될시 예외 처리  오류 : " + e1);
                        }
                    }
                }
            }
            // Stays true after a successful external launch and after the store-search branches;
            // it turns false for ISP and card installs, where a blank page is already loaded.
            return isOverride;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogHelper.writeLogDebug("PaymentActivity_Inicis", "onPageStarted:" + view.getUrl());
            // Every page start shows the spinner, and onPageFinished hides it.
            showDialog(0);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * Replaces the failed page with a UTF-8 page showing the error code and description.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            //通信エラー発生時に、エラー内容をフィードバック
            view.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>요청실패 : (" + errorCode + ")" + description + "</body></html>", "text/html", "utf-8");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // urlView is hidden outside debug builds, yet its text is still updated here.
            urlView.setText(url);
            LogHelper.writeLogDebug("PaymentActivity_Inicis", "onPageFinished:" + url);

            // Only result pages are read back: the script wraps the body's innerHTML in html tags
            // and passes it to showHTML through the "HtmlViewer" bridge.
            if (isResultUrl(url)) {
                webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>');");
            }
            // dismissDialog throws when id 0 was never shown through showDialog, so the exception
            // is ignored here.
            try {
                dismissDialog(0);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Exact match on whole strings, so a result URL with an extra query string or a trailing
     * character does not count; a null URL never matches.
     */
    private static boolean isResultUrl(String url) {
        return url != null && (nextUrl.equals(url) || billingUrl.equals(url) || returnUrl.equals(url) || orderReturnUrl.equals(url));
    }

    /**
     * Bridge object that script in the WebView calls; it turns the body of a result page into the
     * activity's result.
     */
    private class InicisScriptInterface {
        private Context ctx;

        InicisScriptInterface(Context ctx) {
            this.ctx = ctx;
        }


        /**
         * Called from script on a thread other than the UI thread, which is why its work is posted
         * to the main looper.
         */
        @android.webkit.JavascriptInterface
        public void showHTML(final String html) {

            LogHelper.writeLogDebug("PaymentActivity_Inicis", "showHTML:" + html);

            // A body containing an element with id "bankpay" is ignored, so no result is set for
            // that page.
            if (!html.contains("id=\"bankpay\"")) {
                Handler mHandler = new Handler(ctx.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.writeLogDebug("PaymentActivity_Inicis", "getMainLooper()");

                        // Checked again on the UI thread, because the WebView may have left the
                        // result page by the time this runs.
                        if (!isResultUrl(webView.getUrl())) {
                            return;
                        }

                        webView.setVisibility(View.GONE);
                        // Removes the wrapper tags added by the injected script. An empty
                        // remainder counts as success; otherwise the remainder is the error text,
                        // so "<html>Declined<br>Retry</html>" becomes "Declined\r\nRetry".
                        String result = html.replace("<html>", "").replace("</html>", "");
                        // Success depends only on whether StringUtils.IsNullOrWhiteSpace reports
                        // the stripped body as blank.
                        if (StringUtils.IsNullOrWhiteSpace(result)) {
                            ((Activity) ctx).setResult(Activity.RESULT_OK);
                            ((Activity) ctx).finish();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra(INICIS_ERROR, (result).replace("<br>", "\r\n"));
                            ((Activity) ctx).setResult(Activity.RESULT_CANCELED, intent);
                            ((Activity) ctx).finish();
                        }
                    }
                });
            }
        }
    }
}
