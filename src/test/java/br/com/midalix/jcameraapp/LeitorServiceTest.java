/*
 * Runs LeitorService under Robolectric against the server named by -Dservidor, after resetting the
 * notifications table before each test to hold one queued row: UID-2, status 0, with two small
 * PNGs. One test starts the service, reads its foreground notification and then waits for the
 * plate alert with id 2, whose tap intent must open MainActivity for that UID. The other test sets
 * the "pausar" preference first and checks that no alert appears.
 */
package br.com.midalix.jcameraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LeitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void preparar() throws Exception {
        Banco.preparar();
        Banco.inserir("UID-2", 0, Banco.png(3, 2), Banco.png(5, 4));
    }

    @Test
    public void postsTheAlertOfTheQueuedPlate() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1; the finally block destroys the
        // service so its background work does not outlive the test.
        ServiceController<LeitorService> servico = Robolectric.buildService(LeitorService.class).create().startCommand(0, 1);
        try {
            Notification ativo = shadowOf(servico.get()).getLastForegroundNotification();
            assertEquals("Leitor de Câmera Ativo", String.valueOf(ativo.extras.get(Notification.EXTRA_TITLE)));
            // The channel is looked up by the foreground notification's own channel id and must
            // have low importance.
            assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(ativo.getChannelId()).getImportance());

            Notification alerta = null;
            // Polls up to 50 times, 100 ms apart, so the alert has about five seconds to appear.
            for (int i = 0; i < 50 && alerta == null; i++) {
                Thread.sleep(100);
                alerta = shadowOf(nm).getNotification(2);
            }
            assertEquals("Notificação de Placa", String.valueOf(alerta.extras.get(Notification.EXTRA_TITLE)));
            assertEquals("UID-2", String.valueOf(alerta.extras.get(Notification.EXTRA_TEXT)));
            // The saved intent is what a tap would deliver: it must target MainActivity and carry
            // the UID as the "uid" extra.
            Intent toque = shadowOf(alerta.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
            assertEquals("UID-2", toque.getStringExtra("uid"));
        } finally {
            servico.destroy();
        }
    }

    @Test
    public void postsNothingWhilePaused() throws Exception {
        // commit() writes synchronously, so the flag is stored before the service is created.
        app.getSharedPreferences("JCamera", Context.MODE_PRIVATE).edit().putBoolean("pausar", true).commit();
        ServiceController<LeitorService> servico = Robolectric.buildService(LeitorService.class).create().startCommand(0, 1);
        // The service runs for 1.5 seconds and is destroyed before the check for id 2.
        Thread.sleep(1500);
        servico.destroy();
        assertNull(shadowOf(nm).getNotification(2));
    }
}
