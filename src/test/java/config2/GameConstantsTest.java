package config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Set;

import org.junit.Test;

public class GameConstantsTest {
    @Test
    public void specialValuesAreSevenAndTwentyByBothRoutes() {
        assertEquals(Set.of(7, 20), GameConstants.getSpecialValues());
        assertSame(GameConstants.getSpecialValues(), GameConstants.Companion.getSpecialValues());
    }
}
