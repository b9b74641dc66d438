package app.util;

/** The one password encoding of register, login and reset (MD5 hex, see AppUtils); it can't be reversed. */
public class PasswordEncoder {

    public static String encode(String password) {
        return AppUtils.encryptPassword(password);
    }

    // MD5 has no inverse: nothing is recovered (ValueDecoder then gives "").
    public static String decode(String encoded) {
        return "";
    }
}
