/*
 * Triggers short device vibrations, only when the device reports a vibrator and GameState has
 * vibration enabled; the two methods differ only in duration, 25 ms or 5 ms.
 */
package app.ixteria.ai;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

public abstract class Vibration {

    public static void vibrateStrong() {
        if (Gdx.input.isPeripheralAvailable(Input.Peripheral.Vibrator)) {
            if (GameState.isVibratorEnabled()) {
                Gdx.input.vibrate(25);
            }
        }
    }

    public static void vibrateShort() {
        if (Gdx.input.isPeripheralAvailable(Input.Peripheral.Vibrator)) {
            if (GameState.isVibratorEnabled()) {
                Gdx.input.vibrate(5);
            }
        }
    }

}
