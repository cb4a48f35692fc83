/*
 * Wraps one read query: the constructor sends it through pub.APILer and parses the reply text as a
 * JSON array of row objects. The getters read a column from the row at index as a string, then
 * convert it. The constructor never throws, so callers check OK(), then Vazio(), and only then
 * read values. OK() is true both for returned rows and for the server's no-rows answer, which also
 * sets Vazio(). Every getter rewrites the ok flag, so OK() after a read tells whether that read
 * worked.
 */
package br.com.midalix.jcameraapp;

import java.util.Date;

import org.json.JSONArray;

public class Sql {
    private JSONArray jarray;
    private String erro;
    private Boolean vazio;
    private Boolean ok;
    /**
     * It is the row cursor and starts at the first row; Prx sets it without a bounds check, and a
     * read out of range is caught and returns the default.
     */
    private int index = 0;

    public Sql(String sql) {
        this.erro = "";
        this.vazio = false;
        this.ok = false;
        try {
            String resposta = pub.APILer(sql);

            // APILer returns "" both on error and when there are no rows, so the text it left in
            // pub.merro tells the two apart.
            if (resposta.isEmpty()) {
                if(pub.merro.equals("VAZIO!!")) {
                    this.vazio = true;
                    this.ok = true;
                }
                else {
                    this.erro = pub.merro;
                    this.ok = false;
                }
            }
            else {
                this.jarray = new JSONArray(resposta);
                this.ok = true;
                this.vazio = false;
                // A parsed but empty array also counts as an empty result.
                if(this.jarray.length() < 1) {
                    this.vazio = true;
                }
            }
        }
        catch(Exception ex) {
            // A parse failure or any other exception leaves ok false and vazio false, with the
            // message as the error.
            this.erro = ex.getMessage();
        }
    }

    /**
     * Once jarray is null, here or after a failed query, the getters return their defaults with ok
     * false and Tam throws NullPointerException.
     */
    public void Dispose() {
        this.jarray = null;
    }

    public void Prx(int index) {
        this.index = index;
    }

    public int Tam() {
        return this.jarray.length();
    }

    public Boolean Vazio() {
        return this.vazio;
    }

    public Boolean OK() {
        return this.ok;
    }

    public String Erro() {
        return this.erro;
    }

    public String Texto(String chave) {
        try {
            this.ok = true;
            return this.jarray.getJSONObject(index).getString(chave);
        }
        catch(Exception ex) {
            this.ok = false;
            return "";
        }
    }

    public int Inteiro(String chave) {
        try {
            this.ok = true;
            // getString turns a numeric JSON value into text, so 42 or "42" gives 42, while "4.2"
            // fails to parse and gives 0 with ok false.
            return Integer.parseInt(this.jarray.getJSONObject(index).getString(chave));
        }
        catch (Exception ex) {
            this.ok = false;
            return 0;
        }
    }

    public long Longo(String chave) {
        try {
            this.ok = true;
            return Long.parseLong(this.jarray.getJSONObject(index).getString(chave));
        }
        catch (Exception ex) {
            this.ok = false;
            return 0;
        }
    }

    public double Duplo(String chave) {
        try {
            this.ok = true;
            return Double.parseDouble(this.jarray.getJSONObject(index).getString(chave));
        }
        catch (Exception ex) {
            this.ok = false;
            return 0.0;
        }
    }

    public Date DataHora(String chave) {
        try {
            this.ok = true;
            String texto = this.jarray.getJSONObject(index).getString(chave);
            // An empty value or "nulo" in any case returns null while ok stays true, so null alone
            // does not mean the read failed.
            if(texto.isEmpty() || texto.toLowerCase().equals("nulo")) {
                return null;
            }
            else {
                return pub.TextoData(texto);
            }
        }
        catch (Exception ex) {
            this.ok = false;
            return null;
        }
    }

    public Boolean SimNao(String chave) {
        try {
            this.ok = true;
            // "0" gives false and any other integer gives true; text that is not a number gives
            // false with ok false.
            return Integer.parseInt(this.jarray.getJSONObject(index).getString(chave)) != 0;
        }
        catch (Exception ex) {
            this.ok = false;
            return false;
        }
    }
}
