/*
 * Keeps one WebSocket connection per process to the server for the signed-in mobile number, and
 * passes every text frame to the registered listeners. Construction builds an OkHttp client that
 * trusts only the embedded CA certificate and accepts a single host name, then connects at once.
 * Connection state lives in mWebSocket and isConnected, which the listener callbacks set on
 * OkHttp's thread. A failed connection retries after delays that grow along the Fibonacci sequence
 * until the cap is reached. Screens register through addWebSocketMessageListener and must register
 * again after a close, because onClosed empties the list.
 */
package com.solredex.phone.rest;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.solredex.phone.AppManager;
import com.solredex.phone.utils.CrashHandler;
import com.solredex.phone.utils.MD5Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

public final class WebSocketManager {
    /**
     * Cap on the retry delay, in seconds; once the current delay has reached it, a failure is
     * reported through CrashHandler instead of retried.
     */
    private static final long MAX_INTERVAL = 3600L;
    /**
     * Current retry delay in seconds. Together with mLastIntervalTime it holds two consecutive
     * Fibonacci terms, and both are reset to 1 and 0 after a successful open.
     */
    private long mCurrentIntervalTime = 1;
    //fibonacci sequence
    private long mLastIntervalTime = 0;
    private Request mRequest;
    private OkHttpClient mClient;
    private WebSocket mWebSocket;
    /**
     * True only when the handshake answered 101; isConnected() also needs mWebSocket to be
     * non-null.
     */
    private boolean isConnected = false;
    // The main looper's, as getInstance() may first run on a call's worker thread, which has none.
    private Handler mHandler = new Handler(Looper.getMainLooper());
    // Read on the socket's thread while screens add and remove themselves on the main thread.
    private List<WebSocketMessageListener> mMessageListeners = new CopyOnWriteArrayList<>();
    private static WebSocketManager mInstance;

    private WebSocketManager() {
        init();
    }

