package app.ixteria.com.objects;

/**
 * Groups analytics events by the area of the app that raised them.
 */
public enum Enums$AnalyticCategory
{
    Achievement,
    MenuAccess,
    GamePlay,
    Options
}
