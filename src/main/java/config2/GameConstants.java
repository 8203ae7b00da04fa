/*
 * Holds a fixed set of the values 7 and 20, reachable through a static getter and through the
 * Companion object, which forwards to that getter.
 */
package config2;

import kotlin.collections.SetsKt;

import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class GameConstants {
    public static final Companion Companion = new Companion(null);
    private static final Set specialValues;
    private static final int version = 1;

    static {
        specialValues = SetsKt.setOf(new Integer[]{7, 20});
    }

    public static final Set getSpecialValues() {
        return specialValues;
    }

    public static final class Companion {
        /**
         * The marker-taking constructor only delegates to the private one; here the Companion is
         * created with null.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final Set getSpecialValues() {
            return GameConstants.getSpecialValues();
        }

        private Companion() {
        }
    }
}
