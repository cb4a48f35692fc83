/*
 * Lets an operator view the two images stored for a notifications row and type its plate, which
 * either saves the row as answered (Status 5 with the plate) or discards it (Status 9). When
 * launched from an alert with a "uid" extra, it sets the shared "pausar" flag so the pollers stop
 * alerting, loads the row into lido and shows Imagem1. Without extras it starts LeitorService. All
 * server calls and every use of lido run on the single-thread rede executor, in the order they
 * were submitted, and views change only through runOnUiThread. Saving and discarding both clear
 * lido and set "pausar" back to false so polling resumes.
 */
package br.com.midalix.jcameraapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private TextView tmsg;
    private EditText eplaca;
    private ImageView ifoto;
    private Button banterior, bproximo, bgravar;
    /**
     * 0 selects column Imagem1 and 1 selects Imagem2; the button handlers set it on the UI thread
     * and the executor reads it.
     */
    int imagem = 0;
    /**
     * It holds the row loaded by processarNotificacao; null means no row is loaded, and then
     * showing images and saving do nothing.
     */
    private Sql lido;
    // Chamadas ao servidor (e o que usa "lido") rodam fora da thread da tela, uma de cada vez
    static final ExecutorService rede = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // permitAll lifts StrictMode checks such as network access on this main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        prefs = getSharedPreferences("JCamera", MODE_PRIVATE);
        // It is cleared on every launch so a pause left set by an earlier run does not block
        // polling; the notification branch below sets it back to true.
        prefs.edit().putBoolean("pausar", false).apply();

        ifoto = findViewById(R.id.iFoto);
        banterior = findViewById(R.id.bAnterior);
        banterior.setOnClickListener(view -> {
            // A tap on the image already shown queues no new decode.
            if(imagem == 0) return;
            imagem = 0;
            rede.execute(this::exibirImagemBase64);
        });
        bproximo = findViewById(R.id.bProximo);
        bproximo.setOnClickListener(view -> {
            if(imagem == 1) return;
            imagem = 1;
            rede.execute(this::exibirImagemBase64);
        });

        bgravar = findViewById(R.id.button3);
        bgravar.setOnClickListener(view -> {
            rede.execute(this::Gravar);
        });

        eplaca = findViewById(R.id.ePlaca);
        tmsg = findViewById(R.id.tMsg);

        // Any extras select this branch; the alerts put the row's UID under "uid".
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The pause is set before the row loads, so the pollers stop alerting for this row
            // while it is open.
            prefs.edit().putBoolean("pausar", true).apply();
            String uid = getIntent().getExtras().getString("uid");
            exibirMsg(uid);
            rede.execute(() -> processarNotificacao(uid));
        } else {
            // Inicia o SERVIÇO em segundo plano
            Intent serviceIntent = new Intent(this, LeitorService.class);
            // LeitorService calls startForeground in onStartCommand, which startForegroundService
            // requires.
            startForegroundService(serviceIntent);
        }
    }

    public void exibirImagemBase64() {
        if (lido == null) return;
        try {
            String base64Image = "";
            if (imagem == 0) base64Image = lido.Texto("Imagem1");
            if (imagem == 1) base64Image = lido.Texto("Imagem2");
            // A data-URL style value keeps only the text after the comma, for example
            // "prefix,AAAA" becomes "AAAA"; a value with no comma is decoded whole.
            String imageString = base64Image.contains(",") ? base64Image.split(",")[1] : base64Image;
            // Bad Base64 throws IllegalArgumentException, caught below; an empty value decodes to
            // no bytes, decodeByteArray then returns null, and the image view is cleared.
            byte[] imageBytes = android.util.Base64.decode(imageString, android.util.Base64.DEFAULT);
            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            runOnUiThread(() -> {
                ifoto.setImageBitmap(decodedImage);
                ifoto.setScaleType(ImageView.ScaleType.CENTER);
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void exibirMsg(String msg) {
        runOnUiThread(() -> tmsg.setText(msg));
    }

    // Escapa o texto para uso entre aspas simples no comando SQL
    private static String escapar(String texto) {
        if (texto == null) return null;
        // Backslashes are doubled and single quotes doubled, so O'Neil becomes O''Neil and a\b
        // becomes a\\b; null passes through unchanged.
        return texto.replace("\\", "\\\\").replace("'", "''");
    }

    private void processarNotificacao(String uid) {
        try {
            // 1. Criar a consulta SQL
            lido = new Sql("SELECT * FROM notifications WHERE UID = '" + escapar(uid) + "';");

            // 2. Verificar se a consulta funcionou
            if (!lido.OK()) {
                // A failed query discards the row through Liberar, setting Status 9 and ending the
                // pause, instead of leaving the screen blocked.
                exibirMsg(lido.Erro());
                Liberar(uid);
                return;
            }

            // 3. Verificar se retornou algo do PHP/MySQL
            if (lido.Vazio()) {
                exibirMsg("Notificação não encontrada!");
                Liberar(uid);
                return;
            }

            // 4. Se não estiver vazio, prosseguir com os UIs
            imagem = 0;
            exibirImagemBase64();

        } catch (Exception e) {
            // After an exception lido may still point at the row, so saving stays possible.
            exibirMsg(e.getMessage());
        }
    }


    /**
     * Discards the current row: it clears lido and the views, sets the row to Status 9 and ends
     * the pause. The pause ends even when the update fails, and the row then stays at Status 0, so
     * the pollers can alert for it again.
     */
    private void Liberar(String uid) {
        try {
            lido = null;
            runOnUiThread(() -> {
                ifoto.setImageBitmap(null);
                eplaca.setText("");
            });
            // pub.merro holds the failure text left by APIExec.
            if (!pub.APIExec("UPDATE notifications SET Status = 9 WHERE UID = '" + escapar(uid) + "';")) exibirMsg(pub.merro);
            prefs.edit().putBoolean("pausar", false).apply();
        } catch (Exception e) {
            exibirMsg(e.getMessage());
        }
    }

    private void Gravar() {
        try {
            if (lido == null) return;

            String PlacaLida = eplaca.getText().toString();
            if (PlacaLida.isEmpty()) {
                // An empty plate field means the row is discarded through Liberar rather than
                // saved.
                Liberar(lido.Texto("UID"));
                return;
            } else {
                // The text is uppercased before the length check and only the length is checked,
                // so "abc1d23" is saved as "ABC1D23" and a 6- or 8-character entry is refused.
                PlacaLida = PlacaLida.toUpperCase();

                if (PlacaLida.length() != 7) {
                    exibirMsg("Placa inválida!");
                    return;
                } else {
                    // If the update fails, lido and the pause are kept so the operator can fix the
                    // plate and save again.
                    if (!pub.APIExec("UPDATE notifications SET Status = 5, Resposta = '" + escapar(PlacaLida) + "' WHERE UID = '" + escapar(lido.Texto("UID")) + "';")) {
                        exibirMsg(pub.merro);
                        return;
                    } else {
                        lido = null;
                        runOnUiThread(() -> {
                            ifoto.setImageBitmap(null);
                            eplaca.setText("");
                        });
                        prefs.edit().putBoolean("pausar", false).apply();
                    }
                }
            }

        } catch (Exception e) {
            exibirMsg(e.getMessage());
        }
    }

}
