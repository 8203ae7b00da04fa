/*
 * Plays single-player games end to end through GameScreen2's static state and the GameStartSupport
 * helpers: a whole match in seat order up to the next deal, the card exchange after a seven or a
 * fifty-two, the pause viewer, the back key and continue, and D-pad input. Earlier results are
 * arranged by writing a GameStat and setting newMatchRequested; each step then waits, within a
 * limit, for a new deal or for a dialog found by its actor name. firstTouchable is also used by
 * SinglePlayerRulesTest.
 */
package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import app.ixteria.ai.GameDialogs;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.Player;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

import ui.CardActor;

public class SinglePlayerTest {

    static Player player(Enums.Players p) {
        return (Player) GameScreen2.players.get(p);
    }

    /**
     * Seat order of play is Player1, Player3, Player2, Player4, then back to Player1; the default
     * branch covers Player4.
     */
    static Enums.Players next(Enums.Players p) {
        switch (p) {
            case Player1: return Enums.Players.Player3;
            case Player3: return Enums.Players.Player2;
            case Player2: return Enums.Players.Player4;
            default: return Enums.Players.Player1;
        }
    }

    @Test
    public void wholeMatchPlaysInTurnAndTheNextMatchIsDealt() throws Exception {
        newSinglePlayerGame();
        Enums.CardType troop = chooseTroop();
        // Every Player1 card must be marked Troop exactly when its suit is the chosen trump.
        assertTrue(onGdx(() -> player(Enums.Players.Player1).Cards.stream().allMatch(c -> c.Troop == (c.Type == troop))));

        // Plays on until one match point has been scored in all.
        playUntil(() -> GameScreen2.gameStat != null
                && GameScreen2.gameStat.Team1MatchScore + GameScreen2.gameStat.Team2MatchScore == 1, 120);
        run(() -> {
            GameStat stat = GameScreen2.gameStat;
            assertTrue(Math.max(stat.Team1HandScore, stat.Team2HandScore) >= 7);
            // One handHistory entry per trick, so the two hand scores add up to the number of
            // tricks played.
            assertEquals(stat.Team1HandScore + stat.Team2HandScore, GameScreen2.handHistory.size());
            assertEquals(2, GameScreen2.scoreGroup.getChildren().size);
            Enums.Players leader = Enums.Players.Player1;
            int team1 = 0;
            // Tricks are keyed "1", "2" and so on as strings, in play order.
            for (int k = 1; k <= GameScreen2.handHistory.size(); k++) {
                Hand hand = (Hand) GameScreen2.handHistory.get(String.valueOf(k));
                assertTrue(hand.Closed);
                Enums.Players[] order = new Enums.Players[4];
                Enums.Players winner = null;
                for (Map.Entry<Enums.Players, HandDetail> e : hand.CardPlayed.entrySet()) {
                    // CardPosition is 1-based, hence the minus one; the entry marked Won names the
                    // trick's winner.
                    order[e.getValue().CardPosition - 1] = e.getKey();
                    if (e.getValue().Won) winner = e.getKey();
                }
                // the last trick's winner leads, then seats follow Player1, Player3, Player2, Player4
                assertEquals("trick " + k, leader, order[0]);
                for (int i = 1; i < 4; i++) assertEquals(next(order[i - 1]), order[i]);
                // Team by ordinal, as in the deal test: ordinals 0 and 1 are Team1.
                assertEquals(winner.ordinal() <= 1 ? Enums.Team.Team1 : Enums.Team.Team2, hand.TeamWon);
                if (hand.TeamWon == Enums.Team.Team1) team1++;
                leader = winner;
            }
            assertEquals(team1, stat.Team1HandScore);
        });
        // The match's players map is kept by reference; a different map plus at least five hand
        // sprites show that the next match has been dealt.
        Object matchPlayers = GameScreen2.players;
        until(() -> GameScreen2.players != matchPlayers && GameScreen2.handSprites != null
                && GameScreen2.handSprites.size() >= 5, 15);
    }

