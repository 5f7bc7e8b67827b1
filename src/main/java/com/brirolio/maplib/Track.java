/*
 * Builds a GPX track from a parsed element by reading the name, desc and link children and turning
 * each trkseg child into a Segment, in the order they appear. seg stays null when b, its children
 * or any trkseg are missing.
 */
package com.brirolio.maplib;

public class Track {

    public String name="generic";
    protected String desc=null;
    protected String link=null;

    public Segment[] seg;

public Track(Balise b){
    int i1,i2;

    seg=null;

    if (b==null) return;
    if (b.balise==null) return;

    for(i1=0; i1<b.balise.length;i1++){
        // The first child with a null name ends the scan, and the children after it are ignored.
        if (b.balise[i1].name==null) return;
        if (b.balise[i1].name.equalsIgnoreCase("name")){
            name=b.balise[i1].content;
        }
        if (b.balise[i1].name.equalsIgnoreCase("desc")){
            desc=b.balise[i1].content;
        }
        if (b.balise[i1].name.equalsIgnoreCase("link")){
            link=b.balise[i1].content;
        }
        if (b.balise[i1].name.equalsIgnoreCase("trkseg")){
            // The array grows by one for each segment, copying the earlier entries, so that
            // segment order is preserved.
            if(this.seg!=null){
                Segment s2[]=new Segment[this.seg.length+1];
                for (i2=0; i2<this.seg.length; i2++)
                    s2[i2]=this.seg[i2];
                this.seg=s2;
            }else
                this.seg=new Segment[1];
            this.seg[this.seg.length-1]=new Segment(b.balise[i1]);
        }
    }
}
}
