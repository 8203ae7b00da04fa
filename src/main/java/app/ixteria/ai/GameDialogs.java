package app.ixteria.ai;

import app.ixteria.com.objects.BtMessage;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GmsMessage;
import app.ixteria.com.objects.PacketMessage;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;

import game.GameScreen2;
import game.MultiplayerGameScreen;
import game.MultiplayerGameScreen2;
import game.MultiplayerScreen;
import game.GameScreen;

/**
 * Static factory for the modal in-game dialogs. Each method builds a fresh Dialog on the given
 * stage, records that it is open in the shared flags and routes the button press to the screen
 * class that matches the Enums.Mode.
 */
public abstract class GameDialogs {
    /**
     * These fields are overwritten each time a dialog is built, so they always point at the
     * buttons of the most recently created dialog, not necessarily the one still on screen.
     */
    public static TextButton okButton, yesButton, noButton;
    static Skin skin = GameState.getSkin();
    /**
     * dialogShowing is cleared by every button handler. yesNoShowing is set by the yes/no dialogs
     * and cleared only when an OK-style dialog opens, so it can stay true after a yes/no dialog
     * closes.
     */
    public static boolean dialogShowing = false, yesNoShowing = false;

    // When set, the confirming button's caption is preceded by GameState.promptPrefix.
    public static boolean prefixMarkedButtons = false;

