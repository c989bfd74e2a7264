package rummy;

import android.graphics.Color;

/**
 * One card of the two 54-card decks (ids 0 to 107). The value is 0-51 for the suited cards, suit
 * valor/13 and rank valor%13 with 0 the ace, and 52 for both jokers of each deck. Equality is by
 * reference: the two copies of a card are different cards.
 */
public class Carta {
    private final int id;
    private final int valor;
    private int x, y;
    private float angle;
    private boolean mostra, noDescarte, moving;
    private int color = Color.WHITE;

    public Carta(int id) {
        this.id = id;
        // For example, id 53 gives 53 % 54 = 53, which is capped to 52 (joker). Id 60 gives 6:
        // suit 0, rank 6, the same value as card 6 of the first deck.
        this.valor = Math.min(id % 54, 52);
    }

    public int getId() { return id; }
    public int getValor() { return valor; }
    /**
     * True for ids 52, 53, 106 and 107.
     */
    public boolean isCoringa() { return valor == 52; }

    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public float getAngle() { return angle; }
    public void setAngle(float angle) { this.angle = angle; }
    public boolean isMostra() { return mostra; }
    public void setMostra(boolean mostra) { this.mostra = mostra; }
    public boolean getNoDescarte() { return noDescarte; }
    public void setNoDescarte(boolean noDescarte) { this.noDescarte = noDescarte; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public boolean isMoving() { return moving; }
    public void setMoving(boolean moving) { this.moving = moving; }
}
