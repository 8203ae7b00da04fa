/*
 * Holds the game's fixed names as nested enums. Some constants are turned into strings and passed
 * to Play Games, so renaming them changes the ids sent there.
 */
package app.ixteria.com.objects;

/**
 * The game's enums, nested.
 */
public class Enums
{
    /**
     * The name of OverallScore, through toString, is the leaderboard id that RtmService submits
     * scores to and opens.
     */
    public enum Achievements
    {
        Seven,
        FiftyTwo,
        OverallScore,
        MatchWon,
        MatchLost,
        MatchAbandoned,
        WinningStreak,
        LosingStreak
    }

    /**
     * These are the kinds of game action, and a Bluetooth play message carries Play.
     */
    public enum ActionType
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

    public enum AnalyticCategory
    {
        Achievement,
        MenuAccess,
        GamePlay,
        Options
    }

    /**
     * A card's Type is compared with the lead card's Type to decide whether the suit must be
     * followed.
     */
    public enum CardType
    {
        Spade,
        Heart,
        Diamond,
        Club
    }

    public enum DeviceStatus
    {
        Available,
        Connected
    }

    public enum GameSituation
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

    public enum Hint
    {
        RequestSpade,
        RequestHeart,
        RequestDiamond,
        RequestClub
    }

    public enum HostType
    {
        Server, Client
    }

    /**
     * BtMultiPlayer is the mode that the Bluetooth card actor passes to its Troop and exchange
     * dialogs.
     */
    public enum Mode
    {
        SinglePlayer,
        MultiPlayer,
        BtMultiPlayer,
        GmsMultiPlayer,
        FsMultiPlayer
    }

    public enum PlayerType
    {
        Human, CPU
    }

    /**
     * In the Bluetooth game, the host reads its own cards from the Player1 seat.
     */
    public enum Players
    {
        Player1,
        Player2,
        Player3,
        Player4
    }

    public enum ScreenName
    {
        SinglePlay,
        LocalPlay,
        OnlinePlay,
        Leaderboard,
        Achievement,
        InvitePlayer,
        QuickGame,
        ReceivedInvite,
        Option,
        GmsSignIn
    }

    public enum ScreenResolution
    {
        Custom, HD, FullHD, QuadHD
    }

    public enum Team
    {
        Team1, Team2
    }

    /**
     * Each name, through toString, is the achievement id that RtmService unlocks, so renaming a
     * constant changes the id sent to Play Games.
     */
    public enum UnlockAchievements
    {
        FirstMatchWin,
        Seven,
        FiftyTwo,
        CutHand,
        Play2Heart,
        WinningStreak10,
        Wins25,
        Wins50,
        Wins100,
        Play4Ace,
        Play4King,
        KillAce,
        WinLastHand
    }

    public enum WifiDeviceDetail
    {
        DeviceName, DeviceAddress
    }
}
