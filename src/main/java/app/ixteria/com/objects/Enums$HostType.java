package app.ixteria.com.objects;

/**
 * Role of this device in a local session: the Server hosts the game state.
 */
public enum Enums$HostType
{
    Server, Client
}
