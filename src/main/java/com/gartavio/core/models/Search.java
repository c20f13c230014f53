/*
 * Builds a product search request for JSON: name, sort field, order and a list of filters, each
 * with a field, operator, value and logical join. Filters come from newInstanceFilter and are
 * appended to filters by the caller.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Search {

    /**
     * Being a non-static inner class, each Filter needs an enclosing Search instance.
     */
    public class Filter {

        public static final String FIELD_PRODUCT_ID = "product_id";
        public static final String FIELD_NAME = "name";
        public static final String FIELD_MODEL = "model";
        public static final String FIELD_UPC = "upc";
        public static final String FIELD_VENDOR = "vendor";
        public static final String FIELD_VENDOR_TEST = "vendor_test";
        public static final String FIELD_PRICE = "price";
        public static final String FIELD_SPECIAL = "special";
        public static final String FIELD_CATEGORY = "category";
        public static final String FIELD_MANUFACTURER = "manufacturer";
        public static final String FIELD_QUANTITY = "quantity";
        public static final String FIELD_STOCK_STATUS = "stock_status";
        public static final String FIELD_FILTER_TEXT = "filter_text";
        public static final String FIELD_DATE_START = "date_start";
        public static final String FIELD_DATE_END = "date_end";

        /**
         * Meant for logical_operand; the OPERATOR_ strings below are meant for operand.
         */
        public static final String LOGICAL_OPERATOR_AND = "and";
        public static final String LOGICAL_OPERATOR_OR = "or";

        public static final String OPERATOR_EQUAL = "=";
        public static final String OPERATOR_NOT_EQUAL = "!=";
        public static final String OPERATOR_GREATER = ">";
        public static final String OPERATOR_LESS = "<";
        public static final String OPERATOR_EQUAL_LESS = "<=";
        public static final String OPERATOR_EQUAL_GREATER = ">=";
        public static final String OPERATOR_LIKE = "like";
        public static final String OPERATOR_IN = "in";
        public static final String OPERATOR_NOT_IN = "not_in";

        @Expose
        public String logical_operand;

        @Expose
        public String field;

        @Expose
        public String operand;

        /**
         * Typed Object, so Gson writes whatever runtime type is stored, a string, number or
         * collection alike.
         */
        @Expose
        public Object value;

        public boolean fixField = false;
    }

    /**
     * Lets outside code create a Filter tied to this Search; it is not added to filters here.
     */
    public Filter newInstanceFilter() {
        return new Filter();
    }

    public static final String SORT_SORT_ORDER = "sort_order";
    public static final String SORT_QUANTITY = "quantity";
    public static final String SORT_MODEL = "model";
    public static final String SORT_NAME = "name";
    public static final String SORT_PRICE = "price";
    public static final String SORT_RATING = "rating";
    public static final String SORT_DATE_MODIFIED = "date_modified";
    public static final String SORT_DATE_ADDED = "date_added";
    public static final String SORT_VIEW = "view";

    public static final String ORDER_ASC = "ASC";
    public static final String ORDER_DESC = "DESC";

    @Expose
    public String name;

    @Expose
    public String sort;

    @Expose
    public String order;

    @Expose
    public String field;

    @Expose
    public ArrayList<Filter> filters;

    /**
     * Unexposed counters starting at zero, kept out of the JSON by an expose-only Gson.
     */
    public int sort_index = 0;
    public int category_index = 0;
    public int price_index = 0;

    /**
     * Starts filters empty rather than null so callers can append at once.
     */
    public Search() {
        filters = new ArrayList<>();
    }
}
