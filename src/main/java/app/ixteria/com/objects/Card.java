/*
 * Serializable value object for one card: its type, id, strength, image name, and flags for troop
 * and for lowest or highest rank.
 */
package app.ixteria.com.objects;

import java.io.Serializable;

public class Card implements Serializable {
    private static final long serialVersionUID = 5950169519310163575L;
    public Enums.CardType Type;
    public String Id;
    public int Strength;
    public String ImageName;
    public boolean Troop;
    public boolean LowestRank;
    public boolean HighestRank;
}
