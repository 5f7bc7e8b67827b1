package com.brirolio.gamelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.User;
import com.brirolio.misclib.ViewHolder;

import java.io.File;

/**
 * List adapter that draws each Liste entry as one row and writes checkbox and expand state back
 * into the entry's state bits: SELECTED checked, DRAG hidden, CANSELECT has checkbox,
 * EXPANDABLE has a "more" toggle, EXPANDED expanded.
 */
public class VarAdapter extends BaseAdapter {

	int nbitem;
	Liste liste[];
    Activity activity;
	
	public VarAdapter(Activity activity, Liste liste[]) {

		 this.activity = activity;
		 this.liste = liste;
		 // nbitem is set once here, but getCount reads liste.length directly, so the count always
		 // follows the array given here.
		 nbitem = liste.length;
	}
	
	@Override
	public int getCount() {

		return liste.length;
	}

	@Override
	public Object getItem(int position) {

		// getItem returns null and getItemId returns 0, so anything that looks rows up by item or
		// id gets nothing useful.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {

		return 0;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		ViewHolder holder;
	    
	    if (view == null) {
	    	LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    	view = inflater.inflate(R.layout.listevar, parent, false);
	    	holder = new ViewHolder();
	    	holder.v = view;
	    	holder.text = (TextView) view.findViewById(R.id.txttitre); 
	    	holder.text2 = (TextView) view.findViewById(R.id.txtvar);
	    	holder.etiq = (TextView) view.findViewById(R.id.txtetiq);
	        holder.img = (ImageView) view.findViewById(R.id.img);  
	    	holder.img2 = (ImageView) view.findViewById(R.id.img2);
	    	holder.img3 = (ImageView) view.findViewById(R.id.img3);
	    	holder.thumb = (ImageView) view.findViewById(R.id.thumb);
	    	holder.typ = (ImageView) view.findViewById(R.id.typ);
	    	holder.cb = (CheckBox) view.findViewById(R.id.cbselect);
	    	holder.ll = (LinearLayout) view.findViewById(R.id.llnum);
	    	holder.numligne = (TextView) view.findViewById(R.id.txtnumligne);
	    	holder.more = (TextView) view.findViewById(R.id.txtmore);
	    	view.setTag(holder);
	    } else
	        holder = (ViewHolder) view.getTag();

	    // propriétés générales
	    
	    if ((liste[pos].state & Liste.DRAG) != 0)
	    	view.setVisibility(android.view.View.INVISIBLE);
	    else
	    	view.setVisibility(android.view.View.VISIBLE);
	    
	    // si la case est cochable
	    if ((liste[pos].state & Liste.CANSELECT)==0) {
	    	holder.cb.setVisibility(View.GONE);
	    } else {
	    	holder.cb.setVisibility(View.VISIBLE);
	    	// The position is stored on the checkbox so the shared listener updates the row it is
	    	// bound to now, not the row it was created for.
	    	holder.cb.setTag(pos);
	    	if ((liste[pos].state & Liste.SELECTED)==0)
	    		holder.cb.setChecked(false);
	    	else
	    		holder.cb.setChecked(true);
	        holder.cb.setOnClickListener(new View.OnClickListener() {
	            public void onClick(final View v) {
	                CheckBox cb = (CheckBox) v;
	                if (cb.isChecked())
	                	liste[(Integer) cb.getTag()].state |= Liste.SELECTED;
	                else
	                	liste[(Integer) cb.getTag()].state ^= Liste.SELECTED;
	            }
	        });
	    }
	    
	    // holder.pos is what the image click listeners read, so it has to be updated on every
	    // bind.
	    holder.pos = pos;
	    
	    // couleur de fond
	    view.setBackgroundColor(liste[pos].coul);
	    
	    // etiquette et numéro de ligne ?
	    if (liste[pos].etiq != null) {
			holder.ll.setVisibility(View.VISIBLE);
	    	holder.etiq.setText(liste[pos].etiq);
	    	// The "more" click handler below parses numligne as the index into liste, so text3
	    	// must hold the row's decimal position. Anything else throws NumberFormatException or
	    	// points at another entry.
	    	holder.numligne.setText(liste[pos].text3);
	    		
	    		// s'il y a un "more"
	    		if ((liste[pos].state & Liste.EXPANDABLE) == 0) {
	    			holder.more.setText("");
	    			
					// set layout params
					android.view.ViewGroup.LayoutParams params = holder.v.getLayoutParams();
					// This changes the existing LayoutParams in place without requestLayout; it
					// takes effect when the list lays the row out after getView.
					params.height = (int) activity.getResources().getDimension(R.dimen.gamelist_height);
					
	    		} else {
	    			if ((liste[pos].state & Liste.EXPANDED) == 0) {
	    				holder.more.setText(">");
	    				// set layout params
						android.view.ViewGroup.LayoutParams params = holder.v.getLayoutParams();
						params.height = (int) activity.getResources().getDimension(R.dimen.gamelist_height);
						
	    			} else {
	    				holder.more.setText("V");
	    				// set layout params
						android.view.ViewGroup.LayoutParams params = holder.v.getLayoutParams();
						// Expanded rows are three times the standard height, e.g. 3 x 48 = 144 if
						// gamelist_height is 48.
						params.height = 3*(int) activity.getResources().getDimension(R.dimen.gamelist_height);
					}
	    			
	    			// récupérer le bouton more au click
	    			holder.more.setTag(holder);
					// ajouter le listener
	    			holder.more.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// trouver lequel a été cliqué
			    			ViewHolder vh = (ViewHolder) v.getTag();
			    			int numpos = Integer.valueOf(vh.numligne.getText().toString());
	                		if ((liste[numpos].state & Liste.EXPANDED) == 0) {
	                			vh.more.setText("V");
	                			// Adding or subtracting EXPANDED is only correct because that bit was
	                			// just tested; it toggles that bit without touching the others.
	                			liste[numpos].state += Liste.EXPANDED;
								
								// set layout params
								android.view.ViewGroup.LayoutParams params = vh.v.getLayoutParams();
								params.height = 3*(int) activity.getResources().getDimension(R.dimen.gamelist_height);
								// Here the height changes after the row is already laid out, so
								// requestLayout is needed for the new height to show.
								vh.v.requestLayout();
	                			
	                		} else {
	                			vh.more.setText(">");
	                			liste[numpos].state -= Liste.EXPANDED;
	                			
								// set layout params
								android.view.ViewGroup.LayoutParams params = vh.v.getLayoutParams();
								params.height = (int) activity.getResources().getDimension(R.dimen.gamelist_height);
								vh.v.requestLayout();
	                		}
						}
					});
	    		}
	    } else {
			holder.ll.setVisibility(View.GONE);
			// set layout params
			android.view.ViewGroup.LayoutParams params = holder.v.getLayoutParams();
			params.height = (int) activity.getResources().getDimension(R.dimen.gamelist_height);
	    }
	    
	    // taille des textes
	    if (!User.tablet) {
	    	holder.text.setTextSize(15);
	    	holder.text2.setTextSize(12);
	    	holder.etiq.setTextSize(10);
	    }
	    
		// text
	    holder.text.setText(liste[pos].text);
	    
	    // deuxième texte ?
	    if (liste[pos].text2!=null && !liste[pos].text2.isEmpty()) {
	    	holder.text2.setVisibility(View.VISIBLE);
	    	holder.text2.setText(liste[pos].text2);
	    } else
	    	holder.text2.setVisibility(View.GONE );
	    
	    // image en tête gauche
	    if (liste[pos].typ != 0)
	    	holder.typ.setImageDrawable(activity.getResources().getDrawable(liste[pos].typ));
	    else
	    	if (liste[pos].bmpimg != null)
	        	holder.typ.setImageBitmap(liste[pos].bmpimg);
	    	else
	    		holder.typ.setImageResource(R.drawable.vide1px);
	    
	    	
	    // image centrale
	    if (liste[pos].nameimg != null) {
			holder.img.setVisibility(View.VISIBLE);
			holder.img.setImageBitmap(Misc.loadassetbitmap(liste[pos].nameimg));
			holder.img.setTag(holder);
			// le callback doit être appelé si l'objet a été cliqué ?
			// A recycled row drops the listeners of its former entry.
			holder.img.setOnClickListener(null);
			if (liste[pos].call!=null)
			   	holder.img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// trouver lequel a été cliqué
				    			ViewHolder vh = (ViewHolder) v.getTag();
				    			// setup le paramètre
				    			liste[vh.pos].call.setparam(liste[vh.pos]);
				    			liste[vh.pos].call.run();
							}
					   	});
	    } else {
	    	// pas d'image : reserver la place ?
	       	if (liste[pos].namethumb != null)
	       		holder.img.setVisibility(View.INVISIBLE);
	       	else
	       		holder.img.setVisibility(View.GONE);
	    }
	    	
	    // seconde image à droite
	    if (liste[pos].nameimg2 != null) {
			holder.img2.setVisibility(View.VISIBLE);
			holder.img2.setImageBitmap(Misc.loadassetbitmap(liste[pos].nameimg2));
			holder.img2.setTag(holder);
			// le callback doit être appelé si l'objet a été cliqué ?
			holder.img2.setOnClickListener(null);
			if (liste[pos].call2!=null)
			   	holder.img2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// trouver lequel a été cliqué
				    			ViewHolder vh = (ViewHolder) v.getTag();
				    			// setup le paramètre
				    			liste[vh.pos].call2.setparam(liste[vh.pos]);
				    			liste[vh.pos].call2.run();
							}
					   	});
	    } else {
	    	// pas d'image : reserver la place ?
	       	if (liste[pos].namethumb != null)
	       		holder.img2.setVisibility(View.INVISIBLE);
	       	else
	       		holder.img2.setVisibility(View.GONE);
	    }
	    
	    // troisieme image ?
	    if (liste[pos].nameimg3 != null) {
			holder.img3.setVisibility(View.VISIBLE);
			Bitmap b = Misc.loadassetbitmap(liste[pos].nameimg3);
			if (b==null)
				b = Misc.loadbitmap(Misc.givefile(liste[pos].nameimg3));
			holder.img3.setImageBitmap(b);
			holder.img3.setTag(holder);
			// le callback doit être appelé si l'objet a été cliqué ?
			holder.img3.setOnClickListener(null);
			if (liste[pos].call3!=null)
			   	holder.img3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// trouver lequel a été cliqué
				    			ViewHolder vh = (ViewHolder) v.getTag();
				    			// setup le paramètre
				    			liste[vh.pos].call3.setparam(liste[vh.pos]);
				    			liste[vh.pos].call3.run();
							}
					   	});
	    } else {
	    	// pas d'image : reserver la place ?
	    	if (liste[pos].namethumb != null)
	    		holder.img3.setVisibility(View.INVISIBLE);
	       	else
	    		holder.img3.setVisibility(View.GONE);
	    }
	    
	    // thumbnail ?
	    if (liste[pos].namethumb != null) {
	    	holder.thumb.setVisibility(View.VISIBLE);
	    	
	    	// thumbnail couleur?
	    	if (liste[pos].namethumb.startsWith("#")) {
	    		// en cas d'erreur, forcer une couleur par défaut
	    		try {
	    			holder.thumb.setBackgroundColor(Color.parseColor(liste[pos].namethumb));
	    		} catch (NumberFormatException nfe) {
	    			// Color.parseColor throws IllegalArgumentException for an unknown color.
	    			// NumberFormatException is a subclass of it, so only bad hex digits land here.
	    			holder.thumb.setBackgroundColor(Color.parseColor("#FFC0C0FF")); 
	    		}
	    		// Clears the bitmap so a colour thumbnail does not show a photo left over from a
	    		// recycled row.
	    		holder.thumb.setImageBitmap(null);
	    	}  else {
				// créer un thumbnail à partir d'une photo sinon ?
				if (!Misc.existthumb(liste[pos].namethumb, Game.gpx.pref.filesdir))
				{
					File f = Misc.existimage(liste[pos].namethumb, Game.gpx.pref.filesdir);
					if (f!=null) {
						Bitmap bmpthumb = Misc.loadbitmap(f);
						// The thumbnail is created once from the full image and then read from
						// thumbs/ on later binds.
						Misc.createthumb(bmpthumb, liste[pos].namethumb);		
					}
				}
				
				// affichage thumb
				Bitmap thumb = Misc.loadbitmap(Misc.givefile("thumbs/"+liste[pos].namethumb));
		    	// If the thumbnail fails to load, the previous bitmap stays in a recycled view.
		    	if (thumb!=null) {
					holder.thumb.setImageBitmap(thumb);
		    	}
	    	}
	    } else
	    	holder.thumb.setVisibility(View.GONE);
	    
	
	    return(view);
	}

}
