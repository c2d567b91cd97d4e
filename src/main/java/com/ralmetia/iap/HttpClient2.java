package com.ralmetia.iap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Posts form parameters to the points server; returns the reply's body, or null on any failure
 * (no connection, timeout, or a status other than 200).
 */
final class HttpClient2{

	final String post(String url, String params){
		try{
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
			HttpPost request = new HttpPost(url);
			StringEntity body = new StringEntity(params);
			body.setContentType("application/x-www-form-urlencoded");
			request.setEntity(body);
			HttpResponse response = httpClient.execute(request);
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return null;
			}
			return EntityUtils.toString(response.getEntity());
		}catch(Exception e){
			return null;
		}
	}
}
