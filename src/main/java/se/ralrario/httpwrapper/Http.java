package se.ralrario.httpwrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fluent wrapper around HttpURLConnection. Each setter returns this, and one instance can be
 * reused across several exec() calls. Request settings persist between calls. Response fields are
 * reset at the start of each call.
 */
public class Http {
	
	private static final String CHARSET = "UTF-8";
	
	// Request parameters.
	private String url;
	private String method;
	private int timeout;
	private List<String> reqHeaderFieldNames;
	private List<String> reqHeaderFieldValues;
	private String reqData;
	private Map<String, String> reqForm;
	private File destFile;
	private File destErrorFile;
	private OutputStream destStream;
	private OutputStream destErrorStream;
	
	// Response parameters, set by execSilently() / exec().
	private int respCode;
	private String respData;
	private Map<String, List<String>> respHeaders;
	private IOException ioException;
	
	/**
	 * Convenience method for HTTP GET with default parameters.
	 * For advanced usage use constructor.
	 * @param url
	 * @return The retrieved String.
	 */
	public static String get(String url) throws IOException {
		return new Http(url).exec();
	}
	
	public Http() {
		clear();
	}
	
	public Http(String urlToExecute) {
		clear();
		url = urlToExecute;
	}
	
	public Http clear() {
		clearReq();
		clearResp();
		return this;
	}
	
	/**
	 * Destination files and streams are not reset here. They stay in effect for later requests
	 * until they are replaced.
	 */
	public Http clearReq() {
		url = null;
		method = null;
		// -1 means "not set". setRequestParams() only applies values >= 0, so the connection's own
		// default is kept.
		timeout = -1;
		reqHeaderFieldNames = null;
		reqHeaderFieldValues = null;
		reqData = null;
		reqForm = null;
		return this;
	}
	
	public Http clearResp() {
		// -1 marks "no response yet". gotResp() tests for exactly this value.
		respCode = -1;
		respData = null;
		respHeaders = null;
		ioException = null;
		return this;
	}
	
	/**
	 * Set (new) URL to execute.
	 * @param urlToExecute - URL that will be executed with exec().
	 * @return this
	 */
	public Http url(String urlToExecute) {
		url = urlToExecute;
		return this;
	}
	
	/**
	 * Get current URL.
	 * @return url (String)
	 */
	public String url() {
		return url;
	}
	
	/**
	 * Set request method to use. If no method is explicitly set, the default method for
	 * java.net.HttpURLConnection is used (normally GET).
	 * @param httpMethodToUse - Any valid HTTP command, GET, POST, HEAD, etc.
	 * @return this
	 */
	public Http method(String httpMethodToUse) {
		method = httpMethodToUse;
		return this;
	}
	
	/**
	 * Get current HTTP method set for the request.
	 * @return HTTP method (String), or null if no method has been set.
	 */
	public String method() {
		return method;
	}
	
	/**
	 * Set connection timeout for HTTP connection in ms.
	 * @param newTimeoutMillis
	 * @return this
	 */
	public Http timeout(int newTimeoutMillis) {
		timeout = newTimeoutMillis;
		return this;
	}
	
	/**
	 * Get current timeout value in ms for connecting to the HTTP server.
	 * @return Current timeout value.
	 */
	public int timeout() {
		return timeout;
	}
	
	/**
	 * Add any HTTP header field to the request.
	 * @param fieldName - Name of the header field to set.
	 * @param fieldValue - Value of the header field.
	 * @return this
	 */
	public Http header(String fieldName, String fieldValue) {
		// Names and values are kept in two parallel lists. Entry i of one always pairs with entry
		// i of the other.
		if (reqHeaderFieldNames == null) {
			reqHeaderFieldNames = new ArrayList<>();
			reqHeaderFieldValues = new ArrayList<>();
		}
		reqHeaderFieldNames.add(fieldName);
		reqHeaderFieldValues.add(fieldValue);
		return this;
	}
	
