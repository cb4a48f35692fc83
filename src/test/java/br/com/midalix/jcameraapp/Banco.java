package br.com.midalix.jcameraapp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.ImageIO;

/** The stand-in's table as the tests see it (through JDBC), and the setting that points the app at the stand-in. */
final class Banco {
    private Banco() {
    }

    /** Points pub.servidor at the stand-in (surefire's -Dservidor) and empties the table. */
    static void preparar() throws SQLException {
        // With no -Dservidor, System.getProperty returns null and the app gets no server address.
        pub.servidor = System.getProperty("servidor");
        // Every test starts from an empty table, so each sees only the rows it inserts itself.
        try (Connection c = conectar(); PreparedStatement p = c.prepareStatement("DELETE FROM notifications")) {
            p.executeUpdate();
        }
    }

    /**
     * Resposta is left unset, so ler reads a fresh row as "0 null".
     */
    static void inserir(String uid, int status, String imagem1, String imagem2) throws SQLException {
        try (Connection c = conectar(); PreparedStatement p = c.prepareStatement(
                "INSERT INTO notifications (UID, Status, Imagem1, Imagem2) VALUES (?, ?, ?, ?)")) {
            p.setString(1, uid);
            p.setInt(2, status);
            p.setString(3, imagem1);
            p.setString(4, imagem2);
            p.executeUpdate();
        }
    }

    /** "Status Resposta" of the row with that UID. */
    static String ler(String uid) throws SQLException {
        try (Connection c = conectar(); PreparedStatement p = c.prepareStatement(
                "SELECT Status, Resposta FROM notifications WHERE UID = ?")) {
            p.setString(1, uid);
            ResultSet r = p.executeQuery();
            // The row must exist: with no row, reading the columns throws SQLException.
            r.next();
            // Status 5 with Resposta ABC1D23 gives "5 ABC1D23"; a NULL Resposta reads as "null".
            return r.getInt(1) + " " + r.getString(2);
        }
    }

    /** A PNG of that size, in Base64. */
    static String png(int largura, int altura) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // The image is all black; only its size matters, because tests check the width read back
        // (png(3, 2) shows as 3).
        ImageIO.write(new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB), "png", saida);
        return Base64.getEncoder().encodeToString(saida.toByteArray());
    }

    private static Connection conectar() throws SQLException {
        Properties login = new Properties();
        login.setProperty("user", "jcamera");
        login.setProperty("password", "jcamera");
        // the driver itself, as DriverManager doesn't see it from Robolectric's class loader
        return new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://localhost:3306/jcamera", login);
    }
}
