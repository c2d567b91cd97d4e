/*
 * Runs an HTTP GET when RequestQueue starts it and reports the outcome to a Handler. Message what
 * 12 carries the response body, what 11 carries the URL that failed, and arg1 carries the id given
 * to enqueue. enqueue stores the URL and id and puts the task on the queue's waiting list. run
 * performs the request under a per-instance lock, then removes the task from the active list and
 * starts the next waiting one.
 */
package com.ralmetia.iap;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public final class HttpRequestTask implements Runnable{
    
	private HttpClient httpClient;
	/**
	 * Checked only while a response is being delivered; once set, a received body is dropped and
	 * done stays false.
	 */
	protected boolean cancelled = false;
    private String url;
	boolean done;
	private int requestId;
    protected Handler handler;
    private Object lock = new Object();
	
    public final void enqueue(String url, int actionId){
    	this.done = false;
        this.url = url;
        this.requestId = actionId;
        Log.d("MCLOUD", url);
        RequestQueue queue = RequestQueue.getInstance();
        queue.waiting.add(this);
        // A start is triggered here only while fewer than five tasks are active; otherwise the
        // task waits until a finished run calls startNext.
        if(queue.active.size() < 5){
            queue.startNext();
        }
    }
    
    public HttpRequestTask(){
    	this(new Handler());
    }
    
    public HttpRequestTask(Handler actionHandler){
        handler = actionHandler;
    }
    
    public final void run(){
        synchronized(lock){
            httpClient = new DefaultHttpClient();
            // Only the socket read timeout is set, at 25000 ms; connection setup gets no timeout
            // here.
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000); //timeout is specified in milliseconds
            try{
                HttpResponse response = httpClient.execute(new HttpGet(url));
                deliverEntity(response.getEntity());
            }catch(Exception e){
                e.printStackTrace();
                Message msg = Message.obtain(handler, 11, url);
                msg.arg1 = requestId;
                while(handler == null){
                    try{
                        Thread.sleep(1000L);
                    }catch(InterruptedException ignored){}
                }
                handler.sendMessage(msg);
                done = true;
            }
            // This cleanup runs after both the success path and the failure path, so the slot is
            // freed and the queue moves on.
            RequestQueue queue = RequestQueue.getInstance();
            queue.active.remove(this);
            queue.startNext();
        }
    }
    
    private void deliverEntity(HttpEntity entity) throws IOException{
        String body = EntityUtils.toString(entity);
        Message message = Message.obtain(handler, 12, body);
        message.arg1 = requestId;
        // Waits in one-second steps until a handler is present, but stops waiting as soon as the
        // task is cancelled.
        while(handler == null&&!cancelled){
            try{
                Thread.sleep(1000L);
            }catch(InterruptedException ignored){}
        }
        if(!cancelled){
            handler.sendMessage(message);
            done = true;
        }
    }
   
}
