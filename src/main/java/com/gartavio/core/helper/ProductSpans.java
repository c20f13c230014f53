/*
 * Builds SpannableString labels for showing products. It makes the plain unit text, and a bold
 * product name that gets a discount suffix when special_formated is set. It also makes a time-sale
 * title that moves through five texts on each call. The position in that rotation is a static
 * counter shared by all callers.
 */
package com.gartavio.core.helper;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.gartavio.core.models.Product;
import com.gartavio.core.repository.ProductTimeRepository;

import java.util.ArrayList;
import java.util.List;

public class ProductSpans {
    /**
     * Wraps the unit text with no styling.
     */
    public static SpannableString getSiteLink(Product product){
        String siteName =product.getUnit();
        SpannableString unit = new SpannableString(siteName);
        return unit;
    }

    public static SpannableString getProductLink(Product product){
        String productName = null;
        SpannableString name;
        // Any non-empty special_formated adds the discount-rate suffix, and the whole name is bold
        // in both branches.
        if(StringUtils.IsNullOrEmpty(product.special_formated)){
            productName = product.getName();

            name = new SpannableString(productName);
            name.setSpan(new StyleSpan(Typeface.BOLD), 0, productName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            productName = product.getName() +" " + product.getDiscountRate()+" 할인";

            name = new SpannableString(productName);
            name.setSpan(new StyleSpan(Typeface.BOLD), 0, productName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return name;
    }
    // Index of the next rotating time sale title
    private static int titleIndex = 0;

    public static SpannableString getTimeSale(){
        SpannableString name;
        Product product = ProductTimeRepository.getInstance().getProduct();
        if(product!=null) {
            // The list is rebuilt on every call from the current time-sale product.
            List<String> titles = new ArrayList<>();
            titles.add(product.getName());
            titles.add("초특가 세일 "+product.getDiscountRate());
            titles.add("기회는 지금뿐");
            titles.add("오늘만 "+product.getDiscountRate()+" 할인");
            titles.add("지금 구매하세요!");

            // The index wraps to zero before reading, so calls cycle through 0 to 4 and back to 0.
            // titleIndex does not move when there is no product.
            if(titleIndex==titles.size())
                titleIndex=0;

            String title = titles.get(titleIndex);
            titleIndex++;

            name = new SpannableString(title);
        }else{
            name  = new SpannableString("");
        }
        return name;
    }
}
