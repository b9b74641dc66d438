// The Unity engine's side of the 3-D scenes for the start command: it calls the top activity's
// methods by name, as the engine does (`unity METHOD ARGS...`, an argument with spaces in quotes),
// and prints the messages the app sent the engine through the UnityPlayer stand-in.
package host;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UnityEngine {
    private static int shown;

    private UnityEngine() {
    }

    /** Calls top.method(args...), the arguments converted to the parameters' types; prints the answer. */
    static void call(Activity top, String method, String args) throws Exception {
        // words, or "quoted text" holding spaces (a time such as "2026-12-16 20:00:00")
        List<String> words = new ArrayList<>();
        Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(args == null ? "" : args);
        while (word.find()) {
            words.add(word.group(1) != null ? word.group(1) : word.group(2));
        }
        String[] a = words.toArray(new String[0]);
        for (Method m : top.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == a.length) {
                Object[] values = new Object[a.length];
                try {
                    for (int i = 0; i < a.length; i++) {
                        values[i] = convert(a[i], m.getParameterTypes()[i]);
                    }
                } catch (NumberFormatException e) {
                    continue; // another method of that name takes these arguments
                }
                Object answer = m.invoke(top, values);
                if (m.getReturnType() != void.class) {
                    System.out.println("unity <- " + method + " = " + answer);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no method " + method + " with " + a.length + " arguments in " + top.getClass().getSimpleName());
    }

    /** Prints the messages sent to the engine since the last print. */
    static void printMessages() {
        synchronized (UnityPlayer.MESSAGES) {
            for (; shown < UnityPlayer.MESSAGES.size(); shown++) {
                System.out.println("unity -> " + UnityPlayer.MESSAGES.get(shown));
            }
        }
    }

    private static Object convert(String text, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
