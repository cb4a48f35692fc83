/*
 * Runs the Leitor worker through WorkManager under Robolectric twice, once with the "pausar"
 * preference set and once with it cleared, against a notifications table holding one queued row,
 * UID-6. rodar enqueues a one-time request and polls its WorkInfo until the work reaches a
 * finished state. The test expects SUCCEEDED both times, no notification at all while paused, and
 * then a plate alert with id 1 whose tap intent carries the UID.
 */
package br.com.midalix.jcameraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Leitor as WorkManager runs it; its final state. */
    private WorkInfo.State rodar() throws Exception {
        OneTimeWorkRequest pedido = OneTimeWorkRequest.from(Leitor.class);
        WorkManager.getInstance(app).enqueue(pedido);
        // Up to 100 rounds of about 100 ms each, so roughly ten seconds; if the work never
        // finishes, null comes back and the SUCCEEDED assertion fails.
        for (int i = 0; i < 100; i++) {
            // Idling the main looper runs whatever was posted to the main thread before the state
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(pedido.getId()).get();
            if (info != null && info.getState().isFinished()) return info.getState();
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void workManagerRunsLeitorAndItAlertsUnlessPaused() throws Exception {
        // WorkManager is initialized by hand with single-thread executors so the worker runs on
        // its own thread while this thread polls; this has to happen before rodar calls
        // getInstance.
        WorkManager.initialize(app, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor())
                .build());
        Banco.preparar();
        Banco.inserir("UID-6", 0, Banco.png(3, 2), Banco.png(5, 4));
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        app.getSharedPreferences("JCamera", Context.MODE_PRIVATE).edit().putBoolean("pausar", true).commit();
        assertEquals(WorkInfo.State.SUCCEEDED, rodar());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        app.getSharedPreferences("JCamera", Context.MODE_PRIVATE).edit().putBoolean("pausar", false).commit();
        assertEquals(WorkInfo.State.SUCCEEDED, rodar());
        // Leitor posts its alert under id 1, unlike LeitorService, which uses id 2.
        Notification alerta = shadowOf(nm).getNotification(1);
        assertEquals("Notificação de Placa", String.valueOf(alerta.extras.get(Notification.EXTRA_TITLE)));
        assertEquals("UID-6", String.valueOf(alerta.extras.get(Notification.EXTRA_TEXT)));
        assertEquals("UID-6", shadowOf(alerta.contentIntent).getSavedIntent().getStringExtra("uid"));
    }
}
