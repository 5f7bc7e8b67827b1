package com.brirolio.misclib;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// class pour ouvrir un fichier avec une barre de progression
public class ProgressNotifyInputStream extends InputStream
{
	private InputStream wrappedStream;
	private Activity activity;
	private int count=0;
	private int totalSize;
	private File file;

	public ProgressNotifyInputStream(Activity main,File src) throws FileNotFoundException
	{
		activity=main;
		count=0;
		file=src;
		// Sizes above the int range are cut by the cast.
		totalSize=(int)src.length(); // taille totale du fichier
		wrappedStream=new FileInputStream(src);
	}

	@Override
	public int read() throws IOException
	{
		count++;
		// A read past the file size marks end of file, so the message is posted to the UI thread.
		if(count>totalSize) // code possible seulement sur l'UI thread
		{
			activity.runOnUiThread
			(new Runnable()
			{
				public void run()
				{
					Misc.msgprogressdialog("Terminating...");
				}
			});
		}
		else
			Misc.percentprogressdialog(getProgress());
		return wrappedStream.read();
	}

	public int getProgress()
	{
		// Same overflow guard as on output: large files divide before multiplying.
		return(totalSize>10000000)?(count/(totalSize/100)):(count*100/totalSize); // retourne le pourcentage d'octets prêts
	}
}
