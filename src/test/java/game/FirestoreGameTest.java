package game;

import static game.GameStartSupport.*;
import static org.junit.Assert.*;

import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.Enums.ActionType;
import app.ixteria.com.objects.Hand;

import cards.ui.FsCardActor;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import desktop.DesktopBluetooth;
import platform.FirestoreGameStore;

/**
 * The online table game on FirestoreGameStore over the in-memory Firestore stand-in. This device
 * sits down at Slot1 through the menu and the table screen, so it hosts; three more stores on the
 * same Firestore play the other seats, scripted as their screens would act.
 */
@RunWith(RobolectricTestRunner.class)
public class FirestoreGameTest {
    /**
     * A TreeMap visits Slot2, Slot3, Slot4 in that order, so atStep's last result is always
     * Slot4's.
     */
    final Map<String, FirestoreGameStore> seats = new TreeMap<>();

    /**
     * A merge carries one ActionValues map with a single slot-to-value entry.
     */
    static Map<String, Object> values(String slot, String value) {
        Map<String, String> values = new HashMap<>();
        values.put(slot, value);
        return Collections.singletonMap("ActionValues", values);
    }

    /** Waits until every scripted seat sees the host's step, then makes each seat's move; gives the last result. */
    Map atStep(ActionType step, BiFunction<String, FirestoreGameStore, Map> move) throws Exception {
        // All three scripted seats must have seen the step before any of them moves. The moves run
        // on the game thread.
        until(() -> seats.values().stream().allMatch(s -> s.getActionType().equals(step.name())), 30);
        return onGdx(() -> {
            Map result = null;
            for (Map.Entry<String, FirestoreGameStore> seat : seats.entrySet()) {
                result = move.apply(seat.getKey(), seat.getValue());
            }
            return result;
        });
    }

    @After
    public void stopTheGame() throws Exception {
        // Timers cleared and the menu shown, so nothing pending acts in the next test sharing the
        // game.
        run(() -> {
            GameState.clearTimers();
            game.setScreen(game.menuScreen);
        });
    }

