/*
 * One camera, one recorder and one preview pane live in static fields, so only one capture screen
 * exists at a time. Both entry points first close any earlier pane and build a black pane centred
 * in the given frame with a preview surface. They then open the camera with the chosen facing and
 * lay their buttons over it. The camera follows the surface: it opens when the surface appears and
 * is released, with any recording stopped, when the surface goes away or the pane is closed. Every
 * finished capture closes the pane before its callback runs.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

// Prise de photo et de vidéo : un aperçu de la caméra de la taille donnée dans le FrameLayout donné, avec
// ses boutons ; le fichier est écrit dans Misc.givefile(nom) puis le callback est lancé
public class Photo
{
/**
 * Static and overwritten by each capture call; used to create the pane and the preview views.
 */
public static Activity activity;
private static Camera camera = null;
/**
 * Kept across captures, so the camera last switched to is used the next time.
 */
private static int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
private static MediaRecorder recorder = null;
private static FrameLayout pane = null;

//==============================================================================================
public Photo(Activity act)
{
activity = act;
}
//==============================================================================================
// snapshot takes the picture; screen (optional) switches between the back and front cameras;
// check and cross (optional) keep or drop the picture shown, without them it is kept at once
public static void takepicture(Activity act,int l,int h,ImageView snapshot,ImageView screen,final ImageView check,final ImageView cross,
		final FrameLayout fl,final String nom,final ParamRunnable callback)
{
activity = act;
// openpreview sets pane, which the addView and addbutton calls below need.
final SurfaceView preview = openpreview(l,h,fl);
final ImageView picture = new ImageView(act);
picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
picture.setVisibility(View.GONE);
pane.addView(picture,new FrameLayout.LayoutParams(l,h));
addbutton(snapshot,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
addbutton(screen,Gravity.BOTTOM|Gravity.LEFT);
addbutton(check,Gravity.BOTTOM|Gravity.RIGHT);
// cross shares the bottom-left corner with screen; the picture handlers show only one of the two
// at a time.
addbutton(cross,Gravity.BOTTOM|Gravity.LEFT);
if (check != null) check.setVisibility(View.GONE);
if (cross != null) cross.setVisibility(View.GONE);
snapshot.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v)
		{
		if (camera == null) return;
		// The button hides at once, so it cannot be tapped again while the shot is being taken.
		v.setVisibility(View.GONE);
		camera.takePicture(null,null,new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data,Camera cam)
				{
				// The JPEG data is written before any choice; without a check button the picture
				// is kept at once, otherwise it is shown for confirmation.
				Misc.ecrirefichierbinaire(nom,data);
				if (check == null)
					{
					close(fl);
					callback.run();
					return;
					}
				// The preview stops after takePicture, so the saved picture is laid over it until
				// the user chooses.
				picture.setImageBitmap(Misc.loadbitmap(Misc.givefile(nom)));
				picture.setVisibility(View.VISIBLE);
				check.setVisibility(View.VISIBLE);
				if (cross != null) cross.setVisibility(View.VISIBLE);
				if (screen != null) screen.setVisibility(View.GONE);
				}
			});
		}
	});
if (check != null) check.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v)
		{
		close(fl);
		callback.run();
		}
	});
if (cross != null) cross.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v)
		{
		// Rejecting deletes the file and restarts the preview, which returns the screen to its
		// state before the shot.
		Misc.givefile(nom).delete();
		picture.setVisibility(View.GONE);
		check.setVisibility(View.GONE);
		cross.setVisibility(View.GONE);
		snapshot.setVisibility(View.VISIBLE);
		if (screen != null) screen.setVisibility(View.VISIBLE);
		if (camera != null) camera.startPreview();
		}
	});
