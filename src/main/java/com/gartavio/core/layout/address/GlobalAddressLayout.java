/*
 * setAddress or newAddress fills the fields and picks a country, and fillZones then loads that
 * country's zones into the second spinner; the country listener reloads zones when the user picks
 * another country. getAddress copies trimmed field text and the selected country's and zone's data
 * into the held Address, which is the same object passed to setAddress. The list index of
 * countries equals the country spinner's position, and zones mirrors the zone spinner in the same
 * way.
 */
package com.gartavio.core.layout.address;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.gartavio.core.models.Country;
import com.gartavio.core.models.addressModel.Address;
import com.gartavio.core.repository.CountryStore;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Address form: names, address lines, city, postcode, and country and zone spinners filled from
 * CountryStore. getAddress returns the edited Address, keeping the fields the form does not show.
 */
public class GlobalAddressLayout extends LinearLayout {

    protected final Activity activity;
    protected final EditText firstNameField;
    protected final EditText lastNameField;
    protected final EditText address1Field;
    protected final EditText address2Field;
    protected final EditText cityField;
    protected final EditText postcodeField;
    private final Spinner countrySpinner;
    private final Spinner zoneSpinner;

    private final List<Country> countries;
    private List<Country.Zone> zones = new ArrayList<>();
    // Country position whose zones fill zoneSpinner.
    private int zoneCountryPosition = -1;
    /**
     * Replaced by setAddress and newAddress; getAddress edits and returns this same object.
     */
    private Address address = new Address(true);

    public GlobalAddressLayout(Activity activity) {
        this(activity, R.layout.layout_address_global);
    }

    /**
     * Subclasses may pass their own layout, which must contain all the view ids read below.
     */
    protected GlobalAddressLayout(Activity activity, int layoutResId) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        LayoutInflater.from(activity).inflate(layoutResId, this, true);

        firstNameField = (EditText) findViewById(R.id.etAddressFirstName);
        lastNameField = (EditText) findViewById(R.id.etAddressLastName);
        address1Field = (EditText) findViewById(R.id.etAddress1);
        address2Field = (EditText) findViewById(R.id.etAddress2);
        cityField = (EditText) findViewById(R.id.etAddressCity);
        postcodeField = (EditText) findViewById(R.id.etAddressPostcode);
        countrySpinner = (Spinner) findViewById(R.id.spAddressCountry);
        zoneSpinner = (Spinner) findViewById(R.id.spAddressZone);

        // Read once; the spinner adapter is built from this list in order, so positions index into
        // it.
        countries = CountryStore.getCountries();
        List<String> countryNames = new ArrayList<>();
        for (Country country : countries) {
            countryNames.add(country.getName());
        }
        countrySpinner.setAdapter(createAdapter(countryNames));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener also fires for selections made in code; skipping the already-loaded
                // position keeps the zone chosen by selectCountry.
                if (position != zoneCountryPosition) {
                    fillZones(position, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows an existing address; its country and zone are selected by id.
     */
    public void setAddress(Address address) {
        this.address = address;
        firstNameField.setText(address.firstname);
        lastNameField.setText(address.lastname);
        address1Field.setText(address.address_1);
        address2Field.setText(address.address_2);
        cityField.setText(address.city);
        postcodeField.setText(address.postcode);

        // No matching country id leaves the first country selected; countries without an id never
        // match.
        int position = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getCountry_id() != null && countries.get(i).getCountry_id().equals(address.country_id)) {
                position = i;
                break;
            }
        }
        // Selecting by zone id lets fillZones pick the stored zone instead of the first one.
        selectCountry(position, address.zone_id);
    }

    /**
     * A blank form for a new address, with the device's country selected when it is listed.
     */
    public void newAddress() {
        address = new Address(true);
        firstNameField.setText("");
        lastNameField.setText("");
        address1Field.setText("");
        address2Field.setText("");
        cityField.setText("");
        postcodeField.setText("");

        // Compared without case against each two-letter code; with no match the first country
        // stays selected.
        String deviceCountry = Locale.getDefault().getCountry();
        int position = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (deviceCountry.equalsIgnoreCase(countries.get(i).getIso_code_2())) {
                position = i;
                break;
            }
        }
        // No zone id, so the first zone of the chosen country is selected.
        selectCountry(position, null);
    }

    /**
     * Marks the address as the default one.
     */
    public void setDefault() {
        // Stored as the string "true", not a boolean.
        address.isDefault = Boolean.toString(true);
    }

    public Address getAddress() {
        // Text is trimmed, so whitespace-only input becomes an empty string.
        address.firstname = firstNameField.getText().toString().trim();
        address.lastname = lastNameField.getText().toString().trim();
        address.address_1 = address1Field.getText().toString().trim();
        address.address_2 = address2Field.getText().toString().trim();
        address.city = cityField.getText().toString().trim();
        address.postcode = postcodeField.getText().toString().trim();

        int countryPosition = countrySpinner.getSelectedItemPosition();
        // The range check covers an unselected spinner, which reports -1, and an empty country
        // list.
        if (countryPosition >= 0 && countryPosition < countries.size()) {
            Country country = countries.get(countryPosition);
            address.country_id = country.getCountry_id();
            address.country = country.getName();
            address.iso_code_2 = country.getIso_code_2();
            address.iso_code_3 = country.getIso_code_3();
            address.address_format = country.getAddress_format();
        }
        int zonePosition = zoneSpinner.getSelectedItemPosition();
        // When zones exist but none is selected, the address keeps its previous zone; only a
        // country without zones clears all three zone fields.
        if (zonePosition >= 0 && zonePosition < zones.size()) {
            Country.Zone zone = zones.get(zonePosition);
            address.zone_id = zone.getZone_id();
            address.zone = zone.getName();
            address.zone_code = zone.getCode();
        } else if (zones.isEmpty()) {
            address.zone_id = null;
            address.zone = null;
            address.zone_code = null;
        }
        return address;
    }

    private void selectCountry(int position, String zoneId) {
        // Guards newAddress and setAddress against an empty country list, where position 0 does
        // not exist.
        if (position < countries.size()) {
            countrySpinner.setSelection(position);
        }
        // Runs even when the position is out of range, which leaves zones empty.
        fillZones(position, zoneId);
    }

    private void fillZones(int countryPosition, String zoneId) {
        // Recorded before the spinner changes so the listener can tell this position is already
        // loaded.
        zoneCountryPosition = countryPosition;
        // Starts empty so a country without zones, or an invalid position, gives an empty spinner.
        zones = new ArrayList<>();
        if (countryPosition >= 0 && countryPosition < countries.size() && countries.get(countryPosition).getZone() != null) {
            zones = countries.get(countryPosition).getZone();
        }
        List<String> zoneNames = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < zones.size(); i++) {
            zoneNames.add(zones.get(i).getName());
            // If no zone id matches, index 0 stays selected; with repeated ids the last match
            // wins.
            if (zoneId != null && zoneId.equals(zones.get(i).getZone_id())) {
                selected = i;
            }
        }
        zoneSpinner.setAdapter(createAdapter(zoneNames));
        // setSelection is skipped on an empty adapter, which has no position 0.
        if (!zones.isEmpty()) {
            zoneSpinner.setSelection(selected);
        }
    }

    private ArrayAdapter<String> createAdapter(List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
