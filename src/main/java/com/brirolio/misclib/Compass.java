/*
 * Between start and stop it receives accelerometer and magnetic readings and keeps the latest of
 * each. Once both exist and a listener is set, each new reading becomes a rotation matrix. The
 * first orientation angle of that matrix, plus the stored declination, goes to the listener in
 * degrees from 0 up to but not including 360.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

// Boussole : azimut de l'appareil en degrés par rapport au nord vrai, calculé avec l'accéléromètre et le
// champ magnétique, corrigé de la déclinaison du lieu donné par setlocation
public class Compass implements SensorEventListener
{
private SensorManager sensorManager;
private Sensor gsensor,msensor;
private float[] gravity = null,geomagnetic = null;
/**
 * Stays 0 until setlocation gets a location, so headings are magnetic until then.
 */
private float declination = 0;
private CompassListener listener = null;

//==============================================================================================
public interface CompassListener
{
void onNewAzimuth(float azimuth);
}
//==============================================================================================
public Compass(Context context)
{
sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
// getDefaultSensor returns null on a device without that sensor; start then skips it, and with
// either one missing no azimuth is ever produced.
gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
}
//==============================================================================================
public void setListener(CompassListener l)
{
listener = l;
}
//==============================================================================================
public void setlocation(Location location)
{
if (location == null) return;
// The field is computed for the current time, since declination depends on the date as well as the
// place.
declination = new GeomagneticField((float) location.getLatitude(),(float) location.getLongitude(),
		(float) location.getAltitude(),System.currentTimeMillis()).getDeclination();
}
//==============================================================================================
// Registering twice is harmless: the sensor manager keeps one registration per listener
public void start()
{
if (gsensor != null) sensorManager.registerListener(this,gsensor,SensorManager.SENSOR_DELAY_GAME);
if (msensor != null) sensorManager.registerListener(this,msensor,SensorManager.SENSOR_DELAY_GAME);
}
//==============================================================================================
public void stop()
{
sensorManager.unregisterListener(this);
}
//==============================================================================================
@Override
public void onSensorChanged(SensorEvent event)
{
// The values are cloned because the framework may reuse the event's array for later events.
if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone();
else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) geomagnetic = event.values.clone();
if (gravity == null || geomagnetic == null || listener == null) return;
float[] r = new float[9],orientation = new float[3];
// getRotationMatrix returns false when the readings cannot give a matrix, for instance in free
// fall; that event is dropped.
if (!SensorManager.getRotationMatrix(r,null,gravity,geomagnetic)) return;
SensorManager.getOrientation(r,orientation);
float azimuth = (float) Math.toDegrees(orientation[0]) + declination;
// Adding 360 before the modulo folds negative angles: -30 becomes 330, and 90 stays 90.
listener.onNewAzimuth((azimuth + 360) % 360);
}
//==============================================================================================
@Override
public void onAccuracyChanged(Sensor sensor,int accuracy)
{
}
}
