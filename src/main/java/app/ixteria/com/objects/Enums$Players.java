package app.ixteria.com.objects;

/**
 * The four seats; also the keys of every per-player map in the messages.
 */
public enum Enums$Players
{
    Player1,
    Player2,
    Player3,
    Player4
}
