/*
 * Lays out every card of a Jogo on screen: refresh reads the hands, deck and discard pile from the
 * Jogo and writes x, y, angle and face-up flags onto each Carta, then rebuilds the flat list that
 * getCartas returns. setDimens must run first, because every coordinate comes from the stored
 * width, height and card size, and these are zero until then. Each hand is fanned along an arc
 * whose radius is three times the width, and each seat is chosen relative to jogo.getEu(). refresh
 * also fires runBate once, and reset clears that latch and passes the last card list to
 * jogo.reset.
 */
package rummy;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class JogoDimens {
	public JogoDimens(Jogo jogo) {
		this.jogo = jogo;
	}
	public void setDimens(int width, int height, int cartaW, int cartaH) {
		this.width = width;
		this.height = height;
		this.cartaH = cartaH;
		this.cartaW = cartaW;
		
	}
	protected int width, height, cartaH, cartaW;
	protected Jogo jogo;
	/**
	 * 0: bottom, 1: left, 2: top, 3: right
	 */
	protected int[][] imp = new int[4][2];
	public void refresh(boolean refreshIdle) {
		// Any exception is caught and printed at the end, so a failure partway leaves the earlier
		// cards moved and cartas still holding the previous refresh's list.
		try{
		int size = width / 3;
		int offset = this.width / 50;
		if(true){
			int radius =this.width * 3;
			int centro = this.width / 2;
			int altura = radius + this.height - this.cartaH * 2 /3;
			// The fan widens by two degrees per card up to eight cards, then stays at 15. Each
			// angle is (index - (n-1)/2) * rotacao/n, so 4 cards give rotacao 8, a step of 2 and
			// angles of -3, -1, 1 and 3 degrees.
			int rotacao = jogo.getMao(jogo.getEu()).getCartas().size() > 8 ? 15:jogo.getMao(jogo.getEu()).getCartas().size()*2;
			
			this.imp[0][0] = offset; 
			this.imp[0][1] = this.height - this.cartaH - offset;
			for(Carta c: new ArrayList<Carta>(jogo.getMao(jogo.getEu()).getCartas())){
				int index = jogo.getMao(jogo.getEu()).getCartas().indexOf(c);
				float angle = 0 + 
							(index- (jogo.getMao(jogo.getEu()).getCartas().size()-1) /2.f) * 
							(rotacao / (float)jogo.getMao(jogo.getEu()).getCartas().size());
				double x = centro + radius * Math.sin( Math.toRadians(angle));
				// At angle 0, altura minus radius leaves height - cartaH*2/3, so the fan's middle
				// sits two thirds of a card above the bottom edge; subtracting half the card size
				// turns this centre point into the card's x, y.
				double y = altura - radius * Math.cos( Math.toRadians(angle));
				c.setX((int) (x - this.cartaW/2));
				c.setY((int) (y - this.cartaH/2));
				c.setAngle(angle);
				c.setMostra(true);
			}
		}
		
//0 baixo, 1 esquerda, 2 cima, 3 direita
	if (true){
		int valor = (this.cartaH - this.cartaW) / 2;
		this.imp[1][0] = offset;
		this.imp[1][1] = offset*2 + size;
		int radius =this.width *3;
		int altura = -radius - this.cartaH *2/3 + valor;
		int centro = this.height/2 - this.cartaH/2;
		// The left seat is the next player, (eu+1)%4. It is skipped in a two-hand game, where the
		// only opponent goes on top, and when there are not enough hands to reach that index.
		if(this.jogo.getMaos().size() != 2 && getJogo().getMaos().size() > (this.jogo.getEu() + 1)%4){
		for(Carta c: new ArrayList<Carta>(this.jogo.getMao((this.jogo.getEu() + 1)%4).getCartas())){
			int rotacao = 10;
			int index = jogo.getMao((this.jogo.getEu() + 1)%4).getCartas().indexOf(c);
			float angle = 90 + 
						(index- (jogo.getMao((this.jogo.getEu() + 1)%4).getCartas().size()-1) /2.f) * 
						(rotacao / (float)jogo.getMao((this.jogo.getEu() + 1)%4).getCartas().size());
			// Around 90 degrees sin is 1 and cos is 0, so x settles near -cartaH*2/3 + valor and y
			// near centro, which gives a vertical column at the left edge.
			int x = (int) (altura + radius * Math.sin( Math.toRadians(angle)));
			int y = (int) (centro - radius * Math.cos( Math.toRadians(angle)));
			
			c.setX(x);
			c.setY(y);
			c.setAngle(angle);
			c.setMostra(this.jogo.getBateu());
			}
		}
	}
	
	if (true){
		this.imp[2][0] = this.width - offset; 
		this.imp[2][1] = offset*2 + this.cartaH;
		
		int radius = this.width * 3;
		float angle;
		int centro = this.width /2 - this.cartaW /2;
		int altura = -radius - this.cartaH *2/3;
		if (getJogo().getMaos().size() > (this.jogo.getEu() + 2)%4 || this.jogo.getMaos().size() == 2){
			int rotacao = 10;
			// With two hands, the top seat shows whichever of hands 0 and 1 is not eu; otherwise
			// it shows the player two seats away.
			Mao m = this.jogo.getMaos().size() == 2 ? (this.jogo.getEu() == 0? this.jogo.getMao(1): this.jogo.getMao(0)): this.jogo.getMao((this.jogo.getEu() + 2)%4);
		
			for(Carta c: new ArrayList<Carta>(m.getCartas())){
				angle = -180 + 
							(m.getCartas().indexOf(c) - (m.getCartas().size()-1) /2.f) * 
							(rotacao / (float)m.getCartas().size());
				// At -180 degrees cos is -1, so y is about -cartaH*2/3 and the top hand begins
				// above the screen edge.
				int x = (int) (centro + radius * Math.sin( Math.toRadians(angle)));
				int y = (int) (altura - radius * Math.cos( Math.toRadians(angle)));
				
				c.setX(x);
				c.setY(y);
				c.setAngle(angle);
				c.setMostra(this.jogo.getBateu());
				}
			}
	}
	if (true){
		int radius = this.width *3;
		float angle;
		int valor = (this.cartaH - this.cartaW) / 2;
		int altura = radius + this.width - this.cartaH /3 + valor;
		int centro = this.height /2 - this.cartaH /2;
		this.imp[3][0] = this.width - offset; 
		this.imp[3][1] = this.height - offset*2 - size - this.cartaH; 
		if(this.jogo.getMaos().size() != 2 && getJogo().getMaos().size() > (this.jogo.getEu() + 3)%4){
			for(Carta c: new ArrayList<Carta>(this.jogo.getMao((this.jogo.getEu() + 3)%4).getCartas())){
				int x,y;
				angle = -90 + 
							(this.jogo.getMao((this.jogo.getEu() + 3)%4).getCartas().indexOf(c) - 
							(this.jogo.getMao((this.jogo.getEu() + 3)%4).getCartas().size()-1) /2.f) * 
							(10 / (float)this.jogo.getMao((this.jogo.getEu() + 3)%4).getCartas().size());
				// At -90 degrees sin is -1, so x is about width - cartaH/3 + valor, mirroring the
				// left seat.
				x = (int) (altura + radius * Math.sin( Math.toRadians(angle)));
				y = (int) (centro - radius * Math.cos( Math.toRadians(angle)));
				c.setX(x);
				c.setY(y);
				c.setAngle(angle);
				c.setMostra(this.jogo.getBateu());
			}
		}
	}
	
	//baralho
		for(Carta c: new ArrayList<Carta>(this.jogo.getBaralho().getCartas())){
			int x,y;
			int angle = 90;
			int i = this.jogo.getBaralho().getCartas().indexOf(c);
			// The deck is stacked with a small shift per card; at a width of 1500 each card moves
			// 1 px right and 1.5 px down.
			x = (int)(this.width/2 + (this.width/1500f) * i);
			y = (int)(this.height/2 - this.cartaH/2 + (this.width/1000f) * i);
			c.setX(x);
			c.setY(y);
			c.setAngle(angle);
			c.setMostra(false);
		}
	//descarte

		for(Carta c: new ArrayList<Carta>(this.jogo.getDescarte().getCartas())){
			// A discard card is placed once and then flagged through setNoDescarte, so later
			// refreshes leave it where it is unless refreshIdle is true.
			if (!c.getNoDescarte() || refreshIdle){
				int x,y;
				int angle = 0;
				Random r = new Random();
				// The offset comes from the card's value, so a card always lands on the same spot.
				// width/80 is integer division, so below 80 px of width the offset is zero.
				x = (int) (this.width/2 - cartaW*3/2 + (c.getValor()/52f * (this.width/80)));
				y = (int) (height/2 - cartaH/2 + (c.getValor() % 13 / 13f * (this.width/80)));
				c.setX(x);
				c.setY(y);
				c.setAngle(angle);
				c.setNoDescarte(true);
				c.setMostra(true);
			}
		}
		
		
		// The list is rebuilt on every refresh in this order: deck, then each hand in index order,
		// then the discard pile.
		cartas = new ArrayList<Carta>();
		cartas.addAll(this.jogo.getBaralho().getCartas());
		for(int i =0; i< this.jogo.getMaos().size();i++)
			cartas.addAll(this.jogo.getMao(i).getCartas());
		cartas.addAll(this.jogo.getDescarte().getCartas());

		// The bateu field latches, so runBate runs once after the Jogo reports both bateu and
		// ajeitoubate, and runs again only after reset clears the latch.
		if(this.jogo.bateu && !bateu && this.jogo.ajeitoubate){
			this.runBate.run();
			bateu = true;
		}
		
		}catch(Exception e){e.printStackTrace();}
	}
	private List<Carta> cartas = new ArrayList<Carta>();
	public List<Carta> getCartas(){
		return this.cartas;
	}
	public Runnable runBate;
	private boolean bateu = false;
	public void reset() {
		jogo.ajeitoubate = false;
		bateu = false;
		jogo.reset(cartas);
	}
	public Jogo getJogo() {
		return jogo;
	}
}
