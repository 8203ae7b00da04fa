package cards.ui;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GmsMessage;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Timer;

import game.GameScreen;
import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.ai.Vibration;

import java.util.Map;

/**
 * A card in the local player's hand for GameScreen. It handles both the online path and the
 * message-based path. Touch toggles a lift that act() applies later, and a drag above the lifted
 * height plays the card.
 */
public class GmsCardActor extends Actor {

    TextureRegion region;
    int[] positions;
    int liftOffset = 0;
    public Boolean played = false;
    public boolean lifted = false;
    public boolean pendingLift = false; // set by touchDown, applied in act()
    public Card card;

    public GmsCardActor(TextureRegion region) {
        this.region = region;
        setBounds(getX(), getY(), region.getRegionWidth(), region.getRegionHeight());
        // The lift is half the region height, so a 100 px tall card rises by 50 px. This value
        // also sets the drag threshold.
        liftOffset = Math.round(this.region.getRegionHeight() * 0.5f);

        addListener(new InputListener(){

            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                GmsCardActor cact = (GmsCardActor) event.getTarget();
                // Only a flag is set here. act() moves the card and resets the others on the next
                // frame.
                cact.pendingLift = true; // act() will apply lift + reset other cards on next frame
                Vibration.vibrateShort();
                // While an exchange is active in the Seven and FiftyTwo games, a touch selects
                // cards for exchange. When isExchangeReady is true, card touch is disabled before
                // the confirmation dialog appears.
                if (GameScreen.gameStat != null
                        && GameScreen.exchangeActive && (GameScreen.gameStat.IsSeven || GameScreen.gameStat.IsFiftyTwo)) {
                    if (GameScreen.isExchangeReady(cact)) {
                        GameScreen.disableCardTouch();
                        GameDialogs.showExchangeConfirmation(getStage(), Enums.Mode.GmsMultiPlayer);
                    }
                }
                return true;
            }

            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // Drags are ignored until the cards are interactive.
                if (!GameScreen.cardsInteractive) {
                    return;
                }
                GmsCardActor cact = (GmsCardActor) event.getTarget();
                if (y > cact.getHeight() + liftOffset) {
                    // Check if player must follow trump or trump rules before allowing move.
                    if (!played && GameScreen.handPosition > 0) {
                        Card firstCard = new Card();

                        // Online games find the lead as the CardPosition 1 entry in handsById.
                        // Other games use fiveCard[0] when it exists, otherwise getLeadCard. A
                        // missing hand or lead card cancels the drag.
                        if (GameScreen.isOnline) {
                            if (GameScreen.handsById.get(String.valueOf(GameScreen.handCount)) == null) {
                                return;
                            }
                            boolean leadFound = false;
                            for (Map.Entry<Enums.Players, HandDetail> entry : GameScreen.handsById.get(String.valueOf(GameScreen.handCount)).CardPlayed.entrySet()) {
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
                                for (Card card : GameScreen.players.get(Enums.Players.Player1).Cards) {
                                    if (card.Troop) {
                                        hasTroop = true;
                                    }
                                    // A heart of strength one never counts as holding the led
                                    // suit.
                                    if (card.Type.equals(firstCard.Type) && !GameState.isHeartStrengthOne(card)) {
                                        hasSuit = true;
                                    }
                                }
                                // if first card is Heart 2 and you have a Troop in hand then allow only Troop
                                if (GameState.isHeartStrengthOne(firstCard) && hasTroop && !cact.card.Troop) {
                                    return;
                                }
                                // if first card is not of same suit check if player has one of same suit in hand
                                if (hasSuit) {
                                    if (!cact.card.Type.equals(firstCard.Type) && !GameState.isHeartStrengthOne(cact.card) && !GameState.isHeartStrengthOne(firstCard)) {
                                        return;
                                    }
                                }
                            }
                        } else {
                            // When there is no fiveCard list, a null lead from getLeadCard means
                            // nothing can be checked yet, so the drag is ignored.
                            if (GameScreen.matchInfo.fiveCard == null) {
                                firstCard = GameScreen.getLeadCard();
                                if (firstCard == null) {
                                    return;
                                }
                            } else {
                                firstCard = GameScreen.matchInfo.fiveCard.get(0);
                            }

                            boolean hasTroop = false;
                            boolean hasSuit = false;
                            // Outside online play, the hand checked is the one at mySeat, not
                            // Player1.
                            for (Card card : GameScreen.players.get(GameScreen.mySeat).Cards) {
                                if (card.Troop) {
                                    hasTroop = true;
                                }
                                if (card.Type.equals(firstCard.Type) && !GameState.isHeartStrengthOne(card)) {
                                    hasSuit = true;
                                }
                            }
                            // if first card is Heart 2 and you have a Troop in hand then allow only Troop
                            if (GameState.isHeartStrengthOne(firstCard) && hasTroop && !cact.card.Troop) {
                                return;
                            }
                            // if first card is not of same suit check if player has one of same suit in hand
                            if (hasSuit) {
                                if (!cact.card.Type.equals(firstCard.Type) && !GameState.isHeartStrengthOne(cact.card) && !GameState.isHeartStrengthOne(firstCard)) {
                                    return;
                                }
                            }
                        }
                    }
                    if (!played)
                    {
                        if (cact.getName().contains(Enums.Players.Player1.name())) {
                            positions = GameScreen.seatPositions.get(Enums.Players.Player1);
                            GameScreen.currentPlayer = Enums.Players.Player1;
                        }
                        cact.setPosition(positions[0], positions[1]);

                        // Playing needs a trump suit. Without one, the card is disabled and the
                        // trump dialog opens with the dragged card's suit. played stays false so
                        // the card can be dragged again.
                        if (GameScreen.troopType == null) {
                            cact.setTouchable(Touchable.disabled);
                            GameDialogs.showTroopConfirmation(getStage(), card.Type, Enums.Mode.GmsMultiPlayer);
                        } else {
                            if (GameScreen.animating) {
                                GameScreen.animating = false;
                                GameScreen.animationTime = 0;
                            }
                            // Touch and timers are stopped before any state changes, so a second
                            // card cannot be played in the same turn.
                            GameScreen.disableCardTouch();
                            GameScreen.cancelTimers();
                            cact.toFront();
                            GameState.playCardSound();

                            // Add hint messages for own hand
                            if ((GameScreen.handPosition == 0 && GameScreen.handCount <= 1)) {
                                if (!card.HighestRank) {
                                    GameScreen.addHint(card);
                                }
                             } else if (GameScreen.handPosition > 0 && GameScreen.handCount <= 1) {
                                if (card.Strength > 7) {
                                    GameScreen.addHint(card);
                                }
                            }
                            // From the second hand on: a leading card gets a hint when it is above
                            // 7 but not HighestRank. A following card gets one under the same
                            // test, but only if some card already in the trick is HighestRank.
                            if (GameScreen.handCount > 1) {
                                if (GameScreen.handPosition == 0) {
                                    if (!card.HighestRank && card.Strength > 7) {
                                        GameScreen.addHint(card);
                                    }
                                } else if (GameScreen.handPosition > 0) {
                                    Hand hand = GameScreen.handsById.get(String.valueOf(GameScreen.handCount));
                                    if (hand != null) {
                                        boolean isHigherRankCardPlayed = false;
                                        for (Map.Entry<Enums.Players, HandDetail> entry : hand.CardPlayed.entrySet()) {
                                            if (entry.getValue().Card.HighestRank) {
                                                isHigherRankCardPlayed = true;
                                                break;
                                            }
                                        }
                                        if (isHigherRankCardPlayed && !card.HighestRank && card.Strength > 7) {
                                            GameScreen.addHint(card);
                                        }
                                    }
                                }
                            }

                            // The card is removed from the seat's hand before either path sends
                            // the play, so the follow-rule scans on later drags no longer see it.
                            GameScreen.players.get(GameScreen.mySeat).Cards.remove(card);

                            if (GameScreen.isOnline) {
                                GameScreen.addCardToHand(card);
                                GameScreen.removeCardFromHand(cact);

                                // The lead is read after addCardToHand. When this card opens the
                                // trick, it can be the lead itself.
                                Card firstCard = new Card();
                                for (Map.Entry<Enums.Players, HandDetail> entry : GameScreen.handsById.get(String.valueOf(GameScreen.handCount)).CardPlayed.entrySet()) {
                                    if (entry.getValue().CardPosition == 1) {
                                        firstCard = entry.getValue().Card;
                                        break;
                                    }
                                }

                                if (!firstCard.Troop && !GameState.isHeartStrengthOne(firstCard)) {
                                    if (card.Troop) {
                                        GameScreen.addHint(firstCard);
                                        GameScreen.scheduleUnlockAchievement(Enums.UnlockAchievements.CutHand);
                                    }
                                }

                                // if card is Heart 2
                                if (GameState.isHeartStrengthOne(card)) {
                                    // The online Play2Heart unlock requires handCount 7. The other
                                    // path below requires 6.
                                    if (GameScreen.handCount == 7) {
                                        GameScreen.scheduleUnlockAchievement(Enums.UnlockAchievements.Play2Heart);
                                    }
                                }

                                // Four Ace and King Trophies checked and unlocked
                                scheduleAchievementCheck(card);

                                GameScreen.playCard(firstCard, true, null, card.ImageName, null);
                            } else {
                                // CutHand can only apply when following. A leading card has no
                                // earlier lead to cut.
                                if (GameScreen.handPosition > 0) {
                                    Card firstCard = new Card();
                                    if (GameScreen.matchInfo.fiveCard == null) {
                                        firstCard = GameScreen.getLeadCard();
                                        if (firstCard == null) {
                                            return;
                                        }
                                    } else {
                                        firstCard = GameScreen.matchInfo.fiveCard.get(0);
                                    }
                                    if (firstCard != null) {
                                        if (!firstCard.Troop && !GameState.isHeartStrengthOne(firstCard)) {
                                            if (card.Troop) {
                                                GameScreen.addHint(firstCard);
                                                GameScreen.scheduleUnlockAchievement(Enums.UnlockAchievements.CutHand);
                                            }
                                        }
                                    }
                                }

                                // send move
                                GmsMessage message = new GmsMessage();
                                message.actionType = Enums.ActionType.Play;
                                message.cardImageName = card.ImageName;
                                GameScreen.sendMessage(message);
                                GameScreen.removeCardFromHand(cact);

                                // if card is Heart 2
                                if (GameState.isHeartStrengthOne(card)) {
                                    if (GameScreen.handCount == 6) {
                                        GameScreen.scheduleUnlockAchievement(Enums.UnlockAchievements.Play2Heart);
                                    }
                                }
                                // Four Ace and King Trophies checked and unlocked
                                scheduleAchievementCheck(card);

                                GameScreen.advanceTurn(Enums.Players.Player1, true);
                            }
                            // played is set only after a play completes, never on the trump-dialog
                            // branch.
                            played = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * The ace and king checks are deferred to the next Timer pass, so they run after the drag
     * handling has returned.
     */
    void scheduleAchievementCheck(final Card card) {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (isFourAces(card)) {
                    GameScreen.scheduleUnlockAchievement(Enums.UnlockAchievements.Play4Ace);
                }
                if (isFourKings(card)) {
                    GameScreen.scheduleUnlockAchievement(Enums.UnlockAchievements.Play4King);
                }
            }
        }, 0);
    }

    @Override
    public void act(float delta) {
        // Apply a pending lift toggle from touchDown.
        if (pendingLift) {
            pendingLift = false;
            if (!lifted) {
                setPosition(getX(), getY() + liftOffset);
                lifted = true;
            } else {
                setPosition(getX(), getY() - liftOffset);
                lifted = false;
            }
            // Other cards are reset unless this is a FiftyTwo game or a Seven game with an active
            // exchange. In those two cases several cards may stay lifted as a selection.
            if (GameScreen.gameStat == null
                    || (!(GameScreen.exchangeActive && GameScreen.gameStat.IsSeven) && !GameScreen.gameStat.IsFiftyTwo)) {
                GameScreen.resetCardPositions(this);
            }
        }
    }

    boolean isFourAces(Card card) {
        // The count runs only when a strength-13 card is played and handCount is at least 3.
        // Offline, 3 is enough; reaching 4 always qualifies.
        if (card.Strength == 13 && GameScreen.handCount >= 3) {
            int aces = 0;
            for (Map.Entry<String, Hand> entry : GameScreen.handsById.entrySet()) {
                HandDetail detail = entry.getValue().CardPlayed.get(GameScreen.mySeat);
                if (detail.Card.Strength == 13) aces++;
            }

            if ((!GameScreen.isOnline && aces == 3) || aces == 4) {
                return true;
            }
        }

        return false;
    }

    boolean isFourKings(Card card) {
        // Same thresholds as isFourAces for strength 12: 3 offline, 4 in every case.
        if (card.Strength == 12 && GameScreen.handCount >= 3) {
            int kings = 0;
            for (Map.Entry<String, Hand> entry : GameScreen.handsById.entrySet()) {
                HandDetail detail = entry.getValue().CardPlayed.get(GameScreen.mySeat);
                if (detail.Card.Strength == 12) kings++;
            }

            if ((!GameScreen.isOnline && kings == 3) || kings == 4) {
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
