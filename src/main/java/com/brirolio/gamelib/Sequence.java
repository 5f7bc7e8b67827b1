/*
 * Holds one sequence of a game: an ordered array of steps, label lookups on those steps, and an
 * optional parameter array whose presence alone makes it a procedure. It is read from and written
 * to JSON with the same keys, so a loaded sequence can be written back unchanged. At run time it
 * keeps no position of its own. run reads the step index from the game's current task and hands
 * control to that step, and goon advances that index and runs again. In the editor, a popup edits
 * the name, comment, start flag and parameters, and a list view shows the steps for editing,
 * deleting, dragging and adding.
 */
package com.brirolio.gamelib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.FileToZip;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// A SEQUENCE IS A SUCCESSION OF STEPS

public class Sequence
{
    //------------   basics attributes
    private Game game;
    /**
     * The OK button of sequence_manage refuses a name that another sequence already has, compared
     * ignoring case; it is also the prefix of the strings filletiq writes.
     */
    private String name;
    /**
     * Null when absent; the editor stores an empty field as null, so createjson then leaves the
     * key out.
     */
    private String comment;
    private boolean first;           // the sequence the whole game starts with
    /**
     * Null until a step is read or added; most methods test for null before looping over it.
     */
    public Step[] steps;
    public InitVarSeq[] initvarseqs; // parameters: not null only for a procedure

    //------------   attribute used while editing only
    public int previous_seqedited = -1;  // sequence to come back to in the editor, -1 for none
    /**
     * Kept in a field so the popup's listeners can read its views and close it.
     */
    private Popup popup;
    /**
     * Created once by step_manage_open and refreshed from initlistestep after each change; it is
     * null before that, which is why the add and copy methods test it.
     */
    private GameListe glstep;

    /**
     * Resets every attribute to an empty, non-first, non-procedure sequence; both constructors
     * start here, so a JSON read that stops early leaves these defaults in the fields it did not
     * reach.
     */
    private void init(Game g)
    {
        game = g;
        name = "";
        comment = null;
        first = false;
        steps = null;
        initvarseqs = null;
    }

    public Sequence(Game g) { init(g); }

    /**
     * A parse error keeps what was read before it; the steps and parameters read themselves.
     */
    public Sequence(Game g, JSONObject json)
    {
        init(g);
        // A null object gives the same empty sequence as the other constructor.
        if (json == null) return;
        try
        {
            // Name is required: without it getString throws, nothing else is read, and the name
            // stays empty.
            name = json.getString("Name");
            if (json.has("Comment")) comment = json.getString("Comment");
            if (json.has("First")) first = json.getBoolean("First");
            if (json.has("Steps"))
            {
                JSONArray js = json.getJSONArray("Steps");
                steps = new Step[js.length()];
                for (int i = 0; i < js.length(); i++) steps[i] = new Step(game, js.getJSONObject(i));
            }
            if (json.has("Initvarseqs"))
            {
                JSONArray ji = json.getJSONArray("Initvarseqs");
                initvarseqs = new InitVarSeq[ji.length()];
                for (int i = 0; i < ji.length(); i++) initvarseqs[i] = new InitVarSeq(ji.getJSONObject(i));
            }
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Writes the keys the JSON constructor reads: Name, First and Steps every time, Comment only
     * when set, Initvarseqs only for a procedure.
     */
    public JSONObject createjson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("Name", name);
            if (comment != null) json.put("Comment", comment);
            json.put("First", first);
            JSONArray js = new JSONArray();
            // A null steps array is written as an empty list, so reading it back gives a
            // zero-length array rather than null.
            if (steps != null) for (int i = 0; i < steps.length; i++) js.put(i, steps[i].createjson());
            json.put("Steps", js);
            // An empty parameter list is still written: it is what makes a procedure.
            if (initvarseqs != null)
            {
                JSONArray ji = new JSONArray();
                for (int i = 0; i < initvarseqs.length; i++) ji.put(i, initvarseqs[i].createjson());
                json.put("Initvarseqs", ji);
            }
        }
        catch (JSONException e)
        {
        }
        return json;
    }

