/*
 * Holds the heart-rate strap's GATT UUIDs as lower-case strings and a map from UUID to a readable
 * name, filled once in the static block. The alias fields are copied from NOTIFY_UUID and
 * WRITE_UUID when the class initialises, so assigning one later leaves the others unchanged.
 * lookup and its synonyms getName, nameOf and resolveName all return the mapped name or the
 * caller's default.
 */
package gatt;

import java.util.HashMap;

/**
 * GATT UUIDs of the heart-rate strap: the standard Heart Rate service (180d), its Heart Rate
 * Measurement characteristic (2a37, notify) and Heart Rate Control Point (2a39, write). The
 * screens know each UUID under several names; every name holds the same value.
 */
public class GattUuidUtils {
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    public static final String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";

    /**
     * Not final, unlike HEART_RATE_SERVICE, so they can be reassigned.
     */
    public static String NOTIFY_UUID = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String WRITE_UUID = "00002a39-0000-1000-8000-00805f9b34fb";

    public static String HEART_NOTIFY_UUID = NOTIFY_UUID;
    public static String HEART_NOTIFY = NOTIFY_UUID;
    public static String NOTIFY_CHARACTERISTIC = NOTIFY_UUID;
    public static String NOTIFY_CHARACTERISTIC_UUID = NOTIFY_UUID;
    public static String UUID_DATA = NOTIFY_UUID;
    public static String notifyUuid = NOTIFY_UUID;

    public static String HEART_WRITE_UUID = WRITE_UUID;
    public static String HEART_WRITE = WRITE_UUID;
    public static String WRITE_CHARACTERISTIC = WRITE_UUID;
    public static String WRITE_CHARACTERISTIC_UUID = WRITE_UUID;
    public static String UUID_COMMAND = WRITE_UUID;
    public static String writeUuid = WRITE_UUID;

    static {
        attributes.put(HEART_RATE_SERVICE, "Heart Rate Service");
        attributes.put(NOTIFY_UUID, "Heart Rate Measurement");
        attributes.put(WRITE_UUID, "Heart Rate Control Point");
        // These three have names here but no constant fields.
        attributes.put("00002a38-0000-1000-8000-00805f9b34fb", "Body Sensor Location");
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        // Keys must match exactly, in lower case as UUID.toString gives them: the 180a UUID maps
        // to "Device Information Service", and any UUID not in the map returns defaultName.
        return name == null ? defaultName : name;
    }

    public static String getName(String uuid, String defaultName) {
        return lookup(uuid, defaultName);
    }

    public static String nameOf(String uuid, String defaultName) {
        return lookup(uuid, defaultName);
    }

    public static String resolveName(String uuid, String defaultName) {
        return lookup(uuid, defaultName);
    }
}