    @Test
    public void sevenLeadsToTheExchangeAndPlayGoesOn() throws Exception {
        newSinglePlayerGame();
        // Kept by reference so the wait below can tell the new deal from the first one.
        Object firstDeal = GameScreen2.handSprites;
        // arranged: Team1 won the last match 7-0
        run(() -> {
            GameStat stat = new GameStat();
            stat.TeamWinning = Enums.Team.Team1;
            stat.Team1MatchScore = 1;
            stat.IsSeven = true;
            GameScreen2.gameStat = stat;
            GameScreen2.newMatchRequested = true;
        });
        until(() -> GameScreen2.handSprites != firstDeal && GameScreen2.handSprites != null
                && GameScreen2.stage.getRoot().findActor("SelectTroopDialog") != null, 10);
        chooseTroop();
        until(() -> GameScreen2.stage.getRoot().findActor("ExchangeDialog") != null, 10);
        // While the exchange dialog shows, Player1's hand is not active.
        assertFalse(GameScreen2.handActive);
        // A copy of Player1's hand, so the end check can find a card it did not hold before.
        ArrayList<Card> before = onGdx(() -> new ArrayList<>(player(Enums.Players.Player1).Cards));
        Card given = onGdx(() -> {
            tap(GameDialogs.okButton);
            assertTrue(GameScreen2.exchangeInProgress);
            CardActor first = firstTouchable();
            // In this seven case one touched card brings up CardWarningDialog; No refuses it, and
            // the card touched next is confirmed with Yes and becomes the given card.
            fire(first, InputEvent.Type.touchDown, 1, 1);
            assertNotNull(GameScreen2.stage.getRoot().findActor("CardWarningDialog"));
            tap(GameDialogs.noButton);
            CardActor second = firstTouchable();
            fire(second, InputEvent.Type.touchDown, 1, 1);
            tap(GameDialogs.yesButton);
            return second.card;
        });
        // Play resumes once the hand is active again with 13 sprites and refreshHand is false.
        until(() -> GameScreen2.handActive && GameScreen2.handSprites.size() == 13 && GameScreen2.refreshHand == false, 10);
        run(() -> {
            assertFalse(GameScreen2.gameStat.IsSeven);
            // The given card moved to Player3, Player1 got at least one card new to it, and every
            // hand still holds 13.
            assertTrue(player(Enums.Players.Player3).Cards.stream().anyMatch(c -> c.Id.equals(given.Id)));
            assertTrue(player(Enums.Players.Player1).Cards.stream().noneMatch(c -> c.Id.equals(given.Id)));
            assertTrue(player(Enums.Players.Player1).Cards.stream().anyMatch(c -> before.stream().noneMatch(b -> b.Id.equals(c.Id))));
            for (Enums.Players p : Enums.Players.values()) assertEquals(13, player(p).Cards.size());
        });
        playUntil(() -> GameScreen2.handNumber >= 2, 20);
    }

