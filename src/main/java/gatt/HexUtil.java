package gatt;

/** Bytes as the text the screens split: upper-case hex pairs separated by spaces ("A5 55 03 5A"). */
public class HexUtil {
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
