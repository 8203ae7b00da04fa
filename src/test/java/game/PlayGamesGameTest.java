package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import app.ixteria.ai.GameDialogs;
import app.ixteria.com.android.gms.RtmService;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.GmsMessage;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import cards.ui.GmsCardActor;
import platform.RtmServiceBridge;

/**
 * The Play Games game on the desktop start: signed in through the table screen, this device hosts
 * against three CPU seats.
 */
public class PlayGamesGameTest {

    /** Each test starts on the menu, whose show() starts the Timer the game's screens use. */
    @Before
    public void showMenu() throws Exception {
        GameApp game = start();
        run(() -> game.setScreen(game.menuScreen));
        until(() -> game.menuScreen.onlineButton.getStage() != null, 5);
    }

    @After
    public void leaveAndSignOut() throws Exception {
        // the game's timers (announcements up to six seconds later) run out once its screen no
        // longer renders
        run(() -> game.setScreen(game.menuScreen));
        // Eight seconds outlasts the longest announcement of six seconds, so no timer fires into
        // the next test's screen.
        Thread.sleep(8000);
        run(() -> {
            // The game is reset before signing out, so the next test's host starts a fresh match.
            GameScreen.resetGame();
            game.setScreen(game.tableScreen);
            tap(game.tableScreen.signOutButton);
            game.setScreen(game.menuScreen);
        });
    }

    @AfterClass
    public static void removeStats() throws Exception {
        // This removes the stats file written by the played matches, so no later run starts from
        // these counts.
        run(() -> Gdx.files.local("playerStats.bin").delete());
    }

    /** Online menu, Sign In, the signed-in menu's start button, then Player1 shows its high card. */
    static GameApp startHostGame() throws Exception {
        GameApp game = start();
        run(() -> tap(game.menuScreen.onlineButton));
        run(() -> tap(game.tableScreen.signInButton));
        until(() -> game.tableScreen.startGameButton.getStage() != null, 10);
        run(() -> tap(game.tableScreen.startGameButton));
        // The game screen is ready once Player1's high-card actor is on the stage.
        until(() -> game.getScreen() == game.playGamesScreen
                && GameScreen.stage.getActors().contains((Actor) GameScreen.initialActors.get(0), true), 10);
        run(() -> {
            // one-second turns, so Player1's countdown plays its cards
            GameScreen.turnDelay = 0;
            GameScreen.matchInfo.timeUp = 1;
            tap((Actor) GameScreen.initialActors.get(0));
        });
        return game;
    }

    /** Picks the troop when Player1 leads (the CPU picks otherwise) and waits for the deal. */
    static void waitForDeal() throws Exception {
        // When Player1 leads, the troop dialog is answered with OK, dragging the first card up,
        // and Yes. The wait ends once a troop is set and 13 cards are shown.
        until(() -> {
            if (GameScreen.stage.getRoot().findActor("SelectTroopDialog") != null) {
                tap(GameDialogs.okButton);
                dragUp((Actor) GameScreen.handActors.get(0));
                tap(GameDialogs.yesButton);
            }
            return GameScreen.troopType != null && GameScreen.handActors != null
                    && GameScreen.handActors.size() == 13;
        }, 30);
    }

    @Test
    public void hostPlaysAMatchAgainstThreeCpuSeats() throws Exception {
        GameApp game = startHostGame();
        run(() -> {
            for (Enums.Players seat : new Enums.Players[]{Enums.Players.Player2, Enums.Players.Player3, Enums.Players.Player4}) {
                assertEquals("CPU", GameScreen.matchInfo.nicknameList.get(seat));
                // The CPU seats take this device's card theme.
                assertEquals(app.ixteria.ai.GameState.getCardTheme(), GameScreen.matchInfo.playerMap.get(seat).cardThemeName);
            }
            // Player1 is the signed-in player on this device.
            assertEquals(game.googleServices.getPlayerId(), GameScreen.matchInfo.playerMap.get(Enums.Players.Player1).id);
        });
        int matchesBefore = onGdx(() -> {
            // Player1's first countdown takes four seconds, so the first match's deal is seen
            GameScreen.matchInfo.timeUp = 4;
            return matchesPlayed();
        });
        waitForDeal();
        // The test returns to one-second turns for the rest of the match.
        run(() -> GameScreen.matchInfo.timeUp = 1);
        // A whole match gets up to 120. The wait ends when exactly one match has been scored.
        until(() -> GameScreen.gameStat != null
                && GameScreen.gameStat.Team1MatchScore + GameScreen.gameStat.Team2MatchScore == 1, 120);
        // the next match is dealt, and the won or lost match reached the stats
        until(() -> GameScreen.handCount == 0 && GameScreen.troopCards != null && GameScreen.troopCards.size() == 5, 30);
        run(() -> {
            assertNotNull(GameScreen.gameStat.TeamWinning);
            // Wins and losses are summed, so either result adds exactly one.
            assertEquals(matchesBefore + 1, matchesPlayed());
        });
    }