    @Test
    public void fiftyTwoLostMeansTheCpuLeadsAndPlayer1GivesTwoCards() throws Exception {
        newSinglePlayerGame();
        lostLastMatch(true);
        ArrayList<Card> p3Before = onGdx(() -> {
            // Having lost, Player1 does not lead, and the trump is already set when the exchange
            // opens.
            assertNotEquals(Enums.Players.Player1, GameScreen2.currentTurn);
            assertNotNull(GameScreen2.trumpSuit);
            tap(GameDialogs.okButton);
            // Unlike the seven case, touching one card raises no warning; the card is lifted
            // instead, which is awaited below.
            fire(firstTouchable(), InputEvent.Type.touchDown, 1, 1);
            assertNull(GameScreen2.stage.getRoot().findActor("CardWarningDialog"));
            return new ArrayList<>(player(Enums.Players.Player3).Cards);
        });
        until(() -> firstTouchable().lifted, 5);
        // touched again it goes back down, and one card is no exchange; touched once more it is up again
        CardActor first = onGdx(() -> {
            CardActor card = firstTouchable();
            fire(card, InputEvent.Type.touchDown, 1, 1);
            assertNull(GameScreen2.stage.getRoot().findActor("CardWarningDialog"));
            return card;
        });
        until(() -> !first.lifted, 5);
        run(() -> fire(first, InputEvent.Type.touchDown, 1, 1));
        until(() -> first.lifted, 5);
        run(() -> {
            // The last touchable card still down, so it differs from the lifted first one.
            CardActor second = null;
            for (Object sprite : GameScreen2.handSprites) {
                if (((CardActor) sprite).isTouchable() && !((CardActor) sprite).lifted) second = (CardActor) sprite;
            }
            fire(second, InputEvent.Type.touchDown, 1, 1);
            // exchangeCards is copied before Yes, as Yes runs the exchange.
            ArrayList<Card> given = new ArrayList<>(GameScreen2.exchangeCards);
            tap(GameDialogs.yesButton);
            // Yes runs the exchange; checked in this same call, as Player3 may lead with a given card soon after
            assertFalse(GameScreen2.gameStat.IsFiftyTwo);
            assertEquals(2, given.size());
            for (Card c : given) {
                assertTrue(player(Enums.Players.Player3).Cards.stream().anyMatch(h -> h.Id.equals(c.Id)));
            }
            // Player1 takes two of Player3's low cards: no trump, and below Strength 11 (not an ace, two or three)
            assertEquals(2, player(Enums.Players.Player1).Cards.stream()
                    .filter(c -> p3Before.stream().anyMatch(b -> b.Id.equals(c.Id)) && !c.Troop && c.Strength < 11).count());
        });
        playUntil(() -> GameScreen2.handNumber >= 2, 20);
    }

    /** Arranged: Team2 won the last match 13-0 (or 7-0); returns when the next deal's exchange warning shows. */
    static void lostLastMatch(boolean fiftyTwo) throws Exception {
        // Kept by reference so the wait can tell the next deal from the current one.
        Object firstDeal = GameScreen2.players;
        run(() -> {
            GameStat stat = new GameStat();
            stat.TeamWinning = Enums.Team.Team2;
            stat.Team2MatchScore = 1;
            // Exactly one of IsFiftyTwo and IsSeven is set, chosen by the argument.
            stat.IsFiftyTwo = fiftyTwo;
            stat.IsSeven = !fiftyTwo;
            GameScreen2.gameStat = stat;
            GameScreen2.newMatchRequested = true;
        });
        until(() -> GameScreen2.players != firstDeal && GameScreen2.stage.getRoot().findActor("ExchangeDialog") != null, 10);
    }

    /**
     * Returns the first touchable card in handSprites order, or null when none can be touched;
     * callers wait for a non-null result to know Player1 may act.
     */
    static CardActor firstTouchable() {
        for (Object sprite : GameScreen2.handSprites) {
            if (((CardActor) sprite).isTouchable()) return (CardActor) sprite;
        }
        return null;
    }

