package app.ixteria.com.objects;

/**
 * The four suits, also used to name the trump or troop suit.
 */
public enum Enums$CardType
{
    Spade,
    Heart,
    Diamond,
    Club
}
