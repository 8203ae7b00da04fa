package app.ixteria.com.objects;

/**
 * Connection state of a nearby device as shown in a device list.
 */
public enum Enums$DeviceStatus
{
    Available,
    Connected
}
