package cards.ui;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Timer;

import game.MultiplayerGameScreen;
import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.ai.Vibration;

import java.util.Map;

/**
 * A card in the local player's hand for the Fs multiplayer screen. A touch toggles a lift that
 * act() applies on the next frame, and a drag above the lifted height plays the card. All game
 * state is read from and written to the static fields of MultiplayerGameScreen.
 */
public class FsCardActor extends Actor {

    TextureRegion region;
    int[] positions;
    int liftOffset = 0;
    public Boolean played = false;
    public boolean lifted = false;
    public boolean pendingLift = false; // set by touchDown, applied in act()
    public Card card;

    public FsCardActor(TextureRegion region) {
        this.region = region;
        setBounds(getX(), getY(), region.getRegionWidth(), region.getRegionHeight());
        // The lift is half the region height, so a 100 px tall card rises by 50 px. touchDragged
        // uses the same value as its play threshold.
        liftOffset = Math.round(this.region.getRegionHeight() * 0.5f);

        addListener(new InputListener(){

            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                FsCardActor cact = (FsCardActor) event.getTarget();
                // Only a flag is set here. Moving the card and resetting its neighbours happens in
                // act(), so the geometry changes between frames rather than inside the input
                // callback.
                cact.pendingLift = true; // act() will apply lift + reset other cards on next frame
                Vibration.vibrateShort();
                // In the Seven and FiftyTwo games, when play is restricted, a touch is a selection
                // for the exchange. Once checkTrickFull reports the selection as complete, hand
                // touch is turned off before the confirmation dialog opens, so the selection
                // cannot change while the dialog is up.
                if (MultiplayerGameScreen.gameStat != null
                        && MultiplayerGameScreen.restrictPlay && (MultiplayerGameScreen.gameStat.IsSeven || MultiplayerGameScreen.gameStat.IsFiftyTwo)) {
                    if (MultiplayerGameScreen.checkTrickFull(cact)) {
                        MultiplayerGameScreen.disableHandTouch();
                        GameDialogs.showExchangeConfirmation(getStage(), Enums.Mode.FsMultiPlayer);
                    }
                }
                return true;
            }

            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (!MultiplayerGameScreen.cardsDealt) {
                    return;
                }
                FsCardActor cact = (FsCardActor) event.getTarget();
                // The card is played only when the pointer goes higher than the card's own height
                // plus the lift. A short drag therefore leaves the card in the hand.
                if (y > cact.getHeight() + liftOffset) {
                    // Check if player must follow trump or trump rules before allowing move.
                    if (!played && MultiplayerGameScreen.cardsInHand > 0) {
                        Card firstCard = new Card();
                        // If no hand is stored yet under the current handCount key, the drag is
                        // ignored.
                        if (MultiplayerGameScreen.hands.get(String.valueOf(MultiplayerGameScreen.handCount)) == null) {
                            return;
                        }
                        boolean leadFound = false;
                        // The lead card is the entry with CardPosition 1. If no entry has that
                        // position, firstCard stays a new empty Card and no follow rule is
                        // checked.
                        for (Map.Entry<Enums.Players, HandDetail> entry : MultiplayerGameScreen.hands.get(String.valueOf(MultiplayerGameScreen.handCount)).CardPlayed.entrySet()) {
                            if (entry.getValue().CardPosition == 1) {
                                firstCard = entry.getValue().Card;
                                leadFound = true;
                                break;
                            }
                        }
                        // without a lead card there is nothing to follow
                        if (leadFound) {
                            boolean hasTroop = false;
                            boolean hasSuit = false;
                            for (Card card : MultiplayerGameScreen.playerHands.get(Enums.Players.Player1).Cards) {
                                if (card.Troop) {
                                    hasTroop = true;
                                }
                                // A heart of strength one does not count as holding the led suit,
                                // so it never forces the player to follow.
                                if (card.Type.equals(firstCard.Type) && !GameState.isHeartStrengthOne(card)) {
                                    hasSuit = true;
                                }
                            }
                            // When the lead is the heart of strength one and the player holds any
                            // trump, only a trump may be played.
                            if (GameState.isHeartStrengthOne(firstCard) && hasTroop && !cact.card.Troop) {
                                return;
                            }
                            // if first card is not of same suit check if player has one of same suit in hand
                            if (hasSuit) {
                                // When the player holds the led suit, an off-suit card is refused.
                                // Two exceptions apply: the dragged card is the heart of strength
                                // one, or the lead itself is that heart.
                                if (!cact.card.Type.equals(firstCard.Type) && !GameState.isHeartStrengthOne(cact.card) && !GameState.isHeartStrengthOne(firstCard)) {
                                    return;
                                }
                            }
                        }
                    }
                    if (!played)
                    {
                        // The target position is taken only for an actor whose name contains
                        // Player1. The turn is then assigned to that player.
                        if (cact.getName().contains(Enums.Players.Player1.name())) {
                            positions = MultiplayerGameScreen.cardPositions.get(Enums.Players.Player1);
                            MultiplayerGameScreen.turnPlayer = Enums.Players.Player1;
                        }

                        cact.setPosition(positions[0], positions[1]);
                        // Playing needs a trump suit. Without one, the card is disabled and the
                        // trump dialog opens, offering the dragged card's suit.
                        if (MultiplayerGameScreen.troopType != null) {
                            if (MultiplayerGameScreen.animating) {
                                MultiplayerGameScreen.animating = false;
                                MultiplayerGameScreen.animTime = 0;
                            }

                            // Touch is disabled before any state changes, so a second drag in the
                            // same trick cannot play another card.
                            MultiplayerGameScreen.disableHandTouch();

                            cact.toFront();
                            GameState.playCardSound();

                            // The card leaves the local player's hand and is recorded before the
                            // hand is re-laid out. repositionHand therefore sees the reduced hand.
                            MultiplayerGameScreen.playerHands.get(MultiplayerGameScreen.localPlayer).Cards.remove(card);
                            MultiplayerGameScreen.recordPlayedCard(card);
                            MultiplayerGameScreen.repositionHand(cact);

                            // The lead is read again after the card has been recorded. If this
                            // card opens the trick, it may itself be the lead.
                            Card firstCard = new Card();
                            for (Map.Entry<Enums.Players, HandDetail> entry : MultiplayerGameScreen.hands.get(String.valueOf(MultiplayerGameScreen.handCount)).CardPlayed.entrySet()) {
                                if (entry.getValue().CardPosition == 1) {
                                    firstCard = entry.getValue().Card;
                                    break;
                                }
                            }

                            // Trumping a trick led by a non-trump card, other than the heart of
                            // strength one, unlocks CutHand.
                            if (!firstCard.Troop && !GameState.isHeartStrengthOne(firstCard)) {
                                if (card.Troop) {
                                    MultiplayerGameScreen.scheduleUnlock(Enums.UnlockAchievements.CutHand);
                                }
                            }

                            if (GameState.isHeartStrengthOne(card)) {
                                // The Play2Heart unlock here requires handCount 7.
                                if (MultiplayerGameScreen.handCount == 7) {
                                    MultiplayerGameScreen.scheduleUnlock(Enums.UnlockAchievements.Play2Heart);
                                }
                            }

                            scheduleAchievementCheck(card);

                            MultiplayerGameScreen.playCard(firstCard);

                            // The last card's action is sent after one second. Every other card's
                            // action is sent at once.
                            if (MultiplayerGameScreen.cardsInHand == 1) {
                                final Timer timer = new Timer(); // send the action for the last card after a one second delay
                                timer.scheduleTask(new Timer.Task() {
                                    @Override
                                    public void run() {
                                        MultiplayerGameScreen.sendAction(Enums.ActionType.Play, card.Id);
                                    }
                                }, 1);
                            } else {
                                MultiplayerGameScreen.sendAction(Enums.ActionType.Play, card.Id);
                            }

                            // played is set only after a successful play. The dialog branch leaves
                            // it false, so the card can be dragged again once a trump is chosen.
                            played = true;
                        } else {
                            // no trump chosen yet: ask for it first
                            cact.setTouchable(Touchable.disabled);
                            GameDialogs.showTroopConfirmation(getStage(), card.Type, Enums.Mode.FsMultiPlayer);
                        }
                    }
                }
            }

        });
    }

    /**
     * The four-aces and four-kings checks run on the next Timer pass, after the current input
     * handling has finished.
     */
    void scheduleAchievementCheck(final Card card) {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (isFourAces(card)) {
                    MultiplayerGameScreen.scheduleUnlock(Enums.UnlockAchievements.Play4Ace);
                }
                if (isFourKings(card)) {
                    MultiplayerGameScreen.scheduleUnlock(Enums.UnlockAchievements.Play4King);
                }
            }
        }, 0);
    }

    @Override
    public void act(float delta) {
        // Apply a pending lift toggle from touchDown.
        if (pendingLift) {
            pendingLift = false;
            // Each pending touch toggles between lifted and resting by exactly liftOffset, so two
            // touches return the card to its original y.
            if (!lifted) {
                setPosition(getX(), getY() + liftOffset);
                lifted = true;
            } else {
                setPosition(getX(), getY() - liftOffset);
                lifted = false;
            }
            // Other cards are reset unless this is a FiftyTwo game or a restricted Seven game. In
            // those two cases several lifted cards may stay selected together.
            if (MultiplayerGameScreen.gameStat == null
                    || (!(MultiplayerGameScreen.restrictPlay && MultiplayerGameScreen.gameStat.IsSeven) && !MultiplayerGameScreen.gameStat.IsFiftyTwo)) {
                MultiplayerGameScreen.resetOtherCardPositions(this);
            }
        }
    }

    boolean isFourAces(Card card) {
        // The count runs only when a strength-13 card is played and handCount is at least 3. A
        // non-host needs 3 and a host needs 4 for the unlock.
        if (card.Strength == 13 && MultiplayerGameScreen.handCount >= 3) {
            int aces = 0;
            for (Map.Entry<String, Hand> entry : MultiplayerGameScreen.hands.entrySet()) {
                HandDetail detail = entry.getValue().CardPlayed.get(MultiplayerGameScreen.localPlayer);
                if (detail.Card.Strength == 13) aces++;
            }

            if ((!MultiplayerGameScreen.isHost && aces == 3) || aces == 4) {
                return true;
            }
        }

        return false;
    }

    boolean isFourKings(Card card) {
        // Same rule as isFourAces for strength 12: a non-host needs 3, and any player reaching 4
        // qualifies.
        if (card.Strength == 12 && MultiplayerGameScreen.handCount >= 3) {
            int kings = 0;
            for (Map.Entry<String, Hand> entry : MultiplayerGameScreen.hands.entrySet()) {
                HandDetail detail = entry.getValue().CardPlayed.get(MultiplayerGameScreen.localPlayer);
                if (detail.Card.Strength == 12) kings++;
            }

            if ((!MultiplayerGameScreen.isHost && kings == 3) || kings == 4) {
                return true;
            }
        }

        return false;
    }

    public void draw (Batch batch, float parentAlpha) {
        // The region is drawn at its natural size. Scale, rotation and parentAlpha are not
        // applied.
        batch.draw(region, getX(), getY());

    }
}
