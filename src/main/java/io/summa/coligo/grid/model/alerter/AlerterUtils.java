/*
 * Turns a call state string into an AlerterCallState by exact lowercase match.
 */
package io.summa.coligo.grid.model.alerter;

public class AlerterUtils {

    /**
     * Matching is case-sensitive, so "held" gives HELD but "Held" or "on_hold" fall through to
     * CLEARED; a null argument throws NullPointerException, as any switch on a null String does.
     */
    public static AlerterCallState resolveState(String state){
        switch (state){
            case "originated":
                return AlerterCallState.ORIGINATED;
            case "offered":
                return AlerterCallState.OFFERED;
            case "delivered":
                return AlerterCallState.DELIVERED;
            case "established":
                return AlerterCallState.ESTABLISHED;
            case "held":
                return AlerterCallState.HELD;
            case "retrieved":
                return AlerterCallState.RETRIEVED;
            case "transferred":
                return AlerterCallState.TRANSFERRED;
            case "calling":
                return AlerterCallState.CALLING;
            case "three_way":
                return AlerterCallState.THREE_WAY;
            case "conference":
                return AlerterCallState.CONFERENCE;
            case "failed":
                return AlerterCallState.FAILED;
            case "cleared":
                return AlerterCallState.CLEARED;
        }

        //fall back behaviour...
        return AlerterCallState.CLEARED;
    }
}
