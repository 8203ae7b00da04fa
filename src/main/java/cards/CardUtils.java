/*
 * Builds and deals the 52-card deck used by the game. Card ids such as "C1" or "D13" map to image
 * numbers 1 to 52, and texture atlases supply the image regions stored under those numbers. Card
 * objects are made from the ids, each with a strength of 14 minus the number after the suit
 * letter. The image-name, region and theme-region maps are static caches filled lazily on first
 * use, and reloadRegions rebuilds the region map and hands it to the two multiplayer screens.
 * dealHands builds fresh decks until each of the four hands holds a card of strength 10 to 12,
 * then passes the hands to PlayerSetup to become Player objects.
 */
package cards;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.Player;

import app.ixteria.ai.GameState;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import game.MultiplayerGameScreen2;
import game.MultiplayerScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class CardUtils {

    /**
     * Full deck from createAllCards, set by dealHands on its first call.
     */
    public static ArrayList allCards;

    /**
     * Cache mapping each card id to its image number, e.g. "C2" to "5"; createCards or
     * createAllCards builds it on first use.
     */
    public static HashMap imageNames;
    /**
     * Cache mapping image numbers and the keys "b1fv" and "b2fv" to atlas regions; loadRegions
     * fills it once and reloadRegions replaces it.
     */
    public static HashMap regions;
    /**
     * Theme regions keyed "3" to "18", filled once by loadThemeRegions.
     */
    public static HashMap themeRegions;

    /**
     * * build a hashmap reference with card names *
     */
    public static HashMap buildImageNameMap() {

        // This local map shadows the static field, so the method returns a fresh map and its
        // callers must store it in the cache themselves.
        HashMap imageNames = new HashMap();
        int clubNumber = 1;
        int spadeNumber = 1;
        int heartNumber = 1;
        int diamondNumber = 1;

        // Each suit takes every fourth number from its own offset: clubs get 1, 5, ..., 49, spades
        // 2 to 50, hearts 3 to 51 and diamonds 4 to 52. For example, "H3" maps to 3 + 2*4 = 11.
        for (int c = 1; c <= 52; c += 4) {
            imageNames.put("C" + String.valueOf(clubNumber), String.valueOf(c));
            clubNumber += 1;
        }

        for (int s = 2; s <= 52; s += 4) {
            imageNames.put("S" + String.valueOf(spadeNumber), String.valueOf(s));
            spadeNumber += 1;
        }

        for (int h = 3; h <= 52; h += 4) {
            imageNames.put("H" + String.valueOf(heartNumber), String.valueOf(h));
            heartNumber += 1;
        }

        for (int d = 4; d <= 52; d += 4) {
            imageNames.put("D" + String.valueOf(diamondNumber), String.valueOf(d));
            diamondNumber += 1;
        }

        return imageNames;
    }

    /**
     * * load all card regions from the selected card collection atlas file *
     */
    public static HashMap loadRegions() {

        // The map is built only once, so later calls return the cached regions even if the card
        // collection setting has changed; reloadRegions rebuilds them.
        if (regions == null) {
            regions = new HashMap();
            
            FileHandle handle;
            // A setting of "1" selects the CardCollection atlas and any other value selects
            // NewCardCollection; getCardOld must not return null here.
            if (GameState.getCardOld().equals("1")) {
                handle = Gdx.files.internal("CardCollection.txt");
            } else {
                handle = Gdx.files.internal("NewCardCollection.txt");
            }
            TextureAtlas atlas = new TextureAtlas(handle);
            
            // Atlas regions are named "1" to "52" to match the image numbers from
            // buildImageNameMap, and findRegion gives null for a name the atlas lacks.
            for (int i = 1; i <= 52; i++) {
                regions.put(String.valueOf(i), atlas.findRegion(String.valueOf(i)));
            }
            // The two extra regions are stored under their own atlas names.
            regions.put("b1fv", atlas.findRegion("b1fv"));
            regions.put("b2fv", atlas.findRegion("b2fv"));
        }

        return regions;
    }

    /**
     * * load card theme regions from cardTheme.txt atlas file
     *
     *
     */
    public static HashMap loadThemeRegions() {

        if (themeRegions == null) {
            themeRegions = new HashMap();

            TextureAtlas atlas = new TextureAtlas(Gdx.files.internal("cardTheme.txt"));

            // Sixteen theme regions, named "3" through "18".
            for (int i = 3; i <= 18; i++) {
                themeRegions.put(String.valueOf(i), atlas.findRegion(String.valueOf(i)));
            }
        }

        return themeRegions;
    }

    /**
     * *
     * parse card type from string
     */
    static Enums.CardType parseType(String card) {

        // Club stays as the result when the first letter is not C, D, H or S.
        Enums.CardType output = Enums.CardType.Club;

        // The id must be non-empty, or substring throws.
        switch (card.substring(0, 1)) {
            case "C":
                output = Enums.CardType.Club;
                break;
            case "D":
                output = Enums.CardType.Diamond;
                break;
            case "H":
                output = Enums.CardType.Heart;
                break;
            case "S":
                output = Enums.CardType.Spade;
                break;
        }

        // An id containing "C" anywhere ends as Club, whatever its first letter.
        if (card.contains("C")) {
            output = Enums.CardType.Club;
        }

        return output;

    }

    /**
     * *
     * build the cards from card names
     */
    public static ArrayList createCards(List cardNames) {

        // Cards come back in the order of cardNames; each id must be one letter followed by a
        // number, or parseStrength throws NumberFormatException.
        ArrayList output = new ArrayList();

        if (imageNames == null) {
            imageNames = buildImageNameMap();
        }

        Iterator iterator = cardNames.iterator();
        while (iterator.hasNext()) {

            Card card = new Card();
            String id = (String) iterator.next();

            card.Id = id;
            // Null when the id is not a key of the map.
            card.ImageName = (String) imageNames.get(id);
            // For example, "D13" gives strength 1 with LowestRank true, and "D1" gives 13 with
            // HighestRank true.
            card.Strength = parseStrength(id);
            card.Troop = false;
            card.Type = parseType(id);
            card.HighestRank = (card.Strength == 13);
            card.LowestRank = (card.Strength == 1);
            output.add(card);

        }

        return output;
    }

    /**
     * Makes one Card per entry of the image-name map, 52 in all, in the map's iteration order,
     * which HashMap does not fix.
     */
    public static ArrayList createAllCards() {

        ArrayList output = new ArrayList();

        if (imageNames == null) {
            imageNames = buildImageNameMap();
        }

        Iterator iter = imageNames.entrySet().iterator();
        while (iter.hasNext()) {

            Card card = new Card();
            Map.Entry e = (Map.Entry) iter.next();

            // Each key holds exactly one suit letter followed by digits, so only one of the four
            // blocks below fills the card; e.g. "S12" gets strength 14 - 12 = 2.
            if (((String) e.getKey()).contains("C")) {
                card.Id = (String) e.getKey();
                card.ImageName = (String) e.getValue();
                card.Strength = 14 - Integer.parseInt(((String) e.getKey()).replace("C", ""));
                card.Troop = false;
                card.Type = Enums.CardType.Club;
                card.HighestRank = (card.Strength == 13);
                card.LowestRank = (card.Strength == 1);
            }

            if (((String) e.getKey()).contains("S")) {
                card.Id = (String) e.getKey();
                card.ImageName = (String) e.getValue();
                card.Strength = 14 - Integer.parseInt(((String) e.getKey()).replace("S", ""));
                card.Troop = false;
                card.Type = Enums.CardType.Spade;
                card.HighestRank = (card.Strength == 13);
                card.LowestRank = (card.Strength == 1);
            }

            if (((String) e.getKey()).contains("H")) {
                card.Id = (String) e.getKey();
                card.ImageName = (String) e.getValue();
                card.Strength = 14 - Integer.parseInt(((String) e.getKey()).replace("H", ""));
                card.Troop = false;
                card.Type = Enums.CardType.Heart;
                card.HighestRank = (card.Strength == 13);
                card.LowestRank = (card.Strength == 2);
            }

            if (((String) e.getKey()).contains("D")) {
                card.Id = (String) e.getKey();
                card.ImageName = (String) e.getValue();
                card.Strength = 14 - Integer.parseInt(((String) e.getKey()).replace("D", ""));
                card.Troop = false;
                card.Type = Enums.CardType.Diamond;
                card.HighestRank = (card.Strength == 13);
                card.LowestRank = (card.Strength == 1);
            }

            output.add(card);

        }

        return output;
    }

    /*
     Picks five random cards from the player's hand, making sure
     that at least one face card is among them when the hand has one
     */
    public static ArrayList pickHand(HashMap players, Enums.Players player) {

        // The hand must hold at least five cards, since each pick removes one from the copy and
        // nextInt throws once its size reaches zero.
        ArrayList output = new ArrayList();
        Random rn = new Random();
        ArrayList cards = ((Player) players.get(player)).Cards;
        // Picks are removed from a copy, so the player's own hand is left as it was.
        cards = (ArrayList) cards.clone();

        int n;
        int face = 0;
        for (int i = 0; i <= 4; i++) {

            n = rn.nextInt(cards.size());

            // A face card here means strength 10 to 12.
            if (((Card) cards.get(n)).Strength > 9 && ((Card) cards.get(n)).Strength < 13) {
                face = 1;
            }

            // On the fifth pick, if none of the first four was a face card, the first face card
            // left in the copy replaces the random pick; if none is left, the random pick stands.
            if (i == 4 && face == 0) {
                for (int j = 0; j < cards.size(); j++) {
                    if (((Card) cards.get(j)).Strength > 9 && ((Card) cards.get(j)).Strength < 13) {
                        n = j;
                        break;
                    }
                }
            }

            output.add(cards.get(n));
            cards.remove(n);
        }

        return output;
    }

    /**
     * *
     * strength is 14 minus the number after the suit letter
     *
     */
    static int parseStrength(String card) {

        // Assumes a one-letter prefix; e.g. "H10" gives 14 - 10 = 4.
        return 14 - Integer.parseInt(card.substring(1));
    }

    /*
     Reload regions from the selected card collection and share them with the game screens
     */
    public static void reloadRegions() {

        // Unlike loadRegions, this always rebuilds, so a changed card collection setting takes
        // effect.
        regions = new HashMap();

        FileHandle handle;
        if (GameState.getCardOld().equals("1")) {
            handle = Gdx.files.internal("CardCollection.txt");
        } else {
            handle = Gdx.files.internal("NewCardCollection.txt");
        }
        TextureAtlas atlas = new TextureAtlas(handle);

        for (int i = 1; i <= 52; i++) {
            regions.put(String.valueOf(i), atlas.findRegion(String.valueOf(i)));
        }

        regions.put("b1fv", atlas.findRegion("b1fv"));
        regions.put("b2fv", atlas.findRegion("b2fv"));
        
        // Both screens get the same map object as the cache.
        MultiplayerScreen.atlasRegions = regions;
        MultiplayerGameScreen2.cardImages = regions;
    }

    /*
     Deals each player a hand of 13 cards, with a face card guaranteed
     */
    public static HashMap dealHands() {

        ArrayList player1 = new ArrayList();
        ArrayList player2 = new ArrayList();
        ArrayList player3 = new ArrayList();
        ArrayList player4 = new ArrayList();
        int n, i;
        boolean continuePlaying = false;
        Random rn = new Random();

        Enums.Players turn = Enums.Players.Player1;

        // Only filled once; the deals below build their own decks.
        if (CardUtils.allCards == null) {
            CardUtils.allCards = CardUtils.createAllCards();
        }

        while (!continuePlaying) {
            // Dealing removes cards from the deck, so each attempt starts from a new one.
            ArrayList cards = CardUtils.createAllCards();
            turn = Enums.Players.Player1;

            // deal one random card to each player in turn
            for (i = 0; i <= 52; i++) {
                // Dealing 52 cards in turn order gives each player 13; the loop would allow 53
                // passes, but the empty-deck check ends it after the 52nd.
                n = rn.nextInt(cards.size());

                switch (turn) {
                    case Player1:
                        player1.add(cards.get(n));
                        turn = Enums.Players.Player2;
                        break;
                    case Player2:
                        player2.add(cards.get(n));
                        turn = Enums.Players.Player3;
                        break;
                    case Player3:
                        player3.add(cards.get(n));
                        turn = Enums.Players.Player4;
                        break;
                    case Player4:
                        player4.add(cards.get(n));
                        turn = Enums.Players.Player1;
                        break;
                    default:
                        break;
                }

                cards.remove(n);

                if (cards.size() == 0) {
                    break;
                }
            }

            // A deal where any hand lacks a card of strength 10 to 12 is discarded and redealt
            // from a new deck. The lists are cleared rather than replaced, so the same four lists
            // end up in the returned map.
            if (CardUtils.hasFaceCard(player1) && CardUtils.hasFaceCard(player2) && CardUtils.hasFaceCard(player3) && CardUtils.hasFaceCard(player4)) {
                continuePlaying = true;
            } else {
                player1.clear();
                player2.clear();
                player3.clear();
                player4.clear();
            }

        }

        HashMap hands = new HashMap();
        hands.put(Enums.Players.Player1, player1);
        hands.put(Enums.Players.Player2, player2);
        hands.put(Enums.Players.Player3, player3);
        hands.put(Enums.Players.Player4, player4);

        // Returns Player objects keyed by Enums.Players, not the raw card lists.
        return PlayerSetup.assignPlayers(hands);
    }

    /*
    Checks if a hand has a face card
    */
    public static boolean hasFaceCard(ArrayList hand) {

        boolean output = false;

        // An empty hand gives false.
        for (Object card : hand) {
            if (((Card) card).Strength > 9 && ((Card) card).Strength < 13) {
                output = true;
                break;
            }
        }

        return output;
    }
}