    static int matchesPlayed() {
        // Each stat is a decimal string, and a missing one fails the parse.
        return Integer.parseInt(GameScreen.localPlayer.achievementStats.get(Enums.Achievements.MatchWon))
                + Integer.parseInt(GameScreen.localPlayer.achievementStats.get(Enums.Achievements.MatchLost));
    }

    /** The host's game, arranged as after a won Seven or FiftyTwo; returns when the next deal's exchange warning shows. */
    static void untilExchange(Enums.Team winner, boolean fiftyTwo) throws Exception {
        startHostGame();
        run(() -> {
            // gameStat is replaced before the deal, so the next deal starts with an exchange.
            GameScreen.gameStat = new GameStat();
            GameScreen.gameStat.TeamWinning = winner;
            // Exactly one of IsSeven and IsFiftyTwo is set.
            GameScreen.gameStat.IsSeven = !fiftyTwo;
            GameScreen.gameStat.IsFiftyTwo = fiftyTwo;
        });
        until(() -> {
            if (GameScreen.stage.getRoot().findActor("SelectTroopDialog") != null) {
                tap(GameDialogs.okButton);
                dragUp((Actor) GameScreen.handActors.get(0));
                tap(GameDialogs.yesButton);
            }
            return GameScreen.stage.getRoot().findActor("ExchangeDialog") != null;
        }, 30);
    }

    @Test
    public void afterASevenTheHostExchangesWithTheCpuAndPlayGoesOn() throws Exception {
        // arranged: Team1 won the last match 7-0
        untilExchange(Enums.Team.Team1, false);
        Card given = onGdx(() -> {
            // slow turns from here, so the exchanged hands are seen before a card is played
            GameScreen.turnDelay = 1;
            GameScreen.matchInfo.timeUp = 4;
            tap(GameDialogs.okButton);
            // The test iterates over a copy because tapping and giving a card can change
            // handActors.
            for (Object actor : new ArrayList<>(GameScreen.handActors)) {
                GmsCardActor card = (GmsCardActor) actor;
                if (card.isTouchable()) {
                    tap(card);
                    // After a Seven, one card is given, confirmed with Yes.
                    tap(GameDialogs.yesButton);
                    return card.card;
                }
            }
            return null;
        });
        assertNotNull(given);
        // checked in the call that first sees the exchange done, before Player3 can play the given card
        until(() -> {
            // IsSeven is cleared once the exchange is done, and only then is the card's new owner
            // checked.
            if (GameScreen.gameStat.IsSeven) return false;
            // The given card must have moved from Player1 to Player3.
            assertTrue(GameScreen.players.get(Enums.Players.Player3).Cards.stream().anyMatch(c -> c.Id.equals(given.Id)));
            assertFalse(GameScreen.players.get(Enums.Players.Player1).Cards.stream().anyMatch(c -> c.Id.equals(given.Id)));
            return true;
        }, 20);
    }

