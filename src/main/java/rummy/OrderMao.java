/*
 * Enumerates ways to split a hand into melds that share no cards. getCombinacoes builds candidate
 * melds from card pairs that AI.isValid accepts and extends them greedily with AI.hasAdd.
 * addRelativas adds shorter versions of long melds, and getLimitacoes maps each meld to the melds
 * that share a non-joker card with it. getOrders then walks depth-first through up to four
 * compatible melds. Each result starts with the hand reordered by getVolta, followed by the chosen
 * melds.
 */
package rummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderMao
{
	public static List<List<List<Carta>>> getOrders(List<Carta> lista)
	{
		List<List<List<Carta>>> orders = new ArrayList<List<List<Carta>>>();
		// This card, built from 52, marks a joker slot inside a combination; a real joker from
		// lista replaces it only when that meld is chosen.
		Carta curinga = new Carta(52);
		List<List<Carta>> combinacoes = getCombinacoes(lista, curinga);
		addRelativas(combinacoes);
		if (combinacoes.size() == 0)
		{
			List<Carta> l = new ArrayList<Carta>(lista);
			List<List<Carta>> unica = new ArrayList<List<Carta>>();
			unica.add(l);
			orders.add(unica);
			return orders;
		}

		// The map hashes its List keys by content, so the combinations must not be changed after
		// this point.
		HashMap<List<Carta>, List<List<Carta>>> limitacoes = getLimitacoes(combinacoes);

		List<Carta> curingas = new ArrayList<Carta>();
		for (Carta carta : lista)
		{
			if (carta.isCoringa())
				curingas.add(carta);
		}

		for (List<Carta> list : combinacoes)
		{

			List<Carta> clist = new ArrayList<Carta>(list);
			Carta a1 = null;
			// A meld with a joker slot needs a real joker from curingas; at the top level it is
			// skipped when none is left.
			if (clist.contains(curinga))
			{
				if (curingas.size() > 0)
				{
					a1 = curingas.remove(0);
					clist.add(a1);	
					clist.remove(curinga);
				}
				else
					continue;
			}
			List<List<Carta>> escolhidas = new ArrayList<List<Carta>>();
			// limitesBeneRule gathers every meld that shares a card with any meld chosen so far,
			// so deeper levels only pick disjoint melds.
			List<List<Carta>> limitesBeneRule = new ArrayList<List<Carta>>(limitacoes.get(list));
			escolhidas.add(list);
			List<Carta> cartasEscolhidas = new ArrayList<Carta>(clist);
			boolean gotLevel2 = false;
			for (List<Carta> list2 : combinacoes)
			{
				if (escolhidas.contains(list2) || limitesBeneRule.contains(list2) || (list2.contains(curinga) && curingas.size() <= 0))
					continue;
				ArrayList<Carta> list2clist = new ArrayList<Carta>(list2);
				Carta a2 = null;
				if (list2clist.contains(curinga))
				{
						a2 = curingas.remove(0);
						list2clist.add(a2);
						list2clist.remove(curinga);
				}
				gotLevel2 = true;
				escolhidas.add(list2);
				limitesBeneRule.addAll(limitacoes.get(list2));
				cartasEscolhidas.addAll(list2clist);

				boolean gotLevel3 = false;
				for (List<Carta> list3 : combinacoes)
				{
					if (escolhidas.contains(list3) || limitesBeneRule.contains(list3) || (list3.contains(curinga) && curingas.size() <= 0))
						continue;
					ArrayList<Carta> list3clist = new ArrayList<Carta>(list3);
					Carta a3 = null;
					if (list3clist.contains(curinga))
					{
							a3 = curingas.remove(0);
							list3clist.add(a3);
							list3clist.remove(curinga);
					}
					gotLevel3 = true;
					escolhidas.add(list3);
					limitesBeneRule.addAll(limitacoes.get(list3));
					cartasEscolhidas.addAll(list3clist);

					boolean gotLevel4 = false;
					for (List<Carta> list4 : combinacoes)
					{
						if (escolhidas.contains(list4) || limitesBeneRule.contains(list4) || (list4.contains(curinga) && curingas.size() <= 0))
							continue;
						ArrayList<Carta> list4clist = new ArrayList<Carta>(list4);
						Carta a4 = null;
						if (list4clist.contains(curinga))
						{
							a4 = curingas.remove(0);
							list4clist.add(a4);
							list4clist.remove(curinga);		
						}
						cartasEscolhidas.addAll(list4clist);

						List<List<Carta>> l1 = new ArrayList<List<Carta>>();
						// getVolta puts the chosen cards, including real jokers, first and the
						// rest of the hand after them, while the meld entries keep the marker
						// card.
						l1.add(getVolta(lista, cartasEscolhidas));
						l1.add(list);
						l1.add(list2);
						l1.add(list3);
						l1.add(list4);
						if(a4 != null)
							curingas.add(a4);
						orders.add(l1);
						limitesBeneRule.remove(list4);
						escolhidas.remove(list4);
						cartasEscolhidas.removeAll(list4clist);

						gotLevel4 = true;
					}

					// A shorter prefix is recorded only when no deeper meld fits, so no result
					// also appears as the prefix of a longer one.
					if (!gotLevel4)
					{
						List<List<Carta>> l1 = new ArrayList<List<Carta>>();
						l1.add(getVolta(lista, cartasEscolhidas));
						l1.add(list);
						l1.add(list2);
						l1.add(list3);
						orders.add(l1);
					}

					// Each level undoes exactly what it added (the meld, its conflicts, its cards
					// and its joker), so sibling branches start from the same state.
					escolhidas.remove(list3);
					for (List<Carta> limite : limitacoes.get(list3))
						limitesBeneRule.remove(limite);
					cartasEscolhidas.removeAll(list3clist);
					if(a3!= null)
						curingas.add(a3);
				}

				if (!gotLevel3)
				{
					List<List<Carta>> l1 = new ArrayList<List<Carta>>();
					l1.add(getVolta(lista, cartasEscolhidas));
					l1.add(list);
					l1.add(list2);
					orders.add(l1);
				}

				escolhidas.remove(list2);
				cartasEscolhidas.removeAll(list2clist);
				// remove drops one occurrence per limit to match the addAll above, so conflicts
				// still owed to earlier melds stay in the list.
				for (List<Carta> limite : limitacoes.get(list2))
					limitesBeneRule.remove(limite);
				if(a2!= null)
					curingas.add(a2);
			}

			if (!gotLevel2)
			{
				List<List<Carta>> l1 = new ArrayList<List<Carta>>();
				l1.add(getVolta(lista, cartasEscolhidas));
				l1.add(list);
				orders.add(l1);
			}

			cartasEscolhidas.removeAll(clist);
			limitesBeneRule.remove(list);
			escolhidas.remove(list);
			if(a1!=null)
				curingas.add(a1);
		}
		return orders;
	}

	private static List<Carta> getVolta(List<Carta> lista, List<Carta> cartasEscolhidas)
	{
		List<Carta> l = new ArrayList<Carta>(cartasEscolhidas);
		for (Carta c : lista)
		{
			if (!l.contains(c))
				l.add(c);
		}
		return l;
	}
	
	/**
	 * Tries every ordered pair of distinct non-joker cards. When AI.isValid rejects a pair and the
	 * hand holds a joker, the marker is inserted between the two cards.
	 */
	private static List<List<Carta>> getCombinacoes(List<Carta> cartas, Carta curinga)
	{
		List<List<Carta>> combinacoes = new ArrayList<List<Carta>>();
		List<Carta> semCuringa = new ArrayList<Carta>(cartas);
		boolean hasCuringa = false;
		for (Carta carta : cartas)
		{
			if (carta == null)
				cartas.remove(carta);
			if (carta.isCoringa())
			{
				semCuringa.remove(carta);
				hasCuringa = true;
			}
		}
		for (Carta carta : semCuringa)
		{
			for (Carta carta2 : semCuringa)
			{
				if (carta == carta2 )
					continue;
				List<Carta> list3 = new ArrayList<Carta>();
				list3.add(carta);
				list3.add(carta2);
				if (!AI.isValid(list3).isValid())
				{
					if (hasCuringa)
						list3.add(1, curinga);
					if (!AI.isValid(list3).isValid())
						continue;
				}

				List<Carta> derivadas = new ArrayList<Carta>(semCuringa);
				derivadas.remove(carta);
				derivadas.remove(carta2);
				// Extends the meld at the end and then at the front, one card at a time until
				// AI.hasAdd returns null, removing each used card from derivadas so it cannot be
				// added twice.
				Carta adicao = AI.hasAdd(list3, derivadas, false);
				while(adicao != null)
				{
					list3.add(adicao);
					derivadas.remove(adicao);
					adicao = AI.hasAdd(list3, derivadas, false);
				}
				adicao = AI.hasAdd(list3, derivadas, true);
				while(adicao != null)
				{
					list3.add(0, adicao);
					derivadas.remove(adicao);
					adicao = AI.hasAdd(list3, derivadas, true);
				}
				if (hasCuringa && !list3.contains(curinga))
				{
					list3.add(curinga);
					adicao = AI.hasAdd(list3, derivadas, false);
					boolean hasAdd = false;
					while(adicao != null)
					{
						list3.add(adicao);
						derivadas.remove(adicao);
						hasAdd = true;
						adicao = AI.hasAdd(list3, derivadas, false);
					}
					if (!hasAdd)
					{
						list3.remove(curinga);
						list3.add(list3.size(), curinga);
					}
					adicao = AI.hasAdd(list3, derivadas, true);
					while(adicao != null)
					{
						list3.add(0, adicao);
						derivadas.remove(adicao);
						adicao = AI.hasAdd(list3, derivadas, true);
					}
				}
				// Aqui criou
				if (list3.size() < 3 || !checkAdd(list3, combinacoes))
					continue;
				// Only melds of three or more cards that checkAdd finds new are kept; because
				// pairs are tried in both orders, the same meld can be built twice.
				combinacoes.add(list3);
			}
		}
			
		
		return combinacoes;
	}

	/**
	 * Returns false when an existing combination of the same size contains every card of list3 in
	 * any order; for example, [A,B,C] is rejected when [C,A,B] exists. The inner scan stops at the
	 * first missing card.
	 */
	private static boolean checkAdd(List<Carta> list3, List<List<Carta>> combinacoes)
	{
		for (List<Carta> list : combinacoes)
		{
			if (list3.size() == list.size())
			{
				for (Carta carta : list3)
				{
					if (list.contains(carta))
					{
						if (list3.indexOf(carta) == list3.size() -1)
							return false;
					}
					else
						break;				
				}
			}
		}
		
		return true;
	}

	/**
	 * For each meld longer than three, tries dropping each card in turn. The shorter meld is added
	 * when it is still valid and new, and the dropped card also belongs to a meld whose isRun
	 * result differs. The index loop also visits melds added here.
	 */
	private static void addRelativas(List<List<Carta>> combinacoes)
	{
		if (combinacoes.size() == 0)
			return;
		for(int i = 0; i< combinacoes.size(); i++)
		{
			List<Carta> comb = combinacoes.get(i);
			if (comb.size() > 3)
			{
				for(Carta c: new ArrayList<Carta>(comb))
				{
					List<Carta> menor = new ArrayList<Carta>(comb);
					menor.remove(c);
					if (AI.isValid(menor).isValid() && menor.size() >= 3 && checkAdd(menor, combinacoes))
					{
						boolean isRun = AI.isValid(menor).isRun();
						for(List<Carta> outra: combinacoes)
						{
							if (outra.contains(c) && AI.isValid(outra).isRun() != isRun)
							{
								combinacoes.add(menor);
								// The break right after add is required, because the enhanced for
								// over combinacoes would throw ConcurrentModificationException on
								// its next step.
								break;
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * Each entry starts with an empty list, which never equals a combination since all have at
	 * least three cards. It then gets every other meld that shares a non-joker card with it, once
	 * per shared card, so entries can repeat.
	 */
	private static HashMap<List<Carta>, List<List<Carta>>> getLimitacoes(List<List<Carta>> combinacoes)
	{
		HashMap<List<Carta>, List<List<Carta>>> limiteRummy = new HashMap<List<Carta>, List<List<Carta>>>(); 
		for (List<Carta> list : combinacoes)
		{
			limiteRummy.put(list, new ArrayList<List<Carta>>());
			limiteRummy.get(list).add(new ArrayList<Carta>());
			for (List<Carta> list2: combinacoes)
			{
				if (list != list2)
					for (Carta carta: list)
					{
						if (list2.contains(carta) && !carta.isCoringa())
						{
							limiteRummy.get(list).add(list2);
						}
					}

			}
		}
		return limiteRummy;
	}

}
