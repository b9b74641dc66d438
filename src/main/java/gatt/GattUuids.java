/*
 * Holds the UUID strings of the machine's GATT services and characteristics, plus a table that
 * gives them readable names. The static block fills the table once, when the class loads, with
 * eleven entries: the seven machine UUIDs and four standard Bluetooth ones. lookup returns the
 * mapped name or the caller's default. lookupName, nameOf and getName only forward to lookup.
 */
package gatt;

import java.util.HashMap;

/**
 * GATT UUIDs of the fitness machines (bike, rower, elliptical, rope, wheel): the data service
 * 0000fff0 with its notify (fff1) and write (fff2) characteristics, and the alternate service pair
 * 0000ffe0/0000ffe5 with notify ffe4 and write ffe9. The screens know each UUID under several
 * names; every name holds the same value. lookup and its other names give a UUID's display name.
 */
public class GattUuids {
    /**
     * Keys are full 128-bit UUID strings in lower case, and HashMap matching is exact and
     * case-sensitive. "0000FFF1-..." or a 16-bit short form therefore misses and gets the default
     * name.
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_UUID_ALT = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_SERVICE_UUID_ALT = "0000ffe5-0000-1000-8000-00805f9b34fb";

    /**
     * Unlike the three service constants, the characteristic UUIDs are not final and can be
     * reassigned at run time.
     */
    public static String NOTIFY_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String NOTIFY_UUID_ALT = "0000ffe4-0000-1000-8000-00805f9b34fb";
    public static String WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String WRITE_UUID_ALT = "0000ffe9-0000-1000-8000-00805f9b34fb";

    /**
     * Each alias copies its source's value once, when the class initializes. Reassigning
     * NOTIFY_UUID later leaves every alias, and the table key added in the static block, with the
     * old string.
     */
    public static String notifyUuid = NOTIFY_UUID;
    public static String notifyUuidA = NOTIFY_UUID;
    public static String NOTIFY_UUID_1 = NOTIFY_UUID;
    public static String NOTIFY_PRIMARY = NOTIFY_UUID;

    public static String notifyUuidAlt = NOTIFY_UUID_ALT;
    public static String notifyUuidB = NOTIFY_UUID_ALT;
    public static String altNotifyUuid = NOTIFY_UUID_ALT;
    public static String ALT_NOTIFY_UUID = NOTIFY_UUID_ALT;
    public static String NOTIFY_UUID_2 = NOTIFY_UUID_ALT;
    public static String NOTIFY_SECONDARY = NOTIFY_UUID_ALT;

    public static String writeUuid = WRITE_UUID;
    public static String writeUuidA = WRITE_UUID;
    public static String WRITE_UUID_1 = WRITE_UUID;
    public static String WRITE_PRIMARY = WRITE_UUID;

    public static String writeUuidAlt = WRITE_UUID_ALT;
    public static String writeUuidB = WRITE_UUID_ALT;
    public static String altWriteUuid = WRITE_UUID_ALT;
    public static String ALT_WRITE_UUID = WRITE_UUID_ALT;
    public static String WRITE_UUID_2 = WRITE_UUID_ALT;
    public static String WRITE_SECONDARY = WRITE_UUID_ALT;

    static {
        // The table is keyed by the field values as they stand at class load. A later reassignment
        // of a field does not add its new value to the table.
        attributes.put(SERVICE_UUID, "Fitness Machine Data Service");
        attributes.put(SERVICE_UUID_ALT, "Fitness Machine Notify Service");
        attributes.put(WRITE_SERVICE_UUID_ALT, "Fitness Machine Command Service");
        attributes.put(NOTIFY_UUID, "Machine Data");
        attributes.put(NOTIFY_UUID_ALT, "Machine Data (alternate)");
        attributes.put(WRITE_UUID, "Machine Command");
        attributes.put(WRITE_UUID_ALT, "Machine Command (alternate)");
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        // Names stored in the table are never null, so a null from get only means the UUID is
        // absent. A null defaultName then makes the method return null.
        return name == null ? defaultName : name;
    }

    public static String lookupName(String uuid, String defaultName) {
        return lookup(uuid, defaultName);
    }

    public static String nameOf(String uuid, String defaultName) {
        return lookup(uuid, defaultName);
    }

    public static String getName(String uuid, String defaultName) {
        return lookup(uuid, defaultName);
    }
}
