/*
 * Handles the data returned from picker and camera activities and keeps the result in static
 * fields: the received File, its name, and for photos a base64 JPEG. A Result must be constructed
 * first so the static activity is set. traite copies a content or file URI into a temporary file
 * and finds its name; rename then moves or copies that file under that name. For photos, traite
 * calls encodefile, which turns the image upright from its Exif data, shrinks it to fit 1200
 * pixels and encodes it.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Result
{

	protected static Activity activity;
	public    static File file;
	public    static String base64;
	public    static String filename;
	protected static String mimetype;
	protected static String extension;
	/**
	 * traite handles only ONRESULT_CF, ONRESULT_CFSELECT and ONRESULT_PHOTO; any other request
	 * code returns false.
	 */
	public    final static int ONRESULT_GALLERY=1;
	public    final static int ONRESULT_CAMERA=2;
	public    final static int ONRESULT_CF=3;
	public    final static int ONRESULT_PHOTO=4;
	public    final static int ONRESULT_CFSELECT=5;

	public Result(Activity activite)
	{
		activity=activite;
	}

	// renomme le fichier temporaire, ou le copie dans images/ pour une pièce jointe
	public static boolean rename(boolean attachement)
	{
		// Uses the temp file and filename set by traite. Without attachement the file is moved
		// under its name. With attachement it is copied into images/ and the temp is deleted. The
		// result is that of the rename or of the delete.
		file=Misc.givefile("#temp.txt");
		if(!attachement)
		{
			File location=Misc.givefile(filename);
			return file.renameTo(location);
		}
		File location=Misc.givefile("images/"+filename);
		Misc.copyfile(file,location);
		return file.delete();
	}

	// fonction principale
	public static boolean traite(int requestCode,int resultCode,Intent returnIntent)
	{
		// Cleared so that only a successful photo encoding leaves a value.
		base64=null;
		Cursor c=null;
		if(resultCode!=Activity.RESULT_OK)
		        return(false);
		switch(requestCode)
		{
		case ONRESULT_CF:
		case ONRESULT_CFSELECT:
			if(returnIntent==null)
				return(false);
			// Reset here, and the return value depends on it being found again below.
			filename=null;
			Uri uri=returnIntent.getData(); // le fichier est-il stocké dans la SD ?
			String chemin=uri.toString();
			int taille=4096;
			File localfile=new File(chemin);
			if(chemin.startsWith("content://")||chemin.startsWith("file://")) // le fichier est-il possible récupéré par un stream ?
			{
				byte[] buffer=new byte[taille];
				file=Misc.givefile("#temp.txt");
				try
				{
					file.createNewFile();
				}
				catch(IOException e)
				{
				}
				try
				{
					InputStream input=activity.getContentResolver().openInputStream(uri);
					FileOutputStream output=new FileOutputStream(file,false);
					// Copies in 4096-byte chunks until read returns 0, or -1 at the end of the
					// stream.
					int longueur=input.read(buffer,0,taille);
					while(longueur>0)
					{
						output.write(buffer,0,longueur);
						longueur=input.read(buffer,0,taille);
					}
					output.close();
					input.close();
				}
				catch(IOException e)
				{
					return(false);
				}
				try
				{
					c=activity.getContentResolver().query(uri,null,null,null,null);
					if(c!=null&&c.moveToFirst())
						filename=basename(c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME))); // récupère le nom du fichier
					else if(chemin.startsWith("file://"))
						filename=localfile.getName();
				}
				finally
				{
					// The finally block closes the cursor even when reading the name throws.
					if(c!=null)
						c.close();
				}
				break;
			}
			file=new File(chemin); // par le fichier hors SD
			if(file.exists()) // fichier présent
				break;
			return(false);
		case ONRESULT_PHOTO:
			file=Misc.givefile("#photo.jpg");
			mimetype="\"image/jpg\"";
			extension=".jpg";
			return(encodefile(file));
		default:
			return(false);
		}
		return(filename!=null);
	}

	// encode le fichier en base64
	public static boolean encodefile(File image)
	{
		int width=1200;
		int height=1200;
		Matrix matrix=null;
		Bitmap myBitmap=null;
		file=image;
		ExifInterface exif=null;
		try
		{
			exif=new ExifInterface(file.toString()); // info de l'image (rotations)
		}
		catch(IOException e)
		{
		}
		// 0 means no orientation tag, or no readable Exif, so no rotation is applied.
		int orientation=(exif!=null)?exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,0):0;
		// The whole file is read into one array sized by its length.
		int tailleencode=(int)file.length();
		byte[] encode=new byte[tailleencode];
		try
		{
			FileInputStream inStream=new FileInputStream(file);
			inStream.read(encode,0,tailleencode);
			inStream.close();
		}
		catch(IOException e)
		{
		}
		myBitmap=BitmapFactory.decodeByteArray(encode,0,tailleencode);
		// decodeByteArray returns null when the bytes are not a readable image.
		if(myBitmap==null) // erreur
			return(false);
		if(orientation!=0) // on remet l'image à l'endroit
			myBitmap=rotateBitmap(myBitmap,orientation);
		if(myBitmap==null) // mémoire insuffisante pour la tourner
			return(false);
		int bmpwidth=myBitmap.getWidth();
		int bmpheight=myBitmap.getHeight();
		// The image is fitted to 1200 on its long side and never enlarged. 4000x3000 becomes
		// 1200x900 (scale 0.3), 1000x1500 becomes 800x1200, and 800x600 stays as it is (scale 1).
		if(bmpwidth>bmpheight) // dimension de l'image
		{
			if(bmpwidth>width)
			{
				height=width*bmpheight/bmpwidth;
			}
			else
			{
				width=bmpwidth;
				height=bmpheight;
			}
		}
		else
		{
			if(bmpheight>height)
			{
				width=height*bmpwidth/bmpheight;
			}
			else
			{
				width=bmpwidth;
				height=bmpheight;
			}
		}
		matrix=new Matrix(); // valeur d'échelle
		float echelle=Math.min((float)width/bmpwidth,(float)height/bmpheight);
		matrix.postScale(echelle,echelle);
		myBitmap=Bitmap.createBitmap(myBitmap,0,0,bmpwidth,bmpheight,matrix,false);
		ByteArrayOutputStream aos=new ByteArrayOutputStream(); // flux de base64
		myBitmap.compress(Bitmap.CompressFormat.JPEG,100,aos);
		// JPEG at quality 100; NO_WRAP keeps the base64 on one line.
		base64=Base64.encodeToString(aos.toByteArray(),Base64.NO_WRAP);
		return(true);
	}

	// garde seulement le dernier élément du nom fourni
	private static String basename(String nom)
	{
		// Returns the last path element: "a/b/c.jpg" gives "c.jpg". Null, an empty result, "." and
		// ".." give null.
		if(nom==null)
			return null;
		String base=new File(nom).getName();
		if(base.isEmpty()||base.equals(".")||base.equals(".."))
			return null;
		return base;
	}

	// tourne l'image
	private static Bitmap rotateBitmap(Bitmap src,int orientation)
	{
	    // Maps the Exif orientation to a matrix. NORMAL and unknown values return src as it is.
	    // FLIP_VERTICAL is a 180 rotation followed by a horizontal mirror, which together mirror
	    // vertically.
	    Matrix matrix=new Matrix();
	    switch(orientation)
	    {
	        case ExifInterface.ORIENTATION_NORMAL :
	                return src;
	        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL :
	                matrix.setScale(-1,1);
	                break;
	        case ExifInterface.ORIENTATION_ROTATE_180 :
	                matrix.setRotate(180);
	                break;
	        case ExifInterface.ORIENTATION_FLIP_VERTICAL :
	                matrix.setRotate(180);
	                matrix.postScale(-1,1);
	                break;
	        case ExifInterface.ORIENTATION_ROTATE_90 :
	                matrix.setRotate(90);
	                break;
	        case ExifInterface.ORIENTATION_TRANSPOSE :
	                matrix.setRotate(90);
	                matrix.postScale(-1,1);
	                break;
	        case ExifInterface.ORIENTATION_TRANSVERSE :
	                matrix.setRotate(-90);
	                matrix.postScale(-1,1);
	                break;
	        case ExifInterface.ORIENTATION_ROTATE_270 :
	                matrix.setRotate(-90);
	                break;
	        default :
	                return src;
	    }
	    Bitmap output=null;
	    try
	    {
	        // src is recycled only once the new bitmap exists. On OutOfMemoryError the method
	        // returns null, which encodefile treats as failure.
	        output=Bitmap.createBitmap(src,0,0,src.getWidth(),src.getHeight(),matrix,true); // essaie de la retourner
	        src.recycle();
	    }
	    catch(OutOfMemoryError err)
	    {
	    }
	    return output;
	}

}
