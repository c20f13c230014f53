/*
 * Holds one search result that pairs a list of products with a list of vendors, both marked for
 * Gson so they can be read from and written to JSON. Equality, hashing and the text form all read
 * the two lists through the getters. A null list equals only another null list and hashes as zero.
 */
package com.gartavio.core.models.searchModel;

import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.google.gson.annotations.Expose;

import java.util.List;

public class SearchProductWithCustomer {

    @Expose
    List<Product> products;

    @Expose
    List<VendorData> vendors;

    /**
     * Both sides of equals consult canEqual, so a subclass that narrows canEqual is never equal to
     * a plain instance in either order, which keeps equals symmetric.
     */
    public boolean canEqual(Object other) {
        return other instanceof SearchProductWithCustomer;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SearchProductWithCustomer)) {
            return false;
        }
        SearchProductWithCustomer other = (SearchProductWithCustomer) o;
        if (!other.canEqual(this)) {
            return false;
        }
        List<Product> thisProducts = getProducts();
        List<Product> otherProducts = other.getProducts();
        // List.equals compares elements in order, so the same products in another order make two
        // results unequal.
        if (thisProducts == null ? otherProducts != null : !thisProducts.equals(otherProducts)) {
            return false;
        }
        List<VendorData> thisVendors = getVendors();
        List<VendorData> otherVendors = other.getVendors();
        if (thisVendors == null ? otherVendors != null : !thisVendors.equals(otherVendors)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        List<Product> products = getProducts();
        // Each field folds in as result*31 + its hash. With both lists null, result goes 1 to 31
        // to 961.
        result = result * 31 + (products == null ? 0 : products.hashCode());
        List<VendorData> vendors = getVendors();
        result = result * 31 + (vendors == null ? 0 : vendors.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SearchProductWithCustomer(products=" + getProducts() + ", vendors=" + getVendors() + ")";
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public List<VendorData> getVendors() {
        return vendors;
    }

    public void setVendors(List<VendorData> vendors) {
        this.vendors = vendors;
    }
}
