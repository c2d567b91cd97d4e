/*
 * Runs one HTTP request per queued instance and reports its progress to an Android Handler.
 * Calling get() or bitmap() builds a fresh instance with the same Handler and lock and pushes it
 * to ConnectionManager's singleton; run() later executes that instance and ends with
 * didComplete(this). Each run first sends what=0, then either what=2 with the result (a String
 * body or a decoded Bitmap) or what=1 with the exception, with arg1 set to the transaction id.
 * Requests that share one lock run one at a time.
 */
package com.cyreria.androidwrapper.asynchttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public final class HttpConnection implements Runnable
{
    /**
     * The order of these codes matters, because run() treats every code below BITMAP as a text
     * request whose body processEntity() reads.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int BITMAP = 4;
    /**
     * run() holds this lock for the whole request. The requests that one instance queues share it,
     * so they never overlap.
     */
    Object syncHttp = new Object();
	private HttpClient 		httpClient;
    private String 			url;
    private String 			data;
    private int 			method;
    private Handler 		handler;
    /**
     * Copied into arg1 of the result and error messages so the Handler can tell requests apart;
     * the what=0 start message does not carry it.
     */
    private int trId;
    
    /**
     * Each call queues its own request, so a second call made before the first request runs
     * leaves the first one as it was.
     */
    private void create(final int method, final String url, final int trId)
    {
        HttpConnection request = new HttpConnection(handler);
        request.syncHttp = syncHttp;
    	request.method = method;
        request.url = url;
        request.data = null;
        request.trId = trId;
        ConnectionManager.getInstance().push(request);
    }
    
    public final void get(final String url, final int trId) {
        create(GET, url, trId);
    }
    /**
     * Bitmap requests always use transaction id 3, so their what=2 and what=1 messages carry arg1
     * = 3.
     */
    public final void bitmap(final String url) {
        create(BITMAP, url, 3);
    }
    
    
    public HttpConnection(final Handler _handler) {
        this.handler = _handler;
    }
    
    /**
     * new Handler() binds to the calling thread's Looper, so this constructor needs a thread that
     * has one, such as the main thread.
     */
    public HttpConnection() {
    	this(new Handler());
    }
    
	@Override
	public final void run()
	{
		synchronized (syncHttp) {
			handler.sendMessage(Message.obtain(handler, 0));
	        // A new client is built for each run and its connection manager is shut down at the
	        // end, so no connections are kept between requests.
	        httpClient = new DefaultHttpClient();
	        HttpResponse response = null;
	        HttpEntity entity = null;
	        // Only the socket read timeout is set here, at 25 seconds; the connect timeout stays
	        // at the client default.
	        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
	        try {
	            switch (method) {
	                case GET:
	                    response = httpClient.execute(new HttpGet(url));
	                    break;
	                case POST: {
	                    HttpPost httpPost = new HttpPost(url);
	                    httpPost.setEntity(new StringEntity(data));
	                    response = httpClient.execute(httpPost);
	                    break;
	                }
	                case PUT: {
	                    HttpPut httpPut = new HttpPut(url);
	                    httpPut.setEntity(new StringEntity(data));
	                    response = httpClient.execute(httpPut);
	                    break;
	                }
	                case DELETE: 
	                    response = httpClient.execute(new HttpDelete(url));
	                    break;
	                case BITMAP: {
	                    response = httpClient.execute(new HttpGet(url));
	                    entity = response.getEntity();
	                    // Buffering reads the whole body into memory before decoding, so
	                    // BitmapFactory gets the complete data; decodeStream returns null for data
	                    // it cannot decode, and that null is sent as the result.
	                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
	                            entity);
	                    InputStream is = bufHttpEntity.getContent();
	                    Bitmap bitmap = BitmapFactory.decodeStream(is);
	                    Message m = Message.obtain(handler, 2, bitmap);
	                    m.arg1 = trId;
	                    handler.sendMessage(m);
	                    break;
	                }
	                default:
	                	break;
	            }
	            // bitmap requests have already delivered their result
	            if (method < BITMAP) {
	                entity = response.getEntity();
	                processEntity(entity);
	            }
	        } catch (Exception exception) {
	        	exception.printStackTrace();
	            Message msgError = Message.obtain(handler, 1, exception);
	            msgError.arg1 = trId;
	            handler.sendMessage(msgError);
	        }
	        // Shutdown and didComplete come after the catch, so they run after both a result and
	        // an error.
	        httpClient.getConnectionManager().shutdown();
	        ConnectionManager.getInstance().didComplete(this);
		}
    }
	
    /**
     * An IllegalStateException here is swallowed and sends neither a result nor an error. An
     * IOException reaches run() and is sent as what=1.
     */
    private void processEntity(final HttpEntity entity)
            throws IllegalStateException, IOException {
        try {
            InputStreamReader is = new InputStreamReader(entity.getContent());
            BufferedReader br = new BufferedReader(is);
            // The body is read 4096 chars at a time and appended, so a 10000-char body takes reads
            // of 4096, 4096 and 1808 before read() returns -1; the reader decodes with the
            // platform default charset, not one declared by the response.
            char[] buffer = new char[4096];
            int read;
            String message = "";
            try {
                while ((read = br.read(buffer)) != -1) {
                    message += new String(buffer, 0, read);
                }
            } finally {
                is.close();
                br.close();
            }
            // An empty body still sends what=2, with an empty string.
            Message msgReceived = Message.obtain(handler, 2, message);
            msgReceived.arg1 = trId;
            handler.sendMessage(msgReceived);
        } catch (IllegalStateException exception) {
        	exception.printStackTrace();
        }
    }
    
    
}
