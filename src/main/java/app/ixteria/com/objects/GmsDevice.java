/*
 * Serializable record of one participant that ties a player slot to an id, name, nickname and card
 * theme.
 */
package app.ixteria.com.objects;

import java.io.Serializable;

public class GmsDevice implements Serializable {
    private static final long serialVersionUID = 5950169519310163575L;
    public Enums.Players player;
    public String nickname;
    public String cardThemeName;
    public String id;
    public String name;
}
