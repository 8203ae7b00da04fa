/*
 * Serializable record of one card played in a hand, with its position and whether it won.
 */
package app.ixteria.com.objects;

import java.io.Serializable;

public class HandDetail implements Serializable {
    private static final long serialVersionUID = 5950169519310163575L;
    public Card Card;
    public int CardPosition;
    public boolean Won;
}
