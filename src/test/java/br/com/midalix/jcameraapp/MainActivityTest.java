/*
 * Drives MainActivity under Robolectric against the server named by -Dservidor, with the
 * notifications table emptied before each test. Screens are opened the way the launcher or a plate
 * alert's tap would open them. esperar then waits on MainActivity.rede and drains the main looper
 * so results reach the views. The tests cover the launch path, loading a queued plate and its two
 * photos, handling of an unknown UID, an unreachable server and a silent server, and the save
 * button's saving, refusing and releasing.
 */
package br.com.midalix.jcameraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void preparar() throws Exception {
        // Besides emptying the table, this resets pub.servidor from -Dservidor, which undoes tests
        // that point it at another address.
        Banco.preparar();
    }

    private boolean pausado() {
        return app.getSharedPreferences("JCamera", Context.MODE_PRIVATE).getBoolean("pausar", false);
    }

    /** MainActivity as the plate alert's tap opens it, once its server call is done. */
    private MainActivity abrir(String uid) throws Exception {
        Intent toque = new Intent(app, MainActivity.class).putExtra("uid", uid);
        MainActivity tela = Robolectric.buildActivity(MainActivity.class, toque).setup().get();
        esperar();
        return tela;
    }

    /** Waits for the screen's server calls, then runs what they hand back to the screen. */
    static void esperar() throws Exception {
        // Blocks until an empty task submitted to MainActivity.rede has run, then idles the main
        // looper so results those calls posted to the main thread are applied before the caller
        // reads the views.
        MainActivity.rede.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clicar(MainActivity tela, int id) throws Exception {
        tela.findViewById(id).performClick();
        esperar();
    }

    private static String mensagem(MainActivity tela) {
        return ((TextView) tela.findViewById(R.id.tMsg)).getText().toString();
    }

    private static int larguraDaFoto(MainActivity tela) {
        // The pixel width tells the photos apart: the first stored image is 3 wide and the second
        // is 5 wide.
        return ((BitmapDrawable) ((ImageView) tela.findViewById(R.id.iFoto)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void launcherOpensTheScreenAndStartsTheService() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity tela = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        for (int id : new int[] {R.id.iFoto, R.id.bAnterior, R.id.bProximo, R.id.ePlaca, R.id.button3, R.id.tMsg}) {
            assertNotNull(tela.findViewById(id));
        }
        // The default here is true, so the assertion proves the launch stored "pausar" as false
        // rather than leaving it unset.
        assertFalse(app.getSharedPreferences("JCamera", Context.MODE_PRIVATE).getBoolean("pausar", true));
        // Robolectric records started services instead of running them; the launch must have asked
        // for LeitorService.
        assertEquals(LeitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alertOpensTheQueuedPlate() throws Exception {
        Banco.inserir("UID-3", 0, Banco.png(3, 2), Banco.png(5, 4));
        MainActivity tela = abrir("UID-3");

        // Opening a queued plate sets "pausar", shows the UID and the first photo, and requests no
        // service start.
        assertTrue(pausado());
        assertEquals("UID-3", mensagem(tela));
        assertEquals(3, larguraDaFoto(tela));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unknownUidOrUnreachableServerReleasesTheScreen() throws Exception {
        MainActivity tela = abrir("UID-NENHUM");
        assertEquals("Notificação não encontrada!", mensagem(tela));
        assertFalse(pausado());

        // From here on the server address cannot be reached, so the screen must show the non-empty
        // pub.merro and leave "pausar" false.
        pub.servidor = "http://localhost:1";
        tela = abrir("UID-3");
        assertFalse(mensagem(tela).isEmpty());
        assertEquals(pub.merro, mensagem(tela));
        assertFalse(pausado());
    }

    @Test
    public void aSlowServerDoesNotHoldTheScreen() throws Exception {
        // Port 0 picks a free port; the socket accepts connections, but nothing ever reads or
        // answers them.
        ServerSocket lento = new ServerSocket(0); // takes the request and never answers
        pub.servidor = "http://127.0.0.1:" + lento.getLocalPort();
        // Closes the socket after 20 seconds, so a screen that blocked on the call would
        // eventually get free instead of hanging the test.
        Thread fechar = new Thread(() -> {
            try {
                Thread.sleep(20000);
                lento.close();
            } catch (Exception e) {
            }
        });
        fechar.start();

        Intent toque = new Intent(app, MainActivity.class).putExtra("uid", "UID-1");
        MainActivity tela = Robolectric.buildActivity(MainActivity.class, toque).setup().get();
        // setup() returned while the socket was still open, so the screen did not wait for the
        // answer; the UID is already shown.
        assertFalse("the screen waited for the server", lento.isClosed());
        assertEquals("UID-1", mensagem(tela));
        // Closing the socket ends the pending call, which lets esperar return.
        lento.close();
        esperar();
    }

    @Test
    public void buttonsSwitchBetweenThePhotos() throws Exception {
        // The second image carries a data-URI prefix, and the test still expects it to display at
        // width 5.
        Banco.inserir("UID-4", 0, Banco.png(3, 2), "data:image/png;base64," + Banco.png(5, 4));
        MainActivity tela = abrir("UID-4");

        clicar(tela, R.id.bProximo);
        assertEquals(5, larguraDaFoto(tela));
        clicar(tela, R.id.bAnterior);
        assertEquals(3, larguraDaFoto(tela));
    }

    @Test
    public void gravarSavesThePlateUpperCased() throws Exception {
        Banco.inserir("UID-5", 0, Banco.png(3, 2), Banco.png(5, 4));
        MainActivity tela = abrir("UID-5");
        EditText placa = tela.findViewById(R.id.ePlaca);

        // Seven lower-case characters: the row must get status 5 and the plate in upper case, the
        // field is cleared, the photo's bitmap becomes null, and "pausar" is released.
        placa.setText("abc1d23");
        clicar(tela, R.id.button3);

        assertEquals("5 ABC1D23", Banco.ler("UID-5"));
        assertEquals("", placa.getText().toString());
        assertNull(((BitmapDrawable) ((ImageView) tela.findViewById(R.id.iFoto)).getDrawable()).getBitmap());
        assertFalse(pausado());
    }

    @Test
    public void gravarRefusesOtherLengthsReportsFailuresAndReleasesWhenEmpty() throws Exception {
        Banco.inserir("UID-6", 0, Banco.png(3, 2), Banco.png(5, 4));
        MainActivity tela = abrir("UID-6");
        EditText placa = tela.findViewById(R.id.ePlaca);

        // Six characters are refused on screen and nothing is written: status stays 0 and Resposta
        // stays null.
        placa.setText("ABC123");
        clicar(tela, R.id.button3);
        assertEquals("Placa inválida!", mensagem(tela));
        assertEquals("0 null", Banco.ler("UID-6"));

        // A valid seven-character plate with the server unreachable: the error text is shown and
        // the row is left unchanged.
        pub.servidor = "http://localhost:1";
        placa.setText("ABC1234");
        clicar(tela, R.id.button3);
        assertFalse(pub.merro.isEmpty());
        assertEquals(pub.merro, mensagem(tela));
        assertEquals("0 null", Banco.ler("UID-6"));

        pub.servidor = System.getProperty("servidor");
        // With the server restored, an empty plate writes status 9 with no plate and releases
        // "pausar".
        placa.setText("");
        clicar(tela, R.id.button3);
        assertEquals("9 null", Banco.ler("UID-6"));
        assertFalse(pausado());
    }
}
