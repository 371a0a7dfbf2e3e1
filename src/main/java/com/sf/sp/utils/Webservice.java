/*
 * Wraps the app's HTTP API: each public method builds form-encoded POST parameters, usually led by
 * an "action" name, sends them to a URL read from string resources, and turns the body into a
 * status string, a JSONObject, Rating objects or a Bitmap. The request methods share only the two
 * URL fields and the device id set in the constructor, and every POST opens a fresh
 * DefaultHttpClient, so instances keep no connection or cookie state and the methods can be called
 * in any order. The calls block until the server answers. The BasicResponseHandler throws
 * HttpResponseException, a ClientProtocolException, for any status of 300 or above, and the
 * methods that parse the body throw JSONException when it is not the expected JSON. The image
 * download takes a separate path through HttpURLConnection and reports failure as null instead of
 * throwing.
 */
package com.sf.sp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Log;

import com.sf.sp.R;
import com.sf.sp.entities.Rating;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Webservice {
	private static final String TAG = Webservice.class.getSimpleName();

	private final Context mContext;
	/**
	 * Endpoint for every POST except the greeting request; it is assigned only in the constructor.
	 */
	private String mUrl;
	private String mGreatingUrl;

	/**
	 * Device id sent with most requests, either as a flat uid form field or inside the data JSON;
	 * it is read once, so every call from one instance reports the same id.
	 */
	private String mUserId;

	/**
	 * Reads both endpoint strings and the device id eagerly. The context is kept because
	 * getGreating later needs the package name and the version value.
	 */
	public Webservice(Context context) {
		mContext = context;
		mUrl = context.getResources().getString(R.string.webServiceMain);
		mGreatingUrl = context.getResources().getString(
				R.string.webServiceGreating);
		mUserId = Settings.System.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Posts one chat message under action putChatMessage, with the name and text packed into a
	 * single JSON data field next to the uid. Returns "ok" when the server's response value equals
	 * "ok"; otherwise it logs the raw body and returns the server's message value.
	 */
	public String send_chat(String text, String user_name)
			throws JSONException, ClientProtocolException, IOException {
		// A new client per call means no connections or cookies carry over from one request to the
		// next.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("username", user_name);
		jsonObject.put("text", text);

		nameValuePairs.add(new BasicNameValuePair("action", "putChatMessage"));
		nameValuePairs.add(new BasicNameValuePair("uid", mUserId));
		nameValuePairs.add(new BasicNameValuePair("data", jsonObject
				.toString()));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);

		// A body that is not a JSON object, or that lacks the "response" key, throws JSONException
		// here instead of producing an error string.
		JSONObject jsonResponse = new JSONObject(response);
		String result;
		if (jsonResponse.get("response").equals("ok")) {
			result = "ok";
		} else {
			Log.d(TAG, "Server response:" + response);
			result = jsonResponse.get("message").toString();
		}
		return result;
	}

	/**
	 * Requests chat messages under action getChatMessages, sending lastMsgId as a decimal string
	 * next to the uid. The parsed body is returned unchanged, so the caller must know its layout.
	 */
	public JSONObject get_chat(int lastMsgId) throws JSONException,
			ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		nameValuePairs
				.add(new BasicNameValuePair("action", "getChatMessages"));
		nameValuePairs.add(new BasicNameValuePair("uid", mUserId));
		nameValuePairs.add(new BasicNameValuePair("lastMsgId", String
				.valueOf(lastMsgId)));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);

		Log.d(TAG, "Response:" + response);
		return new JSONObject(response);
	}

	/**
	 * Same request and result shape as send_chat, but with action insertComment and the position
	 * id as a flat field. For example, posid 7 adds posId=7 beside the JSON data field holding
	 * username and text.
	 */
	public String postComment(int posid, String userName, String text)
			throws JSONException, ClientProtocolException, IOException {
		Log.d(TAG, "postComment position id:" + posid + " user name:" + userName
				+ " text:" + text);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("username", userName);
		jsonObject.put("text", text);

		nameValuePairs.add(new BasicNameValuePair("action", "insertComment"));
		nameValuePairs.add(new BasicNameValuePair("posId", String
				.valueOf(posid)));
		nameValuePairs.add(new BasicNameValuePair("data", jsonObject
				.toString()));
		nameValuePairs
				.add(new BasicNameValuePair("uid", String.valueOf(mUserId)));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);

		JSONObject jsonResponse = new JSONObject(response);
		if (jsonResponse.get("response").equals("ok")) {
			return "ok";
		} else {
			return jsonResponse.getString("message");
		}
	}

	/**
	 * Sends a vote on comment cid of position posid as six flat form fields, with dev always 1;
	 * unlike ratePosition nothing is wrapped in JSON. Returns "ok" or the server's message,
	 * throwing JSONException when the body has neither expected key.
	 */
	public String comments_rate(int posid, int cid, int rating)
			throws JSONException, ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("action", "commentRate"));
		nameValuePairs.add(new BasicNameValuePair("posId", String
				.valueOf(posid)));
		nameValuePairs.add(new BasicNameValuePair("cId", String.valueOf(cid)));
		nameValuePairs
				.add(new BasicNameValuePair("rating", String.valueOf(rating)));
		nameValuePairs
				.add(new BasicNameValuePair("uid", String.valueOf(mUserId)));
		nameValuePairs.add(new BasicNameValuePair("dev", String.valueOf(1)));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);

		JSONObject jsonResponse = new JSONObject(response);
		if (jsonResponse.get("response").equals("ok")) {
			return "ok";
		} else {
			return jsonResponse.getString("message");
		}
	}

	/**
	 * Fetches one page of a position's comments; lastPosition is passed through as a decimal
	 * string and the parsed body is returned as-is. It differs from getCommentsSortByVotes only in
	 * the action value.
	 */
	public JSONObject getCommentsSortByLatest(int posid, int lastPosition)
			throws JSONException, ClientProtocolException, IOException {
		Log.d(TAG, "CommentsGetByLatests positionId:" + posid
				+ " lastPosition: " + lastPosition);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

		nameValuePairs.add(new BasicNameValuePair("action",
				"getCommentsOfPositionLatest"));
		nameValuePairs.add(new BasicNameValuePair("posId", String
				.valueOf(posid)));
		nameValuePairs.add(new BasicNameValuePair("lastPosition", String
				.valueOf(lastPosition)));
		nameValuePairs
				.add(new BasicNameValuePair("uid", String.valueOf(mUserId)));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);
		Log.d(TAG, "Response: " + response);
		return new JSONObject(response);
	}

	public JSONObject getCommentsSortByVotes(int posid, int lastPosition)
			throws JSONException, ClientProtocolException, IOException {
		Log.d(TAG, "CommentsGetByVotes positionId:" + posid + " lastPosition: "
				+ lastPosition);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

		nameValuePairs.add(new BasicNameValuePair("action",
				"getCommentsOfPositionSortByVotes"));
		nameValuePairs.add(new BasicNameValuePair("posId", String
				.valueOf(posid)));
		nameValuePairs.add(new BasicNameValuePair("lastPosition", String
				.valueOf(lastPosition)));
		nameValuePairs
				.add(new BasicNameValuePair("uid", String.valueOf(mUserId)));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);
		Log.d(TAG, "Response: " + response);
		return new JSONObject(response);
	}

	/**
	 * Like getCommentsSortByLatest but with no posId field, so only the action, lastPosition and
	 * uid are sent.
	 */
	public JSONObject comments_get_all_latest(int lastPosition)
			throws JSONException, ClientProtocolException, IOException {
		Log.d(TAG, "CommentsGetAllLatest");
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action",
				"getCommentsAllLatest"));
		nameValuePairs.add(new BasicNameValuePair("lastPosition", String
				.valueOf(lastPosition)));
		nameValuePairs
				.add(new BasicNameValuePair("uid", String.valueOf(mUserId)));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);
		Log.d(TAG, "Response: " + response);
		return new JSONObject(response);
	}

	/**
	 * Differs from comments_get_all_latest only in the action value, and it writes no request log
	 * line.
	 */
	public JSONObject comments_get_all_sortByVotes(int lastPosition)
			throws JSONException, ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action",
				"getCommentsAllSortByVotes"));
		nameValuePairs.add(new BasicNameValuePair("lastPosition", String
				.valueOf(lastPosition)));
		nameValuePairs
				.add(new BasicNameValuePair("uid", String.valueOf(mUserId)));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);
		Log.d(TAG, "Response: " + response);
		return new JSONObject(response);
	}

	/**
	 * Sends only action and position, through request(), so no uid goes with this call. The body
	 * must be a JSON array whose first four entries read as ints, passed in order to the Rating
	 * constructor; a shorter array or a non-numeric entry throws JSONException, as does a body
	 * that is a JSON object.
	 */
	public Rating getRatingsForPosition(int positionId) throws JSONException, ClientProtocolException, IOException {
		List<NameValuePair> arguments = new ArrayList<NameValuePair>(2);
		arguments.add(new BasicNameValuePair("action",
				"getRatingsForPosition"));
		arguments.add(new BasicNameValuePair("position", String
				.valueOf(positionId)));
		
		String response = request(arguments);
		JSONArray jsonArray = new JSONArray(response);
		Rating ratings = null;
		if(jsonArray != null) {
			ratings = new Rating(jsonArray.getInt(0), jsonArray.getInt(1), jsonArray.getInt(2), jsonArray.getInt(3));
		}
		return ratings;
	}
	
	/**
	 * POSTs the given pairs unchanged as the form body to the main URL and returns the raw
	 * response text, logging arguments and body together. Only getRatingsForPosition uses it; the
	 * JSON object built here is not part of the request.
	 */
	private String request(List<NameValuePair> arguments)
			throws JSONException, ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("uid", mUserId);

		postMethod.setEntity(new UrlEncodedFormEntity(arguments));

		response = httpClient.execute(postMethod, responseHandler);

		Log.d(TAG, "Request args: " + arguments + "\nResponse:" + response);

		return response;
	}
	
	/**
	 * Fetches ratings for many positions in one call, with the uid carried inside the data JSON.
	 * The annotation silences the lint hint that suggests SparseArray for Integer keys. posCount
	 * both caps how many entries are read and sizes the map.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Rating> getRatings(int posCount)
			throws JSONException, ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("uid", mUserId);

		nameValuePairs.add(new BasicNameValuePair("action", "getRatings"));
		nameValuePairs.add(new BasicNameValuePair("data", jsonObject
				.toString()));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);

		Log.d(TAG, "Response: " + response);
		JSONObject jsonResponse = new JSONObject(response);
		// A negative posCount makes the HashMap constructor throw IllegalArgumentException before
		// any entry is read.
		Map<Integer, Rating> ratingsMap = new HashMap<Integer, Rating>(posCount);
		// The loop reads min(posCount, number of keys) entries. For example, posCount 5 with a
		// body keyed "1" to "3" reads three, while posCount 2 with ten keys reads only "1" and
		// "2".
		int jsonLength = jsonResponse.length();
		int countTo;
		if(jsonLength > posCount) {
			countTo = posCount;
		} else {
			countTo = jsonLength;
		}
		for (int i = 0; i < countTo; i++) {
			// Server keys are one-based strings and map keys are zero-based ints, so key "1"
			// becomes map entry 0. If the keys are not contiguous from "1", getJSONArray throws
			// JSONException at the first gap inside the counted range.
			JSONArray ratings = jsonResponse.getJSONArray(Integer.toString(i+1));
			Rating rating = new Rating(ratings.getInt(0), ratings.getInt(1),
					ratings.getInt(2), ratings.getInt(3));
			ratingsMap.put(i, rating);
		}
		return ratingsMap;
	}

	/**
	 * Puts dev fixed at 1, the uid, the float rating and the gender inside the data JSON, and
	 * sends the position id as a separate posId field. Returns "ok" or the server's message.
	 */
	public String ratePosition(int posid, float rating, int gender)
			throws JSONException, ClientProtocolException, IOException {
		Log.d(TAG, "Rating position:" + posid + " rating:" + rating);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("dev", 1);
		jsonObject.put("uid", mUserId);
		jsonObject.put("rating", rating);
		jsonObject.put("gender", gender);

		nameValuePairs.add(new BasicNameValuePair("action", "positionRate"));
		nameValuePairs.add(new BasicNameValuePair("posId", String
				.valueOf(posid)));
		nameValuePairs.add(new BasicNameValuePair("data", jsonObject
				.toString()));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);

		JSONObject jsonResponse = new JSONObject(response);
		if (jsonResponse.get("response").equals("ok")) {
			return "ok";
		} else {
			return jsonResponse.getString("message");
		}
	}

	/**
	 * Unlike postComment, the position id goes inside the data JSON as posid, together with text
	 * and uid, so action and data are the only flat fields.
	 */
	public String postDescription(int posid, String text)
			throws JSONException, ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("posid", posid);
		jsonObject.put("text", text);
		jsonObject.put("uid", mUserId);

		nameValuePairs.add(new BasicNameValuePair("action",
				"insertDescription"));
		nameValuePairs.add(new BasicNameValuePair("data", jsonObject
				.toString()));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);

		JSONObject jsonResponse = new JSONObject(response);
		if (jsonResponse.get("response").equals("ok")) {
			return "ok";
		} else {
			return jsonResponse.getString("message");
		}
	}

	/**
	 * The only call that posts to the greeting URL. It sends the value from
	 * Static.getAppPackageVersion and the package name, with no action or uid, and returns the
	 * body unparsed.
	 */
	public String getGreating() throws JSONException, ClientProtocolException,
			IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(mGreatingUrl);
		String response;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		nameValuePairs.add(new BasicNameValuePair("version", Integer
				.toString(Static.getAppPackageVersion(mContext))));
		nameValuePairs.add(new BasicNameValuePair("package", mContext
				.getPackageName()));

		postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = httpClient.execute(postMethod, responseHandler);
		return response;
	}

	/**
	 * Opens a GET that follows redirects and returns the response stream only for status 200; any
	 * other status yields null, which DownloadImage hands straight to decodeStream. A malformed
	 * URL or a non-HTTP scheme throws before the try block, while any failure inside it becomes a
	 * generic IOException without the original cause.
	 */
	private InputStream OpenHttpConnection(String urlString) throws IOException {
		InputStream in = null;
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
				in = httpConn.getInputStream();
		} catch (Exception e) {
			throw new IOException("Error connecting");
		}
		return in;
	}

	/**
	 * Returns the decoded bitmap, or null when the connection fails, the status is not 200 or the
	 * bytes cannot be decoded. Exceptions are logged and never reach the caller.
	 * BitmapFactory.decodeStream returns null for a null stream, which covers the non-200 case
	 * without a separate check.
	 */
	public Bitmap DownloadImage(String URL) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = OpenHttpConnection(URL);
			bitmap = BitmapFactory.decodeStream(in);

		} catch (Exception e) {
			Log.d(TAG, "Webservice:error getting file" + e.toString());
			e.printStackTrace();
		} finally {
			// Closed whether or not the decoding succeeded.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.d(TAG, "Webservice:error closing file" + e.toString());
				}
			}
		}

		return bitmap;
	}
}
