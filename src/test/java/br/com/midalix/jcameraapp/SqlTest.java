/*
 * Checks the Sql reader and pub's helpers against the server from -Dservidor, with the
 * notifications table emptied before each test. One test reads two inserted rows with each typed
 * getter, moving between rows with Prx, and shows that a failed conversion clears OK. Another
 * covers an empty result and server errors surfacing through Erro and pub.merro. The last feeds
 * pub.TextoData each accepted pattern and one it rejects.
 */
package br.com.midalix.jcameraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlTest {
    /**
     * Turns Date results back into text in 24-hour time so each can be compared whole.
     */
    private final SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Before
    public void preparar() throws Exception {
        Banco.preparar();
    }

    @Test
    public void readsEachTypeAcrossRows() throws Exception {
        Banco.inserir("UID-A", 0, "a", null);
        Banco.inserir("UID-B", 5, "b", null);
        // Metade is Status divided by two, so the second row's 5 reads as 2.5 through Duplo;
        // Quando is a literal string read back through DataHora.
        Sql lido = new Sql("SELECT Id, UID, Status, Status / 2 AS Metade, Imagem2, "
                + "'2026-12-12 08:30:15' AS Quando FROM notifications ORDER BY Id;");

        assertTrue(lido.OK());
        assertFalse(lido.Vazio());
        assertEquals(2, lido.Tam());
        long primeiro = lido.Longo("Id");
        assertEquals("UID-A", lido.Texto("UID"));
        // SimNao gives false for status 0 and true for status 5.
        assertFalse(lido.SimNao("Status"));
        // A null column gives null from DataHora.
        assertNull(lido.DataHora("Imagem2"));
        assertEquals("2026-12-12 08:30:15", formato.format(lido.DataHora("Quando")));

        // Prx(1) moves to the next row; the test expects that row's Id to be the first Id plus
        // one.
        lido.Prx(1);
        assertEquals(primeiro + 1, lido.Longo("Id"));
        assertEquals("UID-B", lido.Texto("UID"));
        assertEquals(5, lido.Inteiro("Status"));
        assertTrue(lido.SimNao("Status"));
        assertEquals(2.5, lido.Duplo("Metade"), 0);
        assertTrue(lido.OK());

        // Reading the text UID as an integer gives 0 and turns OK false, so OK also reflects the
        // last conversion and not only the query.
        assertEquals(0, lido.Inteiro("UID"));
        assertFalse(lido.OK());
    }

    @Test
    public void emptyResultAndServerErrors() {
        Sql vazio = new Sql("SELECT * FROM notifications WHERE UID = 'nenhum';");
        assertTrue(vazio.OK());
        assertTrue(vazio.Vazio());

        Sql errado = new Sql("SELECT * FROM nao_existe;");
        assertFalse(errado.OK());
        assertTrue(errado.Erro(), errado.Erro().contains("nao_existe"));

        // APIExec returns false on failure and leaves the server's message in pub.merro.
        assertFalse(pub.APIExec("UPDATE nao_existe SET Status = 1;"));
        assertTrue(pub.merro, pub.merro.contains("nao_existe"));
    }

    @Test
    public void textoDataReadsEachPattern() {
        // Month and day may each have one or two digits, and a time may leave out the seconds; a
        // day-first form with slashes gives null.
        assertEquals("2026-01-02 00:00:00", formato.format(pub.TextoData("2026-1-2")));
        assertEquals("2026-01-12 00:00:00", formato.format(pub.TextoData("2026-1-12")));
        assertEquals("2026-11-12 00:00:00", formato.format(pub.TextoData("2026-11-12")));
        assertEquals("2026-11-12 08:30:00", formato.format(pub.TextoData("2026-11-12 08:30")));
        assertEquals("2026-11-12 08:30:15", formato.format(pub.TextoData("2026-11-12 08:30:15")));
        assertNull(pub.TextoData("12/11/2026"));
    }
}
