package app.ixteria.com.objects;

/**
 * One-time achievements that can be unlocked, separate from the counted statistics.
 */
public enum Enums$UnlockAchievements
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
