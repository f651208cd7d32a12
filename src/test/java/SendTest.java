/*
 * Drives the app's Send and Server options through the TestMidlet harness against throwaway HTTP
 * servers on the loopback interface. The serve method stores each request body in the shared
 * received vector. The sendTo method opens a fresh screen with one stored record, points global 2
 * at the port and picks Send. The tests then poll the canvas message and check that global 1
 * reaches 1 only after a send the server answered.
 */
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SendTest extends TestMidlet {
	/**
	 * Shared by every server and test, so the tests compare sizes or read the last element instead
	 * of assuming it starts empty.
	 */
	static Vector<String> received = new Vector<>();

	// A record server on a free loopback port that answers 200 after the delay
	static int serve(int delay) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The \\A delimiter makes next return the whole body as one token.
			received.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	static MainCanvas sendTo(int port) throws Exception {
		MainCanvas c = fresh(() -> stored("Pen", 3, 2));
		serial(() -> MainCanvas.globals[2].text = "http://127.0.0.1:" + port + "/");
		option("Send");
		return c;
	}

	@Test
	public void editorStoresTheGlobalAndResumes() throws Exception {
		MainCanvas c = fresh(() -> {});
		option("Server");
		assertTrue(waiting);
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.editor);
		serial(() -> {
			midlet.editor.setString("http://127.0.0.1:8080/");
			midlet.commandAction(null, midlet.editor);
		});
		assertFalse(waiting);
		assertEquals("http://127.0.0.1:8080/", MainCanvas.globals[2].text);
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == c);
	}

	@Test
	public void sentRecordArrives() throws Exception {
		MainCanvas c = sendTo(serve(0));
		waitFor(() -> "Sent".equals(c.message));
		// The body is name, quantity, price and 6 (3 times 2), each ending in a newline.
		assertEquals("Pen\n3\n2\n6\n", received.lastElement());
		assertEquals(1, MainCanvas.globals[1].number);
	}

	@Test
	public void failedSendShowsTheReason() throws Exception {
		// Binding and then closing the socket leaves a loopback port with no listener, so the send
		// cannot connect.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		MainCanvas c = sendTo(socket.getLocalPort());
		waitFor(() -> c.message != null && c.message.startsWith("Sending failed"));
		assertEquals(0, MainCanvas.globals[1].number);
		keys(-6);
		assertNull(c.message);	// no "Sent"
	}

	@Test
	public void cancelledSendReportsNothingMore() throws Exception {
		int before = received.size();
		// The one-second delay keeps the request open while key -7 cancels it.
		MainCanvas c = sendTo(serve(1000));
		assertEquals("Starting ", c.message);
		keys(-7);
		assertNull(c.worker);
		waitFor(() -> received.size() > before);
		// Outlasts the server's delay, so a late reply has time to reach the canvas before the
		// checks.
		Thread.sleep(1500);
		assertNull(c.message);
		assertEquals(0, MainCanvas.globals[1].number);
	}
}
