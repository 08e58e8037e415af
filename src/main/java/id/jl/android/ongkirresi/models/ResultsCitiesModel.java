/*
 * Gson target for one city entry. SerializedName maps the snake_case JSON keys onto camel-case
 * fields, while province and type match their keys by name. Any conversion to City's int fields
 * happens in the caller.
 */
package id.jl.android.ongkirresi.models;

import com.google.gson.annotations.SerializedName;

/**
 * One city as the API sends it; every value is text.
 */
public class ResultsCitiesModel {
    @SerializedName("city_id")
    private String cityId;

    @SerializedName("province_id")
    private String provinceId;

    private String province;

    private String type;

    @SerializedName("city_name")
    private String cityName;

    @SerializedName("postal_code")
    private String postalCode;

    public String getCityId() {
        return cityId;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public String getProvince() {
        return province;
    }

    public String getType() {
        return type;
    }

    public String getCityName() {
        return cityName;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
