package com.ralmetia.iap;

final class HttpClient2{

	final String post(String url, String params){
		return null;
	}
}