    @Test
    public void fourSeatedPlayersGetTheDealTheTroopAndEachOthersCards() throws Exception {
        GameApp game = start(new DesktopBluetooth(), new FirestoreGameStore(RuntimeEnvironment.getApplication()));
        // first the smallest cards in the options, and a single-player game dealt with them
        until(() -> game.menuScreen.optionsButton.getStage() != null, 10);
        run(() -> {
            tap(game.menuScreen.optionsButton);
            // Zero is the slider's smallest card size.
            game.optionsScreen.cardSizeSlider.setValue(0);
            game.optionsScreen.stage.keyDown(Input.Keys.BACK);
        });
        newSinglePlayerGame();
        run(() -> GameScreen2.stage.keyDown(Input.Keys.BACK));
        // this device: the menu's online button, then Sign In, which registers the player
        until(() -> game.menuScreen.onlineButton.getStage() != null, 10);
        run(() -> tap(game.menuScreen.onlineButton));
        run(() -> tap(game.tableScreen.signInButton));
        for (String slot : new String[]{"Slot2", "Slot3", "Slot4"}) {
            FirestoreGameStore seat = new FirestoreGameStore(RuntimeEnvironment.getApplication());
            seats.put(slot, seat);
            Map<String, Object> player = new HashMap<>();
            player.put("PlayerId", slot);
            player.put("Nickname", slot + "_gms");
            player.put("CardTheme", "1");
            player.put("Active", Boolean.TRUE);
            player.put("InteractionDate", new Timestamp(System.currentTimeMillis()));
            run(() -> seat.registerPlayer(player));
        }
        // a store frees its player's old seat 1.5 s after registering, so seats are taken later
        Thread.sleep(2000);
        run(() -> seats.forEach((slot, seat) -> {
            seat.takeSeat("Table1", slot);
            // Each scripted store follows Table1's match so it sees the host's steps.
            seat.listenToMatches("Table1");
        }));
        run(() -> tap(game.tableScreen.showTablesButton));
        // The tap lands on the button's label and bubbles up to the button.
        run(() -> tap(((TextButton) game.tableScreen.stage.getRoot().findActor("Table1")).getLabel()));
        // This device sits at Slot1 and so hosts.
        run(() -> tap(game.tableScreen.slot1Label));
        // four seated: the table screen starts the game five seconds later
        until(() -> game.getScreen() == game.firestoreGameScreen, 20);

        // SetRandomCard's values hold each seat's drawn card keyed by slot. Slot4's map is
        // returned, with every slot in it.
        Map drawn = atStep(ActionType.SetRandomCard, (slot, seat) -> seat.getActionValues(true));
        atStep(ActionType.RenderHighCard, (slot, seat) -> {
            // Each scripted seat reports its drawn card as its high card.
            seat.mergeActionValues(ActionType.RenderHighCard, values(slot, (String) drawn.get(slot)));
            return null;
        });
        run(() -> tap((Actor) MultiplayerGameScreen.announceActors.get(0)));
        // ActionCustom names the slot whose card is highest.
        String high = (String) atStep(ActionType.AnnounceHighCard, (slot, seat) -> seat.getActionValues(true)).get("ActionCustom");
        // The SelectTroop values are the deal: each slot's list of card ids.
        Map deal = atStep(ActionType.SelectTroop, (slot, seat) -> seat.readActionValues(true));
        // Nothing is sent here. The call only waits until every seat has reached SetTroop.
        atStep(ActionType.SetTroop, (slot, seat) -> null);
        // the high card's seat picks the troop: this device on its screen, or a scripted seat
        Enums.CardType troop;
        if (high.equals("Slot1")) {
            until(() -> MultiplayerGameScreen.stage.getRoot().findActor("SelectTroopDialog") != null, 15);
            troop = onGdx(() -> {
                tap(GameDialogs.okButton);
                FsCardActor card = (FsCardActor) MultiplayerGameScreen.handActors.get(0);
                dragUp(card);
                tap(GameDialogs.yesButton);
                return card.card.Type;
            });
        } else {
            // A scripted picker always picks Spade.
            troop = Enums.CardType.Spade;
            run(() -> seats.get(high).mergeActionValues(ActionType.SetTroop, values(high, troop.name())));
        }
        // this device's thirteen cards are its part of the deal the other seats got
        until(() -> MultiplayerGameScreen.troopType == troop && MultiplayerGameScreen.handActors != null
                && MultiplayerGameScreen.handActors.size() == 13, 15);
        run(() -> {
            HashSet<String> hand = new HashSet<>();
            for (Object card : MultiplayerGameScreen.handActors) hand.add(((FsCardActor) card).card.Id);
            assertEquals(new HashSet<>((List) deal.get("Slot1")), hand);
            // the side hands sit in the middle of this screen's height
            Actor bottom = (Actor) MultiplayerGameScreen.p3Sprites.get(0), top = (Actor) MultiplayerGameScreen.p3Sprites.get(12);
            // The gap above the top card (its width taken as its extent) must equal the bottom
            // card's y, within one unit.
            assertEquals(MultiplayerGameScreen.viewportHeight - top.getY() - top.getWidth(), bottom.getY(), 1);
        });
        // Keeps the scripted seats in step with the host before the trick.
        atStep(ActionType.RenderThirteenCard, (slot, seat) -> seat.getActionValues(true));
        atStep(ActionType.Play, (slot, seat) -> null);

        // the first trick: each seat plays in its turn, this device by dragging a card up
        Map<String, String> played = new HashMap<>();
        until(() -> {
            Hand trick = MultiplayerGameScreen.hands.get("1");
            // Done when Slot1 and at least one other seat have played and the trick holds exactly
            // those plays.
            if (played.containsKey("Slot1") && played.size() > 1 && trick.CardPlayed.size() == played.size()) return true;
            String slot = MultiplayerGameScreen.slotOf(MultiplayerGameScreen.turnPlayer);
            if (slot.equals("Slot1") && !played.containsKey(slot)
                    && ((Actor) MultiplayerGameScreen.handActors.get(0)).isTouchable()) {
                for (Object actor : new ArrayList<>(MultiplayerGameScreen.handActors)) {
                    FsCardActor card = (FsCardActor) actor;
                    dragUp(card);
                    if (card.played) {
                        played.put(slot, card.card.Id);
                        break;
                    }
                }
            } else if (!slot.equals("Slot1") && !played.containsKey(slot)) {
                // A scripted seat always plays the first card of its deal.
                String id = (String) ((List) deal.get(slot)).get(0);
                // Recorded only when the store accepts the merge. Otherwise it is retried on a
                // later frame.
                if (seats.get(slot).mergeActionValues(ActionType.Play, values(slot, id))) played.put(slot, id);
            }
            return false;
        }, 40);
        // this device's card reached the other seats, and theirs are in its trick
        until(() -> seats.values().stream().allMatch(s -> played.get("Slot1").equals(s.getActionValues(false).get("Slot1"))), 5);
        run(() -> played.forEach((slot, id) -> assertEquals(id,
                MultiplayerGameScreen.hands.get("1").CardPlayed.get(MultiplayerGameScreen.seatPlayers.get(slot)).Card.Id)));
    }
}
