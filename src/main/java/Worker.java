/*
 * Background thread that POSTs a record's values to the URL held in the global at index taskCode,
 * one value per line in UTF-8. It reports code 1 on HTTP 200; on any other answer or exception it
 * reports code 2 with the reason and stops, or, when keepRetry is set, reports code 0 and tries
 * again after two seconds.
 */
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Invia i valori del record, uno per riga, all'indirizzo salvato nel globale taskCode
class Worker extends Thread {
	int taskCode;
	MainCanvas canvas;
	Record record;
	boolean keepRetry;
	boolean cancelled;

	Worker(int taskCode, MainCanvas canvas, Record record, boolean keepRetry) {
		this.taskCode = taskCode;
		this.canvas = canvas;
		this.record = record;
		this.keepRetry = keepRetry;
	}

	public void run() {
		// The loop ends on success, on a failure without retry, or when cancelled is checked after
		// being set.
		while (!cancelled) {
			String reason;
			try {
				HttpConnection connection = (HttpConnection) Connector.open(MainCanvas.globals[taskCode].text);
				connection.setRequestMethod(HttpConnection.POST);
				OutputStream os = connection.openOutputStream();
				for (int j = 0; j < record.values.length; j++) {
					// A null value is sent as an empty line, so the server still gets one line per
					// column.
					String line = record.values[j] == null ? "" : record.values[j].show();
					os.write((line + "\n").getBytes("UTF-8"));
				}
				os.close();
				int code = connection.getResponseCode();
				connection.close();
				if (code == HttpConnection.HTTP_OK) {
					report(1, null);
					return;
				}
				reason = "The server answered " + code;
			} catch (Throwable e) {
				reason = MainCanvas.describeError("Sending failed", e);
			}
			if (!keepRetry) {
				report(2, reason);
				return;
			}
			report(0, reason + "\n\nTrying again ...");
			try {
				sleep(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	void report(int code, String reason) {
		// Once cancelled, no report reaches the canvas.
		if (!cancelled)
			canvas.notifyTaskResult(this, code, reason, false);
	}
}
