/*
 * The same HTTP helper as net.HttpClient under the name RankFragment imports.
 */
package app.network;

public class HttpClient extends net.HttpClient {
}
