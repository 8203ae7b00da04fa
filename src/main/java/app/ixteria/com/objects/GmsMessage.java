/*
 * Serializable game message with the same game-state fields as BtMessage, but it stands alone
 * rather than extending a device class. It carries its own string id and maps player slots to
 * GmsDevice instead of BtDevice. Every non-enum value class it references here is Serializable, so
 * the whole object graph can be written out together.
 */
package app.ixteria.com.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class GmsMessage implements Serializable {
    private static final long serialVersionUID = 5950169519310163575L;
    public String id;
    public HashMap<Enums.Players, String> nicknameList;
    public HashMap<Enums.Players, String> randomCardList;
    public HashMap<Enums.Players, GmsDevice> playerMap;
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
