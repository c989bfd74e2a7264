/*
 * Runs an endless series of simulated four-player Jogo hands on a max-priority background thread
 * and logs aggregate results. Each finished hand adds its points to running totals. Once any total
 * reaches 400, the lowest total wins the match and all totals reset. The log shows match wins per
 * player and the share of hands in which some player scored 0.
 */
package quanorel;

import android.content.Context;
import android.util.Log;

import rummy.Jogo;

public class Tester {

    public Tester(final Context context) {
        Thread toourn = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                int mesa = 0, vitorias = 0;

                int[] vitoria_players = new int[4];
                int[] score_players = new int[4];
                int[] pontos;

                boolean[] escolhas = new boolean[4];

                // Every Jogo built here receives all four entries set to true.
                for(int i = 0; i < 4; i++) escolhas[i] = true;

                Jogo jogo = new Jogo(escolhas, 0, 100, context, false);

                for(long q = 0; q < Long.MAX_VALUE; q++){
                    jogo.play();
                    if(jogo.bateu){
                        mesa++;

                        pontos = jogo.getPontos();

                        boolean acabou = false, zeroou = false;
                        int vencedor = 0;
                        for(int i = 0; i < 4; i++){
                            score_players[i] += pontos[i];
                            if(pontos[i] == 0) zeroou = true;
                            if(score_players[i] >= 400) acabou = true;
                            // The lowest running score leads; on a tie the earlier index keeps the
                            // lead.
                            if(score_players[i] < score_players[vencedor]) vencedor = i;
                        }
                        if(zeroou) vitorias++;


                        if(acabou) {
                            vitoria_players[vencedor]++;
                            score_players = new int[4];
                        }
                        // A fresh Jogo is created after each hand in which bateu was set.
                        jogo = new Jogo(escolhas, 0, 100, context, false);

                        // Integer percentage: 7 zero-score hands out of 20 logs 35%.
                        if(acabou) Log.d("TAG", vitoria_players[0] + " vs "
                                + vitoria_players[1] + " vs "
                                + vitoria_players[2] + " vs "
                                + vitoria_players[3] + " batidas: "
                                + (vitorias * 100 / mesa) + "%");
                    }
                }
            }
        });
        toourn.setPriority(Thread.MAX_PRIORITY);
        toourn.start();
    }
}
