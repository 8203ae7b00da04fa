/*
 * Checks single-player rules against GameState, GameScreen2 and CardUtils: who takes a trick, when
 * a hand's score ends the match, what the deal and the five-card pick hold, how the CPU leader
 * picks the trump, that every seat follows the led suit, and that a CPU leading near the end of a
 * hand keeps its trump back. Rule checks build cards by id and call static methods directly. Flow
 * checks start a game and work on GameScreen2's static fields, so the two tests that swap
 * gameStat, dealtCards or trumpSuit put the old values back at the end.
 */
package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import app.ixteria.ai.GameState;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import cards.CardUtils;
import ui.CardActor;

public class SinglePlayerRulesTest {

    /**
     * Looks a seat up in the static GameScreen2.players map, whose values need a cast to Player.
     */
    static Player player(Enums.Players p) {
        return (Player) GameScreen2.players.get(p);
    }

    /**
     * Creates one card from its id through CardUtils; the Troop flag comes from the argument
     * alone, not from any chosen trump, so each caller decides it.
     */
    static Card card(String id, boolean troop) {
        Card c = (Card) CardUtils.createCards(Arrays.asList(id)).get(0);
        c.Troop = troop;
        return c;
    }

    /** Ids: suit letter then 1 (ace, strongest) to 13 (two); H13 is the 2 of hearts. */
    static Enums.Players winner(String p1, String p3, String p2, String p4, Enums.CardType troop) {
        // Seats are filled in play order Player1, Player3, Player2, Player4 with CardPosition 1 to
        // 4, so p1 is always the led card.
        HashMap<Enums.Players, HandDetail> played = new HashMap<>();
        String[] ids = {p1, p3, p2, p4};
        Enums.Players[] seats = {Enums.Players.Player1, Enums.Players.Player3, Enums.Players.Player2, Enums.Players.Player4};
        for (int i = 0; i < 4; i++) {
            HandDetail d = new HandDetail();
            // A card is a troop when its suit letter equals the first letter of the troop suit's
            // name: with Diamond, "D13" and "D12" are marked and "S1" is not.
            d.Card = card(ids[i], ids[i].charAt(0) == troop.name().charAt(0));
            d.CardPosition = i + 1;
            played.put(seats[i], d);
        }
        Hand hand = new Hand();
        hand.CardPlayed = played;
        HashMap<String, Hand> hands = new HashMap<>();
        // The trick is stored under key "4", the same number passed to findTrickWinner along with
        // the led card, Player1's.
        hands.put("4", hand);
        return GameState.findTrickWinner(played.get(Enums.Players.Player1).Card, 4, hands);
    }

    @Test
    public void trickGoesToTheHighestLedCardUnlessTroopedOrTheTwoOfHearts() {
        // led spade 10; a club ace of another suit does not count
        assertEquals(Enums.Players.Player2, winner("S4", "C1", "S2", "S9", Enums.CardType.Diamond));
        // a low troop beats the led suit, the higher troop wins
        assertEquals(Enums.Players.Player4, winner("S1", "D13", "S2", "D12", Enums.CardType.Diamond));
        // the 2 of hearts beats the troops
        assertEquals(Enums.Players.Player3, winner("S1", "H13", "D1", "S2", Enums.CardType.Diamond));
    }

    @Test
    public void matchPointSevenAndFiftyTwo() throws Exception {
        start();
        run(() -> {
            // The game's own GameStat is set aside and put back at the end, because checkMatchOver
            // reads and writes the static GameScreen2.gameStat.
            GameStat saved = GameScreen2.gameStat;
            GameStat stat = new GameStat();
            GameScreen2.gameStat = stat;
            // At 7 to 0 the match is not over yet but IsSeven is flagged; one trick for Team2 then
            // makes 7 to 1, which ends it for Team1 with one match point.
            stat.Team1HandScore = 7;
            assertFalse(GameScreen2.checkMatchOver());
            assertTrue(stat.IsSeven);
            stat.Team2HandScore = 1;
            assertTrue(GameScreen2.checkMatchOver());
            assertEquals(1, stat.Team1MatchScore);
            assertEquals(Enums.Team.Team1, stat.TeamWinning);

            // The same GameStat is reused, so the Team1 match point above is still there; 4 to 7
            // gives Team2 its point.
            stat.Team1HandScore = 4;
            stat.Team2HandScore = 7;
            assertTrue(GameScreen2.checkMatchOver());
            assertEquals(1, stat.Team2MatchScore);
            assertEquals(Enums.Team.Team2, stat.TeamWinning);

            // At 13 to 0 IsFiftyTwo is set and IsSeven must be off, even though this object had
            // IsSeven set in the first case.
            stat.Team1HandScore = 13;
            stat.Team2HandScore = 0;
            assertTrue(GameScreen2.checkMatchOver());
            assertTrue(stat.IsFiftyTwo);
            assertFalse(stat.IsSeven);
            assertEquals(Enums.Team.Team1, stat.TeamWinning);
            GameScreen2.gameStat = saved;
        });
    }

