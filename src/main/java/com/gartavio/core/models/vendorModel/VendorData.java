/*
 * Models a vendor list item whose exposed fields are filled by Gson. The name and description
 * getters decode HTML entities from the raw text on first use and keep the result in matching
 * underscore fields, so later calls skip decoding. The fan and following counts fall back to "0"
 * when the field is absent.
 */
package com.gartavio.core.models.vendorModel;

import android.text.Html;

import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.Product;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class VendorData extends AbsListItem {
	@Expose public String customer_id;
	@Expose public String firstname;
	@Expose public String lastname;
	@Expose public String count;
	@Expose public String total_count;
	@Expose public String company;
	@Expose public String block_customer_id;
	@Expose public String vendor_id;
	@Expose public String vendor_image;
	@Expose public String vendor_background;
	@Expose public String zone_id;
	@Expose public String country_id;
	@Expose public String store_url;
	@Expose public String vendor_follow_id = "";
	@Expose public boolean isFollow = false;
	@Expose public ArrayList<Product> products;
	@Expose public String fans;
	@Expose public String following;
	/**
	 * Filled and read by both getVendorName and getFirstname, so both return the same decoded text
	 * once either has run.
	 */
	String _firstname;
	String _lastname;

	public String getVendorName(){
		// A null or blank raw name returns "" without touching the cache, so a blank name never
		// leaves stale decoded text behind.
		if(StringUtils.IsNullOrWhiteSpace(firstname))
			return "";
		else{
			// The cache is refilled whenever it is null or blank, so the decoding runs only until
			// it first yields non-blank text.
			if(StringUtils.IsNullOrWhiteSpace(_firstname))
				_firstname = Html.fromHtml(firstname).toString();
			return _firstname;
		}
	}

	public String getFirstname(){
		if(StringUtils.IsNullOrWhiteSpace(firstname))
			return "";
		else{
			if(StringUtils.IsNullOrWhiteSpace(_firstname))
				_firstname = Html.fromHtml(firstname).toString();
			return _firstname;
		}
	}

	public String getLastname(){
		if(StringUtils.IsNullOrWhiteSpace(lastname))
			return "";
		else{
			if(StringUtils.IsNullOrWhiteSpace(_lastname))
				_lastname = Html.fromHtml(lastname).toString();
			return _lastname;
		}
	}

	@Expose private String vendor_name;
	private String _vendor_name;
	public void setVendorName(String value) {
		vendor_name = value;
	}

	@Expose private String vendor_description;
	private String _vendor_description;
	/**
	 * Works the same way as the name getters: blank raw text gives "", otherwise the
	 * entity-decoded text is computed once and cached.
	 */
	public String getVendorDescription() {
		if (StringUtils.IsNullOrWhiteSpace(vendor_description)) {
			return "";
		} else {
			if (StringUtils.IsNullOrWhiteSpace(_vendor_description)) {
				_vendor_description = Html.fromHtml(vendor_description)
						.toString();
			}
			return _vendor_description;
		}
	}

	public void setDescription(String value){
		vendor_description = value;
	}

	/**
	 * Only null maps to "0"; an empty or non-numeric string from the server is returned as it is.
	 */
	public String getCntFans(){
		if(fans == null){
			return "0";
		}else{
			return fans;
		}
	}

	public String getCntFollowing(){
		if(following == null){
			return "0";
		}else{
			return following;
		}
	}
}
