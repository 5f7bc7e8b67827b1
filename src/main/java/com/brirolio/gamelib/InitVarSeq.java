/*
 * Describes one variable to initialise: its name with an optional index, a bitmask of IVS_ flags,
 * a prompt comment and the current value. manage opens an editor popup that sets the name, comment
 * and flags from the game's variable list and checkboxes. manageinit opens a popup that asks for
 * the value, using an XEditText built from those flags. Both write the fields only when OK is
 * pressed and then run the given callback. The definition and the value are saved to JSON
 * separately.
 */
package com.brirolio.gamelib;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;

import org.json.JSONException;
import org.json.JSONObject;

public class InitVarSeq {
    /**
     * Variable name, possibly followed by an index in brackets as built by manage; null marks the
     * entry as empty.
     */
    public String namevar;
    /**
     * Bitmask of IVS_ flags, set from checkboxes in manage and passed to XEditText.create in
     * manageinit.
     */
    public int typevar;
    public String comment;
    public String value;

    private void init() {
        namevar=null; typevar=0; comment=null; value=null;
    }

    public InitVarSeq() {
        init();
    }

    public InitVarSeq(JSONObject json) {
        init();
        if (json==null) return;
        try {
            if (json.has("Namevar")) namevar=json.getString("Namevar");
            if (json.has("Typevar")) typevar=json.getInt("Typevar");
            if (json.has("Comment")) comment=json.getString("Comment");
            if (json.has("Valuevar")) value=json.getString("Valuevar");
        } catch (JSONException e) {
        }
    }

    /**
     * The definition form holds the name, the type and an optional comment but no value;
     * createjsonval carries only the name and value. Both return null for an empty entry.
     */
    public JSONObject createjson() {
        if (isempty()) return(null);
        JSONObject json = new JSONObject();
        try {
            json.put("Namevar",namevar);
            json.put("Typevar", typevar);
            if (comment!=null) json.put("Comment",comment);
        } catch (JSONException e) {
        }
        return json;
    }

    public JSONObject createjsonval() {
        if (isempty()) return(null);
        JSONObject json = new JSONObject();
        try {
            json.put("Namevar",namevar);
            json.put("Valuevar",value);
        } catch (JSONException e) {
        }
        return json;
    }

    public boolean isempty() {
        return namevar==null;
    }

    /**
     * One popup is shared by all instances; each manage or manageinit call replaces it, and the
     * button handlers close whichever one is current.
     */
    private static Popup popup;

    static final int IVS_TEXT=1;
    static final int IVS_PICTURE=2;
    static final int IVS_MEDIA=4;
    static final int IVS_ZONES=8;
    static final int IVS_BRANCH=16;
    public void manage(final Game game, final ParamRunnable fok) {
        popup=new Popup();
        popup.init(Popup.OTHER,null,false,
                R.layout.ivs_popup,0,0);
        EditText et=(EditText)popup.v.findViewById(R.id.editcomment);
        if (comment!=null) et.setText(comment);
        if ((typevar & IVS_TEXT)!=0) {
            CheckBox cb = (CheckBox) popup.v.findViewById(R.id.chktypvar1);
            cb.setChecked(true);
        }
        if ((typevar & IVS_PICTURE)!=0) {
            CheckBox cb = (CheckBox) popup.v.findViewById(R.id.chktypvar2);
            cb.setChecked(true);
        }
        if ((typevar & IVS_MEDIA)!=0) {
            CheckBox cb = (CheckBox) popup.v.findViewById(R.id.chktypvar3);
            cb.setChecked(true);
        }
        if ((typevar & IVS_ZONES)!=0) {
            CheckBox cb = (CheckBox) popup.v.findViewById(R.id.chktypvar4);
            cb.setChecked(true);
        }
        if ((typevar & IVS_BRANCH)!=0) {
            CheckBox cb = (CheckBox) popup.v.findViewById(R.id.chktypvar5);
            cb.setChecked(true);
        }
        // Fills game.varlist before it backs the spinner's adapter.
        game.init_varlist(true);
        final Spinner sv=(Spinner)popup.v.findViewById(R.id.spinnervar);
        final EditText eti=(EditText) popup.v.findViewById(R.id.editindice);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Game.activity,
                R.layout.spinner_list_item,game.varlist);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        sv.setAdapter(adapter);
        if (namevar!=null) {
            // An existing name goes through Var.givevarname to preselect the spinner and through
            // Var.givevarindice to fill the index field.
            sv.setSelection(adapter.getPosition(Var.givevarname(namevar)));
            eti.setText(Var.givevarindice(namevar));
        }

