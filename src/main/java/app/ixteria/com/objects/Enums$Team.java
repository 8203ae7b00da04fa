package app.ixteria.com.objects;

/**
 * Two teams of two seats each.
 */
public enum Enums$Team
{
    Team1, Team2
}
