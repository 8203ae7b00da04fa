/*
 * Lets the player drag cards from Player1's hand onto the table, reading and writing GameScreen2's
 * static game state. touchDown only sets selected, and act() later moves the card by liftOffset
 * and asks GameScreen2 to lower the other cards. touchDragged checks the follow-suit rule against
 * leadCard(). It then either opens the troop dialog, or removes the card from Player1's hand,
 * records it, moves it to the table and resolves the trick. leadCard and isHighestRankPlayed both
 * read the current trick from handHistory.
 */
package ui;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.Player;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import game.GameScreen2;
import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.ai.Vibration;

import java.util.Map;

/**
 * A card in Player1's hand for the single-player GameScreen2. A touch toggles a lift that act()
 * applies on the next frame, and a drag above the lifted height plays the card (or, before the
 * troop is chosen, asks to confirm the dragged card's suit as troop).
 */
public class CardActor extends Actor {

    TextureRegion region;
    int[] positions;
    int liftOffset = 0;
    /**
     * Set once the card goes to the table, so later drags of the same actor skip the suit check
     * and the play.
     */
    public Boolean played = false;
    public boolean lifted = false;
    public boolean selected = false; // set by touchDown, applied in act()
    public Card card;

    public CardActor(TextureRegion region) {
        this.region = region;
        // Bounds match the region's pixel size, which draw() also uses, so touches land on the
        // drawn card.
        setBounds(getX(), getY(), region.getRegionWidth(), region.getRegionHeight());
        // Half the card height: the lift, and the drag threshold above it.
        liftOffset = Math.round(this.region.getRegionHeight() * 0.5f);

        addListener(new InputListener(){

            // Returning true makes scene2d send this listener the drag events of the same touch;
            // without it touchDragged would never run.
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                CardActor cact = (CardActor) event.getTarget();
                cact.selected = true;
                Vibration.vibrateShort();
                // During the exchange after a Seven or FiftyTwo a touch selects cards to give.
                if (GameScreen2.gameStat != null
                        && GameScreen2.exchangeInProgress && (GameScreen2.gameStat.IsSeven || GameScreen2.gameStat.IsFiftyTwo)) {
                    // Only once checkExchangeReady accepts the touched card are the hand locked
                    // and the confirmation opened; until then a touch only toggles the lift.
                    if (GameScreen2.checkExchangeReady(cact)) {
                        GameScreen2.disableHand();
                        GameDialogs.showExchangeConfirmation(getStage(), Enums.Mode.SinglePlayer);
                    }
                }
                return true;
            }

            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (!GameScreen2.handActive) {
                    return;
                }
                CardActor cact = (CardActor) event.getTarget();
                // y is in the card's local coordinates, so the card must be dragged up more than
                // one and a half heights: a 100-pixel region gives liftOffset 50 and a threshold
                // of y > 150.
                if (y > cact.getHeight() + liftOffset) {
                    // Follow the led suit; a led 2 of hearts asks for a troop.
                    if (!played && GameScreen2.cardsPlayedInHand > 0) {
                        // A trick with cards played but no lead found in handHistory ends the drag
                        // with no play.
                        Card firstCard = leadCard();
                        if (firstCard == null) {
                            return;
                        }
                        boolean hasTroop = false;
                        boolean hasSuit = false;
                        // One pass over the hand sets hasTroop if any card is Troop, and hasSuit
                        // if any card has the led Type and fails isHeartStrengthOne.
                        for (Card c : ((Player) GameScreen2.players.get(Enums.Players.Player1)).Cards) {
                            if (c.Troop) {
                                hasTroop = true;
                            }
                            if (c.Type.equals(firstCard.Type) && !GameState.isHeartStrengthOne(c)) {
                                hasSuit = true;
                            }
                        }
                        // When the lead passes isHeartStrengthOne and the hand holds a Troop card,
                        // only a Troop card may be played.
                        if (GameState.isHeartStrengthOne(firstCard) && hasTroop && !cact.card.Troop) {
                            return;
                        }
                        // With the led Type in hand, another Type is refused unless it or the lead
                        // passes isHeartStrengthOne: a lead of Type A with an A card in hand
                        // rejects a dragged B card.
                        if (hasSuit) {
                            if (!cact.card.Type.equals(firstCard.Type) && !GameState.isHeartStrengthOne(cact.card) && !GameState.isHeartStrengthOne(firstCard)) {
                                return;
                            }
                        }
                    }
                    if (!played) {
                        // positions and currentTurn are set only when the actor's name contains
                        // Player1's name.
                        if (cact.getName().contains(Enums.Players.Player1.name())) {
                            positions = (int[]) GameScreen2.playerPositions.get(Enums.Players.Player1);
                            GameScreen2.currentTurn = Enums.Players.Player1;
                        }
                        cact.setPosition(positions[0], positions[1]);

                        if (GameScreen2.trumpSuit == null) {
                            // no troop chosen yet: ask for the dragged card's suit
                            cact.setTouchable(Touchable.disabled);
                            // Here the card is only moved and made untouchable: it stays in
                            // Player1's Cards, played stays false and no trick is resolved.
                            GameDialogs.showTroopConfirmation(getStage(), card.Type, Enums.Mode.SinglePlayer);
                        } else {
                            // Locking the hand first stops a second card being played meanwhile;
                            // toFront draws this card above the others.
                            GameScreen2.disableHand();
                            cact.toFront();
                            GameState.playCardSound();

                            // Add hint messages for own hand
                            if (GameScreen2.cardsPlayedInHand == 0 && GameScreen2.handNumber <= 1) {
                                // In the first hand a hint is added for a lead that is not
                                // HighestRank, or for a follow with Strength above 7.
                                if (!card.HighestRank) {
                                    GameScreen2.addHint(card);
                                }
                            } else if (GameScreen2.cardsPlayedInHand > 0 && GameScreen2.handNumber <= 1) {
                                if (card.Strength > 7) {
                                    GameScreen2.addHint(card);
                                }
                            }
                            // From the second hand on, a non-HighestRank card with Strength above
                            // 7 gets a hint when it leads or follows a HighestRank card. The
                            // handNumber tests keep the three checks exclusive, so a play adds at
                            // most one hint.
                            if (GameScreen2.handNumber > 1 && !card.HighestRank && card.Strength > 7
                                    && (GameScreen2.cardsPlayedInHand == 0 || isHighestRankPlayed())) {
                                GameScreen2.addHint(card);
                            }

                            ((Player) GameScreen2.players.get(Enums.Players.Player1)).Cards.remove(card);
                            // The trick is resolved only after the card is removed, recorded,
                            // moved and marked played, with the lead looked up again at that
                            // point.
                            GameScreen2.recordCardPlayed(card);
                            GameScreen2.moveCardToTable(cact);
                            played = true;
                            GameScreen2.resolveTrick(leadCard());
                        }
                    }
                }
            }
        });
    }

    /** The current trick's first card, or null before the trick has one. */
    static Card leadCard() {
        // Hands are keyed by handNumber as a string, for example "3" for hand 3.
        Hand hand = (Hand) GameScreen2.handHistory.get(String.valueOf(GameScreen2.handNumber));
        if (hand != null) {
            for (Map.Entry<Enums.Players, HandDetail> entry : hand.CardPlayed.entrySet()) {
                // CardPosition 1 marks the card played first in the trick.
                if (entry.getValue().CardPosition == 1) {
                    return entry.getValue().Card;
                }
            }
        }
        return null;
    }

    /**
     * True when any card already in the current trick is HighestRank; only the hint check in
     * touchDragged calls it.
     */
    static boolean isHighestRankPlayed() {
        Hand hand = (Hand) GameScreen2.handHistory.get(String.valueOf(GameScreen2.handNumber));
        for (Map.Entry<Enums.Players, HandDetail> entry : hand.CardPlayed.entrySet()) {
            if (entry.getValue().Card.HighestRank) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void act(float delta) {
        // Apply a pending lift toggle from touchDown.
        if (selected) {
            // Cleared first so each touch toggles the lift exactly once.
            selected = false;
            if (!lifted) {
                setPosition(getX(), getY() + liftOffset);
                lifted = true;
            } else {
                setPosition(getX(), getY() - liftOffset);
                lifted = false;
            }
            // Several cards stay lifted only while choosing the exchange cards.
            if (GameScreen2.gameStat == null
                    || (!(GameScreen2.exchangeInProgress && GameScreen2.gameStat.IsSeven) && !GameScreen2.gameStat.IsFiftyTwo)) {
                // lowerHandCards runs with no gameStat, or when neither a Seven exchange is in
                // progress nor IsFiftyTwo is set; IsFiftyTwo skips it even outside an exchange.
                GameScreen2.lowerHandCards(this);
            }
        }
    }

    public void draw (Batch batch, float parentAlpha) {
        batch.draw(region, getX(), getY());
    }
}