    /**
     * Asks whether to go ahead with the card exchange. Yes starts or relays the exchange for the
     * current mode, and No restores the hand positions and touchability.
     */
    public static void showExchangeConfirmation(final Stage stage, final Enums.Mode mode) {
        dialogShowing = true;
        yesNoShowing = true;
        String txtMessage;
        Label.LabelStyle labelStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        TextButton.TextButtonStyle buttonStyle;
        if (GameState.useGlassySkin) {
            buttonStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
            labelStyle.fontColor = Color.BLACK;
        } else {
            buttonStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        }
        // The preferred size is read from GameScreen2's view size, whatever the mode. The height
        // uses integer division, so an odd view height of 801 gives 400.
        final Dialog dialog = new Dialog("", skin) {
            @Override
            public float getPrefWidth() {
                float w = GameScreen2.viewWidth;
                return w * 0.75f;
            }

            @Override
            public float getPrefHeight() {
                int h = GameScreen2.viewHeight;
                // Integer division happens before the conversion to float.
                return h / 2;
            }
        };
        txtMessage = GameState.bundle.get("exchange_selection_confirmation");
        Label message = new Label(txtMessage, labelStyle);
        message.setAlignment(Align.center);
        dialog.setModal(true);
        dialog.setMovable(false);
        dialog.setResizable(false);
        // Only the confirming button gets the prefix, and it is added before the localized
        // caption.
        yesButton = new TextButton((prefixMarkedButtons ? GameState.promptPrefix : "") + GameState.bundle.get("yes"), buttonStyle);
        noButton = new TextButton((GameState.bundle.get("no")), buttonStyle);
        yesButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // cancel() stops the dialog's own result handling, and remove() detaches it right
                // away instead of playing the hide animation.
                dialog.cancel();
                dialog.remove();
                dialogShowing = false;
                if (mode.equals(Enums.Mode.MultiPlayer)) {
                    // In this mode a client does the exchange locally. The host either finishes an
                    // exchange that is already flagged ready or sends its own exchange and marks
                    // it pending, and the ready flag is reset so it is handled only once.
                    if (MultiplayerGameScreen2.sharedPacket.currentHostType.equals(Enums.HostType.Client)) {
                        MultiplayerGameScreen2.sendExchangeCards();
                    } else if (MultiplayerGameScreen2.exchangeCardsReady) {
                        MultiplayerGameScreen2.exchangeCardsOnReset();
                        MultiplayerGameScreen2.exchangeCardsReady = false;
                    } else {
                        MultiplayerGameScreen2.sendExchangeCards();
                        MultiplayerGameScreen2.exchangeCardsPending = true;
                    }
                } else if (mode.equals(Enums.Mode.BtMultiPlayer)) {
                    // The stage is cleared before the announcement, so the announcement is the
                    // only thing left on it.
                    MultiplayerScreen.stage.clear();
                    Enums.ActionType action = Enums.ActionType.ExchangeCard;
                    MultiplayerScreen.showAnnouncement(action);
                    // Only the non-host resets the round flags and sends the ExchangeCard message.
                    // The host just shows the announcement.
                    if (!MultiplayerScreen.isHost) {
                        MultiplayerScreen.gameStat.IsSeven = false;
                        MultiplayerScreen.gameStat.IsFiftyTwo = false;
                        MultiplayerScreen.exchanging = false;
                        MultiplayerScreen.handDealt = true;
                        BtMessage message = new BtMessage();
                        message.actionType = action;
                        MultiplayerScreen.sendMessage(message);
                    }
                } else if (mode.equals(Enums.Mode.GmsMultiPlayer)) {
                    GameScreen.stage.clear();
                    Enums.ActionType action = Enums.ActionType.ExchangeCard;
                    GameScreen.showAnnouncement(action);
                    // This resets state and sends the message only when isOnline is false, the
                    // reverse of the name's plain reading. Keep the condition as it stands.
                    if (!GameScreen.isOnline) {
                        GameScreen.gameStat.IsSeven = false;
                        GameScreen.gameStat.IsFiftyTwo = false;
                        GameScreen.exchangeActive = false;
                        GameScreen.cardsInteractive = true;
                        GmsMessage message = new GmsMessage();
                        message.actionType = action;
                        GameScreen.sendMessage(message);
                    }
                } else if (mode.equals(Enums.Mode.FsMultiPlayer)) {
                    MultiplayerGameScreen.stage.clear();
                    Enums.ActionType action = Enums.ActionType.ExchangeCard;
                    MultiplayerGameScreen.showAnnouncement(action);
                    MultiplayerGameScreen.gameStat.IsSeven = false;
                    MultiplayerGameScreen.gameStat.IsFiftyTwo = false;
                    MultiplayerGameScreen.restrictPlay = false;
                    MultiplayerGameScreen.cardsDealt = true;
                    // This mode always resets state and sends the action, with no host or client
                    // split.
                    MultiplayerGameScreen.sendAction(action, null);
                } else {
                    GameScreen2.exchangeCards();
                }
                return true;
            }
        });
        noButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                dialog.cancel();
                dialog.remove();
                dialogShowing = false;
                if (mode.equals(Enums.Mode.MultiPlayer)) {
                    // No keeps the current cards. Positions are reset first, then touchability is
                    // applied according to whether this device's team (Team2 for the versus
                    // client) is winning.
                    MultiplayerGameScreen2.resetCardPositions(null);
                    if (MultiplayerGameScreen2.gameStat.TeamWinning.equals(MultiplayerGameScreen2.sharedPacket.isVersusMode
                            && MultiplayerGameScreen2.sharedPacket.currentHostType.equals(Enums.HostType.Client) ? Enums.Team.Team2 : Enums.Team.Team1)) {
                        MultiplayerGameScreen2.updateSuitPlayability();
                    } else {
                        MultiplayerGameScreen2.disableIneligibleCards();
                    }
                } else if (mode.equals(Enums.Mode.BtMultiPlayer)) {
                    MultiplayerScreen.resetHandPositions(null);
                    if (MultiplayerScreen.gameStat.TeamWinning.equals(Enums.Team.Team1)) {
                        MultiplayerScreen.enableHand();
                    } else {
                        MultiplayerScreen.updateCardTouchability();
                    }
                } else if (mode.equals(Enums.Mode.GmsMultiPlayer)) {
                    GameScreen.resetCardPositions(null);
                    if (GameScreen.gameStat.TeamWinning.equals(Enums.Team.Team1)) {
                        GameScreen.enableCardTouch();
                    } else {
                        GameScreen.updateTouchableCards();
                    }
                } else if (mode.equals(Enums.Mode.FsMultiPlayer)) {
                    MultiplayerGameScreen.resetOtherCardPositions(null);
                    if (MultiplayerGameScreen.gameStat.TeamWinning.equals(Enums.Team.Team1)) {
                        MultiplayerGameScreen.enableHandTouch();
                    } else {
                        MultiplayerGameScreen.updateTouchableForTroop();
                    }
                } else {
                    GameScreen2.lowerHandCards(null);
                    if (GameScreen2.gameStat.TeamWinning.equals(Enums.Team.Team1)) {
                        GameScreen2.updateSuitTouchability(null);
                    } else {
                        GameScreen2.updateCardTouchability();
                    }
                }
                return true;
            }
        });
        Table buttonTable;
        buttonTable = new Table();
        // The two branches give different button heights, 40 for the glassy skin and 80 otherwise,
        // and the same width of 80.
        dialog.getContentTable().add(message).padTop(40).padBottom(20);
        if (GameState.useGlassySkin) {
            buttonTable.add(yesButton).width(80).height(40);
            buttonTable.add(noButton).width(80).height(40);
        } else {
            buttonTable.add(yesButton).width(80).height(80);
            buttonTable.add(noButton).width(80).height(80);
        }
        dialog.getButtonTable().add(buttonTable).center().padBottom(40);
        // The name lets other code find this dialog on the stage by name. Changing it would break
        // those lookups.
        dialog.setName("CardWarningDialog");
        // The position is set after show(), which would otherwise override it with its own
        // centering.
        Actor d = dialog.show(stage);

        final int viewWidth = GameScreen2.viewWidth;
        final int viewHeight = GameScreen2.viewHeight;

        // x centers a 0.75 width: a view width of 800 gives 400 - 300 = 100. y is computed from
        // the width minus (height - 40), so an 800×480 view gives 800 - 440 = 360.
        d.setPosition(viewWidth / 2 - (viewWidth * 0.75f) / 2, viewWidth - (viewHeight - 40));
    }

    /**
     * An informational warning before the exchange. OK only switches the mode's
     * exchange-in-progress flag on. isLosingTeam picks the troop text and a 0.75 width, and
     * otherwise the low-card text and a 0.85 width.
     */
    public static void showExchangeWarning(final Stage stage, boolean isSeven, boolean isLosingTeam,
                                           Enums.CardType type, final Enums.Mode mode, String partnerName) {
        dialogShowing = true;
        yesNoShowing = false;

        // A Seven exchanges one card and a FiftyTwo two.
        String exchangeCount = String.valueOf(isSeven ? 1 : 2);
        String txtMessage;
        Label.LabelStyle labelStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        TextButton.TextButtonStyle buttonStyle;
        if (GameState.useGlassySkin) {
            buttonStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
            labelStyle.fontColor = Color.BLACK;
        } else {
            buttonStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        }
        final Dialog dialog = new Dialog("", skin) {
            @Override
            public float getPrefWidth() {
                float w = GameScreen2.viewWidth;
                // isLosingTeam is read from the anonymous subclass, which is allowed because the
                // parameter is effectively final.
                return isLosingTeam ? w * 0.75f : w * 0.85f;
            }

            @Override
            public float getPrefHeight() {
                int h = GameScreen2.viewHeight;
                return h / 2;
            }
        };
        // Network modes use the "2" strings, which take partnerName as an extra format argument.
        // Other modes drop it.
        if (mode.equals(Enums.Mode.BtMultiPlayer) || mode.equals(Enums.Mode.GmsMultiPlayer)
                || mode.equals(Enums.Mode.FsMultiPlayer)) {
            txtMessage = isLosingTeam ? GameState.bundle.format("exchange_troop_warning2",
                    exchangeCount, type, partnerName) : GameState.bundle.format("exchange_lowcard_warning2",
                    exchangeCount, "Trump: " + type, partnerName);
        } else {
            txtMessage = isLosingTeam ? GameState.bundle.format("exchange_troop_warning",
                    exchangeCount, type) : GameState.bundle.format("exchange_lowcard_warning",
                    exchangeCount, "Trump: " + type);
        }
        Label message = new Label(txtMessage, labelStyle);
        message.setAlignment(Align.center);
        // The glassy skin shrinks the text, because these warnings are longer than the other
        // dialogs' messages.
        if (GameState.useGlassySkin) message.setFontScale(0.75f, 0.75f);
        dialog.setModal(true);
        dialog.setMovable(false);
        dialog.setResizable(false);
        okButton = new TextButton((prefixMarkedButtons ? GameState.promptPrefix : "") + GameState.bundle.get("ok"), buttonStyle);
        okButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                dialog.cancel();
                dialog.remove();
                dialogShowing = false;
                if (mode.equals(Enums.Mode.MultiPlayer)) {
                    MultiplayerGameScreen2.exchangeStarted = true;
                } else if (mode.equals(Enums.Mode.BtMultiPlayer)) {
                    MultiplayerScreen.exchanging = true;
                } else if (mode.equals(Enums.Mode.GmsMultiPlayer)) {
                    GameScreen.exchangeActive = true;
                } else if (mode.equals(Enums.Mode.FsMultiPlayer)) {
                    MultiplayerGameScreen.restrictPlay = true;
                } else {
                    GameScreen2.exchangeInProgress = true;
                }
                return true;
            }
        });
        Table buttonTable;
        buttonTable = new Table();
        dialog.getContentTable().add(message).padTop(40).padBottom(20);
        if (GameState.useGlassySkin) {
            buttonTable.add(okButton).width(80).height(40);
        } else {
            buttonTable.add(okButton).width(80).height(80);
        }
        dialog.getButtonTable().add(buttonTable).center().padBottom(40);
        dialog.setName("ExchangeDialog");
        Actor d = dialog.show(stage);

        final int viewWidth = GameScreen2.viewWidth;
        final int viewHeight = GameScreen2.viewHeight;

        // The x offset still assumes a 0.75 width, even when isLosingTeam is false and the preferred
        // width is 0.85.
        d.setPosition((viewWidth / 2 - (viewWidth * 0.75f) / 2), viewWidth - (viewHeight - 40));
    }

    /**
     * Shows an arbitrary message with a single OK button that only closes the dialog.
     */
    public static void showMessage(Stage stage, String message) {
        final Dialog dialog;
        Label.LabelStyle labelStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        TextButton.TextButtonStyle buttonStyle;
        if (GameState.useGlassySkin) {
            buttonStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
            labelStyle.fontColor = Color.BLACK;
        } else {
            buttonStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        }
        dialog = new Dialog("", skin) {
            @Override
            public float getPrefWidth() {
                float w = GameScreen2.viewWidth;
                return w * 0.75f;
            }

            @Override
            public float getPrefHeight() {
                int h = GameScreen2.viewHeight;
                return h / 2;
            }
        };
        Label msg = new Label(message, labelStyle);
        msg.setAlignment(Align.center);
        dialog.setModal(true);
        dialog.setMovable(false);
        dialog.setResizable(false);

        okButton = new TextButton((prefixMarkedButtons ? GameState.promptPrefix : "") + GameState.bundle.get("ok"), buttonStyle);
        okButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                dialog.cancel();
                dialog.remove();
                dialogShowing = false;

                return true;
            }
        });
        dialogShowing = true;
        yesNoShowing = false;

        Table buttonTable;
        buttonTable = new Table();
        dialog.getContentTable().add(msg).padTop(40).padBottom(20);
        if (GameState.useGlassySkin) {
            buttonTable.add(okButton).width(80).height(40);
        } else {
            buttonTable.add(okButton).width(80).height(80);
        }

        dialog.getButtonTable().add(buttonTable).center().padBottom(40);
        dialog.setName("MessageDialog");

        Actor d = dialog.show(stage);

        final int viewWidth = GameScreen2.viewWidth;
        final int viewHeight = GameScreen2.viewHeight;

        d.setPosition((viewWidth / 2 - (viewWidth * 0.75f) / 2),
                viewWidth - (viewHeight - 40));
    }

    /**
     * A fixed warning with an OK button and no game side effects.
     */
    public static void showSelectTroopWarning(Stage stage) {
        final Dialog dialog;
        String txtMessage;
        Label.LabelStyle labelStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        TextButton.TextButtonStyle buttonStyle;
        if (GameState.useGlassySkin) {
            buttonStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
            labelStyle.fontColor = Color.BLACK;
        } else {
            buttonStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        }
        dialog = new Dialog("", skin) {
            @Override
            public float getPrefWidth() {
                float w = GameScreen2.viewWidth;
                return w * 0.75f;
            }

            @Override
            public float getPrefHeight() {
                int h = GameScreen2.viewHeight;
                return h / 2;
            }
        };
        txtMessage = GameState.bundle.get("select_troop_warning");
        Label message = new Label(txtMessage, labelStyle);
        message.setAlignment(Align.center);
        dialog.setModal(true);
        dialog.setMovable(false);
        dialog.setResizable(false);

        okButton = new TextButton((prefixMarkedButtons ? GameState.promptPrefix : "") + GameState.bundle.get("ok"), buttonStyle);
        okButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                dialog.cancel();
                dialog.remove();
                dialogShowing = false;

                return true;
            }
        });

        Table buttonTable;
        buttonTable = new Table();
        dialog.getContentTable().add(message).padTop(40).padBottom(20);
        if (GameState.useGlassySkin) {
            buttonTable.add(okButton).width(80).height(40);
        } else {
            buttonTable.add(okButton).width(80).height(80);
        }
        dialog.getButtonTable().add(buttonTable).center().padBottom(40);

        dialogShowing = true;
        yesNoShowing = false;

        dialog.setName("SelectTroopDialog");
        Actor d = dialog.show(stage);

        final int viewWidth = GameScreen2.viewWidth;
        final int viewHeight = GameScreen2.viewHeight;

        d.setPosition((viewWidth / 2 - (viewWidth * 0.75f) / 2),
                viewWidth - (viewHeight - 40));
    }

    /**
     * Confirms the chosen troop type. Yes applies or sends it per mode, and No clears the
     * selection and flags the screen to prompt again.
     */
    public static void showTroopConfirmation(Stage stage, final Enums.CardType troopType,
                                             final Enums.Mode mode) {
        String txtMessage;
        dialogShowing = true;
        yesNoShowing = true;
        Label.LabelStyle labelStyle = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        TextButton.TextButtonStyle buttonStyle;
        if (GameState.useGlassySkin) {
            buttonStyle = new TextButton.TextButtonStyle(skin.get("small", TextButton.TextButtonStyle.class));
            labelStyle.fontColor = Color.BLACK;
        } else {
            buttonStyle = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        }
        final Dialog dialog = new Dialog("", skin) {
            @Override
            public float getPrefWidth() {
                float w = GameScreen2.viewWidth;
                return w * 0.75f;
            }

            @Override
            public float getPrefHeight() {
                int h = GameScreen2.viewHeight;
                return h / 2;
            }
        };
        txtMessage = GameState.bundle.format("troop_select_confirmation", troopType.name());
        Label message = new Label(txtMessage, labelStyle);
        message.setAlignment(Align.center);
        dialog.setModal(true);
        dialog.setMovable(false);
        dialog.setResizable(false);
        yesButton = new TextButton((prefixMarkedButtons ? GameState.promptPrefix : "") + GameState.bundle.get("yes"), buttonStyle);
        noButton = new TextButton((GameState.bundle.get("no")), buttonStyle);
        yesButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Unlike the other handlers, this one also calls hide() before cancel() and
                // remove().
                dialog.hide();
                dialog.cancel();
                dialog.remove();
                dialogShowing = false;
                if (mode.equals(Enums.Mode.MultiPlayer)) {
                    // A client records the choice and sends it inside a packet. The host stores it
                    // and sets a pending flag for its own loop to act on.
                    if (MultiplayerGameScreen2.sharedPacket.currentHostType.equals(Enums.HostType.Client)) {
                        Enums.GameSituation gameSituation = Enums.GameSituation.ClientSelectTroop;
                        MultiplayerGameScreen2.sharedPacket.gameSituation = gameSituation;
                        MultiplayerGameScreen2.trumpType = troopType;
                        final PacketMessage packetMessage = new PacketMessage();
                        packetMessage.troopType = troopType;
                        packetMessage.gameSituation = gameSituation;
                        // A delay of 0 runs the send on a later frame instead of inside the touch
                        // handler. The timer stops once it has sent.
                        Timer timer = new Timer();
                        timer.scheduleTask(new Timer.Task() {
                            @Override
                            public void run() {
                                MultiplayerGameScreen2.sendPacket(MultiplayerGameScreen2.buildOutgoingPacket(packetMessage));
                                timer.stop();
                            }
                        }, 0);
                    } else {
                        MultiplayerGameScreen2.trumpType = troopType;
                        MultiplayerGameScreen2.pendingTroopSelect = true;
                    }
                } else if (mode.equals(Enums.Mode.BtMultiPlayer)) {
                    // In Bluetooth mode the host applies the choice locally, and a non-host sends
                    // SetTroop to the host.
                    if (MultiplayerScreen.isHost) {
                        MultiplayerScreen.troopType = troopType;
                        MultiplayerScreen.handPending = true;
                    } else {
                        BtMessage message = new BtMessage();
                        message.actionType = Enums.ActionType.SetTroop;
                        message.troopType = troopType;
                        MultiplayerScreen.sendMessage(message);
                    }
                } else if (mode.equals(Enums.Mode.GmsMultiPlayer)) {
                    // When isOnline is true the choice is applied locally, and otherwise it is
                    // sent as a SetTroop message.
                    if (GameScreen.isOnline) {
                        GameScreen.troopType = troopType;
                        GameScreen.dealReady = true;
                    } else {
                        GmsMessage message = new GmsMessage();
                        message.actionType = Enums.ActionType.SetTroop;
                        message.troopType = troopType;
                        GameScreen.sendMessage(message);
                    }
                } else if (mode.equals(Enums.Mode.FsMultiPlayer)) {
                    // The troop type is sent by its enum name, so the receiver has to parse that
                    // same name.
                    MultiplayerGameScreen.sendAction(Enums.ActionType.SetTroop, troopType.name());
                } else {
                    GameScreen2.trumpSuit = troopType;
                    GameScreen2.refreshHand = true;
                }
                return true;
            }
        });
        noButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                dialog.cancel();
                dialog.remove();
                dialogShowing = false;
                if (mode.equals(Enums.Mode.MultiPlayer)) {
                    // The troop type is cleared to null before the retry flag is set, so the next
                    // selection starts from empty.
                    MultiplayerGameScreen2.trumpType = null;
                    MultiplayerGameScreen2.newMatchPending = true;
                } else if (mode.equals(Enums.Mode.BtMultiPlayer)) {
                    MultiplayerScreen.troopType = null;
                    MultiplayerScreen.chooseTroopPending = true;
                } else if (mode.equals(Enums.Mode.GmsMultiPlayer)) {
                    GameScreen.troopType = null;
                    GameScreen.awaitingTroopSelect = true;
                } else if (mode.equals(Enums.Mode.FsMultiPlayer)) {
                    MultiplayerGameScreen.troopType = null;
                    MultiplayerGameScreen.selectReady = true;
                } else {
                    GameScreen2.trumpSuit = null;
                    GameScreen2.dealPending = true;
                }
                return true;
            }
        });
        Table buttonTable;
        buttonTable = new Table();
        dialog.getContentTable().add(message).padTop(40).padBottom(20);
        if (GameState.useGlassySkin) {
            buttonTable.add(yesButton).width(80).height(40);
            buttonTable.add(noButton).width(80).height(40);
        } else {
            buttonTable.add(yesButton).width(80).height(80);
            buttonTable.add(noButton).width(80).height(80);
        }
        dialog.getButtonTable().add(buttonTable).center().padBottom(40);
        dialog.setName("TroopConfirmDialog");
        Actor d = dialog.show(stage);

        final int viewWidth = GameScreen2.viewWidth;
        final int viewHeight = GameScreen2.viewHeight;

        d.setPosition((viewWidth / 2 - (viewWidth * 0.75f) / 2),
                viewWidth - (viewHeight - 40));
    }
}
