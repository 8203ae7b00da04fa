/*
 * Chooses and submits the card for the seat held in localPlayer in a four-seat trick game, working
 * entirely on static state that callers must set before each call. playCpuStart runs when the seat
 * opens a trick: it tries a fixed chain of strategies and stops at the first that yields an
 * acceptable card. The chain runs highest-ranked card, match-point heart, partner requests,
 * avoiding opponent requests, short suit, suit holding a strength 12 card, special card, then
 * fallbacks. playCpuTurn runs when following: it reads the current hand from handMap, works out
 * the lead card and which card and seat are winning, then picks from the follow-suit cards or,
 * failing that, from the rest of the hand. Both methods hand the choice to the screen class
 * selected by gameMode, or in network games only store it in that screen's static field. The
 * helpers share the Hints lists on Player objects, where suit requests written on one turn are
 * read back on later turns.
 */
package app.ixteria.ai;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GameStat;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;
import app.ixteria.com.objects.Player;

import com.badlogic.gdx.Gdx;

import game.GameScreen;
import game.GameScreen2;
import game.MultiplayerGameScreen;
import game.MultiplayerGameScreen2;
import game.MultiplayerScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state; every member is static, so each decision reads the fields below, which
 * must describe the right seat and hand before playCpuStart or playCpuTurn is called.
 */
public abstract class CpuPlayer {
    /**
     * Keyed by Enums.Players with Player values, as every lookup casts; getPartnerHints and
     * getOpponentHints expect an entry for each of the four seats.
     */
    public static HashMap playerMap;
    /**
     * Current hand counter; playCpuStart increments it when trickStage is 0, and playCpuTurn and
     * recordTroopPlayers turn it into a String key for handMap.
     */
    public static int handNumber;
    /**
     * Position within the current trick; playCpuStart treats 0 as the start of a new hand, and
     * playCpuTurn branches on 1, 2 and 3.
     */
    public static int trickStage;
    /**
     * Seat that led; playCpuStart maps it to a team to decide whether troop cards may answer a
     * partner's request.
     */
    public static Enums.Players leadPlayer;
    /**
     * Gates the Gdx.app.log lines that name which strategy chose the card.
     */
    public static boolean logEnabled;
    /**
     * When set, canPlayCard lets troop cards through near a win, recordTroopPlayers does nothing,
     * and getSpecialCard may answer in its match-point case.
     */
    public static boolean finalHand;
    /**
     * Team hand scores; getSpecialCard, isMatchPoint and isOneHandFromWin read Team1HandScore and
     * Team2HandScore and treat a null gameStat as no special score state.
     */
    public static GameStat gameStat;
    /**
     * Selects which screen class receives the chosen card; any mode other than the four named ones
     * falls through to MultiplayerGameScreen2.
     */
    public static Enums.Mode gameMode;
    /**
     * Seat whose card is being chosen; its Player entry supplies the hand, and its team decides
     * which seats count as partner and opponents.
     */
    public static Enums.Players localPlayer;
    /**
     * Keyed by the String form of handNumber, holding Hand objects whose CardPlayed map records
     * each seat's HandDetail for the current hand.
     */
    public static HashMap handMap;
    /**
     * Set by recordTroopPlayers, which clears both flags and then sets the one for each team that
     * has played a troop card in the hand.
     */
    public static boolean team1HasTroop;
    public static boolean team2HasTroop;
    /**
     * Suit that playCpuTurn requires when the lead card is the strength-one heart; the follow set
     * then holds cards of this suit instead of the lead's suit.
     */
    public static Enums.CardType trumpType;
    /**
     * When set, failures are also appended through GameState.appendLog; GameState.logError runs
     * either way.
     */
    public static boolean errorLogging;
    /**
     * In network games the three multiplayer modes only store the card in the screen's static
     * selected-card field instead of calling the screen's play method; SinglePlayer and the final
     * fallback mode call directly regardless.
     */
    public static boolean isNetworkGame;
    /**
     * Reset at the start of each playCpuTurn and filled only when the hand lookup fails, so the
     * logged error carries the seat, hand number, map size and serialized map.
     */
    static String errorContext;

