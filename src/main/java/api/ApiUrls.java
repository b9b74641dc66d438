/*
 * The same URL constants as net.ApiUrls under the name some screens import.
 */
package api;

public class ApiUrls extends net.ApiUrls {
    public static final String enemyMatchUrl = HOST + "/api/pk/enemyMatch";
    public static final String matchUrl = HOST + "/api/pk/match";
}
