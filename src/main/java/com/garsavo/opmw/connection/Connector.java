/*
 * Moves files and strings between the device and a server over OkHttp, and runs multi-stage
 * assignment downloads that fetch, hash-check, unzip and encrypt content. Every network call goes
 * through the widest openHttpConnection overload. That overload checks connectivity, refreshes the
 * user agent and rebuilds the URL scheme. It reports a status or ErrorCode through a ValueHolder
 * instead of throwing. Long operations share two maps keyed by a caller-chosen identifier:
 * taskLocks, which another thread can set to false to stop a transfer at its next check, and
 * transferStates, which records the last FileTransferState reached, while the pipeline methods
 * take a stateToResume and skip stages it has already passed. Cookies are kept in the WebView
 * cookie manager, so HTTP responses and web content share one cookie store.
 */
package com.garsavo.opmw.connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.FileTransferState;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.AssignmentWithType;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.ScormCourse;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.StringUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.Zip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

/**
 * Most public transfer methods return 200 on success and otherwise either an ErrorCode constant or
 * the raw HTTP status, so callers compare the result against 200.
 */
public class Connector
{
	private static final boolean DBG = false;
	private static final String LOG_TAG = "Connector";

	/**
	 * Identifier 0 opts out of tracking: getTaskLock always returns true for it, getTransferState
	 * returns 0, and every put, reset and remove ignores it, so such a call cannot be stopped
	 * through the task lock.
	 */
	public static final int INDEPENDENT_IDENTIFIER = 0;

	private String userAgent;
	private ApplicationState appState;
	/**
	 * Built once in the constructor and reused for every request, so its cookie jar, interceptor
	 * and timeouts apply to all calls made through this instance.
	 */
	private OkHttpClient okHttpClient = null;
	/**
	 * Receives the user agent when created, and again from every setUserAgent call made after
	 * that.
	 */
	OnPointOkHttpInterceptor onPointOkHttpInterceptor = null;
	/**
	 * Static, so the first Context passed to hasInternetConnection supplies the manager for every
	 * later call on every instance.
	 */
	private static ConnectivityManager connectivityManager = null;
	/**
	 * Per identifier, whether the task may keep running; an absent entry counts as true and is
	 * inserted on first read. close() drops this map and transferStates.
	 */
	private HashMap<Integer, Boolean> taskLocks;
	/**
	 * Per identifier, the last FileTransferState value the transfer methods recorded; an absent
	 * entry reads as 0.
	 */
	private HashMap<Integer, Integer> transferStates;


	/**
	 * Order matters here: setUserAgent runs while onPointOkHttpInterceptor is still null, so it
	 * only fills userAgent; the interceptor is then created from that string, and the client is
	 * built last because getNewHttpClient reads the interceptor field.
	 */
	public Connector(ApplicationState appState)
	{
		setUserAgent(appState);

		this.appState = appState;
		onPointOkHttpInterceptor = new OnPointOkHttpInterceptor(userAgent);
		okHttpClient = getNewHttpClient();

		taskLocks = new HashMap<Integer, Boolean>();
		transferStates = new HashMap<Integer, Integer>();
	}

	/**
	 * Static bridge so the anonymous upload body, which runs inside OkHttp's write, can reach the
	 * private progress method through Connector.this.
	 */
	public static void notifyUploadProgress(Connector connector, int bytes, int state, UploadFile uploadFile) {
		connector.updateUploadProgressDialog(bytes,state,uploadFile);
	}

	/**
	 * Adapts the WebView cookie manager to both java.net.CookieManager and OkHttp's CookieJar.
	 * getNewHttpClient wraps it in JavaNetCookieJar, which calls get and put, so cookies OkHttp
	 * receives land in the store the WebView reads, and cookies the WebView holds go out with
	 * OkHttp requests.
	 */
	public class WebkitCookieManagerProxy extends java.net.CookieManager implements CookieJar {

		private android.webkit.CookieManager webkitCookieManager = null;

		public  WebkitCookieManagerProxy()
		{
			this(null, null);
		}
		public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
			// A null store goes to the superclass because get and put are overridden and never
			// consult it; cookies live in the WebView's process-wide manager.
			super(null, cookiePolicy);

			webkitCookieManager = android.webkit.CookieManager.getInstance();
		}

		@Override
		public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {

			// Unlike put, which quietly ignores null arguments, reading cookies with a null URI or
			// header map throws.
			if (uri == null || requestHeaders == null) {
				throw new IllegalArgumentException("Argument is null");
			}

			String url = uri.toString();
			Map<String, List<String>> res = new java.util.HashMap<String, List<String>>();
			// getCookie returns every cookie for the URL joined into one string such as "a=1;
			// b=2", so the result has at most one "Cookie" entry and is empty when there are none.
			String cookie = webkitCookieManager.getCookie(url);
			if (cookie != null) {
				res.put("Cookie", java.util.Arrays.asList(cookie));
			}
			return res;
		}

		@Override
		public java.net.CookieStore getCookieStore() {
			// There is no separate store to expose, so callers of the java.net API get an
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		public List<Cookie> loadForRequest(HttpUrl url) {
			// Splits the joined cookie string on semicolons and parses each piece as its own
			// cookie for this URL; for "a=1; b=2" it parses "a=1" and " b=2". An IOException is
			// logged and the cookies parsed so far are returned.
			List<Cookie> cookies = new ArrayList<Cookie>();

			Map<String, List<String>> cookieMap = new HashMap<String, List<String>>();

			try {
				cookieMap = get(url.uri(), cookieMap);


				for (List<String> cookieList : cookieMap.values()) {
					for (String cookie : cookieList) {
						String[] componentArrays = cookie.split(";");
						for(String component : componentArrays){
							cookies.add(Cookie.parse(url, component));
						}
					}
				}
			} catch (IOException e) {

				Logger.log(LOG_TAG, "error making cookie!"+e.getLocalizedMessage());
			}
			return cookies;
		}

		@Override
		public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {


			// Null arguments are ignored rather than rejected, so nothing is stored for them.
			if (uri == null || responseHeaders == null) {
				return;
			}


			String url = uri.toString();
			String header = "";
			// Header names match case-insensitively and null keys are skipped; each Set-Cookie or
			// Set-Cookie2 value goes to the WebView manager against the full URL, one call per
			// value.
			for (String headerKey : responseHeaders.keySet()) {
				if (headerKey == null) {
					continue ;
				}

				if (headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie")) {
					for (String headerValue : responseHeaders.get(headerKey)) {
						header = headerValue;
						this.webkitCookieManager.setCookie(url, header);
					}
				}
			}
		}

		@Override
		public void saveFromResponse(HttpUrl url, List<Cookie> okCookies) {


			// Turns each OkHttp cookie back into its Set-Cookie text with toString and reuses put,
			// so both cookie APIs end in the same store.
			List<String> cookies = new ArrayList<>();

			Map<String, List<String>> formattedCookies = new HashMap<String, List<String>>();

			for(Cookie cookie : okCookies)
				cookies.add(cookie.toString());
			formattedCookies.put("Set-Cookie",cookies);
		try
		{
			put(url.uri(), formattedCookies);
		} catch (IOException e) {
			Logger.log(LOG_TAG, "Error adding cookies through okhttp!"+e.getLocalizedMessage());
		}



		}

	}

