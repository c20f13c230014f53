/*
 * Maps each app screen or outside action to a fixed integer code and converts names and codes back
 * to constants. The code from getValue serves as an Android request code: FeedbackFragment passes
 * Email's code when it starts the mail chooser, so the returned result can be matched to its
 * screen. ConvertString resolves by constant name and ConvertInt by code, and the two fall back
 * differently, to Main and to None.
 */
package com.gartavio.core.enums;

import com.gartavio.core.helper.StringUtils;

public enum ActivityType {
    /**
     * None carries -1 and is the final fallback of ConvertInt. Any code that matches no constant
     * in its chain returns None, and so does -1 itself, even though None is never tested there.
     */
    None(-1),

    Main(0),
    MyList(1),
    MyAccount(2),
    Invite(3),
    Feedback(4),
    DeliverySlot(5),

    /**
     * Codes are not contiguous: 7 is unused and the values jump to 20, 97 and 300. The declared
     * order also differs from the codes, for example Main has ordinal 1 but value 0. A constant
     * must therefore never be derived from ordinal() or index arithmetic; ConvertInt is the
     * lookup.
     */
    Prod_List(6),
    Prod_New(8),
    Prod_Event(9),
    Prod_Browse(10),
    Manufacturer(11),
    Manufacturer_Prod_List(12),
    Prod_Vendor(13),
    Prod_Categories(14),
    ProductTimeSale(15),

    Prod_Detail(20),
    Prod_Detail_Video(21),

    Vendor_Management_Product(22),
    CancelReturnList(23),
    MyBrand(24),

    /**
     * Search, LeftMenu and RightMenu take 97 to 99. ActivityType.Search is a different constant
     * from ProductType.Search, whose value is 44, so codes from the two enums cannot be mixed.
     */
    Search(97),
    LeftMenu(98),
    RightMenu(99),

    Payment(300),
    Facebook(301),
    SignUp(302),
    Login(303),
    Gallery(304),
    AddressInfo(305),
    AddressDetail(306),
    PostCode(307),
    AccountEdit(308),
    AccountOrder(309),
    AccountOrderDetail(310),
    BauProfileInfo(311),
    BauProfileDetail(312),
    Intro(313),
    ProductReturn(314),
    /**
     * ProductDetailList is declared with 320, between 314 and 315, and Review below also carries
     * 320.
     */
    ProductDetailList(320),
    ProductVideo(315),
    BrandProfile(316),
    TagCloud(317),
    BraintreeCard(318),
    BraintreeCardInfo(319),

    Review(320),

    Profile(321),
    Diamond(322),
    Story(323),

    RecordReady(324),
    RecordMusicCategoryDetail(325),
    VideoTrimmer(326),
    RecordEdit(327),

    HashTag(328),
    VendorSearch(329),
    Income(330),
    Following(331),
    Fans(332),
    Setting(333),
    Level(334),
    BlockList(335),
    Entry(336),
    Music(337),
    Crew(338),
    Record(339),
    RecordPreview(340),
    Live(341),

    PaymentWeb(800),
    PaymentInicis(801),

    /**
     * Email's 998 is the request code FeedbackFragment passes when it launches the mail chooser.
     * Changing it changes the code the hosting activity receives with the result.
     */
    Terms(994),
    Share(995),
    WebView(996),
    Outer_Invite(997),
    Email(998),

    BAUBOX(999)
    ;

    /**
     * The constant's code, set once by the constructor and not reassigned afterwards.
     */
    private int value;
    ActivityType(int value) { this.value = value; }
    public int getValue() { return value; }

    /**
     * Looks a constant up by its exact, case-sensitive declared name. Null, empty or
     * whitespace-only input yields Main. Any other string that is not a declared name makes
     * Enum.valueOf throw IllegalArgumentException, so "Main" returns Main but "main" throws.
     */
    public static ActivityType ConvertString(String requestCode) {
        return (StringUtils.IsNullOrWhiteSpace(requestCode)) ? Main : ActivityType.valueOf(requestCode);
    }

