/*
 * Runs one chunked file upload as a Runnable. run() posts the current chip of the file through
 * HttpOpt.doPOSTReal and passes itself, so HttpOpt can report bytes sent through uploadedData.
 * Each JSON reply either ends the upload, moves filechip to the next chip the server lists, or
 * counts as a retry. The outcome is left in status for a caller to read once the thread ends.
 * Progress and the final download URL go to the ICallBack as small JSON strings with code 0 and
 * code 10. A call to setRun(false) stops the loop at its next check.
 */
package com.letv.superbackup.upload.tool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadThread implements Runnable, HttpOpt.UploadedData {

    /**
     * Starts at -1, so a run that returns early because a field is missing still reports failure.
     */
    private int status = -1;//0为成功，其他失败

    private String filename;
    /**
     * Index of the chip to send next; after each partial reply it is replaced by the first entry
     * of the server's fileChips array.
     */
    private long filechip;
    private long chipsize;
    private long totalsize;
    private String uploadid;
    private String uploadurl;
    private ICallBack cb;
    private boolean isRun;
    private long uploaded;
    /**
     * Last percent sent to cb, so uploadedData calls back only when the whole-number percent
     * changes.
     */
    private double progressCb;
    /**
     * Percent of the file the server reported as stored in its latest partial reply; uploadedData
     * scales it by totalsize and uses it as the base.
     */
    private double progress;

    public UploadThread( String filename, int filechip, long chipsize, long totalsize, String uploadid, String uploadurl, ICallBack cb) {
        this.filename = filename;
        this.filechip = filechip;
        this.chipsize = chipsize;
        this.totalsize = totalsize;
        this.uploadid = uploadid;
        this.uploadurl = uploadurl;
        this.cb = cb;
        this.isRun = true;
    }

    /**
     * Each field gets the null or -1 sentinel that run() checks for, so run() on this instance
     * returns at once and status stays -1.
     */
    public UploadThread() {
        this.filename = null;
        this.filechip = -1;
        this.chipsize = -1;
        this.totalsize = -1;
        this.uploadid = null;
        this.uploadurl = null;
        this.cb = null;
        this.isRun = true;
    }

    public boolean isRun() {
        return isRun;
    }

    /**
     * A post already in progress finishes first; the loop only sees the new value at its next
     * condition check.
     */
    public void setRun(boolean isRun) {
        this.isRun = isRun;
    }

    public int getStatus() {
        return status;
    }

    public void run() {
        // Any null, empty or -1 field makes run() return without posting.
        if (filename == null || filename.equals("")
                || filechip == -1 || chipsize == -1 || totalsize ==-1
                || uploadid == null || uploadid.equals("")
                || uploadurl == null || uploadurl.equals("") ) {
            return;
        }
        // One counter serves both the empty-reply limit of 5 and the error-code limit of 10, and a
        // success never resets it. After 3 empty replies, only 7 more error codes are allowed
        // before the exception.
        int retimes = 0;
        try{
            while (isRun){
                String strRet = HttpOpt.doPOSTReal(uploadurl, filename, filechip, chipsize, totalsize, this);
                // An empty or null reply is retried at once with no pause.
                if(strRet == null || strRet.equals("")){
                    if(retimes < 5){
                        retimes++;
                        continue;
                    }else {
                        status = -1;
                        return;
                    }
                }
                JSONObject json_obj = new JSONObject(strRet);
                // Codes 2000 and 2002 are handled alike: the result object either marks the file
                // complete or lists the chips still needed.
                if (json_obj.getInt("code") == 2000 || json_obj.getInt("code") == 2002) {
                    JSONObject json_result = json_obj.getJSONObject("result");
                    if (json_result.has("complete") && json_result.getBoolean("complete")) {
                        if(cb != null){
                            cb.callback("{\"code\":10, \"msg\": \""+json_result.getString("downloadUrl")+"\"}");
                        }
                        status = 0;
                        return;
                    } else {
                        if(cb != null){
                            cb.callback("{\"code\":0, \"msg\": \""+json_result.getString("progress")+"\"}");
                        }
                        this.progress = json_result.optDouble("progress");
                        // The loop posts this chip next, using the same filename and sizes.
                        filechip = json_result.getJSONArray("fileChips").getInt(0);
                        continue;
                    }
                } else if (json_obj.getInt("code") == 2001) {
                    status = 0;
                    return;
                } else {
                    if(retimes < 10){
                        retimes++;
                        // Waits 100 ms between retries that follow an unrecognised code.
                        Thread.sleep(100);
                        continue;
                    }else {
                        // With the retries used up, the exception is caught below and status
                        // becomes -1.
                        if (json_obj.has("msg")) {
                            throw new UploadServerException("code:" + json_obj.getInt("code") + " " + json_obj.getString("msg"));
                        } else {
                            throw new UploadServerException("code:" + json_obj.getInt("code") + " unknow error");
                        }
                    }
                }
            }
            // stopped via setRun(false) before the file was complete
            status = -1;
        }catch (UnsupportedEncodingException e) {
            // Every catch sets status to -1 and prints the trace, so a caller learns the outcome
            // only through getStatus.
            status = -1;
            e.printStackTrace();
        }catch (FileNotFoundException e) {
            status = -1;
            e.printStackTrace();
        } catch(IOException e){
            status = -1;
            e.printStackTrace();
        } catch (JSONException e) {
            status = -1;
            e.printStackTrace();
        } catch (UploadServerException e) {
            status = -1;
            e.printStackTrace();
        }catch (InterruptedException e) {
            status = -1;
            e.printStackTrace();
        }
    }

    @Override
    public void uploadedData(long data) {
        // Until the first partial reply sets progress, the byte counts from HttpOpt produce no
        // callback.
        if(progress != 0){
            // With progress 40, totalsize 1000 and data 50, uploaded is 400 + 50 = 450 and percent is
            // 45000 / 1000 = 45. The division is on longs, so percent is always a whole number, and a
            // totalsize of 0 throws ArithmeticException.
            uploaded = (long) (progress / 100 * totalsize) + data;
            double percent = uploaded * 100 / totalsize;
            if(progressCb != percent){
                if(cb != null){
                    cb.callback("{\"code\":0, \"msg\": \""+percent+"\"}");
                }
                progressCb = percent;
            }
        }
    }
}
