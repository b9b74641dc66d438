/*
 * Decodes a value with PasswordEncoder.decode and drops its last six characters. For example,
 * "abcdefgh" yields "ab", while a failed decode or a result of six characters or fewer gives "".
 */
package app.util;

import android.text.TextUtils;

public class ValueDecoder {


    public static String decryptValue(String code) {

        String value = null;

        try {
            value = PasswordEncoder.decode(code);
        } catch (Exception e) {
        }

        return !TextUtils.isEmpty(value) && value.length() > 5
                ? value.substring(0, value.length() - 6) : "";
    }



}
