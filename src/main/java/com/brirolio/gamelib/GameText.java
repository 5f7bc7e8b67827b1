/*
 * Text style record holding background and text colour, font size, a bit set of bold, italic,
 * underline, centre and button flags, and an optional font name. It round-trips through JSON with
 * the keys BackColor, Color, FontSize, FontParam and FontName, and init sets the defaults before
 * any key is read.
 */
package com.brirolio.gamelib;

import android.graphics.Color;

import com.brirolio.misclib.Misc;

import org.json.JSONException;
import org.json.JSONObject;

public class GameText {
    protected int backcolor, color, fontsize,fontparam;
    protected String fontname;

    private void init() {
        // Defaults are background 0, white text, no flags and no font name.
        backcolor=0; color=Color.WHITE; fontsize=Misc.givesize(15);
        fontparam=0; fontname=null;
    }

    public GameText() {
        init();
    }

    /**
     * Bit flags kept in fontparam; each setter ORs its bit in or masks it out.
     */
    static final int FONT_BOLD=1;
    static final int FONT_ITALIC=2;
    static final int FONT_UNDERLINED=4;
    static final int FONT_CENTER=8;
    static final int FONT_BUTTON=16;

    // Clearing a flag also keeps only the low byte
    public void setfontbold(boolean val) {
        if (val) fontparam |= FONT_BOLD;
        else fontparam &= 0xfe;
    }

    public boolean isfontbold() {
        return ((fontparam & FONT_BOLD)!=0);
    }

    public void setfontitalic(boolean val) {
        if (val) fontparam |= FONT_ITALIC;
        else fontparam &= 0xfd;
    }

    public boolean isfontitalic() {
        return ((fontparam & FONT_ITALIC)!=0);
    }

    public void setfontunder(boolean val) {
        if (val) fontparam |= FONT_UNDERLINED;
        else fontparam &= 0xfb;
    }

    public boolean isfontunder() {
        return ((fontparam & FONT_UNDERLINED)!=0);
    }

    public void setfontcenter(boolean val) {
        if (val) fontparam |= FONT_CENTER;
        else fontparam &= 0xf7;
    }

    public boolean isfontcenter() {
        return ((fontparam & FONT_CENTER)!=0);
    }

    public void setfontbutton(boolean val) {
        if (val) fontparam |= FONT_BUTTON;
        else fontparam &= 0xef;
    }

    public boolean isfontbutton() {
        return ((fontparam & FONT_BUTTON)!=0);
    }

    /**
     * A missing name reads as the empty string, which matches createjson leaving out empty names.
     */
    public String getfontname() {
        if (fontname==null) return("");
        return fontname;
    }

    public void setfontname(String val) {
        fontname=val;
    }

    public GameText(JSONObject json) {
        init();
        if (json==null) return;
        // BackColor, Color and FontSize are required. If one is missing, reading ends there and it
        // and the optional fields keep their init defaults.
        try {
            backcolor=json.getInt("BackColor");
            color=json.getInt("Color");
            fontsize=json.getInt("FontSize");
            if (json.has("FontParam")) fontparam=json.getInt("FontParam");
            if (json.has("FontName")) fontname=json.getString("FontName");
        } catch (JSONException e) {
        }

    }

    public JSONObject createjson() {
        JSONObject json = new JSONObject();
        try {
            json.put("BackColor", backcolor);
            json.put("Color", color);
            json.put("FontSize", fontsize);
            json.put("FontParam", fontparam);
            if (fontname!=null && !fontname.isEmpty()) json.put("FontName", fontname);
        } catch (JSONException e) {
        }
        return json;
    }
}
