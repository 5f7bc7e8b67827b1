/*
 * Wraps the Cloud Storage JSON API client to upload, download, delete and list objects in the
 * bucket "example-bucket" and to create, delete and list buckets. getStorage lazily builds two
 * static Storage clients, each authenticated as a service account whose P12 key is copied from app
 * assets to a temp file. The output client handles writes and bucket operations; the input client
 * handles downloads and object listing. Every public method calls getStorage first so the client
 * it then reads from a static field exists. The constructor must set the activity before any call,
 * because the assets and the progress streams depend on it.
 */
package com.brirolio.misclib;

import android.app.Activity;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.model.Bucket;
import com.google.api.services.storage.model.Buckets;
import com.google.api.services.storage.model.Objects;
import com.google.api.services.storage.model.StorageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CloudStorage {
    /**
     * Key looked up in cloudstorage.properties to get the project for createBucket and
     * listBuckets.
     */
    private static final String PROJECT_ID_PROPERTY = "Carte";
    private static final String APPLICATION_NAME_PROPERTY = "application.name";
    private static final String ACCOUNT_ID_PROPERTY = "account.id";
    private static final String PRIVATE_KEY_PATH_PROPERTY = "private.key.path";
    /**
     * Both clients stay null until the first getStorage call for their direction.
     */
    private static Storage storageinput;
    private static Storage storageoutput;
    public static Activity activity;
    private static Properties prop;

    public CloudStorage(Activity activity) {
        CloudStorage.activity = activity;
    }

    /**
     * The object name is path + filename concatenated as is, so "maps/" and "a.gpx" give
     * "maps/a.gpx". The content type is guessed from the stream's leading bytes. The stream is
     * closed in finally even when the insert fails.
     */
    public static void uploadFile(String path, String filename, File file) throws Exception {
        StorageObject object = new StorageObject();
        getStorage(true);
        object.setBucket("example-bucket");
        InputStream stream = new ProgressNotifyInputStream(activity, file);

        try {
            String contentType = URLConnection.guessContentTypeFromStream(stream);
            InputStreamContent content = new InputStreamContent(contentType, stream);
            Storage.Objects.Insert insert = storageoutput.objects().insert("example-bucket", null, content);
            insert.setName(path + filename);
            insert.execute();
        } finally {
            stream.close();
        }
    }

    /**
     * taille is handed to the progress stream, and the object's media bytes are written into
     * destfile through it; the stream is closed even on failure.
     */
    public static void downloadFile(String path, String filename, File destfile, int taille) throws Exception {
        getStorage(false);
        Storage.Objects.Get get = storageinput.objects().get("example-bucket", path + filename);
        OutputStream stream = new ProgressNotifyFileOutputStream(activity, destfile, taille);
        try {
            get.executeMediaAndDownloadTo(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * out selects the output client, otherwise the input one. Each is built once and cached, so
     * later calls reuse it. Both request the full_control scope.
     */
    private static Storage getStorage(boolean out) throws Exception {
        GoogleCredential credential;
        if (out) {
            if (storageoutput == null) {
                HttpTransport transport = new NetHttpTransport();
                JsonFactory jsonFactory = new JacksonFactory();
                List<String> scopes = new ArrayList<String>();
                scopes.add("https://www.googleapis.com/auth/devstorage.full_control");
                credential = new GoogleCredential.Builder().setTransport(transport)
                        .setJsonFactory(JacksonFactory.getDefaultInstance())
                        .setServiceAccountId("YOUR_OUTPUT_SERVICE_ACCOUNT_ID")
                        .setServiceAccountPrivateKeyFromP12File(getTempPkc12File("Carte-46909b565e96.p12"))
                        .setServiceAccountScopes(scopes).build();
                storageoutput = new Storage.Builder(transport, jsonFactory, credential).setApplicationName("SampleApp").build();
            }
            return storageoutput;
        } else {// in
            if (storageinput == null) {
                HttpTransport transport = new NetHttpTransport();
                JsonFactory jsonFactory = new JacksonFactory();
                List<String> scopes = new ArrayList<String>();
                scopes.add("https://www.googleapis.com/auth/devstorage.full_control");
                credential = new GoogleCredential.Builder().setTransport(transport).setJsonFactory(jsonFactory)
                        .setServiceAccountId("YOUR_INPUT_SERVICE_ACCOUNT_ID")
                        .setServiceAccountPrivateKeyFromP12File(getTempPkc12File("Carte-1947827a224e.p12"))
                        .setServiceAccountScopes(scopes).build();
                storageinput = new Storage.Builder(transport, jsonFactory, credential).setApplicationName("SampleApp").build();
            }
            return storageinput;
        }
    }

    /**
     * The credential builder reads the key from a File, so the asset is copied to a temp file in
     * 1024-byte chunks until read returns -1.
     */
    private static File getTempPkc12File(String idfile) throws IOException {
        InputStream pkc12Stream = activity.getBaseContext().getAssets().open(idfile);
        File tempPkc12File = File.createTempFile("temp_pkc12_file", "p12");
        OutputStream tempFileStream = new FileOutputStream(tempPkc12File);

        int read = 0;
        byte[] bytes = new byte[1024];
        while ((read = pkc12Stream.read(bytes)) != -1) {
            tempFileStream.write(bytes, 0, read);
        }
        return tempPkc12File;
    }

    public static void deleteFile(String path, String filename) throws Exception {
        getStorage(true);
        storageoutput.objects().delete("example-bucket", path + filename).execute();
    }

    public static void createBucket(String bucketName) throws Exception {
        getStorage(true);
        Bucket bucket = new Bucket();
        bucket.setName(bucketName);
        storageoutput.buckets().insert(getProperties().getProperty(PROJECT_ID_PROPERTY), bucket).execute();
    }

    public static void deleteBucket(String bucketName) throws Exception {
        getStorage(true);
        storageoutput.buckets().delete(bucketName).execute();
    }

    /**
     * Pages through every object in the bucket, following page tokens until none is returned. It
     * keeps names starting with path as "name#size", e.g. "maps/a.gpx#2048". An empty path matches
     * every object. A page with no items ends the loop and returns what was collected so far.
     */
    public static List<String> listBucket(String path) throws Exception {
        getStorage(false);
        Storage.Objects.List listObjects = storageinput.objects().list("example-bucket");
        List<String> res = new ArrayList<String>();
        Objects objects;
        do {
            objects = listObjects.execute();
            List<StorageObject> items = objects.getItems();
            if (items == null) {
                return res;
            }
            for (StorageObject o : items) {
                if (o.getName().startsWith(path))
                    res.add(o.getName() + "#" + o.getSize());
            }
            listObjects.setPageToken(objects.getNextPageToken());
        } while (null != objects.getNextPageToken());
        return res;
    }

    /**
     * Returns bucket names for the configured project, or an empty list when the response has no
     * items.
     */
    public static List<String> listBuckets() throws Exception {
        getStorage(true);
        List<String> res = new ArrayList<String>();
        Buckets buckets = storageoutput.buckets().list(getProperties().getProperty(PROJECT_ID_PROPERTY)).execute();
        List<Bucket> bucketList = buckets.getItems();
        if (bucketList != null)
            for (Bucket bucket : bucketList)
                res.add(bucket.getName());
        return res;
    }

    /**
     * Loads the classpath properties once and caches them. A read failure is rethrown as a
     * RuntimeException with a message naming the file.
     */
    private static Properties getProperties() throws Exception {
        if (prop == null) {
            prop = new Properties();
            InputStream in = CloudStorage.class.getResourceAsStream("/cloudstorage.properties");
            try {
                prop.load(in);
            } catch (IOException e) {
                throw new RuntimeException("cloudstorage.properties must be present in classpath", e);
            } finally {
                in.close();
            }
        }
        return prop;
    }
}