    /**
     * Compares the code against each constant's value down a ternary chain and returns the first
     * match, so where two constants share a code the earlier test decides. For example, 320
     * returns ProductDetailList because it is tested before Review. 998 returns Email, and a code
     * that matches nothing, such as 7 or 500, falls through to None.
     */
    public static ActivityType ConvertInt(int requestCode) {
        return (requestCode == Main.value) ? Main :
                (requestCode == MyList.value) ? MyList :
                (requestCode == MyAccount.value) ? MyAccount :
                (requestCode == Invite.value) ? Invite :
                (requestCode == Feedback.value) ? Feedback :
                (requestCode == DeliverySlot.value) ? DeliverySlot :
                (requestCode == Prod_List.value) ? Prod_List :
                (requestCode == Prod_New.value) ? Prod_New :
                (requestCode == Prod_Event.value) ? Prod_Event :
                (requestCode == Prod_Browse.value) ? Prod_Browse :
                (requestCode == Manufacturer.value) ? Manufacturer :
                (requestCode == Prod_Vendor.value) ? Prod_Vendor :
                (requestCode == Prod_Categories.value) ? Prod_Categories :
                (requestCode == ProductTimeSale.value) ? ProductTimeSale :
                (requestCode == Prod_Detail.value) ? Prod_Detail :
                (requestCode == Prod_Detail_Video.value) ? Prod_Detail_Video :
                (requestCode == Vendor_Management_Product.value) ? Vendor_Management_Product :
                (requestCode == CancelReturnList.value) ? CancelReturnList :
                (requestCode == MyBrand.value) ? MyBrand :
                (requestCode == Search.value) ? Search :
                (requestCode == LeftMenu.value) ? LeftMenu :
                (requestCode == RightMenu.value) ? RightMenu :
                (requestCode == Payment.value) ? Payment :
                (requestCode == Facebook.value) ? Facebook :
                (requestCode == SignUp.value) ? SignUp :
                (requestCode == TagCloud.value) ? TagCloud :
                (requestCode == Login.value) ? Login :
                (requestCode == Gallery.value) ? Gallery :
                (requestCode == AddressInfo.value) ? AddressInfo :
                (requestCode == AddressDetail.value) ? AddressDetail :
                (requestCode == PostCode.value) ? PostCode :
                (requestCode == AccountEdit.value) ? AccountEdit :
                (requestCode == AccountOrder.value) ? AccountOrder :
                (requestCode == AccountOrderDetail.value) ? AccountOrderDetail :
                (requestCode == BauProfileInfo.value) ? BauProfileInfo :
                (requestCode == BauProfileDetail.value) ? BauProfileDetail :
                (requestCode == Intro.value) ? Intro :
                (requestCode == ProductReturn.value) ? ProductReturn :
                (requestCode == ProductDetailList.value) ? ProductDetailList :
                (requestCode == ProductVideo.value) ? ProductVideo :
                (requestCode == BrandProfile.value) ? BrandProfile :
                (requestCode == TagCloud.value) ? TagCloud :
                (requestCode == BraintreeCard.value) ? BraintreeCard :
                (requestCode == BraintreeCardInfo.value) ? BraintreeCardInfo :
                (requestCode == Review.value) ? Review :

                (requestCode == Profile.value) ? Profile :
                (requestCode == Diamond.value) ? Diamond :
                (requestCode == Story.value) ? Story :

                (requestCode == RecordReady.value) ? RecordReady :
                (requestCode == RecordMusicCategoryDetail.value) ? RecordMusicCategoryDetail :
                (requestCode == VideoTrimmer.value) ? VideoTrimmer :
                (requestCode == RecordEdit.value) ? RecordEdit :

                (requestCode == HashTag.value) ? HashTag :
                (requestCode == VendorSearch.value) ? VendorSearch :
                (requestCode == Income.value) ? Income :
                (requestCode == Following.value) ? Following :
                (requestCode == Fans.value) ? Fans :
                (requestCode == Setting.value) ? Setting :
                (requestCode == Level.value) ? Level :
                (requestCode == BlockList.value) ? BlockList :
                (requestCode == Entry.value) ? Entry :
                (requestCode == Music.value) ? Music :
                (requestCode == Crew.value) ? Crew :
                (requestCode == Record.value) ? Record :
                (requestCode == RecordPreview.value) ? RecordPreview :
                (requestCode == Live.value) ? Live :

                (requestCode == PaymentWeb.value) ? PaymentWeb :
                (requestCode == PaymentInicis.value) ? PaymentInicis :


                (requestCode == Terms.value) ? Terms :
                (requestCode == Share.value) ? Share :
                (requestCode == WebView.value) ? WebView :
                (requestCode == Outer_Invite.value) ? Outer_Invite :
                (requestCode == Email.value) ? Email :
                (requestCode == BAUBOX.value) ? BAUBOX :
                None;
    }
}
