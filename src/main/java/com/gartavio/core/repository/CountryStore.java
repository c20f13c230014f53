/*
 * Holds the country list in a static field; getCountries returns a new empty list, not stored,
 * when none was set.
 */
package com.gartavio.core.repository;

import com.gartavio.core.models.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryStore {
    private static List<Country> countries;

    public static void setCountries(List<Country> countriesList) {
        countries = countriesList;
    }

    public static List<Country> getCountries() {
        return countries == null ? new ArrayList<Country>() : countries;
    }
}
