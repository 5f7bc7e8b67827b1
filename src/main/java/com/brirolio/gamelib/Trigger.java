/*
 * Pairs a named condition with an optional branch to jump to, edits both through a popup and runs
 * them against a Game. run evaluates the test and, when it holds, calls game.gobranch with
 * actionname and a flag taken from action. onlyone together with rundone limits this to the first
 * success, and initrun clears that flag, so it must be called before each new run sequence. The
 * JSON constructor and createjson mirror each other, and Actionname is written only when it is
 * non-empty.
 */
package com.brirolio.gamelib;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;

import org.json.JSONException;
import org.json.JSONObject;

// object trigger
public class Trigger
{
    private String name;
    private int action;
    private String actionname;
    /**
     * When true, run fires at most once between initrun calls.
     */
    private boolean onlyone;
    private Test test;
    private Popup popup;
    /**
     * Set by run after a successful test, even when there is no action.
     */
    private boolean rundone;

    private void init()
    {
        name = "";
        action = TRIG_CANCEL;
        actionname = null;
        onlyone = false;
        test = new Test();
    }

    public Trigger()
    {
        init();
    }

    public Trigger(JSONObject json)
    {
        init();
        if (json == null) return;
        try
        {
            name = json.getString("Name");
            action = json.getInt("Action");
            // Actionname is optional, so a trigger saved without an action reads back with
            // actionname null.
            if (json.has("Actionname"))
                actionname = json.getString("Actionname");
            onlyone = json.getBoolean("Onlyone");
            test = new Test(json.getJSONObject("Test"));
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
            json.put("Action", action);
            if (actionname != null && !actionname.isEmpty())
                json.put("Actionname", actionname);
            json.put("Onlyone", onlyone);
            if (test != null) json.put("Test", test.createjson());
        }
        catch (JSONException e)
        {
        }
        return json;
    }

    public String getname()
    {
        return name;
    }

    public void setname(String value)
    {
        name = value;
    }

    @Override
    public String toString()
    {
        // test + action
        String res = test.toString();
        if (actionname != null) res += " -> " + actionname;
        return res;
    }

    static final int TRIG_CANCEL = 1;
    static final int TRIG_CONTINUE = 2;

    // parametrer le trigger
    public void trigger_manage(final Game game, ParamRunnable fok)
    {
        popup = new Popup();
        popup.init(Popup.OTHER, null, false, R.layout.trigger_popup, 0, 0);
        FrameLayout l = (FrameLayout) popup.v.findViewById(R.id.fvarseq);
        l.setVisibility(View.GONE);
        ((EditText) popup.v.findViewById(R.id.edittrigger)).setText(name);
        // The Test fills its own widgets in this popup from the current action name; the same
        // popup and the flag true go to checkbuttons on OK.
        test.initbuttons(game, actionname, popup, true);
        ((CheckBox) popup.v.findViewById(R.id.checkonlyone)).setChecked(onlyone);
        if (action == TRIG_CANCEL)
            ((CheckBox) popup.v.findViewById(R.id.checkdef)).setChecked(true);
        else
            ((CheckBox) popup.v.findViewById(R.id.checkdef)).setChecked(false);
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
                String newname = ((EditText) popup.v.findViewById(R.id.edittrigger)).getText().toString();
                if (!Prog.nameok(newname))
                {
                    Alert.alertesimple("Attention", "Nom incorrect : utiliser seulement lettres, chiffres et _.\nPas de chiffre en premier.");
                    return;
                }
                // The clash check compares with the current name using equalsIgnoreCase, so
                // changing only the letter case skips game.existtrigger.
                if (!name.equalsIgnoreCase(newname) && game.existtrigger(newname))
                {
                    Alert.alertesimple("Attention", "Nom de trigger déjà utilisé.");
                    return;
                }
                name = newname;
                // null means invalid input, empty means no action.
                String branch = test.checkbuttons(game, popup, true);
                // A null branch keeps the popup open for correction and does not call fok.
                if (branch == null) return;
                if (branch.isEmpty())
                    actionname = null;
                else
                    actionname = branch;
                onlyone = ((CheckBox) popup.v.findViewById(R.id.checkonlyone)).isChecked();
                // A checked checkdef selects TRIG_CANCEL, which run turns into
                // gobranch(actionname, false).
                if (((CheckBox) popup.v.findViewById(R.id.checkdef)).isChecked())
                    action = TRIG_CANCEL;
                else
                    action = TRIG_CONTINUE;
                popup.close();
                // fok runs only after the values are stored and the popup is closed.
                if (fok != null) fok.run();
            }
        });
        popup.execute();
    }

    public void var_rename(String before, String after)
    {
        if (test == null) return;
        test.var_rename(before, after);
    }

    public void initrun()
    {
        rundone = false;
    }

    public void run(Game game)
    {
        // The once-only guard comes first, then the test; rundone is set before actionname is
        // checked, so a test without an action still counts as done.
        if (onlyone && rundone) return;
        if (test == null) return;
        if (!test.eval(game)) return;
        // test ok
        rundone = true;
        if (actionname == null) return;
        // Any action other than TRIG_CANCEL passes true as the second argument to gobranch.
        if (action == TRIG_CANCEL) // cancel click
            game.gobranch(actionname, false);
        else // continue click
            game.gobranch(actionname, true);
    }

}
