package app.ixteria.com.android;

import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;

/**
 * The phone's start: creates the platform services and the game.
 */
public class AndroidLauncher extends AndroidApplication {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
