/*
 * Runs one Cloud Storage action, chosen by action, on a background thread through CloudStorage. A
 * progress dialog opens before the work starts and closes when it ends. On success the callback
 * runs; for a listing, the list of names is first handed to it through setparam. Any exception is
 * stored and the task is cancelled, so onCancelled shows the error in a toast instead.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class GCSTask extends AsyncTask<Void,Void, List<String>> {
    public static final int GCS_UPLOAD=0;
    private ParamRunnable callback;
    public static final int GCS_DOWNLOAD=1;
    public static final int GCS_LIST=2;
    public static final int GCS_DELETE=3;
    private Activity activity;
    private Exception mLastError = null;
    private String bucket,filename;
    private File file;
    private int size,action;

    public GCSTask(Activity activity,String bucketname,String filename,File file,int action,int size,ParamRunnable callback) {
        this.activity = activity;
        this.bucket=bucketname;
        this.file=file;
        this.size=size;
        this.filename=filename;
        this.action=action;
        this.callback=callback;
        // The file is passed at construction, so non-list actions see it when the callback runs.
        if(callback!=null)
            callback.setparam(file);
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        // Stays null, so only GCS_LIST yields a non-null result; an unknown action does nothing
        // and returns null.
        List<String> retour=null;
        try {
            switch(action){
                case GCS_UPLOAD:
                    CloudStorage.uploadFile(bucket, filename, file);
                    break;
                case GCS_DOWNLOAD:
                    CloudStorage.downloadFile(bucket, filename, file,size);
                    break;
                case GCS_LIST:
                    return CloudStorage.listBucket(bucket);
                case GCS_DELETE:
                    CloudStorage.deleteFile(bucket, filename);
                    break;
            }

        } catch (Exception e) {
            // A failure cancels the task: onCancelled shows the error and the callback is not run.
            mLastError = e;
            cancel(true);
        }
        return retour;
    }

    @Override
    protected void onPreExecute() {
        // Transfers open the progress-bar variant of the dialog, while delete, list and any other
        // value open a plain progress dialog.
        switch(action){
            case GCS_UPLOAD:
                Misc.openprogressdialogbar("Upload "+filename+" ...");
                break;
            case GCS_DOWNLOAD:
                Misc.openprogressdialogbar("Télécharger...");
                break;
            case GCS_DELETE:
                Misc.openprogressdialog("Suppression...");
                break;
            case GCS_LIST:
            default:
                Misc.openprogressdialog("Listing...");
                break;
        }
    }
    @Override
    protected void onPostExecute(List<String> output) {
        Misc.closeprogressdialog();
        if(callback!=null){
            // For a listing, the names replace the file set in the constructor, and may be null.
            if(action==GCS_LIST)
                callback.setparam(output);
            callback.run();
        }
    }

    @Override
    protected void onCancelled() {
        Misc.closeprogressdialog();
        // Reached when the task is cancelled or has failed.
        if(mLastError!=null)
            Toast.makeText(activity.getBaseContext(),"Erreur :\n"+mLastError.getMessage(),Toast.LENGTH_LONG).show();
        else
            Toast.makeText(activity.getBaseContext(),"Annulation demandée",Toast.LENGTH_LONG).show();
    }
}