    public String getname() { return name; }
    public void setname(String value) { name = value; }
    public String getcomment() { return comment; }
    public boolean isfirst() { return first; }
    public void setfirst(boolean value) { first = value; }
    /**
     * Any parameter array counts, even an empty one, which is the form sequence_manage gives a
     * procedure without parameters.
     */
    public boolean isprocedure() { return initvarseqs != null; }

    /**
     * True as soon as one parameter has the IVS_ZONES bit in its type flags; false for a
     * non-procedure or when no parameter has that bit.
     */
    public boolean isprocedurewithzones()
    {
        if (initvarseqs == null) return false;
        for (int i = 0; i < initvarseqs.length; i++)
            if ((initvarseqs[i].typevar & InitVarSeq.IVS_ZONES) != 0) return true;
        return false;
    }


    //----------------   labels  ------------------------------

    /**
     * Index of the step with that label, ignoring case; 0 for null, and past the last step for an
     * unknown label, so that running from it ends the sequence at once.
     */
    public int numetiq(String etiq)
    {
        if (etiq == null || steps == null) return 0;
        for (int i = 0; i < steps.length; i++)
            if (etiq.equalsIgnoreCase(steps[i].getetiq())) return i;
        // For example, with three steps and no match this returns 3, and run treats index 3 as the
        // end of the sequence.
        return steps.length;
    }

    public boolean existetiq(String etiq)
    {
        // An unknown label gets steps.length from numetiq and so fails the comparison; a null
        // label or null steps are rejected first, because numetiq would answer 0 for them.
        return etiq != null && steps != null && numetiq(etiq) < steps.length;
    }

    public int nbetiq()
    {
        int nb = 0;
        // Counts the labelled steps, which is the number of slots filletiq needs.
        if (steps != null) for (int i = 0; i < steps.length; i++) if (steps[i].getetiq() != null) nb++;
        return nb;
    }

    /**
     * Writes "sequence#label" for each labelled step from index j on; returns how many.
     */
    public int filletiq(String[] list, int j)
    {
        int nb = 0;
        if (steps != null) for (int i = 0; i < steps.length; i++)
            if (steps[i].getetiq() != null) list[j + nb++] = name + "#" + steps[i].getetiq();
        return nb;
    }


    //----------------   sequence execution  ------------------------------

    // The position is kept in game.currenttask, since one sequence can be on several task stacks;
    // each step reports back itself (goon, a branch, or a later goon for an action).
    public void run(Game g)
    {
        int n = g.currenttask.getstep();
        // A null array or an index at or past the end finishes the sequence through the game; this
        // is how a jump to an unknown label leaves it.
        if (steps == null || n >= steps.length)
        {
            g.endseq();
            return;
        }
        steps[n].run(g);
    }

    /**
     * Increments the task's step counter before running, so the step that called goon is not run
     * again.
     */
    public void goon(Game g)
    {
        g.currenttask.incstep();
        run(g);
    }


    //----------------   utilities  ------------------------------

    public void extern_files(List<FileToZip> lf, List<FileToZip> zlf)
    {
        // Each step adds the files it refers to into the two lists passed in.
        if (steps != null) for (int i = 0; i < steps.length; i++) steps[i].extern_files(lf, zlf);
    }

    /**
     * Parameter names must match exactly, case included, unlike the label lookups.
     */
    public void var_rename(String oldname, String newname)
    {
        if (steps != null) for (int i = 0; i < steps.length; i++) steps[i].var_rename(oldname, newname);
        if (initvarseqs != null) for (int i = 0; i < initvarseqs.length; i++)
            if (oldname.equals(initvarseqs[i].namevar)) initvarseqs[i].namevar = newname;
    }

