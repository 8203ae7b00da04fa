package app.ixteria.com.objects;

/**
 * Keys for reading a Wi-Fi peer's name and address.
 */
public enum Enums$WifiDeviceDetail
{
    DeviceName, DeviceAddress
}
