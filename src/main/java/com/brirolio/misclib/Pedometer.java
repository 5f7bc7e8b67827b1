/*
 * Counts steps since start() using the device step-counter sensor, which reports a cumulative
 * total. The first event after registration fixes a baseline, later events store the total minus
 * that baseline, and read() returns the latest value.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Pedometer implements SensorEventListener
{
private SensorManager sensorManager;
private Sensor pedosensor;
private long steps,initsteps;

//==============================================================================================
public Pedometer(Context context)
{
sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
// This can be null on devices without a step counter, which makes start and stop no-ops.
pedosensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
}
//==============================================================================================
public void start()
{
// -1 marks "no reading yet", so read returns -1 until the first event and always returns -1
// without a sensor.
steps = -1;
if (pedosensor == null) return;
sensorManager.registerListener(this,pedosensor,SensorManager.SENSOR_DELAY_NORMAL);
}
//==============================================================================================
public void stop()
{
if (pedosensor == null) return;
// Unregisters this listener from every sensor it was registered with.
sensorManager.unregisterListener(this);
}
//==============================================================================================
public long read()
{
return steps;
}
//==============================================================================================
// The first reading after start() is taken as the baseline for the step count
@Override
public void onSensorChanged(SensorEvent sensorEvent)
{
float[] values = sensorEvent.values;
if (values.length > 0)
	{
	if (steps < 0)
		{
		steps = 0;
		initsteps = (long) values[0];
		}
	else
		{
		// For example, a baseline of 5000 and a later reading of 5012 gives 12 steps.
		steps = (long) values[0] - initsteps;
		}
	}
}
//==============================================================================================
@Override
public void onAccuracyChanged(Sensor sensor, int accuracy)
{

}
//==============================================================================================
}