    @Test
    public void pauseOpensTheTricksAndBackContinuesTheSameGame() throws Exception {
        GameApp game = newSinglePlayerGame();
        chooseTroop();
        Object players = GameScreen2.players;
        // paused on Player1's turn after two tricks: the viewer shows Team1's tricks, a border on each winner
        playUntil(() -> GameScreen2.handNumber >= 2 && GameScreen2.currentTurn == Enums.Players.Player1
                && firstTouchable() != null, 20);
        // Counts Team1's tricks as pause is tapped; the viewer must then hold 1 + 5 × won actors,
        // so two won tricks mean 11.
        int shown = onGdx(() -> {
            tap(GameScreen2.pauseButton);
            int won = 0;
            for (Object hand : GameScreen2.handHistory.values()) {
                if (((Hand) hand).TeamWon == Enums.Team.Team1) won++;
            }
            return 1 + 5 * won;
        });
        until(() -> game.getScreen() == game.wonTricksScreen && game.wonTricksScreen.stage.getActors().size == shown, 5);
        run(() -> tap(game.wonTricksScreen.closeButton));
        until(() -> game.getScreen() == game.singlePlayScreen, 5);
        // the NUM_1 key does the same on D-pad devices
        run(() -> {
            // altLayout is on only around the key press, so the press is handled as on a D-pad
            // device and later input is back to the touch layout.
            game.singlePlayScreen.altLayout = true;
            GameScreen2.stage.keyDown(Input.Keys.NUM_1);
            game.singlePlayScreen.altLayout = false;
        });
        until(() -> game.getScreen() == game.wonTricksScreen, 5);
        run(() -> tap(game.wonTricksScreen.closeButton));
        until(() -> game.getScreen() == game.singlePlayScreen, 5);

        // BACK leaves for the menu; the wait also needs the continue button to be on a stage.
        run(() -> GameScreen2.stage.keyDown(Input.Keys.BACK));
        until(() -> game.getScreen() == game.menuScreen && game.menuScreen.continueButton.getStage() != null, 5);
        // the shared timer, which the game stops when left, runs again for the other screens
        boolean[] ran = {false};
        run(() -> Timer.schedule(new Timer.Task() {
            public void run() {
                ran[0] = true;
            }
        }, 0));
        until(() -> ran[0], 5);
        run(() -> tap(game.menuScreen.continueButton));
        until(() -> game.getScreen() == game.singlePlayScreen, 5);
        // Continue returns to the same game: the players map is the same object.
        assertSame(players, GameScreen2.players);
        playUntil(() -> GameScreen2.handNumber >= 3, 20);

        // A new game brings a new screen, no gameStat and five hand sprites again.
        GameScreen2 old = game.singlePlayScreen;
        newSinglePlayerGame();
        assertNotSame(old, game.singlePlayScreen);
        assertNull(GameScreen2.gameStat);
        assertEquals(5, GameScreen2.handSprites.size());
    }

    @Test
    public void dpadPassesOverTheCardsThatCannotBeGiven() throws Exception {
        GameApp game = newSinglePlayerGame();
        // Player1 may give only a trump
        lostLastMatch(false);
        run(() -> {
            tap(GameDialogs.okButton);
            // on a D-pad device one press towards a card that cannot be given goes on to one that can
            boolean firstGiven = ((CardActor) GameScreen2.handSprites.get(0)).isTouchable();
            game.singlePlayScreen.altLayout = true;
            GameScreen2.stage.keyDown(firstGiven ? Input.Keys.DPAD_LEFT : Input.Keys.DPAD_RIGHT);
            game.singlePlayScreen.altLayout = false;
            // The warning dialog shows that a card was picked; No then declines it.
            assertNotNull(GameScreen2.stage.getRoot().findActor("CardWarningDialog"));
            tap(GameDialogs.noButton);
        });
    }

    @Test
    public void dpadCentreWithNoCardToPickDoesNothing() throws Exception {
        GameApp game = newSinglePlayerGame();
        chooseTroop();
        playUntil(() -> GameScreen2.currentTurn == Enums.Players.Player1 && firstTouchable() != null, 20);
        run(() -> {
            // a D-pad device with a touch screen: the D-pad picks a card, a touch plays one
            game.singlePlayScreen.altLayout = true;
            // RIGHT picks a card with the D-pad, then the drag plays the first touchable card by
            // touch.
            GameScreen2.stage.keyDown(Input.Keys.DPAD_RIGHT);
            CardActor card = firstTouchable();
            dragUp(card);
            assertTrue(card.played);
            // while the others play no card can be picked, and the centre key has none to play
            GameScreen2.stage.keyDown(Input.Keys.DPAD_RIGHT);
            GameScreen2.stage.keyDown(Input.Keys.DPAD_CENTER);
            game.singlePlayScreen.altLayout = false;
        });
        playUntil(() -> GameScreen2.handNumber >= 2, 20);
    }
}
