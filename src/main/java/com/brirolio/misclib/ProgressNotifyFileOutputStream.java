/*
 * A FileOutputStream that adds up the bytes given to each write method and sends the percentage of
 * a caller-given total to Misc.percentprogressdialog. It then forwards the bytes to a second
 * stream opened on the same file.
 */
package com.brirolio.misclib;

import android.app.Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

// class pour ecrire dans un fichier avec une barre de progression
public class ProgressNotifyFileOutputStream extends FileOutputStream
{
	private FileOutputStream wrappedStream;
	private Activity activity;
	private int count=0;
	private int totalSize;
	private File file;

	public ProgressNotifyFileOutputStream(Activity main,File dest,int size) throws FileNotFoundException
	{
		super(dest);
		activity=main;
		count=0;
		file=dest;
		totalSize=size;
		try
		{
			wrappedStream=new FileOutputStream(dest);
		}
		catch(FileNotFoundException e)
		{
		}
	}

	@Override
	public void write(int b) throws IOException
	{
		count++;
		Misc.percentprogressdialog(getProgress());
		wrappedStream.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		count+=b.length;
		Misc.percentprogressdialog(getProgress());
		wrappedStream.write(b);
	}

	@Override
	public void write(byte[] b,int off,int len) throws IOException
	{
		count+=len;
		Misc.percentprogressdialog(getProgress());
		wrappedStream.write(b,off,len);
	}

	public int getProgress()
	{
		// Totals above 10,000,000 divide first, because count*100 overflows an int past about 21
		// million bytes. With a total of 20,000,000 and count 5,000,000, the result is
		// 5,000,000/200,000 = 25.
		return(totalSize>10000000)?(count/(totalSize/100)):(count*100/totalSize); // retourne le pourcentage d'octets prêts
	}
}