        Button bcancel = (Button) popup.v.findViewById(R.id.cancel);
        bcancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {popup.close();}
        });
        Button bok = (Button) popup.v.findViewById(R.id.ok);
        bok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String s;

                Spinner sv=(Spinner)popup.v.findViewById(R.id.spinnervar);
                // With an ArrayAdapter the item id is the position, so id 0 is the first entry,
                // taken here as no variable chosen.
                if (sv.getSelectedItemId()==0) {
                    Alert.alertesimple("Attention",
                            "Sélectionner une variable à tester.");
                    return;
                }
                namevar = sv.getItemAtPosition(sv.getSelectedItemPosition()).toString();
                EditText eti=(EditText) popup.v.findViewById(R.id.editindice);
                // Spaces are stripped from the index, and a non-empty index is appended, so
                // variable v with index 2 becomes "v[2]".
                s=eti.getText().toString().replaceAll(" ","");
                if (!s.isEmpty()) namevar=namevar+"["+s+"]";
                EditText et=(EditText)
                        popup.v.findViewById(R.id.editcomment);
                s=et.getText().toString();
                if (s.isEmpty()) comment=null; else comment=s;
                // Rebuilt from the checkboxes; each flag is added at most once, so the sum equals
                // the OR of the checked bits.
                typevar=0;
                CheckBox cb = (CheckBox) popup.v.findViewById(R.id.chktypvar1);
                if (cb.isChecked()) typevar+=IVS_TEXT;
                cb = (CheckBox) popup.v.findViewById(R.id.chktypvar2);
                if (cb.isChecked()) typevar+=IVS_PICTURE;
                cb = (CheckBox) popup.v.findViewById(R.id.chktypvar3);
                if (cb.isChecked()) typevar+=IVS_MEDIA;
                cb = (CheckBox) popup.v.findViewById(R.id.chktypvar4);
                if (cb.isChecked()) typevar+=IVS_ZONES;
                cb = (CheckBox) popup.v.findViewById(R.id.chktypvar5);
                if (cb.isChecked()) typevar+=IVS_BRANCH;
                popup.close();
                // fok runs only after OK, once the fields are updated; cancel only closes the
                // popup.
                if (fok!=null) fok.run();
            }
        });
        popup.execute();
    }

    private static XEditText xtext;
    public void manageinit(final Game game, final ParamRunnable fok) {
        popup=new Popup();
        popup.init(Popup.OTHER,null,false,
                R.layout.ivsinit_popup,0,0);
        if (comment!=null) {
            TextView tv=(TextView)popup.v.findViewById(R.id.intitule);
            tv.setText(comment);
        }
        FrameLayout fl=(FrameLayout)popup.v.findViewById(R.id.fparam);
        // The editor is created from typevar, and its rlfull container fills the fparam frame with
        // a 1 px margin.
        xtext=new XEditText(game);
        xtext.create(typevar);
        FrameLayout.LayoutParams lst=new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lst.setMargins(1,1,1,1);
        xtext.rlfull.setLayoutParams(lst);
        fl.addView(xtext.rlfull);
        if ((typevar & IVS_BRANCH)!=0) {
            xtext.espinner.setSelection(
                    xtext.adapterspinnerbranch.getPosition(value));

        }
        else {
        // For zones without picture, only the part before "=>" is edited: value "a=>b" shows "a",
        // and OK attaches "=>b" to the new text.
        if ((typevar & IVS_ZONES)!=0 && (typevar & IVS_PICTURE)==0 && value!=null && value.indexOf("=>")>0) {
            xtext.etext.setText(value.substring(0,value.indexOf("=>")));
        }
        else
        xtext.etext.setText(value);
        }
        xtext.displayimage();
        Button bcancel = (Button) popup.v.findViewById(R.id.cancel);
        bcancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {popup.close();}
        });
        Button bok = (Button) popup.v.findViewById(R.id.ok);
        bok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String s;
                // With the branch flag, the spinner's selected item becomes the value; if nothing
                // is selected, value stays unchanged.
                if ((typevar & IVS_BRANCH)!=0) {
                    if (xtext.espinner.getItemAtPosition(xtext.espinner.
                            getSelectedItemPosition())!=null)
                    value=xtext.espinner.getItemAtPosition(xtext.espinner.
                            getSelectedItemPosition()).toString();
                }
                else
                if ((typevar & IVS_ZONES)!=0 && (typevar & IVS_PICTURE)==0 && value!=null && value.indexOf("=>")>0) {
                    s=value.substring(value.indexOf("=>"));
                    value=xtext.etext.getText().toString()+s;
                }
                else
                value = xtext.etext.getText().toString();
                popup.close();
                if (fok!=null) fok.run();
            }
        });
        popup.execute();
    }
}
