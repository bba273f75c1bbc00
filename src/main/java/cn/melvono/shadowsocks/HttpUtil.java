/*
 * Performs a blocking HTTP GET or POST and reports the outcome as a numeric status in the response
 * object rather than by throwing. request loops while the server answers 301, 302 or 303 with a
 * Location header, writing that target into the request's url field, so the caller's request ends
 * holding the last URL tried. Each pass opens and then disconnects its own connection; status 0
 * means a 200 response whose body was read in full.
 */
package cn.melvono.shadowsocks;

import android.os.Build;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class HttpUtil {
    /**
     * Input to request. Headers go into a HashMap, so each name is sent once with its last value;
     * postData is written only in POST mode.
     */
    public static final class HttpRequest {
        public final Map<String, String> headers = new HashMap<>();
        public String postData;
        /**
         * Milliseconds, applied separately as connect and read timeout on every pass, redirects
         * included.
         */
        public int timeout = 30000;
        public String url;
    }

    /**
     * responseCode and headers come from the last response received, even when status reports a
     * failure; body is set only with status 0.
     */
    public static final class HttpResponse {
        public String body;
        public Map<String, List<String>> headers;
        public int responseCode;
        public int status;
    }

    /**
     * mode 0 sends GET and mode 1 POST with postData; other values keep the connection's default
     * method and send no body. Status codes: 1 bad URL, 2 open failed, 3 method rejected, 4 output
     * stream failed, 5 UTF-8 unsupported, 6 body write failed, 7 no response, 8 redirect without
     * Location, 9 no input stream, 10 body read failed, 11 other response code or redirect limit,
     * 12 no TLSv1.2, 13 TLS init failed.
     */
    @WorkerThread
    static HttpResponse request(int mode, HttpRequest httpRequest) {
        HttpResponse httpResponse = new HttpResponse();
        int redirectCount = 0;
        while (true) {
            boolean redirected = false;
            try {
                // The context is installed as the process-wide default HTTPS socket factory, so it
                // also covers later connections; this repeats on each pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    // TLSv1.2 is not enabled by default on these API levels
                    SSLContext instance = SSLContext.getInstance("TLSv1.2");
                    instance.init(null, null, null);
                    HttpsURLConnection.setDefaultSSLSocketFactory(new CompatSslSocketFactory(instance.getSocketFactory()));
                }
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(httpRequest.url).openConnection();
                try {
                    if (mode == 0) {
                        httpURLConnection.setRequestMethod("GET");
                    } else if (mode == 1) {
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setDoOutput(true);
                    }
                    httpURLConnection.setConnectTimeout(httpRequest.timeout);
                    httpURLConnection.setReadTimeout(httpRequest.timeout);
                    for (Map.Entry<String, String> entry : httpRequest.headers.entrySet()) {
                        httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    try {
                        if (mode == 1) {
                            OutputStream outputStream = httpURLConnection.getOutputStream();
                            // The body is encoded as UTF-8 whatever Content-Type the caller set.
                            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                            try {
                                bufferedWriter.write(httpRequest.postData);
                                bufferedWriter.flush();
                            } catch (IOException e) {
                                httpResponse.status = 6;
                                e.printStackTrace();
                            } finally {
                                try {
                                    bufferedWriter.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        try {
                            // Sends the request and waits for the status line; headers are kept
                            // before branching so redirects and errors carry them too.
                            int responseCode = httpURLConnection.getResponseCode();
                            httpResponse.responseCode = responseCode;
                            httpResponse.headers = httpURLConnection.getHeaderFields();
                            // Only these three are followed; 307, for example, falls to the
                            // non-200 branch and gives status 11.
                            if (responseCode != 301 && responseCode != 302 && responseCode != 303) {
                                if (responseCode == 200) {
                                    try {
                                        InputStream inputStream = httpURLConnection.getInputStream();
                                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                                        try {
                                            StringBuilder sb = new StringBuilder();
                                            String readLine;
                                            while ((readLine = bufferedReader.readLine()) != null) {
                                                sb.append(readLine);
                                                // readLine strips line terminators and each line
                                                // gets a newline back, so a body a\r\nb comes back
                                                // as a\nb\n.
                                                sb.append("\n");
                                            }
                                            httpResponse.status = 0;
                                            httpResponse.body = sb.toString();
                                        } catch (IOException e) {
                                            httpResponse.status = 10;
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                bufferedReader.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (IOException e) {
                                        httpResponse.status = 9;
                                        e.printStackTrace();
                                    }
                                } else {
                                    httpResponse.status = 11;
                                }
                            } else {
                                // The Location value replaces url unchanged, so a relative one
                                // fails to parse on the next pass and ends with status 1.
                                String headerField = httpURLConnection.getHeaderField("Location");
                                if (!TextUtils.isEmpty(headerField)) {
                                    httpRequest.url = headerField;
                                    redirectCount++;
                                    redirected = true;
                                } else {
                                    httpResponse.status = 8;
                                }
                            }
                        } catch (IOException e) {
                            httpResponse.status = 7;
                            e.printStackTrace();
                        }
                    } catch (UnsupportedEncodingException e) {
                        httpResponse.status = 5;
                        e.printStackTrace();
                    } catch (IOException e) {
                        httpResponse.status = 4;
                        e.printStackTrace();
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    httpResponse.status = 3;
                } finally {
                    // Runs on every pass, so each hop's connection is released before the next one
                    // opens.
                    httpURLConnection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                httpResponse.status = 1;
            } catch (IOException e) {
                e.printStackTrace();
                httpResponse.status = 2;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                httpResponse.status = 12;
            } catch (KeyManagementException e) {
                e.printStackTrace();
                httpResponse.status = 13;
            }
            // Follow redirects, at most five times; a redirect past that gives status 11 and no body.
            if (!redirected || redirectCount >= 5) {
                // Trace: four redirects raise redirectCount to 4 and loop on; the fifth makes it
                // 5, so five requests are sent and status becomes 11 with no body.
                if (redirected) {
                    httpResponse.status = 11;
                }
                return httpResponse;
            }
        }
    }
}
