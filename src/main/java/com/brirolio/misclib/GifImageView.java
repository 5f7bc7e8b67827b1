/*
 * Decodes the whole file in memory with Glide's GIF decoder and shows the first frame at once.
 * While playing, it reposts itself on the view's handler after each frame's delay to show the next
 * frame; play and stop only switch the flag and the posted callback.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;

// ImageView qui anime un fichier GIF : setFile lit le fichier, play lance l'animation, stop l'arrête
public class GifImageView extends ImageView implements Runnable
{
private StandardGifDecoder decoder = null;
private boolean playing = false;

//==============================================================================================
public GifImageView(Context context)
{
super(context);
}
//==============================================================================================
// A null, missing or unreadable file leaves the view empty
public void setFile(File file)
{
// Stops any earlier animation first, so the old decoder is not advanced once it has been replaced.
stop();
decoder = null;
setImageDrawable(null);
byte[] data = file == null ? null : Misc.lirefichierbinaire(file);
if (data == null) return;
// The provider allocates fresh buffers and releases nothing, leaving that memory to the garbage
// collector.
StandardGifDecoder gif = new StandardGifDecoder(new GifDecoder.BitmapProvider()
	{
	public Bitmap obtain(int width,int height,Bitmap.Config config) { return Bitmap.createBitmap(width,height,config); }
	public void release(Bitmap bitmap) { }
	public byte[] obtainByteArray(int size) { return new byte[size]; }
	public void release(byte[] bytes) { }
	public int[] obtainIntArray(int size) { return new int[size]; }
	public void release(int[] array) { }
	});
// A failed or empty decode leaves decoder null, so play then does nothing.
if (gif.read(data) != GifDecoder.STATUS_OK || gif.getFrameCount() == 0) return;
decoder = gif;
// advance moves to the first frame before getNextFrame can return it.
gif.advance();
setImageBitmap(gif.getNextFrame());
}
//==============================================================================================
public void play()
{
// The playing flag stops a second play from starting a second chain of callbacks.
if (decoder == null || playing) return;
playing = true;
postDelayed(this,decoder.getNextDelay());
}
//==============================================================================================
public void stop()
{
playing = false;
removeCallbacks(this);
}
//==============================================================================================
// Shows the next frame and waits for its delay
@Override
public void run()
{
// Checked again because a callback can already be running when stop or setFile clears the state.
if (!playing || decoder == null) return;
decoder.advance();
setImageBitmap(decoder.getNextFrame());
postDelayed(this,decoder.getNextDelay());
}
}