    /**
     * Lazy creation with double-checked locking. The first call runs init(), which reads the
     * mobile number from AppManager's user info and opens the connection, so that info must
     * already be set.
     */
    public static WebSocketManager getInstance() {
        if (mInstance == null) {
            synchronized (WebSocketManager.class) {
                if (mInstance == null) {
                    mInstance = new WebSocketManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Ignores null and duplicates, so each listener gets a message once.
     */
    public void addWebSocketMessageListener(WebSocketMessageListener listener) {
        if (listener != null && !mMessageListeners.contains(listener)) {
            mMessageListeners.add(listener);
        }
    }

    public void removeWebSocketMessageListener(WebSocketMessageListener listener) {
        if (listener != null) {
            mMessageListeners.remove(listener);
        }
    }

    /**
     * Only drops the singleton reference. The next getInstance() builds a new manager with a fresh
     * client and whatever mobile number is current at that time.
     */
    public static void release() {
        try {
            if (null != mInstance) {
                mInstance = null;
            }
        } catch (Exception e) {
            Log.e("websocket Manager", "release : " + e.toString());
        }
    }

    private void init() {
        try {
            String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDrzCCApegAwIBAgIQCDvgVpBCRrGhdWrJWZHHSjANBgkqhkiG9w0BAQUFADBh\n" +
                    "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
                    "d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBD\n" +
                    "QTAeFw0wNjExMTAwMDAwMDBaFw0zMTExMTAwMDAwMDBaMGExCzAJBgNVBAYTAlVT\n" +
                    "MRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxGTAXBgNVBAsTEHd3dy5kaWdpY2VydC5j\n" +
                    "b20xIDAeBgNVBAMTF0RpZ2lDZXJ0IEdsb2JhbCBSb290IENBMIIBIjANBgkqhkiG\n" +
                    "9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4jvhEXLeqKTTo1eqUKKPC3eQyaKl7hLOllsB\n" +
                    "CSDMAZOnTjC3U/dDxGkAV53ijSLdhwZAAIEJzs4bg7/fzTtxRuLWZscFs3YnFo97\n" +
                    "nh6Vfe63SKMI2tavegw5BmV/Sl0fvBf4q77uKNd0f3p4mVmFaG5cIzJLv07A6Fpt\n" +
                    "43C/dxC//AH2hdmoRBBYMql1GNXRor5H4idq9Joz+EkIYIvUX7Q6hL+hqkpMfT7P\n" +
                    "T19sdl6gSzeRntwi5m3OFBqOasv+zbMUZBfHWymeMr/y7vrTC0LUq7dBMtoM1O/4\n" +
                    "gdW7jVg/tRvoSSiicNoxBN33shbyTApOB6jtSj1etX+jkMOvJwIDAQABo2MwYTAO\n" +
                    "BgNVHQ8BAf8EBAMCAYYwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUA95QNVbR\n" +
                    "TLtm8KPiGxvDl7I90VUwHwYDVR0jBBgwFoAUA95QNVbRTLtm8KPiGxvDl7I90VUw\n" +
                    "DQYJKoZIhvcNAQEFBQADggEBAMucN6pIExIK+t1EnE9SsPTfrgT1eXkIoyQY/Esr\n" +
                    "hMAtudXH/vTBH1jLuG2cenTnmCmrEbXjcKChzUyImZOMkXDiqw8cvpOp/2PV5Adg\n" +
                    "06O/nVsJ8dWO41P0jmP6P6fbtGbfYmbW0W5BjfIttep3Sp+dWOIrWcBAI+0tKIJF\n" +
                    "PnlUkiaY4IBIqDfv8NZ5YBberOgOzW6sRBc4L0na4UU+Krk2U886UAb3LujEV0ls\n" +
                    "YSEY1QSteDwsOoBrp+uvFRTp2InBuThs4pFsiv9kuXclVzDAGySj4dzp30d8tbQk\n" +
                    "CAUw7C29C79Fv1C5qfPrmAESrciIxpg0X40KPMbp1ZWVbd4=\n" +
                    "-----END CERTIFICATE-----";
            // Loads the embedded PEM into an empty in-memory key store as its only entry, so the
            // trust manager accepts only server chains that lead to this certificate.
            InputStream caInput = new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.UTF_8));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(caInput);
            caInput.close();
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("solredex", ca);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            // Accepts the TLS session for this one host name only, whatever host the URL resolves
            // to.
            HostnameVerifier hostnameVerifier = (hostname, session) -> hostname.equals("test1.voip-server.example");
            String mobile = AppManager.getInstance().getUserInfo().getMobile();
            // A system property can replace the default socket URL. The mobile number and its
            // signature are appended as query parameters.
            String wsUrl = System.getProperty("solredex.ws.url", "wss://test1.voip-server.example:1081/webapi10") + "?mobile=" + mobile + "&appsig=" + MD5Utils.getSign(mobile);
            mRequest = new Request.Builder().url(wsUrl).build();
            mClient = new OkHttpClient.Builder()
                    .addInterceptor(new HttpLoggingInterceptor()
                            .setLevel(HttpLoggingInterceptor.Level.BODY))
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .socketFactory(SocketFactory.getDefault())
                    .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
                    .hostnameVerifier(hostnameVerifier)
                    .build();
            connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void connect() {
        if (isConnected()) {
            return;
        }
        // Cancels every queued or running call on this client before a new socket is opened.
        mClient.dispatcher().cancelAll();
        Lock lock = new ReentrantLock();
        try {
            lock.lockInterruptibly();
            mClient.newWebSocket(mRequest, new WebSocketListener() {
                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    super.onClosed(webSocket, code, reason);
                    // After a normal close, the listener list is emptied, so screens stop getting
                    // messages until they add themselves again.
                    mWebSocket = null;
                    isConnected = false;
                    if (mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                    }
                    mMessageListeners.clear();
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    super.onClosing(webSocket, code, reason);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    super.onFailure(webSocket, t, response);
                    if (null != response) {
                        Log.i("WebSocket failure: ", response.message());
                    }
                    isConnected = false;
                    if (mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                    }

                    // A failure with an empty message, or with the message "Socket closed", ends
                    // here with no retry and no report.
                    if (!TextUtils.isEmpty(t.getMessage()) && !Objects.equals(t.getMessage(), "Socket closed")) {
                        if (mCurrentIntervalTime < MAX_INTERVAL) {
                            fibonacciReconnect();
                        } else {
                            CrashHandler.getInstance().uploadExceptionMessage("open websocket error: " + t.getMessage());
                        }
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    super.onMessage(webSocket, text);
                    Log.i("websocket manager", "websocket message: " + text);
                    // Runs on OkHttp's reader thread; the copy-on-write list lets screens add or
                    // remove themselves while this loop runs.
                    for (WebSocketMessageListener listener : mMessageListeners) {
                        listener.onMessage(text);
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    super.onMessage(webSocket, bytes);
                }

                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    super.onOpen(webSocket, response);
                    Log.i("websocket manager", "socket on open");
                    // The socket is stored even for a reply other than 101, but isConnected()
                    // stays false in that case.
                    mWebSocket = webSocket;
                    // 101 Switching Protocols
                    isConnected = response.code() == 101;
                    if (!isConnected) {
                        if (mCurrentIntervalTime < MAX_INTERVAL) {
                            fibonacciReconnect();
                        } else {
                            CrashHandler.getInstance().uploadExceptionMessage("open websocket error: " + response.message());
                        }
                    } else {
                        // A successful open restarts the backoff, so the next failure waits 1
                        // second again.
                        mLastIntervalTime = 0;
                        mCurrentIntervalTime = 1;
                    }
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.i("websocket manager", "socket exception");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Advances the pair by one Fibonacci step, blocks the calling thread for the new delay, then
     * calls connect(). Starting from 1 and 0, the delays run 1, 2, 3, 5, 8, 13 seconds and so on;
     * after 2584 the next delay is 4181. Once mCurrentIntervalTime is 3600 or more, the method
     * does nothing.
     */
    public void fibonacciReconnect() {
        if (mCurrentIntervalTime < MAX_INTERVAL) {
            try {
                long tempInterval = mCurrentIntervalTime;
                mCurrentIntervalTime += mLastIntervalTime;
                mLastIntervalTime = tempInterval;
                Thread.sleep(mCurrentIntervalTime * 1000L);
                connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits a fixed second on the calling thread, then calls connect(), which returns at once if
     * already connected; the backoff counters are left unchanged.
     */
    public void reconnect() {
        try {
            Thread.sleep(1000);
            connect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return mWebSocket != null && isConnected;
    }

    /**
     * A message sent while disconnected is dropped, with no queue and no error.
     */
    public void sendMessage(String message) {
        if (!isConnected()) {
            return;
        }
        mWebSocket.send(message);
    }

    public void close() {
        if (isConnected()) {
            // cancel() is followed by a close with code 1001, the standard going-away status.
            // Afterwards the handler is removed and set to null, so the callbacks' handler cleanup
            // is skipped from then on.
            mWebSocket.cancel();
            mWebSocket.close(1001, "客户端主动关闭连接");
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
