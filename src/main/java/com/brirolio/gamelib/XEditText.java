/*
 * Builds one answer field as a RelativeLayout, either a dropdown spinner over game.etiqlist or a
 * multi-line EditText with a column of small image buttons on its right and an image preview below
 * it. create builds the views once and leaves them in rlfull for the caller to attach; remove
 * detaches them by clearing rlfull's parent and resets the field so create can run again. The
 * buttons clear the text, hand the field to the Game for text or media input, or fill it from a
 * file chooser, after which displayimage shows or hides the preview from the text's file
 * extension.
 */
package com.brirolio.gamelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.brirolio.misclib.ChooseFile;
import com.brirolio.misclib.Misc;

// classe de réponse (texte ou variable) 

public class XEditText {

    /**
     * Exists only in text mode; stays null when create built a spinner and after remove.
     */
    public EditText etext;
    public ImageView eimage;
    /**
     * Set only in spinner mode.
     */
    public Spinner espinner;
    private Game game;
    private Activity activity;
    public RelativeLayout rlfull;
    private LinearLayout llbuttons;
	public ImageView button1, button2, button3, button4;
	/**
	 * Wraps game.etiqlist as it stands when create runs.
	 */
	ArrayAdapter<String> adapterspinnerbranch;
    
	public XEditText(Game mygame)
	{
		game = mygame;
		activity=Game.activity;
		// A null rlfull marks the views as not built; create, remove and displayimage all test it.
		rlfull = null;
	}
	
