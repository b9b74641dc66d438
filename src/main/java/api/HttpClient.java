/*
 * The same HTTP helper as net.HttpClient under the name some screens import.
 */
package api;

public class HttpClient extends net.HttpClient {
}
