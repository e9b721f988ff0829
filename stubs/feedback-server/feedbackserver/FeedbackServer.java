package feedbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the feedback server at http://feedback-server.example/android/feedback.php, which
 * can't be had here. It takes the POSTed JSON, checks that name, email, feedback and
 * application_name are there, keeps each feedback it takes for the run and answers JSON whose
 * "message" is made from it; a post that is not such JSON gets status 400 and a "message" that
 * says what is wrong.
 */
public class FeedbackServer {
	private static final String[] FIELDS = {"name", "email", "feedback", "application_name"};
	private final HttpServer server;
	/* each feedback taken, in the order it came */
	public final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

	public FeedbackServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/android/feedback.php", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String message;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new JSONException("feedback must be POSTed");
			}
			JSONObject feedback = new JSONObject(
			    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			for (String field : FIELDS) {
				if (feedback.optString(field).isEmpty()) {
					throw new JSONException("no " + field);
				}
			}
			received.add(feedback);
			message = "Thank you " + feedback.getString("name") + ", your feedback on "
			          + feedback.getString("application_name") + " has been received";
		} catch (JSONException e) {
			status = 400;
			message = "Bad feedback: " + e.getMessage();
		}
		byte[] body = ("{\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
