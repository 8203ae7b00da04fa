/*
 * Serializable record of one round: its id, whether it is closed, the winning team and each
 * player's HandDetail.
 */
package app.ixteria.com.objects;

import java.io.Serializable;
import java.util.HashMap;

public class Hand implements Serializable {
    private static final long serialVersionUID = 5950169519310163575L;
    public int HandId;
    public boolean Closed;
    public Enums.Team TeamWon;
    public HashMap<Enums.Players, HandDetail> CardPlayed;
}
