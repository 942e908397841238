/*
 * Checked exception that Lexer.parse throws for a character it cannot handle.
 */
package kd.mmc.mps.mservice.planengine.fomula;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }


}