    /**
     * Picks the card the local seat leads with by trying strategies in a fixed order; each one
     * either submits a card and returns or leaves playCard for the next. Every strategy routes the
     * card through the same mode dispatch, and any exception is caught and logged, so a failed
     * choice plays nothing.
     */
    public static void playCpuStart() {
        try {
        // Starts as an empty Card, which the Strength checks below treat as no choice; a card
        // rejected by one strategy can remain in playCard when the next strategy is checked.
        Card playCard = new Card();
        Card trumpTypeHeartCard = new Card();
        // Only the opening of a trick advances the hand counter, so later seats in the same trick
        // read the same handMap entry in playCpuTurn.
        if (trickStage == 0) {
            ++handNumber;
        }
        // Player1 and Player2 form Team1, Player3 and Player4 Team2; the same pairing is used
        // throughout. Comparing the leading and local teams decides below whether troop cards may
        // answer a partner's request.
        Enums.Team leadPlayerTeam = null;
        switch (leadPlayer) {

            case Player1:
            case Player2:
                leadPlayerTeam = Enums.Team.Team1;
                break;
            case Player3:
            case Player4:
                leadPlayerTeam = Enums.Team.Team2;
                break;

        }
        Enums.Team currentPlayerTeam = null;
        switch (localPlayer) {

            case Player1:
            case Player2:
                currentPlayerTeam = Enums.Team.Team1;
                break;
            case Player3:
            case Player4:
                currentPlayerTeam = Enums.Team.Team2;
                break;

        }

        Player currentPlayer = (Player) playerMap.get(localPlayer);
        // card highest rank or set trump card
        ArrayList<Card> tempHighestRankedCards = new ArrayList<Card>();
        ArrayList<Card> tempLowestRankedCards = new ArrayList<Card>();
        // One pass sorts the hand: HighestRank cards are collected, other LowestRank cards too,
        // and the strength-one heart is remembered apart; a strength-one heart that is also
        // HighestRank lands only in the first list.
        for (Card c : currentPlayer.Cards) {
            if (c.HighestRank) {
                tempHighestRankedCards.add(c);
            } else if (c.LowestRank && !GameState.isHeartStrengthOne(c)) {
                tempLowestRankedCards.add(c);
            } else if (GameState.isHeartStrengthOne(c)) {
                trumpTypeHeartCard = c;
            }
        }

        // First strategy: lead the first HighestRank card in hand order, provided canPlayCard
        // allows it; that refuses troop cards when one hand from a win outside the final hand.
        if (tempHighestRankedCards.size() > 0) {
            playCard = tempHighestRankedCards.get(0);
        }
        // In this block the card goes in the second argument of isAnyCardPlayed and the third
        // argument of the screen call; later strategies switch slots in step.
        if (GameState.isAnyCardPlayed(null,playCard) && canPlayCard(playCard)) {
            if (logEnabled) {
                Gdx.app.log("CheckIfReadyToPlay", "play high card");
            }
            // Mode dispatch, repeated for every strategy: SinglePlayer and any unnamed mode always
            // call their screen directly, while the three multiplayer modes either store the card
            // for a network game or play it locally.
            if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                GameScreen2.playCard(playCard, null, playCard, true);
            } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerScreen.currentCard = playCard;
                } else {
                    MultiplayerScreen.playCardFromHand(playCard, null, playCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                if (isNetworkGame) {
                    GameScreen.selectedCard = playCard;
                } else {
                    GameScreen.playTurn(playCard, null, playCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerGameScreen.selectedCard = playCard;
                } else {
                    MultiplayerGameScreen.resolvePlay(playCard, null, playCard);
                }
            } else {
                MultiplayerGameScreen2.processPlayedCard(playCard, null, playCard, true);
            }
            // Returning at once ends the turn, so no later strategy can submit a second card.
            return;
        }
        // Second strategy: at match point, as decided by isMatchPoint, lead the strength-one
        // heart; an empty card has no strength, so isMatchPoint rejects it when the hand holds no
        // such heart.
        if (isMatchPoint(trumpTypeHeartCard)) {
            if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                GameScreen2.playCard(trumpTypeHeartCard, null, trumpTypeHeartCard, true);
            } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerScreen.currentCard = trumpTypeHeartCard;
                } else {
                    MultiplayerScreen.playCardFromHand(trumpTypeHeartCard, null, trumpTypeHeartCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                if (isNetworkGame) {
                    GameScreen.selectedCard = trumpTypeHeartCard;
                } else {
                    GameScreen.playTurn(trumpTypeHeartCard, null, trumpTypeHeartCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerGameScreen.selectedCard = trumpTypeHeartCard;
                } else {
                    MultiplayerGameScreen.resolvePlay(trumpTypeHeartCard, null, trumpTypeHeartCard);
                }
            } else {
                MultiplayerGameScreen2.processPlayedCard(trumpTypeHeartCard, null, trumpTypeHeartCard, true);
            }
            return;
        }
        // Club is only the starting value; each Request hint below replaces it, and a hint of any
        // other kind keeps the suit chosen before it.
        Enums.CardType requestCardType = Enums.CardType.Club;
        // if teammate request for card
        ArrayList<Enums.Hint> localPlayerHints = getPartnerHints(localPlayer);
        ArrayList<Card> requestedTypeCards = new ArrayList<>();
        if (localPlayerHints != null && localPlayerHints.size() > 0) {
            for (Enums.Hint hint : localPlayerHints) {
                switch (hint) {
                    case RequestClub:
                        requestCardType = Enums.CardType.Club;
                        break;
                    case RequestDiamond:
                        requestCardType = Enums.CardType.Diamond;
                        break;
                    case RequestHeart:
                        requestCardType = Enums.CardType.Heart;
                        break;
                    case RequestSpade:
                        requestCardType = Enums.CardType.Spade;
                        break;
                }

                // Rebuilt for each hint so only cards of that hint's suit are considered.
                requestedTypeCards.clear();
                for (Card c : currentPlayer.Cards) {
                    if (c.Type.equals(requestCardType)) {
                        requestedTypeCards.add(c);
                    }
                }

                // Walks the suit in sorted order and stops at the first card that is allowed:
                // troop cards are passed over when the local team did not lead, and the
                // strength-one heart is passed over unless one hand from a win. If the last card
                // is rejected, playCard is emptied; with no card of the suit the loop does not run
                // and playCard keeps its earlier value.
                GameState.sortByStrength(requestedTypeCards);
                for (int i = 0; i < requestedTypeCards.size(); i++) {
                    playCard = requestedTypeCards.get(i);
                    if (playCard.Troop && !currentPlayerTeam.equals(leadPlayerTeam)) {
                        if (i == requestedTypeCards.size() - 1) {
                            playCard = new Card();
                        }
                        continue;
                    }
                    if (!GameState.isHeartStrengthOne(playCard) || isOneHandFromWin()) {
                        break;
                    }
                    if (i == requestedTypeCards.size() - 1) {
                        playCard = new Card();
                    }
                }
                // A hint is consumed only once a card answers it; breaking straight after the
                // removal stops the for-each from advancing over the changed list, which would
                // throw ConcurrentModificationException.
                if (playCard.Strength > 0) {
                    localPlayerHints.remove(hint);
                    break;
                }
            }
            // Here the card goes in the first slot of isAnyCardPlayed and the second slot of the
            // screen call, the reverse of the first two strategies.
            if (GameState.isAnyCardPlayed(playCard,null) && canPlayCard(playCard)) {
                if (logEnabled) {
                    Gdx.app.log("CheckIfReadyToPlay", "play team mate hint");
                }
                if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                    GameScreen2.playCard(playCard, playCard, null, true);
                } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                    if (isNetworkGame) {
                        MultiplayerScreen.currentCard = playCard;
                    } else {
                        MultiplayerScreen.playCardFromHand(playCard, playCard, null, true, true, null, null, isNetworkGame);
                    }
                } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                    if (isNetworkGame) {
                        GameScreen.selectedCard = playCard;
                    } else {
                        GameScreen.playTurn(playCard, playCard, null, true, true, null, null, isNetworkGame);
                    }
                } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                    if (isNetworkGame) {
                        MultiplayerGameScreen.selectedCard = playCard;
                    } else {
                        MultiplayerGameScreen.resolvePlay(playCard, playCard, null);
                    }
                } else {
                    MultiplayerGameScreen2.processPlayedCard(playCard, playCard, null, true);
                }
                return;
            }
        }

        // if opponent request for card
        requestCardType = Enums.CardType.Club;
        // Fourth strategy: avoid suits the opponents asked for. getOpponentHints builds a fresh
        // list from both opponents, so nothing done with it changes their Hints.
        ArrayList<Enums.Hint> localPlayerOpponentHints = getOpponentHints(localPlayer);
        // A copy of the hand, so dropping requested suits leaves the real hand untouched; for
        // example, if the opponents asked for Club and Spade, a hand of C3, D7, S9, H4 leaves D7
        // and H4.
        ArrayList<Card> gameCards = new ArrayList<>(currentPlayer.Cards);
        if (localPlayerOpponentHints != null && localPlayerOpponentHints.size() > 0) {
            for (Enums.Hint hint : localPlayerOpponentHints) {
                switch (hint) {
                    case RequestClub:
                        requestCardType = Enums.CardType.Club;
                        break;
                    case RequestDiamond:
                        requestCardType = Enums.CardType.Diamond;
                        break;
                    case RequestHeart:
                        requestCardType = Enums.CardType.Heart;
                        break;
                    case RequestSpade:
                        requestCardType = Enums.CardType.Spade;
                        break;
                }

                // Each opponent hint takes its suit out of gameCards, so only suits no opponent
                // requested survive.
                for (Card c : currentPlayer.Cards) {
                    if (c.Type.equals(requestCardType)) {
                        gameCards.remove(c);
                    }
                }
            }

            // After sorting, the first surviving card that is not the strength-one heart is
            // chosen, the heart too when one hand from a win; a rejected heart in last place
            // empties playCard. With no surviving cards the loop does not run and playCard keeps
            // its earlier value.
            GameState.sortByStrength(gameCards);
            for (int i = 0; i < gameCards.size(); i++)
            {
                playCard = gameCards.get(i);
                if (!GameState.isHeartStrengthOne(playCard) || isOneHandFromWin())
                {
                    break;
                }
                if (i == gameCards.size() - 1)
                {
                    playCard = new Card();
                }

            }
        // Checked only when at least one opponent hint exists; otherwise the method goes straight
        // on to the short-suit strategy.
        if (GameState.isAnyCardPlayed(playCard,null) && canPlayCard(playCard))
        {
            if (logEnabled)
            {
                Gdx.app.log("CheckIfReadyToPlay", "avoid opponent card");
            }
            if (gameMode.equals(Enums.Mode.SinglePlayer))
            {
                GameScreen2.playCard(playCard, playCard, null, true);
            }
            else if (gameMode.equals(Enums.Mode.BtMultiPlayer))
            {

                if (isNetworkGame)
                {
                    MultiplayerScreen.currentCard = playCard;
                }
                else
                {
                    MultiplayerScreen.playCardFromHand(playCard, playCard, null, true, true, null, null, isNetworkGame);
                }

            }
            else
            if (gameMode.equals(Enums.Mode.GmsMultiPlayer))
            {
                if (isNetworkGame)
                {
                    GameScreen.selectedCard = playCard;

                }
                else
                {
                    GameScreen.playTurn(playCard, playCard, null, true, true, null, null, isNetworkGame);
                }
            }
            else if (gameMode.equals(Enums.Mode.FsMultiPlayer))
            {
                if (isNetworkGame)
                {
                    MultiplayerGameScreen.selectedCard = playCard;

                }
                else
                {
                    MultiplayerGameScreen.resolvePlay(playCard, playCard, null);
                }
            }
            else
            {
                MultiplayerGameScreen2.processPlayedCard(playCard, playCard, null, true);
            }
            return;
        }
        }

        // least occurence
        if (handNumber <= 4) {
            // Fifth strategy, only in the first four hands: lead from a suit holding exactly one
            // card, counting neither troop cards nor the strength-one heart. Suits are tried in
            // the order Club, Diamond, Spade, Heart, and a suit with no cards never qualifies;
            // counts of 0 clubs, 2 diamonds and 1 spade choose Spade.
            Enums.CardType leastOccurenceType = null;
            int clubCount = 0;
            int diamondCount = 0;
            int spadeCount = 0;
            int heartCount = 0;
            for (Card c : currentPlayer.Cards) {
                if (!GameState.isHeartStrengthOne(c)&&!c.Troop) {
                    switch (c.Type) {
                        case Club:
                            clubCount++;
                            break;
                        case Diamond:
                            diamondCount++;
                            break;
                        case Spade:
                            spadeCount++;
                            break;
                        case Heart:
                            heartCount++;
                            break;
                    }
                }
            }
            if (clubCount == 1) {
                leastOccurenceType = Enums.CardType.Club;
            } else if (diamondCount == 1) {
                leastOccurenceType = Enums.CardType.Diamond;
            } else if (spadeCount == 1) {
                leastOccurenceType = Enums.CardType.Spade;
            } else if (heartCount == 1) {
                leastOccurenceType = Enums.CardType.Heart;
            }
            if (leastOccurenceType != null) {
                // findCardOfType returns the first card of that suit in hand order, without the
                // troop and heart exclusions used in the counts. The suit is then also stored as a
                // request hint on the local seat, where its partner's getPartnerHints will find
                // it.
                playCard = findCardOfType(currentPlayer.Cards, leastOccurenceType, false);
                addRequestHint(playCard, localPlayer);
            }
        }
        // playCard may still hold a card an earlier strategy held back, which canPlayCard rejects
        // again here. If findCardOfType returned an empty card, this branch falls through.
        if (GameState.isAnyCardPlayed(null, playCard) && canPlayCard(playCard)) {
            if (logEnabled) {
                Gdx.app.log("CheckIfReadyToPlay", "play least card occurence");
            }
            if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                GameScreen2.playCard(playCard, null, playCard, true);
            } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerScreen.currentCard = playCard;
                } else {
                    MultiplayerScreen.playCardFromHand(playCard, null, playCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                if (isNetworkGame) {
                    GameScreen.selectedCard = playCard;
                } else {
                    GameScreen.playTurn(playCard, null, playCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerGameScreen.selectedCard = playCard;
                } else {
                    MultiplayerGameScreen.resolvePlay(playCard, null, playCard);
                }
            } else {
                MultiplayerGameScreen2.processPlayedCard(playCard, null, playCard, true);
            }
            return;
        }

        // play lowest card if u have next high card
        Enums.CardType suitWithKing = findSuitWithKing(currentPlayer.Cards);
        // Sixth strategy: take the suit of the first non-troop, non-HighestRank strength 12 card
        // and lead another card of that suit; when the suit holds nothing else, findCardOfType
        // returns an empty card, and when no such suit exists playCard keeps its earlier value.
        if (suitWithKing != null) {
            playCard = findCardOfType(currentPlayer.Cards, suitWithKing, true);
        }
        if (GameState.isAnyCardPlayed(null, playCard) && canPlayCard(playCard)) {
            if (logEnabled) {
                Gdx.app.log("CheckIfReadyToPlay", "play lowest card if u have next high card");
            }
            if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                GameScreen2.playCard(playCard, null, playCard, true);
            } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerScreen.currentCard = playCard;
                } else {
                    MultiplayerScreen.playCardFromHand(playCard, null, playCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                if (isNetworkGame) {
                    GameScreen.selectedCard = playCard;
                } else {
                    GameScreen.playTurn(playCard, null, playCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerGameScreen.selectedCard = playCard;
                } else {
                    MultiplayerGameScreen.resolvePlay(playCard, null, playCard);
                }
            } else {
                MultiplayerGameScreen2.processPlayedCard(playCard, null, playCard, true);
            }
            return;
        }

        // Seventh strategy: a card from getSpecialCard, chosen from the scores; unlike the earlier
        // strategies it is not passed through canPlayCard.
        playCard = getSpecialCard("CpuStartPlay");
        if (GameState.isAnyCardPlayed(null, playCard)) {
            if (logEnabled) {
                Gdx.app.log("CheckIfReadyToPlay", "if seven attempt");
            }
            if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                GameScreen2.playCard(playCard, null, playCard, true);
            } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerScreen.currentCard = playCard;
                } else {
                    MultiplayerScreen.playCardFromHand(playCard, null, playCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                if (isNetworkGame) {
                    GameScreen.selectedCard = playCard;
                } else {
                    GameScreen.playTurn(playCard, null, playCard, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerGameScreen.selectedCard = playCard;
                } else {
                    MultiplayerGameScreen.resolvePlay(playCard, null, playCard);
                }
            } else {
                MultiplayerGameScreen2.processPlayedCard(playCard, null, playCard, true);
            }
            return;
        }
        // Outside the final hand and one hand from a win, lead the strength-one heart if held,
        // scanning in hand order, or else the first non-troop card. The heart test comes first, so
        // that heart is taken even if it is also a troop card.
        if (!finalHand) {
            if (isOneHandFromWin()) {
                // gameCards is reused as the list of non-troop cards, so its earlier contents are
                // dropped.
                gameCards.clear();
                for (Card c : currentPlayer.Cards) {
                    if (GameState.isHeartStrengthOne(c)) {
                        playCard = c;
                        break;
                    } else if (!c.Troop) {
                        gameCards.add(c);
                    }
                }

                // Only when the scan found no heart does the first non-troop card replace it; if
                // the hand holds only troop cards, playCard keeps its earlier value.
                if (playCard.Strength == 0 && gameCards.size() > 0) {
                    playCard = gameCards.get(0);
                }

            }
        }
        if (GameState.isAnyCardPlayed(playCard, null)) {
            if (logEnabled) {
                Gdx.app.log("CheckIfReadyToPlay", "xx7");
            }
            if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                GameScreen2.playCard(playCard, playCard, null, true);
            } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerScreen.currentCard = playCard;
                } else {
                    MultiplayerScreen.playCardFromHand(playCard, playCard, null, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                if (isNetworkGame) {
                    GameScreen.selectedCard = playCard;
                } else {
                    GameScreen.playTurn(playCard, playCard, null, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerGameScreen.selectedCard = playCard;
                } else {
                    MultiplayerGameScreen.resolvePlay(playCard, null, playCard);
                }
            } else {
                MultiplayerGameScreen2.processPlayedCard(playCard,playCard,null,true);
            }
            return;
        }

        // Last resort: tempHighestRankedCards now refers to currentPlayer.Cards itself, not a
        // copy, so whatever order sortByStrength gives is applied to the seat's hand list. The
        // first card that is not the strength-one heart is chosen, or the heart as well when one
        // hand from a win.
        gameCards.clear();
        tempHighestRankedCards = currentPlayer.Cards;
        GameState.sortByStrength(tempHighestRankedCards);
        for (int i = 0; i < tempHighestRankedCards.size(); i++) {
            playCard = tempHighestRankedCards.get(i);
            if (!GameState.isHeartStrengthOne(playCard) || isOneHandFromWin()) {
                break;
            }
            if (i == tempHighestRankedCards.size() - 1) {
                playCard = new Card();
            }
        }
        // If every card was rejected, the first sorted card is used anyway, so a non-empty hand
        // always yields a candidate; a hand holding only the strength-one heart, outside the
        // one-hand-from-win state, leads that heart.
        if (playCard.Strength == 0 && tempHighestRankedCards.size() > 0) {
            playCard = tempHighestRankedCards.get(0);
        }
        if (GameState.isAnyCardPlayed(playCard, null)) {
            if (logEnabled) {
                Gdx.app.log("CheckIfReadyToPlay", "xx8");
            }
            if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                GameScreen2.playCard(playCard, playCard, null, true);
            } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerScreen.currentCard = playCard;
                } else {
                    MultiplayerScreen.playCardFromHand(playCard, playCard, null, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                if (isNetworkGame) {
                    GameScreen.selectedCard = playCard;
                } else {
                    GameScreen.playTurn(playCard, playCard, null, true, true, null,null, isNetworkGame);
                }
            } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                if (isNetworkGame) {
                    MultiplayerGameScreen.selectedCard = playCard;
                } else {
                    MultiplayerGameScreen.resolvePlay(playCard, null, playCard);
                }
            } else {
                MultiplayerGameScreen2.processPlayedCard(playCard,playCard,null,true);
            }
            return;
        }
            // Reached when no strategy's check passed; the call ends without submitting a card.
            if (logEnabled) {
                Gdx.app.log("CpuStartPlay", "no card play");
            }
        } catch (Exception ex) {
            // Any exception, including a missing Player entry, ends the call without a play;
            // logError records it whether or not errorLogging is set.
            if (errorLogging) {
                GameState.appendLog("CpuStartPlay" + ex.getMessage());
            }
            GameState.logError("cpustartplay", ex);
        }
    }

    /**
     * Returns the first card of the suit in hand order, or an empty card with Strength 0 when none
     * matches. With skipKing set, a strength 12 card is passed over. For example, with hand
     * [D12, D5] and skipKing set, D5 is returned.
     */
    static Card findCardOfType(ArrayList<Card> cards, Enums.CardType cardType, boolean skipKing) {
        Card chosenCard = new Card();
        for (Card c : cards) {
            if (c.Type.equals(cardType) && (skipKing ? c.Strength != 12 : true)) {
                chosenCard = c;
                break;
            }
        }
        return chosenCard;
    }

    /**
     * Returns the suit of the first card in hand order that has strength 12 and is neither
     * HighestRank nor troop, or null when none does; a hand of S12 marked HighestRank, then D12
     * and D4, gives Diamond.
     */
    static Enums.CardType findSuitWithKing(ArrayList<Card> cards) {
        Enums.CardType type = null;
        for (Card c : cards) {
            if (!c.HighestRank && c.Strength == 12 && !c.Troop) {
                type = c.Type;
                break;
            }
        }

        return type;
    }

    /**
     * Chooses the card the local seat plays when following in a trick. It reads the cards already
     * played in the current hand and finds the lead card. It then works out whether a troop card
     * cut the trick and which card and seat are winning. The follow-suit path runs first and the
     * other-cards path only if that yields nothing. The result travels in two slots, playCard and
     * trumpTypeCard, which branches fill separately; network games submit trumpTypeCard when it
     * has strength and playCard otherwise.
     */
    public static void playCpuTurn() {
        try {
            // Cleared each call so the context logged on failure belongs to this call only.
            errorContext="";
        ArrayList<Card> tempCandidateCards = new ArrayList<Card>();
        Player currentPlayer = (Player) playerMap.get(localPlayer);

        //Check if trump card has been played and whether highest rank card has been played.
        Hand currentHand = (Hand) handMap.get(String.valueOf(handNumber));
        // A missing hand only builds the context here; the CardPlayed access below then throws a
        // NullPointerException, which the catch logs together with this context.
        if(currentHand ==null){
            errorContext += localPlayer.name() +" handcount: "+ handNumber;
            errorContext += " obj size: "+ handMap.size();
            errorContext += " serialized: "+ GameState.toJson(handMap);
        }

        HashMap<Enums.Players, HandDetail> tempHandsPlayed = currentHand.CardPlayed;

        Card leadCard = new Card();
        boolean isTroopCardPlayed = false, isTrumpCardPlayed = false;
        Card trumpCardPlayed = new Card();
        // One pass over the played cards: the entry at position 1 is the lead, and any troop card
        // or strength-one heart is flagged. Without a position-1 entry leadCard stays an empty
        // Card.
        for (Map.Entry<Enums.Players, HandDetail> handCardPlayed : tempHandsPlayed.entrySet()) {
            if (handCardPlayed.getValue().CardPosition == 1) {
                leadCard = handCardPlayed.getValue().Card;
            }
            if (handCardPlayed.getValue().Card.Troop) {
                isTroopCardPlayed = true;
            }
            if (GameState.isHeartStrengthOne(handCardPlayed.getValue().Card)) {
                isTrumpCardPlayed = true;
                trumpCardPlayed = handCardPlayed.getValue().Card;
            }

        }

        boolean isTrickCut =false;
        // the lead card is no troop card, but a troop card has been played in this hand
        if ( !leadCard.Troop && isTroopCardPlayed && !GameState.isHeartStrengthOne(leadCard)) {
            isTrickCut = true;
        }
        // Set when the strength-one heart was the lead, matched by Id; the follow set below then
        // uses trumpType instead of the lead's suit.
        Boolean isLeadCardTheTrumpCard = false;
        if (isTrumpCardPlayed && leadCard.Id.equals(trumpCardPlayed.Id)) {
                isLeadCardTheTrumpCard = true;
            }

            // Finds the card currently winning the trick under three regimes: if the strength-one
            // heart has been played it wins outright, else if a troop card has been played the
            // strongest troop card wins, otherwise the strongest card of the lead suit wins.
            // Strict comparisons keep the first card met on equal strength, in HashMap iteration
            // order.
            Card highestRankedCard = new Card();
            // Stays Player1 when no entry qualifies, which makes Team1 seats count as holding the
            // winning card.
            Enums.Players highestRankedCardPlayer = Enums.Players.Player1;
        int tempRank = 0;
            for (Map.Entry<Enums.Players, HandDetail> handCardPlayed : tempHandsPlayed.entrySet()) {
                int handCardStrength = handCardPlayed.getValue().Card.Strength;
                boolean handCardTroop = handCardPlayed.getValue().Card.Troop;
                if (isTroopCardPlayed && !isTrumpCardPlayed) {
                    if (handCardTroop && handCardStrength > tempRank) {
                        tempRank = handCardStrength;
                        highestRankedCard = handCardPlayed.getValue().Card;
                        highestRankedCardPlayer = handCardPlayed.getKey();
                    }
                } else if (!isTroopCardPlayed && !isTrumpCardPlayed) {
                    if (handCardStrength > tempRank && leadCard.Type.equals(handCardPlayed.getValue().Card.Type)) {
                        tempRank = handCardStrength;
                        highestRankedCard = handCardPlayed.getValue().Card;
                        highestRankedCardPlayer = handCardPlayed.getKey();
                    }

                } else {
                    if (GameState.isHeartStrengthOne(handCardPlayed.getValue().Card)) {
                        tempRank = handCardStrength;
                        highestRankedCard = handCardPlayed.getValue().Card;
                        highestRankedCardPlayer = handCardPlayed.getKey();
                        break;
                    }
                }

            }

        // Before the seat at stage 3 plays, the team troop flags are refreshed from the cards
        // already on the table.
        if (CpuPlayer.trickStage == 3) {
            recordTroopPlayers(leadCard);
            }
        // True when the winning card was played by the local seat's own team, under the same
        // Player1/Player2 and Player3/Player4 pairing.
        Boolean isTeamMatePlayedHighestCard = false;
        switch (highestRankedCardPlayer) {
                case Player1:
                case Player2:
                    if (currentPlayer.Id.equals(Enums.Players.Player1) || currentPlayer.Id.equals(Enums.Players.Player2)) {
                        isTeamMatePlayedHighestCard = true;
                    }
                    break;
                case Player3:
                case Player4:
                    if (currentPlayer.Id.equals(Enums.Players.Player3) || currentPlayer.Id.equals(Enums.Players.Player4)) {
                        isTeamMatePlayedHighestCard = true;
                    }
                    break;
            }
        // The follow set: cards of the lead's suit, or of trumpType when the lead was the
        // strength-one heart. An empty set sends play to the other-cards path.
        ArrayList<Card> tempRemainingCards = new ArrayList<Card>();
        for (Card cardInHand : currentPlayer.Cards) {
                if (cardInHand.Type.equals(leadCard.Type) && !isLeadCardTheTrumpCard)
                    tempRemainingCards.add(cardInHand);
                else if (isLeadCardTheTrumpCard && cardInHand.Type.equals(trumpType)) {
                    tempRemainingCards.add(cardInHand);
                }


            }

            // trumpCardHeart ends as the last strength-one heart in hand order, or an empty card;
            // the match-point overrides below play it.
            ArrayList<Card> tempHighestRankedCards = new ArrayList<Card>();
            ArrayList<Card> tempLowestRankedCards = new ArrayList<Card>();
            Card trumpCardHeart = new Card();
            for (Card cardInHand : currentPlayer.Cards) {
                if (cardInHand.HighestRank) {
                    tempHighestRankedCards.add(cardInHand);
                }
                if (!cardInHand.Troop && cardInHand.LowestRank && !GameState.isHeartStrengthOne(cardInHand))
                    tempLowestRankedCards.add(cardInHand);
                if (GameState.isHeartStrengthOne(cardInHand))
                    trumpCardHeart = cardInHand;
            }

            Boolean isCardMatchWithPlayedCard = false;
            isCardMatchWithPlayedCard = tempRemainingCards.size() > 0 ? true : false;
            // playCard and trumpTypeCard are the two result slots; each screen call receives both
            // after the lead card, and most branches fill only one of them.
            Card playCard = new Card();
            Card trumpTypeCard = new Card();

            if (isCardMatchWithPlayedCard) {
                // Decides whether to try to win the trick: never while the partner is winning,
                // otherwise by the rules in shouldPlayTroop.
                boolean playTroopCard = shouldPlayTroop(isTeamMatePlayedHighestCard, highestRankedCard, isTrickCut, isCardMatchWithPlayedCard);
                    GameState.sortByStrength(tempRemainingCards);
                    // After sorting, tempCandidateCards collects the follow cards that are
                    // HighestRank, in sorted order.
                    for (Card remainingCard : tempRemainingCards) {
                        if (remainingCard.HighestRank)
                            tempCandidateCards.add(remainingCard);
                    }

                // trick stage 2 without a highest ranked card falls back to the special card
                boolean trySpecialCard = false;
                // Trying to win at stage 1 or 2: the first HighestRank follow card; failing that,
                // stage 1 takes the first follow card stronger than the winning card, while stage
                // 2 defers to the special card. With a winning card of strength 7 and follow cards
                // sorted as 5, 9, 11, none HighestRank, stage 1 plays the 9.
                if (playTroopCard) {
                    if (trickStage == 1 || trickStage == 2) {
                        if (tempCandidateCards.size() > 0) { //first attempt with highest rank
                            playCard = tempCandidateCards.get(0);
                        } else {
                            trySpecialCard = trickStage == 2;
                            if (trickStage != 2) {
                                for (Card remainingCard : tempRemainingCards) {
                                    if (remainingCard.Strength > highestRankedCard.Strength && (!GameState.isHeartStrengthOne(remainingCard) || isOneHandFromWin())) {
                                        playCard = remainingCard;
                                        break;
                                    }
                                }
                            }
                        }

                        // No winning card found, so trumpTypeCard takes the first follow card that
                        // is not the strength-one heart, that heart being allowed only when one
                        // hand from a win; a rejected heart in last place leaves the slot empty.
                        // The same scan recurs below with small changes to when the heart is
                        // allowed.
                        if (playCard.Strength == 0) {
                            for (int i = 0; i < tempRemainingCards.size(); i++) {
                                trumpTypeCard = tempRemainingCards.get(i);
                                if (GameState.isHeartStrengthOne(trumpTypeCard) && !isOneHandFromWin()) {
                                    if (i == tempRemainingCards.size() - 1)
                                        trumpTypeCard = new Card();
                                    continue;
                                } else
                                    break;


                            }
                        }

                    }
                    else if (trickStage == 3) {
                    // At stage 3: the first follow card stronger than the winning card, else the
                    // first allowed follow card as at the earlier stages.
                    Card tempPlayCard =new Card();
                    boolean isFound = false;
                    for (Card remainingCard : tempRemainingCards) {
                        if (remainingCard.Strength > highestRankedCard.Strength && (!GameState.isHeartStrengthOne(remainingCard) || isOneHandFromWin())) {
                            tempPlayCard = remainingCard;
                            isFound = true;
                            break;
                        }
                    }

                    if (isFound)
                        playCard = tempPlayCard;
                    if (playCard.Strength == 0) {
                        for (int i = 0; i < tempRemainingCards.size(); i++) {
                            trumpTypeCard = tempRemainingCards.get(i);
                            if (GameState.isHeartStrengthOne(trumpTypeCard) && !isOneHandFromWin()) {
                                if (i == tempRemainingCards.size() - 1)
                                    trumpTypeCard = new Card();
                                continue;
                            } else
                                break;


                        }

                    }
                }
                }

                else {
                    // Not trying to win, yet at stage 2 against a plain winning card: play the
                    // first HighestRank follow card only when its strength exceeds the winner's by
                    // at least two. Against a winner of 7, a 9 is played since 8 < 9, while an 8
                    // is not.
                    if (trickStage == 2 && !isTrickCut && !GameState.isHeartStrengthOne(highestRankedCard) && !highestRankedCard.HighestRank) {
                        if (tempCandidateCards.size() > 0) {
                            if ((highestRankedCard.Strength + 1) < tempCandidateCards.get(0).Strength)
                                playCard = tempCandidateCards.get(0);
                        }
                    }
                    // With no card chosen yet, pickCardWithHint may return a follow card below
                    // strength 11 and record a request for its suit on the local seat.
                    if (playCard.Strength == 0)
                        trumpTypeCard = pickCardWithHint(tempRemainingCards, localPlayer);
                    if (trumpTypeCard.Strength == 0 && playCard.Strength == 0) {
                        for (int i = 0; i < tempRemainingCards.size(); i++) {
                            trumpTypeCard = tempRemainingCards.get(i);
                            // In this scan the strength-one heart is skipped unless one hand from
                            // a win and the partner is not the one winning.
                            if (GameState.isHeartStrengthOne(trumpTypeCard) && (!isOneHandFromWin() || isTeamMatePlayedHighestCard)) {
                                if (i == tempRemainingCards.size() - 1)
                                    trumpTypeCard = new Card();
                                continue;
                            } else
                                break;


                        }

                    }
                }

                // Only stage 2 with no HighestRank follow card sets this; a non-empty special card
                // then overrides both slots.
                if (trySpecialCard) {
                    Card specialCard = getSpecialCard("CpuPlay");
                    if (specialCard.Strength != 0) {
                        trumpTypeCard = new Card();
                        playCard = specialCard;
                    }
                }

                // Match-point override: when the partner is not winning and isMatchPoint accepts
                // the held heart, that heart is played regardless of the choices above.
                if (!isTeamMatePlayedHighestCard && isMatchPoint(trumpCardHeart)) {
                    trumpTypeCard = new Card();
                    playCard = trumpCardHeart;
                }

                // Equal strengths usually mean both slots are still empty, so the
                // allowed-follow-card scan runs once more to fill trumpTypeCard.
                if (playCard.Strength == trumpTypeCard.Strength)
                {
                    for (int i = 0; i < tempRemainingCards.size(); i++) {
                        trumpTypeCard = tempRemainingCards.get(i);
                        if (GameState.isHeartStrengthOne(trumpTypeCard) && !isOneHandFromWin()) {
                            if (i == tempRemainingCards.size() - 1)
                                trumpTypeCard = new Card();
                            continue;
                        } else
                            break;


                    }
                }
                // Still no distinct choice, so the follow path gives up and the other-cards path
                // below takes over.
                if (playCard.Strength == trumpTypeCard.Strength)
                {
                    isCardMatchWithPlayedCard = false;
                }
            }

            // Runs when the follow path produced nothing or its slots fail isAnyCardPlayed; both
            // slots are cleared and rebuilt from the whole hand.
            if (!GameState.isAnyCardPlayed(trumpTypeCard,playCard) || !isCardMatchWithPlayedCard)

            {
                playCard = new Card();
                trumpTypeCard = new Card();
                // logic if no card is there to match with the played one
                tempRemainingCards.clear();
                tempCandidateCards.clear();
                // When the lead was the strength-one heart every card goes to tempRemainingCards;
                // otherwise non-troop cards go there and troop cards to tempCandidateCards.
                for (Card cardInHand : currentPlayer.Cards) {

                        if (isLeadCardTheTrumpCard)
                            tempRemainingCards.add(cardInHand);
                    else {
                        if (cardInHand.Troop == false) {
                            tempRemainingCards.add(cardInHand);

                        } else

                            tempCandidateCards.add(cardInHand);

                    }

                }
                boolean shouldPlayTroop = false;
                shouldPlayTroop = shouldPlayTroop(isTeamMatePlayedHighestCard, highestRankedCard, isTrickCut, isCardMatchWithPlayedCard);

                // Skipped when the follow path had matching cards but its choice failed
                // isAnyCardPlayed; then only the scans after this block fill the slots.
                if (!isCardMatchWithPlayedCard) {
                GameState.sortByStrength(tempRemainingCards);
                GameState.sortByStrength(tempCandidateCards);
                // Trying to win with a troop card: if none has been played yet, the first allowed
                // troop card in sorted order; if one has, the first troop card stronger than the
                // winning card. A successful choice records a request for the lead's suit on the
                // local seat.
                if (shouldPlayTroop) {

                    if (tempCandidateCards.size() > 0) {
                        if (isTroopCardPlayed == false) {
                            for (int i = 0; i < tempCandidateCards.size(); i++) {
                                playCard = tempCandidateCards.get(i);
                                if (GameState.isHeartStrengthOne(playCard) && !isOneHandFromWin()) {
                                    if (i == tempCandidateCards.size() - 1)
                                        playCard = new Card();
                                    continue;
                                } else
                                    break;
                            }
                            if (playCard.Strength != 0)
                                addRequestHint(leadCard, localPlayer);

                        } else {
                            for (Card remainingCard : tempCandidateCards) {
                                if (remainingCard.Strength > highestRankedCard.Strength && (!GameState.isHeartStrengthOne(remainingCard) || isOneHandFromWin())) {
                                    playCard = remainingCard;
                                    break;
                                }
                            }
                            if (playCard.Strength != 0)
                                addRequestHint(leadCard, localPlayer);

                        }
                    } else {
                        // add request to teammate
                        trumpTypeCard = pickCardWithHint(tempRemainingCards, localPlayer);
                        // pickCardWithHint found nothing, so take the first allowed non-troop
                        // card, leaving the slot empty if a rejected strength-one heart is last.
                        if (trumpTypeCard.Strength == 0) {
                            for (int i = 0; i < tempRemainingCards.size(); i++) {
                                trumpTypeCard = tempRemainingCards.get(i);
                                if (GameState.isHeartStrengthOne(trumpTypeCard) && !isOneHandFromWin()) {
                                    if (i == tempRemainingCards.size() - 1)
                                        trumpTypeCard = new Card();
                                    continue;
                                } else
                                    break;


                            }
                        }

                    }

                } else {
                    // Not trying to win: when the winning card is plain, not HighestRank,
                    // strength-one heart or troop, cut it with the first troop card; otherwise
                    // discard through pickCardWithHint, then the first allowed non-troop card,
                    // then the first allowed troop card.
                    if (!highestRankedCard.HighestRank && !GameState.isHeartStrengthOne(highestRankedCard) && !highestRankedCard.Troop && tempCandidateCards.size() > 0) {

                        playCard = tempCandidateCards.get(0);

                    }
                    if (playCard.Strength == 0)
                        trumpTypeCard = pickCardWithHint(tempRemainingCards, localPlayer);
                    if (trumpTypeCard.Strength == 0 && playCard.Strength == 0 && tempRemainingCards.size() > 0) {
                        for (int i = 0; i < tempRemainingCards.size(); i++) {
                            trumpTypeCard = tempRemainingCards.get(i);
                            if (GameState.isHeartStrengthOne(trumpTypeCard) && (!isOneHandFromWin() || isTeamMatePlayedHighestCard)) {
                                if (i == tempRemainingCards.size() - 1)
                                    trumpTypeCard = new Card();
                                continue;
                            } else
                                break;


                        }

                    }
                    if (tempCandidateCards.size() > 0 && trumpTypeCard.Strength == 0 && playCard.Strength == 0) {
                        for (int i = 0; i < tempCandidateCards.size(); i++) {
                            playCard = tempCandidateCards.get(i);
                            if (GameState.isHeartStrengthOne(playCard) && (!isOneHandFromWin() || isTeamMatePlayedHighestCard)) {
                                if (i == tempCandidateCards.size() - 1)
                                    playCard = new Card();
                                continue;
                            } else
                                break;

                        }

                    }
                }
                }
                // Same match-point override as on the follow path, applied after the other-cards
                // choice.
                if (!isTeamMatePlayedHighestCard && isMatchPoint(trumpCardHeart)) {
                    trumpTypeCard = new Card();
                    playCard = trumpCardHeart;
                }

                // Final scans while both slots still match: first the non-troop list, then the
                // troop list, each writing into trumpTypeCard.
                if (trumpTypeCard.Strength == playCard.Strength)
                {
                    for (int i = 0; i < tempRemainingCards.size(); i++) {
                        trumpTypeCard = tempRemainingCards.get(i);
                        if (GameState.isHeartStrengthOne(trumpTypeCard) && (!isOneHandFromWin() || isTeamMatePlayedHighestCard)) {
                            if (i == tempRemainingCards.size() - 1)
                                trumpTypeCard= new Card();
                            continue;
                        } else
                            break;


                    }
                }
                if (trumpTypeCard.Strength == playCard.Strength)
                {
                    for (int i = 0; i < tempCandidateCards.size(); i++) {
                        trumpTypeCard = tempCandidateCards.get(i);
                        if (GameState.isHeartStrengthOne(trumpTypeCard) && (!isOneHandFromWin() || isTeamMatePlayedHighestCard)) {
                            if (i == tempCandidateCards.size() - 1)
                                trumpTypeCard= new Card();
                            continue;
                        } else
                            break;


                    }
                }
                // Last resort: the first card in hand, placed in the trumpTypeCard slot whatever
                // its kind.
                if (trumpTypeCard.Strength == playCard.Strength && currentPlayer.Cards.size() > 0)
                {
                    trumpTypeCard = currentPlayer.Cards.get(0);
                }
                // When even this fails isAnyCardPlayed, the call only logs and the seat submits
                // nothing.
                boolean isCardValid = GameState.isAnyCardPlayed(trumpTypeCard,playCard);
                if (!isCardValid) {
                    if (logEnabled) {
                        Gdx.app.log("Cpuplay", "no card play");
                    }
                } else {
                    if (logEnabled) {
                        Gdx.app.log("CheckIfReadyToPlay", "xx2" + localPlayer.toString());
                    }
                    if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                        // Follow plays pass the lead card first and false as the last flag,
                        // whereas playCpuStart passes the chosen card first and true.
                        GameScreen2.playCard(leadCard, trumpTypeCard, playCard, false);
                    } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                        if (isNetworkGame) {
                            // A network game stores a single card: trumpTypeCard when it has
                            // strength, otherwise playCard.
                            MultiplayerScreen.currentCard = trumpTypeCard != null && trumpTypeCard.Strength > 0 ? trumpTypeCard : playCard;
                        } else {
                            MultiplayerScreen.playCardFromHand(leadCard, trumpTypeCard, playCard, false, true, null,null, isNetworkGame);
                        }
                    } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                        if (isNetworkGame) {
                            GameScreen.selectedCard = trumpTypeCard != null && trumpTypeCard.Strength > 0 ? trumpTypeCard : playCard;
                        } else {
                            GameScreen.playTurn(leadCard, trumpTypeCard, playCard, false, true, null,null, isNetworkGame);
                        }
                    } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                        if (isNetworkGame) {
                            MultiplayerGameScreen.selectedCard = trumpTypeCard != null && trumpTypeCard.Strength > 0 ? trumpTypeCard : playCard;
                        } else {
                            MultiplayerGameScreen.resolvePlay(leadCard, trumpTypeCard, playCard);
                        }
                    } else {
                        MultiplayerGameScreen2.processPlayedCard(leadCard, trumpTypeCard, playCard, false);
                    }
                }
            } else

            {
                // The follow path succeeded, so its slots go through the same dispatch.
                if (logEnabled) {
                    Gdx.app.log("CheckIfReadyToPlay", "xx1" + localPlayer.toString());
                }
                if (gameMode.equals(Enums.Mode.SinglePlayer)) {
                    GameScreen2.playCard(leadCard, trumpTypeCard, playCard, false);
                } else if (gameMode.equals(Enums.Mode.BtMultiPlayer)) {
                    if (isNetworkGame) {
                        MultiplayerScreen.currentCard = trumpTypeCard.Strength <= 0 ? playCard : trumpTypeCard;
                    } else {
                        MultiplayerScreen.playCardFromHand(leadCard, trumpTypeCard, playCard, false, true, null,null, isNetworkGame);
                    }
                } else if (gameMode.equals(Enums.Mode.GmsMultiPlayer)) {
                    if (isNetworkGame) {
                        GameScreen.selectedCard = trumpTypeCard.Strength <= 0 ? playCard : trumpTypeCard;
                    } else {
                        GameScreen.playTurn(leadCard, trumpTypeCard, playCard, false, true, null,null, isNetworkGame);
                    }
                } else if (gameMode.equals(Enums.Mode.FsMultiPlayer)) {
                    if (isNetworkGame) {
                        MultiplayerGameScreen.selectedCard = trumpTypeCard.Strength <= 0 ? playCard : trumpTypeCard;
                    } else {
                        MultiplayerGameScreen.resolvePlay(leadCard, trumpTypeCard, playCard);
                    }
                } else {
                    MultiplayerGameScreen2.processPlayedCard(leadCard, trumpTypeCard, playCard, false);
                }
            }

        }catch(Exception ex){
            // The message passed to logError includes errorContext, which is non-empty only when
            // the hand lookup failed.
            if(errorLogging) {
                GameState.appendLog("Cpuplay" + ex.getMessage());
            }
            GameState.logError("cpuplay "+errorContext,ex);
        }

        }



        /**
         * Records a request for the card's suit on the given seat's Hints list, creating the list
         * on first use and never adding the same request twice; the seat's partner reads it
         * through getPartnerHints. Only the suit of requestableCard matters.
         */
        public static void addRequestHint (Card requestableCard, Enums.Players player){
            Player playerFromId = (Player) playerMap.get(player);
            if (playerFromId.Hints == null)
                playerFromId.Hints = new ArrayList<Enums.Hint>();
            switch (requestableCard.Type) {
                case Club:
                    if (!playerFromId.Hints.contains(Enums.Hint.RequestClub))
                        playerFromId.Hints.add(Enums.Hint.RequestClub);
                    break;
                case Diamond:
                    if (!playerFromId.Hints.contains(Enums.Hint.RequestDiamond))
                        playerFromId.Hints.add(Enums.Hint.RequestDiamond);
                    break;
                case Heart:
                    if (!playerFromId.Hints.contains(Enums.Hint.RequestHeart))
                        playerFromId.Hints.add(Enums.Hint.RequestHeart);
                    break;
                case Spade:
                    if (!playerFromId.Hints.contains(Enums.Hint.RequestSpade))
                        playerFromId.Hints.add(Enums.Hint.RequestSpade);
                    break;
            }
        }

        /**
         * Returns the partner's own Hints list, not a copy, so a caller that removes from it
         * changes the partner's state; when the partner has no list, a new empty one is returned.
         * Partners are Player1 with Player2 and Player3 with Player4.
         */
        public static ArrayList<Enums.Hint> getPartnerHints (Enums.Players currentPlayer){
            ArrayList<Enums.Hint> localPlayerHints = new ArrayList<Enums.Hint>();
            // if teammate request for card
            switch (currentPlayer) {
                case Player1:
                    if (((Player) playerMap.get(Enums.Players.Player2)).Hints != null) {
                        localPlayerHints = ((Player) playerMap.get(Enums.Players.Player2)).Hints;
                    }
                    break;
                case Player2:
                    if (((Player) playerMap.get(Enums.Players.Player1)).Hints != null) {
                        localPlayerHints = ((Player) playerMap.get(Enums.Players.Player1)).Hints;
                    }
                    break;
                case Player3:
                    if (((Player) playerMap.get(Enums.Players.Player4)).Hints != null) {
                        localPlayerHints = ((Player) playerMap.get(Enums.Players.Player4)).Hints;
                    }
                    break;
                case Player4:
                    if (((Player) playerMap.get(Enums.Players.Player3)).Hints != null) {
                        localPlayerHints = ((Player) playerMap.get(Enums.Players.Player3)).Hints;
                    }
                    break;
            }
            return localPlayerHints;
        }

        /**
         * Builds a new list with both opponents' hints, Player3 and Player4 for Team1 seats and
         * Player1 and Player2 for Team2 seats; it can hold the same request twice, and changes to
         * it do not reach the opponents.
         */
        public static ArrayList<Enums.Hint> getOpponentHints (Enums.Players currentPlayer){
            ArrayList<Enums.Hint> localPlayerOpponentHints = new ArrayList<Enums.Hint>();
            switch (currentPlayer) {
                case Player1:
                case Player2:
                    if (((Player) playerMap.get(Enums.Players.Player3)).Hints != null) {
                        localPlayerOpponentHints.addAll(((Player) playerMap.get(Enums.Players.Player3)).Hints);
                    }
                    if (((Player) playerMap.get(Enums.Players.Player4)).Hints != null) {
                        localPlayerOpponentHints.addAll(((Player) playerMap.get(Enums.Players.Player4)).Hints);

                    }
                    break;
                case Player3:
                case Player4:
                    if (((Player) playerMap.get(Enums.Players.Player1)).Hints != null) {
                        localPlayerOpponentHints.addAll(((Player) playerMap.get(Enums.Players.Player1)).Hints);
                    }
                    if (((Player) playerMap.get(Enums.Players.Player2)).Hints != null) {
                        localPlayerOpponentHints.addAll(((Player) playerMap.get(Enums.Players.Player2)).Hints);

                    }
                    break;
            }

            return localPlayerOpponentHints;
        }

        /**
         * Decides whether the seat should try to win. With the partner winning, never. When
         * following suit, only against a plain winning card, not a HighestRank one, a cut trick or
         * the strength-one heart. When unable to follow, never against that heart, always against
         * a cut or HighestRank card, and otherwise by hints: a partner request for the winning
         * suit says no, an opponent request says yes, and neither says no.
         */
        public static boolean shouldPlayTroop (boolean isTeamMatePlayedHighestCard, Card highestRankedCard,boolean
        isTrickCut, boolean isCardMatchWithPlayedCard){

            if (isTeamMatePlayedHighestCard) {
                return false;
            } else if (isCardMatchWithPlayedCard) {
                if (highestRankedCard.HighestRank || isTrickCut || GameState.isHeartStrengthOne(highestRankedCard))
                {
                    return false;
                } else if (!highestRankedCard.HighestRank) {
                    return true;
                }
            } else {
                if (GameState.isHeartStrengthOne(highestRankedCard)) {
                    return false;
                } else if (isTrickCut || highestRankedCard.HighestRank) {
                    return true;
                } else {
                    // The variable first holds the partner's hints; a match means the hint's text
                    // contains the suit's text, as RequestClub contains Club under default enum
                    // names.
                    ArrayList<Enums.Hint> localPlayerOpponentHints = getPartnerHints(localPlayer);
                    if (localPlayerOpponentHints.size() > 0) {
                        for (Enums.Hint hint : localPlayerOpponentHints) {

                            if (hint.toString().contains(highestRankedCard.Type.toString())) {
                                return false;
                            }

                        }
                    }
                    localPlayerOpponentHints = getOpponentHints(localPlayer);
                    if (localPlayerOpponentHints.size() > 0) {
                        for (Enums.Hint hint : localPlayerOpponentHints) {
                            if (hint.toString().contains(highestRankedCard.Type.toString()))
                                return true;

                        }
                    }
                    return false;

                }

            }

            return false;

        }

        /**
         * Returns a card for two score states, or an empty card. The two teams' hand scores must
         * total 5 or 6: 5 to 0 either way is the five-zero case and 6 to 0 the match-point case,
         * while totals such as 4 to 1 or 3 to 3 give an empty card. With gameStat null both flags
         * stay false and the result is empty.
         */
        public static Card getSpecialCard (String specialCaller){
            Card trumpTypeCard = new Card();
            Boolean isFiveZero = false;
            Boolean isMatchPoint = false;
            if (gameStat != null) {
                if (gameStat.Team1HandScore + gameStat.Team2HandScore >= 5 && gameStat.Team1HandScore + gameStat.Team2HandScore <= 6) {
                    if (gameStat.Team1HandScore == 5 && gameStat.Team2HandScore == 0) {
                        isFiveZero = true;
                    } else if (gameStat.Team1HandScore == 0 && gameStat.Team2HandScore == 5) {
                        isFiveZero = true;
                    } else if (gameStat.Team1HandScore == 6 && gameStat.Team2HandScore == 0) {
                        isMatchPoint = true;
                    } else if (gameStat.Team1HandScore == 0 && gameStat.Team2HandScore == 6) {
                        isMatchPoint = true;
                    }
                } else return trumpTypeCard;
            }


            // Five-zero: the strength-one heart is returned only if the hand also holds a troop
            // card for CpuStartPlay, or a HighestRank card for other callers; localHasTroopCard
            // carries either test.
            if (isFiveZero) {
                Boolean localHasTroopCard = false;
                Boolean localHasTrumpCard = false;
                Player currentPlayer = (Player) playerMap.get(localPlayer);
                if (specialCaller.equals("CpuStartPlay")) {
                    for (Card cardInHand : currentPlayer.Cards) {
                        if (cardInHand.Troop) {
                            localHasTroopCard = true;

                        }
                        if (GameState.isHeartStrengthOne(cardInHand)) {
                            localHasTrumpCard = true;
                            trumpTypeCard = cardInHand;
                        }
                    }

                    if (localHasTroopCard == false || localHasTrumpCard == false)
                        trumpTypeCard = new Card();
                } else {
                    for (Card cardInHand : currentPlayer.Cards) {
                        if (cardInHand.HighestRank) {
                            localHasTroopCard = true;

                        }
                        if (GameState.isHeartStrengthOne(cardInHand)) {
                            localHasTrumpCard = true;
                            trumpTypeCard = cardInHand;
                        }
                    }

                    if (localHasTroopCard == false || localHasTrumpCard == false)
                        trumpTypeCard = new Card();
                }

            }
            // The match-point case counts only in the final hand: CpuStartPlay gets the strongest
            // troop card, the first met on equal strength, and other callers get the first
            // HighestRank card. Both flags are never set in the same call.
            if (isMatchPoint && finalHand) {
                Player currentPlayer = (Player) playerMap.get(localPlayer);
                if (specialCaller.equals("CpuStartPlay")) {
                    int highestTroopStrength = 0;
                    for (Card cardInHand : currentPlayer.Cards) {
                        if (cardInHand.Troop) {
                            if (cardInHand.Strength > highestTroopStrength) {
                                trumpTypeCard = cardInHand;
                                highestTroopStrength = cardInHand.Strength;
                            }

                        }
                    }

                } else {
                    for (Card cardInHand : currentPlayer.Cards) {
                        if (cardInHand.HighestRank) {

                            trumpTypeCard = cardInHand;
                            break;

                        }

                    }
                }

            }

            return trumpTypeCard;

        }

        /**
         * True only for a card with strength, so an empty card never qualifies. Team1 at 6 gives
         * true for Player1 and Player2; Team2 at 6 against Team1 at 3 gives true only for Player3
         * and Player4; a difference of exactly 6 either way, such as 7 to 1, gives true for every
         * seat.
         */
        public static boolean isMatchPoint (Card matchPointCard){
            if (gameStat != null) {
                if (matchPointCard.Strength > 0) {
                    if ((localPlayer.equals(Enums.Players.Player1) || localPlayer.equals(Enums.Players.Player2)) && gameStat.Team1HandScore == 6) {
                        return true;
                    }
                    if ((localPlayer.equals(Enums.Players.Player3) || localPlayer.equals(Enums.Players.Player4)) && gameStat.Team2HandScore == 6) {
                        return true;
                    }
                    if ((gameStat.Team1HandScore - gameStat.Team2HandScore == 6))
                        return true;
                    if ((gameStat.Team2HandScore - gameStat.Team1HandScore == 6))
                        return true;

                }


            }
            return false;
        }

        /**
         * True when the higher of the two hand scores is exactly 6: 6 to 3, 3 to 6 and 6 to 6 give
         * true, while 6 to 7 gives false. A null gameStat gives false.
         */
        public static boolean isOneHandFromWin () {
            Boolean oneHandFromWin = false;
            if (gameStat != null) {
                if (gameStat.Team1HandScore >= gameStat.Team2HandScore && gameStat.Team1HandScore == 6)
                    oneHandFromWin = true;
                else if (gameStat.Team1HandScore <= gameStat.Team2HandScore && gameStat.Team2HandScore == 6)
                    oneHandFromWin = true;
            }
            return oneHandFromWin;
        }

        /**
         * Rejects a card only when it is a troop card, one hand from a win is reached and this is
         * not the final hand; every other card passes.
         */
        public static boolean canPlayCard (Card card){
            if (isOneHandFromWin() && !finalHand && card.Troop) {
                return false;
            }
            return true;
        }

        /**
         * Picks a low discard and asks the partner for its suit. Only with more than one card, at
         * least one of them HighestRank, does it look for the strongest card below strength 11
         * that is not the strength-one heart, keeping the first on equal strength. D3, D9 and a
         * HighestRank D12 give D9 and record RequestDiamond on the sender. Otherwise it returns an
         * empty card and records nothing.
         */
        public static Card pickCardWithHint (ArrayList < Card > cards, Enums.Players sender){
            Card pickedCard = new Card();
            Card tempPickedCard = new Card();
            Boolean shouldRequest = false;
            if (cards.size() > 1) {
                for (Card c : cards) {
                    if (c.HighestRank) {
                        shouldRequest = true;
                        break;
                    }

                }
            }
            if (shouldRequest) {
                if (cards.size() > 1) {
                    for (Card c : cards) {
                        if (c.Strength > tempPickedCard.Strength && c.Strength < 11 && !(GameState.isHeartStrengthOne(c))) {
                            tempPickedCard = c;
                        }

                    }
                }
            }
            if (tempPickedCard.Strength > 0) {
                pickedCard = tempPickedCard;
                Player playerFromId = (Player) playerMap.get(sender);
                if (playerFromId.Hints == null)
                    playerFromId.Hints = new ArrayList<Enums.Hint>();
                switch (pickedCard.Type) {
                    case Club:
                        if (!playerFromId.Hints.contains(Enums.Hint.RequestClub))
                            playerFromId.Hints.add(Enums.Hint.RequestClub);
                        break;
                    case Diamond:
                        if (!playerFromId.Hints.contains(Enums.Hint.RequestDiamond))
                            playerFromId.Hints.add(Enums.Hint.RequestDiamond);
                        break;
                    case Heart:
                        if (!playerFromId.Hints.contains(Enums.Hint.RequestHeart))
                            playerFromId.Hints.add(Enums.Hint.RequestHeart);
                        break;
                    case Spade:
                        if (!playerFromId.Hints.contains(Enums.Hint.RequestSpade))
                            playerFromId.Hints.add(Enums.Hint.RequestSpade);
                        break;
                }
            }
            return pickedCard;

        }

        /**
         * Acts only outside the final hand and when the lead is a troop card. It clears both team
         * flags, then sets the flag for each team whose seat has played a troop card other than
         * the strength-one heart in the current hand, read again from handMap by handNumber.
         */
        public static void recordTroopPlayers (Card leadCard){
            if (!finalHand && leadCard.Troop) {
                team1HasTroop = false;
                team2HasTroop = false;
                HashMap<Enums.Players, HandDetail> tempHandsPlayed = ((Hand) handMap.get(String.valueOf(handNumber))).CardPlayed;
                for (Map.Entry<Enums.Players, HandDetail> handCardPlayed : tempHandsPlayed.entrySet()) {
                    if (handCardPlayed.getValue().Card.Troop && !GameState.isHeartStrengthOne(handCardPlayed.getValue().Card)) {
                        switch (handCardPlayed.getKey()) {
                            case Player1:
                            case Player2:
                                team1HasTroop = true;
                                break;
                            case Player3:
                            case Player4:
                                team2HasTroop = true;
                                break;
                        }
                    }

                }
            }

        }


    }
