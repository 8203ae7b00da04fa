/*
 * Serializable score record holding per-team hand and match scores, the winning team and two
 * boolean flags; the message classes embed it.
 */
package app.ixteria.com.objects;

import java.io.Serializable;

public class GameStat implements Serializable {
    private static final long serialVersionUID = 5950169519310163575L;
    public int Id;
    public int Team1HandScore;
    public int Team2HandScore;
    public int Team1MatchScore;
    public int Team2MatchScore;
    public Enums.Team TeamWinning;
    public boolean IsSeven;
    public boolean IsFiftyTwo;
}