	private int downloadFileWithOffset(String baseURL, DownloadFile file, int offset, int identifier)
	{
		// Fetches one file into file.getFile(), resuming at a byte offset when it is above 0, and
		// returns 200 or an error code. The task lock is checked before connecting, before
		// streaming and after every 1024-byte block; an interrupted transfer leaves the partial
		// file in place, which the resuming downloadFile can extend. After the streams close, a
		// known expected size must equal the file length, otherwise the file is deleted.
		putTransferState(identifier, FileTransferState.PREPARING);

		// Download the file and return the status

		String URLPath = baseURL;
		File file_ = file.getFile();

		Response response = null;
		InputStream in = null;
		OutputStream out = null;
		byte buff[];
		int count;
		final int BLOCKING = 1024;
		int size;
		int partCounter = 0;

		String transactionToken;
		// When SyncUtils.isGatewayObsolete(appState, "5.3.0") is true, the token is left empty so
		// the plain UK value is sent below.
		if(SyncUtils.isGatewayObsolete(appState,"5.3.0")){
			transactionToken = "";
		}
		else
		{
			transactionToken = appState.getTransactionToken();
		}
		// Set request params
		HashMap<String, String> params = new HashMap<String, String>();
		// "uk" carries getUK() when there is no token, otherwise the value getTempUK returns for
		// that token.
		params.put("uk", (transactionToken == null || transactionToken.equals("")?appState.getUK(): appState.getTempUK(true, transactionToken, null)));
		// Locker files are addressed by the tag holding their locker id; everything else by "ft"
		// type and numeric "id".
		if (file.getType().equals("file_locker"))
		{
			params.put("lockerid", file.getTag());
		}
		else
		{
			params.put("ft", file.getType());
			params.put("id", "" + file.getId());
		}
		// A negative offset, as downloadFile passes with -1, becomes 0: no "s" is sent and the
		// output file is truncated instead of appended to.
		if (offset > 0) { params.put("s", "" + offset); } else { offset = 0; }

		if (!getTaskLock(identifier)) return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;

		try
		{
			ValueHolder<Integer> responseCodeHolder;
			responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);

			// The parent folder is checked before connecting, so a missing folder costs no
			// request.
			if (!FileUtils.ensureDirectory(file_.getParent()))
			{
				return ErrorCode.FILE_DOWNLOAD_PARENT_DIRECTORY_MISSING;
			}
			// Expected size, used only for the final progress report below.
			size = (int)file.getFileSize();

				// params fill the headers slot, so "uk", "ft" or "lockerid", "id" and "s" reach
				// the server as request headers of a GET.
				response = openHttpConnection(URLPath, "get", params, responseCodeHolder, identifier, true);
				int statusCode = responseCodeHolder.getValue();
				if (statusCode != HttpURLConnection.HTTP_OK)
				{
					// An interrupted connection maps to FILE_DOWNLOAD_INTERRUPTED; any other
					// failure, such as HTTP 404 or an ErrorCode from openHttpConnection, is
					// returned as it is after the token reset.
					if (statusCode == ErrorCode.CONNECTION_GENERAL_CONNECTION_INTERRUPTED)
					{
						return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;
					}

					// Refresh the transaction token after a failed request
					appState.resetTransactionToken();
					return statusCode;
				}

				if(response!=null)
					in = response.body().byteStream();

					try
					{
						if (!FileUtils.ensureDirectory(file_.getParent()))
						{
							return ErrorCode.FILE_DOWNLOAD_CANNOT_SAVE_FILE;
						}
						// Appending only when resuming keeps the bytes already on disk in front of
						// the new ones.
						out = new FileOutputStream(file_, (offset != 0	// Append if we're not starting at 0
								));
					}
					catch (Exception e)
					{
						return ErrorCode.FILE_DOWNLOAD_CANNOT_SAVE_FILE;
					}

					buff = new byte[BLOCKING];
					count = 0;

					if (!getTaskLock(identifier)) return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;

					putTransferState(identifier, FileTransferState.DOWNLOADING);

					// read returns -1 at end of stream, which ends the loop; each pass writes
					// exactly the bytes read, not the whole buffer.
					while ((partCounter = in.read(buff)) > 0)
					{
						try
						{
							// A failed write closes both streams and the response body here and
							// reports an SD card write failure; the finally block then repeats the
							// closes, which its empty catches absorb.
							out.write(buff, 0, partCounter);
						}
						catch (Exception e)
						{
							try
							{
								out.flush();
							}
							catch (Exception e1)
							{
								// No action required
							}
							try
							{
								out.close();
							}
							catch (Exception e1)
							{
								// No action required
							}
							try
							{
								in.close();
							}
							catch (Exception e1)
							{
								// No action required
							}
							if (response != null)
							{
								try
								{
									response.body().close();
								}
								catch (Exception e1)
								{
									// No action required
								}
							}

							return ErrorCode.FILE_DOWNLOAD_COULD_NOT_WRITE_TO_SD_CARD;
						}

						// offset is the absolute position in the file and count the bytes since
						// the last report. Resuming at 10000, after 32 full blocks count reaches
						// 32768, a report goes out with 42768 and count drops to 0.
						offset += partCounter;
						count += partCounter;

						// Update the progress dialog every 32 KB
						if (count >= 1024*32)
						{
							updateDownloadProgressDialog(offset, FileTransferState.DOWNLOADING, file);
							count = 0;
						}

						// Returning here still runs the finally block, so the streams close and
						// the partial file stays for a resume.
						if (!getTaskLock(identifier))
						{
							return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;
						}
					}

					// Reports the expected size rather than the counted bytes; an unknown size of
					// -1 is dropped by the negative-bytes guard in the progress method.
					updateDownloadProgressDialog(size, FileTransferState.DOWNLOADED, file);

					putTransferState(identifier, FileTransferState.DOWNLOADED);
		}
		catch (Exception exception)
		{
			// Any other failure while reading, such as a dropped connection, lands here as a
			// stream abruption.
			return ErrorCode.FILE_DOWNLOAD_STREAM_ABRUPTION;
		}
		finally
		{
			// Close the streams and flush them before closing
			if (out != null)
			{
				try
				{
					out.flush();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
			if (response != null)
			{
				try
				{
					response.body().close();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
		}

		// Checked after the finally block, so the length below is that of the flushed, closed
		// file.
		if (!file_.exists())
		{
			return ErrorCode.FILE_DOWNLOAD_FILE_NOT_SAVED;
		}

		// Example: an expected 5000 bytes with 4096 on disk deletes the file and reports
		// corruption; with an expected size of -1 or 0 any length is accepted.
		if (file.getFileSize() != -1 && file.getFileSize() != 0)
		{
			// File exists. Check if the size is correct
			if (file_.length() != file.getFileSize())
			{
				try
				{
					file_.delete();
				}
				catch (Exception e)
				{
					// No action required
				}
				return ErrorCode.FILE_DOWNLOAD_CORRUPTED_FILE;
			}
		}

		return 200;
	}

	private OkHttpClient getNewHttpClient() {
		// A network interceptor runs for each request actually sent, including every redirect hop.
		// Caching is off, failed connections are retried, redirects are followed across http and
		// https, and timeouts are 15 seconds to connect and 30 to read or write.
		WebkitCookieManagerProxy webkitCookieManagerProxy = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

		// enableTls12OnPreLollipop receives the configured builder, and build() is called on what
		// it returns.
		return enableTls12OnPreLollipop(new OkHttpClient.Builder()
				.addNetworkInterceptor(this.onPointOkHttpInterceptor)
				.followRedirects(true)
				.followSslRedirects(true)
				.retryOnConnectionFailure(true)
				.cache(null)
				.cookieJar(new JavaNetCookieJar(webkitCookieManagerProxy))
				.connectTimeout(15, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS))
				.build();
	}


	public static boolean hasInternetConnection(Context context)
	{
		// Returns true only when airplane mode is off, a ConnectivityManager is available and the
		// active network reports CONNECTED; a network still connecting, or none at all, counts as
		// offline.
		boolean ret = false;	

		// First, see if the Airplane Mode is on. If so, then, we cannot use any
		// data connectivity even if it is available.
		if(isAirplaneModeOn(context))
		{
			return ret;
		}

		if (connectivityManager == null)
		{
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivityManager == null)
			{
				return ret;
			}
		}
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo == null)
		{
			return ret;
		}
		ret = (activeNetInfo.getState() == NetworkInfo.State.CONNECTED);

		return ret;
	}

	/**
	 * Gets the state of Airplane Mode.
	 *
	 * @return true if enabled.
	 */
	@TargetApi(17)
	public static boolean isAirplaneModeOn(Context context)
	{
		// A null context is treated as airplane mode off; the setting is read from Settings.Global
		// with 0 as default, and any non-zero value means on.
		if (context == null)
		{
			return false;
		}

		return Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	private Response openHttpConnection(String url, String method, ValueHolder<Integer> responseCodeHolder, int identifier, boolean toAnalytics)
	{
		// Headerless, bodyless form; sendRequest uses it, so its POST gets the zero-length JSON
		// body built in the full overload.
		return openHttpConnection(url, method, (HashMap<String, String>) null, responseCodeHolder, identifier, toAnalytics);
	}

	private Response openHttpConnection(String url, String method, HashMap<String, String> headers, ValueHolder<Integer> responseCodeHolder, int identifier, boolean toAnalytics)
	{
		return openHttpConnection(url, method, headers, null, responseCodeHolder, identifier, toAnalytics);
	}

	private Response openHttpConnection(String url, String method, RequestBody stringEntity, ValueHolder<Integer> responseCodeHolder, int identifier, boolean toAnalytics)
	{
		return openHttpConnection(url, method, null, stringEntity, responseCodeHolder, identifier, toAnalytics);
	}

	private Response openHttpConnection(String url, String method, HashMap<String, String> headers, RequestBody stringEntity, ValueHolder<Integer> responseCodeHolder, int identifier, boolean toAnalytics)
	{
		// Sets PREPARING before the connectivity check, so even a request that never goes out
		// overwrites the state this identifier held. On any failure the method returns null with
		// an ErrorCode in responseCodeHolder; on success it returns the open Response, with its
		// HTTP status in the holder whatever that status is, and the caller must close the body.
		putTransferState(identifier, FileTransferState.PREPARING);

		// ApplicationState is passed here as the Context.
		if (!hasInternetConnection(appState))
		{
			responseCodeHolder.setValue(ErrorCode.CONNECTION_GENERAL_NO_INTERNET);
			return null;
		}

		// Rebuilt per request so the last-sync and sync-count fields are current.
		setUserAgent(appState);

		Response response = null;
		// Lowercased so "POST", "Put" and "get" all match the branches below.
		method = method.toLowerCase();

		boolean useHttps = toAnalytics || url.trim().regionMatches(true, 0, "https://", 0, 8);

		url = Converter.INSTANCE.removeProtocol(url);
		// Fails early on URLs without a path
		String host = url.substring(0,url.indexOf("/"));

		// The scheme chosen above replaces the one removeProtocol stripped.
		url = "http" + (useHttps ? "s" : "") + "://" + url;

		okhttp3.Request.Builder postMethod;

		postMethod = new okhttp3.Request.Builder().url(url);
		okhttp3.Request httpRequest = null;

		// First of two lock checks; this one stops a cancelled task before headers are even added.
		if (!getTaskLock(identifier))
		{
			responseCodeHolder.setValue(ErrorCode.CONNECTION_GENERAL_CONNECTION_INTERRUPTED);
			return null;
		}

		//Headers post headers
		if(headers != null)
		{
			// OkHttp's addHeader throws on null or malformed names and values, which is reported
			// as invalid headers before anything is sent.
			try {
				for (Map.Entry<String, String> e : headers.entrySet())
				{
					postMethod.addHeader(e.getKey() , e.getValue());
				}
			} catch (Exception e1) {
				responseCodeHolder.setValue(ErrorCode.CONNECTION_INVALID_HEADERS);
				return null;
			}
		}

		// POST uses the given body, or a zero-length application/json body when none is given; PUT
		// is built only when a body is given; GET ignores any body. Any other combination leaves
		// httpRequest null.
		if (stringEntity != null && method.equals("post")) {
			try
			{
				httpRequest = postMethod.post(stringEntity).build();
			}
			catch (Exception e)
			{
				httpRequest = null;
			}
		}
		if (stringEntity == null && method.equals("post"))
		{
			try {

				// The trailing 0, 0 are offset and byte count into the empty array, giving a body
				// of length zero.
				httpRequest = postMethod.post(RequestBody.create(MediaType.parse("application/json"),"".getBytes(),0,0)).build();
			}
			catch (Exception e)
			{

			}
		}

		if (stringEntity != null && method.equals("put")) {
			{
				httpRequest = postMethod.put(stringEntity).build()
				;
			}
		}
		if (method.equals("get")) {
			httpRequest = postMethod.get().build()
			;
		}

		// Last lock check before the blocking call, so a cancel issued while the request was being
		// built stops it without network traffic.
		if (!getTaskLock(identifier))
		{
			responseCodeHolder.setValue(ErrorCode.CONNECTION_GENERAL_CONNECTION_INTERRUPTED);
			return null;
		}

		try
		{
			// execute blocks the calling thread until the response headers arrive; any status,
			// including 404 or 500, is stored as it is and the response returned.
			response = okHttpClient.newCall(httpRequest).execute();
			responseCodeHolder.setValue(response.code());
		}
		catch(Exception exception)
		{
			// SSLHandshakeException is a subclass of SSLException, so both branches give the same
			// code; a socket timeout gives the timeout code.
			if (exception instanceof SSLHandshakeException)
			{
				responseCodeHolder.setValue(ErrorCode.CONNECTION_GENERAL_SSL_FAILED);
			}
			else if (exception instanceof SSLException)
			{
				responseCodeHolder.setValue(ErrorCode.CONNECTION_GENERAL_SSL_FAILED);
			}
			else if (exception instanceof SocketTimeoutException)
			{
				responseCodeHolder.setValue(ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT);
			}
			else
			{
				String exMsg = exception.getMessage();

				// The upload body in uploadFileWithOffset throws "Upload Exception: -208"; the
				// 18-character prefix is cut off and the number after it becomes the code, so a
				// body-side failure keeps its own code rather than the generic connection failure.
				if (exMsg != null && exMsg.startsWith("Upload Exception: "))
				{
					responseCodeHolder.setValue(Integer.parseInt(exMsg.substring(18)));
				}
				else
				{
					responseCodeHolder.setValue(ErrorCode.CONNECTION_GENERAL_CONNECTION_FAILED);
				}
			}

			return null;
		}

		return response;
	}

	/**
	 * Drops both maps; synchronized with the lock and state accessors that read them.
	 */
	public synchronized void close()
	{
		try
		{
			transferStates = null;
			taskLocks = null;
		}
		catch(Exception ex)
		{
			// No action required
		}
	}

	public int downloadAssignmentFile(String baseURL, Assignment object, int stateToResume, int identifier)
	{
		// Runs the full pipeline for an assignment: pick the local path and server file type by
		// assignment type, download or resume, verify the hash, then either encrypt a single
		// nugget file or unzip an archive and then encrypt its files or delete the archive. Each
		// finished stage is recorded in transferStates, stateToResume skips every stage it has
		// already passed, and the task lock is checked between stages.
		putTransferState(identifier, FileTransferState.PREPARING);

		int id = object.getId();
		String assignmentType;
		String fileType;
		int fileSize = object.getFilesize();
		int status = 200;
		File file_;
		String filePath = "";

		// Ordinary nuggets, meaning all but epub, html5 and file_locker, are single files. These
		// casts assume every object with assignment type "nugget" is an AssignmentWithType, and
		// the later ones a Nugget.
		if (object.getAssignmentType().equals("nugget")
				&& !((AssignmentWithType)object).getType().equals("epub")
				&& !((AssignmentWithType)object).getType().equals("html5")
				&& !((AssignmentWithType)object).getType().equals("file_locker"))
		{
			assignmentType = "nugget";
			fileType = "nuggetfile";
			appState.OPCache.isCurrentUserEncryptingData();
			filePath = FileUtils.getAssignmentContentPath(object, false, appState);
		}
		else if (object.getAssignmentType().equals("course"))
		{
			assignmentType = "course";
			fileType = "zipfile";
			filePath = FileUtils.getCourseZipPath(appState, object);
		}
		else if (object.getAssignmentType().equals("scorm"))
		{
			assignmentType = "scorm";
			fileType = "zipfile";
			filePath = FileUtils.getScormCourseZipPath(appState, (ScormCourse)object);
		}
		else if (object.getAssignmentType().equals("nugget") && ((AssignmentWithType) object).getType().equals("epub"))
		{
			assignmentType = "nugget";
			fileType = "nuggetfile";
			filePath = FileUtils.getEPubZipPath(appState, (Nugget) object );
		}
		else if (object.getAssignmentType().equals("nugget") && ((AssignmentWithType) object).getType().equals("html5"))
		{
			assignmentType = "nugget";
			fileType = "nuggetfile";
			filePath = FileUtils.getHTML5Path(appState, (Nugget) object );
		}
		else if (object.getAssignmentType().equals("nugget") && ((AssignmentWithType) object).getType().equals("file_locker"))
		{
			assignmentType = "nugget";
			fileType = "file_locker";
			appState.OPCache.isCurrentUserEncryptingData();
			filePath = FileUtils.getLockerPath((Nugget) object, false, appState );
			// Locker files use their alternate size, and below their alternate locker id as the
			// request tag.
			fileSize = ((Nugget)object).getAltFileSize();
		}
		else
		{
			// Other types get an empty path and file type, so the download below targets new
			// File("").
			assignmentType = object.getAssignmentType();
			fileType = "";
			filePath = "";
		}

		file_ = new File(filePath);

		try
		{
			DownloadFile request = new DownloadFile(id, fileType, assignmentType, file_, fileSize);

			if (assignmentType.equals("nugget") && ((AssignmentWithType) object).getType().equals("file_locker"))
			{
				request.setTag("" + ((Nugget) object).getAltLockerId());
			}
			// Below DOWNLOADING the file is fetched from scratch; at DOWNLOADING it resumes from
			// the current file length if the file exists and is no longer than getFilesize(),
			// otherwise the partial content goes through secureAssignmentFileCancellation and the
			// download fails; above DOWNLOADING no request is made. Example: 3000 of 10000 bytes
			// on disk resumes at offset 3000.
			if (stateToResume < FileTransferState.DOWNLOADING)
			{
				status = downloadFile(baseURL, request, identifier);
			}
			else if (stateToResume == FileTransferState.DOWNLOADING)
			{
				if (FileUtils.fileExists(file_.getAbsolutePath()) && file_.length() <= object.getFilesize())
				{
					status = downloadFileWithOffset(baseURL, request, (int)file_.length(), identifier);
				}
				else
				{
					FileUtils.secureAssignmentFileCancellation(object, appState);
					return ErrorCode.FILE_DOWNLOAD_FAILED;
				}
			}

			if (status != 200)
			{
				return status;
			}

			if (!getTaskLock(identifier)) return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;

			// Runs unless a previous run already hashed; a computed hash equal to the empty-file
			// hash is rejected before the comparison.
			if (stateToResume < FileTransferState.HASHED)
			{
				putTransferState(identifier, FileTransferState.HASHING);

				try
				{
					updateDownloadProgressDialog(fileSize, assignmentType, id, FileTransferState.HASHING);
				}
				catch (Exception e)
				{
					// No action required
				}

				String fileHashComputed = FileUtils.computeFileHash(file_.getCanonicalPath());

				// MD5 of an empty file
				if (fileHashComputed.equals("d41d8cd98f00b204e9800998ecf8427e"))
				{
					return ErrorCode.FILE_DOWNLOAD_WAS_EMPTY;
				}

				if (!getTaskLock(identifier)) return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;

				// A nugget passes when either its hash or its alternate hash matches; the Nugget
				// cast is reached only for nugget assignments because of the && order.
				if (!object.getHash().equals(fileHashComputed)
						&& !(object.getAssignmentType().equals("nugget") && ((Nugget)object).getAltHash().equals(fileHashComputed)))
				{
					return ErrorCode.ASSIGNMENT_DOWNLOAD_INVALID_HASH;
				}

				putTransferState(identifier, FileTransferState.HASHED);
			}

			// Nugget files other than epub and html5, including lockers, have nothing to unzip and
			// are only encrypted in place.
			if (object.getAssignmentType().equals("nugget")
					&& !(((AssignmentWithType)object).getType().equals("epub"))
					&& !(((AssignmentWithType)object).getType().equals("html5"))
			)
			{
				// Encryption runs only for users with data encryption on; otherwise the file stays
				// as downloaded.
				if (stateToResume < 9 && appState.OPCache.isCurrentUserEncryptingData())
				{
					putTransferState(identifier, FileTransferState.ENCRYPTING);

					try
					{
						updateDownloadProgressDialog(fileSize, assignmentType, id, FileTransferState.ENCRYPTING);
					}
					catch (Exception e)
					{
						// No action required
					}

					if (!FileUtils.secureAssignmentFileSaving(object, appState))
					{
						return ErrorCode.ASSIGNMENT_DOWNLOAD_CANNOT_ENCRYPT_NUGGET;
					}

					putTransferState(identifier, FileTransferState.ENCRYPTED);
				}
			}
			else if (object.getAssignmentType().equals("course") || object.getAssignmentType().equals("scorm")
					|| (object.getAssignmentType().equals("nugget") && ( ((AssignmentWithType)object).getType().equals("epub") || ((AssignmentWithType)object).getType().equals("html5")) ) )
			{
				if (!getTaskLock(identifier))
				{
					return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;
				}

				File uncompressionDirectory = null;
				// Course and scorm content is extracted to the course files folder, epub and html5
				// to the assignment content folder.
				if (object.getAssignmentType().equals("course") || object.getAssignmentType().equals("scorm") )
				{
					uncompressionDirectory = new File(FileUtils.getCourseFilesPath(appState, object));
				}
				else if (object.getAssignmentType().equals("nugget") && ( ((AssignmentWithType)object).getType().equals("epub") || ((AssignmentWithType)object).getType().equals("html5")) )
				{
					uncompressionDirectory = new File(FileUtils.getAssignmentContentPath( object, false, appState ) );
				}

				// Skipped when a previous run already decompressed; an unzip failure returns
				// before DECOMPRESSED is recorded, so a retry unzips again.
				if (stateToResume < FileTransferState.DECOMPRESSED)
				{
					putTransferState(identifier, FileTransferState.DECOMPRESSING);

					try
					{
						updateDownloadProgressDialog(fileSize, assignmentType, id, FileTransferState.DECOMPRESSING);
					}
					catch (Exception e)
					{
						// No action required
					}

					try
					{
						Zip.unzip(file_, uncompressionDirectory.getAbsolutePath(), request, null);
					}
					catch (Exception e)
					{
						return ErrorCode.FILE_DOWNLOAD_CANNOT_BE_UNCOMPRESSED;
					}

					putTransferState(identifier, FileTransferState.DECOMPRESSED);
				}

				if (!getTaskLock(identifier))
				{
					return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;
				}

				// After extraction the files are either secured or, without encryption, the
				// downloaded archive at the path chosen at the start is deleted, leaving only the
				// extracted content.
				if (stateToResume < FileTransferState.ENCRYPTED)
				{
					if (appState.OPCache.isCurrentUserEncryptingData())
					{
						putTransferState(identifier, FileTransferState.ENCRYPTING);

						try
						{
							updateDownloadProgressDialog(fileSize, assignmentType, id, FileTransferState.ENCRYPTING);
						}
						catch (Exception e)
						{
							// No action required
						}
						if (!FileUtils.secureAssignmentFileSaving(object, appState))
						{
							return ErrorCode.FILE_DOWNLOAD_CANNOT_ENCRYPT_FILES;
						}

						putTransferState(identifier, FileTransferState.ENCRYPTED);
					}
					else
					{
						filePath = "";

						if (object.getAssignmentType().equals("course"))
						{
							filePath = FileUtils.getCourseZipPath(appState, object);
						}
						else if (object.getAssignmentType().equals("scorm"))
						{
							filePath = FileUtils.getScormCourseZipPath(appState, (ScormCourse)object);
						}
						else if (object.getAssignmentType().equals("nugget") && ((AssignmentWithType) object).getType().equals("epub") )
						{
							filePath = FileUtils.getEPubZipPath(appState, (Nugget) object );
						}
						else if (object.getAssignmentType().equals("nugget") && ((AssignmentWithType) object).getType().equals("html5") )
						{
							filePath = FileUtils.getHTML5Path(appState, (Nugget) object );
						}

						FileUtils.deleteFile(filePath);
					}
				}
			}
		}
		catch (Exception exception)
		{
			// Any exception, including a failed cast or hash computation, gives
			// FILE_DOWNLOAD_FAILED without recording FINISHED.
			return ErrorCode.FILE_DOWNLOAD_FAILED;
		}

		putTransferState(identifier, FileTransferState.FINISHED);

		return 200;
	}

	/**
	 * Method for downloading files. This creates an HTTP connection to the OPMDM and tries to
	 * download a file to a local directory.
	 *
	 * @param baseURL The URL to the OPMDM.
	 * @param file Object stores the parameters needed to retrieve the file (IDs, SSID, folder, etc.).
	 */
	public int downloadFile(String baseURL, DownloadFile file, int identifier)
	{
		// An offset of -1 means a fresh download that truncates any existing file.
		return downloadFileWithOffset(baseURL, file, -1, identifier);
	}

	/**
	 * Method for downloading plain files with no extra information between the files and the server.
	 */
	public int downloadPlainFile(String baseURL, DownloadFile file, int identifier)
	{
		// Unlike downloadFileWithOffset, this sends no parameters, always overwrites the target,
		// checks no size afterwards and reports no progress; the task lock is consulted only
		// inside openHttpConnection.
		String URLPath = baseURL;
		File file_ = file.getFile();

		Response response = null;
		InputStream in = null;
		OutputStream out = null;

		try
		{
			ValueHolder<Integer> responseCodeHolder;
			responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);

			// toAnalytics true forces HTTPS whatever scheme baseURL has.
			response = openHttpConnection(URLPath, "get", null, null, responseCodeHolder, identifier, true);
			int statusCode = responseCodeHolder.getValue();

			if (statusCode != HttpURLConnection.HTTP_OK)
			{
				return statusCode;
			}

			if (response != null) {
				in = response.body().byteStream();
			}
			try
			{
				// The target's parent folder must already exist, otherwise opening fails and the
				// save error is returned.
				out = new FileOutputStream(file_);
			}
			catch (Exception exception)
			{
				return ErrorCode.FILE_DOWNLOAD_CANNOT_SAVE_FILE;
			}

			byte buff[] = new byte[1024];
			int count = 0;
			int offset = 0;

			while ((count = in.read(buff)) > 0)
			{
				out.write(buff, 0, count);
				offset += count;
				count += offset;

				if (count >= 1024*32)
				{
					count = 0;
				}
			}
		}
		catch (Exception exception)
		{
			return ErrorCode.FILE_DOWNLOAD_STREAM_ABRUPTION;
		}
		finally
		{
			// Close the streams and flush them before closing
			if (out != null)
			{
				try
				{
					out.flush();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
			if (response != null)
			{
				try
				{
					response.body().close();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
		}
		return 200;
	}

	public String downloadString(String url, ValueHolder<Integer> errorCodeHolder, int identifier, boolean toAnalytics)
	{
		// A GET with no body.
		return downloadString(url, errorCodeHolder, identifier, null, false, toAnalytics);
	}

	public String downloadString(String url, ValueHolder<Integer> errorCodeHolder, int identifier, boolean isPost, boolean toAnalytics)
	{
		// With isPost true this is a POST with a zero-length body.
		return downloadString(url, errorCodeHolder, identifier, null, isPost, toAnalytics);
	}

	public String downloadString(String url, ValueHolder<Integer> errorCodeHolder, int identifier, String postData, boolean isPost, boolean toAnalytics)
	{
		// Returns the whole response body as one string, or null on failure. errorCodeHolder is
		// written only on failure or a non-200 status, so callers set it to a known value first; a
		// non-200 reply still has its body read and returned. Lines are joined without their
		// breaks, so "a\nb" comes back as "ab".
		Response response = null;
		InputStream downloadStream = null;
		BufferedReader reader = null;
		String downloadedString = null;

		try
		{
			ValueHolder<Integer> responseCodeHolder = null;

			if (hasInternetConnection(appState) == true)
			{
				HashMap<String, String> headers = new HashMap<String, String>();

				// Record-store URLs get the API version header, Basic auth and a JSON content
				// type.
				if (url.contains("/oplrs/"))
				{
					headers.put( "X-Experience-API-Version", "1.0.1");
					headers.put( "Authorization", lrsAuthorization() );
					headers.put("Content-Type", "application/json");
				}

				responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);

				// postData is sent only with isPost; a GET drops it.
				if(postData == null)
				{
					response = openHttpConnection(url, (isPost?"post":"get"), headers, responseCodeHolder, identifier, toAnalytics);
				}
				else
				{
					response = openHttpConnection(url, (isPost?"post":"get"), headers, RequestBody.create(MediaType.parse("application/json"),postData), responseCodeHolder, identifier, toAnalytics);
				}

				int responseCode = responseCodeHolder.getValue();

				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					errorCodeHolder.setValue(responseCode);
				}

				// When openHttpConnection returned null, downloadStream stays null and the reader
				// cannot be built, so null is returned from the catch below.
				if (response != null) {
					downloadStream = response.body().byteStream();
				}
			}
			else
			{
				// Do not throw an exception - returning a null value is cleaner
				errorCodeHolder.setValue(ErrorCode.CONNECTION_GENERAL_NO_INTERNET);
				return null;
			}

			StringBuilder sb = new StringBuilder();

			try
			{
				reader = new BufferedReader(new InputStreamReader(downloadStream, "UTF-8"));
			}
			catch(Exception exception)
			{
				errorCodeHolder.setValue(ErrorCode.STRING_DOWNLOAD_CANNOT_CONVERT_TO_STREAM);
				return downloadedString;
			}

			String line = null;

			try
			{
				while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}

				reader.close();
			}
			catch (Exception exception)
			{
				errorCodeHolder.setValue(ErrorCode.STRING_DOWNLOAD_CANNOT_READ_STREAM);
				return downloadedString;
			}

			downloadedString = sb.toString();
		}
		catch (Exception exception)
		{
			errorCodeHolder.setValue(ErrorCode.STRING_DOWNLOAD_STREAM_ABRUPTION);
			return null;
		}
		finally
		{
			// Each close is guarded on its own, so one failing close does not skip the rest.
			if (downloadStream != null)
			{
				try
				{
					downloadStream.close();
				}
				catch (Exception exception)
				{
					// No action required
				}
			}
			if (response != null)
			{
				try
				{
					response.body().close();
				}
				catch (Exception exception)
				{
					// No action required
				}
			}
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ioException)
				{
					ioException.printStackTrace();
				}
			} 
		}

		return downloadedString;
	}

