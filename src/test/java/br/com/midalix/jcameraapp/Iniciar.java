package br.com.midalix.jcameraapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start here: Robolectric plays Android's part. It launches MainActivity as the launcher
 * does, starts the service it asks for, prints each notification the app posts, opens each plate
 * alert as a tap would and prints the screen, then stops the service after -Dsegundos (15).
 * Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test
    public void iniciar() throws Exception {
        pub.servidor = System.getProperty("servidor");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // getNextStartedService takes the intent MainActivity started, so the service runs from
        // that same intent.
        ServiceController<LeitorService> servico = Robolectric.buildService(LeitorService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // getAllNotifications returns every posted notification on each pass, so this set keeps
        // each one printed and opened only once.
        Set<Notification> vistas = new HashSet<>();
        // Defaults to 15 s, that is 15000 ms from now.
        long fim = System.currentTimeMillis() + 1000L * Integer.getInteger("segundos", 15);
        while (System.currentTimeMillis() < fim) {
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (!vistas.add(n)) continue;
                System.out.println("Notificação: " + n.extras.get(Notification.EXTRA_TITLE)
                        + " | " + n.extras.get(Notification.EXTRA_TEXT));
                // Only notifications that carry a tap intent are opened; the others are just
                // printed.
                if (n.contentIntent == null) continue;
                MainActivity tela = Robolectric.buildActivity(MainActivity.class,
                        shadowOf(n.contentIntent).getSavedIntent()).setup().get();
                // The screen is printed only after its server call has finished.
                MainActivityTest.esperar();
                Drawable foto = ((ImageView) tela.findViewById(R.id.iFoto)).getDrawable();
                System.out.println("Tela: tMsg = " + ((TextView) tela.findViewById(R.id.tMsg)).getText()
                        + " | iFoto = " + (foto == null ? "vazio" : foto.getIntrinsicWidth() + "x" + foto.getIntrinsicHeight()));
            }
            // Runs what the service and the screens posted to the main thread, then waits 500 ms
            // before polling again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(500);
        }
        servico.destroy();
    }
}
