/*
 * Lets the user pick a sort order, a category and a price band for a Search, then rewrites that
 * Search's sort fields and filter list and hands it to a SearchFilterListener. The main panel
 * shows the current choice for each row. Tapping a row hides that panel and fills one shared list
 * panel with the row's options, and clickType records which row opened the list so that a tapped
 * item updates the right index. The chosen indices stay in fields until Apply, when applyFilters
 * turns them into search fields and filters. FilterType decides which rows and radios are shown
 * and which filters are rewritten.
 */
package com.gartavio.core.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.core.dialog.listener.SearchFilterListener;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Search;
import com.gartavio.core.repository.CategoryStore;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

public class FilterDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Holds the dialog most recently built by newInstance.
     */
    private static FilterDialog instance;
    private LinearLayout filterLayout, filterSelectLayout;
    private TextView titleView, sortNameView, categoryNameView, priceView;
    private RadioButton allRadio, newRadio, saleRadio;
    /**
     * Single adapter shared by the sort, category and price lists; each row tap clears it and
     * refills it.
     */
    private ArrayAdapter<String> listAdapter;

    private SearchFilterListener filterListener;

    /**
     * Records which row opened the list panel; selectOption uses it to decide which index a tapped
     * item sets, then resets it to None.
     */
    private ClickType clickType = ClickType.None;
    private String[] sortOptions;
    /**
     * Position 0 is the "all" entry, so the category at position i in CategoryStore sits at
     * position i + 1 here; restoreViews and applyFilters both rely on this offset.
     */
    private List<String> categoryOptions;
    private String[] priceOptions;
    private Search search;

    /**
     * Working selections: restoreViews sets them from the Search, selectOption changes them, and
     * only applyFilters writes them back into the Search.
     */
    private int sortIndex;
    private int categoryIndex;
    private int priceIndex;
    private FilterType filterType;

    /**
     * The dialog edits the caller's search, not the copy in its arguments. restoreViews already
     * writes search.sort_index, so opening the dialog changes the caller's object even if Apply is
     * never pressed.
     */
    public static FilterDialog newInstance(FilterType type, Search search) {

        instance = new FilterDialog();
        instance.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Transparent);
        instance.search    = search;
        instance.filterType = type;
        // Kept in the arguments too, for a sheet that the system recreates.
        Bundle args = new Bundle();
        args.putString("search", StringUtils.CreateGsonBuilder().toJson(search));
        args.putString("filter_type", type.name());
        instance.setArguments(args);
        return instance;
    }

    public enum ClickType {
        None,
        Sort,
        Category,
        Price
    }

    public enum FilterType {
        Main,
        Category,
        Manufacturer
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // search is null when the system recreates the dialog without newInstance, so it and the
        // type are rebuilt from the JSON arguments; the rebuilt Search is a new object, not the
        // caller's.
        if (search == null) {
            search = StringUtils.CreateGsonBuilder().fromJson(getArguments().getString("search"), Search.class);
            filterType = FilterType.valueOf(getArguments().getString("filter_type"));
        }

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The option lists must be filled before restoreViews, which reads them to set the row
        // labels.
        sortOptions     = getResources().getStringArray(R.array.filter_sort);
        categoryOptions = new ArrayList<>();
        categoryOptions.add(getString(R.string.dialog_filter_all));
        categoryOptions.addAll(CategoryStore.getCategoriesOfString());
        priceOptions    = getResources().getStringArray(R.array.filter_price);

        View view = inflater.inflate(R.layout.dialog_filter, container, false);

        RelativeLayout rlOutside = (RelativeLayout) view.findViewById(R.id.rlOutside);
        rlOutside.setOnClickListener(this);

        filterLayout = (LinearLayout) view.findViewById(R.id.llFilter);
        filterLayout.setVisibility(View.VISIBLE);

        Button btnRest = (Button) view.findViewById(R.id.btnRest);
        btnRest.setOnClickListener(this);
        Button btnGartavio = (Button) view.findViewById(R.id.btnApply);
        btnGartavio.setOnClickListener(this);

        LinearLayout llTopLine     = (LinearLayout) view.findViewById(R.id.llTopLine);
        LinearLayout llGroup       = (LinearLayout) view.findViewById(R.id.llGroup);
        LinearLayout llCategoryLine = (LinearLayout) view.findViewById(R.id.llCategoryLine);

        allRadio  = (RadioButton) view.findViewById(R.id.rbAll);
        allRadio.setOnClickListener(this);
        newRadio = (RadioButton) view.findViewById(R.id.rbNew);
        newRadio.setOnClickListener(this);
        saleRadio = (RadioButton) view.findViewById(R.id.rbSale);
        saleRadio.setOnClickListener(this);

        LinearLayout llSort          = (LinearLayout) view.findViewById(R.id.llSort);
        llSort.setOnClickListener(this);
        LinearLayout llFilterCategory = (LinearLayout) view.findViewById(R.id.llFilterCategory);
        llFilterCategory.setOnClickListener(this);
        LinearLayout llFilterPrice   = (LinearLayout) view.findViewById(R.id.llFilterPrice);
        llFilterPrice.setOnClickListener(this);

        filterSelectLayout = (LinearLayout) view.findViewById(R.id.llFilterSelect);
        filterSelectLayout.setVisibility(View.GONE);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        titleView    = (TextView) view.findViewById(R.id.tvFilterTitle);
        sortNameView = (TextView) view.findViewById(R.id.tvSortName);
        categoryNameView = (TextView) view.findViewById(R.id.tvCategoryName);
        priceView   = (TextView) view.findViewById(R.id.tvPrice);
        // Runs only after the labels and radios are bound, because it writes into them.
        restoreViews();

        Button btnClear = (Button) view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        listAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_filter, R.id.tvText);
        ListView lvList = (ListView) view.findViewById(R.id.lvList);
        lvList.setAdapter(listAdapter);
        // A list position maps one-to-one to an option index in whichever array is loaded.
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectOption(position);
            }
        });

        // Main hides the top line, the group and the sale radio; Category hides the category row
        // and its separator line; Manufacturer shows the sale radio. Only Main later rewrites
        // category filters.
        switch (filterType) {
            case Main:
                llTopLine.setVisibility(View.GONE);
                llGroup.setVisibility(View.GONE);
                saleRadio.setVisibility(View.GONE);
                break;
            case Category:
                llTopLine.setVisibility(View.VISIBLE);
                llGroup.setVisibility(View.VISIBLE);
                llFilterCategory.setVisibility(View.GONE);
                llCategoryLine.setVisibility(View.GONE);
                break;
            case Manufacturer:
                llTopLine.setVisibility(View.VISIBLE);
                llGroup.setVisibility(View.VISIBLE);
                saleRadio.setVisibility(View.VISIBLE);
                break;
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping outside closes without calling applyFilters or the listener.
            case R.id.rlOutside:
                dismiss();
                break;
            case R.id.btnRest:
                // The reset itself is left to the listener; the dialog changes no search fields
                // here.
                if(filterListener != null) {
                    filterListener.reset();
                }
                dismiss();
                break;
            case R.id.btnApply:
                applyFilters();
                break;
            case R.id.llSort:
                // Each of the three rows switches to the list panel, records itself in clickType
                // and reloads the shared adapter; the rows differ only in the array they load.
                filterLayout.setVisibility(View.GONE);
                filterSelectLayout.setVisibility(View.VISIBLE);
                clickType   = ClickType.Sort;
                listAdapter.clear();
                listAdapter.addAll(sortOptions);
                listAdapter.notifyDataSetChanged();
                break;
            case R.id.llFilterCategory:
                filterLayout.setVisibility(View.GONE);
                filterSelectLayout.setVisibility(View.VISIBLE);
                clickType   = ClickType.Category;
                listAdapter.clear();
                listAdapter.addAll(categoryOptions);
                listAdapter.notifyDataSetChanged();
                break;
            case R.id.llFilterPrice:
                filterLayout.setVisibility(View.GONE);
                filterSelectLayout.setVisibility(View.VISIBLE);
                clickType   = ClickType.Price;
                listAdapter.clear();
                listAdapter.addAll(priceOptions);
                listAdapter.notifyDataSetChanged();
                break;
            case R.id.btnBack:
                // Returns to the main panel without changing any index; clickType stays set until
                // an item is picked.
                filterLayout.setVisibility(View.VISIBLE);
                filterSelectLayout.setVisibility(View.GONE);
                break;
            case R.id.btnClear:
                // Picks the first option of the list that is open, which for categories is the
                // "all" entry.
                selectOption(0);
                break;
        }
    }

    private void restoreViews() {

        // For the Category type only, the first filter on date_start or special checks the
        // matching radio; the loop stops there, so at most one radio is checked.
        if(filterType == FilterType.Category) {
            for (int i = 0; i < search.filters.size(); i++) {
                Search.Filter filter = search.filters.get(i);
                if (filter.field.equals("date_start")) {
                    newRadio.setChecked(true);
                    break;
                } else if (filter.field.equals("special")) {
                    saleRadio.setChecked(true);
                    break;
                }
            }
        }

        if(sortOptions != null) {
            // Maps sort and order to a list position: view 0, price ASC 1 else 2, name ASC 3 else
            // 4, date_added 5; any other sort keeps the stored sort_index. search.sort must be
            // non-null, because a switch on a null String throws, and search.order must be
            // non-null for price and name.
            switch (search.sort) {
                case "view":
                    search.sort_index = 0;
                    break;
                case "price":
                    if(search.order.equals("ASC")) search.sort_index = 1;
                    else search.sort_index = 2;
                    break;
                case "name":
                    if(search.order.equals("ASC")) search.sort_index = 3;
                    else search.sort_index = 4;
                    break;
                case "date_added":
                    search.sort_index = 5;
                    break;
            }
            sortIndex = search.sort_index;
            // The sort label is read straight from this index, so it must lie within the
            // filter_sort array.
            sortNameView.setText(sortOptions[sortIndex]);
        }

        if(categoryOptions != null) {
            categoryIndex = search.category_index;
            // Only Main derives the label from a filter: the first category filter's value, as a
            // string, is compared with each store category_id, and a match at store position i
            // shows option i + 1. With no match the label keeps its layout text.
            if(filterType == FilterType.Main) {
                String name = "";
                if(search.filters != null) {
                    for (int i = 0; i < search.filters.size(); i++) {
                        Search.Filter filter = search.filters.get(i);
                        if (filter.field.equals("category")) {
                            name = filter.value.toString();
                            break;
                        }
                    }
                }

                List<Category> temp = CategoryStore.getCategories();
                for(int i = 0; i < temp.size(); i++) {
                    Category category = temp.get(i);
                    if(category.category_id.equals(name)) {
                        categoryNameView.setText(categoryOptions.get(i + 1));
                        break;
                    }
                }
            } else {
                // The other types hide the category row and show the "all" entry.
                categoryNameView.setText(categoryOptions.get(0));
            }
        }

        if(priceOptions != null) {
            priceIndex = search.price_index;
            // Index 0 leaves the layout's default price text.
            if(priceIndex > 0) {
                priceView.setText(priceOptions[search.price_index]);
            }
        }
    }

    /**
     * Updates only the label and index of the row named by clickType, then returns to the main
     * panel; the Search itself stays untouched until Apply. With clickType None it only switches
     * panels.
     */
    private void selectOption(int index) {
        switch (clickType) {
            case Sort:
                if(sortOptions != null) sortNameView.setText(sortOptions[index]);
                sortIndex = index;
                break;
            case Category:
                if(categoryOptions != null) categoryNameView.setText(categoryOptions.get(index));
                categoryIndex = index;
                break;
            case Price:
                if(priceOptions != null) priceView.setText(priceOptions[index]);
                priceIndex = index;
                break;
        }
        filterLayout.setVisibility(View.VISIBLE);
        filterSelectLayout.setVisibility(View.GONE);
        clickType = ClickType.None;
    }

    private void applyFilters() {

        // For Category and Manufacturer, every date_start and special filter is removed before the
        // radios are read. i is stepped back after each removal because the next element shifts
        // into the freed slot.
        if(filterType == FilterType.Category || filterType == FilterType.Manufacturer) {
            for (int i = 0; i < search.filters.size(); i++) {
                Search.Filter filter = search.filters.get(i);
                if (filter.field.equals("date_start")) {
                    search.filters.remove(filter);
                    i--;
                } else if (filter.field.equals("special")) {
                    search.filters.remove(filter);
                    i--;
                }
            }

            if (newRadio.isChecked()) {
            }

            // A checked sale radio adds the filter special > "0".
            if (saleRadio.isChecked()) {
                Search.Filter filter = search.newInstanceFilter();
                filter.field    = "special";
                filter.operand  = ">";
                filter.value    = "0";
                search.filters.add(filter);
            }
        }

        // Inverse of the mapping in restoreViews. The positions must keep the order of the
        // filter_sort array, because the label shows sortOptions[sortIndex] while this switch
        // picks the field. An index outside 0 to 5 leaves sort and order as they were.
        search.sort_index = sortIndex;
        switch (sortIndex) {
            case 0: // 인기
                search.order = "DESC";
                search.sort = "view";
                break;
            case 1: // 낮은 가격순
                search.order = "ASC";
                search.sort = "price";
                break;
            case 2: // 높은 가격순
                search.order = "DESC";
                search.sort = "price";
                break;
            case 3: // 알파벳순
                search.order = "ASC";
                search.sort = "name";
                break;
            case 4: // 알파벳역순
                search.order = "DESC";
                search.sort = "name";
                break;
            case 5: // 최신
                search.order = "DESC";
                search.sort = "date_added";
                break;
        }

        // Only Main rewrites category filters: those with fixField false are removed, and those
        // with fixField true stay alongside the new one.
        if(filterType == FilterType.Main) {
            search.category_index = categoryIndex;
            for (int i = 0; i < search.filters.size(); i++) {
                Search.Filter filter = search.filters.get(i);
                if (filter.field.equals("category") && filter.fixField == false) {
                    search.filters.remove(filter);
                    i--;
                }
            }

            // Index 0 ("all") adds nothing. Otherwise the chosen store category is at
            // categoryIndex - 1, and its id plus the ids of its direct children, one level only,
            // go into a single "in" filter; e.g. categoryIndex 2 takes store category 1 and its
            // children.
            if (categoryIndex > 0) {
                List<String> categoriesId = new ArrayList<>();
                List<Category> temp = CategoryStore.getCategories();
                Category category = temp.get(categoryIndex - 1);
                categoriesId.add(category.category_id);
                if (category.categories != null) {
                    for (int i = 0; i < category.categories.size(); i++) {
                        categoriesId.add(category.categories.get(i).category_id);
                    }
                }

                Search.Filter filter = search.newInstanceFilter();
                filter.field = "category";
                filter.operand = "in";
                filter.value = categoriesId;
                search.filters.add(filter);
            }
        }

        // Every price filter whose value is not "0" is removed first, so filters with value "0"
        // survive; the band is then rebuilt from priceIndex.
        search.price_index = priceIndex;
        for(int i = 0; i < search.filters.size(); i++) {
            Search.Filter filter = search.filters.get(i);
            if (filter.field.equals("price") && !filter.value.equals("0")) {
                search.filters.remove(filter);
                i--;
            }
        }

        // Bands: 1 is price < 10000; 2 to 4 are ranges built from a >= lower filter plus a < upper
        // filter (2 gives 10000 to 20000, 3 gives 20000 to 30000, 4 gives 30000 to 40000); 5 is
        // price >= 40000. Index 0 adds no price filter.
        switch (priceIndex) {
            case 1: {
                Search.Filter filter = search.newInstanceFilter();
                filter.field = "price";
                filter.operand = "<";
                filter.value = "10000";
                search.filters.add(filter);
                break;
            }
            case 2: {
                Search.Filter filter = search.newInstanceFilter();
                filter.field = "price";
                filter.operand = ">=";
                filter.value = "10000";
                search.filters.add(filter);

                Search.Filter filter2 = search.newInstanceFilter();
                filter2.field = "price";
                filter2.operand = "<";
                filter2.value = "20000";
                search.filters.add(filter2);
                break;
            }
            case 3: {
                Search.Filter filter = search.newInstanceFilter();
                filter.field = "price";
                filter.operand = ">=";
                filter.value = "20000";
                search.filters.add(filter);

                Search.Filter filter2 = search.newInstanceFilter();
                filter2.field = "price";
                filter2.operand = "<";
                filter2.value = "30000";
                search.filters.add(filter2);
                break;
            }
            case 4: {
                Search.Filter filter = search.newInstanceFilter();
                filter.field = "price";
                filter.operand = ">=";
                filter.value = "30000";
                search.filters.add(filter);

                Search.Filter filter2 = search.newInstanceFilter();
                filter2.field = "price";
                filter2.operand = "<";
                filter2.value = "40000";
                search.filters.add(filter2);
                break;
            }
            case 5: {
                Search.Filter filter = search.newInstanceFilter();
                filter.field = "price";
                filter.operand = ">=";
                filter.value = "40000";
                search.filters.add(filter);
                break;
            }
        }

        // The listener receives the same Search object that was passed to newInstance, or the
        // rebuilt one after recreation.
        if(filterListener != null) {
            filterListener.apply(search);
        }

        dismiss();
    }

    /**
     * Must be set again after recreation, because the listener is not stored in the arguments.
     */
    public void setFilterListener(SearchFilterListener filterListener) {
        this.filterListener = filterListener;
    }
}