	public int updateRemoteFileSize(String baseURL, DownloadFile file, int identifier)
	{
		// Reads only the Content-Length of a GET and stores it in file; the body itself is never
		// read. OkHttp reports -1 when the server sends no length, and that -1 is stored too.
		// Returns 200 or the failing status.
		String URLPath = baseURL;

		Response response = null;
		InputStream in = null;

		try
		{
			ValueHolder<Integer> responseCodeHolder;
			responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);

			response = openHttpConnection(URLPath, "get", null, null, responseCodeHolder, identifier, true);
			int statusCode = responseCodeHolder.getValue();

			if (statusCode == HttpURLConnection.HTTP_OK)
			{
				if (response != null) {
					in = response.body().byteStream();
					file.setFileSize(response.body().contentLength());
				}
			}
			else
			{
				return statusCode;
			}
		}
		catch (Exception exception)
		{
			return ErrorCode.FILE_DOWNLOAD_STREAM_ABRUPTION;
		}
		finally
		{
			// Close the streams and flush them before closing
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
			if (response != null)
			{
				try
				{
					response.body().close();
				}
				catch (Exception e)
				{
					// No action required
				}
			}
		}

		return 200;
	}

	/**
	 * Method for uploading files. This creates an HTTP connection to the OPMDM and tries to
	 * upload a file to its server.
	 *
	 * @param baseURL The URL to the OPMDM.
	 * @param file The file to be uploaded.
	 * @return the status reported by the server, or an error code if the file could not be uploaded.
	 */
	public int uploadFile(String baseURL, UploadFile file, int identifier)
	{
		// Starts at offset 0 with no resume state.
		return uploadFileWithOffset(baseURL, file, new ValueHolder<Integer>(0), identifier);
	}

	private int uploadFileWithOffset(String baseURL, UploadFile file, ValueHolder<Integer> offset, int identifier)
	{
		// Sends one file, or its remainder from offset, as an application/octet-stream POST with
		// the metadata in request headers, then confirms the upload with a second request. Returns
		// the positive number on the first line of the reply, 200 for an empty reply, or an error
		// code.
		putTransferState(identifier, FileTransferState.PREPARING);

		File file_ = file.getFile();
		// A file-backed upload whose file is gone is dropped from the pending-upload table;
		// uploads given only an input stream skip this check.
		if (file_ != null && !file_.exists() && file.getFileInputStream() == null)
		{
			appState.db.deleteUserPendingUpload(file_.getAbsolutePath());
			return ErrorCode.FILE_UPLOAD_FILE_DOES_NOT_EXIST;
		}

		// Upload the file and return the status

		BufferedReader reader = null;
		Response response = null;
		InputStream in = null;

		int size = (int)file.getSize();
		String fileName = file.getName();
		String fileTitle = file.getTitle();
		String fileDescription = file.getDescription();
		String categoryId = file.getCategory();
		boolean isShared = file.isShared();

		// Set request params
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uk", appState.getUK());
		params.put("filename", fileName);
		params.put("filesize", "" + size);

		// Type 1 uploads are tied to an activity and send "oprequest_compress" as "no"; other
		// types add item fields only when the associated assignment is a file locker.
		if (file.getType() == 1)
		{
			params.put("activityid", "" + file.getAssociatedAssignmentId());
			params.put("oprequest_compress", "no");
		}
		else
		{
			if (file.getAssociatedAssignmentType().equals("file_locker"))
			{
				params.put("itemtype", "nugget");
				params.put("itemid", "" + file.getAssociatedAssignmentId());
			}
		}
		params.put("filetitle", fileTitle);
		params.put("filedesc", fileDescription);
		try
		{
			// Null, empty and "-1" categories are all sent as "0"; any other value is sent as it
			// is.
			params.put("catid", (categoryId == null?"0":(categoryId.equals("")?"0":(categoryId.equals("-1")?"0":categoryId))));
		}
		catch(Exception ex)
		{
			// No action required
		}
		params.put("share", (isShared?"Y":"N"));

		int offsetValue = offset.getValue();
		// chunksize is the bytes still to send. Example: size 10000 with offset 4000 sends
		// chunksize 6000; a negative offset sends none.
		if (offsetValue >= 0)
		{
			params.put("chunksize", "" + (size - offsetValue));
		}

		if (!getTaskLock(identifier)) return ErrorCode.FILE_UPLOAD_INTERRUPTED;

		try
		{
			ValueHolder<Integer> responseCodeHolder;
			// Passed to openHttpConnection with params in the headers slot and the anonymous body
			// below, which OkHttp writes while the request executes.
			responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);

			// connection here
			response = openHttpConnection(baseURL, "post", params, new RequestBody()
			{
				@Override
				public MediaType contentType() {
					return MediaType.parse("application/octet-stream");
				}

				@Override
				public void writeTo(BufferedSink sink) throws IOException
				{
					execute(sink);
				}

				// The input is opened afresh on each call, from the file when there is one, else
				// from the caller's stream, and closed in finally either way.
				private void execute(BufferedSink sink) throws IOException
				{
					// write bytestreams to output stream
					putTransferState(identifier, FileTransferState.UPLOADING);

					byte[] buffer = new byte[4096];

					InputStream in;

					if (file.getFile() == null)
					{
						in = file.getFileInputStream();
					}
					else
					{
						in = new FileInputStream( file.getFile() );
					}

					int totalBytes = 0;

					try
					{
						int n = 0;
						// skip may return 0 before end of stream, so one byte is read instead;
						// reaching end of stream ends the skip early. Example: an offset of 4000
						// on a stream that skips 1024 at a time takes four rounds, the last
						// skipping 928.
						long toSkip = offsetValue;
						while (toSkip > 0)
						{
							long skipped = in.skip(toSkip);
							if (skipped <= 0) { if (in.read() < 0) break; skipped = 1; }
							toSkip -= skipped;
						}
						// Each 4096-byte chunk is flushed before the progress report, so reported
						// bytes have left the buffer; totalBytes counts only this call's bytes,
						// not the skipped offset.
						while ((n = in.read(buffer, 0, buffer.length)) > 0)
						{
							totalBytes += n;
							sink.write(buffer, 0, n);

							sink.flush();

							notifyUploadProgress(Connector.this, totalBytes, 2, file);
							// A cancel stops writing and records FILE_UPLOAD_INTERRUPTED in the
							// holder.
							if (!getTaskLock(identifier))
							{
								responseCodeHolder.setValue(ErrorCode.FILE_UPLOAD_INTERRUPTED);
								return;
							}
						}

						sink.close();

						updateUploadProgressDialog((int)file.getSize(), FileTransferState.UPLOADED, file);

						putTransferState(identifier, FileTransferState.UPLOADED);
					}
					catch (Exception exception)
					{
						responseCodeHolder.setValue(ErrorCode.FILE_UPLOAD_FAILED);
						// The message carries -208 so that openHttpConnection's catch, which
						// parses the number after "Upload Exception: ", reports it as the result
						// code.
						throw new IOException("Upload Exception: -208", exception);
					}
					finally
					{
						in.close();
					}
				}
			}, responseCodeHolder, identifier, true);

			int responseCode = responseCodeHolder.getValue();

			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				// An interrupted connection becomes an upload interruption; every other non-200
				// code is returned as it is.
				if (responseCode == ErrorCode.CONNECTION_GENERAL_CONNECTION_INTERRUPTED)
				{
					return ErrorCode.FILE_UPLOAD_INTERRUPTED;
				}
				return responseCode;
			}

			if (response != null) {
				in = response.body().byteStream();
			}

			int status = 200;

			if (!getTaskLock(identifier)) return ErrorCode.FILE_UPLOAD_INTERRUPTED;

			try
			{
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			}
			catch (Exception exception)
			{
				return ErrorCode.FILE_UPLOAD_REQUEST_FAILED;
			}

			try
			{
				String line = null;

				// Only the first line is read: a number there becomes the status, anything else
				// gives FILE_UPLOAD_UNKNOWN_STATUS, and an empty reply leaves 200.
				while ((line = reader.readLine()) != null)
				{
					status = Integer.parseInt(line);
					break;
				}
			}
			catch (Exception exception)
			{
				return ErrorCode.FILE_UPLOAD_UNKNOWN_STATUS;
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch (IOException ioException)
				{
					ioException.printStackTrace();
				}
			}

			try
			{
				// Check if the file has been uploaded successfully
				String url2 = Request.getCheckFileURL(appState, file.getName());
				ValueHolder<Integer> errorCodeHolder2 = new ValueHolder<Integer>(0);
				// The check runs under identifier 0, so the task lock can't stop it. It is a GET.
				// JSON is inspected only if the code stays 0, and a missing "received" field
				// passes.
				String jsonString = downloadString(url2, errorCodeHolder2,0, true);

				int errorCode = errorCodeHolder2.getValue();
				if (errorCode == 0)
				{
					JSONObject json = null;
					try
					{
						json = new JSONObject(jsonString);
						if (json.has("received"))
						{
							// Compares the server's count with the full file size, not the chunk
							// just sent, so a resumed upload is checked against the whole file.
							// Example: a 10000-byte file with received 6000 gives REQUEST_FAILED.
							if (json.getInt("received") != file.getSize())
							{
								return ErrorCode.FILE_UPLOAD_REQUEST_FAILED;
							}
						}
					}
					catch (Exception e)
					{
						return ErrorCode.FILE_UPLOAD_REQUEST_FAILED;
					}
				}
			}
			catch (Exception exception)
			{
				return ErrorCode.FILE_UPLOAD_REQUEST_FAILED;
			}

			// A zero or negative first line means the server did not accept the file; a positive
			// one, 200 or not, is handed back, and the resuming uploadFile treats anything but 200
			// as failure.
			if (status <= 0)
			{
				return ErrorCode.FILE_UPLOAD_ACCEPTING_FAILED;
			}

			return status;
		}
		catch (Exception exception)
		{
			return ErrorCode.FILE_UPLOAD_REQUEST_FAILED;
		}
		finally
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (Exception exception)
			{
				// No action required
			}
			try
			{
				if (response != null)
				{
					response.body().close();
				}
			}
			catch (Exception exception)
			{
				// No action required
			}
		}
	}

	public int sendRequest(String url, int identifier)
	{
		// POST with a zero-length JSON body and no headers; returns 200, the status or an error
		// code, and always closes the body.
		Response response = null;

		try
		{
			ValueHolder<Integer> responseCodeHolder;
			responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);

			response = openHttpConnection(url, "post", responseCodeHolder, identifier, true);

			int responseCode = responseCodeHolder.getValue();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				return 200;
			}
			else
			{
				return responseCode;
			}
		}
		catch (Exception e)
		{
			return ErrorCode.CONNECTION_GENERAL_CONNECTION_FAILED;
		}
		finally
		{
			try
			{
				if (response != null) response.body().close();
			}
			catch (Exception e)
			{
				// No action required
			}
		}
	}

	/** The Basic auth header that requests to the record store (/oplrs/) carry. */
	private static String lrsAuthorization()
	{
		// NO_WRAP keeps the value on one line as a header needs, and URL_SAFE uses - and _ in
		// place of + and /.
		return "Basic " + Base64.encodeToString("LRS_USERNAME:LRS_PASSWORD".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
	}

	/**
	 * With "get" the JSON body is not sent. A URL containing /oplrs/ gets the record store's Basic auth.
	 */
	public int sendLRSRequest(String url, HashMap<String, String> headers, String method, String postData, int identifier)
	{
		Response response = null;

		try
		{
			// The caller's headers map is changed in place when Authorization is added; a null map
			// with an /oplrs/ URL throws inside the try and yields a generic connection failure.
			if (url.contains("/oplrs/"))
			{
				headers.put("Authorization", lrsAuthorization());
			}
			ValueHolder<Integer> responseCodeHolder;
			responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);

			// method decides the body's fate: "post" and "put" send it, "get" drops it, and any
			// other method builds no request.
			response = openHttpConnection(url, method, headers, RequestBody.create(MediaType.parse("application/json"),postData), responseCodeHolder, identifier, true);

			int responseCode = responseCodeHolder.getValue();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				return 200;
			}
			else
			{
				return responseCode;
			}
		}
		catch (Exception e)
		{
			return ErrorCode.CONNECTION_GENERAL_CONNECTION_FAILED;
		}
		finally
		{
			try
			{
				if (response != null) response.body().close();
			}
			catch (Exception e)
			{
				// No action required
			}
		}
	}

	public int sendUpdateRequest(String url, String postData, int identifier)
	{
		// POST by default.
		return sendUpdateRequest(url, postData, identifier, "post");
	}

	public int sendUpdateRequest(String url, String postData, int identifier, String method)
	{
		Response response = null;

		try
		{
			ValueHolder<Integer> responseCodeHolder;
			responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);

			// Record-store URLs get the version and auth headers; Content-Type application/json is
			// set on every request made here.
			HashMap<String, String> headers = new HashMap<String, String>();
			if (url.contains("/oplrs/"))
			{
				headers.put("X-Experience-API-Version", "1.0.1");
				headers.put("Authorization", lrsAuthorization());
			}
			if (!headers.containsKey("Content-Type"))
			{
				headers.put("Content-Type", "application/json");
			}

			response = openHttpConnection(url, method, headers, RequestBody.create(MediaType.parse("application/json"),postData), responseCodeHolder, identifier, true);

			int responseCode = responseCodeHolder.getValue();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				return 200;
			}
			else
			{
				return responseCode;
			}
		}
		catch (Exception e)
		{
			return ErrorCode.CONNECTION_GENERAL_CONNECTION_FAILED;
		}
		finally
		{
			try
			{
				if (response != null) response.body().close();
			}
			catch (Exception e)
			{
				// No action required
			}
		}
	}

	/**
	 * External method for uploading files. Uses uploadFileWithOffset and a ValueHolder as the offset to start uploading.
	 */
	public int uploadFile(String baseURL, UploadFile file, int stateToResume, ValueHolder<Integer> offset, int identifier)
	{
		putTransferState(identifier, FileTransferState.PREPARING);

		File file_ = file.getFile();
		int status = 200;

		try
		{
			// Below UPLOADING the offset is reset to 0 and the whole file goes up; at UPLOADING
			// the caller's offset is kept, after checking that a file-backed upload still exists;
			// above UPLOADING nothing is sent and the call goes straight to FINISHED.
			if (stateToResume < FileTransferState.UPLOADING)
			{
				offset.setValue(0);
				status = uploadFileWithOffset(baseURL, file, offset, identifier);
			}
			else if (stateToResume == FileTransferState.UPLOADING)
			{
				if(file_ != null && !FileUtils.fileExists(file_.getAbsolutePath()))
				{
					return ErrorCode.FILE_UPLOAD_FAILED;
				}

				status = uploadFileWithOffset(baseURL, file, offset, identifier);
			}

			// uploadFileWithOffset may return a positive server status other than 200; it is
			// passed back and FINISHED is not recorded.
			if (status != 200)
			{
				return status;
			}
		}
		catch (Exception exception)
		{
			return ErrorCode.FILE_UPLOAD_FAILED;
		}

		putTransferState(identifier, FileTransferState.FINISHED);

		return status;
	}

	/**
	 * External method for downloading files. Resumes from the given state and verifies the
	 * downloaded file's hash.
	 */
	public int downloadFile(String baseURL, DownloadFile file, int stateToResume, int identifier)
	{
		putTransferState(identifier, FileTransferState.PREPARING);

		File file_ = file.getFile();
		int status = 200;

		try
		{
			if (stateToResume < FileTransferState.DOWNLOADING)
			{
				status = downloadFile(baseURL, file, identifier);
			}
			else if (stateToResume == FileTransferState.DOWNLOADING)
			{
				// Resume is refused when the partial file is missing or already longer than a
				// known expected size; otherwise the download continues from its current length.
				// Example: 3000 bytes on disk of 10000 expected sends "s" 3000 and appends.
				if(!FileUtils.fileExists(file_.getAbsolutePath()) || (file.getFileSize() > 0 && file_.length() > file.getFileSize()))
				{
					return ErrorCode.FILE_DOWNLOAD_FAILED;
				}

				status = downloadFileWithOffset(baseURL, file, (int)file_.length(), identifier);
			}

			if (status != 200)
			{
				return status;
			}

			if (!getTaskLock(identifier)) return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;

			if (stateToResume < FileTransferState.HASHED)
			{
				// Files without a hash skip verification, and HASHED is recorded only when a check
				// actually ran.
				if (file.getHash() != null)
				{
					putTransferState(identifier, FileTransferState.HASHING);

					try
					{
						// A size of -1 cast to int stays -1, and the progress method ignores it.
						updateDownloadProgressDialog((int)file.getFileSize(), file.getItemType(), file.getId(), FileTransferState.HASHING);
					}
					catch (Exception e)
					{
						// No action required
					}

					String fileHashComputed = FileUtils.computeFileHash(file_.getCanonicalPath());

					// MD5 of an empty file
					if (fileHashComputed.equals("d41d8cd98f00b204e9800998ecf8427e"))
					{
						return ErrorCode.FILE_DOWNLOAD_WAS_EMPTY;
					}

					if (!getTaskLock(identifier)) return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;

					if (!file.getHash().equals(fileHashComputed))
					{
						return ErrorCode.ASSIGNMENT_DOWNLOAD_INVALID_HASH;
					}

					putTransferState(identifier, FileTransferState.HASHED);
				}
			}

			if (!getTaskLock(identifier)) return ErrorCode.FILE_DOWNLOAD_INTERRUPTED;

			if ( file.getType().equals("shortcut") )
			{
				// Shortcuts need no further processing
			}
		}
		catch (Exception exception)
		{
			return ErrorCode.FILE_DOWNLOAD_FAILED;
		}

		putTransferState(identifier, FileTransferState.FINISHED);

		return 200;
	}

	private void updateDownloadProgressDialog(int bytes, String transferType, int transferId, int state)
	{
		// Negative byte counts are dropped, and nothing is reported while appState.transferIsBound
		// is false.
		if (bytes < 0)
		{
			return;
		}

		if (appState.transferIsBound)
		{
			AssignmentDownloadConnectionPool.updateDownloadProgress(bytes, transferType, transferId, state);
		}
	}

	private void updateUploadProgressDialog(int bytes, int state, UploadFile uploadFile)
	{
		if (bytes < 0)
		{
			return;
		}

		if (appState.transferIsBound)
		{
			FileTransferConnectionPool.updateUploadProgress(bytes, state, uploadFile);
		}
	}

	private void updateDownloadProgressDialog(int bytes, int state, DownloadFile file)
	{
		if (bytes < 0)
		{
			return;
		}

		if(appState.transferIsBound)
		{
			String transferType = file.getItemType();
			int transferId = file.getId();

			// nugget, course and scorm go to the assignment download pool; any other item type
			// goes to the file transfer pool, and only when appState.filePool is set.
			if (transferType.equals("nugget") || transferType.equals("course") || transferType.equals("scorm") )
			{
				AssignmentDownloadConnectionPool.updateDownloadProgress(bytes, transferType, transferId, state);
			}
			else if (appState.filePool != null)
			{
				FileTransferConnectionPool.updateDownloadProgress(bytes, state, file);
			}
		}
	}
	
	public synchronized boolean getTaskLock(int identifier)
	{
		// Returns false only after putTaskLock(identifier, false); a missing entry is created as
		// true, so a task runs until it is explicitly stopped. The transfer loops call this
		// between blocks and stages, so a stop takes effect at the next check, not at once.
		if (identifier == INDEPENDENT_IDENTIFIER) return true;
		
		Boolean taskLock = taskLocks.get(identifier);
		
		if (taskLock == null)
		{
			taskLocks.put(identifier, true);
			taskLock = true;
		}
		
		return taskLock;
	}
	
	public synchronized void removeTaskLock(int identifier)
	{
		// After removal the next getTaskLock re-creates the entry as true.
		if (identifier == INDEPENDENT_IDENTIFIER) return;
		taskLocks.remove(identifier);
	}
	
	public synchronized void resetTaskLock(int identifier)
	{
		// Sets the entry back to true so a stopped identifier can run again.
		if (identifier == INDEPENDENT_IDENTIFIER) return;
		taskLocks.put(identifier, true);
	}
	
	public synchronized void putTaskLock(int identifier, boolean state)
	{
		if (identifier == INDEPENDENT_IDENTIFIER) return;
		taskLocks.put(identifier, state);
	}
	
	public synchronized int getTransferState(int identifier)
	{
		// A missing entry is stored and returned as 0.
		if (identifier == INDEPENDENT_IDENTIFIER) return 0;
		
		Integer transferState = transferStates.get(identifier);
		
		if (transferState == null)
		{
			transferStates.put(identifier, 0);
			transferState = 0;
		}
		
		return transferState;
	}
	
	public synchronized void putTransferState(int identifier, int state)
	{
		if (identifier == INDEPENDENT_IDENTIFIER) return;
		transferStates.put(identifier, state);
	}
	
	public synchronized void removeTransferState(int identifier)
	{
		if (identifier == INDEPENDENT_IDENTIFIER) return;
		transferStates.remove(identifier);
	}
	
	public synchronized void resetTransferState(int identifier)
	{
		if (identifier == INDEPENDENT_IDENTIFIER) return;
		transferStates.put(identifier, 0);
	}
	
	public void setUserAgent(ApplicationState appState)
	{
		// Database-dependent parts are best effort: without a database, or if a lookup throws,
		// language and last sync keep whatever was set before the failure, and the sync count
		// stays 99999999 because it is looked up last.
		String languageCode = "";
		String lastSync = "";
		int numberOfSyncs = 99999999;

		try
		{
			if (appState.db == null)
			{
				// No database available
				numberOfSyncs = 99999999;
			}
			else
			{
				languageCode = InfoUtils.getSelectedLanguage(appState);
				lastSync = SyncUtils.getLastSync(appState);
				// Accents are stripped from the last-sync text before it goes into the header.
				lastSync = StringUtils.removeAccents(lastSync);
				numberOfSyncs = appState.db.getSyncCount(PrefsUtils.getUserId(appState));
			}
		}
		catch (Exception exception)
		{
			// No action required
		}

		// User agent: product|version|device|SDK|flavor|language|version code;CPU;screen size;language;last sync;sync count
		String versionName = InfoUtils.getVersionNumber(appState, false);
		// Split at the first dash: "5.1.0-beta" gives version "5.1.0" and flavor "beta"; a name
		// with no dash, or one starting with a dash, is used whole with flavor "generic".
		String finalVersionName = versionName.substring(0, versionName.indexOf("-") > 0 ? versionName.indexOf("-") : versionName.length());
		String platformFlavor = versionName.indexOf("-") > 0 ? versionName.substring(versionName.indexOf("-") + 1) : "generic";

		// The display diagonal is formatted with two decimals in the default locale, so 5.5
		// becomes "5.50 inch", or "5,50 inch" where the decimal separator is a comma.
		userAgent = "CellCast for Android|" + finalVersionName + "|"
				+ InfoUtils.getManufacturer() + " " + InfoUtils.getModel()
				+ "|" + InfoUtils.getSDKName()
				+ "|" + platformFlavor
				+ "|" + Locale.getDefault().getLanguage()
				+ "|" + InfoUtils.getVersionCode(appState)
				+ ";" + InfoUtils.getCPUType() + ";" + String.format("%.2f", ApplicationState.diagonalInches) + " inch"
				+ ";" + languageCode + ";" + lastSync + ";" + numberOfSyncs;

		// Null during the constructor's first call, so only the field is set then.
		if ( onPointOkHttpInterceptor != null )
			onPointOkHttpInterceptor.setUserAgent( userAgent );
	}

	public String getUserAgent()
	{
		return userAgent;
	}


	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client)
	{
		// Returns the builder it receives, unchanged.
		return client;
	}
}