if (screen != null) screen.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v)
		{
		// Toggles between the back and front cameras and reopens on the same preview surface.
		facing = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		releasecamera();
		opencamera(preview.getHolder());
		}
	});
}
//==============================================================================================
// snapshot starts recording into the file, run stops it and hands the film on
public static void takemovie(Activity act,int l,int h,final ImageView snapshot,final ImageView run,final FrameLayout fl,final String nom,
		final ParamRunnable callback)
{
activity = act;
final SurfaceView preview = openpreview(l,h,fl);
addbutton(snapshot,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
addbutton(run,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
// run stays hidden until recording has really started.
run.setVisibility(View.GONE);
snapshot.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v)
		{
		if (camera == null) return;
		// The camera must be unlocked before MediaRecorder can use it, and the setters below
		// follow the order MediaRecorder requires: sources, then format, then encoders, then
		// output.
		camera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setOutputFile(Misc.givefile(nom).getAbsolutePath());
		recorder.setPreviewDisplay(preview.getHolder().getSurface());
		try
			{
			recorder.prepare();
			recorder.start();
			}
		catch (Exception e)
			{
			// On failure the recorder is dropped and the camera locked again, so the snapshot
			// button stays ready for another try.
			recorder.release();
			recorder = null;
			camera.lock();
			return;
			}
		snapshot.setVisibility(View.GONE);
		run.setVisibility(View.VISIBLE);
		}
	});
run.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v)
		{
		// Closing stops and releases the recorder before the callback, so the film file is
		// finalised when the callback runs.
		close(fl);
		callback.run();
		}
	});
}
//==============================================================================================
private static SurfaceView openpreview(int l,int h,FrameLayout fl)
{
// Closes any previous pane, so its camera is released before a new one is opened.
close(fl);
pane = new FrameLayout(activity);
pane.setBackgroundColor(0xff000000);
FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(l,h);
lp.gravity = Gravity.CENTER;
fl.addView(pane,lp);
SurfaceView preview = new SurfaceView(activity);
pane.addView(preview,new FrameLayout.LayoutParams(l,h));
preview.getHolder().addCallback(new SurfaceHolder.Callback() {
	public void surfaceCreated(SurfaceHolder holder) { opencamera(holder); }
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) { }
	public void surfaceDestroyed(SurfaceHolder holder) { releasecamera(); }
	});
// Also opens at once; if the surface is created later, surfaceCreated finds the camera set and
// does nothing.
opencamera(preview.getHolder());
return preview;
}
//==============================================================================================
private static void opencamera(SurfaceHolder holder)
{
// Returns early when a camera is open, so the two ways of opening never open it twice.
if (camera != null) return;
int id = 0;
Camera.CameraInfo info = new Camera.CameraInfo();
for (int i = 0; i < Camera.getNumberOfCameras(); i++)
	{
	Camera.getCameraInfo(i,info);
	// Takes the last camera with the wanted facing, and camera 0 when none matches.
	if (info.facing == facing) id = i;
	}
try
	{
	// If open fails, camera stays null and the snapshot handlers return without acting.
	camera = Camera.open(id);
	camera.setPreviewDisplay(holder);
	camera.startPreview();
	}
catch (Exception e)
	{
	}
}
//==============================================================================================
private static void releasecamera()
{
// The recorder is stopped before the camera is released; stop throws when nothing was recorded,
// and that is ignored so release still runs.
if (recorder != null)
	{
	try { recorder.stop(); } catch (RuntimeException e) { }
	recorder.release();
	recorder = null;
	}
if (camera == null) return;
camera.stopPreview();
camera.release();
camera = null;
}
//==============================================================================================
private static void addbutton(ImageView button,int gravity)
{
if (button == null) return;
// Each button is 60 by 60 in Misc.givesize units, with a 10-unit margin on every side.
FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Misc.givesize(60),Misc.givesize(60));
lp.gravity = gravity;
lp.setMargins(Misc.givesize(10),Misc.givesize(10),Misc.givesize(10),Misc.givesize(10));
pane.addView(button,lp);
}
//==============================================================================================
private static void close(FrameLayout fl)
{
releasecamera();
// The pane is removed only when its parent is the frame passed in.
if (pane != null && pane.getParent() == fl) fl.removeView(pane);
pane = null;
}
}
