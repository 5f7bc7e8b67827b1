/*
 * Shows rows from a list of string lists, each inflated from R.layout.listecsv. Three text views
 * are filled from three consecutive columns starting at index posh, and columns past a row's end
 * show empty text. moveadapter shifts the starting column and redraws.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterCSV extends BaseAdapter {
	Activity activity;
	ArrayList<ArrayList<String>> liste;
	int nbitem;
	/**
	 * Column shown in the label view; moveadapter keeps it at -1 or above, and at -1 the label is
	 * blank while the two text views show columns 0 and 1.
	 */
	int posh=0;

	public ListAdapterCSV(Activity activity,ArrayList<ArrayList<String>> listechaine,int posh) {
		this.activity = activity;
		liste=listechaine;
		this.posh=posh;
		nbitem=listechaine.size();
	}

	/**
	 * Values below -1 are clamped, e.g. moveadapter(-3) sets posh to -1; notifyDataSetChanged then
	 * redraws the visible rows with the new columns.
	 */
	public void moveadapter(int posh) {
		this.posh=posh;
		if (this.posh<-1)
			this.posh=-1;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return(nbitem);
	}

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
	  if (v == null) {
	      LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      v = inflater.inflate(R.layout.listecsv,parent,false);  
	      holder=new ViewHolder();
	      holder.v=v;
	      holder.text=(TextView)v.findViewById(R.id.text1);
	      holder.text2=(TextView)v.findViewById(R.id.text2);
	      holder.etiq=(TextView)v.findViewById(R.id.text0);
	      v.setTag(holder);
	  }
	  else
		  holder = (ViewHolder)v.getTag();
		
	  holder.pos=position;
	  ArrayList<String> mm = liste.get(position);
	  // For the row ["a","b"] with posh 1, the label shows "b" and both text views are empty.
	  if ((mm.size()>posh)&&(posh>=0))
	     holder.etiq.setText(liste.get(position).get(posh));
	  else
	     holder.etiq.setText("");
	  if (mm.size()>posh+1)
		holder.text.setText(liste.get(position).get(posh+1));
	  else
		holder.text.setText("");
	  if (mm.size()>posh+2)
		holder.text2.setText(liste.get(position).get(posh+2));
	  else
		holder.text2.setText("");

	  return(v);
	}

}
