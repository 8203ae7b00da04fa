/*
 * Builds the draggable card actor for the local player's hand on the multiplayer table. Listener
 * callbacks read and update the game state imported statically from the game screen: the current
 * hand, played-card history, hands, seat positions, trump and host type. Touching a card only sets
 * pendingBounce, and the next act call moves the card up or down by bounceOffset. Dragging it high
 * enough checks the card against the hand's lead card, moves it to the seat and records the play.
 * A server then advances the turn itself, while a client hands the card to resolveRemoteCard.
 */
package cards.ui;

import app.ixteria.ai.GameDialogs;
import app.ixteria.ai.GameState;
import app.ixteria.ai.Vibration;
import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.HandDetail;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

import java.util.Map;

import static game.MultiplayerGameScreen2.*;

/**
 * Card actor for the multiplayer table.
 * Tapping raises or lowers the card; dragging it far enough upward plays it
 * from the local player's seat.
 */
public class CardActor2 extends Actor {
    public Card card;
    /**
     * Set by touchDown and consumed by the next act call, so each tap moves the card at most once
     * per frame.
     */
    public boolean pendingBounce = false;
    int bounceOffset = 0;
    /**
     * Tracks whether the card currently sits bounceOffset above its resting height, so alternate
     * taps raise and lower it.
     */
    public boolean raised = false;
    /**
     * Becomes true only after a card is fully played, and stops later drag events from playing it
     * again.
     */
    public Boolean dropped = false;
    TextureRegion region;
    int[] savedPosition;

