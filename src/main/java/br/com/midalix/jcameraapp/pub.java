/*
 * Talks to the server's /api/mysql.php endpoint through static methods. APILer and APIExec each
 * POST a JSON body naming a function ("ler" or "executar") with the SQL text Base64-encoded, then
 * read a JSON reply in which a "status" of 0 means success. APILer also returns the Base64-decoded
 * "dados" text, which Sql parses as a JSON array. Neither method throws: a failure returns "" or
 * false and leaves a message in the shared static merro. Callers read that message right after the
 * failing call, because the next call can overwrite it. TextoData parses date text using a pattern
 * chosen by its length.
 */
package br.com.midalix.jcameraapp;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class pub {
    public static String servidor = "https://servidor.example";
    public static String merro = "";
    public static Sql lido;

    public static String APILer(String comando) {
        HttpURLConnection urlConnection = null;
        try {
            URL url;

            // Base64.DEFAULT breaks lines every 76 characters, and removing them lets the value
            // sit in one JSON string. Base64 characters need no JSON escaping.
            String json = "{ \"funcao\" : \"ler\",  \"comando\" : \"" + Base64.encodeToString(comando.getBytes(), Base64.DEFAULT).replaceAll("\n", "") + "\" }";
            url = new URL(servidor + "/api/mysql.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json"); // here you are setting the `Content-Type` for the data you are sending which is `application/json`
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // A chunk length of 0 streams the body with the default chunk size and no
            // Content-Length header.
            urlConnection.setChunkedStreamingMode(0);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(json);
            // The flush sends the buffered body before getResponseCode finishes the request.
            writer.flush();

            int statusCode = urlConnection.getResponseCode();
            // Only codes up to 250 go on: 200 passes, while 301, 404 or 500 give "" with a message
            // such as "Servidor retornou 500...".
            if(statusCode > 250) {
                merro = "Servidor retornou " + statusCode + "...";
                return "";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line, retorno = "";
            while ((line = reader.readLine()) != null) {
                // readLine drops the line breaks, so the JSON is rebuilt as one line.
                retorno += line;
            }

            JSONObject myObject = new JSONObject(retorno);

            if (myObject.getInt("status") != 0) {
                merro = myObject.getString("erro");
                return "";
            } else {
                // The "VAZIO!!" text is the exact value Sql checks to treat an empty result as
                // success rather than an error.
                if (myObject.getInt("linhas") < 1) {
                    merro = "VAZIO!!";
                    return "";
                }
            }

            byte[] data = Base64.decode(myObject.getString("dados"), Base64.DEFAULT);
            return new String(data);
        } catch (Exception e) {
            // getMessage can be null, so merro can end up null on this path.
            merro = e.getMessage();
            return "";
        } finally {
            // The connection is closed on every path, including early returns.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Uses the same request and reply format as APILer, but only "status" is checked, so it
     * returns true or false and no rows.
     */
    public static boolean APIExec(String comando) {
        String retorno = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url;

            String json = "{ \"funcao\" : \"executar\",  \"comando\" : \"" + Base64.encodeToString(comando.getBytes(), Base64.DEFAULT).replaceAll("\n", "") + "\" }";
            url = new URL(servidor + "/api/mysql.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json"); // here you are setting the `Content-Type` for the data you are sending which is `application/json`
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setChunkedStreamingMode(0);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(json);
            writer.flush();

            int statusCode = urlConnection.getResponseCode();
            if(statusCode > 250) {
                merro = "Servidor retornou " + statusCode + "...";
                return false;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                retorno += line;
            }

            JSONObject myObject = new JSONObject(retorno);

            if (myObject.getInt("status") != 0) {
                merro = myObject.getString("erro");
                return false;
            }

            return true;

        } catch (Exception e) {
            merro = e.getMessage();
            return false;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Trimmed lengths 8, 9, 10, 16 and 19 pick the patterns below, for example 16 characters
     * selects "yyyy-MM-dd HH:mm"; any other length leaves the pattern empty. Parsing uses the
     * default locale and time zone.
     */
    public static Date TextoData(String data) {
        try {
            String pattern = "";
            if(data.trim().length() == 8) pattern = "yyyy-M-d";
            if(data.trim().length() == 9) pattern = "yyyy-M-dd";
            if(data.trim().length() == 10) pattern = "yyyy-MM-dd";
            if(data.trim().length() == 16) pattern = "yyyy-MM-dd HH:mm";
            if(data.trim().length() == 19) pattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            return format.parse(data);
        }
        catch(ParseException ex) {
            return null;
        }
    }
}
