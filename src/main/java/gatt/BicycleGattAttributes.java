package gatt;

/** The machines' UUID table under the name the bike screen uses (see GattUuids). */
public class BicycleGattAttributes extends GattUuids {
}
