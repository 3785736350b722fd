/*
 * Uploads a file, optionally starting from a byte offset, as a multipart HTTP POST, and reports
 * whether the server's JSON reply says "ok". uploadFile checks the offset and hands the work to an
 * UploadTask. Its doExecute holds a partial wake lock, streams the file through UploadFileBody,
 * and counts bytes through UploadEntry and CountOutputStream to log progress at most every 500 ms,
 * then parses the reply. finish sets a flag that stops the streaming after the chunk being
 * written.
 */
package com.letv.superbackup.service;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.letv.superbackup.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UploadHelper {
    private static final String TAG = "UploadHelper";

    private static final String WAKELOG_TAG = "LetvCloud";

    private static final String RESULT_OK = "ok";

    private static final String JSONKey_MsgError = "err";
    private static final String JSONKey_Message = "msg";
    
    /**
     * The minimum number of milliseconds between progress log lines.
     */
    private static final int UPDATE_INTERVAL = 500; 

    /**
     * 
     * Upload file to server
     * 
     * @param url server address
     * @param file file to be uploaded
     * @param start bytes position from where to upload
     */
    public static boolean uploadFile(String url, File file, String sha1, long start) throws Exception {
        Log.d(TAG, "====================url:" + url + ", filePath:" + file.getPath() + ", start:" + start);
        
        // The offset must point inside the file, so an empty file always fails because start 0 is
        // not below a length of 0. For a 100-byte file, start 100 is rejected, while start 99
        // sends one byte.
        if(start < 0 || start >= file.length()) {
            throw new IllegalArgumentException();
        }
        
        UploadTask ut = new UploadTask(url, file, sha1, start);
        return ut.doExecute();
    }

    public static class UploadTask {

        private String mUploadUrl;
        private File mUploadFile;
        private long mUploadStartPos;
        private UploadFileBody mUFBody;
        private String mContentId = "";
        
        /**
         * These fields are static, so every UploadTask shares them. The most recently started
         * upload resets both, and progress is computed against its size.
         */
        private static long sLastUpdateTime = System.currentTimeMillis();
        private static long sFileSize = 0;
        
        
        public UploadTask(String url, File file, String sha1, long start) {
            mUFBody = null;
            // Only spaces are encoded; any other character in the URL is used as given.
            mUploadUrl = url.replace(" ", "%20");
            mUploadFile = file;
            mUploadStartPos = start;
            mContentId = sha1;
        }
        
        public boolean doExecute() throws Exception {
            // A null result means the request threw or the status was not 200.
            String result = uploadFile(mContentId, mUploadUrl, mUploadFile, mUploadStartPos);

            if(!TextUtils.isEmpty(result)) {
                Log.d(TAG, result);
                // A reply that is not valid JSON throws JSONException out of doExecute.
                JSONObject json = new JSONObject(result);
                // The "err" value is only logged. Success depends only on "msg" being exactly
                // "ok".
                if(json.has(JSONKey_MsgError)) {
                    Log.d(TAG, json.getString(JSONKey_MsgError));
                }
                if(json.has(JSONKey_Message)) {
                    if(RESULT_OK.equals(json.getString(JSONKey_Message))) {
                        return true;
                    }
                }
            }

            return false;
        }
        
        /**
         * Has no effect until uploadFile has created the body. After that it stops only the copy
         * loop, not the HTTP request itself.
         */
        public void finish() {
            if(mUFBody != null) {
                mUFBody.cancelTransfer();
            }
        }

        private String uploadFile(final String contentId, String requestURL, File filePath, long start) {
            String serverResponse = null;
            
            // wakeLock
            PowerManager pm = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so the upload is not
            // stalled by sleep.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOG_TAG);
            wakeLock.acquire();
            
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(requestURL);
            
            sFileSize = filePath.length();
            sLastUpdateTime = System.currentTimeMillis();
            
            // create callback
            UploadEntry multipartEntity = new UploadEntry(new ProgressListener() {

				@Override
				public void onProgressUpdated(long uploaded) {
					long curtime = System.currentTimeMillis();
					
					if(curtime - sLastUpdateTime > UPDATE_INTERVAL) {
					    Log.d(TAG, "=====contentId:" + contentId + ", currentTime:" + curtime + ", lastUpdateTime:" + sLastUpdateTime);
					    
					    // TODO post progress to UI
					    int progress = (int) (uploaded * 100 / sFileSize);
					    // uploaded counts every byte of the multipart body, including boundaries
					    // and part headers, while sFileSize is the whole file, so the ratio can
					    // pass 100 and is capped. For example, 600 bytes counted against a
					    // 1000-byte file gives 60. When reached through uploadFile, sFileSize
					    // cannot be zero here.
					    if(progress > 100) {
					        progress = 100;
					    }
                        Log.d(TAG, "upload " + progress + "%");
					    
					    sLastUpdateTime = curtime;

					}
				}
            
            });
            
            try {
                FileInputStream fis = new FileInputStream(filePath);
                if(start > 0) {
                    // Skipping the first start bytes means the body holds only the rest of the
                    // file.
                    fis.skip(start);
                }
                mUFBody = new UploadFileBody(fis, filePath.getName());
                multipartEntity.addPart("file", mUFBody);
                httpPost.setEntity(multipartEntity);
                
                // Blocks until the whole body is written and the response arrives. The progress
                // callback runs on this thread during the write.
                HttpResponse response = httpClient.execute(httpPost);
                if (response != null) {
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        serverResponse = readResponse(response);
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Shutting down the connection manager frees this per-call client's connections
                // whatever the outcome.
                httpClient.getConnectionManager().shutdown();
            }

            // The lock is released only after the request has finished or failed.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            
            return serverResponse;
        }

        /**
         * 
         * read http response
         */
        private String readResponse(HttpResponse response) {
            // obtain result string
            HttpEntity resEntity = null;
            try {
                resEntity = response.getEntity();

                InputStream is = resEntity.getContent();

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                int ch = -1;
                while((ch = is.read(buffer)) != -1) {
                    os.write(buffer, 0, ch);
                }

                byte[] data = os.toByteArray();

                // The bytes are decoded with the platform default charset.
                String rt = new String(data);

                return rt;
            } catch(Exception e) {
                e.printStackTrace();
            } finally {

                if (resEntity != null) {
                    try {
                        // consumeContent releases the response stream even when reading failed.
                        resEntity.consumeContent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        /** 
         * UploadEntry 
         *  
         * Wrap class MultipartEntity to support counting bytes
         */  
        private class UploadEntry extends MultipartEntity {  

            private ProgressListener mListener;
            
            public UploadEntry(final ProgressListener listener) {  
                super();
                mListener = listener;  
            }  

            @Override  
            public void writeTo(OutputStream outstream) throws IOException {  
                // Every byte the entity writes passes through the counter, so progress includes
                // the multipart overhead.
                super.writeTo(new CountOutputStream(outstream, mListener));  
            }  
        }
        
        private class UploadFileBody extends InputStreamBody {

            private FileInputStream mFis;
            private boolean mTransferCancelled;

            public UploadFileBody(FileInputStream fis, String filename) {
                super(fis, filename);
                mFis = fis;
                mTransferCancelled = false;
            }
            
            // NOTE: override for custom support
            @Override
            public void writeTo(OutputStream out) throws IOException {
                if (out == null) {
                    throw new IllegalArgumentException("Output stream may not be null");
                }
                try {
                    byte[] tmp = new byte[4096];
                    int l;
                    // Reads from the same stream given to the superclass, already advanced by
                    // skip, so only the remaining bytes are sent.
                    while ((l = mFis.read(tmp)) != -1) {
                        out.write(tmp, 0, l);
                        // The flag is checked after each 4096-byte chunk is written, so a cancel
                        // takes effect at a chunk boundary and the body ends short.
                        if(mTransferCancelled) {
                            // cancel
                            Log.d(TAG, "======upload cancelled");
                            break;
                        }
                    }
                    out.flush();
                } finally {
                    // The stream is closed here, so the body can be written only once.
                    mFis.close();
                    
                }
            }
            
            public void cancelTransfer() {
                mTransferCancelled = true;
            }
        }  

        /** 
         * CountOutputStream 
         *  
         * Class to support counting bytes.
         */  
        private class CountOutputStream extends FilterOutputStream {  

            private ProgressListener mListener;  
            private long mTransferCount;  

            public CountOutputStream(final OutputStream out, final ProgressListener listener) {  
                super(out);  
                mListener = null;  
                mTransferCount = 0;
                mListener = listener;  
            }  

            @Override  
            public void write(byte[] buffer, int offset, int length) throws IOException {  
                // Overridden so a whole array is passed on in one call and counted once by its
                // length. The FilterOutputStream default would route it byte by byte through
                // write(int).
                out.write(buffer, offset, length);  
                mTransferCount += length;  
                
                if(mListener != null) {
                    mListener.onProgressUpdated(mTransferCount);  
                }
            }  

            @Override  
            public void write(int oneByte) throws IOException {  
                out.write(oneByte);  
                mTransferCount++;  
                
                if(mListener != null) {
                    mListener.onProgressUpdated(mTransferCount);  
                }
            }  
        } 
        
  
        /** 
         * ProgressListener
         *  
         * Callback method for uploading file
         */  
        public interface ProgressListener {  
            /**
             * Called with the running byte total after every write.
             */
            public void onProgressUpdated(long uploaded);  
        }  
    }
}
