/*
 * Adapts a Liste array to rows inflated from R.layout.liste, each with two text views, a main
 * image and two clickable side images. getView reuses recycled rows through the ViewHolder tag and
 * resets colours, texts, images and listeners for the current item. Images come from a bitmap held
 * by the item or are decoded from an asset file the item names; with neither, R.drawable.vide1px
 * is shown. Clicking a side image passes the item to its call or call2 runnable through setparam
 * before running it.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

	//se base sur le layout liste.xml

public class ListAdapter extends BaseAdapter {
    Activity activity;
	Liste[] liste;
	/**
	 * Row count, taken from the array length when the array is set.
	 */
	int nbitem;
	
	public ListAdapter(Activity activity,Liste[] listechaine) {
		this.activity = activity;
		liste=listechaine;
		nbitem=listechaine.length;
	}

	/**
	 * The list view is not notified here; it shows the new array only after notifyDataSetChanged
	 * or its next redraw.
	 */
	public void change(Liste[] listechaine) {
		liste=listechaine;
		nbitem=listechaine.length;
	}	
		
	@Override
	public int getCount() {
		return(nbitem);
	}

	/**
	 * Items are not exposed through the adapter; rows are built only from the array in getView.
	 */
	@Override
	public Object getItem(int position) {
		return(null);
	}

	@Override
	public long getItemId(int position) {
		return(0);
	}
	
	@Override
	public int getViewTypeCount() {
	    	return(1);
	}
	
	@Override
	public int getItemViewType(int position) {
	    	return(0);
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
	  ViewHolder holder = null;
	  // A fresh row is inflated without attaching it to the parent, and its views are cached in a
	  // holder stored as the row's tag.
	  if (v == null) {
	      LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      v = inflater.inflate(R.layout.liste, parent,false);  
	      holder=new ViewHolder();
	      holder.v=v;
	      holder.text=(TextView)v.findViewById(R.id.titre);
	      holder.text2=(TextView)v.findViewById(R.id.titre2);
	      holder.img=(ImageView)v.findViewById(R.id.img);
	      holder.img2=(ImageView)v.findViewById(R.id.img2);
	      holder.img3=(ImageView)v.findViewById(R.id.img3);
	      v.setTag(holder);
	  }
	  else
		  holder = (ViewHolder)v.getTag();

	  holder.v.setBackgroundColor(liste[position].coul);
	  // The position is stored so click listeners, which read the holder through the view tag, act
	  // on the item the row currently shows.
	  holder.pos=position;
	  holder.text.setBackgroundColor(liste[position].coul);
	  holder.text2.setBackgroundColor(liste[position].coul);
	  holder.text.setText(liste[position].text);
	  holder.text2.setText(liste[position].text2);

      // An item's ready bitmap takes precedence over its asset name; with neither, a blank
      // drawable clears any image left from a recycled row.
      if (liste[position].bmpimg!=null)
          holder.img.setImageBitmap(liste[position].bmpimg);
      else
          if (liste[position].nameimg!=null) {
	          AssetManager assets = activity.getAssets();
	          InputStream buffer;
	          try {
		          buffer = assets.open(liste[position].nameimg);
		          BitmapFactory.Options options = new BitmapFactory.Options(); 
		          // Decodes a mutable bitmap from the asset stream; on IOException the image view
		          // is not updated.
		          options.inMutable=true;
		          Bitmap bmp = BitmapFactory.decodeStream(buffer,null,options);
		          holder.img.setImageBitmap(bmp);
	         } catch (IOException e) {
	         }
          }
          else
      	      holder.img.setImageResource(R.drawable.vide1px);

          // A recycled row drops the listeners of its former item.
          holder.img2.setOnClickListener(null);
          holder.img3.setOnClickListener(null);
          if (liste[position].nameimg2!=null) {
	          AssetManager assets = activity.getAssets();
	          InputStream buffer;
	          try {
		          buffer = assets.open(liste[position].nameimg2);
		          BitmapFactory.Options options = new BitmapFactory.Options(); 
		          options.inMutable=true;
		          Bitmap bmp = BitmapFactory.decodeStream(buffer,null,options);
		          holder.img2.setImageBitmap(bmp);
	         } catch (IOException e) {
	         }

        	  // The listener is attached only when the item has a call, so rows without one stay
        	  // unclickable after the reset above.
        	  if (liste[position].call!=null) {
        		  holder.img2.setTag(holder);
	        	  holder.img2.setOnClickListener(new View.OnClickListener() {
			   	       @Override
					   	   public void onClick(View v) {
       						ViewHolder clicked = (ViewHolder)v.getTag();
       						liste[clicked.pos].call.setparam(liste[clicked.pos]);
       						liste[clicked.pos].call.run();
			   	       }
	        	  });
        	  }
          }    	      
          else
      	      holder.img2.setImageResource(R.drawable.vide1px);

          if (liste[position].nameimg3!=null) {
	          AssetManager assets = activity.getAssets();
	          InputStream buffer;
	          try {
		          buffer = assets.open(liste[position].nameimg3);
		          BitmapFactory.Options options = new BitmapFactory.Options(); 
		          options.inMutable=true;
		          Bitmap bmp = BitmapFactory.decodeStream(buffer,null,options);
		          holder.img3.setImageBitmap(bmp);
	         } catch (IOException e) {
	         }

        	  // Same pattern for the third image, using call2.
        	  if (liste[position].call2!=null) {
        		  holder.img3.setTag(holder);
	        	  holder.img3.setOnClickListener(new View.OnClickListener() {
			   	       @Override
					   	   public void onClick(View v) {
       						ViewHolder clicked = (ViewHolder)v.getTag();
       						liste[clicked.pos].call2.setparam(liste[clicked.pos]);
       						liste[clicked.pos].call2.run();
			   	       }
	        	  });
        	  }          
          }
          else
      	      holder.img3.setImageResource(R.drawable.vide1px);

          return(v);
	}

}
