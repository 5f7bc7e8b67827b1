/*
 * Runs one HTTP or HTTPS request on a background thread. When a result name is given, it streams a
 * 200 response into a temporary file whose last path segment is prefixed with "#", then renames
 * that file to the final name once the byte count matches the file length. A status integer moves
 * from waiting to running, then to finished ok, flushing, fail, aborting or free; HTTPManager
 * reads it to count running commands and start waiting ones. Launch must run before runAsync
 * because it builds resultinter. Completion work is posted to the UI thread through the activity,
 * and each outcome appends a line to "#http.txt" when external storage is mounted.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HTTPCommand {

	  /**
	   * Status codes are only compared for equality, so their numeric order carries no meaning;
	   * FINISHED_OK sits out of sequence at 3.
	   */
	  private static final int STATUS_WAITING = 1;
      private static final int STATUS_RUNNING = 2;
 	  private static final int STATUS_FINISHED_FAIL = 4;
 	  private static final int STATUS_FLUSHING = 5;
 	  private static final int STATUS_ABORTING = 6;
 	  private static final int STATUS_FREE = 7;
 	  private static final int STATUS_FINISHED_OK = 3;

 	  private int status;
 	  public Object objet;
 	  /**
 	   * Temporary download name built in Launch, e.g. "dir/a.png" becomes "dir/#a.png"; it stays
 	   * null when result is null.
 	   */
 	  protected String resultinter;
 	  protected String command;

	  protected String result;
	  private String type;
	  private String envoi;
	  /**
	   * Expected byte count used for the progress dialog; zero or less turns progress reporting
	   * off.
	   */
	  private int waitsize;
	  private Thread httpThread;
	  private Activity activity;
	  private String errormsg;
	  /**
	   * Holds a non-200 response code so the UI-thread failure log can read it, because runAsync
	   * declares a local variable of the same name.
	   */
	  private int retourhttp;
	  private long timedebut;
	  protected ParamRunnable call;
	  /**
	   * Bytes written to the file so far; HTTPManager.waitflush compares it with the file length
	   * to decide whether the download is complete.
	   */
	  protected int size;

	public HTTPCommand(Activity activity,String _commande, String _result, String _type, String _envoi, int _waitsize, ParamRunnable _call) {
		this.activity=activity;
		command=_commande;
		result=_result;
		type=_type;
		envoi=_envoi;
		waitsize=_waitsize;
		call=_call;
		// The callback must be non-null here, since setparam is called on it unconditionally; it
		// receives this command so it can inspect the outcome when run.
		_call.setparam(this);

		status=STATUS_WAITING;
		resultinter=null;
		objet=null;

	}

	/**
	 * Builds the "#" name, for example "a/b/c.txt" becomes "a/b/#c.txt" and "c.txt" becomes
	 * "#c.txt", then starts the worker thread.
	 */
	public void Launch() {
		status=STATUS_RUNNING;
		if (result!=null) {
			int i=result.lastIndexOf("/");
			if (i>=0)
			   resultinter=result.substring(0,i+1)+"#"+result.substring(i+1);
			else
			   resultinter="#"+result;
		}

		// Start time, reported in milliseconds in the success log line.
		timedebut=System.currentTimeMillis();

		httpThread = new Thread(new Runnable() {
			@Override
			public void run() {
	          	  HTTPCommand.this.runAsync();
			}
		});

		httpThread.start();
	}

	/**
	 * Appends one line to "#http.txt" only when storage state is "mounted"; any IOException while
	 * creating or writing the file is swallowed.
	 */
	private void EndCommand(String chaine) {
		  if ("mounted".equals(Environment.getExternalStorageState())) {
				String dataextra = chaine;
				dataextra+="\n";
				File file = Misc.givefile("#http.txt");
				try {
					file.createNewFile();
				} catch (IOException e1) {
				}

				try {
				FileOutputStream out = new FileOutputStream(file,true);
				out.write(dataextra.getBytes());
				out.close();
				} catch (IOException e1) {
				}
			  }
	}

	public boolean dispo() {
		return(status==STATUS_FREE);
	}

	public boolean isrunning() {
		return(status==STATUS_RUNNING);
	}

	public boolean iswaiting() {
		return(status==STATUS_WAITING);
	}

	public boolean isflushing() {
		return(status==STATUS_FLUSHING);
	}

	public boolean isaborting() {
		return(status==STATUS_ABORTING);
	}

	public boolean isok() {
		return(status==STATUS_FINISHED_OK);
	}

	public void set_ok() {
		status=STATUS_FINISHED_OK;
	}

	/**
	 * Finished commands keep their status. Waiting or flushing ones become finished ok at once,
	 * since no transfer is in progress for them. Any other status, including running, becomes
	 * aborting, which the worker's completion paths check.
	 */
	public void set_abort() {
		if (status==STATUS_FINISHED_OK)
			return;
		if (status==STATUS_FINISHED_FAIL)
			return;
		if (status==STATUS_FLUSHING|| status==STATUS_WAITING) {
			status=STATUS_FINISHED_OK;
			return;
		}
		status=STATUS_ABORTING;
	}

	public void set_free() {
		status=STATUS_FREE;
	}

	public String get_name() {
		return result;
	}

	/**
	 * Performs the transfer on the worker thread and posts every status-dependent step (log,
	 * rename, callback, queue advance) to the UI thread.
	 */
	private void runAsync() {

			  URL connectURL=null;
				int tailletmp,tt;

			    HttpURLConnection conn=null;
			    HttpsURLConnection conn2=null;
			    DataInputStream dis=null;
			    String useragent;
				int retourhttp;
			    useragent="AdelRSPro-"+System.getProperty("http.agent");

				File file=null;
				FileOutputStream output_http=null;
				try {

				// Splits the temporary name, e.g. "dir/#a.png" gives path "/dir/" and file
				// "#a.png"; a name with no slash gives path "/". The directory and an empty file
				// are created before connecting.
				if (result!=null) {
					 int i2=resultinter.lastIndexOf("/");
					 String path;
				     String fichier;
					 if (i2>=0) {
						 path=resultinter.substring(0,i2+1);
						 fichier=resultinter.substring(i2+1);
						 path="/"+path;
					 }
					 else {
						 fichier=resultinter;
						 path="/";
					 }
				     File rep=Misc.givedir(path);
				     rep.mkdirs();

					file=new File(rep,fichier);
					file.createNewFile();
				}

				// Only a command starting with "http:" uses the plain connection; any other URL is
				// cast to HttpsURLConnection, and a failed cast lands in the generic catch below.
				connectURL = new URL(command);
				if (command.startsWith("http:")) {
					conn = (HttpURLConnection)connectURL.openConnection();
					conn.setRequestProperty("User-agent",useragent);
					// Reads time out after 10 s and connects after 15 s; a timeout surfaces as an
					// exception handled by the generic catch.
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(15000);
					conn.setDoInput(true);
					if (envoi!=null)
					    conn.setDoOutput(true);
					else
						conn.setDoOutput(false);
					conn.setUseCaches (false);
					conn.setRequestMethod(type);
					// Over plain HTTP every request sends JSON; only the HTTPS branch sends POST
					// and DELETE as form data.
					conn.setRequestProperty("Content-Type", "application/json");
					conn.connect();
				}
				else {
					conn2=(HttpsURLConnection)connectURL.openConnection();
					conn2.setRequestProperty("User-agent",useragent);
					conn2.setReadTimeout(10000);
					conn2.setConnectTimeout(15000);
					conn2.setDoInput(true);
					if (envoi!=null)
					    conn2.setDoOutput(true);
					else
						conn2.setDoOutput(false);
					conn2.setUseCaches (false);
					conn2.setRequestMethod(type);
					if ((type.contentEquals("POST"))||(type.contentEquals("DELETE")))
					    conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					else
						conn2.setRequestProperty("Content-Type", "application/json");
					conn2.connect();
				}

					// The body is written with the default charset and the writer is closed before
					// the response is read, so the request is complete first.
					if (envoi!=null) {
						OutputStream sock;
						if (conn!=null)
						   sock=conn.getOutputStream();
						else
						   sock=conn2.getOutputStream();
						BufferedWriter outputwrite;
						outputwrite = new BufferedWriter(new OutputStreamWriter(sock));
						outputwrite.write(envoi);
						outputwrite.close();
						sock.close();
					}

					// For error statuses of 400 and above, getInputStream throws, so those
					// responses reach the generic catch rather than the non-200 branch.
					if (conn!=null) {
						dis = new DataInputStream(conn.getInputStream());
						retourhttp=conn.getResponseCode();
					}
					else {
						dis = new DataInputStream(conn2.getInputStream());
						retourhttp=conn2.getResponseCode();
					}

			        // Copies in 2048-byte chunks until read returns -1 (or 0), overwriting the
			        // empty file created earlier.
			        if( retourhttp == 200 && file!=null) {
						byte[] buffer=new byte[2048];
						tailletmp=2048;
						output_http = new FileOutputStream(file,false);
						size=0;
						 do {
							 tt = dis.read(buffer,0,tailletmp);
			                 if (tt<=0)
			                    break;
				             output_http.write(buffer, 0, tt);

							 size+=tt;
							// Above 10,000,000 bytes, size is divided by waitsize/100 so that
							// size*100 cannot overflow an int. For example, size 25,000,000 with
							// waitsize 50,000,000 gives 25,000,000/500,000 = 50; size 500 with
							// waitsize 1000 gives 50 directly.
							if (waitsize>0) {
							   activity.runOnUiThread(new Runnable() {
					   			       @Override
									   public void run() {
					   			    	   Misc.percentprogressdialog(waitsize>10000000?size/(waitsize/100):size*100/waitsize);
					   			       }
							   });
							}
						 } while (true);

						 output_http.flush();
						 output_http.close(); 
			        }

					dis.close();

	                if (retourhttp == 200) {
						activity.runOnUiThread(new Runnable() {
				   			       @Override
								   public void run() {
						   			    	   //pour tester que le fichier est complet
				   					   		File ff = Misc.givefile(resultinter);
							                // A command aborted during the transfer ends as
							                // finished ok without logging, renaming, callback or
							                // queue advance.
							                if (status==STATUS_ABORTING) {
									            status=STATUS_FINISHED_OK;
									            return;
							                }
								            EndCommand("Fin ok : "+result+" en "+(System.currentTimeMillis()-timedebut)+" ms (" +"Début:"+timedebut+")");
							                // Equal lengths mean the data reached disk, so the
							                // file is renamed; otherwise the command waits in
							                // flushing until waitflush sees the full length.
							                if ((ff==null)||(size==ff.length())) {
									            status=STATUS_FINISHED_OK;
						   					   		//enlève le # au fichier une fois fini
							   					   if (ff!=null) ff.renameTo(Misc.givefile(result));

							                }
							                else
							                	status=STATUS_FLUSHING;
							                // Rechecks every flushing command, this one included,
							                // and may schedule a 30 ms poll.
							                HTTPManager.waitflush();
							                // The callback runs only once the file is complete;
							                // for a flushing command, waitflush runs it later.
							                // Without a callback, the slot is freed immediately.
							                if (status!=STATUS_FLUSHING) {
								                if (call!=null)
								                    call.run();
								                else
								            	  status=STATUS_FREE;
								            }

								            //on prend une autre commande dans la file
									        HTTPManager.suite();

				   			      }
						});
	                }
					else {
					   // Covers responses other than 200 that did not throw, such as 204 or an
					   // unfollowed redirect; the partial file is removed.
					   file.delete();
					   if (status==STATUS_ABORTING) {
						   status=STATUS_FREE;
						   return;
					   }
					   status=STATUS_FINISHED_FAIL;
					   this.retourhttp=retourhttp;
		                activity.runOnUiThread(new Runnable() {
			   			       @Override
							   public void run() {
			    				     // The queue advances before the callback runs, so a waiting
			    				     // command may already be launched by the time the callback
			    				     // executes.
			    				     HTTPManager.suite();
			    				     EndCommand("Erreur (3): "+result+"/code retour:"+HTTPCommand.this.retourhttp);
				                     if (call!=null)
				                         call.run();
				                     else
						                 status=STATUS_FREE;
			   			       }
			            });
					}
				}
				catch (MalformedURLException e) {
					   // A malformed URL deletes the temporary file. An aborted command simply
					   // becomes free; otherwise the message is kept for the log.
					   if (file!=null)
					      file.delete();
					   if (status==STATUS_ABORTING) {
						   status=STATUS_FREE;
						   return;
					   }
					   status=STATUS_FINISHED_FAIL;
					   this.errormsg=e.getMessage();
		                activity.runOnUiThread(new Runnable() {
			   			       @Override
							   public void run() {
			    				     HTTPManager.suite();
				                     EndCommand("LoadError1 : "+result+"/"+errormsg);
				                     if (call!=null)
				                         call.run();
				                     else
						                 status=STATUS_FREE;		   			      }
			            });
				} catch (Exception ex) {
					   // Catches I/O errors, timeouts, error statuses and a failed HTTPS cast;
					   // cleanup and status handling match the branch above.
					   if (file!=null)
						  file.delete();
					   if (status==STATUS_ABORTING) {
						   status=STATUS_FREE;
						   return;
					   }
					   status=STATUS_FINISHED_FAIL;
					   this.errormsg=ex.toString();
		                activity.runOnUiThread(new Runnable() {
			   			       @Override
							   public void run() {
			    				     HTTPManager.suite();
				                     EndCommand("LoadError2 : "+result+"/"+errormsg);
				                     if (call!=null)
				                         call.run();
				                     else
						                 status=STATUS_FREE;
			   			       }
			   });
				}
	}

}