	/**
	 * Add basic authentication to the request and set the default authenticator in the JVM.
	 * Note: Any previous Authenticator that has been set will be overwritten!
	 * @param username User name in clear text.
	 * @param password Password in clear text.
	 * @return this
	 */
	public Http basicAuth(String username, String password) {
		// This replaces the JVM-wide default Authenticator. It therefore applies to every
		// HttpURLConnection in the process, not just this request. A null password is sent as an
		// empty one.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, (password == null ? "" : password).toCharArray());
			}
		});
		return this;
	}
	
	/**
	 * Add a Cookie to the request.
	 * @param name Name of the cookie.
	 * @param value Value of the cookie.
	 * @return this
	 */
	public Http cookie(String name, String value) {
		if (name != null && value != null) {
			// Each call adds a separate Cookie header rather than joining them into one.
			header("Cookie", name + "=" + value);
		}
		return this;
	}
	
	/**
	 * Request data string (POST body) to set to the POST request.
	 * Note that the data string must already be properly escaped/encoded.
	 * A non-null value discards any data set with form().
	 * @param dataToSend
	 * @return this
	 */
	public Http data(String dataToSend) {
		reqData = dataToSend;
		if (dataToSend != null) {
			reqForm = null;
		}
		return this;
	}
	
	/**
	 * Retrieve current request data (POST).
	 * @return Previously set request data or null.
	 */
	public String data() {
		return reqData;
	}
	
	/**
	 * Add a post parameter. Name and value are URL-encoded when sent.
	 * Data set with data() is discarded. Fields with a null value are not sent.
	 * Use form(null, ...) to clear all previously set form data.
	 * @param fieldName
	 * @param fieldValue
	 * @return this
	 */
	public Http form(String fieldName, String fieldValue) {
		if (fieldName == null) {
			reqForm = null;
			return this;
		}
		if (reqForm == null) {
			// A HashMap does not keep insertion order, so the encoded fields may come out in any
			// order. Repeating a name replaces its earlier value.
			reqForm = new HashMap<>();
		}
		reqForm.put(fieldName, fieldValue);
		reqData = null;
		return this;
	}
	
	/**
	 * Retrieve form data set with calls to form().
	 * Use this if you want to retrieve the set data before
	 * replacing some value.
	 * @return Map containing the set data. Null if no data has been set
	 * or if the request did not set data with form().
	 */
	public Map<String, String> form() {
		return reqForm;
	}
	
	/**
	 * Set a file where the received response data will be written to.
	 * @param file - Target file that will receive data from the HTTP response.
	 * @return this
	 */
	public Http destFile(File file) {
		destFile = file;
		return this;
	}
	
	/**
	 * Set a file where the received response data will be written to.
	 * @param filePath - Path of the file that will receive data from the HTTP response.
	 * @return this
	 */
	public Http destFile(String filePath) {
		return destFile(new File(filePath));
	}
	
	/**
	 * Retrieve the current target file.
	 * @return The File previously set.
	 */
	public File destFile() {
		return destFile;
	}
	
	/**
	 * Set a file that receives data when an error occurs
	 * (server returns HTTP 400-599 errors).
	 * This file will receive any data contained in the body of the
	 * error page sent by the server for the user to decide what to do with it.
	 * Useful if you want to know what error it was or dump it to the user.
	 * @param errorFile - Target File that will receive data if any error occurs.
	 * @return this
	 */
	public Http destErrorFile(File errorFile) {
		destErrorFile = errorFile;
		return this;
	}
	
	/**
	 * Retrieve the current target error File.
	 * @return The File previously set.
	 */
	public File destErrorFile() {
		return destErrorFile;
	}
	
	/**
	 * Set a stream where the received response data will be written to.
	 * @param stream - Target stream that will receive data from the HTTP response.
	 * @return this
	 */
	public Http destStream(OutputStream stream) {
		destStream = stream;
		return this;
	}
	
	/**
	 * Retrieve the current target stream.
	 * @return The OutputStream previously set.
	 */
	public OutputStream destStream() {
		return destStream;
	}
	
	/**
	 * Set a stream where the received response data will be written to when
	 * an error occurs (server returns HTTP 400-599 errors).
	 * Useful if you want to dump error data to the user.
	 * @param errorStream - OutputStream that will receive data if any error occurs.
	 * @return this
	 */
	public Http destErrorStream(OutputStream errorStream) {
		destErrorStream = errorStream;
		return this;
	}
	
	/**
	 * Retrieve the current target error stream.
	 * @return The OutputStream previously set.
	 */
	public OutputStream destErrorStream() {
		return destErrorStream;
	}
	
	/**
	 * Execute the HTTP request and return the entire response as a string. Same as
	 * exec() but you don't need to catch exceptions before you check response code and errors.
	 * Any IOException is available through ioException().
	 * @return Response data, possibly null if an error occurs.
	 */
	public String execSilently() {
		try {
			httpExec();
		} catch (IOException e) {
			ioException = e;
		}
		return respData;
	}
	
	/**
	 * Execute the HTTP request and return the entire response as a string. Same as
	 * execSilently() but with standard Java method of exceptions. Beware that unless you ignore
	 * exceptions you may need to check status code and output data AFTER you catch.
	 * @return Response data.
	 */
	public String exec() throws IOException {
		httpExec();
		return respData;
	}
	
	public boolean gotResp() {
		if (respCode != -1) {
			return true;
		}
		return false;
	}
	
	public int respCode() {
		return respCode;
	}
	
	public String respData() {
		return respData;
	}
	
	public Map<String, List<String>> respHeaders() {
		return respHeaders;
	}
	
	public IOException ioException() {
		return ioException;
	}
	
	private void httpExec() throws IOException {
		clearResp();
		// A null or malformed url fails here with a MalformedURLException, which is an
		// IOException. execSilently() catches it like any other.
		HttpURLConnection httpConn = (HttpURLConnection)(new URL(url).openConnection());
		try {
			setRequestParams(httpConn);
			sendRequestData(httpConn);
			// The code is read before the body. If reading the body then fails, respCode and
			// respHeaders still hold this response.
			respCode = httpConn.getResponseCode();
			respHeaders = httpConn.getHeaderFields();
			receiveResponse(httpConn);
		} finally {
			httpConn.disconnect();
		}
	}
	
	protected void setRequestParams(HttpURLConnection httpConn) throws ProtocolException {
		// Set HTTP protocol options.
		if (method != null) {
			httpConn.setRequestMethod(method);
		}
		if (timeout >= 0) {
			httpConn.setConnectTimeout(timeout);
		}
		if (reqHeaderFieldNames == null) {
			return;
		}
		for (int i = 0; i < reqHeaderFieldNames.size(); i++) {
			// addRequestProperty appends rather than replaces, so a header added twice is sent
			// twice.
			httpConn.addRequestProperty(reqHeaderFieldNames.get(i), reqHeaderFieldValues.get(i));
		}
	}
	
	protected void sendRequestData(HttpURLConnection httpConn) throws IOException {
		// Write outgoing request data.
		String outData = encodeRequestData();
		if (outData != null) {
			// With output enabled and no method set, HttpURLConnection sends the request as POST
			// instead of GET.
			httpConn.setDoOutput(true);
			writeStream(httpConn.getOutputStream(), outData);
		}
	}
	
	protected void receiveResponse(HttpURLConnection httpConn) throws IOException {
		// Reads the response, falling back to the error stream when the server reports an error.
		try {
			// getInputStream() throws for 4xx/5xx responses. The error body is then routed to the
			// error destination or to respData, and the original exception is rethrown. If
			// decoding the error body itself throws, that exception is the one that propagates.
			decodeRespInputStream(respCode(), httpConn.getInputStream());
		} catch (IOException ioe) {
			decodeRespErrorStream(respCode(), httpConn.getErrorStream());
			throw ioe;
		}
	}
	
	protected void decodeRespInputStream(int statusCode, InputStream inputStream) throws IOException {
		decodeRespStream(inputStream, destFile, destStream);
	}
	
	protected void decodeRespErrorStream(int statusCode, InputStream errorStream) throws IOException {
		decodeRespStream(errorStream, destErrorFile, destErrorStream);
	}
	
	private void decodeRespStream(InputStream inputStream, File file, OutputStream outputStream) throws IOException {
		// The error stream is null when the server sent no body.
		if (inputStream == null) {
			return;
		}
		// With no destination set, the body is buffered into respData. When a file or stream is
		// set, respData stays null.
		if (file == null && outputStream == null) {
			respData = readStream(inputStream);
			return;
		}
		// This truncates an existing file. If both a file and a stream are set, each receives the
		// full body.
		OutputStream fos = (file != null ? new FileOutputStream(file) : null);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) >= 0) {
				if (fos != null) {
					fos.write(buffer, 0, count);
				}
				if (outputStream != null) {
					outputStream.write(buffer, 0, count);
				}
			}
		} finally {
			inputStream.close();
			if (fos != null) {
				fos.close();
			}
			if (outputStream != null) {
				// The caller's stream is flushed but left open, so it can be reused for a later
				// request.
				outputStream.flush();
			}
		}
	}
	
	public static void writeStream(OutputStream outputStream, String data) throws IOException {
		OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(outputStream), CHARSET);
		try {
			out.write(data);
		} finally {
			// Closing the writer flushes the buffer and closes the connection's output stream,
			// which completes the request body.
			out.close();
		}
	}
	
	public static String readStream(InputStream inputStream) throws IOException {
		// Collect all bytes first so multi-byte characters are not split between chunks.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(inputStream.available());
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = inputStream.read(buffer)) >= 0) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			inputStream.close();
		}
		return bytes.toString(CHARSET);
	}
	
	public static String md5(String toHash) {
		try {
			// Signum 1 keeps the digest positive. %032x left-pads with zeros, so a digest starting
			// with byte 0x00 still gives 32 hex digits. A null input hashes the text "null".
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(String.valueOf(toHash).getBytes(CHARSET))));
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	private String encodeRequestData() throws UnsupportedEncodingException {
		// Raw data takes precedence, then encoded form data; null if neither is set.
		if (reqData != null) {
			return reqData;
		}
		if (reqForm != null) {
			StringBuilder result = new StringBuilder();
			boolean first = true;
			for (Map.Entry<String, String> entry : reqForm.entrySet()) {
				// Fields with null values are skipped. If every value is null, the result is "",
				// and an empty body is still sent.
				if (entry.getValue() == null) continue;
				if (first) first = false; else result.append("&");
				result.append(URLEncoder.encode(entry.getKey(), CHARSET));
				result.append("=");
				result.append(URLEncoder.encode(entry.getValue(), CHARSET));
			}
			return result.toString();
		}
		return null;
	}
}
