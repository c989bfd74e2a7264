/*
 * Result of isValid: whether the cards were read as a run or a set, whether a coringa was among
 * them, and whether the sequence passed.
 */
package rummy;

public class AiSegmento {
    private boolean run;
    private boolean hascoringa;
    private boolean isValid;
    
    public AiSegmento(boolean run, boolean hascoringa, boolean isValid) {
        this.run=run;
        this.hascoringa=hascoringa;
        this.isValid=isValid;
    }

    public boolean isRun() {
        return run;
    }

    public boolean isHascoringa() {
        return hascoringa;
    }

    public boolean isValid() {
        return isValid;
    }
    
}
