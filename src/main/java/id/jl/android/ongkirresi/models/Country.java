package id.jl.android.ongkirresi.models;

import com.j256.ormlite.field.DatabaseField;

import id.jl.android.ongkirresi.data.Repo;

/**
 * One destination country of the master data.
 */
public class Country {
    @DatabaseField(id = true)
    int countryId;

    @DatabaseField
    String countryName;

    public Country() {

    }

    public Country(int countryId, String countryName) {
        this.countryId = countryId;
        this.countryName = countryName;
    }

    public int getCountryId() {
        return countryId;
    }

    /**
     * Creates the row if no row has this countryId, otherwise updates it.
     */
    public int save(Repo repo) {
        if (repo.Countries.getByCountryId(countryId) == null) {
            return repo.Countries.create(this);
        } else {
            return repo.Countries.update(this);
        }
    }

    @Override
    public String toString() {
        return countryName;
    }
}