    @Test
    public void dealGivesFourHandsOfThirteenWithAFaceCardEach() {
        // dealHands returns a raw map keyed by seat, so each Player is cast out of it.
        HashMap players = CardUtils.dealHands();
        HashSet<String> ids = new HashSet<>();
        for (Enums.Players p : Enums.Players.values()) {
            Player player = (Player) players.get(p);
            assertEquals(13, player.Cards.size());
            assertTrue(CardUtils.hasFaceCard(player.Cards));
            // Seats whose ordinal is below 2 belong to Team1, the rest to Team2.
            assertEquals(p.ordinal() < 2 ? Enums.Team.Team1 : Enums.Team.Team2, player.Team);
            for (Card c : player.Cards) ids.add(c.Id);
        }
        // 52 distinct ids across four hands of 13 means no card was dealt twice.
        assertEquals(52, ids.size());
        List<Card> hand = ((Player) players.get(Enums.Players.Player1)).Cards;
        ArrayList<Card> sorted = new ArrayList<>(hand);
        // The dealt hand must already be in typeThenStrengthComparator order: sorting a copy must
        // leave it unchanged.
        sorted.sort(GameState.typeThenStrengthComparator);
        assertEquals(sorted, hand);
        // pickHand takes five distinct cards from Player1's own hand, at least one of them a face
        // card.
        ArrayList<Card> five = CardUtils.pickHand(players, Enums.Players.Player1);
        assertEquals(5, new HashSet<>(five).size());
        assertTrue(hand.containsAll(five) && CardUtils.hasFaceCard(five));
    }

    @Test
    public void cpuLeaderPicksTheTroopFromItsBestCard() throws Exception {
        start();
        run(() -> {
            ArrayList saved = GameScreen2.dealtCards;
            Enums.CardType savedTroop = GameScreen2.trumpSuit;
            // Of C6, D4 and H3 the strongest is H3, since a lower number is stronger, so hearts
            // become the trump; adding S1, the spade ace, moves the pick to spades.
            GameScreen2.dealtCards = new ArrayList<>(Arrays.asList(card("C6", false), card("D4", false), card("H3", false)));
            GameScreen2.pickTrumpSuit();
            assertEquals(Enums.CardType.Heart, GameScreen2.trumpSuit);
            GameScreen2.dealtCards.add(card("S1", false));
            GameScreen2.pickTrumpSuit();
            assertEquals(Enums.CardType.Spade, GameScreen2.trumpSuit);
            GameScreen2.dealtCards = saved;
            GameScreen2.trumpSuit = savedTroop;
        });
    }

