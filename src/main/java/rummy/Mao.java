/*
 * Holds one player's cards in a live list that other code reads and changes through getCartas,
 * along with an AI flag and a pescou flag.
 */
package rummy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import quanorel.Util;

public class Mao implements Serializable{
	public static final long serialVersionUID = 133456;
	
	private List<Carta> cartas = new ArrayList<Carta>();
	private Boolean isAI;
	private boolean pescou = false;

	public Mao(boolean isAI)
	{
		this.isAI = isAI;
	}
	
	public void addCarta(Carta carta)
	{
		this.cartas.add(carta);
		// Only AI hands are sorted by value after each add; a human hand keeps insertion order
		// until orderByX sorts it by screen x, ascending.
		if(this.isAi()){
			Util.orderCardByValue(cartas);
		}
	}

	public List<Carta> getCartas()
	{
		return cartas;
	}

	public boolean isAi()
	{
		return isAI;
	}

	public void orderByX()
	{
		Collections.sort(cartas, new Comparator<Carta>()
		{
			@Override
			public int compare(Carta a, Carta b)
			{
				if (a.getX() > b.getX())
					return 1;
				else
					return -1;
			}
		});
	}

	public boolean isPescou() {
		return pescou;
	}

	public void setPescou(boolean pescou) {
		this.pescou = pescou;
	}

}
