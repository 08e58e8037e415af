/*
 * Maps one row of the City table through ORMLite field annotations, with cityId as the primary
 * key. save upserts through the repository's Cities access. ORMLite needs the no-argument
 * constructor to build instances when it reads rows.
 */
package id.jl.android.ongkirresi.models;

import com.j256.ormlite.field.DatabaseField;

import id.jl.android.ongkirresi.data.Repo;

/**
 * One city of the master data. isInternational is 1 for cities that can ship abroad.
 */
public class City {
    /**
     * Primary key; save looks up this value to choose between create and update.
     */
    @DatabaseField(id = true)
    int cityId;

    @DatabaseField
    int provinceId;

    @DatabaseField
    String province;

    @DatabaseField
    String type;

    @DatabaseField
    String cityName;

    @DatabaseField
    int postalCode;

    @DatabaseField
    int isInternational;

    public City() {

    }

    public City(int cityId, int provinceId, String province, String type, String cityName, int postalCode, int isInternational) {
        this.cityId = cityId;
        this.provinceId = provinceId;
        this.province = province;
        this.type = type;
        this.cityName = cityName;
        this.postalCode = postalCode;
        this.isInternational = isInternational;
    }

    public int getCityId() {
        return cityId;
    }

    public void setIsInternational(int isInternational) {
        this.isInternational = isInternational;
    }

    /**
     * Creates the row if no row has this cityId, otherwise updates it.
     */
    public int save(Repo repo) {
        // Looking up first means saving the same city twice updates its row instead of failing on
        // the duplicate key.
        if (repo.Cities.getByCityId(cityId) == null) {
            return repo.Cities.create(this);
        } else {
            return repo.Cities.update(this);
        }
    }

    @Override
    public String toString() {
        // The display text wherever a City is shown through its toString, such as an ArrayAdapter
        // row or its filter.
        return cityName;
    }
}
