package g;

/** The machines' UUID table under the name BicycleActivity imports (see gatt.GattUuids). */
public class GattUuids extends gatt.GattUuids {
}
