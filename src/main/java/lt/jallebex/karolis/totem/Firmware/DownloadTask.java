/*
 * Downloads a set of firmware images in the background. It fetches a text index from the given URL
 * and takes every href value after the first one. It then empties or creates a named folder under
 * the app's files directory and saves each linked file there. Progress percentages and the final
 * status, 0 or a negated errno, go to the DownloadTaskResult given to setOnFinish. That listener
 * must be set before the task runs, because doInBackground calls onTaskProgress on it directly, on
 * the background thread.
 */
package lt.jallebex.karolis.totem.Firmware;

import android.content.Context;
import android.os.AsyncTask;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    private static final String TAG = DownloadTask.class.getSimpleName();
    private File filesDir;
    private String outputName;
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    private DownloadTaskResult result;
    public DownloadTask(Context context , String outputName) {
        filesDir = context.getFilesDir();
        this.outputName = outputName;

    }
    public void setOnFinish(DownloadTaskResult res){
        result = res;

    }
    /**
     * Runs on the UI thread after doInBackground and passes its status code to the listener, if
     * one is set.
     */
    @Override
    protected void onPostExecute(Integer errno) {
        if(result != null) {
            result.onTaskFinished(errno);
        }
    }
    @Override
    protected Integer doInBackground(String ...path) {

        InputStream is = null;
        HashMap<String,URL> fwlist =new HashMap<>();
        Integer errno = 0;
        try {
            URL url = new URL(path[0]);
            is = url.openStream();
            boolean first =true;
            int numRead;
            byte[] buf = new byte[1024];

            // The whole index body is collected as text first and then split into lines.
            StringBuilder sb = new StringBuilder(1024);
            while ((numRead = is.read(buf)) != -1) {
                String content = new String(buf, 0, numRead);

                sb.append(content);
            }
            String[] lines = sb.toString().split("\\n");
            // Only lines containing href are used. From each, the text between href=" and the next
            // quote is taken, so <a href="led.bin"> gives led.bin.
            for(String f:lines) {
                if (f.contains("href")) {
                    f = f.split("href=\"")[1];
                    f = f.split("\"")[0];
                    // the first link is skipped
                    if(first){
                        first = false;
                        continue;
                    }
                    // Each name is appended to the index URL after a slash. Names are map keys, so
                    // a repeated name keeps only its last URL.
                    URL fw_url = new URL(url.toString()+"/"+f);
                    fwlist.put(f,fw_url);

                }

            }

        } catch (IOException e) {
            Log.e(TAG, "Failed to sync firmware" + e.getMessage());

            // A failure to read the index returns before the output folder is touched.
            return -OsConstants.EIO;
        }
        finally {
            if (is!= null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                    Log.e(TAG, "failed to close");
                }
            }

        }
        String fw_dir = filesDir.toString();
        File outputDir = new File(fw_dir, outputName);
        // A missing folder is created. An existing one has its files deleted so that stale images
        // don't remain. A failed delete records -EPERM, but downloading continues.
        if(!outputDir.exists()){
            if(!outputDir.mkdirs()){
                Log.e(TAG,"failed to create fw dir");
                return -OsConstants.EPERM;
            }
        }
        else if(outputDir.isDirectory()){
            // cleanup
            File[] children = outputDir.listFiles();
            for(File f:children){
                if(!f.delete()) {
                    Log.e(TAG, "failed to delete fw image");
                    errno = -OsConstants.EPERM;
                }

            }

        }
        int i =0;
        result.onTaskProgress(0);
        for(Map.Entry<String, URL> fw: fwlist.entrySet()) {
            String fw_output = filesDir.toString()+"/"+outputName+"/"+fw.getKey();
            // Link names come from the server, so each target path is checked against the folder
            // before writing. A name such as ../x resolves outside the folder and is skipped.
            if (isInsideDir(outputDir, new File(fw_output))) {
                // A non-null string from downloadURL means failure. Any failure sets -EIO, which
                // replaces an earlier -EPERM.
                if (downloadURL(fw.getValue(), fw_output) != null) errno = -OsConstants.EIO;
            } else {
                Log.e(TAG, "skipping fw image outside fw dir: " + fw.getKey());
            }
            // Reports the percentage done after each entry: with 3 entries it reports 33, 66, then
            // 100.
            result.onTaskProgress(++i*100/fwlist.size());
        }


        return errno;
    }



    /**
     * The separator is appended so that a sibling such as fw2 is not taken as inside fw. Canonical
     * paths resolve .. and links before the comparison. An error while resolving counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when the file was written or the task was cancelled mid-copy, and a short
     * message otherwise. Non-200 responses, connection errors and file-creation failure get their
     * own text. Any other exception yields "exception" after the finally block has closed the
     * streams and disconnected.
     */
    private String downloadURL(URL url,String output) {

        int count;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // expect HTTP 200 OK
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage();


        }
        catch(Exception e) {
            return "FAiled to connect";
        }


        conn.getContentLength();

        InputStream input = null;
        FileOutputStream outputStream = null;
        try {
            input = conn.getInputStream();
            File f = new File(output);
            if(!f.exists()) {

                if (!f.createNewFile()) {
                    Log.e(TAG, "failed to create fw image");
                    return "Failed to create fw image";
                }
            }
            // Opening the stream truncates any existing file of that name.
            outputStream= new FileOutputStream(new File(output));

            byte[] data = new byte[4096];
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();

                    return null;
                }

                outputStream.write(data, 0, count);
            }
            return null;
        } catch (Exception ignored) {

        }
        finally {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                Log.e(TAG,"ioexception");
            }

            if (conn != null)
                conn.disconnect();
        }
        return "exception";
    }



}