    /**
     * Inserts the step at pos, or at the end for a negative pos.
     */
    private void insertstep(Step step, int pos)
    {
        // A pos above the length also goes to the end; with 3 steps and pos 1 the new array is old
        // 0, the new step, old 1, old 2.
        int nb = steps == null ? 0 : steps.length;
        if (pos < 0 || pos > nb) pos = nb;
        Step[] s2 = new Step[nb + 1];
        // j advances only on slots that take an old step, so the new step is spliced in without
        // dropping any old one.
        for (int i = 0, j = 0; i < nb + 1; i++) s2[i] = (i == pos) ? step : steps[j++];
        steps = s2;
    }

    public void addstep(Step step) { insertstep(step, -1); }

    /**
     * Copies every step except the one at pos into an array one shorter; pos must be a valid index
     * of a non-null array.
     */
    private void removestep(int pos)
    {
        Step[] s2 = new Step[steps.length - 1];
        for (int i = 0, j = 0; i < steps.length; i++) if (i != pos) s2[j++] = steps[i];
        steps = s2;
    }


    //----------------   edition  ------------------------------

    // name, comment, first and procedure with its parameters; fok runs after OK is accepted
    public void sequence_manage(final Game g, final ParamRunnable fok)
    {
        popup = new Popup();
        popup.init(Popup.OTHER, null, false, R.layout.sequence_popup, 0, 0);
        ((EditText) popup.v.findViewById(R.id.editname)).setText(name);
        if (comment != null) ((EditText) popup.v.findViewById(R.id.editcomment)).setText(comment);
        ((CheckBox) popup.v.findViewById(R.id.checkdef)).setChecked(first);
        ((CheckBox) popup.v.findViewById(R.id.checkloop)).setChecked(isprocedure());
        popup.v.findViewById(R.id.addparam).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                final InitVarSeq ivs = new InitVarSeq();
                ivs.manage(g, new ParamRunnable(null)
                {
                    public void run()
                    {
                        // Runs only once the parameter's own editor accepts it: the array grows by
                        // one, and a null array becomes a one-element array.
                        InitVarSeq[] i2 = new InitVarSeq[initvarseqs == null ? 1 : initvarseqs.length + 1];
                        for (int i = 0; i < i2.length - 1; i++) i2[i] = initvarseqs[i];
                        i2[i2.length - 1] = ivs;
                        initvarseqs = i2;
                        ((CheckBox) popup.v.findViewById(R.id.checkloop)).setChecked(true);
                    }
                });
            }
        });
        ((Button) popup.v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
        {
            // Closes without saving the fields; parameters already appended by the add button stay
            // in the sequence.
            public void onClick(View v) { popup.close(); }
        });
        ((Button) popup.v.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String newname = ((EditText) popup.v.findViewById(R.id.editname)).getText().toString();
                // Nothing is changed until the name is valid and free, so a refused OK leaves the
                // popup open with what was typed.
                if (!Prog.nameok(newname))
                {
                    Alert.alertesimple("Attention", "Nom incorrect : utiliser seulement lettres, chiffres et _.\nPas de chiffre en premier.");
                    return;
                }
                // Renaming to the same name in another case is allowed, because otherwise the
                // sequence would collide with itself.
                if (!name.equalsIgnoreCase(newname) && g.existsequence(newname))
                {
                    Alert.alertesimple("Attention", "Nom de séquence déjà utilisé.");
                    return;
                }
                name = newname;
                String s = ((EditText) popup.v.findViewById(R.id.editcomment)).getText().toString();
                comment = s.isEmpty() ? null : s;
                // Only one sequence starts the game.
                boolean f = ((CheckBox) popup.v.findViewById(R.id.checkdef)).isChecked();
                if (f) g.sequence_clearallfirst();
                first = f;
                // Unchecking the procedure box drops all parameters; checking it with none gives
                // an empty array, which still makes a procedure.
                if (!((CheckBox) popup.v.findViewById(R.id.checkloop)).isChecked()) initvarseqs = null;
                else if (initvarseqs == null) initvarseqs = new InitVarSeq[0];
                popup.close();
                if (fok != null) fok.run();
            }
        });
        popup.execute();
    }

    /**
     * Builds one row per step, holding the step itself, its two text lines, an icon and a delete
     * button that calls removestep; returns null when there are no steps.
     */
    private Liste[] initlistestep()
    {
        if (steps == null || steps.length == 0) return null;
        Liste[] liste = new Liste[steps.length];
        for (int i = 0; i < steps.length; i++)
        {
            liste[i] = new Liste();
            liste[i].obj = steps[i];
            liste[i].text = steps[i].toString();
            liste[i].text2 = steps[i].toStringannexe();
            liste[i].typ = steps[i].toIcon();
            liste[i].nameimg = "btn_effacer.png";
            // The callback reads the step back from the Liste it receives as param.
            liste[i].call = removestep;
        }
        return liste;
    }

    /**
     * After confirmation it deletes by object identity, not by index, so the row's position at tap
     * time does not matter, and then rebuilds the list.
     */
    private ParamRunnable removestep = new ParamRunnable(null)
    {
        @Override
        public void run()
        {
            final Step step = (Step) ((Liste) param).obj;
            Alert.alerte("ATTENTION", "Voulez-vous supprimer cette étape ?", 2, new ParamRunnable(null)
            {
                @Override
                public void run()
                {
                    for (int i = 0; i < steps.length; i++) if (steps[i] == step) { removestep(i); break; }
                    glstep.setlst(initlistestep());
                }
            }, null);
        }
    };

    /**
     * Moves by removing and then inserting, so dst is an index into the shortened array; with 4
     * steps, src 0 and dst 2 give the order 1, 2, 0, 3. A dst past the end puts the step last, and
     * a negative one puts it first.
     */
    private void movestep(int src, int dst)
    {
        if (steps == null || src < 0 || src >= steps.length) return;
        Step step = steps[src];
        removestep(src);
        insertstep(step, Math.max(0, dst));
        glstep.setlst(initlistestep());
    }

    // the list of the steps in the editor: a tap edits a step, a drag moves it
    public void step_manage_open(final Game g, View rootview)
    {
        // The list object is kept across openings and only rebound to the given view.
        if (glstep == null) glstep = new GameListe(Game.activity);
        glstep.init((ListView) rootview.findViewById(R.id.listvar), -1, initlistestep());
        glstep.getlv().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                steps[pos].step_manage(g, new ParamRunnable(null)
                {
                    public void run() { glstep.setlst(initlistestep()); }
                });
            }
        });
        // Two drop callbacks feed movestep, one with the end position as is and one with it minus
        // one; the last callback only rebuilds the list.
        glstep.initdrag(new ParamRunnable(null)
        {
            public void run() { movestep(glstep.getstartdragpos(), glstep.getenddragpos()); }
        }, new ParamRunnable(null)
        {
            public void run() { movestep(glstep.getstartdragpos(), glstep.getenddragpos() - 1); }
        }, null, new ParamRunnable(null)
        {
            public void run() { glstep.setlst(initlistestep()); }
        });
    }

    /**
     * Edits a new step, inserted at pos (at the end for -1) once accepted.
     */
    public void manage_add_step(final int pos)
    {
        // The step enters the sequence only when its editor calls back; until then nothing is
        // inserted.
        final Step step = new Step(game);
        step.step_manage(game, new ParamRunnable(null)
        {
            public void run()
            {
                insertstep(step, pos);
                if (glstep != null) glstep.setlst(initlistestep());
            }
        });
    }

    // copies the last step at the end of the sequence
    public void manage_copy_step()
    {
        // With no step to copy, falls back to adding a new step through the editor.
        if (steps == null || steps.length == 0)
        {
            manage_add_step(-1);
            return;
        }
        // The copy is a new Step built from the last step's JSON, so later edits to one do not
        // change the other object.
        addstep(new Step(game, steps[steps.length - 1].createjson()));
        if (glstep != null) glstep.setlst(initlistestep());
    }
}
