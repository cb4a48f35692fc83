/*
 * Keeps a foreground service polling the server on its own thread for the oldest notifications row
 * with Status 0, and posts a high-priority alert whose tap opens MainActivity with that row's UID.
 * onCreate registers both channels before onStartCommand posts the silent persistent notification
 * that startForeground needs. onStartCommand starts the loop only once, guarded by the volatile
 * rodando flag, and onDestroy clears that flag to end the loop. Each pass rereads the shared
 * "pausar" preference that MainActivity sets while it shows a row, so no alert fires until that
 * row is saved or released.
 */
package br.com.midalix.jcameraapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class LeitorService extends Service {

    private static final String CANAL_FIXO_ID = "canal_servico_ativo"; // Serviço ativo (sem som)
    private static final String CANAL_ALERTA_ID = "canal_notificacao_mc"; // Alerta de placa
    /**
     * It is volatile so the polling thread sees the false written by onDestroy on the main thread.
     */
    private volatile boolean rodando = false;

    @Override
    public void onCreate() {
        super.onCreate();
        criarCanaisDeNotificacao();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, CANAL_FIXO_ID)
                .setContentTitle("Leitor de Câmera Ativo")
                .setContentText("Buscando dados no servidor a cada 10s...")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .build();

        // A service started through startForegroundService, as MainActivity does, must call
        // startForeground soon after starting, so it runs on every start command; repeat calls
        // only update notification 1.
        startForeground(1, notification);

        // Later start commands reach this point too, and the flag stops them from starting a
        // second polling thread.
        if (!rodando) {
            rodando = true;
            iniciarLoopDeChecagem();
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // is never read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    private void iniciarLoopDeChecagem() {
        new Thread(() -> {
            while (rodando) {
                try {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("JCamera", Context.MODE_PRIVATE);
                    // The preference is read again on every pass, so a pause set by MainActivity
                    // takes effect within one cycle.
                    if (!prefs.getBoolean("pausar", false)) {

                        Sql lido = new Sql("SELECT * FROM notifications WHERE Status = 0 ORDER BY Id LIMIT 0,1;");

                        // The row stays at Status 0 until MainActivity updates it, so while
                        // polling is not paused the same alert is posted again every cycle and
                        // replaces the one before it.
                        if (lido.OK() && !lido.Vazio()) {
                            String uid = lido.Texto("UID");
                            dispararNotificacaoDePlaca("Notificação de Placa", uid);
                        }
                        lido.Dispose();
                    }

                    // The thread sleeps 5000 ms on every pass, paused or not, so a stopped service
                    // leaves the loop within about one sleep.
                    Thread.sleep(5000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void dispararNotificacaoDePlaca(String titulo, String uid) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("uid", uid);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // The request code comes from the current time in milliseconds cut to int, so each alert
        // gets its own PendingIntent instead of overwriting the uid extra of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, flags);

        // Constrói a notificação de ALERTA
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CANAL_ALERTA_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(titulo)
                .setContentText(uid)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (nm != null) {
            // The id 2 keeps the alert apart from the persistent service notification, which uses
            // id 1.
            nm.notify(2, notification.build());
        }
    }

    private void criarCanaisDeNotificacao() {
        // The channels must exist before the first startForeground or notify call, which is why
        // this runs from onCreate.
        NotificationManager nm = getSystemService(NotificationManager.class);

        // Canal de fundo (Silencioso)
        NotificationChannel canalFixo = new NotificationChannel(CANAL_FIXO_ID, "Serviço em Segundo Plano", NotificationManager.IMPORTANCE_LOW);

        // Canal de alerta (Alta relevância para sair na frente da tela)
        NotificationChannel canalAlerta = new NotificationChannel(CANAL_ALERTA_ID, "Notificação de Placas", NotificationManager.IMPORTANCE_HIGH);

        if (nm != null) {
            nm.createNotificationChannel(canalFixo);
            nm.createNotificationChannel(canalAlerta);
        }
    }

    @Override
    public void onDestroy() {
        // The thread may finish its current query and sleep before it sees this flag.
        rodando = false;
        super.onDestroy();
    }

    /**
     * Returning null makes this a started-only service that clients cannot bind to.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
