/*
 * Serializable packet that carries connection details (server and client IP strings and a port
 * number) and the sender's nickname and device address. It also holds turn and troop choices, the
 * game situation, and flags for a new hand, a new match and client triggering. It repeats the
 * deck, card, hint, hand and score state found in the other message classes.
 */
package app.ixteria.com.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PacketMessage implements Serializable {
    private static final long serialVersionUID = 5950169519310163575L;
    public String serverIP;
    public String clientIP;
    public int portNo;
    public String nickname;
    public String deviceAddress;
    public boolean selectTroop;
    public String cardImageName;
    public Enums.Players playerTurn;
    public Enums.Players playerTroop;
    public Enums.CardType troopType;
    public Enums.GameSituation gameSituation;
    public boolean clientPlayLast;
    public boolean newHand;
    public boolean newMatch;
    public Enums.Team team;
    public boolean triggerClient;
    public Enums.Players nextPlayerTurn;
    public Enums.HostType currentHostType;
    public boolean isVersusMode;
    public HashMap<Enums.Players, String> nicknameList;
    public HashMap<Enums.Players, Player> deckCard;
    public ArrayList<Card> fiveCard;
    public ArrayList<Enums.Hint> player1Hint;
    public HashMap<String, Hand> handPlayed;
    public GameStat gameStat;
}