    public CardActor2(TextureRegion region) {
        this.region = region;
        setBounds(getX(), getY(), region.getRegionWidth(), region.getRegionHeight());
        // Half the region height, used both for the tap lift and as the extra drag distance above
        // the card top that triggers a play.
        bounceOffset = Math.round(this.region.getRegionHeight() * .5f);

        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                CardActor2 actor = (CardActor2) event.getTarget();
                actor.pendingBounce = true;
                Vibration.vibrateShort();

                // 7 or 52 with exchange started: tapping any playable card prompts confirmation first.
                if (gameStat != null && exchangeStarted && (gameStat.IsSeven || gameStat.IsFiftyTwo)) {
                    // The actors are disabled before the exchange confirmation dialog opens, so no
                    // other card can be tapped while it is showing.
                    if (isExchangeReady(actor)) {
                        disableCardActors();
                        GameDialogs.showExchangeConfirmation(getStage(), Enums.Mode.MultiPlayer);
                    }
                }
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // Drags do nothing while input is disabled, for example after disableCardActors on
                // a play or during the exchange prompt.
                if (!inputEnabled) return;

                CardActor2 actor = (CardActor2) event.getTarget();
                Enums.HostType currentHostType = sharedPacket.currentHostType;

                // The y value is in the card's own coordinates, so with a 100-pixel-high card
                // (bounceOffset 50) a play starts only once y passes 150.
                if (y > actor.getHeight() + bounceOffset) {
                    // Before playing, check the card against the lead card of the current hand.
                    if (!dropped && cardsPlayedInHand > 0) {
                        Card leadCard = new Card();
                        // With no history entry for the current hand, the drag ends here and the
                        // card stays in the hand.
                        if (handHistory.get(String.valueOf(handId)) == null) return;
                        for (Map.Entry<Enums.Players, HandDetail> entry : handHistory.get(String.valueOf(handId)).CardPlayed.entrySet()) {
                            if (entry.getValue().CardPosition == 1) {
                                leadCard = entry.getValue().Card;
                                boolean hasTroop = false;
                                boolean hasSameRank = false;
                                // Scans the local hand for any Troop card and for any card of the
                                // lead's Type other than a heart of strength one.
                                for (Card card1 : playerCards.get(Enums.Players.Player1).Cards) {
                                    if (card1.Troop) hasTroop = true;
                                    if (card1.Type.equals(entry.getValue().Card.Type) && !GameState.isHeartStrengthOne(card1))
                                        hasSameRank = true;
                                }
                                // A heart of strength one as lead forces a Troop card whenever the
                                // hand holds one; returning leaves dropped false, so a later drag
                                // can retry.
                                if (GameState.isHeartStrengthOne(leadCard) && hasTroop && !actor.card.Troop) return;
                                // If the hand holds a card of the lead's Type, that Type must be
                                // followed, unless the dragged card or the lead is a heart of
                                // strength one.
                                if (hasSameRank && !actor.card.Type.equals(entry.getValue().Card.Type)
                                        && !GameState.isHeartStrengthOne(actor.card)
                                        && !GameState.isHeartStrengthOne(leadCard)) return;
                                break;
                            }
                        }
                    }

                    if (dropped) return;

                    // Only an actor whose name contains Player1 sets the seat position and
                    // currentPlayer; any other actor keeps the values already stored.
                    if (actor.getName().contains(Enums.Players.Player1.name())) {
                        savedPosition = seatPositions.get(Enums.Players.Player1);
                        currentPlayer = Enums.Players.Player1;
                    }

                    actor.setPosition(savedPosition[0], savedPosition[1]);
                    actor.toFront();

                    // While no trump is set, the drag opens the troop confirmation for this card's
                    // Type instead of playing it, and dropped stays false.
                    if (trumpType == null) {
                        GameDialogs.showTroopConfirmation(getStage(), card.Type, Enums.Mode.MultiPlayer);
                    } else {
                        GameState.playCardSound();

                        // In the first hand, a hint is added for a lead card that is not
                        // HighestRank, or for a following card of strength above 7.
                        if (cardsPlayedInHand == 0 && handId <= 1 && !card.HighestRank)
                            addRequestHint(card);
                        else if (cardsPlayedInHand > 0 && handId <= 1 && card.Strength > 7)
                            addRequestHint(card);

                        // In later hands, a card of strength above 7 that is not HighestRank gets
                        // a hint when it leads, or when a HighestRank card is already in the hand.
                        if (handId > 1) {
                            if (cardsPlayedInHand == 0 && !card.HighestRank && card.Strength > 7)
                                addRequestHint(card);
                            else if (cardsPlayedInHand > 0) {
                                for (Map.Entry<Enums.Players, HandDetail> entry : handHistory.get(String.valueOf(handId)).CardPlayed.entrySet()) {
                                    if (entry.getValue().Card.HighestRank) {
                                        if (!card.HighestRank && card.Strength > 7)
                                            addRequestHint(card);
                                        break;
                                    }
                                }
                            }
                        }

                        // The card leaves the local hand before the play is sent and the other
                        // cards are laid out again.
                        playerCards.get(currentPlayer).Cards.remove(card);

                        // Only the server calls playCard and advanceTurn; a client passes the card
                        // to resolveRemoteCard.
                        if (currentHostType.equals(Enums.HostType.Server))
                            playCard(card);
                        repositionCardsExcept(actor);
                        disableCardActors();
                        if (currentHostType.equals(Enums.HostType.Server)) {
                            Card leadCard = new Card();
                            for (Map.Entry<Enums.Players, HandDetail> entry : handHistory.get(String.valueOf(handId)).CardPlayed.entrySet()) {
                                if (entry.getValue().CardPosition == 1) {
                                    leadCard = entry.getValue().Card;
                                    break;
                                }
                            }
                            // A Troop card played on a lead that is neither Troop nor a heart of
                            // strength one adds a hint for the lead card.
                            if (!leadCard.Troop && !GameState.isHeartStrengthOne(leadCard) && card.Troop)
                                addRequestHint(leadCard);
                            advanceTurn(leadCard);
                        } else {
                            resolveRemoteCard(card);
                        }
                        dropped = true;
                    }
                }
            }
        });
    }

    @Override
    public void act(float delta) {
        // Applies the pending tap: a lowered card rises by bounceOffset and a raised card drops
        // back by the same amount.
        if (pendingBounce) {
            if (!raised) {
                setPosition(getX(), getY() + bounceOffset);
                raised = true;
            } else {
                setPosition(getX(), getY() - bounceOffset);
                raised = false;
            }
            pendingBounce = false;

            // Seven and fifty-two rounds skip the tap handling here.
            if (gameStat != null && (exchangeStarted && gameStat.IsSeven || gameStat.IsFiftyTwo)) return;
            // Gives the other actors a chance to reset their positions, with this card passed as
            // the one just tapped.
            resetCardPositions(this);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Drawn at its natural region size at the actor's position; the actor's scale and rotation
        // are not applied.
        batch.draw(region, getX(), getY());
    }
}