    @Test
    public void player1AndTheCpusFollowTheLedSuit() throws Exception {
        newSinglePlayerGame();
        chooseTroop();
        // arranged: Player4 leads, through the call the CPU uses, a suit Player1 holds with others
        Card lead = onGdx(() -> {
            ArrayList<Card> p1 = player(Enums.Players.Player1).Cards;
            // Cards passing isHeartStrengthOne are skipped on both sides, so Player1 is sure to
            // hold a plain card of the led suit and a plain card of another suit.
            Card c = player(Enums.Players.Player4).Cards.stream().filter(l -> !GameState.isHeartStrengthOne(l)
                    && p1.stream().anyMatch(m -> m.Type == l.Type && !GameState.isHeartStrengthOne(m))
                    && p1.stream().anyMatch(m -> m.Type != l.Type && !GameState.isHeartStrengthOne(m))).findFirst().get();
            // playCard is called as the CPU calls it, with currentTurn already naming Player4.
            GameScreen2.currentTurn = Enums.Players.Player4;
            GameScreen2.playCard(c, c, null, true);
            GameScreen2.disableHand();
            return c;
        });
        // Waits, within the given limit, until it is Player1's turn and one of its cards can be
        // touched.
        until(() -> GameScreen2.currentTurn == Enums.Players.Player1 && SinglePlayerTest.firstTouchable() != null, 5);
        HashMap<Enums.Players, ArrayList<Card>> held = onGdx(() -> {
            Hand trick = (Hand) GameScreen2.handHistory.get("1");
            CardActor off = null, follow = null;
            for (Object o : GameScreen2.handSprites) {
                CardActor a = (CardActor) o;
                // isHeartStrengthOne cards are left out of both picks, since the check at the end
                // accepts them whatever suit was led.
                if (GameState.isHeartStrengthOne(a.card)) continue;
                if (a.card.Type == lead.Type) follow = a; else off = a;
            }
            // Dragging the off-suit card up is refused: it is not played, stays in Player1's hand,
            // and the trick still holds only the lead.
            dragUp(off);
            assertFalse(off.played);
            assertTrue(player(Enums.Players.Player1).Cards.contains(off.card));
            assertEquals(1, trick.CardPlayed.size());
            dragUp(follow);
            assertTrue(follow.played);
            assertEquals(2, trick.CardPlayed.size());
            HashMap<Enums.Players, ArrayList<Card>> hands = new HashMap<>();
            // Player3 and Player2 play after Player1 in this trick, so their hands are copied now,
            // before their plays take a card out.
            hands.put(Enums.Players.Player3, new ArrayList<>(player(Enums.Players.Player3).Cards));
            hands.put(Enums.Players.Player2, new ArrayList<>(player(Enums.Players.Player2).Cards));
            return hands;
        });
        until(() -> ((Hand) GameScreen2.handHistory.get("1")).Closed, 10);
        run(() -> {
            for (Enums.Players p : held.keySet()) {
                Card played = ((Hand) GameScreen2.handHistory.get("1")).CardPlayed.get(p).Card;
                // Only a seat that held a plain card of the led suit is checked; a seat without
                // one may play anything.
                if (held.get(p).stream().anyMatch(c -> c.Type == lead.Type && !GameState.isHeartStrengthOne(c))) {
                    assertTrue(p + " " + played.Id, played.Type == lead.Type || GameState.isHeartStrengthOne(played));
                }
            }
        });
    }

    @Test
    public void aCpuOneTrickFromTheHandHoldsItsTroopsBack() throws Exception {
        newSinglePlayerGame();
        Enums.CardType troop = chooseTroop();
        // arranged: Team1 leads 6-3 after nine tricks, no hints; Player4 leads the tenth holding
        // the troop ace (its only top card) and three low cards of another suit
        Card led = onGdx(() -> {
            // Team1 at 6 is one trick short of the 7 that checkMatchOver flags as a seven.
            GameStat stat = new GameStat();
            stat.Team1HandScore = 6;
            stat.Team2HandScore = 3;
            GameScreen2.gameStat = stat;
            GameScreen2.handNumber = 9;
            GameScreen2.currentTurn = GameScreen2.startingPlayer = Enums.Players.Player4;
            for (Enums.Players p : Enums.Players.values()) player(p).Hints = new ArrayList<>();
            // The other suit is clubs, or diamonds when clubs are trump, so the three low cards
            // are never trump; t is the trump's letter, so t + "1" is its ace.
            String other = troop == Enums.CardType.Club ? "D" : "C", t = troop.name().substring(0, 1);
            ArrayList<Card> hand = new ArrayList<>(Arrays.asList(card(t + "1", true),
                    card(other + "5", false), card(other + "6", false), card(other + "7", false)));
            player(Enums.Players.Player4).Cards = hand;
            GameScreen2.playAiTurnAfterReset(Enums.Players.Player4);
            // With handNumber at 9, the trick Player4 opens is stored under key "10".
            return ((Hand) GameScreen2.handHistory.get("10")).CardPlayed.get(Enums.Players.Player4).Card;
        });
        assertFalse(led.Id, led.Troop);
    }
}
