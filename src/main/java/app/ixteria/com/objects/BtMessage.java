/*
 * Serializable message that extends BtDevice, so one instance carries the sender's device fields
 * plus game state. That state includes per-player maps of nicknames, cards, devices and decks,
 * card lists, the turn, hints, hands played keyed by string, and a GameStat.
 */
package app.ixteria.com.objects;

import java.util.ArrayList;
import java.util.HashMap;

public class BtMessage extends BtDevice
{
    private static final long serialVersionUID = 5950169519310163575L;
    public HashMap<Enums.Players, String> nicknameList;
    public HashMap<Enums.Players, String> randomCardList;
    public HashMap<Enums.Players, BtDevice> playerMap;
    public HashMap<Enums.Players, Player> deckCard;
    public ArrayList<Card> fiveCard;
    public String cardImageName;
    public int cardPosition;
    public int timeUp;
    public Enums.Players playerTurn;
    public Enums.CardType troopType;
    public ArrayList<Enums.Hint> hints;
    public HashMap<String, Hand> handPlayed;
    public Enums.ActionType actionType;
    public GameStat gameStat;
    public int handCount;
}
