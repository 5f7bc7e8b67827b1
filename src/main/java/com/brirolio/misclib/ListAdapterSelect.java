/*
 * Shows each row of the parent adapter's Liste array as a title and a check box, reusing recycled
 * row views through a holder stored in the view's tag.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

	//se base sur le layout listeselect.xml : une case à cocher par element, cochée quand state vaut 1

public class ListAdapterSelect extends ListAdapter {

	public ListAdapterSelect(Activity activity,Liste[] listechaine) {
		super(activity,listechaine);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
	  ViewHolder holder;
	  if (v == null) {
	      LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      v = inflater.inflate(R.layout.listeselect, parent,false);
	      holder=new ViewHolder();
	      holder.v=v;
	      holder.text=(TextView)v.findViewById(R.id.titre);
	      holder.cb=(CheckBox)v.findViewById(R.id.check);
	      v.setTag(holder);
	  }
	  else
		  holder = (ViewHolder)v.getTag();
	  // A recycled row keeps its old holder, so the position, text and check state are set again
	  // on every call.
	  holder.pos=position;
	  holder.text.setText(liste[position].text);
	  holder.cb.setChecked(liste[position].state==Liste.SELECTED);
	  return(v);
	}
}
