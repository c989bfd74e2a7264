/*
 * Builds a tutorial screen in code and fills it per step: a RelativeLayout holds a vertical
 * LinearLayout with a TextView above a VideoView. The constructor builds the views through start()
 * before calling setTab(0). That order is needed because txtevideo writes to textView and
 * videoView. Callers take the view from getLayout and call setTab with each next step until it
 * returns true.
 */
package quanorel;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class Tutorial{

    private Context context;
    /**
     * Number of steps. setTab reports the end when current + 1 equals it, so only step 3 returns
     * true.
     */
    private int size = 4;

    private TextView textView;
    private VideoView videoView;
    private View mView;

    public Tutorial(Context context){
        this.context = context;
        start();
        setTab(0);
    }


    //retorna true se é o último tutorial, indicando o fim
    public boolean setTab(int current){
        // Codes other than 0 to 3 leave the text and video as they were but still return false.
        switch (current){
            case 0:
                // Each video path joins the app's package name with a fixed number under the
                // android.resource scheme.
                txtevideo("Para pescar, clique no baralho. Você pode organizar suas cartas arrastando-as para o lado. Por fim, para descartar, arraste a carta desejada para cima e solte.",
                        "android.resource://" + context.getPackageName() + "/2131689475");
                break;

            case 1:
                txtevideo("Para recolher uma carta do descarte (na sua vez), clique sobre ela.",
                        "android.resource://" + context.getPackageName() + "/2131689476");
                break;

            case 2:
                txtevideo("Para bater, dê dois cliques rápidos em alguma parte da tela vazia. Se você já pescou, o jogo reconhecerá o seu bate mesmo que reste uma carta para descartar. Você pode tentar bater com cartas da mesa mesmo que não seja sua vez. O jogo também reconhece quando o seu bate é com todas as cartas (duplo).",
                        "android.resource://" + context.getPackageName() + "/2131689477");
                break;

            case 3:
                // The rules step passes a null video, which hides the VideoView so only the text
                // shows.
                txtevideo("As regras da cacheta são simples: Você deve encaixar pelo menos 9 cartas em jogos de trincas e sequências, que tenham pelo menos 3 cartas.\n\n" +

                "Uma trinca são 3 cartas de mesmo valor e naipes diferentes. A essas trincas podem ser adicionadas cartas dublés," +
                        " porém o quarto naipe não é válido.\n\n" +

                "Uma sequência são 3 ou mais cartas de mesmo naipe e valores sequenciais. O ás conta abaixo do 2 e acima do K.\n\n" +

                "O coringa serve como qualquer outra carta do jogo, podendo ser utilizado em sequências e em trincas. Só pode ser utilizado 1 coringa por sequência/trinca.\n\n" +

                "Você começa o jogo com 5 pontos, e quando alguém que não você bater, você perde pontos: 1 ponto em caso de bate com 9 cartas, e 2 se o jogador colocar todas as 10 cartas em jogos.\n\n" +
                        "Quem chega a 0 pontos é eliminado, e o vencedor é o último a ter pontos.", null);
                break;

            default:
                break;
        }
        return  ((current + 1) == size);
    }

    public View getLayout(){
        return mView;
    }

    /**
     * A later step with a video makes the VideoView visible again after the rules step hid it.
     */
    private void txtevideo(String text, String video){
        textView.setText(text);
        if(video == null){
            videoView.setVisibility(View.GONE);
        } else {
            videoView.setVideoPath(video);
            // start() may be called before the new source is prepared; VideoView begins playback
            // once preparation finishes.
            videoView.start();
            videoView.setVisibility(View.VISIBLE);
        }
    }

    private void start(){
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        mView = new RelativeLayout(context);
        RelativeLayout mRelative = (RelativeLayout)mView;
        mRelative.addView(mainLayout);

        textView = new TextView(context);
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        // Padding values are raw pixels, not dp.
        textView.setPadding(8, 8, 8, 8);

        mainLayout.addView(textView);

        videoView = new VideoView(context);

        videoView.setMediaController(new MediaController(context));


        // The listener stays on the view, so every video set by a later setTab also loops.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        mainLayout.addView(videoView);
    }
}
