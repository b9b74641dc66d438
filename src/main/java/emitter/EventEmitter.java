/*
 * io.socket.emitter.Emitter under the name LiveActivity imports: its Listener's call is onEvent.
 */
package emitter;

import io.socket.emitter.Emitter;

public class EventEmitter extends Emitter {

    public interface Listener extends Emitter.Listener {
        void onEvent(Object... args);

        default void call(Object... args) {
            onEvent(args);
        }
    }
}
