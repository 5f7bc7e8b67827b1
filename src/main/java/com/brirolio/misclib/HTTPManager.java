/*
 * Holds a static table of up to 22000 HTTPCommand slots and schedules them so that at most four
 * run at once; extra commands stay waiting until suite starts them. The constructor must run
 * first, because it sets the shared activity and allocates the table. newcommand escapes the URL,
 * reuses a null or free slot, may finish immediately when the target file already exists, and then
 * launches or queues the command. Finished commands call suite, and incomplete files go through
 * waitflush, which polls every 30 ms through a Handler while no command is running.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.net.URI;

public class HTTPManager {
	  protected static  Activity activity;
	  private static final int NBMAXPARALLELE = 4;
	  private static final int NBMAXGET = 22000;
	  private static HTTPCommand[] httpCommand;
	  /**
	   * The no-argument Handler binds to the looper of the thread that first loads this class, so
	   * that thread must have a looper, such as the UI thread.
	   */
	  private static Handler customHandler = new Handler();

	public HTTPManager(Activity _activity) {
		activity=_activity;
		httpCommand=new HTTPCommand[NBMAXGET];
		for (int x=0;x<NBMAXGET;x++)
			httpCommand[x]=null;
	}

	/**
	 * Characters that URI.create rejects, and a % that starts no escape, are escaped first;
	 * toASCIIString then escapes any non-ASCII characters.
	 */
	private static String convertcommand(String s) {
		// Only stray percent signs are escaped, e.g. "50%off" becomes "50%25off" while "%20" is
		// left as is.
		s=s.replaceAll("%(?![0-9A-Fa-f]{2})", "%25");
		s=s.replace(" ", "%20");
		s=s.replace("\"", "%22");
		s=s.replace("<", "%3C");
		s=s.replace(">", "%3E");
		s=s.replace("[", "%5B");
		s=s.replace("\\", "%5C");
		s=s.replace("]", "%5D");
		s=s.replace("^", "%5E");
		s=s.replace("`", "%60");
		s=s.replace("{", "%7B");
		s=s.replace("}", "%7D");
		s=s.replace("|", "%7C");
		// Any remaining illegal input makes URI.create throw IllegalArgumentException, which
		// propagates out of newcommand.
		return URI.create(s).toASCIIString();
	}

	/**
	 * Takes the first slot that is null or free, replacing the old object there. When all 22000
	 * are taken, it shows a toast and returns null.
	 */
	private static HTTPCommand findhttpcommand(String _cmd,String _name,String _type,String _envoi,int _waitsize, ParamRunnable _call) {
			for (int x=0;x<NBMAXGET;x++) {
				if (httpCommand[x]==null) {
					httpCommand[x]=new HTTPCommand(activity,_cmd,_name,_type,_envoi,_waitsize,_call);
					return httpCommand[x];
				}
				else if (httpCommand[x].dispo()) {
					httpCommand[x]=new HTTPCommand(activity,_cmd,_name,_type,_envoi,_waitsize,_call);
					return httpCommand[x];
				}
			}
			Toast.makeText(activity, "Too much waiting get", Toast.LENGTH_SHORT).show();
			return null;
	}

    //pour lancer une commande http
    //gère le fait de lancer une commande si d'autres sont déjà lancés
    public static HTTPCommand newcommand(
    		boolean abort,
            String _cmd,
            String  _name, 
            String _type,
            String _envoi, 
            boolean urischeck,
            int _waitsize,
            ParamRunnable _call) {

    	int nb=0;
    	// Aborting happens before the new command is created, so the new command is never aborted
    	// by this call.
    	if (abort)
    		abortall();
        // The stored URL is the escaped form, which is why existcommandencours escapes its
        // argument before comparing.
        _cmd=convertcommand(_cmd);
        HTTPCommand command = findhttpcommand(_cmd,_name,_type,_envoi,_waitsize,_call);
    	if (command==null) {
    		return null;
    	}

		//supprime fichier si non checké

		if (urischeck) {
			//si le fichier existe déjà, la commande est terminée
			  if (Misc.existfile(_name)) {
				  // The command never launches; its callback runs on the caller's thread, and the
				  // slot stays finished ok, not free, until set_free is called.
				  command.set_ok();
	              if (_call!=null)
	            	  _call.run();
			  	  return(command);
			  }
		}
		else
			//supprime le fichier
			Misc.deletefile(_name);


		//on ne lance pas plus d une certaine limite de téléchargement
		for (int i=0;i<NBMAXGET;i++)
		  if ((httpCommand[i]!=null)&&(httpCommand[i].isrunning()))
		     nb++;
		// The new command is still waiting and not counted; with four running it is returned
		// queued, and suite will start it later.
		if (nb>=NBMAXPARALLELE)
			return(command);

		command.Launch();
        return(command);
	}

    //return true if cmd is waiting, running or flushing
    public static boolean existcommandencours(String _cmd) {
    	_cmd=convertcommand(_cmd);
    	for (int x=0;x<NBMAXGET;x++) {
			if ((httpCommand[x]!=null)&&(httpCommand[x].command.equals(_cmd))&&((httpCommand[x].isflushing())||(httpCommand[x].isrunning())||(httpCommand[x].iswaiting())))
				return(true);
		}
		return(false);
	}

    //number of command not free (running, waiting, flushing or aborting)
    public static int nbcommandencours() {
    	int nb=0;
			for (int i=0;i<NBMAXGET;i++)
				if ((httpCommand[i]!=null)&&((!httpCommand[i].dispo())||httpCommand[i].isaborting()))
					nb++;
			return(nb);		
		}

    //set command running/waiting to abort
	public static void abortall() {
        for (int x=0;x<NBMAXGET;x++) {
            if (httpCommand[x]!=null)
		      httpCommand[x].set_abort();
        }
	}

	/**
	 * Completes each flushing command whose file length now equals its byte count, renaming the
	 * file and running its callback. If any remain incomplete and nothing is running to trigger
	 * another check, it schedules a recheck.
	 */
	public static void waitflush() {
		int nbflush=0;
		for (int x=0;x<NBMAXGET;x++) {
			if ((httpCommand[x]!=null)&&(httpCommand[x].isflushing())) {
					//enleve le # du nom fichier
					File ff = Misc.givefile(httpCommand[x].resultinter);
					if (httpCommand[x].size==ff.length()) {
						httpCommand[x].set_ok();
						ff.renameTo(Misc.givefile(httpCommand[x].result));
						if (httpCommand[x].call!=null)
						    httpCommand[x].call.run();
					}
					else {
						nbflush++;
					}
			}
		}
		if ((nbflush>0)&&(!HTTPManager.httprunning())) {
			attenteflush();
		}
	}
	
    private static boolean httprunning() {
		  for (int x=0;x<NBMAXGET;x++) {
		     if ((httpCommand[x]!=null)&&(httpCommand[x].isrunning()))
		        return(true);
		  }
		return(false);
	}

	/**
	 * Counts running commands, then starts waiting ones in table order until four are running.
	 */
	public static void suite() {
		int nb=0;
		for (int x=0;x<NBMAXGET;x++) {
			if ((httpCommand[x]!=null)&&(httpCommand[x].isrunning()))
				nb++;
		}
		if (nb>=NBMAXPARALLELE)
			return;
    	for (int i=0;i<NBMAXGET;i++) {
			if ((httpCommand[i]!=null)&&(httpCommand[i].iswaiting())) {				
					httpCommand[i].Launch();
					nb++;
					if (nb>=NBMAXPARALLELE)
						break;
			}
		}
	}

    public static Runnable rflush = new Runnable() {
        public void run() {
       		// Removing pending posts first keeps at most one queued poll of this runnable at a
       		// time.
       		customHandler.removeCallbacks(rflush);
            HTTPManager.waitflush();
        }
    };
    public static Runnable rsuite = new Runnable() {
        public void run() {
       		customHandler.removeCallbacks(rsuite);
            HTTPManager.suite();
        }
    };

    private static void attenteflush() {
   		  // Reruns waitflush after 30 ms through rflush.
   		  customHandler.postDelayed(rflush, 30);
	}

}
