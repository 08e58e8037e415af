/*
 * Holds app-wide static, non-final settings: the web API key and base URL, plus the local database
 * directory, file name and version number.
 */
package id.jl.android.ongkirresi.utils;

public class GlobalConfig {
    public static String API_KEY = "YOUR_API_KEY";
    public static String API_URL = "https://rajaongkir.com/api/basic/";

    public static String DB_PATH = "/data/data/id.jl.android.ongkirresi/databases/";
    public static String DB_NAME = "db.ongkirresi";
    public static int DATABASE_VERSION = 2;

}
