/*
 * Feeds a grid with one cell per Liste entry and fills each cell from a background thread. getView
 * inflates or reuses a cell whose ViewHolder carries the position, the bitmap and the loader
 * thread. A reused cell whose loader is still running gets the new position and an interrupt
 * instead of a second thread. The loader shows a download button for position 0, a cached or newly
 * built thumbnail for .jpg, .jpeg and .png names, and a type icon otherwise. It posts every view
 * change to the UI thread through the activity.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

public class GridAdapter extends BaseAdapter
{
	Activity activity;
	Liste[] liste;
	int nbitem;
	
	public GridAdapter(Activity _activity, Liste[] _liste)
	{
		super();
		activity = _activity;
		liste = _liste;
		// Read once here, so getCount always reports the length of the array passed in.
		nbitem = liste.length;
	}
	
    @Override
    public int getViewTypeCount()
    {
        // A single view type means every recycled view comes from R.layout.grid and carries a
        // ViewHolder tag, which the else branch below casts.
        return 1;
    }

    @Override
    public int getItemViewType(int pos)
    {
        return 0;
    }
    
	@Override
	public int getCount()
	{
		return nbitem;
	}

	@Override
	public Object getItem(int pos)
	{
		return null;
	}

	@Override
	public long getItemId(int pos)
	{
		return 0;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent)
	{
		ViewHolder holder;
		
		if (v == null)
		{
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.grid, parent, false);
			holder = new ViewHolder();
			holder.v = v;
			holder.img = (ImageView)v.findViewById(R.id.img);
			holder.img2 = (ImageView)v.findViewById(R.id.img2);
			holder.text = (TextView)v.findViewById(R.id.txt);
			holder.bmp = null;
			holder.thread = null;
			holder.threadfinished = false;
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)v.getTag();
			// Clears the previous position's picture at once, so a reused cell shows nothing old
			// while loading.
			holder.img.setImageBitmap(null);
			// A running loader picks up the new position after being interrupted
			synchronized (holder)
			{
			if ((holder.thread != null) && !holder.threadfinished)
			{
				// Written under the holder's lock so the running loader sees the new position
				// together with the interrupt.
				holder.pos = pos;
				holder.thread.interrupt();
				return v;
			}
			}
		}

		holder.pos = pos;
		final ViewHolder vh = holder;
		vh.thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean fin = false;
				// The loader ends only if getView has not interrupted it for a new position in the
				// meantime; otherwise it loads that position too.
				while (!fin || !vh.endthread())
				{
					fin = false;
					// Position 0 always shows the download button, whatever liste[0] holds.
					if (vh.pos == 0)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								vh.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
								vh.img.setImageResource(R.drawable.btn_download);
								vh.text.setText("");
								vh.img.setVisibility(View.VISIBLE);
								vh.img2.setVisibility(View.GONE);
							}
						});
						fin = true;
						continue;
					}
					
					// Thread.interrupted clears the flag; continuing with fin false restarts the
					// loop, which then reads the new vh.pos.
					if (Thread.interrupted())
						continue;

					if ((liste[vh.pos].text.endsWith(".jpg") ||
						 liste[vh.pos].text.endsWith(".jpeg") ||
						 liste[vh.pos].text.endsWith(".png")))
					{
						File f = Misc.givefile("thumbs/" + liste[vh.pos].text);
						boolean thumbfound = false;

						if (f.exists())
						{
							// The cast requires obj to be a File. A thumbnail is reused only if it
							// is newer than that file; stale or undecodable ones are deleted so
							// they get rebuilt.
							Date lm = new Date(((File)liste[vh.pos].obj).lastModified());
							Date lmthumb = new Date(f.lastModified());
							if (lmthumb.after(lm))
							{
								vh.bmp = Misc.loadbitmap(f);
								if (Thread.interrupted())
									continue;
								if (vh.bmp != null)
									thumbfound = true;
								else
									f.delete();
							}
							else
								f.delete();
						}

						if (!thumbfound)
						{
							final Runtime runtime = Runtime.getRuntime();
							// Example: total 64 MB with 20 MB free gives 44 MB used; with a 48 MB
							// max the headroom is 4, not under 4, so decoding proceeds. Under 4 MB
							// the snapshot icon is shown instead.
							final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
							final long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
							if ((maxHeapSizeInMB - usedMemInMB) < 4)
							{
								vh.bmp = null;
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										vh.img2.setScaleType(ImageView.ScaleType.FIT_START);
										vh.img2.setImageResource(R.drawable.btn_snapshot);
										vh.text.setText(liste[vh.pos].text);
										vh.img2.setVisibility(View.VISIBLE);
										vh.img.setVisibility(View.GONE);
									}
								});
								fin = true;
								continue;
							}

							vh.bmp = Misc.loadbitmap((File)liste[vh.pos].obj);
							if (Thread.interrupted())
								continue;
							if (vh.bmp == null)
							{
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										vh.img2.setScaleType(ImageView.ScaleType.FIT_START);
										vh.img2.setImageResource(R.drawable.btn_snapshot);
										vh.text.setText(liste[vh.pos].text);
										vh.img2.setVisibility(View.VISIBLE);
										vh.img.setVisibility(View.GONE);
									}
								});
								fin = true;
								continue;
							}
							else if (vh.bmp.isRecycled())
								continue;
							// createthumb may return the same bitmap or a new one; a null result
							// also retries the position.
							Bitmap retbmp = Misc.createthumb(vh.bmp, liste[vh.pos].text);
							if (retbmp == null)
								continue;
							else if (retbmp != vh.bmp)
								vh.bmp = retbmp;
						
							if (Thread.interrupted())
								continue;
						}
						
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// A loader interrupted for a new position meanwhile draws that
								// one instead.
								if (vh.thread.isInterrupted())
									return;
								vh.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
								vh.img.setImageBitmap(vh.bmp);
								vh.text.setText("");
								vh.img.setVisibility(View.VISIBLE);
								vh.img2.setVisibility(View.GONE);
							}
						});
						fin = true;
					}
					else
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Non-image names get an icon chosen by extension: .mp4, .mp3 or a
								// generic one.
								vh.img2.setScaleType(ImageView.ScaleType.FIT_START);
								if (liste[vh.pos].text.endsWith(".mp4"))
									vh.img2.setImageResource(R.drawable.btn_video);
								else if (liste[vh.pos].text.endsWith(".mp3"))
									vh.img2.setImageResource(R.drawable.btn_sound);
								else
									vh.img2.setImageResource(R.drawable.btn_charger);
								vh.text.setText(liste[vh.pos].text);
								vh.img2.setVisibility(View.VISIBLE);
								vh.img.setVisibility(View.GONE);
							}
						});
						fin = true;
					}
				}
			}
		});
		
		// Once endthread sets it again, the next getView for this holder starts a fresh thread
		// instead of interrupting this one.
		vh.threadfinished = false;
		// Started only after the holder is fully set, so the loader never sees a stale pos.
		vh.thread.start();
		
		return v;
	}

}
