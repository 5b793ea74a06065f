/*
 * Reports the fixed platform target string "neoforge" to callers of getCurrentTarget.
 */
package architectury_inject_OSCobblemonLibrary_common_7a9d822171a14e9593a58f8b7316301a_0f937d67e49d46366befe1ba5eee92d41afadf02d04b520819a49627b566a9d3common140devjar;

public final class PlatformMethods {
    public static String getCurrentTarget(){
        return "neoforge";
    }
}
