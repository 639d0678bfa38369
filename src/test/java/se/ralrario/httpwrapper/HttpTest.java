/*
 * Tests Http end to end against a real local server. Before any test runs, the JDK HttpServer
 * starts on a free loopback port with four contexts: an echo, fixed UTF-8 text, a 404, and a
 * basic-auth page. Each test builds Http requests against the shared base URL and checks the
 * returned bodies, codes, headers, exceptions and destination files. reply sends bodies as UTF-8,
 * and read decodes what Http wrote to files.
 */
package se.ralrario.httpwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs each job of Http against the JDK's own HttpServer on 127.0.0.1.
 */
public class HttpTest {
	
	/**
	 * Shared by every test and stopped once after all of them have run.
	 */
	private static HttpServer server;
	private static String base;
	
	/**
	 * Gives each test a fresh folder for destination files and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, so base is built from the real port only after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the method, the body and the X-Test and Cookie headers, and sets X-echo (the JDK server sends header names in this case).
		server.createContext("/echo", ex -> {
			ex.getResponseHeaders().add("X-echo", "yes");
			// The reply reads "METHOD body [X-Test values] [Cookie values]". A missing header
			// prints null, and an empty body leaves two spaces, as in "GET  null null".
			reply(ex, 200, ex.getRequestMethod() + " " + Http.readStream(ex.getRequestBody()) + " "
					+ ex.getRequestHeaders().get("X-Test") + " " + ex.getRequestHeaders().get("Cookie"));
		});
		server.createContext("/text", ex -> reply(ex, 200, "åäö"));
		server.createContext("/missing", ex -> reply(ex, 404, "not here"));
		server.createContext("/secret", ex -> reply(ex, 200, "welcome")).setAuthenticator(new BasicAuthenticator("test") {
			@Override
			public boolean checkCredentials(String username, String password) {
				// Only user/pw passes; any other pair makes BasicAuthenticator answer 401.
				return "user".equals(username) && "pw".equals(password);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}
	
	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// The length must count bytes, not chars: "åäö" is 3 chars but 6 UTF-8 bytes. Closing the
		// body stream completes the exchange.
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
	
	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
	
	@Test
	public void getReturnsTheUtf8Body() throws IOException {
		assertEquals("åäö", Http.get(base + "/text"));
	}
	
	@Test
	public void requestSettingsReachTheServer() throws IOException {
		Http http = new Http(base + "/echo").method("PUT").timeout(5000)
				.header("X-Test", "a").header("X-Test", "b")
				.cookie("c", "1").cookie("d", "2").cookie(null, "x").cookie("e", null);
		// Both X-Test values arrive. The cookies with a null name or a null value never reach the
		// server, and the empty body leaves the double space.
		assertEquals("PUT  [a, b] [c=1, d=2]", http.exec());
	}
	
	@Test
	public void basicAuthPassesTheAuthenticator() throws IOException {
		Http http = new Http(base + "/secret").basicAuth("user", "pw");
		assertEquals("welcome", http.exec());
		assertEquals(200, http.respCode());
	}
	
	@Test
	public void rawDataIsPostedAsIs() throws IOException {
		// Raw data goes out unencoded and turns the request into a POST.
		assertEquals("POST a=1&b=%20 null null", new Http(base + "/echo").data("a=1&b=%20").exec());
	}
	
	@Test
	public void formFieldsAreEncodedClearedAndExclusiveWithData() throws IOException {
		Http http = new Http(base + "/echo").form("name", "å ä&").form("skip", null);
		// Form values are URL-encoded as UTF-8: å becomes %C3%A5, the space becomes + and &
		// becomes %26. The field with a null value is left out.
		assertEquals("POST name=%C3%A5+%C3%A4%26 null null", http.exec());
		http.form(null, "x");
		// A null field name clears the whole form, so the request falls back to a bodiless GET.
		assertEquals("GET  null null", http.exec());
		http.data("raw").form("f", "1");
		// Setting a form field drops earlier data, and setting data clears the form.
		assertEquals("POST f=1 null null", http.exec());
		http.data("raw");
		assertNull(http.form());
		assertEquals("POST raw null null", http.exec());
	}
	
	@Test
	public void responseGoesToFileAndStream() throws IOException {
		File file = tmp.newFile();
		File streamFile = tmp.newFile();
		try (FileOutputStream stream = new FileOutputStream(streamFile)) {
			Http http = new Http(base + "/text").destFile(file).destStream(stream);
			// With a destination set, the body is written there, and both exec and respData give
			// null.
			assertNull(http.exec());
			assertNull(http.respData());
			// The caller's stream stays open for the next request; the file is rewritten.
			assertNull(http.exec());
			assertEquals("åäö", read(file));
			// The file holds one copy because each request rewrites it. The stream holds two
			// because it only appends.
			assertEquals("åäöåäö", read(streamFile));
		}
	}
	
	@Test
	public void serverErrorKeepsCodeAndBody() throws IOException {
		Http http = new Http(base + "/missing");
		try {
			// A 404 makes exec throw, yet the code and the error body are still recorded.
			http.exec();
			fail("exec() should throw on 404");
		} catch (FileNotFoundException expected) {
			assertEquals(404, http.respCode());
			assertEquals("not here", http.respData());
		}
		// execSilently returns the error body and keeps the exception instead of throwing.
		assertEquals("not here", http.execSilently());
		assertTrue(http.ioException() instanceof FileNotFoundException);
		
		File file = tmp.newFile();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Error destinations receive the error body, so nothing is returned.
		assertNull(http.destErrorFile(file).destErrorStream(stream).execSilently());
		assertEquals(404, http.respCode());
		assertEquals("not here", read(file));
		assertEquals("not here", stream.toString("UTF-8"));
	}
	
	@Test
	public void badOrMissingUrlGivesMalformedUrlException() throws IOException {
		// Neither a schemeless URL nor no URL at all reaches a connection, so no response is
		// recorded.
		for (Http http : new Http[] { new Http("nope"), new Http() }) {
			assertNull(http.execSilently());
			assertTrue(http.ioException() instanceof MalformedURLException);
			assertFalse(http.gotResp());
		}
		try {
			new Http("nope").exec();
			fail("exec() should throw on a malformed URL");
		} catch (MalformedURLException expected) {
		}
	}
	
	@Test
	public void oneInstanceIsReusedAcrossRequests() throws IOException {
		Http http = new Http(base + "/echo").method("PUT").header("X-Test", "a").data("x");
		assertEquals("PUT x [a] null", http.exec());
		assertEquals("PUT x [a] null", http.exec());
		assertEquals(Collections.singletonList("yes"), http.respHeaders().get("X-echo"));
		
		File file = tmp.newFile();
		http.destFile(file).clearReq();
		// No url now: the failed call starts by resetting the previous response.
		assertNull(http.execSilently());
		assertFalse(http.gotResp());
		assertNull(http.respHeaders());
		// Method, header and data are gone; the destination file stays.
		assertNull(http.url(base + "/echo").exec());
		// Only a plain GET with no body and no headers was echoed into the kept file.
		assertEquals("GET  null null", read(file));
	}
	
	@Test
	public void md5KeepsLeadingZeros() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Http.md5(""));
		// This digest starts with two zero digits, which a plain number-to-hex conversion would
		// lose.
		assertEquals("00832731e98c486829fc618e71d0b60b", Http.md5("x83"));
	}
}
