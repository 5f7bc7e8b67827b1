/*
 * One variable assignment in a singly linked chain: run applies it through game.affectvar, then
 * runs next, and the last update calls game.goon(null). type packs two fields. Its low four bits
 * say whether valuestr is a literal (VAR_VALUE) or a variable name (VAR_VAR), and bits 4 to 11
 * carry the operator flag. JSON nests the chain recursively under Next.
 */
package com.brirolio.gamelib;

import com.brirolio.misclib.Misc;

import org.json.JSONException;
import org.json.JSONObject;

// object update : mise a jour de variable, chainee par next
public class Update
{
    private String name;
    private int type;
    private String valuestr;
    private Update next;

    static final int VAR_VALUE = 1;
    static final int VAR_VAR = 2;
    /**
     * Operator flags sit above the low four bits; 0 in those bits means plain assignment. Example:
     * VAR_VAR | VAR_ADD = 18 means "+= the value of the variable named by valuestr".
     */
    static final int VAR_ADD = 16;
    static final int VAR_SUB = 32;
    static final int VAR_MUL = 64;
    static final int VAR_DIV = 128;
    static final int VAR_MOD = 256;

    private void init()
    {
        name = "";
        type = VAR_VALUE;
        valuestr = "";
        next = null;
    }

    public Update()
    {
        init();
    }

    public Update(JSONObject json)
    {
        init();
        if (json == null) return;
        try
        {
            type = json.getInt("Type");
            name = json.getString("Name");
            valuestr = json.getString("Value");
            // Next is read recursively, so a chain of any length is rebuilt; a JSONException
            // inside a nested update is caught by that update's own constructor.
            if (json.has("Next")) next = new Update(json.getJSONObject("Next"));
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
            json.put("Name", name);
            json.put("Type", type);
            json.put("Value", valuestr);
            if (next != null) json.put("Next", next.createjson());
        }
        catch (JSONException e)
        {
        }
        return json;
    }

    @Override
    public String toString()
    {
        // Example: name x, type 17 (VAR_VALUE | VAR_ADD) and value 3 give x,"+=3".
        return getname() + ",\"" + getope() + getvalue() + "\"";
    }

    public String hasthumb()
    {
        // Only a literal that does not start with # is looked up as an image in
        // Game.gpx.pref.filesdir; the literal is returned when Misc.existimage finds it.
        if ((type & 0x0F) == VAR_VALUE && !valuestr.startsWith("#"))
        {
            if (Misc.existimage(valuestr, Game.gpx.pref.filesdir) != null)
                return valuestr;
        }
        return null;
    }

    public String getope()
    {
        // A type with no operator bit, or with several operator bits set, falls through to "=".
        if ((type & 0x0FF0) == VAR_ADD) return "+=";
        if ((type & 0x0FF0) == VAR_SUB) return "-=";
        if ((type & 0x0FF0) == VAR_MUL) return "*=";
        if ((type & 0x0FF0) == VAR_DIV) return "/=";
        if ((type & 0x0FF0) == VAR_MOD) return "%=";
        return "=";
    }

    public String getname()
    {
        return name;
    }

    public void setname(String value)
    {
        name = value;
    }

    public String getvalue()
    {
        return valuestr;
    }

    public void setvalue(String value)
    {
        valuestr = value;
    }

    public boolean isvalue()
    {
        if ((type & 0x0F) == VAR_VALUE) return true;
        return false;
    }

    public void settype(int value)
    {
        type = value;
    }

    public int gettype()
    {
        return type;
    }

    /**
     * Only the operator bits (type & 0x0FF0) go to affectvar; for VAR_VAR the variable named by
     * valuestr is read when run is called, not when the chain is built.
     */
    public void run(Game game)
    {
        // value
        if ((type & 0x0F) == VAR_VALUE)
            game.affectvar(name, type & 0x0FF0, valuestr);
        else
            game.affectvar(name, type & 0x0FF0, game.givevarvalue(valuestr));
        // The chained updates follow; the last one continues the game flow.
        if (next != null) next.run(game);
        else game.goon(null);
    }

    public void var_rename(String before, String after)
    {
        if (name.equals(before)) name = after;
        if (!isvalue() && valuestr.equals(before)) valuestr = after;
        // Renaming walks the whole chain.
        if (next != null) next.var_rename(before, after);
    }

}
