package app.ixteria.com.objects;

/**
 * Tells the receiver how to read a message; peers must share the same constant order and names to
 * deserialize it.
 */
public enum Enums$ActionType
{
    ChooseHighCard,
    SelectTroop,
    RenderHighCard,
    GetNickname,
    RequestNickname,
    SetRandomCard,
    AnnounceHighCard,
    AnnounceWinner,
    Play,
    SetTroop,
    RenderThirteenCard,
    ExchangeCard,
    NewHand,
    NewMatch,
    CpuPlay,
    LeaveGame,
    LeaveRoom,
    ExchangeTheme,
    ExchangeServerId
}
