/*
 * Maps integer filter indices 0 to 15 to GPUImage color filters and to display names. convert
 * turns an index into a constant and falls back to Normal for any value outside that range.
 * getFilter and getFilterName both switch on the result, so every index gets a filter and a name.
 * getFilter makes a new filter object on each call with fixed strength arguments, and
 * getAllFilters lists every filter except Normal.
 */
package com.gartavio.core.community.fragment.record.filter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

public enum FilterType {
    Normal(0), Nashville(1), Healthy(2), Sakura(3),
    Romance(4), LowContrast(5), Evergreen(6),Hefe(7),
    Tender1(8), FairyTale(9), SkinWhiten(10),Amaro(11),
    Sierra(12), Sunrise(13), Grayscale(14),Sepia(15);

    /**
     * Must equal the number of constants, since getAllFilters uses it as the exclusive end of its
     * loop; adding a filter also needs a convert branch and a case in both switches.
     */
    public static final int FILTER_COUNT = 16;

    /**
     * Each constant's value equals its position in the declaration, so the indices run from 0 to
     * 15 with no gaps or repeats.
     */
    private final int value;

    FilterType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Compares the index with each constant's value in turn; because all values differ, the order
     * of the checks does not affect the result. Any value with no match, such as -1 or 16, yields
     * Normal.
     */
    public static FilterType convert(int value) {
        return value == Normal.value ? Normal :
                value == LowContrast.value ? LowContrast :
                        value == Healthy.value ? Healthy :
                                value == Sakura.value ? Sakura :
                                        value == Amaro.value ? Amaro :
                                                value == Hefe.value ? Hefe :
                                                        value == Evergreen.value ? Evergreen :
                                                                value == Sierra.value ? Sierra :
                                                                        value == FairyTale.value ? FairyTale :
                                                                                value == Sunrise.value ? Sunrise :
                                                                                        value == SkinWhiten.value ? SkinWhiten :
                                                                                                value == Romance.value ? Romance :
                                                                                                        value == Nashville.value ? Nashville :
                                                                                                                value == Tender1.value ? Tender1 :
                                                                                                                  value == Grayscale.value ? Grayscale :
                                                                                                                      value == Sepia.value ? Sepia : Normal;
    }

    /**
     * Builds a new filter on each call, so two groups never share a color filter object; the
     * numeric arguments are fixed per type, and types that take a Context get the caller's.
     */
    public static GPUImageFilter getFilter(int position, Context context) {
        GPUImageFilter filter;
        FilterType filterType = convert(position);
        switch (filterType) {
            case Nashville:
                filter = new NashvilleFilter(context, 0.4f);
                break;
            case Healthy:
                filter = new HealthyFilter(context);
                break;
            case Sakura:
                filter = new SakuraFilter();
                break;
            case Romance:
                filter = new RomanceFilter(0.3f);
                break;
            case LowContrast:
                filter = new GPUImageContrastFilter(0.9f);
                break;
            case Evergreen:
                filter = new EvergreenFilter();
                break;
            case Hefe:
                filter = new HefeFilter(context);
                break;
            case Tender1:
                filter = new TenderFilter(context,0.8f);
                break;
            case FairyTale:
                filter = new FairyTaleFilter(context,0.3f);
                break;
            case SkinWhiten:
                filter = new SkinWhitenFilter(0.5f);
                break;
            case Amaro:
                filter = new AmaroFilter(context);
                break;
            case Sierra:
                filter = new SierraFilter(context);
                break;
            case Sunrise:
                filter = new SunriseFilter(context,0.3f);
                break;
            case Grayscale:
                filter = new GPUImageGrayscaleFilter();
                break;
            case Sepia:
                filter = new GPUImageSepiaToneFilter(0.65f);
                break;
            // Reached only for Normal, since convert maps every unknown index to Normal; a plain
            // GPUImageFilter passes the image through unchanged.
            default:
                filter = new GPUImageFilter();
        }

        return filter;
    }

    public static List<GPUImageFilter> getAllFilters(Context context) {
        List<GPUImageFilter> filters = new ArrayList<>();
        // Starting at 1 skips Normal, which gives 15 filters; list position i holds the filter for
        // value i + 1.
        for (int i = 1; i < FILTER_COUNT; i++) {
            filters.add(FilterType.getFilter(i, context));
        }
        return filters;
    }

    /**
     * Returns the display label for an index, for example "Tender" for Tender1 and "Normal" for
     * any unknown index. The switch covers all sixteen constants, so the starting value is always
     * replaced.
     */
    public static String getFilterName(int position){
        FilterType filterType = convert(position);
        String filterName = "";
        switch (filterType){
            case  Nashville:
                filterName = "Nashville";
                break;
            case Healthy:
                filterName = "Healthy";
                break;
            case Sakura:
                filterName = "Sakura";
                break;
            case Romance:
                filterName = "Romance";
                break;
            case LowContrast:
                filterName = "Low Contrast";
                break;
            case Evergreen:
                filterName = "Evergreen";
                break;
            case Hefe:
                filterName = "Hefe";
                break;
            case Tender1:
                filterName = "Tender";
                break;
            case FairyTale:
                filterName = "Fairy Tale";
                break;
            case SkinWhiten:
                filterName = "Skin Whiten";
                break;
            case Amaro:
                filterName = "Amaro";
                break;
            case Sierra:
                filterName = "Sierra";
                break;
            case Sunrise:
                filterName = "Sunrise";
                break;
            case Grayscale:
                filterName = "Grayscale";
                break;
            case Sepia:
                filterName = "Sepia";
                break;
            case Normal:
                filterName ="Normal";
                break;
        }
        return filterName;
    }
}
