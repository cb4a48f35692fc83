/*
 * Runs a single check as a WorkManager worker: it reads the oldest notifications row with Status 0
 * and, if there is one, posts a high-priority notification whose tap opens MainActivity with that
 * row's UID. It skips the server query while the "pausar" flag in the "JCamera" preferences is
 * true, and MainActivity sets that flag while it handles a row. doWork returns success on every
 * path, so an empty result or a failed query never asks WorkManager to retry.
 */
package br.com.midalix.jcameraapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class Leitor extends Worker {

    private static final String CANAL_ID = "canal_notificacao_mc";

    public Leitor(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // 1. Verificar se a leitura está pausada
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("JCamera", Context.MODE_PRIVATE);
        boolean pausar = prefs.getBoolean("pausar", false);

        if (pausar) {
            return Result.success();
        }

        // 2. Buscar placas pendentes na API
        Sql placasLidas = new Sql("SELECT * FROM notifications WHERE Status = 0 ORDER BY Id LIMIT 0,1;");

        // Sql reports OK with Vazio true when the server answers with no rows, and OK false on an
        // error, so a notification is posted only when a row actually came back.
        if (placasLidas.OK() && !placasLidas.Vazio()) {
            // Texto returns "" when the column is missing, so the notification can carry an empty
            // UID.
            String uid = placasLidas.Texto("UID");
            String titulo = "Notificação de Placa";
            notificar(titulo, uid);
        }

        return Result.success();
    }

    private void notificar(String titulo, String uid) {
        // getSystemService can return null, which is why both uses of the manager below are
        // guarded.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Criar o canal de notificação (necessário para Android 8.0+)
        NotificationChannel canal = new NotificationChannel(CANAL_ID, "Notificação de Placas", NotificationManager.IMPORTANCE_HIGH);
        if (notificationManager != null) {
            // The channel id is the same string LeitorService uses for its alert channel, so both
            // post to one channel, and creating it again on later runs reuses the existing
            // channel.
            notificationManager.createNotificationChannel(canal);
        }

        // Criar a intenção para abrir o app quando clicar na notificação
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("uid", uid);
        // NEW_TASK together with CLEAR_TASK replaces any running task, so MainActivity goes
        // through onCreate again and reads the uid extra there.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // With the fixed request code 0 and FLAG_UPDATE_CURRENT, a later notification reuses this
        // PendingIntent and overwrites its uid extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, flag);

        // Construir a notificação
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CANAL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(titulo)
                .setContentText(uid)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (notificationManager != null) {
            // The fixed id 1 makes each new notification replace the previous one posted with that
            // id.
            notificationManager.notify(1, builder.build());
        }
    }
}
