package app.ixteria.com.objects;

/**
 * Whether a seat is played by a person or the computer.
 */
public enum Enums$PlayerType
{
    Human, CPU
}
