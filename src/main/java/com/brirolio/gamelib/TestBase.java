/*
 * Holds one editor condition that compares a game variable against either a literal or a second
 * variable, and evaluates it against a Game. The four fields come from defaults, from constructor
 * arguments or from a JSON object. createjson writes them back under the same keys, so a round
 * trip keeps them. eval reads current values through the Game, and var_rename keeps the stored
 * names in step when a variable is renamed.
 */
package com.brirolio.gamelib;

import org.json.JSONException;
import org.json.JSONObject;

// test de base : 1 test simple pour l'editeur
public class TestBase
{
    /**
     * Name of the left-hand variable; when it is empty, eval returns true.
     */
    private String varname;
    /**
     * One of the OPE_ constants; any other value makes eval return false.
     */
    private int ope;
    /**
     * True when valuestr is a literal, false when valuestr names a variable whose current value is
     * the right operand.
     */
    private boolean opevalue;
    private String valuestr;

    static final int OPE_EQUAL = 0;
    static final int OPE_NOTEQUAL = 1;
    static final int OPE_INFEQUAL = 2;
    static final int OPE_SUPEQUAL = 3;
    static final int OPE_INF = 4;
    static final int OPE_SUP = 5;

    private void init()
    {
        varname = ""; ope = OPE_EQUAL; opevalue = true; valuestr = "";
    }

    public TestBase()
    {
        init();
    }

    public TestBase(String var, int _ope, String value, boolean _opevalue)
    {
        init();
        varname = var; ope = _ope; valuestr = value; opevalue = _opevalue;
    }

    public String getvarname()
    {
        return varname;
    }
    public int getope()
    {
        return ope;
    }
    public boolean getopevalue()
    {
        return opevalue;
    }
    public String getvaluestr()
    {
        return valuestr;
    }

    /**
     * Keys are read in order and a JSONException stops reading, so fields read before a missing or
     * mistyped key keep their JSON values and the rest keep the init defaults; a null json leaves
     * all defaults.
     */
    public TestBase(JSONObject json)
    {
        init();
        if (json == null) return;
        try
        {
            varname = json.getString("Varname");
            ope = json.getInt("Ope");
            opevalue = json.getBoolean("Opevalue");
            valuestr = json.getString("Valuestr");
        }
        catch (JSONException e)
        {
        }
    }

    public JSONObject createjson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("Varname", varname);
            json.put("Ope", ope);
            json.put("Opevalue", opevalue);
            json.put("Valuestr", valuestr);
        }
        catch (JSONException e)
        {
        }
        return json;
    }

    /**
     * valuestr is renamed only when it names a variable, so a literal equal to the old name is
     * left as is.
     */
    public void var_rename(String before, String after)
    {
        if (varname.equals(before)) varname = after;
        if (!opevalue && valuestr.equals(before)) valuestr = after;
    }

    public boolean eval(Game game)
    {
        if (varname.isEmpty()) return true;
        // A paused timer variable makes the condition false whatever the operator.
        if (game.isvartimerpaused(varname)) return false;
        String left = game.givevarvalue(varname);
        String right;
        if (opevalue)
            right = valuestr;
        else
            right = game.givevarvalue(valuestr);
        // Numbers are compared only when both sides are non-empty runs of digits, using BigInteger
        // so any length fits; otherwise String.compareTo compares lexicographically. Example: "10"
        // against "9" gives 10 > 9, but "-10" against "9" uses string order, where '-' sorts
        // before '9'.
        boolean res = false;
        // compare number and/or string
        if (left.matches("[0-9]+") && left.length() > 0 && right.matches("[0-9]+") && right.length() > 0)
        {
            // compare number, of any length: l is the sign of left minus right, r is 0
            int l = new java.math.BigInteger(left).compareTo(new java.math.BigInteger(right)), r = 0;
            // l is the sign returned by compareTo and r is 0, so each case tests that sign just as
            // the string branch tests its compareTo result.
            switch (ope)
            {
            case OPE_EQUAL:
                if (l == r)
                    res = true;
                break;
            case OPE_NOTEQUAL:
                if (l != r)
                    res = true;
                break;
            case OPE_INFEQUAL:
                if (l <= r)
                    res = true;
                break;
            case OPE_SUPEQUAL:
                if (l >= r)
                    res = true;
                break;
            case OPE_INF:
                if (l < r)
                    res = true;
                break;
            case OPE_SUP:
                if (l > r)
                    res = true;
                break;
            }
        }
        else
        {
            // compare string
            switch (ope)
            {
            case OPE_EQUAL:
                if (left.compareTo(right) == 0)
                    res = true;
                break;
            case OPE_NOTEQUAL:
                if (left.compareTo(right) != 0)
                    res = true;
                break;
            case OPE_INFEQUAL:
                if (left.compareTo(right) <= 0)
                    res = true;
                break;
            case OPE_SUPEQUAL:
                if (left.compareTo(right) >= 0)
                    res = true;
                break;
            case OPE_INF:
                if (left.compareTo(right) < 0)
                    res = true;
                break;
            case OPE_SUP:
                if (left.compareTo(right) > 0)
                    res = true;
                break;
            }
        }
        // Stays false for an ope outside 0..5.
        return res;
    }

}
