/*
 * Gives each booking call its own public entry point, but all four pass their url and pairs
 * straight to post, so they differ only in name. post builds a new DefaultHttpClient for every
 * request, sends the pairs as a UTF-8 form body and reads the reply as UTF-8 text.
 */
package com.fenvarix.cherrylash;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Calls to the booking server: each posts the values as a form and returns the reply body, or
 * null when the server can't be reached.
 */
public class ServerMethod {

	public static String scanAvaibaleAppts(String url, List<NameValuePair> postValues) {
		return post(url, postValues);
	}

	public static String bookAppt(String url, List<NameValuePair> postValues) {
		return post(url, postValues);
	}

	public static String cancelBizAppt(String url, List<NameValuePair> postValues) {
		return post(url, postValues);
	}

	public static String getServices(String url, List<NameValuePair> postValues) {
		return post(url, postValues);
	}

	/**
	 * The HTTP status is never read, so an error page's body comes back like any other reply. Any
	 * exception, including an unsupported encoding or a failed connection, is printed and ends in
	 * null.
	 */
	static String post(String url, List<NameValuePair> postValues) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(postValues, "UTF-8"));
			HttpResponse response = client.execute(post);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
