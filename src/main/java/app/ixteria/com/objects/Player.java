/*
 * Serializable state of one seat: player type, slot id, name, cards held, hints and team.
 */
package app.ixteria.com.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Player implements Serializable {

    private static final long serialVersionUID = 5950169519310163575L;
    public Enums.PlayerType Type;
    public Enums.Players Id;
    public String Name;
    public ArrayList<Card> Cards;
    /**
     * This is a boxed Boolean, so it defaults to null, and unboxing it while unset throws
     * NullPointerException.
     */
    public Boolean Troop;
    public ArrayList<Enums.Hint> Hints;
    public Enums.Team Team;
}
