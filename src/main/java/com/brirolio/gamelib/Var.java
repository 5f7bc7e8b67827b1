/*
 * Holds one game variable: a string value, or a Timer when its type is VAR_TIMER. It provides
 * update operators, access to single characters by index, save and display formats, and an editing
 * popup. The Timer exists only after initrun, so on a timer variable initrun must come before
 * getvalue, setvalue, getsavevalue, setsavevalue, getdisplayvalue or istimerpaused. JSON keeps
 * only the name, type and string value; timer state goes through getsavevalue and setsavevalue.
 */
package com.brirolio.gamelib;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;

import org.json.JSONException;
import org.json.JSONObject;

// objet var
public class Var
{
    static final int VAR_STRING = 1;
    static final int VAR_NUMBER = 2;
    static final int VAR_TIMER = 3;

    private String name;
    private String valuestr;
    private int type;
    /**
     * null until initrun creates it for a timer variable.
     */
    private Timer timer;
    private Popup popup;

    private void init()
    {
        name = ""; type = VAR_STRING; valuestr = ""; timer = null;
    }

    public Var()
    {
        init();
    }

    public Var(JSONObject json)
    {
        init();
        // A JSONException keeps the fields read before it; the timer is not created here.
        if (json == null) return;
        try
        {
            type = json.getInt("Type");
            name = json.getString("Name");
            valuestr = json.getString("Value");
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
        }
        catch (JSONException e)
        {
        }
        return json;
    }

    public static String givevarname(String basename)
    {
        // recuperer le nom de la var sans indice
        if (basename.indexOf("[") < 0) return basename;
        // Example: "tab[3]" gives "tab"; a name without [ comes back unchanged.
        return basename.substring(0, basename.indexOf("["));
    }

    public static String givevarindice(String basename)
    {
        // recuperer l'indice de la var si existant
        if (basename.indexOf("[") < 0) return "";
        // Takes the text between the first [ and the last character, which assumes the name ends
        // with ]: "tab[3]" gives "3".
        return basename.substring(basename.indexOf("[") + 1, basename.length() - 1);
    }

    @Override
    public String toString()
    {
        return getname() + ",\"" + getvalue("") + "\"";
    }

    public String getname()
    {
        return name;
    }

    public String getvalue(String indice)
    {
        // A timer variable returns its elapsed seconds and ignores the index.
        if (type == VAR_TIMER) return "" + timer.get();
        // Without an integer index the whole string is returned; with one, a single character is
        // returned: "hello" with index "1" gives "e", and an index outside 0..4 gives an empty
        // string.
        if (!Misc.isinteger(indice)) return valuestr;
        // If Integer.valueOf still rejects the index, ind stays -1 and the result is empty.
        int ind = -1;
        try
        {
            ind = Integer.valueOf(indice);
        }
        catch (NumberFormatException e)
        {
        }
        if (ind < 0 || ind >= valuestr.length()) return "";
        return valuestr.substring(ind, ind + 1);
    }

    public String getsavevalue()
    {
        // Saves the raw timer count, which may be negative when counting down, rather than the
        // floored value from get.
        if (type == VAR_TIMER) return "" + timer.getstart();
        return valuestr;
    }

    public void setsavevalue(String value)
    {
        // Restoring a timer resets it to paused and counting up, with the saved seconds as its
        // bank.
        if (type == VAR_TIMER)
            timer.setstart(Integer.valueOf(value));
        else
            valuestr = value;
    }

    public String getdisplayvalue()
    {
        if (type == VAR_TIMER)
        {
            // Example: 42 s shows 42", 75 s shows 01'15", and 3725 s shows 1h02'05".
            long elapsed = timer.get();
            if (elapsed < 60)
                return String.format("%02d", elapsed) + "\"";
            if (elapsed < 3600)
                return String.format("%02d", elapsed / 60) + "'" + String.format("%02d", elapsed % 60) + "\"";
            return elapsed / 3600 + "h" + String.format("%02d", (elapsed % 3600) / 60) + "'" + String.format("%02d", elapsed % 60) + "\"";
        }
        else
            return valuestr;
    }

