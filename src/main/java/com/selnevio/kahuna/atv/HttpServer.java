/*
 * Runs an embedded NanoHTTPD server that turns incoming HTTP requests into launch requests
 * published on a BehaviorSubject. For a POST, the body is decrypted with RNCryptor using a key
 * from string resources, parsed into LaunchParams and emitted. A DELETE emits its URI, and any
 * other method gets 400. Callers first pick a free port with getAvailablePort, build the server on
 * it, subscribe to startServer, and then read the requests subject.
 */
package com.selnevio.kahuna.atv;

import android.content.Context;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.atv.utils.SelnevioLaunchRequest;
import com.selnevio.kahuna.tvConnect.LaunchParams;

import fi.iki.elonen.NanoHTTPD;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import tgio.rncryptor.RNCryptorNative;

import timber.log.Timber;

public class HttpServer extends NanoHTTPD {

    RNCryptorNative decryptor;

    /**
     * Decryption password, read once in the constructor and reused for every POST.
     */
    final String encryptionKey;

    /**
     * Stream of parsed requests; as a BehaviorSubject it hands a late subscriber the most recent
     * request, and nothing here ever completes it.
     */
    BehaviorSubject<SelnevioLaunchRequest> requests;

    public HttpServer(int port, Context context) throws InvalidKeyException {
        super(port);
        decryptor = new RNCryptorNative();
        requests = BehaviorSubject.create();
        encryptionKey = context.getResources().getString(R.string.encryptionKey);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Timber.d("Received %s %s", session.getMethod(), session.getUri());
        Response.Status responseStatus;
        if (session.getMethod() == Method.POST) {
            HashMap<String, String> files = new HashMap<String, String>();
            try {
                // NanoHTTPD fills the parameters map for form-encoded bodies and stores any other
                // body raw in files under postData, which is what the branch below tells apart.
                session.parseBody(files);
                Timber.d("session getParameters %s", session.getParameters());
                String encryptedData;
                if (session.getParameters().isEmpty()) {
                    Timber.d("launched from Android device");
                    // Drops the first and last character of the raw body, so a body written with
                    // surrounding quotes, "abc", becomes abc; a missing postData entry throws
                    // NullPointerException and ends in 400.
                    encryptedData = files.get("postData").substring(1, files.get("postData").length() - 1);
                } else {
                    Timber.d("launched from iOS device");
                    // Only the first postData value is used; if it is absent, the result is also a
                    // NullPointerException and 400.
                    encryptedData = session.getParameters().get("postData").get(0);
                }
                Timber.d("encr - %s", encryptedData);
                String decrypted = decryptor.decrypt(encryptedData, encryptionKey);
                Timber.d("received json data: %s", decrypted);
                LaunchParams newParams = LaunchParams.parseLaunchParams(decrypted);
                // onNext runs subscribers synchronously on this request-handling thread.
                requests.onNext(new SelnevioLaunchRequest(session.getMethod(), newParams));
                responseStatus = Response.Status.OK;
            } catch (IOException ex) {
                Timber.d("could not parse body %s", ex.getMessage(), ex);
                responseStatus = Response.Status.INTERNAL_ERROR;
            } catch (ResponseException ex) {
                Timber.d("could not parse body %s", ex.getMessage(), ex);
                responseStatus = Response.Status.BAD_REQUEST;
            } catch (JSONException ex) {
                Timber.d("could not parse body %s", ex.getMessage(), ex);
                responseStatus = Response.Status.BAD_REQUEST;
            } catch(NullPointerException ex) {
                Timber.d("could not parse body %s", ex.getMessage(), ex);
                responseStatus = Response.Status.BAD_REQUEST;
            } catch (Exception ex) {
                Timber.d("could not parse body %s", ex);
                responseStatus = Response.Status.INTERNAL_ERROR;
            }
        } else if (session.getMethod() == Method.DELETE) {
            requests.onNext(new SelnevioLaunchRequest(session.getMethod(), session.getUri()));
            responseStatus = Response.Status.OK;
        } else {
            responseStatus = Response.Status.BAD_REQUEST;
        }
        // Every path answers with a JSON body holding the status description, for example {
        // "status" : "200 OK" }.
        return newFixedLengthResponse(
                responseStatus, "text/json", String.format("{ \"status\" : \"%s\" }", responseStatus.getDescription()));
    }

    /**
     * Emits true only when start() returns and wasStarted confirms the listener; in every other
     * case it errors, so it never emits false.
     */
    public Single<Boolean> startServer() {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> result) throws Exception {
                try {
                    HttpServer.this.start();
                    if (HttpServer.this.wasStarted()) {
                        result.onSuccess(true);
                    } else {
                        result.onError(new RuntimeException("Not started"));
                    }
                } catch (IOException e) {
                    result.onError(e);
                }
            }
        });
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed before the number is
     * emitted so HttpServer can bind that port next.
     */
    public static Single<Integer> getAvailablePort() {
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> result) throws Exception {
                try {
                    ServerSocket socket = new ServerSocket(0);
                    int portNr = socket.getLocalPort();
                    socket.close();
                    result.onSuccess(portNr);
                } catch (IOException e) {
                    result.onError(e);
                }
            }
        });
    }

    
}
