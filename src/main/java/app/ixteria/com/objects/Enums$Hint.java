package app.ixteria.com.objects;

/**
 * A request for a suit, one constant for each CardType value.
 */
public enum Enums$Hint
{
    RequestSpade,
    RequestHeart,
    RequestDiamond,
    RequestClub
}
