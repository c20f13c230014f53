/*
 * Product is a catalog item whose @Expose fields are filled by Gson. Getters decode HTML in the
 * name, unit and tag text and cache the result. Helpers parse the special-price window, format
 * time spans and compute the discount. live_use chooses between the live and recorded video
 * fields, and the chosen URL can be routed through a shared HTTP proxy cache. As a list item it
 * drives a VideoPlayerManager: getVisibilityPercents measures how much of its view shows,
 * setActive starts playback in that view's player, and deactivate stops it. setActive does nothing
 * until setVideoPlayerManager has supplied a manager.
 */
package com.gartavio.core.models;

import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
import android.view.View;

import com.gartavio.core.adapter.holder.VideoProductViewHolder;
import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.helper.FileHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.vendorModel.VendorData;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.ProxyCacheException;
import com.google.gson.annotations.Expose;
import com.volokh.danylo.video_player_manager.manager.VideoPlayerManager;
import com.volokh.danylo.video_player_manager.meta.CurrentItemMetaData;
import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Product  extends AbsListItem {
    private static final String TAG = Product.class.getSimpleName();
    public boolean isBroadcastWait = false;
    public boolean is_read = false;
    public boolean show_benine = false;
    @Expose
    public String image;
    @Expose
    public String liked;
    @Expose
    public String live_use;
    @Expose
    public String review_count;
    @Expose
    public String viewed;
    @Expose
    public String model;
    @Expose
    public String sku;
    @Expose
    public String upc;
    @Expose
    public String location;
    @Expose
    public String ean;
    @Expose
    public String jan;
    @Expose
    public String isbn;
    @Expose
    public String mpn;
    @Expose
    public String minimum;
    @Expose
    public String quantity;
    @Expose
    public String price;

    @Expose
    public String id;
    @Expose
    public boolean is_like;
    @Expose
    public boolean is_music;
    @Expose
    public String color_format;
    @Expose
    public String share_url;


    @Expose
    public String video_type;
    @Expose
    public String video_url;
    @Expose
    public String video_chat;
    @Expose
    public String live_chat;
    @Expose
    public String live_url;
    @Expose
    public String live_hls_url;
    @Expose
    public String date_modified;
    @Expose
    public String date_added;
    @Expose
    public boolean isWishList = false;

    @Expose
    public ArrayList<String> relatedId;

    @Expose
    public Download music;

    @Expose
    public List<HashTag> hashTags;

    public boolean isTotalCount = false;
    public String totalCount = "0";

    @Expose
    public int header_tag = 0;

    @Expose
    public String length;

    @Expose
    public String weight;

    @Expose
    public String height;

    @Expose
    public String width;

    public boolean isLiveCheck = false;

    @Expose
    public String shipping_courier;

    @Expose
    public String shipping_type;

    @Expose
    public String shipping_text;

    @Expose
    public String bean_cnt_unit;

    @Expose
    public int bean_cnt;

    @Expose
    public String points;

    /**
     * Holds the decoded form of name once getName has computed it; while it stays blank the
     * decoding is redone on each call.
     */
    private String _name;
    @Expose
    private String name;

    /**
     * A null or blank name always yields "". Otherwise the HTML-decoded text is computed once and
     * cached in _name, so "A &amp; B" becomes "A & B".
     */
    public String getName() {
        if (StringUtils.IsNullOrWhiteSpace(name))
            return "";
        else {
            if (StringUtils.IsNullOrWhiteSpace(_name)) {
                _name = Html.fromHtml(name).toString();
            }
            return _name;
        }
    }

    @Expose
    private String product_unit;

    private String _product_unit;
    /**
     * Unlike getName there is no check on product_unit itself, so the raw value is decoded
     * directly and cached in _product_unit; a blank decoded result is recomputed on every call.
     */
    public String getUnit() {
        if (StringUtils.IsNullOrWhiteSpace(_product_unit)) {
            _product_unit  = Html.fromHtml(product_unit).toString();
        }
        return _product_unit;
    }

    @Expose
    public String price_formated;

    @Expose
    public String special_formated;

    @Expose
    public String special;

    @Expose
    public String special_start_date;

    @Expose
    public String special_end_date;

    @Expose
    public VendorData vendor;

    @Expose
    private String tag;

    private String _tag;
    /**
     * Same pattern as getName: a null or blank tag gives "", otherwise the HTML-decoded text is
     * cached in _tag, e.g. "a &lt; b" becomes "a < b".
     */
    public String getTag() {
        if (StringUtils.IsNullOrWhiteSpace(tag))
            return "";
        else {
            if (StringUtils.IsNullOrWhiteSpace(_tag)) {
                _tag  = Html.fromHtml(tag).toString();
            }
            return _tag;
        }
    }

    @Expose
    public String manufacturer;

    @Expose
    public String manufacturer_id;

    @Expose
    public ArrayList<Option> options;

    @Expose
    public List<Product> products;

    @Expose
    public ArrayList<Category> category;

    public List<String> categoriesId;

    @Expose
    public List<CustomerTag> customers;
    @Expose
    public List<Download> download;
    @Expose
    public double rating;
    @Expose
    public String nudge_rank;

    @Expose
    public String live_customer;

    @Expose
    public String video_customer;

    @Expose
    public String video_orientation;

    @Expose
    public String description;

    @Expose
    public int video_bean;

    @Expose
    public String length_class_id;
    @Expose
    public String maximum;
    @Expose
    public String tax_class_id;
    @Expose
    public ArrayList<String> images;
    @Expose
    public String reward;
    @Expose
    public String site_link;
    @Expose
    public String seo_h1;
    @Expose
    public String date_available;
    @Expose
    public String meta_title;
    @Expose
    public String meta_description;
    @Expose
    public String meta_keyword;
    @Expose
    public String subtract;
    @Expose
    public String length_class;
    @Expose
    public String weight_class_id;
    @Expose
    public String weight_class;
    @Expose
    public String stock_status;
    @Expose
    public String status;
    @Expose
    public String sort_order;



    /**
     * One configurable option of the product; it is a non-static inner class, and its values are
     * listed in option_value.
     */
    public class Option {

        @Expose
        public String product_option_id;
        @Expose
        public String type;


        @Expose
        public String option_id;
        @Expose
        private String name;

        private String _name;
        /**
         * Decodes the option name on first use and caches it; there is no blank check on the raw
         * name, only on the cache.
         */
        public String getName() {
            if (StringUtils.IsNullOrWhiteSpace(_name)) {
                _name = Html.fromHtml(name).toString();
            }
            return _name;
        }

        @Expose
        public ArrayList<OptionType> option_value;
        @Expose
        public String required;

        /**
         * One selectable value of an option, carrying its own price, price_prefix and stock fields
         * as strings.
         */
        public class OptionType {
            @Expose
            public String product_option_value_id;
            @Expose
            public String option_value_id;
            @Expose
            private String name;
            @Expose
            public String price;


            private String _name;
            /**
             * Same lazy decode-and-cache as Option.getName, applied to the value's name.
             */
            public String getName() {

                if (StringUtils.IsNullOrWhiteSpace(_name)) {
                    _name = Html.fromHtml(name).toString();
                }
                return _name;
            }

            @Expose
            public String price_prefix;

            @Expose
            public String quantity;

            @Expose
            public String price_formated;

            @Expose
            public String subtract;

            @Expose
            public String value;

        }
    }

    /**
     * @return : -> today
     */
    public Date getNow()  {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Date();
    }

    /**
     * @return : -> Start Time
     */
    public Date getSpecialStartTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date startDate = null;
        try {
            // The string is read as "yyyy-MM-dd HH:mm:ss" in UTC; a null start is treated as
            // starting now.
            startDate = special_start_date == null ? new Date() : formatter.parse(special_start_date);
        } catch (ParseException e) {
            // An unparsable start also falls back to the current instant instead of failing.
            startDate = new Date();
        }
        return startDate;
    }

    /**
     * @return : -> End Time
     */
    public Date getSpecialEndTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date endDate = null;
        try {
            // A null end is taken as now, so a span measured from now to this end is about zero.
            endDate = special_end_date == null ? new Date() : formatter.parse(special_end_date);
        } catch (ParseException e) {
            // An unparsable end likewise becomes the current instant.
            endDate = new Date();
        }

        return endDate;
    }


    /**
     * @return difference between startDate and endDate in seconds
     */
    public long dateDifferenceToInt(Date startDate, Date endDate) {
        // Negative when endDate precedes startDate; toSeconds truncates toward zero, so 1500 ms
        // gives 1 and -1500 ms gives -1.
        long different = endDate.getTime() - startDate.getTime();
        long secondsInMilli = TimeUnit.MILLISECONDS.toSeconds(different);
        return secondsInMilli;
    }

    /**
     * @return difference between startDate and endDate as "days hours",
     * or as "HH:mm:ss" when it is less than a day
     */

    public String dateDifference(Date startDate, Date endDate) {
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Units are peeled off largest first, division then remainder: 90061000 ms gives 1 day,
        // leaving 3661000, which gives 1 hour, 1 minute and 1 second.
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        // Only a positive day count takes the days branch, so 90061000 ms gives "01 days 01
        // hours"; 3661000 ms gives "01:01:01", and zero or negative days fall to the clock format.
        if (elapsedDays > 0)
            return String.format("%02d days %02d hours", elapsedDays, elapsedHours);
        else
            return String.format("%02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds);
    }

    /**
     * Percentage off the base price, rounded: price "200" and special "150" give (1 - 0.75) * 100
     * = 25, so "25%".
     */
    public String getDiscountRate() {
        String rate = "";
        try {
            float basePrice = Float.parseFloat(this.price);
            float specialPrice = Float.parseFloat(this.special);

            float discount = (1 - (specialPrice / basePrice)) * 100;
            rate = String.valueOf(Math.round(discount)) + "%";
        } catch (Exception e) {

        }
        // Any exception from parsing, such as a null or non-numeric price or special, leaves the
        // rate as "".
        return rate;
    }


    /**
     * Exactly "1" in live_use selects the live customer; any other value selects the video
     * customer. live_use must be non-null here.
     */
    public String getCustomerId() {
        return live_use.equals("1") ? live_customer : video_customer;
    }

    public String getVideoUrl() {
        // Uses the same live_use switch as getCustomerId, and a blank URL is normalized to "".
        String url = live_use.equals("1") ? live_url : video_url;
        return StringUtils.IsNullOrWhiteSpace(url) ? "" : url;
    }

    public boolean isVideoCache(Context mContext) {
        String url = getVideoUrl();
        if (StringUtils.IsNullOrWhiteSpace(url)) return false;

        // HLS playlists, recognized by "M3U8" anywhere in the URL regardless of case, are reported
        // as cached without asking the proxy.
        if(url.toUpperCase().contains("M3U8")) {
            return true;
        } else {
            HttpProxyCacheServer proxy = ShopApplication.getProxy(mContext);

            // Without a proxy instance the video is reported as not cached.
            return proxy == null ? false : proxy.isCached(getVideoUrl());
        }
    }

    public String getVideoUrlWithCache(Context mContext) {

        String url = getVideoUrl();
        // The skip flag lives in the FileHelper singleton, so once any product sets it, every
        // product returns its direct URL from here on. Blank and HLS URLs also bypass the proxy.
        if(FileHelper.getInstance().getSkipCacheUrl()
                || StringUtils.IsNullOrWhiteSpace(url)
                || url.toUpperCase().contains("M3U8"))
            return url;


        HttpProxyCacheServer proxy = ShopApplication.getProxy(mContext);
        if (proxy == null)
            return url;

        try {
            String temp = proxy.getProxyUrl(getVideoUrl());
            // An unchanged URL from the proxy is taken as the proxy not serving it, and the shared
            // skip flag is set for all later calls.
            if(url.equals(temp)) {
                FileHelper.getInstance().setSkipCacheUrl();
            }
            return temp;
        } catch (ProxyCacheException e) {
            // A proxy failure sets the same shared flag and falls back to the direct URL.
            FileHelper.getInstance().setSkipCacheUrl();
            e.printStackTrace();
            return url;
        }
    }

    public boolean isLive() {
        // Shares the "1" convention of getCustomerId and getVideoUrl.
        return live_use.equals("1");
    }

    public String getDebug() {
        // Produces "id, nudge_rank", with " Error" appended when isVideoLinkError is set.
        String msg = id + ", " + nudge_rank;
        if (isVideoLinkError) {
            msg += " Error";
        }
        return msg;
    }

    public int currentPosition = 0;

    public boolean isVideoLinkError = false;

    /**
     * Supplied by setVideoPlayerManager; setActive returns early while it is null, and deactivate
     * passes it to stopPlayback.
     */
    private VideoPlayerManager<MetaData> mVideoPlayerManager;

    public void setVideoPlayerManager(VideoPlayerManager<MetaData> videoPlayerManager) {
        mVideoPlayerManager = videoPlayerManager;
    }

    @Override
    public void playNewVideo(MetaData currentItemMetaData, VideoPlayerView player, VideoPlayerManager<MetaData> videoPlayerManager) {
        LogHelper.writeLog(TAG, "playNewVideo " + getVideoUrl() + " error " + isVideoLinkError);
        // Any playback already running is stopped first so that only one item plays, and then the
        // plain getVideoUrl() is played, not the proxied URL.
        videoPlayerManager.stopAnyPlayback();
        videoPlayerManager.playNewVideo(currentItemMetaData, player, getVideoUrl());
    }

    @Override
    public void stopPlayback(VideoPlayerManager videoPlayerManager) {
        LogHelper.writeLog(TAG, "stopPlayback");
        videoPlayerManager.stopAnyPlayback();
    }


    @Override
    public void setActive(View newActiveView, int newActiveViewPosition){
        LogHelper.writeLog(TAG, "setActive = " + newActiveViewPosition + ", id = " + id);
        // Every guard below returns silently: a missing manager, view, view tag or playback view,
        // or a tag that is not a VideoProductViewHolder, means nothing is played.
        if (mVideoPlayerManager == null) {
            return;
        }

        if (newActiveView == null) {
            return;
        }

        if (newActiveView.getTag() == null) {
            return;
        }

        Object object = newActiveView.getTag();
        if (!(object instanceof VideoProductViewHolder)) {
            return;
        }

        VideoProductViewHolder viewHolder = (VideoProductViewHolder) object;
        if (viewHolder.playback == null) {
            return;
        }
        // The metadata pairs the list position with the view so the manager can tell which item is
        // playing.
        CurrentItemMetaData currentItemMetaData = new CurrentItemMetaData(newActiveViewPosition, newActiveView);
        playNewVideo(currentItemMetaData, viewHolder.playback, mVideoPlayerManager);
    }


    @Override
    public void deactivate(View currentView, int position) {
        LogHelper.writeLog(TAG, "deactivate = " + position);
        // Stops whatever the manager is playing; the view and position are used only for logging.
        stopPlayback(mVideoPlayerManager);
    }


    // reused for the visible part of the item view
    private final Rect mCurrentViewRect = new Rect();

    /**
     * Returns how many percents of the video view are currently visible on the screen.
     * The list decides on this value which video should be activated - which means - played.
     *
     * @param currentView
     *      view for which visibility has to be calculated
     *
     *
     * @return
     *      0 - 100 depending on how much video is visible on the screen. 0 if the view is not this product's video view.
     */
    @Override
    public int getVisibilityPercents(View currentView) {

        if(currentView == null) {
            return 0;
        }

        int percents;

        LogHelper.writeLog(TAG, ">> getVisibilityPercents currentView " + currentView);

        if (currentView.getTag() == null) {
            return 0;
        }

        Object object = currentView.getTag();
        if (!(object instanceof VideoProductViewHolder)) {
            return 0;
        }

        VideoProductViewHolder viewHolder = (VideoProductViewHolder) object;

        if (viewHolder.tvPercents.getTag() == null) {
            return 0;
        }

        // The holder's tvPercents tag must equal this product's id, so a recycled view bound to
        // another product reports 0.
        if (!viewHolder.tvPercents.getTag().toString().equals(id)) {
            return 0;
        }

        // Fills the visible part of the view in its own coordinates: top > 0 means the top is
        // clipped, and bottom < height means the bottom is clipped.
        currentView.getLocalVisibleRect(mCurrentViewRect);

        LogHelper.writeLog(TAG, "getVisibilityPercents mCurrentViewRect top " + mCurrentViewRect.top + ", left " + mCurrentViewRect.left + ", bottom " + mCurrentViewRect.bottom + ", right " + mCurrentViewRect.right);

        int height = currentView.getHeight();

        LogHelper.writeLog(TAG, "getVisibilityPercents height " + height);

        // The top check must come first, because the bottom check also holds for a fully visible
        // view. Example with height 400 and top 100: (400 - 100) * 100 / 400 = 75.
        if(viewIsPartiallyHiddenTop()){
            // view is partially hidden above the screen
            percents = (height - mCurrentViewRect.top) * 100 / height;
        } else if(viewIsPartiallyHiddenBottom(height)){
            // Integer division truncates: bottom 300 of height 400 gives 75, and a fully visible
            // view (top 0, bottom 400) gives 100.
            percents = mCurrentViewRect.bottom * 100 / height;
        } else {
            // Reached when neither top nor bottom is positive, which yields 0.
            percents = 0;
        }


        LogHelper.writeLog(TAG, "<< getVisibilityPercents, percents " + percents);

        // Side effect: the computed percentage is shown as "id, N%" in the holder's tvPercents
        // view.
        viewHolder.tvPercents.setText(id + ", " + percents  + "%");

        return percents;
    }

    private boolean viewIsPartiallyHiddenBottom(int height){
        // True whenever any part of the view shows below its top edge, including a fully visible
        // view.
        return mCurrentViewRect.bottom > 0;
    }

    private boolean viewIsPartiallyHiddenTop(){
        // True only when the visible area starts below the view's top edge, meaning the top is
        // hidden.
        return mCurrentViewRect.top > 0;
    }
}
