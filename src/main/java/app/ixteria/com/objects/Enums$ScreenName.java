package app.ixteria.com.objects;

/**
 * Screens reported in analytics and navigation.
 */
public enum Enums$ScreenName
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
