/*
 * Binds a ListView to an array of Liste rows through a VarAdapter, remembers the first visible
 * row, and supports reordering by drag and drop. A long press starts a drag labelled "liste",
 * hides the row and adds Liste.DRAG to its state. The list's drag listener scrolls near the edges
 * while dragging. On drop it turns the y position into a row boundary in enddragpos and runs one
 * of the drop callbacks chosen by comparing it with startdragpos.
 */
package com.brirolio.gamelib;

import android.app.Activity;
import android.content.ClipData;
import android.os.Build;
import android.view.DragEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brirolio.misclib.Liste;
import com.brirolio.misclib.ParamRunnable;

public class GameListe {
    private Activity activity;
    private ListView lv;
    private Liste[] lst;
    /**
     * First visible row, updated by the scroll listener on Android M and later only, and used by
     * init when pos is negative.
     */
    private int position;
    private VarAdapter adapter;
    private int startdragpos;
    private int enddragpos;
    /**
     * Drop callbacks: callhaut for a drop above the dragged row, callbas for one further below,
     * callidem for a drop next to it, and callcancel at the end of every drag.
     */
    private ParamRunnable callhaut,callbas,callidem,callcancel;

    public GameListe( Activity act) {
        activity=act;
        position=0;
        lv=null;
        lst=null;
        adapter=null;
    }

    /**
     * Must run before initdrag, because setlv clears the click, long-click and drag listeners;
     * calling it afterwards removes drag handling.
     */
    public void init(ListView l, int pos, Liste[] s) {
        if (pos<0) pos=position;
        setlv(l);
        setlst(s);
        lv.setSelection(pos);
    }

    public ListView getlv() {
        return lv;
    }


    public Liste[] getlst() {
        return lst;
    }

    public int getstartdragpos() {
        return startdragpos;
    }

    public int getenddragpos() {
        return enddragpos;
    }



    private void setlv(ListView l) {
        lv=l;
        if (lv==null) return;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    position=firstVisibleItem;
                }
            });
        lv.setOnItemClickListener(null);
        lv.setOnItemLongClickListener(null);
        lv.setOnDragListener(null);
    }

    public void setlst(Liste[] s) {
        lst=s;
        if (s==null) {
            if (lv!=null) lv.setAdapter(null);
            return;
        }
        // Reuses the adapter only while it is still the one attached, swapping in the new array;
        // otherwise a fresh VarAdapter is attached. A non-null array needs lv already set, since
        // lv is dereferenced here.
        if (adapter!=null && lv.getAdapter()==adapter) {
            adapter.liste=lst;
            adapter.notifyDataSetChanged();
            return;
        }
        adapter = new VarAdapter(activity,lst);
        lv.setAdapter(adapter);
    }

    public void initdrag(ParamRunnable crh,ParamRunnable crb,
                         ParamRunnable cri,ParamRunnable crc) {
        if (lv==null) return;
        callhaut=crh; callbas=crb;
        callidem=cri; callcancel=crc;
        lv.setOnItemLongClickListener(
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ClipData data = ClipData.newPlainText("liste", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                    view.startDrag(data, shadowBuilder, view,0 );
                    view.setVisibility(View.INVISIBLE);
                    startdragpos=position;
                    // Adds DRAG to the dragged item's state while it is dragged; the drop handler
                    // subtracts it again.
                    lst[startdragpos].state+=Liste.DRAG;
                    return true;
                }
            });
        lv.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                final int action = event.getAction();
                switch(action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Returning false for a drag not labelled "liste" means this listener gets
                        // no further events for that drag.
                        if (!((String)event.getClipDescription().getLabel()).contentEquals("liste")) return false;
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        if (event.getX()<0 || event.getX()>lv.getWidth()) return true;
                        // The first visible child's height serves as the row height. The list
                        // scrolls one row up when the pointer is within one row of the top, and
                        // one row down when within one row of the bottom, unless it is already at
                        // that end.
                        View listechild=lv.getChildAt(0);
                        float scrolldown=lv.getHeight()-event.getY();
                        if (event.getY()<listechild.getHeight() && lv.getFirstVisiblePosition()>0 ) {
                            lv.smoothScrollToPosition(lv.getFirstVisiblePosition()-1);
                        }
                        if (scrolldown<listechild.getHeight() && lv.getLastVisiblePosition()<lst.length-1 ) {
                            lv.smoothScrollToPosition(lv.getLastVisiblePosition()+1);
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // A drag released where no drop was taken: the item's DRAG is removed and its
                        // row shown again.
                        if (!event.getResult()) {
                            lst[startdragpos].state-=Liste.DRAG;
                            if (adapter!=null) adapter.notifyDataSetChanged();
                        }
                        if (callcancel!=null) callcancel.run();
                        break;
                    case DragEvent.ACTION_DROP:
                        // DRAG is removed before the horizontal check so the state is restored
                        // even for a drop outside the list.
                        lst[startdragpos].state-=Liste.DRAG;
                        // Returning true marks the drop as handled, so ACTION_DRAG_ENDED sees a
                        // true result and does not subtract DRAG a second time.
                        if (event.getX()<0 || event.getX()>lv.getWidth()) return true;
                        View listechild1=lv.getChildAt(0);
                        // Adds the offset from the first child's top, the rows scrolled past and
                        // half a row, so the division rounds to the nearest row boundary. With 100
                        // px rows, first visible row 3, child top -40 and y 130:
                        // 130+40+300+50=520, giving enddragpos 5.
                        float enddrag=event.getY()-listechild1.getTop()+
                                lv.getFirstVisiblePosition()*listechild1.getHeight()+
                                activity.getResources().getDimension(R.dimen.gamelist_height)/2;
                        if (enddrag<0) enddrag=0;
                        enddragpos=(int)(enddrag/activity.getResources().getDimension(R.dimen.gamelist_height));
                        // enddragpos counts boundaries, so start and start+1 are the gaps on
                        // either side of the dragged row and go to callidem. Smaller values go to
                        // callhaut and larger ones to callbas.
                        if (enddragpos<startdragpos) {
                            if (callhaut!=null) callhaut.run();
                        }
                        else if (enddragpos>startdragpos+1) {
                            if (callbas!=null) callbas.run();
                        }
                        else {
                            if (callidem!=null) callidem.run();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }
}
