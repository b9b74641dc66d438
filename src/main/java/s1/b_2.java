/*
 * io.socket.client.IO.socket(String) under the obfuscated build's name (a).
 */
package s1;

import java.net.URISyntaxException;

public class b_2 {

    public static e_2 a(String uri) throws URISyntaxException {
        return new e_2(uri);
    }
}
