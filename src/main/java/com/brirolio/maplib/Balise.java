/*
 * Parses XML-like text into a tree of tags by recursive descent. Each constructor call starts at
 * an index, finds the next '<', reads one tag's name and attributes, then, unless the tag closes
 * itself, builds child tags and text until it meets the matching closing tag. The cursor field
 * carries the position forward, and a parent reads each child's cursor to resume scanning where
 * that child stopped. Attributes are split by analyseparam into parallel name and value arrays,
 * processing instructions become nodes named "?", and a stray closing tag yields a node whose name
 * stays null.
 */
package com.brirolio.maplib;

public class Balise {
    protected String name = null;
    private String param = null;
    protected String content = null;
    protected Balise balise[] = null;
    protected String paramname[] = null,paramvalue[] = null;
    private String data;
    protected int cursor;
    private String temp;
    protected int ind0,ind1,ind2;

    /**
     * With null data the node stays empty; when no '<' follows index, name stays null and cursor
     * moves to the end so the parent's loop ends.
     */
    public Balise(String data,int index)
    {
        int i;
        boolean onlyonebalise = false;

        this.data = data;
        cursor = index;

        if (data == null)
            return;

        i = this.data.indexOf('<',cursor);
        if (i < 0) {
            cursor = this.data.length();
            return;
        }

        cursor = i+1;

        sauteespace();

        // Comments, which end at "-->" whatever they hold, and declarations such as
        // "<!DOCTYPE gpx>" are leaves named "!".
        if (this.data.startsWith("!", cursor)) {
            name = "!";
            i = this.data.startsWith("!--", cursor) ? this.data.indexOf("-->", cursor) : this.data.indexOf('>', cursor);
            cursor = (i < 0) ? this.data.length() : this.data.indexOf('>', i) + 1;
            return;
        }

        i = cursor;
        // The tag text runs to the first '>' after the '<', whatever lies between.
        while (cursor < this.data.length() && this.data.charAt(cursor) != '>')
            cursor++;
        // A tag with no '>' gives a node with a null name and the cursor at the end.
        if (cursor >= this.data.length()) {
            cursor = this.data.length();
            return;
        }
        cursor++;

        // The character before '>' tells a self-closing tag, e.g. "<br/>" gives temp "br" and no
        // children are read.
        if (this.data.charAt(cursor-2) == '/') {
            temp = this.data.substring(i,cursor - 2);
            onlyonebalise = true;
        }
        else
            temp = this.data.substring(i,cursor - 1);

        if (temp.charAt(0) == '?') {
            name = "?";
            if (temp.charAt(temp.length()-1) == '?')
                param = temp.substring(1,temp.length() - 1);
            else
                param = temp.substring(1);
            analyseparam();
            return;
        }

        if (temp.charAt(0) == '/')
            return;

        // Premier espace pour l'extraction du nom d'une balise
        ind0 = temp.indexOf(" ");

        // Recherche des fin de ligne et extraction de nom
        ind1 = temp.indexOf("\r");
        ind2 = temp.indexOf("\n");

        // The name ends at the earliest space, CR or LF, e.g. "wpt\nlat=..." gives name "wpt" and
        // the rest as parameters.
        if (ind1 >= 0 && ind0 >= 0 && ind0 > ind1)
            ind0 = ind1;

        if (ind1 >= 0 && ind0 < 0)
            ind0 = ind1;

        if (ind2 >= 0 && ind0 >= 0 && ind0 > ind2)
            ind0 = ind2;

        if (ind2 >= 0 && ind0 < 0)
            ind0 = ind2;

        if (ind0 < 0)
            name = temp;
        else {
            name = temp.substring(0,ind0);
            param = temp.substring(ind0+1);
            analyseparam();
        }

        if (onlyonebalise)
            return;

        while (true) {
            sauteespace();

            if (cursor >= this.data.length())
                return;

            if (this.data.charAt(cursor) == '<') {
                // The closing tag must match exactly, with no spaces, and 3+name.length() skips
                // it, e.g. six characters for "</trk>".
                if (this.data.startsWith("</"+name+">",cursor)) {
                    cursor += 3+name.length();
                    return;
                }
                // The child array grows by one slot per child, copying the earlier children in
                // order.
                if (balise != null) {
                    Balise n[] = new Balise[balise.length+1];
                    for (i=0;i<balise.length;i++)
                        n[i] = balise[i];
                    balise = n;
                }
                else
                    balise = new Balise[1];
                balise[balise.length-1] = new Balise(this.data,cursor);
                cursor = balise[balise.length-1].cursor;
            }
            else {
                // attention data mal formaté
                i = this.data.indexOf("<",cursor);
                if (i < 0) {
                    content = this.data.substring(cursor);
                    cursor = this.data.length();
                    return;
                }
                else {
                    content = this.data.substring(cursor,i);
                    cursor = i;
                }
            }
        }

    }

    /**
     * Reads name="value" pairs from param, e.g. lat="45.1" lon="6.2" gives names lat and lon with
     * values 45.1 and 6.2; a name is everything from the current position up to '='.
     */
    private void analyseparam()
    {
        int i, j;

        if (param == null)
            return;

        i=0;
        while (i < param.length() && param.charAt(i) == ' ') i++;
        while (i < param.length()) {
            j = param.indexOf("=",i);
            if (j < 0)
                break;
            if (paramname != null)
            {
                String n[], v[];
                n = paramname;
                v = paramvalue;
                paramname = new String[n.length+1];
                paramvalue = new String[n.length+1];
                for (int k=0;k<n.length;k++)
                {
                    paramname[k] = n[k];
                    paramvalue[k] = v[k];
                }
            }
            else
            {
                paramname = new String[1];
                paramvalue = new String[1];
            }

            paramname[paramname.length-1] = param.substring(i,j);
            paramvalue[paramvalue.length-1] = "";
            j++;
            while (j < param.length() && param.charAt(j) == ' ')
                j++;
            if (j >= param.length())
                break;
            // An unquoted value keeps the pair with an empty value and ends parsing.
            if (param.charAt(j) != '"')
                break;
            j++;
            i=j;
            // Without a closing quote the value runs to the end of param.
            while (j < param.length() && param.charAt(j) != '"')
                j++;
            paramvalue[paramvalue.length-1] = param.substring(i,j);
            i = j + 1;
            while (i < param.length() && param.charAt(i) == ' ')
                i++;
        }
    }

    /**
     * Only spaces, LF and CR are skipped, not tabs.
     */
    private void sauteespace()
    {
        while (cursor < this.data.length() &&
                (data.charAt(cursor) == ' ' || data.charAt(cursor) == '\n' || data.charAt(cursor) == '\r'))
            cursor++;
    }
}