    /**
     * The numeric branches parse both sides with Integer.valueOf and use int arithmetic, falling
     * back to a string rule when either side fails to parse. ind is used only by plain assignment:
     * "hello" with ind 1 and "a" gives "hallo", a longer value is spliced in place of that one
     * character, and ind -1 or an index past the end replaces the whole string.
     */
    public void setvalue(String value, int ope, int ind)
    {
        // set value with var operator
        if (type == VAR_TIMER)
        {
            // An empty value is ignored; any other value must parse as an int and goes to
            // Timer.set, so 0 pauses and 1 or -1 resume counting up or down.
            if (value.isEmpty()) return;
            timer.set(Integer.valueOf(value));
        }
        else if (ope == Update.VAR_ADD)
        {
            // var += value
            try
            {
                // Example: "5" += "3" gives "8", and "ab" += "3" gives "ab3".
                valuestr = String.valueOf(Integer.valueOf(valuestr) + Integer.valueOf(value));
            }
            catch (NumberFormatException e)
            {
                // concatenate string
                valuestr += value;
            }
        }
        else if (ope == Update.VAR_SUB)
        {
            // var -= value
            try
            {
                valuestr = String.valueOf(Integer.valueOf(valuestr) - Integer.valueOf(value));
            }
            catch (NumberFormatException e)
            {
                // Example with "hello": "2" keeps "hel", "-2" keeps "lo", and "0" takes
                // substring(5), the empty string; a value that is not an integer replaces the
                // whole string.
                if (Misc.isinteger(value))
                {
                    int v = Integer.valueOf(value);
                    if (v > 0)
                        // delete left
                        valuestr = valuestr.substring(0, valuestr.length() - v);
                    else
                        // delete right
                        valuestr = valuestr.substring(valuestr.length() + v);
                }
                else
                {
                    // replace
                    valuestr = value;
                }
            }
        }
        else if (ope == Update.VAR_MUL)
        {
            // var *= value
            try
            {
                // Example: "6" *= "7" gives "42", while "ab" *= "2" becomes "2".
                valuestr = String.valueOf(Integer.valueOf(valuestr) * Integer.valueOf(value));
            }
            catch (NumberFormatException e)
            {
                // replace
                valuestr = value;
            }
        }
        else if (ope == Update.VAR_DIV)
        {
            // var /= value
            try
            {
                // Integer division truncates toward zero: "7" /= "2" gives "3", and "-7" /= "2"
                // gives "-3".
                valuestr = String.valueOf(Integer.valueOf(valuestr) / Integer.valueOf(value));
            }
            catch (NumberFormatException e)
            {
                // replace
                valuestr = value;
            }
            catch (ArithmeticException e)
            {
                // a division by zero leaves the value as it is
            }
        }
        else if (ope == Update.VAR_MOD)
        {
            // var %= value
            try
            {
                // The result takes the sign of the left side: "-7" %= "3" gives "-1".
                valuestr = String.valueOf(Integer.valueOf(valuestr) % Integer.valueOf(value));
            }
            catch (NumberFormatException e)
            {
                // replace
                valuestr = value;
            }
            catch (ArithmeticException e)
            {
                // a modulo by zero leaves the value as it is
            }
        }
        else
        {
            // var = value
            if (ind >= 0 && ind < valuestr.length())
                // change 1 letter
                valuestr = valuestr.substring(0, ind) + value + valuestr.substring(ind + 1);
            else
                // full replace
                valuestr = value;
        }
    }

    public boolean istimer()
    {
        return type == VAR_TIMER;
    }

    public boolean istimerpaused()
    {
        // A variable that is not a timer always reports false.
        if (type != VAR_TIMER) return false;
        return timer.ispaused();
    }

    // parametrer variable
    public void var_manage(final Game game, ParamRunnable fok)
    {
        // open popup
        popup = new Popup();
        popup.init(Popup.OTHER, null, false, R.layout.var_popup, 0, 0);
        ((EditText) popup.v.findViewById(R.id.editvar)).setText(name);
        // buttons fixe dans le popup
        ((Button) popup.v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popup.close();
            }
        });
        ((Button) popup.v.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String newname = ((EditText) popup.v.findViewById(R.id.editvar)).getText().toString();
                if (!Prog.nameok(newname))
                {
                    Alert.alertesimple("Attention", "Nom incorrect : utiliser seulement lettres, chiffres et _.\nPas de chiffre en premier.");
                    return;
                }
                // This clash check is case-sensitive, unlike the one in the trigger editor.
                if (!name.equals(newname) && game.existvar(newname))
                {
                    Alert.alertesimple("Attention", "Nom déjà utilisé.");
                    return;
                }
                // game.var_rename receives the old name before name is overwritten; a new variable
                // with an empty name skips it.
                if (!name.isEmpty() && !name.equals(newname))
                {
                    game.var_rename(name, newname);
                }
                name = newname;
                // The popup chooses only between VAR_TIMER and VAR_STRING; switching to timer does
                // not create the Timer, which waits for initrun.
                if (((CheckBox) popup.v.findViewById(R.id.chktimevar)).isChecked())
                    type = VAR_TIMER;
                else
                    type = VAR_STRING;
                // fermer popup
                popup.close();
                if (fok != null) fok.run();
            }
        });
        if (type == VAR_TIMER)
            ((CheckBox) popup.v.findViewById(R.id.chktimevar)).setChecked(true);
        else
            ((CheckBox) popup.v.findViewById(R.id.chktimevar)).setChecked(false);
        popup.execute();
    }

    /**
     * Starts a run: the string value is cleared, and a timer variable gets a fresh Timer, paused
     * at 0 and counting up.
     */
    public void initrun()
    {
        // var string at 0 init
        valuestr = "";
        // if timer, init timer
        if (type == VAR_TIMER) timer = new Timer();
    }
}
