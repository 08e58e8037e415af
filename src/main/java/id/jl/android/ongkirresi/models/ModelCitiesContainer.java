package id.jl.android.ongkirresi.models;

/**
 * Answer of the "city" and "internationalOrigin" requests.
 */
public class ModelCitiesContainer {
    private Rajaongkir<ResultsCitiesModel> rajaongkir;

    public Rajaongkir<ResultsCitiesModel> getRajaongkir() {
        return rajaongkir;
    }
}
