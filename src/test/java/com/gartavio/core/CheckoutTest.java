/*
 * Robolectric tests drive the shop app's cart, checkout, payment, saved-card, address and order
 * screens against a replacement shop server, and also call ApiClient directly to check the
 * server's own rules. setUp starts the server and clears the static state the app shares between
 * tests; tearDown stops the server. A screen is left by clicking a view, its next Intent is taken
 * from Screens.settle, the next activity is built from that Intent, and its result is handed back
 * by hand with receiveResult. The Steps helpers seed accounts, addresses, cards and orders through
 * the app's own ApiClient, using a blocking call wrapper that turns a shop failure into an
 * AssertionError carrying the server's message. Server-side effects are read back from
 * replacements.shop.store().
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.PaymentDialog;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.Confirm;
import com.gartavio.core.models.Order;
import com.gartavio.core.models.addressModel.Address;
import com.gartavio.core.models.addressModel.Info;
import com.gartavio.core.models.braintreeModel.Token;
import com.gartavio.core.models.cartModel.CartChange;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.cartModel.CartUpdate;
import com.gartavio.core.models.orderModel.OrderCancel;
import com.gartavio.core.models.returnModel.AddReturn;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.payments.PaymentActivity_Inicis;
import com.gartavio.core.payments.PaymentActivity_Web;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.CategoryStore;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacement.ShopStore;
import retrofit.client.Response;

import static com.gartavio.lovely.Screens.latestDialogMessage;
import static com.gartavio.lovely.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cart with its shipping quote and checkout routing, checkout and payment, saved
 * cards, addresses and orders, on the shop replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckoutTest {
    /**
     * Message the shop gives for a gateway payment that never completed; it is compared both with
     * dialog text and with the failure message of direct API calls.
     */
    private static final String UNPAID = "Warning: Payment was not completed. Nothing has been charged.";
    /**
     * The Robolectric application, passed to the replacement server, to the sign-in calls and to
     * ConfigHelper's stored login.
     */
    private Context context;
    /**
     * The running replacement server; each test gets a new one from setUp, and tearDown stops it.
     */
    private Replacements replacements;

    @Before
    public void setUp() throws Exception {
        // Replacements.start needs the application context, so the context is taken first.
        context = RuntimeEnvironment.getApplication();
        replacements = Replacements.start(context);
        // The token is cleared so no session carries over from an earlier test into the calls this
        // test makes.
        ConfigHelper.setToken(null);
        CategoryStore.reset();
        ApiClient.clear();
        // The cart repository keeps its singleton in a static field named instance, which outlives
        // a single test; it is nulled by reflection so an earlier test's cart is not carried into
        // this one.
        ReflectionHelpers.setStaticField(CartRepository.class, "instance", null);
        // Saved cards live in a static list in PaymentStore, so they are emptied here or they
        // would pile up across tests.
        PaymentStore.getCards().clear();
    }

    @After
    public void tearDown() {
        // Only the cash-on-delivery test sets this property, but system properties outlive a test,
        // so it is cleared after every test whatever the result.
        System.clearProperty("lovely.debug");
        replacements.stop();
    }

    /**
     * With no address on the account, the cart still lists and totals its lines but shows a
     * warning in place of a shipping cost, and checkout leads to the address form rather than to
     * payment.
     */
    @Test
    public void cartShowsLinesAndTotalAndCheckoutWithoutAnAddressOpensTheAddressForm() throws Exception {
        MainType1Activity shop = startShopWithTwoLines();
        ListView lines = shop.findViewById(R.id.lvCartItem);
        assertEquals(2, lines.getAdapter().getCount());
        // Two dresses at 29,000 each plus one 28,000 cream: 58,000 + 28,000 = 86,000, with the won
        // sign written as an escape.
        assertEquals("\u20a986,000", text(shop, R.id.tvTotalAmt));
        assertEquals("Warning: Shipping address required!", text(shop, R.id.tvDropAmt));

        shop.findViewById(R.id.btnCheckout).performClick();
        Intent next = Screens.settle(shop);
        assertEquals(AddressDetailActivity.class.getName(), next.getComponent().getClassName());
        // The form is opened in the mode that creates the account's default address.
        assertEquals("default", next.getStringExtra("address_edit_type"));
    }

    @Test
    public void addressFromTheCartIsCheckedSavedAndQuotedThenCheckoutOpensPayment() throws Exception {
        MainType1Activity shop = startShopWithTwoLines();
        shop.findViewById(R.id.btnCheckout).performClick();
        Intent editIntent = Screens.settle(shop);

        AddressDetailActivity edit = Robolectric.buildActivity(AddressDetailActivity.class, editIntent).setup().get();
        Screens.settle(edit);
        // The first field, the first name, is left empty, which breaks the 1 to 32 character rule
        // the next assertion expects.
        Screens.fillAddress(edit, "", "1 Main Street", "Los Angeles", "90001");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Screens.settle(edit);
        assertEquals("First Name must be between 1 and 32 characters!", latestDialogMessage());

        Screens.fillAddress(edit, "Dana", "1 Main Street", "Los Angeles", "90001");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Screens.settle(edit);
        // A saved form finishes with RESULT_OK; the cart screen relies on that code to refresh.
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Login stored = ConfigHelper.getLogin(context);
        assertEquals("Dana", stored.address_name);
        // The login kept on the device must point at the same address id the server stored as the
        // customer's default.
        assertEquals(replacements.shop.store().findByEmail(Replacements.EMAIL).profile.get("address_id").getAsString(), stored.address_id);

        // Back on the shop, the account signs in again and the cart is quoted for the US address:
        // 15,000 won from each of the two Korean vendors.
        shadowOf(shop).receiveResult(editIntent, Activity.RESULT_OK, null);
        // settle lets the cart run the sign-in and quote that the returned result sets off before
        // the shipping text is read.
        Screens.settle(shop);
        assertEquals("₩30,000", text(shop, R.id.tvDropAmt));
        shop.findViewById(R.id.btnCheckout).performClick();
        Intent payment = Screens.settle(shop);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The payment screen is built from the checkout Intent to confirm it shows the address
        // just saved.
        assertEquals("1 Main Street", text(Robolectric.buildActivity(PaymentActivity.class, payment).setup().get(), R.id.tvAddressText).trim());
    }

    @Test
    public void koreanAddressTakesItsPostcodeFromTheSearchPageAndIsChosenForPaymentThenAnotherIsDeleted() throws Exception {
        seedAddress();
        MainType1Activity shop = startShopWithTwoLines();
        PaymentActivity payment = openPayment(shop);
        assertEquals("Mina", text(payment, R.id.tvAddressName));
        payment.findViewById(R.id.ibAddressEdit).performClick();
        Intent infoIntent = Screens.settle(payment);
        AddressInfoActivity info = Robolectric.buildActivity(AddressInfoActivity.class, infoIntent).setup().get();
        Screens.settle(info);
        ListView list = info.findViewById(R.id.lvAddress);
        assertEquals(2, list.getAdapter().getCount());

        // The device locale is saved before the address flow runs under Locale.KOREA and is put
        // back in the finally block, so a failure here cannot leave later tests in the Korean
        // locale.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.KOREA);
        try {
            // The address list holds one row per address plus a final row carrying the new-address
            // button; with one seeded address, that row is at index 1.
            row(list, 1).findViewById(R.id.btnNewAddress).performClick();
            Intent editIntent = Screens.settle(info);
            AddressDetailActivity edit = Robolectric.buildActivity(AddressDetailActivity.class, editIntent).setup().get();
            ((TextView) edit.findViewById(R.id.etAddressPostcode)).setText("0616");
            // The partial postcode typed before this is later replaced, which shows the search
            // result overwrites whatever the user typed.
            edit.findViewById(R.id.btnAddressPostcode).performClick();
            Intent searchIntent = Screens.settle(edit);
            PostCodeActivity search = Robolectric.buildActivity(PostCodeActivity.class, searchIntent).setup().get();
            WebView page = search.findViewById(R.id.contentView);
            Matcher pick = Pattern.compile("href=\"(postcode://[^\"]+)\"").matcher(fetch(shadowOf(page).getLastLoadedUrl()));
            assertTrue(pick.find());
            // The href is HTML-escaped, so &amp; is turned back into & before the link goes to the
            // WebViewClient as a tapped link; the client then sets the search screen's result.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pick.group(1).replace("&amp;", "&"));
            // Activities built on their own by Robolectric do not pass results to one another, so
            // the search result is handed to the form by hand.
            shadowOf(edit).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            // The postcode field now holds the five-digit code from the picked link, not the four
            // digits typed before the search.
            assertEquals("06164", text(edit, R.id.etAddressPostcode));
            assertEquals("513 Yeongdong-daero, Gangnam-gu", text(edit, R.id.etAddress1));
            ((TextView) edit.findViewById(R.id.etAddressFirstName)).setText("Joon");
            ((TextView) edit.findViewById(R.id.etAddress2)).setText("12F");
            // Only a first name and a second address line are added by hand; the postcode and
            // first line came from the search.
            shadowOf(edit).clickMenuItem(R.id.action_save);
            Screens.settle(edit);
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
            shadowOf(info).receiveResult(editIntent, Activity.RESULT_OK, null);
            Screens.settle(info);
        } finally {
            Locale.setDefault(device);
        }
        // Two addresses plus the new-address row make three rows.
        assertEquals(3, list.getAdapter().getCount());

        // The new address was not marked as default, so the first one stays the marked default;
        // choosing it hands it to the payment screen.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ivSelect).getVisibility());
        // Row 1 is the new address; its select mark is INVISIBLE rather than GONE, so it still
        // takes up its space in the row.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.ivSelect).getVisibility());
        row(list, 0).findViewById(R.id.llAddressInfo).performClick();
        Screens.settle(info);
        // The address list's result, the chosen address, is forwarded to the payment screen by
        // hand.
        shadowOf(payment).receiveResult(infoIntent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals("Mina", text(payment, R.id.tvAddressName));
        assertEquals("Teheran-ro 152", text(payment, R.id.tvAddressText).trim());
        ShopStore.Customer customer = replacements.shop.store().findByEmail(Replacements.EMAIL);
        // The customer's default on the server is still address 1, the seeded one, so choosing it
        // for payment did not move the default.
        assertEquals("1", customer.profile.get("address_id").getAsString());

        // The other address, deleted from its detail screen.
        payment.findViewById(R.id.ibAddressEdit).performClick();
        // The address list is opened again from payment, so the list view is looked up afresh from
        // the new activity.
        infoIntent = Screens.settle(payment);
        info = Robolectric.buildActivity(AddressInfoActivity.class, infoIntent).setup().get();
        Screens.settle(info);
        list = info.findViewById(R.id.lvAddress);
        // Row 1 is the added address, opened through its own edit button rather than by choosing
        // the row.
        row(list, 1).findViewById(R.id.ibAddressEdit).performClick();
        Intent editIntent = Screens.settle(info);
        AddressDetailActivity edit = Robolectric.buildActivity(AddressDetailActivity.class, editIntent).setup().get();
        assertEquals("Joon", text(edit, R.id.etAddressFirstName));
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        // Deleting asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(edit);
        assertTrue(edit.isFinishing());
        // The server now keeps only the seeded address.
        assertEquals(1, customer.addresses.size());
    }

    @Test
    public void cashOnDeliveryPlacesTheOrderAndEmptiesTheCart() throws Exception {
        // A debug build: cash on delivery is offered only there (PaymentDialog).
        System.setProperty("lovely.debug", "true");
        seedAddress();
        MainType1Activity shop = startShopWithTwoLines();
        // Korean address: the first vendor's 58,000 won ship free, the second's 28,000 cost 3,000.
        assertEquals("\u20a93,000", text(shop, R.id.tvDropAmt));
        PaymentActivity payment = openPayment(shop);
        assertEquals("\u20a986,000", text(payment, R.id.tvSubTotalAmt));
        // The payment total adds shipping to the subtotal: 86,000 + 3,000 = 89,000.
        assertEquals("\u20a989,000", text(payment, R.id.tvTotalAmt));

        // Radio 0 clicks no method, so the sheet refuses to pay.
        payWith(payment, 0);
        assertEquals("Warning: Payment method required!", latestDialogMessage());
        payWith(payment, R.id.rdTestCash);
        // A cash-on-delivery order needs no gateway; the payment screen finishes with RESULT_OK at
        // once.
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        Screens.settle(shop);
        // The cart is checked through the repository after the shop has handled the payment
        // result.
        assertEquals(0, CartRepository.getInstance().getCartProductSize());
        JsonObject order = lastOrder();
        // The placed order is read from the server store, with its status id and the same 89,000
        // total the payment screen showed.
        assertEquals("101", order.get("order_status_id").getAsString());
        assertEquals("\u20a989,000", order.get("total").getAsString());
    }

    @Test
    public void cardWebAndInicisPaymentsReachTheirGatewaysAndStayUnpaid() throws Exception {
        seedAddress();
        // The seeded card's last four digits, 1111, are what the payment screen shows as the card
        // name.
        seedCard("4111111111111111");
        MainType1Activity shop = startShopWithTwoLines();
        PaymentActivity payment = openPayment(shop);

        // Card: the saved default card is charged, and the gateway declines.
        assertEquals("1111", text(payment, R.id.tvCardName));
        // This button pays with the saved default card directly, without opening the method sheet.
        payment.findViewById(R.id.btnGoPayment).performClick();
        Screens.settle(payment);
        assertEquals(UNPAID, latestDialogMessage());

        // PayPal: the gateway page takes no payment; back on the shop's page the app asks to clear it.
        Intent webIntent = payWith(payment, R.id.rdPP_STANDARD);
        PaymentActivity_Web web = Robolectric.buildActivity(PaymentActivity_Web.class, webIntent).setup().get();
        // The web screen loads its gateway form as inline data, so the form's action URL is read
        // out of that HTML.
        String form = shadowOf((WebView) web.findViewById(R.id.contentView)).getLastLoadData().data;
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
        assertTrue(action.find());
        // The action URL is fetched directly to show the gateway page answers with the unpaid
        // message.
        assertTrue(fetch(action.group(1)).contains("Payment was not completed"));
        ((WebView) web.findViewById(R.id.contentView)).loadUrl(action.group(1));
        web.onBackPressed();
        // Pressing back on the shop's page asks whether to clear the payment; the positive button
        // confirms, and the web screen then finishes with the code passed back below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(web);
        // Only the result code is passed on, with no data Intent.
        shadowOf(payment).receiveResult(webIntent, shadowOf(web).getResultCode(), null);
        Screens.settle(payment);
        assertEquals(UNPAID, latestDialogMessage());

        // Inicis: the gateway's next page answers with the reason instead of an empty body.
        Intent inicisIntent = payWith(payment, R.id.rdCredit);
        // The pay-at-once credit option sends a month count of 1 to Inicis.
        assertEquals("1", inicisIntent.getStringExtra("BAUMONTH"));
        PaymentActivity_Inicis inicis = Robolectric.buildActivity(PaymentActivity_Inicis.class, inicisIntent).setup().get();
        WebView inicisView = inicis.findViewById(R.id.contentView);
        // The gateway's next page on the shop server, whose body the Inicis screen reads through
        // its JavaScript bridge.
        String next = ConfigHelper.getShopAddress() + "/index.php?route=inibill/p_next";
        inicisView.loadUrl(next);
        // The screen registers a JavaScript interface named HtmlViewer; its showHTML method is
        // called by reflection with the page body, its body tags stripped, in the way the page
        // script would pass it.
        Object bridge = shadowOf(inicisView).getJavascriptInterface("HtmlViewer");
        java.lang.reflect.Method showHtml = bridge.getClass().getDeclaredMethod("showHTML", String.class);
        // setAccessible lets the test call showHTML even if the bridge class or the method is not
        // public.
        showHtml.setAccessible(true);
        showHtml.invoke(bridge, fetch(next).replace("<body>", "").replace("</body>", ""));
        Screens.settle(inicis);
        // A body that explains the failure makes the Inicis screen finish with RESULT_CANCELED and
        // put the reason in its result Intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(inicis).getResultCode());
        shadowOf(payment).receiveResult(inicisIntent, Activity.RESULT_CANCELED, shadowOf(inicis).getResultIntent());
        // The payment screen shows the reason from the cancel Intent, which has no Warning:
        // prefix.
        assertEquals("Payment was not completed. Nothing has been charged.", latestDialogMessage());

        // Instalments: the month wheel's default of three months goes to the Inicis billing page.
        payment.findViewById(R.id.btnLong).performClick();
        // btnLong opens the instalment sheet; its Apply button is clicked without turning the
        // month wheel.
        Screens.settle(payment);
        ((PaymentDialog) payment.getFragmentManager().findFragmentByTag("")).getView().findViewById(R.id.btnApply).performClick();
        Intent billing = Screens.settle(payment);
        // With the wheel untouched, its default of 3 months is sent along with the billing payment
        // type.
        assertEquals("3", billing.getStringExtra("BAUMONTH"));
        assertEquals("inspaybilling", billing.getStringExtra("PAYMENTTYPE"));

        assertEquals(2, CartRepository.getInstance().getCartProductSize());
        // Every order the gateway attempts created on the server is still at status 0, so none of
        // them counts as paid.
        for (JsonObject order : replacements.shop.store().orders) assertEquals("0", order.get("order_status_id").getAsString());
    }

    @Test
    public void savedCardsAreAddedChosenAsDefaultAndDeleted() throws Exception {
        seedAddress();
        MainType1Activity shop = startShopWithTwoLines();
        PaymentActivity payment = openPayment(shop);
        payment.findViewById(R.id.ibCard).performClick();
        Intent cardsIntent = Screens.settle(payment);
        BraintreeCardInfoActivity cards = Robolectric.buildActivity(BraintreeCardInfoActivity.class, cardsIntent).setup().get();
        Screens.settle(cards);
        ListView list = cards.findViewById(R.id.lvCard);
        // With no saved cards, the list holds only the new-card row.
        assertEquals(1, list.getAdapter().getCount());

        // A two-digit number is refused with the card-number error string from the app's
        // resources.
        assertEquals(context.getString(R.string.braintree_card_number_error), addCard(cards, "41"));
        // Spaces inside the number are accepted; the second card ends in 4444.
        addCard(cards, "4111 1111 1111 1111");
        addCard(cards, "5555 5555 5555 4444");
        assertEquals(3, list.getAdapter().getCount());
        // The first card saved is the default, so only its select mark shows; the others are GONE.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ivSelect).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ivSelect).getVisibility());

        // Choosing a card's row picks it, sets it as default on the server, and finishes the list
        // with the card in its result.
        row(list, 1).findViewById(R.id.llAddressInfo).performClick();
        Screens.settle(cards);
        assertTrue(cards.isFinishing());
        shadowOf(payment).receiveResult(cardsIntent, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        assertEquals("4444", text(payment, R.id.tvCardName));
        // This is the customer's card list in the server store, so the size and contents checks
        // below see later deletions too.
        List<JsonObject> saved = replacements.shop.store().findByEmail(Replacements.EMAIL).cards;
        assertTrue(saved.get(1).get("default").getAsBoolean());

        payment.findViewById(R.id.ibCard).performClick();
        cardsIntent = Screens.settle(payment);
        cards = Robolectric.buildActivity(BraintreeCardInfoActivity.class, cardsIntent).setup().get();
        Screens.settle(cards);
        list = cards.findViewById(R.id.lvCard);
        // On a card row this button deletes the card after a confirmation dialog; row 0 is the
        // 1111 card.
        row(list, 0).findViewById(R.id.ibAddressEdit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(cards);
        // One card left plus the new-card row.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, saved.size());
        assertEquals("4444", saved.get(0).get("last").getAsString());
    }

    @Test
    public void aPendingOrderIsCanceledFromItsDetailAndShowsInTheCancelList() throws Exception {
        seedAddress();
        placeOrder("6");
        placeOrder("9");
        MainType1Activity shop = startShop();
        AccountOrderActivity orders = openOrders(shop);
        ListView list = orders.findViewById(R.id.lvOrder);
        assertEquals(2, list.getAdapter().getCount());
        AccountOrderDetailActivity detail = openOrder(orders, 1);
        ListView products = detail.findViewById(R.id.lvProd);
        assertEquals("Hydrating Face Cream", ((TextView) row(products, 0).findViewById(R.id.tvName)).getText().toString());
        // A pending order's products offer no return button; returns are only for shipped orders.
        assertEquals(View.GONE, row(products, 0).findViewById(R.id.btnReturn).getVisibility());

        detail.findViewById(R.id.btnCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(detail);
        assertEquals(context.getString(R.string.confirm_saved), latestDialogMessage());
        // After the cancel is saved, the cancel button hides so the order cannot be canceled
        // twice.
        assertEquals(View.GONE, detail.findViewById(R.id.btnCancel).getVisibility());
        // Product 6's stock on the server is checked after the cancel.
        assertEquals("50", replacements.shop.store().product("6").get("quantity").getAsString());

        // The detail screen is finished by hand and its result sent to the order list, which then
        // reloads without the canceled order.
        detail.finish();
        shadowOf(orders).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        Screens.settle(orders);
        assertEquals(1, list.getAdapter().getCount());

        // On the shop, btnCancel opens the canceled and returned lists, which are read after the
        // screen settles.
        shop.findViewById(R.id.btnCancel).performClick();
        Screens.settle(shop);
        ListView canceled = shop.findViewById(R.id.lvCancel);
        assertEquals(1, canceled.getAdapter().getCount());
    }

    @Test
    public void aShippedOrderTakesAProductReturnAndAReceiptConfirmation() throws Exception {
        seedAddress();
        placeOrder("6");
        // The vendor ships it.
        lastOrder().addProperty("order_status_id", "141");
        MainType1Activity shop = startShop();
        // Only one order exists, so it is at list position 0.
        AccountOrderDetailActivity detail = openOrder(openOrders(shop), 0);
        ListView products = detail.findViewById(R.id.lvProd);
        row(products, 0).findViewById(R.id.btnReturn).performClick();
        Intent returnIntent = Screens.settle(detail);
        ProductReturnActivity form = Robolectric.buildActivity(ProductReturnActivity.class, returnIntent).setup().get();
        Screens.settle(form);
        // Sending with an empty comment brings up the prompt for a reason instead of the
        // confirmation.
        form.findViewById(R.id.btnSend).performClick();
        assertEquals(context.getString(R.string.product_return_reason_enter), latestDialogMessage());
        ((TextView) form.findViewById(R.id.etComment)).setText("The jar arrived cracked.");
        form.findViewById(R.id.btnSend).performClick();
        // The first positive button confirms the send; the one after the saved message closes it,
        // after which the form's result goes back to the detail.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(form);
        assertEquals(context.getString(R.string.confirm_saved), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(form);
        shadowOf(detail).receiveResult(returnIntent, shadowOf(form).getResultCode(), null);
        Screens.settle(detail);
        // Once the detail reloads, the product row shows the return's status.
        assertEquals("Awaiting Products", ((TextView) row(products, 0).findViewById(R.id.tvReturn)).getText().toString());
        // The same product again: the server's refusal is shown, not the saved message.
        ProductReturnActivity again = Robolectric.buildActivity(ProductReturnActivity.class, returnIntent).setup().get();
        Screens.settle(again);
        ((TextView) again.findViewById(R.id.etComment)).setText("Still cracked.");
        // The second form is built from the same Intent, so it targets the same order and product.
        again.findViewById(R.id.btnSend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(again);
        assertTrue(latestDialogMessage().contains("already been returned"));

        detail.findViewById(R.id.btnConfirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(detail);
        // Confirming receipt moves the order from status 141 to status 5 on the server.
        assertEquals("5", lastOrder().get("order_status_id").getAsString());

        shop.findViewById(R.id.btnCancel).performClick();
        Screens.settle(shop);
        ListView returns = shop.findViewById(R.id.lvReturn);
        // The shop's return list now holds the one return.
        assertEquals(1, returns.getAdapter().getCount());
    }

    @Test
    public void checkoutSignedOutOpensTheIntroAndADeletedLineLeavesTheCart() throws Exception {
        MainType1Activity shop = startShopWithTwoLines();
        ListView lines = shop.findViewById(R.id.lvCartItem);
        View first = row(lines, 0);
        assertEquals("Floral Summer Dress", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        // Size value 1011 is the S option, shown in the line's option text.
        assertTrue(((TextView) first.findViewById(R.id.tvOption)).getText().toString().contains("S"));

        first.findViewById(R.id.flDelete).performClick();
        Screens.settle(shop);
        assertEquals(1, CartRepository.getInstance().getCartProductSize());
        // Only the 28,000 cream is left once the two dresses are gone.
        assertEquals("\u20a928,000", text(shop, R.id.tvTotalAmt));

        // Clearing the stored login is enough to send checkout to the intro screen, even though
        // the cart still has a line.
        ConfigHelper.setLogin(context, null);
        shop.findViewById(R.id.btnCheckout).performClick();
        Intent next = Screens.settle(shop);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void cartRulesOptionsStockQuantitiesAndKeys() {
        // Cart rules checked straight through ApiClient: a size option and a quantity of at least
        // 1 are required, lines with the same product and option merge, quantity 0 removes a line,
        // stock is flagged per line, and a deleted key is refused.
        replacements.signIn(context);
        assertEquals("Size required!", failure(cartAdd("1", 1, null)));
        assertEquals("Warning: Quantity must be at least 1!", failure(cartAdd("6", 0, null)));
        // Adding the same product and size twice merges into one line of 1 + 2 = 3; size 1012
        // makes a second line.
        addToCart("1", 1, "1011");
        addToCart("1", 2, "1011");
        addToCart("1", 1, "1012");
        CartSelect cart = call(new Call<CartSelect>() { public void send(ApiCallback<CartSelect> cb) { ApiClient.instance().getCart(cb); } });
        assertEquals(2, cart.products.size());
        assertEquals(3, cart.products.get(0).quantity);
        // Size M has none left.
        assertEquals(false, cart.products.get(1).stock);
        // The cart carries a warning while any line is out of stock.
        assertNotNull(cart.error_warning);

        final CartUpdate update = new CartUpdate();
        update.add(cart.products.get(0).key, "5");
        // Quantity "0" removes that line, which leaves one line.
        update.add(cart.products.get(1).key, "0");
        call(new Call<String>() { public void send(ApiCallback<String> cb) { ApiClient.instance().updateCart(update, cb); } });
        cart = call(new Call<CartSelect>() { public void send(ApiCallback<CartSelect> cb) { ApiClient.instance().getCart(cb); } });
        assertEquals(1, cart.products.size());
        assertEquals(5, cart.products.get(0).quantity);
        // Five dresses at 29,000 give 145,000, the value in the second totals entry.
        assertEquals(145000, cart.totals.get(1).value, 0);
        // Size S has five left: five are in stock, six are not.
        assertEquals(true, cart.products.get(0).stock);
        // The update object is reused, so its earlier quantities are cleared before the new one is
        // added.
        update.quantity.clear();
        update.add(cart.products.get(0).key, "6");
        // Six is one more than the five in stock for size S, so the line is flagged as out of
        // stock.
        call(new Call<String>() { public void send(ApiCallback<String> cb) { ApiClient.instance().updateCart(update, cb); } });
        cart = call(new Call<CartSelect>() { public void send(ApiCallback<CartSelect> cb) { ApiClient.instance().getCart(cb); } });
        assertEquals(false, cart.products.get(0).stock);

        final CartChange gone = new CartChange();
        // The key of the size-1012 line removed above, so the delete is refused.
        gone.product_id = "1:{101=1012}";
        assertEquals("Warning: This product is no longer in your cart!",
                failure(new Call<String>() { public void send(ApiCallback<String> cb) { ApiClient.instance().deleteCart(gone, cb); } }));
    }

    @Test
    public void confirmAndOrderRulesRefuseWhatTheirStateDoesNotAllow() {
        replacements.signIn(context);
        final Confirm confirm = new Confirm();
        confirm.address_id = "1";
        confirm.shipping_method = "mvd_usr_pv.mvd_usr_pv";
        confirm.payment_method = "cod";
        confirm.telephone = "01012345678";
        Call<Order> send = new Call<Order>() { public void send(ApiCallback<Order> cb) { ApiClient.instance().getConfirm(confirm, cb); } };
        // The cart is empty, so the empty-cart message comes back even though the other fields are
        // valid.
        assertEquals("Warning: Your shopping cart is empty!", failure(send));
        seedAddress();
        addToCart("6", 1, null);
        confirm.telephone = "";
        assertEquals("Telephone must be between 3 and 32 characters!", failure(send));
        confirm.telephone = "01012345678";
        // Confirming with the Inicis method returns an order, but placing it or clearing its
        // payment is refused because nothing was paid.
        confirm.payment_method = "inspay";
        final Order unpaid = call(send);
        assertEquals(UNPAID, failure(new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().setConfirm(unpaid, cb); } }));
        assertEquals(UNPAID, failure(new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().setPayClear(unpaid.order_id, cb); } }));

        placeOrder("9");
        final String id = lastOrder().get("order_id").getAsString();
        // An empty comment is sent with the receipt confirmation.
        Call<Void> receipt = new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().setAccountOrderComplete(id, "", cb); } };
        final AddReturn ret = new AddReturn();
        ret.order_id = id;
        ret.product_id = "9";
        ret.return_reason_id = "1";
        Call<Void> returnIt = new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().setReturnProduct(ret, cb); } };
        // Order 9 is still pending, so both the receipt and the return are refused.
        assertEquals("Warning: Only a shipped order can be completed!", failure(receipt));
        assertEquals("Warning: Only products of a shipped order can be returned!", failure(returnIt));

        // Status 141 marks the order shipped, which now rules out cancel and permits one return.
        lastOrder().addProperty("order_status_id", "141");
        final OrderCancel cancel = new OrderCancel();
        cancel.order_id = id;
        assertEquals("Warning: This order can no longer be canceled!",
                failure(new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().setOrderCancel(cancel, cb); } }));
        call(returnIt);
        // Repeating the same return for the same order and product is refused.
        assertEquals("Warning: This product has already been returned!", failure(returnIt));
    }

    @Test
    public void addressRulesKeepTheDefaultAndAskForWhatTheCountryNeeds() {
        seedAddress();
        final Address noPostcode = new Address(true);
        noPostcode.firstname = "Joon";
        noPostcode.address_1 = "35 Centum 1-ro";
        noPostcode.city = "Busan";
        noPostcode.country_id = "113";
        noPostcode.zone_id = "1786";
        Call<Void> add = new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().addAddress(noPostcode, cb); } };
        // The address has no postcode, and the shop asks for one for country 113.
        assertEquals("Postcode must be between 2 and 10 characters!", failure(add));
        noPostcode.postcode = "48058";
        noPostcode.zone_id = "3624";
        // With the postcode in, zone 3624 is refused for this country, so the region message comes
        // back.
        assertEquals("Please select a region / state!", failure(add));
        noPostcode.zone_id = "1786";
        call(add);

        // Address 1 is the seeded one and the account's default.
        Call<Void> deleteDefault = new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().removeAddress("1", cb); } };
        assertEquals("Warning: You can not delete your default address!", failure(deleteDefault));
        assertEquals("Warning: Address not found!",
                failure(new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().removeAddress("99", cb); } }));
    }

    //region Steps

    private MainType1Activity startShop() throws Exception {
        // The seeding helpers call ApiClient before the shop starts, so its token and client are
        // cleared first and the shop is not handed what seeding left behind.
        ConfigHelper.setToken(null);
        ApiClient.clear();
        return Screens.startShop(context).get();
    }

    private MainType1Activity startShopWithTwoLines() throws Exception {
        MainType1Activity shop = startShop();
        // Two size-S dresses of product 1 and one of product 6, which needs no size option.
        addToCart("1", 2, "1011");
        addToCart("6", 1, null);
        // The lines were added through ApiClient, not through the cart screen, so the repository
        // is refreshed and the screen settled to show them.
        CartRepository.getInstance().refresh();
        Screens.settle(shop);
        return shop;
    }

    private PaymentActivity openPayment(MainType1Activity shop) throws Exception {
        shop.findViewById(R.id.btnCheckout).performClick();
        Intent intent = Screens.settle(shop);
        // Fails early if checkout went anywhere but payment, such as the address form or the
        // intro.
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        Screens.settle(payment);
        return payment;
    }

    private AccountOrderActivity openOrders(MainType1Activity shop) throws Exception {
        shop.findViewById(R.id.btnOrderHistory).performClick();
        Intent intent = Screens.settle(shop);
        AccountOrderActivity orders = Robolectric.buildActivity(AccountOrderActivity.class, intent).setup().get();
        Screens.settle(orders);
        return orders;
    }

    private AccountOrderDetailActivity openOrder(AccountOrderActivity orders, int position) throws Exception {
        ListView list = orders.findViewById(R.id.lvOrder);
        // The row's position is also passed as its item id.
        list.performItemClick(row(list, position), position, position);
        Intent intent = Screens.settle(orders);
        AccountOrderDetailActivity detail = Robolectric.buildActivity(AccountOrderDetailActivity.class, intent).setup().get();
        Screens.settle(detail);
        return detail;
    }

    /** The card list's new-card row, the number typed and saved; the error shown, if any. */
    private static String addCard(BraintreeCardInfoActivity cards, String number) throws Exception {
        ListView list = cards.findViewById(R.id.lvCard);
        // The last row of the card list is always the new-card row, whatever number of cards come
        // before it.
        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.btnNewAddress).performClick();
        Intent intent = Screens.settle(cards);
        BraintreeCardActivity entry = Robolectric.buildActivity(BraintreeCardActivity.class, intent).setup().get();
        ((TextView) entry.findViewById(R.id.etCardNumber)).setText(number);
        entry.findViewById(R.id.btnSave).performClick();
        Screens.settle(entry);
        // The entry screen stays open when the number is refused, so the dialog message is
        // returned; null means the card was saved and the list refreshed.
        if (!entry.isFinishing()) return latestDialogMessage();
        shadowOf(cards).receiveResult(intent, shadowOf(entry).getResultCode(), null);
        Screens.settle(cards);
        return null;
    }

    /** The pay-at-once sheet: picks the method's radio (none for 0) and pays; the screen it opens, if any. */
    private static Intent payWith(PaymentActivity payment, int radio) throws Exception {
        payment.findViewById(R.id.btnShort).performClick();
        Screens.settle(payment);
        View sheet = ((PaymentDialog) payment.getFragmentManager().findFragmentByTag("")).getView();
        // Clicking no radio leaves the sheet without a chosen method, which the pay button then
        // refuses.
        if (radio != 0) sheet.findViewById(radio).performClick();
        sheet.findViewById(R.id.btnPayment).performClick();
        // The Intent the payment screen starts next, for example a gateway screen, is returned.
        return Screens.settle(payment);
    }

    /** An address saved for the seeded account before the app starts, so its login carries it. */
    private void seedAddress() {
        // Signing in first lets the address call run under the seeded account.
        replacements.signIn(context);
        final Address address = new Address(true);
        address.firstname = "Mina";
        address.address_1 = "Teheran-ro 152";
        address.city = "Seoul";
        address.postcode = "06236";
        address.country_id = "113";
        address.zone_id = "1785";
        // The address is saved before the shop starts, so the login the app later loads already
        // carries it.
        call(new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().addAddress(address, cb); } });
    }

    /** A saved card, for a signed-in seeding (after seedAddress). */
    private void seedCard(String number) {
        // The client token comes from the shop first, then the card is saved with it.
        final String token = call(new Call<Token>() { public void send(ApiCallback<Token> cb) { ApiClient.instance().getBraintreeCard(cb); } }).getClient_token();
        // Only the number's last four digits go into the card JSON, e.g. 4111111111111111 gives
        // "1111".
        final String card = "{\"index\":6,\"last\":\"" + number.substring(number.length() - 4) + "\"}";
        call(new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().addBraintreeCard(token, card, cb); } });
    }

    /** A cash-on-delivery order of one product, placed with the app's calls (after seedAddress). */
    private void placeOrder(String productId) {
        addToCart(productId, 1, null);
        final Confirm confirm = new Confirm();
        // The account's address id is taken from the server, so the order uses the address
        // seedAddress saved.
        confirm.address_id = call(new Call<Info>() { public void send(ApiCallback<Info> cb) { ApiClient.instance().getAddress(cb); } }).address_id;
        confirm.shipping_method = "mvd_usr_pv.mvd_usr_pv";
        confirm.payment_method = "cod";
        confirm.telephone = "01012345678";
        // The first call returns the order to be placed; setConfirm then places it with cash on
        // delivery.
        final Order order = call(new Call<Order>() { public void send(ApiCallback<Order> cb) { ApiClient.instance().getConfirm(confirm, cb); } });
        call(new Call<Void>() { public void send(ApiCallback<Void> cb) { ApiClient.instance().setConfirm(order, cb); } });
    }

    /**
     * One ApiClient request, written so call and failure can send it with their own callback.
     */
    private interface Call<T> {
        void send(ApiCallback<T> callback);
    }

    /** Sends one call through the app's ApiClient; its data, or an AssertionError with the shop's message. */
    @SuppressWarnings("unchecked")
    private static <T> T call(Call<T> call) {
        // A one-slot array lets the anonymous callback hand its answer back to this method.
        final Object[] answer = new Object[1];
        call.send(new ApiCallback<T>() {
            // A null payload is stored as Boolean.TRUE so the slot is not left empty, and it is
            // turned back into null below.
            @Override public void Success(T data, Response response) { answer[0] = data == null ? Boolean.TRUE : data; }
            // A failure is kept as an AssertionError holding the shop's message, and is thrown
            // only after await returns.
            @Override public void Failure(ApiError error) { answer[0] = new AssertionError(error.message); }
        });
        Object a = Replacements.await(answer);
        // Throwing here makes any refused call fail the test with the server's own message.
        if (a instanceof AssertionError) throw (AssertionError) a;
        return a == Boolean.TRUE ? null : (T) a;
    }

    /**
     * The opposite of call: returns the refusal message and fails the test if the request
     * succeeds.
     */
    private static String failure(Call<?> c) {
        try {
            call(c);
        } catch (AssertionError e) {
            return e.getMessage();
        }
        throw new AssertionError("the call succeeded");
    }

    private JsonObject lastOrder() {
        List<JsonObject> orders = replacements.shop.store().orders;
        // The most recently added order in the server store; an empty store makes get throw.
        return orders.get(orders.size() - 1);
    }

    private static String fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // The \A delimiter makes the Scanner's one token the whole response body; an empty
            // body makes next throw.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row each time, so a row fetched after
        // a reload reflects the new data.
        return list.getAdapter().getView(position, null, list);
    }

    /** As the product detail's add button sends it. */
    private static void addToCart(String productId, int quantity, String sizeValueId) {
        // Fails the test with the shop's message if the add is refused.
        call(cartAdd(productId, quantity, sizeValueId));
    }

    private static Call<String> cartAdd(String productId, int quantity, String sizeValueId) {
        final CartChange change = new CartChange();
        change.product_id = productId;
        change.quantity = String.valueOf(quantity);
        // Size is sent as option 101 with the chosen value; null sends no option, which product 1
        // refuses.
        if (sizeValueId != null) change.add("101", sizeValueId);
        return new Call<String>() { public void send(ApiCallback<String> cb) { ApiClient.instance().setCart(change, cb); } };
    }

    //endregion
}
