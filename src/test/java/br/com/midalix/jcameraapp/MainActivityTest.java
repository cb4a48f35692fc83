package br.com.midalix.jcameraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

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
        Banco.preparar();
    }

    @Test
    public void launcherOpensTheScreenAndStartsTheService() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity tela = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        for (int id : new int[] {R.id.iFoto, R.id.bAnterior, R.id.bProximo, R.id.ePlaca, R.id.button3, R.id.tMsg}) {
            assertNotNull(tela.findViewById(id));
        }
        assertFalse(app.getSharedPreferences("JCamera", Context.MODE_PRIVATE).getBoolean("pausar", true));
        assertEquals(LeitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
