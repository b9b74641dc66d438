/*
 * The same URL constants as net.ApiUrls under the name RankFragment imports.
 */
package app.network;

public class ApiUrls extends net.ApiUrls {
    public static final String RANK_BASE_URL = BASE_URL;
}
