/*
 * Runnable that carries two parameters, both set by the constructor; setparam replaces only the
 * first, and run does nothing until overridden.
 */
package com.brirolio.misclib;

public class ParamRunnable implements Runnable
{
public Object param,param2;

public ParamRunnable(Object prm)
{
param = prm;
param2 = prm;
}
public void setparam(Object prm)
{
param = prm;
}
@Override
public void run()
{

}
}