    /**
     * masque bits: IVS_BRANCH spinner instead of text; IVS_TEXT centre button; IVS_MEDIA media
     * button; IVS_PICTURE file chooser button. Calling this again does nothing once rlfull exists,
     * so a different mask needs remove first.
     */
    public void create(int masque) {

    	if (rlfull!=null)
    		return;
    	
    	// rlfull = relative layout global
    	rlfull = new RelativeLayout(activity);    	
    	rlfull.setBackgroundColor(activity.getResources().getColor(R.color.blanc));
    	
    	// llbuttons = layout vertical avec le bouton additionnel et un bouton effacer
    	llbuttons = new LinearLayout(activity);
    	llbuttons.setOrientation(LinearLayout.VERTICAL);    	
    	android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	params.setMargins(Misc.givesize(5), Misc.givesize(5), Misc.givesize(5), Misc.givesize(5));
    	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	llbuttons.setLayoutParams(params);
    	// The fixed id lets the EditText be placed LEFT_OF this column further down.
    	llbuttons.setId(10000);
    	
    	// spinner ?
    	if ((masque & InitVarSeq.IVS_BRANCH) != 0) {
    		
    		espinner = new Spinner (activity, 
    								null,
    								android.R.style.Widget_Spinner, 
    								Spinner.MODE_DROPDOWN
    								);    		
    		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		espinner.setLayoutParams(params);
    		espinner.setId(10001);
    		// Runs before game.etiqlist is handed to the adapter, so the spinner lists whatever
    		// that call leaves in it.
    		game.init_etiqlist(0);
    		adapterspinnerbranch = new ArrayAdapter<String>(activity, 
    				R.layout.spinner_list_item, 
    				game.etiqlist
    				);
			adapterspinnerbranch.setDropDownViewResource(R.layout.spinner_item);
    		espinner.setAdapter(adapterspinnerbranch);
    		espinner.setBackgroundColor(activity.getResources().getColor(R.color.gris_clair));
    		rlfull.addView(espinner); 
    	
    	} else {
    		
    		// One params object is shared by every button, so all of them get the same square
    		// size.
    		LinearLayout.LayoutParams buttonparams=new LinearLayout.LayoutParams(Misc.givesize(25), Misc.givesize(25));
    		
    		// bouton supprimer
    		button1 = new ImageView(Game.activity);
			button1.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button1.setImageResource(R.drawable.ic_close);
			button1.setLayoutParams(buttonparams);
	    	llbuttons.addView(button1);    		    		
        	button1.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// Only the text is cleared; a preview already shown stays until displayimage
        			// runs again.
        			etext.setText("");
        		}
        	});
        	
        	// bouton additionnel = centré ?
        	if ((masque & InitVarSeq.IVS_TEXT)!=0) {
        			button2 = new ImageView(Game.activity);
        			button2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        			button2.setImageResource(R.drawable.ic_center);
        			button2.setLayoutParams(buttonparams);
        			llbuttons.addView(button2);
       		
					button2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Passes this whole field rather than its text, so the Game side can
							// reach etext and the other views.
							game.inputtext(XEditText.this);
							}
					});
            }
        	
        	// bouton additionnel = média ?
        	if ((masque & InitVarSeq.IVS_MEDIA)!=0) {
        		button3 = new ImageView(Game.activity);
	            button3.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            button3.setImageResource(R.drawable.ic_link);
	            button3.setLayoutParams(buttonparams);
	        	llbuttons.addView(button3);
	        	
        		button3.setOnClickListener(new View.OnClickListener() {
	 					@Override
						public void onClick(View v) {
							game.inputmedia(XEditText.this);	
					}
				});
        	}
        	
        	// bouton additionnel = chercher un origine ?
        	if ((masque & InitVarSeq.IVS_PICTURE)!=0) {
        		button4 = new ImageView(Game.activity);
	            button4.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            button4.setImageResource(R.drawable.ic_origine);
	            button4.setLayoutParams(buttonparams);
	        	llbuttons.addView(button4);
	        	button4.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) 
			        {
			    	    // The file extensions are separated by semicolons.
			    	    ChooseFile.init(".jpg;.png;.gif","image/jpeg","Choisir une image","Choisir un JPG/PNG/GIF");
					    ChooseFile.run(new Runnable() { @Override public void run()
					                 {
					    	            	String imgfile = ChooseFile.getresult();
										    // An empty result leaves the field unchanged;
										    // otherwise the chosen path becomes the text and the
										    // preview is refreshed from it.
										    if (!imgfile.isEmpty())
										    {
										    	etext.setText(imgfile);
											    displayimage();
										    }
					                  }
					    				},null, null );
			            }
			    });
        	}
        	
	    	rlfull.addView(llbuttons);

    		// rlfull->etext = zone d'edition variable
   	        etext = new EditText(activity);
   	    	etext.setHint("Valeur");
   	    	etext.setBackgroundColor(activity.getResources().getColor(R.color.blanc));
   	    	etext.setGravity(Gravity.TOP);
   	    	etext.setSingleLine(false);
   	    	// The field starts one line tall and grows up to eight lines as text is entered.
   	    	etext.setLines(1);
   	    	etext.setMaxLines(8);
   	    	etext.setTextSize(18);
   	    	etext.setVerticalScrollBarEnabled(true);
   	    	etext.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
   	    	etext.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION|EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN);
   	    	etext.setPadding(Misc.givesize(4), Misc.givesize(4), Misc.givesize(4), Misc.givesize(4));
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The text fills the width to the left of the button column.
			params.addRule(RelativeLayout.LEFT_OF, llbuttons.getId());
	    	etext.setLayoutParams(params);
	    	// Same id as the spinner; only one of the two is built by a given create, and eimage
	    	// is placed BELOW this id.
	    	etext.setId(10001);
	    	rlfull.addView(etext);
	    	
	    	// rlfull->eimage = image associée (si l'editText est un media)
	    	eimage = new ImageView(activity);
	    	eimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    		params = new RelativeLayout.LayoutParams(Misc.givesize(300), Misc.givesize(225));
		    // In RelativeLayout, -1 is the value of RelativeLayout.TRUE, which turns the rule on.
		    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		    params.addRule(RelativeLayout.BELOW,etext.getId());
		    params.setMargins(0,Misc.givesize(4),0,Misc.givesize(4));
		    eimage.setLayoutParams(params);
		    // Hidden until displayimage finds a loadable image.
		    eimage.setVisibility(View.GONE);
	    	rlfull.addView(eimage);  	

    		}
    	
    }
    
    /**
     * This removes every child of rlfull's parent, not just rlfull. rlfull is dropped too, so a
     * later create builds the field anew.
     */
    public void remove() {
    	if (rlfull!=null) {
    		
    		ViewGroup parent = (ViewGroup) rlfull.getParent();
    		// A parent is null when rlfull was never attached, and then only the fields are reset.
    		if (parent!=null)
    			parent.removeAllViews();
    		// With etext null, displayimage returns false until create runs again.
    		etext = null;
    		rlfull = null;
    	}
    }
    
	// affiche l'image ?
	public boolean displayimage() {
		
		Bitmap image;
		
		// s'il n'est pas encore créé
		if (rlfull==null || etext==null) return false;

		// si le champ se termine par jpg/jpeg/png
		String imgfile = etext.getText().toString();
		// The test is case-sensitive: "a.jpg" passes but "a.JPG" does not, and a match also needs
		// a non-null bitmap.
		if (imgfile.endsWith(".jpg") || imgfile.endsWith(".jpeg") || imgfile.endsWith(".png") ) {
	           // The text goes through Game.gpx.GPXfindfile before Misc.loadbitmap; a null bitmap
	           // falls through to hiding the preview.
	           image = Misc.loadbitmap(Game.gpx.GPXfindfile(imgfile));
	           if (image != null)
	           {
	               eimage.setVisibility(View.VISIBLE);
	               eimage.setImageBitmap(image);
	               return true;
	           }
			}
		// Any other text, or an image that fails to load, hides the preview so nothing from an
		// earlier value stays on screen.
		eimage.setVisibility(View.GONE);
		return false;
	}


    
}
