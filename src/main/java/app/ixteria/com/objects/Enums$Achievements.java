package app.ixteria.com.objects;

/**
 * Statistics tracked per player, used as keys in GmsPlayer.achievementStats.
 */
public enum Enums$Achievements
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
