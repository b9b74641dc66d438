/*
 * io.socket.emitter.Emitter under the obfuscated build's names: its Listener is a_3, whose call is a.
 */
package t1;

import io.socket.emitter.Emitter;

public class a_2 extends Emitter {

    public interface a_3 extends Emitter.Listener {
        void a(Object... args);

        default void call(Object... args) {
            a(args);
        }
    }
}
