/*
 * Serializable player profile that stores achievement stats as strings keyed by achievement, plus
 * a list of unlocked achievements.
 */
package app.ixteria.com.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class GmsPlayer implements Serializable {
    private static final long serialVersionUID = 5950169519310163575L;
    public HashMap<Enums.Achievements, String> achievementStats;
    public ArrayList<Enums.UnlockAchievements> unlockAchievements;
}
