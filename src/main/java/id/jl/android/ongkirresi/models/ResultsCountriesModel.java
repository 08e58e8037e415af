/*
 * Gson target for one country entry; Gson fills these fields by reflection from the keys
 * country_id and country_name, without setters.
 */
package id.jl.android.ongkirresi.models;

import com.google.gson.annotations.SerializedName;

/**
 * One destination country as the API sends it.
 */
public class ResultsCountriesModel {
    @SerializedName("country_id")
    private String countryId;

    @SerializedName("country_name")
    private String countryName;

    public String getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }
}
