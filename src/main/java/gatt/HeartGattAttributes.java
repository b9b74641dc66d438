package gatt;

/** The heart strap's UUID table under the name the bike screen uses (see GattUuidUtils). */
public class HeartGattAttributes extends GattUuidUtils {
}
