/*
 * Turns four dealt hands, keyed by Enums.Players, into Player objects keyed the same way. Player1
 * is the human on Team1, Player2 is a CPU on Team1, and Players 3 and 4 are CPUs on Team2. Only
 * the human's hand is sorted, with GameState.typeThenStrengthComparator, before the players are
 * built.
 */
package cards;

import app.ixteria.ai.GameState;
import app.ixteria.com.objects.Enums;
import app.ixteria.com.objects.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class PlayerSetup {

    /*
     Creates the four players and gives each one its hand
     */
    public static HashMap assignPlayers(HashMap hands) {

        HashMap output = new HashMap();
        Player playerObj;

        // sort the human player's hand and assign to Player 1
        List list = (List)hands.get(Enums.Players.Player1);
        // The sort works in place on the list stored in hands, so the caller's map sees the sorted
        // order too; a missing Player1 entry makes this throw.
        Collections.sort(list, GameState.typeThenStrengthComparator);
        
        // Each pass fills one of the four fixed seats; a hand missing from the map leaves that
        // player's Cards null.
        for (int i = 1; i <= 4; i++) {

            playerObj = new Player();

            switch (i) {

                case 1:
                    playerObj.Id = Enums.Players.Player1;
                    playerObj.Team = Enums.Team.Team1;
                    playerObj.Troop = false;
                    playerObj.Type = Enums.PlayerType.Human;
                    // The hand list is shared, not copied; later changes to the player's cards
                    // also show in hands.
                    playerObj.Cards = (ArrayList) hands.get(Enums.Players.Player1);
                    break;
                case 2:
                    playerObj.Id = Enums.Players.Player2;
                    playerObj.Team = Enums.Team.Team1;
                    playerObj.Troop = false;
                    playerObj.Type = Enums.PlayerType.CPU;
                    playerObj.Cards = (ArrayList) hands.get(Enums.Players.Player2);

                    break;
                case 3:
                    playerObj.Id = Enums.Players.Player3;
                    playerObj.Team = Enums.Team.Team2;
                    playerObj.Troop = false;
                    playerObj.Type = Enums.PlayerType.CPU;
                    playerObj.Cards = (ArrayList) hands.get(Enums.Players.Player3);

                    break;
                case 4:
                    playerObj.Id = Enums.Players.Player4;
                    playerObj.Team = Enums.Team.Team2;
                    playerObj.Troop = false;
                    playerObj.Type = Enums.PlayerType.CPU;
                    playerObj.Cards = (ArrayList) hands.get(Enums.Players.Player4);
                    break;

            }
            
            // Keyed by the player's Id, so the result has the same four keys as hands.
            output.put(playerObj.Id, playerObj);

        }

        return output;
    }
}
