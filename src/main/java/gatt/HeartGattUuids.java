package gatt;

/** The heart strap's UUID table under the name the rower screen uses (see GattUuidUtils). */
public class HeartGattUuids extends GattUuidUtils {
}
