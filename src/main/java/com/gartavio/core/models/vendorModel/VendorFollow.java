/*
 * Gson-mapped record linking a customer to a vendor they follow, identified by its own follow id.
 */
package com.gartavio.core.models.vendorModel;

import com.google.gson.annotations.Expose;

public class VendorFollow {
	@Expose public String vendor_follow_id;
	@Expose public String customer_id;
	@Expose public String vendor_id;
}
