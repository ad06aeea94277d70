/*
 * Posts a JSON string to a URL with JSON headers and a USER_UUID header, blocking until the whole
 * response body has been read into one string; any failure is logged and yields null.
 */
package com.jalriren.geekapp.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class JsonHttpClient {

	public String postJson(String uri, String json,String userUuid) {
		String resp = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(uri);
			StringEntity entity = new StringEntity(json);
			request.setEntity(entity);
			request.setHeader("Accept", "application/json");
		    request.setHeader("Content-type", "application/json");
		    request.setHeader("USER_UUID", userUuid);
			// Synchronous; the tasks here call it from AsyncTask.doInBackground, since Android
			// rejects network calls on the main thread.
			HttpResponse response = client.execute(request);

			InputStream in = response.getEntity().getContent(); // Get the
																// data in the
																// entity
			if (in != null) {
				resp = readStream(in);
			}
		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection", e);
		}
		// Null after any exception or when the content is null; otherwise the body comes back
		// whatever the HTTP status.
		return resp;

	}

	private static String readStream(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		StringBuilder total = new StringBuilder();
		String line;
		// Lines are joined without separators, so "a\nb" reads as "ab"; JSON is unaffected because
		// line breaks there are only whitespace between tokens.
		while ((line = r.readLine()) != null) {
			total.append(line);
		}
		in.close();
		return total.toString();
	}
}
