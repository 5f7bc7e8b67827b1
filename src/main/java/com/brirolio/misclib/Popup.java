/*
 * Builds and shows Android AlertDialog popups in the mode chosen by the opt constant passed to
 * init: context menu, plain or multi-select list, text, color picker, grid, custom layout, or a
 * CSV table that scrolls sideways by swiping. A caller fills liste or listecsv when the mode needs
 * them and calls init to inflate and wire the view. It can then add buttons, a title or text, and
 * calls execute, which creates and shows the dialog. size, nodim, position and close act on that
 * dialog, so they must come after execute. Choices land in itemchoisi, which the callback given to
 * init reads once the popup closes.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.danielnilsson9.colorpickerview.view.ColorPanelView;
import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;
import com.github.danielnilsson9.colorpickerview.view.ColorPickerView.OnColorChangedListener;

import java.util.ArrayList;

// popups avec android dialog
public class Popup
{
	/**
	 * Shared by all instances and set by the one-argument constructor, so a Popup built with the
	 * no-argument one uses whichever Activity was stored last.
	 */
	public static Activity activity;
	private AlertDialog dialog;
	private AlertDialog.Builder alertDialogBuilder;
	/**
	 * Background drawable resource id from init; 0 keeps the default dialog background.
	 */
	private int idback;
	public  View v;
	/**
	 * Items for LISTE, LISTESELECT and GRID; it must be assigned before init, which hands it to
	 * the adapter.
	 */
	public  Liste[] liste;
	/**
	 * Rows of cells for LISTECSV, also assigned before init.
	 */
	public  ArrayList<ArrayList<String>> listecsv;
	/**
	 * nbbouton counts buttons added since init and picks the next free slot; posh is the first
	 * shown CSV column and never goes below -1.
	 */
	public  int nbbouton,posh;
	public  boolean cancellable;
	private Runnable callback;
	/**
	 * Result for the callback: the tapped position in list and grid modes, the picked color in
	 * COLOR mode, or the tag of the pressed button.
	 */
	public  int itemchoisi;
	/**
	 * X position where the last touch went down on the CSV list, compared on release to detect a
	 * swipe.
	 */
	private float downx;
	/**
	 * Length of the longest CSV row, which limits how far posh can move right.
	 */
	private int poshmax;
	private int typepopup;
	public static final int MENU=1;
	public static final int LISTE=2;
	public static final int TEXT=3;
	public static final int OTHER=4;
	public static final int COLOR=5;
	public static final int DATE=6;
	public static final int GRID=7;
	public static final int LISTESELECT=8;
	public static final int LISTECSV=9;
	
	/**
	 * Leaves the shared activity as it is, so one must already have been stored.
	 */
	public Popup()
	{
	}
	
	public Popup(Activity act)
	{
		activity=act;
	}
	
	/**
	 * Needs the dialog from execute. Only OTHER mode runs the callback here; the other modes'
	 * listeners run it themselves after close, so it is not run twice.
	 */
	public void close()
	{
		dialog.cancel();
		if(typepopup==OTHER&&callback!=null)
			callback.run();
	}

	// fonction d'initialisation de base
	public void init(int opt,Runnable call,boolean cancel,int position,int fond,int ligne)
	{
		// position changes meaning with the mode: the first shown row for LISTE and LISTECSV, the
		// starting color for COLOR, or a layout resource id for OTHER. ligne is the starting
		// column for LISTECSV. nbbouton is reset, so a reused Popup fills buttons from the first
		// slot again.
		typepopup=opt;
		callback=call;
		cancellable=cancel;
		nbbouton=0;
		idback=fond;
		alertDialogBuilder=new AlertDialog.Builder(activity);
		LayoutInflater inflater=activity.getLayoutInflater();
	    switch(opt)
	    {
	    // Each tap flips a row's Liste state between SELECTED and 0 and keeps its checkbox in
	    // step. The popup stays open until the valid button; the caller then reads the states from
	    // liste.
	    case LISTESELECT:
			v=inflater.inflate(R.layout.popuplistselect,null);
			ListView listSelect=(ListView)v.findViewById(R.id.list);
			listSelect.setAdapter(new ListAdapterSelect(activity,liste));
			listSelect.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent,View view,int position,long id)
				{
					CheckBox cocher=(CheckBox)view.findViewById(R.id.check);
					if(liste[position].state==Liste.SELECTED)
					{
						liste[position].state=0;
						cocher.setChecked(false);
					}
					else
					{
						liste[position].state=Liste.SELECTED;
						cocher.setChecked(true);
					}
				}
			});
			v.findViewById(R.id.valid).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// close does not run the callback in this mode, so it runs once, here.
					close(); // ferme la popup
					if(callback!=null)
						callback.run();
				}
			});
	    	break;
	    case LISTE: // mode liste
			v=inflater.inflate(R.layout.popuplist,null);
			ListView listview=(ListView)v.findViewById(R.id.list);
			listview.setAdapter(new ListAdapter(activity,liste));
			listview.setSelection(position);
			listview.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent,View view,int position,long id)
				{
					// Stored before closing so the callback sees the tapped row.
					itemchoisi=position;
				    close(); // ferme la popup
				    activity.runOnUiThread(new Runnable()
				    {
				    	public void run()		 
				    	{
							if(callback!=null)
								callback.run();
				    	}
				    });
				}
			});
			break;
	    case TEXT: // texte
			v=inflater.inflate(R.layout.popuptext,null);
	    	break;
	    case COLOR: // color picker
			v=inflater.inflate(R.layout.colorpicker,null);
			ColorPanelView anciencouleur=(ColorPanelView)v.findViewById(R.id.colorpickerview__color_panel_old);
			// Both panels start at the color passed as position; only the new panel follows the
			// picker.
			anciencouleur.setColor(position);
			ColorPanelView nouvellecouleur=(ColorPanelView)v.findViewById(R.id.colorpickerview__color_panel_new);
			nouvellecouleur.setColor(position);
			((ColorPickerView)v.findViewById(R.id.colorpickerview__color_picker_view)).setOnColorChangedListener(new OnColorChangedListener()
			{
				public void onColorChanged(int color)
				{
					((ColorPanelView)v.findViewById(R.id.colorpickerview__color_panel_new)).setColor(color);
				}
			});
			v.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Closes without the callback and leaves itemchoisi unchanged.
					close(); // ferme la popup
				}
			});
			v.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ColorPickerView colorPicker=(ColorPickerView)v.findViewById(R.id.colorpickerview__color_picker_view);
				    itemchoisi=colorPicker.getColor();
					close(); // ferme la popup
					if(callback!=null)
						callback.run();
				}
			});
	    	break;
	    case LISTECSV: // liste csv
	    	// poshmax takes the longest row: rows of 3, 7 and 5 cells give 7.
	    	poshmax=0;
			for(int i=0;i<listecsv.size();i++)
				if(listecsv.get(i).size()>poshmax)
					poshmax=listecsv.get(i).size();
			v=inflater.inflate(R.layout.popuplist,null);
			listview=(ListView)v.findViewById(R.id.list);
			posh=ligne;
			listview.setAdapter(new ListAdapterCSV(activity,listecsv,posh));
			listview.setSelection(position);
			listview.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent,View view,int position,long id)
				{
					itemchoisi=position;
				    close(); // ferme la popup
				    activity.runOnUiThread(new Runnable()
				    {
				    	public void run()		 
				    	{
							if(callback!=null)
								callback.run();
				    	}
				    });
				}
			});
			listview.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View view,MotionEvent touch)
				{
					ListView listView;
					switch(touch.getAction())
					{
					case MotionEvent.ACTION_DOWN :
						downx=touch.getX();
						break;
					case MotionEvent.ACTION_UP :
						// A release more than 100 px left of the press shows the next column. A
						// release more than 100 px to the right shows the previous one. Smaller
						// moves are left as taps or scrolls.
						float diffX=touch.getX()-downx;
						listView=(ListView)view.findViewById(R.id.list);
						if(diffX<-100)
						{
							// Moving right stops once posh+3 would pass poshmax. With poshmax 7,
							// posh goes from 4 to 5 and then stays at 5. The adapter is refreshed
							// even when posh did not change.
							if(posh+3<=poshmax)
								posh++;
							if(listView!=null)
								((ListAdapterCSV)listView.getAdapter()).moveadapter(posh);
						}
						else if(diffX>100)
						{
							posh--;
							if(posh<-1)
								posh=-1;
							if(listView!=null)
								((ListAdapterCSV)listView.getAdapter()).moveadapter(posh);
						}
				        break;
					case MotionEvent.ACTION_MOVE :
				        break;
					}
					// Returning false leaves the event to the ListView, so row taps and vertical
					// scrolling still work.
					return false;
				}
			});
			break;
	    case GRID: // mode grille
			v=inflater.inflate(R.layout.popupgrid,null);
			GridView gridview=(GridView)v.findViewById(R.id.grid);
			gridview.setColumnWidth(Misc.givesize(150));
			gridview.setAdapter(new GridAdapter(activity,liste));
			gridview.setOnItemLongClickListener(new OnItemLongClickListener()
			{
				public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id)
				{
					String t=liste[position].text+"\n"+liste[position].text2;
					Toast.makeText(activity,t,Toast.LENGTH_SHORT).show();
					// Returning true consumes the long press, so the item click listener does not
					// fire as well.
					return true;
				}
			});
			gridview.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent,View view,int position,long id)
				{
					itemchoisi=position;
				    close(); // ferme la popup
				    activity.runOnUiThread(new Runnable()
				    {
				    	public void run()
				    	{
				    		callback.run();
				    	}
				    });
				}
			});
	    	break;
	    case OTHER: // dans le cas où ce n'est pas un template
	    	// Here position is a layout resource id.
	    	v=inflater.inflate(position,null);
	    	break;
	    case MENU: // mode menu
	    	// This layout holds the six buttons button1001 to button1006. ajoutbouton fills them
	    	// in order and execute removes the unused ones.
	    	v=inflater.inflate(R.layout.popupcontact,null);
			break;
	    }
	}

	public void clean(Fichier[] contacts)
	{
		// The cast to ListAdapter fits the LISTE mode list only; the items are replaced with
		// contacts and the list is redrawn.
		ListAdapter adapter=(ListAdapter)((ListView)v.findViewById(R.id.list)).getAdapter();
		adapter.change(contacts);
		adapter.notifyDataSetChanged();
	}
	
	public void execute()
	{
		// Call this after init and after every ajoutbouton call. Slots from nbbouton to 5 are
		// removed: with 2 buttons added, button1003 to button1006 go.
		if(typepopup==MENU)
		{
			for(int i=nbbouton;i<6;i++) // enleve les boutons vides du menu contexuel
			{
				Button bouton=null;
				switch(i)
				{
				case 0:
					bouton=(Button)v.findViewById(R.id.button1001);
			    	break;
				case 1:
					bouton=(Button)v.findViewById(R.id.button1002);
			    	break;
				case 2:
					bouton=(Button)v.findViewById(R.id.button1003);
			    	break;
				case 3:
					bouton=(Button)v.findViewById(R.id.button1004);
			    	break;
				case 4:
					bouton=(Button)v.findViewById(R.id.button1005);
			    	break;
				case 5:
					bouton=(Button)v.findViewById(R.id.button1006);
			    	break;
				}
				ViewGroup parent=(ViewGroup)bouton.getParent();
				if(parent!=null)
					parent.removeView(bouton);
			}
		}
		// From here on, dialog exists for size, nodim, position and close.
		dialog=alertDialogBuilder.create();
		if(idback!=0)
			dialog.getWindow().setBackgroundDrawableResource(idback); // fond de la popup
		if(typepopup!=MENU)
			dialog.getWindow().getAttributes().windowAnimations=R.style.PauseDialogAnimation;
		// The view fills the dialog with no spacing around it.
		dialog.setView(v,0,0,0,0);
		// cancellable controls both taps outside the popup and the back key.
		dialog.setCanceledOnTouchOutside(cancellable);
		dialog.setCancelable(cancellable);
		dialog.show();
	}

	public void size(int width,int height)
	{
		dialog.getWindow().setLayout(width,height);
	}

	public void nodim()
	{
		dialog.getWindow().setDimAmount(0);
	}
	
	public void position(int x,int y)
	{
	    WindowManager.LayoutParams layout=dialog.getWindow().getAttributes();
		// TOP|LEFT makes x and y pixel offsets from the top-left corner, and the window animation
		// is turned off.
		layout.gravity=Gravity.TOP|Gravity.LEFT;
		layout.x=x;
		layout.y=y;
		dialog.getWindow().setAttributes(layout);
		dialog.getWindow().getAttributes().windowAnimations=0;
	}

	// complète le texte avec autant d'espaces que de points nécessaires pour atteindre la largeur voulue, pour l'affichage du menu contexuel
	private String expandstring(String nom,int taille,int sizemax)
	{
		// Measures "   "+nom at text size Misc.givesize(taille) and appends dots, counting them,
		// until the text reaches Misc.givesize(sizemax). The text is then rebuilt with that many
		// spaces instead: if three dots were needed, the result is three spaces, nom, then three
		// spaces. Text already wide enough comes back with only the leading spaces.
		int i=0;
		Paint param=new Paint(Paint.ANTI_ALIAS_FLAG);
		param.setColor(Color.rgb(0,0,0));
		param.setTextSize(Misc.givesize(taille));
		sizemax=Misc.givesize(sizemax);
		String texte="   "+nom; // ajoute des espaces au début pour les icones
		Rect bounds=new Rect();
		param.getTextBounds(texte,0,texte.length(),bounds);
		if(bounds.width()<sizemax)
		{
			while(bounds.width()<sizemax)
			{
				texte+=".";
				i++;
				param.getTextBounds(texte,0,texte.length(),bounds);
			}
			texte="   "+nom; // ajoute des espaces au début pour les icones
			for(int j=0;j<i;j++)
				texte+=" ";
		}
		return texte;
	}

	// bouton de base
	private void click(View button)
	{
		// The tag is the nombouton given to ajoutbouton; callback must not be null here.
		itemchoisi=(Integer)button.getTag();
		callback.run();
	}

	// met un titre s'il y a une dialog
	public void titre(String t)
	{
		TextView titrepopup=(TextView)v.findViewById(R.id.textTitre);
		if(titrepopup!=null)
		{
			// A null title shrinks the text to size 2 and empties it. Layouts without textTitre
			// are left alone.
			if(t!=null)
				titrepopup.setText(t);
			else
			{
				titrepopup.setTextSize(2);
				titrepopup.setText("");
			}
		}
	}

	// ajoute le texte
	public void content(String t,boolean centrer)
	{
		TextView textpopup=(TextView)v.findViewById(R.id.textAll);
		// Only TEXT mode shows content; t is parsed as HTML, so its tags style the text.
		if(textpopup!=null&&t!=null&&typepopup==TEXT)
		{
			textpopup.setText(Html.fromHtml(t));
			if(centrer)
				textpopup.setGravity(Gravity.CENTER);
		}
	}

	// ajout d'un bouton
	public void ajoutbouton(int idicone,int idtexte,int nombouton)
	{
		Button button=null;
		// nbbouton picks the slot, and only slots 0 to 5 exist, so at most six buttons can be
		// added between init and execute.
		switch(nbbouton)
		{
		case 0:
			button=(Button)v.findViewById(R.id.button1001);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Uses dialog.cancel rather than close, so in OTHER mode the callback runs
					// only once, through click.
					dialog.cancel(); // ferme la dialog dans tous les cas
					click(view);
				}
			});
			break;
		case 1:
			button=(Button)v.findViewById(R.id.button1002);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.cancel(); // ferme la dialog dans tous les cas
					click(view);
				}
			});
			break;
		case 2:
			button=(Button)v.findViewById(R.id.button1003);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.cancel(); // ferme la dialog dans tous les cas
					click(view);
				}
			});
			break;
		case 3:
			button=(Button)v.findViewById(R.id.button1004);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.cancel(); // ferme la dialog dans tous les cas
					click(view);
				}
			});
			break;
		case 4:
			button=(Button)v.findViewById(R.id.button1005);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.cancel(); // ferme la dialog dans tous les cas
					click(view);
				}
			});
			break;
		case 5:
			button=(Button)v.findViewById(R.id.button1006);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.cancel(); // ferme la dialog dans tous les cas
					click(view);
				}
			});
			break;
		}
		button.setTag(nombouton);
		button.setTransformationMethod(null); // évite la mise en majuscule lorsque c'est affiché
		// The label is padded to a width of 150 at text size 15.
		button.setText(expandstring(activity.getResources().getString(idtexte),15,150)); // titre après avoir retaillé en fonction de la taille utile du bouton, pour le centrage
		if(idicone!=-1) // boutons du menu contextuel
		{
			// Icon size comes from the popup_button_heigth pixel size: with 96 px and a density of
			// 2, 96*3/2 gives 144, then 72, then 36, which is passed to Misc.resize.
			Drawable image=Misc.resize(idicone,(int)((int)(activity.getResources().getDimensionPixelSize(R.dimen.popup_button_heigth)*3/2/Misc.getdensity())/Misc.getdensity()),0);
			button.setCompoundDrawablesWithIntrinsicBounds(image,null,null,null);
		}
		else // boutons des dialogs
			button.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.vide1px),null,null,null);
		nbbouton++;
	}
}
