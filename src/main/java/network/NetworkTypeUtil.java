/*
 * The same connection-type helper as net.NetworkTypeUtil under the name QAActivity imports.
 */
package network;

public class NetworkTypeUtil extends net.NetworkTypeUtil {
}
