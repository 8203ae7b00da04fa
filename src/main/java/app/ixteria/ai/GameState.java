/*
 * Static helpers shared by the card game, built on libGDX. They load UI assets (skin, textures,
 * sound, countdown animation) on first request and cache them in static fields. releaseAssets
 * disposes the textures and clears those fields, so the next request loads them again. Settings
 * are read from a Preferences store that initPreferences opens and fills with defaults on first
 * use. Other helpers decide a trick's winner, map network slots to seats, compute card positions
 * for each game mode, and save player stats and a text log. googleServices and bluetoothController
 * must be assigned before the methods that call them run.
 */
package app.ixteria.ai;

import app.ixteria.com.objects.Card;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.GmsPlayer;
import app.ixteria.com.objects.Hand;
import app.ixteria.com.objects.HandDetail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.Timer;

import cards.CardUtils;
import cards.ui.CardImage;
import game.GameScreen;
import game.GameScreen2;
import game.GameApp;
import game.MultiplayerGameScreen;
import game.MultiplayerGameScreen2;
import game.MultiplayerScreen;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class GameState {
    /**
     * Base size for layout: getViewportSettings returns these unchanged for card size "2" and
     * scales its height for the other sizes.
     */
    public static int viewportWidth = 600, viewportHeight = 384;
    public static String charset = "UTF-8";
    public static String promptPrefix = "> ";
    public static GameApp.GoogleServices googleServices;
	public static GameApp.BluetoothController bluetoothController;
	
	/**
	 * Each is created on first use: skin by getSkin, prefs by initPreferences, bundle by
	 * loadBundle.
	 */
	public static I18NBundle bundle; public static Skin skin; public static Preferences prefs;
	/**
	 * Keys for the Preferences store. initPreferences writes defaults for every key here except
	 * the sound, nickname and GMS username keys.
	 */
	public static String soundKey = "enable_sound";
	public static String vibratorKey = "enable_vibrator";
	public static String bluetoothKey = "enable_bluetooth";
	public static String btTimerKey = "bt_timer";
	public static String nicknameKey = "nickname";
	public static String gmsUsernameKey = "gms_username";
	public static String cardSizeKey = "card_size";
	public static String cardThemeKey = "card_theme";
	public static String cardOldKey = "card_old";
	public static String notificationKey = "notification_allow";
	
	static Sound cardSound;
	/**
	 * Theme id to card-back region. It holds "1" and "2" plus whatever CardUtils.loadThemeRegions
	 * adds; getCurrentThemeRegion fills it.
	 */
	public static HashMap themeRegions;
    public static boolean useGlassySkin = false;

    /**
     * CardType to a CardImage actor, built by getLogoActors; releaseAssets casts every value to
     * CardImage.
     */
    static HashMap logoActors;
    static TextureRegion greenLightRegion;
    static TextureRegion pauseRegion;
	static TextureRegion numberOneRegion;
    static TextureRegion backRegion;
    static TextureRegion closeRegion;
	static TextureRegion spareRegion;
    static Animation countdownAnimation;

    static TextureRegion wifiLowRegion;
    static TextureRegion wifiHighRegion;
    static TextureRegion wifiOffRegion;
	static TextureRegion personRegion;

	/**
	 * The useGlassySkin flag is read only on the first call; once skin is built, changing the flag
	 * has no effect until releaseAssets sets skin back to null.
	 */
	public static Skin getSkin() {
		if(skin == null){
			if(GameState.useGlassySkin) {
				skin = new Skin(Gdx.files.internal("skin/glassy/glassy-ui.json"));
			} else {
				skin = new Skin(Gdx.files.internal("uiskin.json"));
			}
		}
		return skin;
	}

	public static TextureRegion getThemeRegion(String theme){
		// themeRegions must already be loaded, for example by getCurrentThemeRegion; an unknown
		// theme gives null.
		return (TextureRegion)themeRegions.get(theme);
	}
	
	public static Enums.Players findTrickWinner(Card topCard,
            int trickNumber, 
            HashMap hands){
        // Hands are keyed by the trick number as text, so trick 3 is looked up as "3"; the map
        // must hold that key.
        Hand hand = (Hand)hands.get(String.valueOf(trickNumber));
        
        Enums.Players highestPlayer = Enums.Players.Player1;
        int highestStrength = 0;
        Boolean troopPlayed = false;
        
        // Heart 1 gets the trick
        for (Map.Entry<Enums.Players,HandDetail> entry:hand.CardPlayed.entrySet()){
            if(entry.getValue().Card.Troop && !GameState.isHeartStrengthOne(entry.getValue().Card))
            {
                troopPlayed=true;
                continue;
            }
            if(GameState.isHeartStrengthOne(entry.getValue().Card)){
                return entry.getKey();
            }
        }
        
        for (Map.Entry<Enums.Players,HandDetail> entry:hand.CardPlayed.entrySet()){
            int tempStrength = entry.getValue().Card.Strength;
            Boolean tempTroop = entry.getValue().Card.Troop;
            
            // With troops on the table, a non-troop card falls into the else branch and is skipped
            // there, because troopPlayed is true. The comparison is strict, so on equal strength
            // the earlier entry in map order keeps the trick. If no card beats 0, Player1 is
            // returned.
            if(troopPlayed && tempTroop){   // Only troops will be taken into consideration
                if(tempStrength > highestStrength){
                    highestPlayer = entry.getKey();
                    highestStrength = tempStrength;
                }
            } else {    // If no troop was played, only cards of the top card's type count
                // Example with top card Club: Player2 plays Club 10, Player3 Club 12, Player4
                // Spade 14 (not a troop). Player3 wins. If Player4's card were a troop of strength
                // 3, Player4 would win instead.
                if(!troopPlayed && tempStrength > highestStrength && topCard.Type.equals(entry.getValue().Card.Type)){
                    highestPlayer = entry.getKey();
                    highestStrength = tempStrength;
                }
            }
        }
        
        return highestPlayer;
     }
	
    // Orders by type name, then by strength from strongest to weakest
	public static Comparator typeThenStrengthComparator = new Comparator(){
        public int compare(Object obj1, Object obj2){
            Card card1 = (Card)obj1;
            Card card2 = (Card)obj2;
            String type1 = card1.Type.toString();
            String type2 = card2.Type.toString();
            
            int intStrength1 = card1.Strength;
            int intStrength2 = card2.Strength;
            
            if (type1.compareTo(type2) == 0)
            {
                    return intStrength2-intStrength1;
            } else {
                    return( type1.compareTo(type2));
            }
        }
    };
	
	/**
	 * Weakest first: strengths 3 and 7 give -4, so 3 sorts before 7.
	 */
	public static Comparator strengthAscComparator = new Comparator(){
            public int compare(Object obj1, Object obj2){
                Card card1 = (Card)obj1;
                Card card2 = (Card)obj2;

                int intStrength1 = card1.Strength;
                int intStrength2 = card2.Strength;

                return intStrength1 - intStrength2;
           }
        };
	
	/**
	 * Strongest first, the reverse of strengthAscComparator.
	 */
	public static Comparator strengthDescComparator = new Comparator(){
    public int compare(Object obj1, Object obj2){
        Card card1 = (Card)obj1;
        Card card2 = (Card)obj2;

        int intStrength1 = card1.Strength;
        int intStrength2 = card2.Strength;

        return intStrength2 - intStrength1;
   }
};
    
    /**
     * A new Json instance is created on every call, so no serializer settings carry over between
     * calls.
     */
    public static String toJson(Object obj) {
		Json json = new Json();
        return json.toJson(obj);
    }
    
    /**
     * Loads the clip only once; playCardSound calls this before it checks whether sound is
     * enabled.
     */
    public static void loadCardSound(){
		if(cardSound == null){
			cardSound = Gdx.audio.newSound(Gdx.files.internal("cardSound1.mp3"));
		}
	}

	/**
	 * The choice depends only on the first character of the stored size. An empty string throws,
	 * and any other character leaves both values at 0. With the default height 384: "0" gives a
	 * height of 480 and a width of 750; "1" gives a height of 432 and a width of 675. The values
	 * are stored as text.
	 */
	public static HashMap getViewportSettings() {
		String cardSize = getCardSize();
        HashMap hm = new HashMap();
        
        int tempViewportHeight = 0;
        int tempViewportWidth = 0;
        switch(cardSize.toCharArray()[0]){
        		case '0':
        			// SMALLEST IN SIZE OF THE 3 OPTIONS
        			tempViewportHeight = Math.round(viewportHeight * 1.25f);
                    tempViewportWidth = Math.round(tempViewportHeight * 1.5625f);
                    break;
                case '1':
                	// MEDIUM IN SIZE OF THE 3 OPTIONS
                    tempViewportHeight = Math.round(viewportHeight * 1.125f);
                    tempViewportWidth = Math.round(tempViewportHeight * 1.5625f);
                    break;
                case '2':
                	// LARGEST IN SIZE OF THE 3 OPTIONS
                    tempViewportHeight = viewportHeight;
                    tempViewportWidth = viewportWidth;
                    break;
        }

        hm.put("viewportWidth", String.valueOf(tempViewportWidth));
        hm.put("viewportHeight", String.valueOf(tempViewportHeight));
        return hm;
	}

	/**
	 * The locale is used only on the first call; later calls keep the bundle already loaded.
	 */
	public static void loadBundle(Locale locale){
		if(bundle == null){
			bundle = I18NBundle.createBundle(Gdx.files.internal("ResourceBundle"), locale);
		}
	}
	
	/**
	 * The false fallback only matters if the key is absent; initPreferences writes this key on its
	 * first run.
	 */
	public static boolean isBluetoothEnabled(){
		initPreferences();
		return prefs.getBoolean(bluetoothKey, false);
	}
	
	public static boolean isNotificationAllowed(){
		initPreferences();
		return prefs.getBoolean(notificationKey, true);
	}
	
	public static boolean hasPlayerStats(){
		return Gdx.files.local("playerStats.bin").exists();
	}
	
	/**
	 * The sound key is never written by initPreferences, so sound stays off until something stores
	 * true under soundKey.
	 */
	public static boolean isSoundEnabled(){
		initPreferences();
		return prefs.getBoolean(soundKey, false);
	}
	
	/**
	 * initPreferences writes true for this key when it is missing, so the false fallback is
	 * normally not reached.
	 */
	public static boolean isVibratorEnabled(){
		initPreferences();
		return prefs.getBoolean(vibratorKey, false);
	}
	
	/**
	 * True when either non-null card has strength above 0. Two nulls, or cards of strength 0, give
	 * false.
	 */
	public static boolean isAnyCardPlayed(Card card1, Card card2){
		if((card1!=null && card1.Strength>0) || (card2!=null && card2.Strength>0)){
            return true;
		} else {
            return false;
        }
	}
	
	/**
	 * Each entry is wrapped in bars and appended to the external file, creating it first if
	 * needed: "abc" is written as "|abc|".
	 */
	public static void appendLog(String str){
		FileHandle file = Gdx.files.external("SatatLog.txt");
		if(!file.exists()){
			try {
				file.file().createNewFile();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		
		StringBuilder sb = new StringBuilder(str);
		sb.insert(0, "|");
		sb.insert(sb.length(), "|");
		
		file.writeString(sb.toString(), true);
	}
	
	/**
	 * Returns an empty string when no log exists yet.
	 */
	public static String readLog(){
		FileHandle file = Gdx.files.external("SatatLog.txt");
		if(file.exists())
			return file.readString();
		else
			return "";
	}
	
	public static void playCardSound() {
		loadCardSound();
		if(isSoundEnabled()){
			cardSound.play();
		}
	}
	
	/**
	 * Only ever stores true; this method does not turn the setting off.
	 */
	public static void enableBluetooth(){
		initPreferences();
		prefs.putBoolean(bluetoothKey, true);
		prefs.flush();
	}
	
	public static void setGmsUsername(String username){
		initPreferences();
		prefs.putString(gmsUsernameKey, username);
		prefs.flush();
	}
	
	/**
	 * Sorts the list in place, weakest card first.
	 */
	public static void sortByStrength(ArrayList cards){
    	Collections.sort(cards, strengthAscComparator);
    }
	
	public static void clearTimers(){
		// Clears every task scheduled on the shared Timer instance, not just tasks from one
		// screen.
		Timer.instance().clear();
	}
	
	/**
	 * GameScreen2.cardTextures must already hold "b1fv" and "b2fv". putAll runs last, so an entry
	 * from CardUtils with key "1" or "2" replaces the built-in one.
	 */
	public static HashMap loadThemeRegions(){
		HashMap regions = new HashMap();
		// Themes "1" and "2" come from the loaded card textures
        regions.put("1", GameScreen2.cardTextures.get("b1fv"));
        regions.put("2", GameScreen2.cardTextures.get("b2fv"));
		regions.putAll(CardUtils.loadThemeRegions());

		return regions;
	}
	
	/**
	 * val is unboxed by putBoolean, so it must not be null.
	 */
	public static void setNotificationAllowed(Boolean val) {
		initPreferences();
		prefs.putBoolean(notificationKey, val);
		prefs.flush();
	}
	
	/**
	 * Returns null when the stats file does not exist; loadGmsPlayer relies on that.
	 */
	public static byte[] loadPlayerStatsBytes(){
    	if(GameState.hasPlayerStats())
			return Gdx.files.local("playerStats.bin").readBytes();
		else
			return null;
    }
	
	public static void logError(String source, Exception ex){
    	googleServices.logError(source, ex);
	}
	
	/**
	 * Overwrites the file in full (append is false), using googleServices to turn the player into
	 * bytes.
	 */
	public static void savePlayerStats(GmsPlayer gmsPlayer){
    	Gdx.files.local("playerStats.bin").writeBytes(googleServices.serialize(gmsPlayer), false);
    }

    public static boolean isHeartStrengthOne(Card card){
    	// A card with no type is never Heart 1. The card itself must be non-null.
    	if(card.Type == null) return false;
        if(card.Type.equals(Enums.CardType.Heart) && card.Strength == 1){
            return true;
        } else {
            return false;
        }
    }

	public static String toPrettyJson(Object obj) {
		Json json = new Json();
        return json.prettyPrint(obj);
    }
	
	public static void deleteLog(){
		FileHandle file = Gdx.files.external("SatatLog.txt");
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * Maps another player's slot to a seat relative to the local slot (localSlot), which is always
	 * Player1. For example, the local Slot1 sees Slot2 as Player4 and Slot4 as Player2. An unknown
	 * slot name falls back to Player1.
	 */
	public static Enums.Players mapSlotToPlayer(String slot, String localSlot) {
        // Player1 is both the answer for the local slot and the fallback.
        Enums.Players player = Enums.Players.Player1;
        
        // slot.equals is called first, so slot must be non-null.
        if(slot.equals(localSlot)){
            return player;
        } else {
            // A localSlot outside Slot1 to Slot4 matches none of these branches, so every other
            // slot also maps to Player1.
            if(localSlot.equals("Slot1")) {
                switch (slot) {
                    case "Slot2":
                        player = Enums.Players.Player4;
                        break;
                    case "Slot3":
                        player = Enums.Players.Player3;
                        break;
                    case "Slot4":
                        player = Enums.Players.Player2;
                        break;
                }
            } else if (localSlot.equals("Slot2")) {
                switch (slot) {
                    case "Slot1":
                        player = Enums.Players.Player3;
                        break;
                    case "Slot3":
                        player = Enums.Players.Player2;
                        break;
                    case "Slot4":
                        player = Enums.Players.Player4;
                        break;
                }
            } else if (localSlot.equals("Slot3")){
                switch(slot){
                    case "Slot1":
                        player = Enums.Players.Player4;
                        break;
                    case "Slot2":
                        player = Enums.Players.Player2;
                        break;
                    case "Slot4":
                        player = Enums.Players.Player3;
                        break;
                }
            } else if (localSlot.equals("Slot4")){
                switch(slot){
                    case "Slot1":
                        player = Enums.Players.Player2;
                        break;
                    case "Slot2":
                        player = Enums.Players.Player3;
                        break;
                    case "Slot3":
                        player = Enums.Players.Player4;
                        break;
                }
            }
        }
        return player;
    }
	
	 public static void releaseAssets(){
			// skin must have been created through getSkin first, or dispose throws. The textures
			// behind the regions dropped below are disposed with them.
			skin.dispose(); skin = null;
			for (TextureRegion region : new TextureRegion[]{greenLightRegion, pauseRegion, closeRegion, wifiLowRegion, wifiHighRegion, wifiOffRegion, personRegion})
				if (region != null) region.getTexture().dispose();
			if (logoActors != null) for (Object actor : logoActors.values()) ((CardImage) actor).region.getTexture().dispose();
			if (countdownAnimation != null) for (Object frame : countdownAnimation.getKeyFrames()) ((TextureRegion) frame).getTexture().dispose();
			for (HashMap map : new HashMap[]{themeRegions, CardUtils.regions, CardUtils.themeRegions})
				if (map != null) for (Object region : map.values()) ((TextureRegion) region).getTexture().dispose();
			
			themeRegions = null;
			// Setting the fields to null makes the lazy getters build fresh textures on their next
			// call, instead of handing out regions whose textures were disposed.
			logoActors = null; greenLightRegion = null; pauseRegion = null; closeRegion = null; spareRegion = null; countdownAnimation = null; 
			wifiLowRegion = null; wifiHighRegion = null; wifiOffRegion = null;
			CardUtils.regions = null; CardUtils.themeRegions = null;
			personRegion = null; 
		}
	 
	/**
	 * Loaded once with linear filtering, so the image scales smoothly. The other region getters
	 * below follow the same lazy pattern.
	 */
	public static TextureRegion getBackRegion(){
		if(backRegion == null) {
			Texture texture = new Texture(Gdx.files.internal("back.png"));
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			backRegion = new TextureRegion(texture);
		}

		return backRegion;
	}

	/**
	 * Built once; every caller gets the same map and the same four actor instances.
	 */
	public static HashMap getLogoActors(){
		if (logoActors == null){
			Texture spadeTexture = new Texture(Gdx.files.internal("spade_logo.png"));
			spadeTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			Actor spadeActor = new CardImage(new TextureRegion(spadeTexture));
			spadeActor.setName("spadelogo");

			Texture diamondTexture = new Texture(Gdx.files.internal("diamond_logo.png"));
			diamondTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			Actor diamondActor = new CardImage(new TextureRegion(diamondTexture));
			diamondActor.setName("diamondlogo");

			Texture clubTexture = new Texture(Gdx.files.internal("club_logo.png"));
			clubTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			Actor clubActor = new CardImage(new TextureRegion(clubTexture));
			clubActor.setName("clublogo");

			Texture heartTexture = new Texture(Gdx.files.internal("heart_logo.png"));
			heartTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			Actor heartActor = new CardImage(new TextureRegion(heartTexture));
			heartActor.setName("heartlogo");

			logoActors = new HashMap();
			logoActors.put(Enums.CardType.Spade, spadeActor);
			logoActors.put(Enums.CardType.Diamond, diamondActor);
			logoActors.put(Enums.CardType.Club, clubActor);
			logoActors.put(Enums.CardType.Heart, heartActor);
		}
		return logoActors;
	}

	public static String getCardOld(){
		initPreferences();
		return prefs.getString(cardOldKey, "1");
	}

	public static String getCardSize(){
		initPreferences();
		return prefs.getString(cardSizeKey, "2");
	}

	public static String getCardTheme(){
		initPreferences();
		return prefs.getString(cardThemeKey, "1");
	}

	/**
	 * Loads the theme map on first use. It returns null if the stored theme id is not a key in the
	 * map.
	 */
	public static TextureRegion getCurrentThemeRegion(){
		if(themeRegions == null){
			themeRegions = loadThemeRegions();
		}
		return (TextureRegion)themeRegions.get(getCardTheme());
	}

	/**
	 * Example with a 600x384 screen and an 80x120 card: cardY is 192 and cardX is 260. Player1 is
	 * at (260,102), Player2 at (260,162), Player3 at (220,132) and Player4 at (300,132). The four
	 * cards sit around the centre: Player1 lower, Player2 higher, Player3 to the left and Player4
	 * to the right.
	 */
	static public HashMap computePlayerPositions(TextureRegion region, Enums.Mode mode){
		int[] player1Pos = new int[2];
		int[] player2Pos = new int[2];
		int[] player3Pos = new int[2];
		int[] player4Pos = new int[2];
		int cardHeight = region.getRegionHeight();
		int cardWidth = region.getRegionWidth();
		int screenWidth = 0, screenHeight = 0;

		// default is written first, but a switch still checks the named cases. Any mode not listed
		// uses the GameScreen2 size.
		switch(mode){
			default:
				screenWidth = GameScreen2.viewWidth;
				screenHeight = GameScreen2.viewHeight;
				break;
			case BtMultiPlayer:
				screenWidth = MultiplayerScreen.screenWidth;
				screenHeight = MultiplayerScreen.screenHeight;
				break;
			case GmsMultiPlayer:
				screenWidth = GameScreen.viewWidth;
				screenHeight = GameScreen.viewHeight;
				break;
			case MultiPlayer:
				screenWidth = MultiplayerGameScreen2.viewportWidth;
				screenHeight = MultiplayerGameScreen2.viewportHeight;
				break;
			case FsMultiPlayer:
				screenWidth = MultiplayerGameScreen.viewportWidth;
				screenHeight = MultiplayerGameScreen.viewportHeight;
				break;
		}

		int cardY = screenHeight/2;
		int cardX = screenWidth/2 - cardWidth/2;
		HashMap hm = new HashMap();
		player1Pos[0] = cardX;
		player1Pos[1] = cardY - Math.round(cardHeight*0.75f);

		player2Pos[0] = player1Pos[0];
		player2Pos[1] = cardY - Math.round(cardHeight*0.25f);

		player3Pos[0] = player1Pos[0] - Math.round(cardWidth*0.5f);
		player3Pos[1] = cardY - cardHeight/2;

		player4Pos[0] = player3Pos[0] + cardWidth;
		player4Pos[1] = player3Pos[1];

		hm.put(Enums.Players.Player1, player1Pos);
		hm.put(Enums.Players.Player2, player2Pos);
		hm.put(Enums.Players.Player3, player3Pos);
		hm.put(Enums.Players.Player4, player4Pos);
		return hm;
	}

	public static TextureRegion getCloseRegion(){
		if(closeRegion == null){
			Texture texture = new Texture(Gdx.files.internal("close.png"));
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			closeRegion = new TextureRegion(texture);
		}

		return closeRegion;
	}
	
	/**
	 * The start x centres the fanned hand on screen. Example: a 600-wide screen, an 80-wide card,
	 * 13 cards and a spacing of 30 give spaceForAll = 360 and a start x of (600 - 440) / 2 = 80. A
	 * hand wider than the screen gives a negative start.
	 */
	public static int computeCardStartX(TextureRegion region, int cardCount, int spaceFactor, Enums.Mode mode){
		int spaceForAll = spaceFactor * (cardCount-1);
		int screenWidth = 0;
		switch(mode){
			default:
				screenWidth = GameScreen2.viewWidth;
				break;
			case BtMultiPlayer:
				screenWidth = MultiplayerScreen.screenWidth;
				break;
			case GmsMultiPlayer:
				screenWidth = GameScreen.viewWidth;
				break;
			case MultiPlayer:
				screenWidth = MultiplayerGameScreen2.viewportWidth;
				break;
			case FsMultiPlayer:
				screenWidth = MultiplayerGameScreen.viewportWidth;
				break;
		}
		return (screenWidth - (spaceForAll + region.getRegionWidth())) / 2;
	}
	
	public static int computeCardStartY(TextureRegion region, int cardCount, int spaceFactor, Enums.Mode mode){
		// Same centring as computeCardStartX but along the height. The card width is used as the
		// last card's extent, for cards laid out rotated.
		int spaceForAll = spaceFactor * (cardCount-1);
		int screenHeight = 0;
		switch(mode){
			default:
				screenHeight = GameScreen2.viewHeight;
				break;
			case BtMultiPlayer:
				screenHeight = MultiplayerScreen.screenHeight;
				break;
			case GmsMultiPlayer:
				screenHeight = GameScreen.viewHeight;
				break;
			case MultiPlayer:
				screenHeight = MultiplayerGameScreen2.viewportHeight;
				break;
			case FsMultiPlayer:
				screenHeight = MultiplayerGameScreen.viewportHeight;
				break;
		}
		return (screenHeight - (spaceForAll + region.getRegionWidth())) / 2;
	}
	
	public static TextureRegion getGreenLightRegion(){
		if(greenLightRegion == null){
			Texture texture = new Texture(Gdx.files.internal("green_light.png"));
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			greenLightRegion = new TextureRegion(texture);
		}
		
		return greenLightRegion;
	}
	
	public static TextureRegion getNumberOneRegion(){
		if(numberOneRegion == null){
			Texture texture = new Texture(Gdx.files.internal("number1.png"));
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			numberOneRegion = new TextureRegion(texture);
		}
		
		return numberOneRegion;
	}
	
	public static TextureRegion getPauseRegion(){
		if(pauseRegion == null){
			Texture texture = new Texture(Gdx.files.internal("pause.png"));
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			pauseRegion = new TextureRegion(texture);
		}

		return pauseRegion;
	}
	
	/**
	 * Stored as text; "0" is written by initPreferences when the bluetooth key is first created.
	 */
	public static String getBtTimer(){
		initPreferences();
		return prefs.getString(btTimerKey, "0");
	}
	
	/**
	 * Four frames share the given time equally. time/4 is integer division, so 8 gives a frame
	 * duration of 2 and 10 also gives 2. The animation is shared, so each call resets the frame
	 * duration for every user.
	 */
	public static Animation getCountdownAnimation(int time){
		if(countdownAnimation == null){
			Texture texture1 = new Texture(Gdx.files.internal("circle1.png"));
			texture1.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			TextureRegion region1 = new TextureRegion(texture1);
			Texture texture2 = new Texture(Gdx.files.internal("circle2.png"));
			texture2.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			TextureRegion region2 = new TextureRegion(texture2);
			Texture texture3 = new Texture(Gdx.files.internal("circle3.png"));
			texture3.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			TextureRegion region3 = new TextureRegion(texture3);
			Texture texture4 = new Texture(Gdx.files.internal("circle4.png"));
			texture4.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			TextureRegion region4 = new TextureRegion(texture4);
			
			countdownAnimation = new Animation(time/4, region1, region2, region3, region4);
		} else {
			countdownAnimation.setFrameDuration(time/4);
		}
		
		return countdownAnimation;
	}

	public static TextureRegion getWifiRegion(int wifiStrength){
		// All three regions are created together, and only wifiHighRegion is checked to decide
		// whether they exist yet.
		if(wifiHighRegion == null){
			Texture lowTexture = new Texture(Gdx.files.internal("wifi_1.png"));
			lowTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			wifiLowRegion = new TextureRegion(lowTexture);
			Texture highTexture = new Texture(Gdx.files.internal("wifi_5.png"));
			highTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			wifiHighRegion = new TextureRegion(highTexture);
			Texture offTexture = new Texture(Gdx.files.internal("wifi_0.png"));
			offTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			wifiOffRegion = new TextureRegion(offTexture);
		}

		// 0 means off. Any other value below 50, negatives included, picks the low icon; for
		// example 30 is low and 50 is high.
		if(wifiStrength == 0) {
			return wifiOffRegion;
		} else if (wifiStrength < 50) {
			return wifiLowRegion;
		} else {    // wifiStrength >= 50
			return wifiHighRegion;
		}
	}
	
	public static Enums.ScreenResolution getScreenResolution(){
		// Either dimension is enough to reach a tier. 1280x1440 counts as QuadHD because of its
		// height, and 1600x900 counts as HD.
		if (Gdx.graphics.getWidth() >= 2560 || (Gdx.graphics.getHeight() >= 1440)) {
			return Enums.ScreenResolution.QuadHD;
		} else if (Gdx.graphics.getWidth() >= 1920 || (Gdx.graphics.getHeight() >= 1080)) {
			return Enums.ScreenResolution.FullHD;
		} else if (Gdx.graphics.getWidth() >= 1280 || (Gdx.graphics.getHeight() >= 720)) {
			return Enums.ScreenResolution.HD;
		} else {
			return Enums.ScreenResolution.Custom;
		}
	}

	public static TextureRegion getPersonRegion(){
		if(personRegion == null){
			Texture texture = new Texture(Gdx.files.internal("person.png"));
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			personRegion = new TextureRegion(texture);
		}

		return personRegion;
	}
    
    /**
     * new BigDecimal(double) keeps the exact binary value. So 2.675 rounded to 2 places gives
     * 2.67, because the stored value is just below 2.675.
     */
    public static double roundDouble(double value, int places) {
    	BigDecimal bd = new BigDecimal(value);
    	bd = bd.setScale(places, RoundingMode.HALF_UP);
    	return bd.doubleValue();
    }
    
    /**
     * With no stats file this returns a new, empty GmsPlayer. Otherwise googleServices must be set
     * so the bytes can be decoded.
     */
    public static GmsPlayer loadGmsPlayer(){
        byte[] playerBytes = loadPlayerStatsBytes();
        
        GmsPlayer gmsPlayer = new GmsPlayer();
        if(playerBytes != null){
            gmsPlayer = (GmsPlayer)googleServices.deserialize(playerBytes, GmsPlayer.class);
        }
        
        return gmsPlayer;
    }
    
    /**
     * With no stored GMS name this returns the nickname plus "_local"; if no nickname is stored
     * either, the result is just "_local".
     */
    public static String getGmsUsername(){
        initPreferences();
        String gmsUsername = "";
        if(prefs.getString(gmsUsernameKey, "").length() > 0){
            gmsUsername = prefs.getString(gmsUsernameKey);
        } else{
            // No GMS name stored, fall back to the local nickname
            gmsUsername = getNickname() + "_local";
        }
        return gmsUsername;
    }
    
    /**
     * Returns an empty string when no nickname is stored.
     */
    public static String getNickname(){
        initPreferences();
        String nickname = "";
        if(prefs.getString(nicknameKey, "").length() > 0){
            nickname = prefs.getString(nicknameKey);
        }
        return nickname;
    }
	
	public static Preferences initPreferences(){
		if(prefs == null){
			// Defaults are written only for missing keys, so user choices survive restarts.
			// bluetoothController must be set before the first call when the bluetooth key is absent.
			prefs = Gdx.app.getPreferences("satatprefs");
			if(!prefs.contains(vibratorKey)){
				prefs.putBoolean(vibratorKey, true);
				prefs.flush();
			}
			if(!prefs.contains(bluetoothKey)){
				// The bluetooth default follows whether the device has an adapter. The timer
				// default is written only inside this branch, while the bluetooth key is still
				// missing.
				prefs.putBoolean(bluetoothKey, bluetoothController.hasBluetoothAdapter());
				prefs.flush();
				prefs.putString(btTimerKey, "0");
				prefs.flush();
			}
			if(!prefs.contains(cardSizeKey)){
				// Default 
				prefs.putString(cardSizeKey, "2");
				prefs.flush();
			}
			if(!prefs.contains(cardThemeKey)){
				// Default
				prefs.putString(cardThemeKey, "1");
				prefs.flush();
			}
			if(!prefs.contains(cardOldKey)){
				// Default
				prefs.putString(cardOldKey, "1");
				prefs.flush();
			}
			if(!prefs.contains(notificationKey)){
				prefs.putBoolean(notificationKey, true);
				prefs.flush();
			}
		}
		return prefs;
	}
}
