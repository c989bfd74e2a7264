/*
 * A plain record filled by Firebase from users/<uid>; Firebase maps each field through its getter
 * and setter pair. A field absent from the snapshot keeps its Java default. For example, the
 * starting record MainActivity writes has no vitorias, so getVitorias returns 0 and isSubs returns
 * false.
 */
package quanorel;

/**
 * The player's record under users/<uid>, read with getValue(User.class).
 */
public class User {
    private String id, nome;
    private int fichas, pontos, pp, vitorias, partidas;
    private boolean subs, cphoto;

    /**
     * Required by getValue(User.class), which builds the object empty and then sets the fields.
     */
    public User() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNome() { return nome; }
    public void setNome(String nome) { this.nome = nome; }
    public int getFichas() { return fichas; }
    public void setFichas(int fichas) { this.fichas = fichas; }
    public int getPontos() { return pontos; }
    public void setPontos(int pontos) { this.pontos = pontos; }
    public int getPp() { return pp; }
    public void setPp(int pp) { this.pp = pp; }
    public int getVitorias() { return vitorias; }
    public void setVitorias(int vitorias) { this.vitorias = vitorias; }
    public int getPartidas() { return partidas; }
    public void setPartidas(int partidas) { this.partidas = partidas; }
    public boolean isSubs() { return subs; }
    public void setSubs(boolean subs) { this.subs = subs; }
    public boolean isCphoto() { return cphoto; }
    public void setCphoto(boolean cphoto) { this.cphoto = cphoto; }
}
