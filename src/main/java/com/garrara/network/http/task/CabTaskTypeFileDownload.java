/*
 * Downloads a file from a URL into a local directory, resuming a partial copy where it can, as a
 * background task. The model gives the target directory and file name, plus the URL parts that are
 * joined into one address. For GET, a HEAD request reads the server's size first. The local file
 * is then created, reset or kept, and any missing bytes are fetched with a Range request. The
 * outcome is written to the model's result map under "type" and "data", and a failure record is
 * filled in when no success was stored.
 */
package com.garrara.network.http.task;

import android.annotation.SuppressLint;

import com.garrara.network.http.CabHttpMethod;
import com.garrara.network.http.ICabTaskModel;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

@SuppressLint("DefaultLocale")
public class CabTaskTypeFileDownload extends CabTask {

    @Override
    protected ICabTaskModel doInBackground(ICabTaskModel... params) {
        ICabTaskModel ntModel = params[0];
        try {
            String strFilePath              = ntModel.getDownloadFilePath();
            String strFileName              = ntModel.getDownloadFileName();
            HttpURLConnection connForContentLength = null;
            URL    url = null;

            // Without a file name the plain task handles the request
            if (strFilePath != null && strFileName == null) {
                return super.doInBackground(params);
            }

            // With a null directory neither branch runs, so the result falls through to the
            // failure record set below.
            if (strFilePath != null && strFileName != null) {
                // Object file
                File file = new File(strFilePath + "/" + strFileName);

                // Host takes priority over the full URL, and path, query and fragment are added
                // only when present; host plus path "a" and param "x=1" gives host/a?x=1.
                StringBuilder strbURL = new StringBuilder();
                if (ntModel.getHost() != null) {
                    strbURL.append(ntModel.getHost());
                } else {
                    strbURL.append(ntModel.getURL());
                }
                if (ntModel.getPath() != null) {
                    strbURL.append("/").append(ntModel.getPath());
                }
                if (ntModel.getEncodedParam() != null) {
                    strbURL.append("?").append(ntModel.getEncodedParam());
                }
                if (ntModel.getTag() != null) {
                    strbURL.append("#").append(ntModel.getTag());
                }

                url = new URL(strbURL.toString());
                // File Size in Server
                if (ntModel.getHttpMethod().equals(CabHttpMethod.GET)) {
                    // Only GET gets a size probe, so for other methods the size below stays -1.
                    connForContentLength = (HttpURLConnection) url.openConnection();
                    connForContentLength.setRequestMethod("HEAD");
                    connForContentLength.setDoInput(true);
                    connForContentLength.setConnectTimeout(10000);
                    connForContentLength.setUseCaches(false);
                }
                // CODE FOR EXECUTE FileDownload
                int intServerFileSize = -1;
                if (connForContentLength != null) {
                    // Reading the content length sends the HEAD request, and a server that reports
                    // no length gives -1.
                    intServerFileSize = connForContentLength.getContentLength();
                }
                boolean hasMakeFile = false;
                // A missing file is created along with its parent directories, and the flag keeps
                // the size check below from resetting it again.
                if (!file.isFile()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    hasMakeFile = true;
                }

                // Local file larger than the server's: start over
                if(intServerFileSize < file.length() && !hasMakeFile) {
                    // Trace: with a server size of 1000 and a local size of 1200, the file is
                    // emptied and the Range starts at 0. With a size of -1, any non-empty existing
                    // file is reset as well.
                    file.delete();
                    file.createNewFile();
                }

                // Equal sizes count as already downloaded, and no body request is made. A new
                // empty file with an unknown size (-1) still goes on to download.
                if (intServerFileSize == file.length()) {
                    ntModel.getResult().put("type", "success");
                    ntModel.getResult().put("data", file.getAbsolutePath());
                } else {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod(ntModel.getHttpMethod().toString());
                    connection.setDoInput(true);
                    connection.setConnectTimeout(30000);
                    connection.setUseCaches(false);
                    // Resume from the current local file length
                    connection.setRequestProperty("Range", "bytes=" + String.valueOf(file.length()) + '-');

                    // Both a partial (206) and a full (200) response are accepted. A 206 body is
                    // written from the current end, a 200 body, the whole file, over it.
                    if (connection.getResponseCode() == 206 || connection.getResponseCode() == 200 ) {
                        InputStream is = connection.getInputStream();
                        RandomAccessFile outRaf = new RandomAccessFile(file.getAbsolutePath(), "rw");
                        // After truncating on 200, file.length() is 0, so the seek starts at the
                        // beginning. On 206 with 400 bytes local, the body is written from offset
                        // 400.
                        if (connection.getResponseCode() == 200) outRaf.setLength(0);
                        outRaf.seek(file.length());

                        byte[] buffer = new byte[512];
                        int count = 0;
                        while ((count = is.read(buffer)) != -1) {
                            outRaf.write(buffer, 0, count);
                        }
                        outRaf.close();
                        is.close();

                        ntModel.getResult().put("type", "success");
                        ntModel.getResult().put("data", file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, and without a stored "type" the result becomes the
            // failure record below.
            e.printStackTrace();
        }

        // RETURN BY RESULT OF PROCESSOR
        if (!ntModel.getResult().containsKey("type")) {
            ntModel.getResult().put("type", "none");
        }

        // Both a missing type and an explicit "none" end as "fail", with a map of message, code
        // CF0001 and constant ERROR as data.
        if (ntModel.getResult().get("type").equals("none")) {
            ntModel.getResult().put("type", "fail");
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("message", "파일 다운로드에 실패하였습니다.");
            data.put("code", "CF0001");
            data.put("constant", "ERROR");
            ntModel.getResult().put("data", data);
        }

        return ntModel;
    }

    /**
     * Replaces the process-wide default SSL socket factory for HttpsURLConnection with a TLS
     * context built from the platform's default trust store (null KeyStore); failures are only
     * logged.
     */
    private static void installDefaultTrustManagers() {
        // Install the platform's default trust managers
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            final TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captured once at class load, so later changes to the default verifier do not affect the
     * delegate below.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Hands each check to the verifier captured above, giving platform hostname rules to any
     * connection that sets it.
     */
    final static HostnameVerifier VERIFY_BY_PLATFORM = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

}
