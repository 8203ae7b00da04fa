package app.ixteria.com.objects;

/**
 * Step of the local connection and play handshake carried in PacketMessage.gameSituation; None
 * means no step pending.
 */
public enum Enums$GameSituation
{
    ServerStartPlay,
    ClientStartPlay,
    ClientSelectTroop,
    ClientExchangeCard,
    ServerPlay,
    ClientPlay,
    ClientConnect,
    ServerConnect,
    ClientJoin,
    ServerJoin,
    ClientPrepareDeck,
    NewHand,
    NewMatch,
    ResumeGame,
    ClientAcknowledge,
    ServerAcknowledge,
    Reconnect,
    None
}
