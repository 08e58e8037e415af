/*
 * Gson target for a countries answer: the top-level rajaongkir key holds a status and a list of
 * ResultsCountriesModel entries.
 */
package id.jl.android.ongkirresi.models;

/**
 * Answer of the "internationalDestination" request.
 */
public class ModelCountriesContainer {
    private Rajaongkir<ResultsCountriesModel> rajaongkir;

    public Rajaongkir<ResultsCountriesModel> getRajaongkir() {
        return rajaongkir;
    }
}
