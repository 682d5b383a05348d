/*
 * Starts the Cordova activity, saves a flag when it was opened from a push notification, then
 * loads either the bundled launch page or the index.html of a downloaded www folder named in
 * lastVersion.json under the app's files directory. Before loading a downloaded folder it deletes
 * an older folder, named "www_" plus the value stored under versionFolderToDelete in the default
 * shared preferences. If the JSON cannot be read, the launch page is loaded; if it cannot be
 * parsed or lacks a key, the launch page is loaded as well.
 */
package com.fennotix.m737729d3254141ce89a67d7e393779ea;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class CordovaApp extends CordovaActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();

        //get the data sent with the push notification
        Bundle extras = getIntent().getExtras();
        // Without extras there is no push data, so the next call stores nothing.
        String JsonFromPush = extras != null ? extras.getString("com.parse.Data") : null;

        checkPushNotificationRedirect(JsonFromPush);

        String JsonString = loadJsonFromFile();
        // Null means lastVersion.json was missing or unreadable, since loadJsonFromFile returns
        // null on an IOException.
        if (JsonString == null){
            // Set by <content src="index.html" /> in config.xml
            super.loadUrl(launchUrl);
        }else {
            try {

                //Function to check if delete an old obsolete folder
                checkForFolderToDelete();

                // The old folder has already been deleted at this point, even if parsing below
                // fails and the launch page is loaded instead.
                JSONObject jsonObject = new JSONObject(JsonString);
                JSONObject lastUpdateJSON = jsonObject.getJSONObject("last_update");
                String FolderPath = lastUpdateJSON.getString("www_folder");
                String pgName = getApplicationContext().getPackageName();
                String FullIndexPath = "file:///data/data/" + pgName + "/files/"+ FolderPath + "/index.html";
                super.loadUrl(FullIndexPath);

            }catch (Throwable t){
                super.loadUrl(launchUrl);
            }
        }
    }

    public String loadJsonFromFile(){

        String json = null;

        try{
            String pgName = getApplicationContext().getPackageName();

            String fullPath = "/data/data/" + pgName + "/files/lastVersion.json";
            InputStream is = new FileInputStream(fullPath);

            // The buffer is sized from available() and filled by a single read call.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer,"UTF-8");
        }catch (IOException ex){
            ex.printStackTrace();
            json=null;
        }

        return json;
    }

    public void checkPushNotificationRedirect(String parseObj){
        if (parseObj != null){

            Log.d("app_push", "I m in the function to save from push");
            //save key on sharedpreference
            Context mContext = getApplicationContext();

            SharedPreferences SharedPreferenceVar = PreferenceManager.getDefaultSharedPreferences(mContext);

            SharedPreferences.Editor keyEditor = SharedPreferenceVar.edit();
            // Stores the string "true", not a boolean; commit writes synchronously, before any
            // page is loaded.
            keyEditor.putString("redirectOnPushNotifications", "true");
            keyEditor.commit();
            Log.d("app_push","push saved");
        }
    }


    public void checkForFolderToDelete(){
        Context mContext = getApplicationContext();

        // getting the check folder to be deleted
        SharedPreferences SharedPreferenceVar = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The empty default means nothing is deleted unless a folder name was saved.
        String sharedPreferenceValue = SharedPreferenceVar.getString("versionFolderToDelete", "");

        //getting the application path
        String pgName = getApplication().getPackageName();
        String fullPath = "/data/data/" + pgName + "/files/";

        Log.d("app_debug","PRINTING THE FOLDER TO DELETE: - " + sharedPreferenceValue);

        //do nothing if there is no any folder to delete
        if ((sharedPreferenceValue == null) || (sharedPreferenceValue.isEmpty())){

        //delete the folder if it is not null and not empty
        }else {

            //the name of the old folder to delete. WWW File folder in the internal app storage
            fullPath = fullPath + "www_" + sharedPreferenceValue;

            // For example, a stored value of 3 gives files/www_3.
            File dir = new File (fullPath);

            Log.d("app_debug", "printing fullpath: - " + fullPath);
            if (deleteDirectory(dir)){
                Log.d("app_debug", "folder deleted");
            }else {
                Log.d("app_debug", "felder not deleted");
            }
        }
    }

    /**
     * Deletes the children recursively, then the path itself, and returns only the result of that
     * last delete; a path that does not exist returns false, and a null listing returns true
     * without deleting anything.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }
}