    @Test
    public void aGuestFollowsTheHostsDealAndPlaysInItsTurn() throws Exception {
        GameApp game = start();
        // a second client signs in to the stand-in's room, and this host sees the room through a
        // Play Games client of its own
        RtmServiceBridge guest = onGdx(() -> RtmServiceTest.signedInBridge(null));
        // This bridge is only used to list participants and to deliver the host's message to the
        // guest.
        RtmServiceBridge room = new RtmServiceBridge(new RtmService(null));
        GameApp.GoogleServices services = game.googleServices;
        List<GmsMessage> sent = new ArrayList<>();
        // The table screen's getParticipants comes from the room, so the host sees the guest.
        // Every other call goes to the game's own services.
        game.tableScreen.gmsClient = (GameApp.GoogleServices) Proxy.newProxyInstance(GameApp.GoogleServices.class.getClassLoader(),
                new Class<?>[]{GameApp.GoogleServices.class}, (proxy, method, args) ->
                        method.invoke(method.getName().equals("getParticipants") ? room : services, args));
        // the game screen keeps what it sends; after the host's start, this device plays the guest
        GameScreen.gmsClient = (GameApp.GoogleServices) Proxy.newProxyInstance(GameApp.GoogleServices.class.getClassLoader(),
                new Class<?>[]{GameApp.GoogleServices.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendGmsMessage")) sent.add((GmsMessage) args[0]);
                    return method.invoke(method.getName().equals("getPlayerId") ? guest : services, args);
                });
        try {
            run(() -> game.setScreen(game.tableScreen));
            run(() -> tap(game.tableScreen.signInButton));
            until(() -> game.tableScreen.startGameButton.getStage() != null, 10);
            run(() -> tap(game.tableScreen.startGameButton));
            // the host's first message: the guest sits at the host's Player2, Player3 and Player4 are CPUs
            GmsMessage hostStart = sent.get(0);
            assertEquals(Enums.ActionType.SetRandomCard, hostStart.actionType);
            assertEquals(guest.getPlayerId(), hostStart.playerMap.get(Enums.Players.Player2).id);
            assertEquals("CPU", hostStart.nicknameList.get(Enums.Players.Player3));
            // it reaches the guest through the room
            run(() -> room.sendGmsMessage(hostStart, guest.getPlayerId()));
            // matchInfo now holds the start as this screen received it.
            GmsMessage start = onGdx(() -> GameScreen.matchInfo);
            run(() -> {
                assertEquals(Enums.Players.Player2, GameScreen.mySeat);
                // own seat at Player1, next Player4 at Player3, partner Player1 at Player2, Player3 before it
                assertEquals(Enums.Players.Player1, GameScreen.seatMap.get(Enums.Players.Player2));
                assertEquals(Enums.Players.Player3, GameScreen.seatMap.get(Enums.Players.Player4));
                assertEquals(Enums.Players.Player2, GameScreen.seatMap.get(Enums.Players.Player1));
                assertEquals(Enums.Players.Player4, GameScreen.seatMap.get(Enums.Players.Player3));
                // The host's Player3 is drawn at Player4, so its revealed card shows there.
                assertEquals(start.randomCardList.get(Enums.Players.Player3), GameScreen.revealedCards.get(Enums.Players.Player4));
            });

            GmsMessage deal = new GmsMessage();
            deal.actionType = Enums.ActionType.RenderThirteenCard;
            deal.deckCard = start.deckCard;
            deal.troopType = Enums.CardType.Spade;
            deal.playerTurn = Enums.Players.Player3;
            run(() -> GameScreen.receiveMessage(deal));
            until(() -> GameScreen.handActors != null && GameScreen.handActors.size() == 13, 10);

            // the host's Player3 leads, and then it is this guest's turn
            Card lead = start.deckCard.get(Enums.Players.Player3).Cards.get(0);
            GmsMessage play = new GmsMessage();
            play.actionType = Enums.ActionType.Play;
            play.playerTurn = Enums.Players.Player3;
            play.cardImageName = lead.ImageName;
            play.handCount = 1;
            play.cardPosition = 1;
            play.handPlayed = new HashMap<>();
            Hand trick = new Hand();
            // Trick 1 holds only Player3's lead, at position 1.
            trick.HandId = 1;
            trick.CardPlayed = new HashMap<>();
            HandDetail detail = new HandDetail();
            detail.Card = lead;
            detail.CardPosition = 1;
            trick.CardPlayed.put(Enums.Players.Player3, detail);
            play.handPlayed.put("1", trick);
            run(() -> GameScreen.receiveMessage(play));
            // After the lead, it is the guest's turn, drawn at Player1, and its cards become
            // touchable.
            until(() -> GameScreen.currentPlayer == Enums.Players.Player1
                    && ((GmsCardActor) GameScreen.handActors.get(0)).isTouchable(), 10);
            run(() -> {
                // The host's Player3 has 12 cards left after its lead.
                assertEquals(12, GameScreen.players.get(Enums.Players.Player3).Cards.size());
                for (Object actor : new ArrayList<>(GameScreen.handActors)) {
                    GmsCardActor card = (GmsCardActor) actor;
                    // Each card is dragged in turn until one is played, since not every card may
                    // be played on this lead.
                    dragUp(card);
                    if (card.played) break;
                }
                GmsMessage own = sent.get(sent.size() - 1);
                assertEquals(Enums.ActionType.Play, own.actionType);
                // The play names the host's seat Player2, not the drawn Player1.
                assertEquals(Enums.Players.Player2, own.playerTurn);
                assertEquals(12, GameScreen.players.get(Enums.Players.Player2).Cards.size());
                assertFalse(GameScreen.players.get(Enums.Players.Player2).Cards.stream().anyMatch(c -> c.ImageName.equals(own.cardImageName)));
                // the turn goes on to the host's Player4, shown at Player3
                assertEquals(Enums.Players.Player3, GameScreen.currentPlayer);
            });
        } finally {
            // The game's clients are restored, the guest is signed out, and host mode is set again
            // so the other tests run as the host.
            GameScreen.gmsClient = services;
            game.tableScreen.gmsClient = services;
            guest.signOut();
            GameScreen.isHost = true;
        }
    }

    @Test
    public void aSecondTapTakesACardBackFromTheExchange() throws Exception {
        // arranged: Team2 won the last match 13-0, so this host gives two cards
        untilExchange(Enums.Team.Team2, true);
        GmsCardActor card = onGdx(() -> {
            tap(GameDialogs.okButton);
            for (Object actor : GameScreen.handActors) {
                if (((GmsCardActor) actor).isTouchable()) {
                    tap((GmsCardActor) actor);
                    return (GmsCardActor) actor;
                }
            }
            return null;
        });
        until(() -> card.lifted, 5);
        run(() -> {
            // tapped again it goes back down, and one card is no exchange
            assertTrue(card.isTouchable());
            tap(card);
            assertNull(GameScreen.stage.getRoot().findActor("CardWarningDialog"));
        });
        until(() -> !card.lifted, 5);
    }
}
