package app.ixteria.com.objects;

/**
 * Game mode chosen at start; several multiplayer transports are kept as separate modes.
 */
public enum Enums$Mode
{
    SinglePlayer,
    MultiPlayer,
    BtMultiPlayer,
    GmsMultiPlayer,
    FsMultiPlayer
}
