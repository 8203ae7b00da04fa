/*
 * Serializable plain record of a device's name, address, nickname and card theme, with no
 * behaviour.
 */
package app.ixteria.com.objects;

import java.io.Serializable;

public class BtDevice implements Serializable {
    private static final long serialVersionUID = 5950169519310163575L;
    public String deviceName;
    public String deviceAddress;
    public String nickname;
    public String cardThemeName;
}
