/*
 * The chat screen's part that the video page uses: sending a message to a user.
 */
package radio.tvnuevotiempo;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class t_chat {

	/**
	 * Sends the ban message (the motivo_ban string) from userId to destUserId through the
	 * server's message endpoint; the answer is "ANDROID:OK ID:<id>-" or "ANDROID:KO" on failure.
	 */
	public static class SendMessageTask extends AsyncTask<String, Void, String> {
		/**
		 * destUserId and authCode go into the query string as given, with no URL encoding; only
		 * the message text is encoded.
		 */
		String destUserId, authCode, text;
		long userId;

		public SendMessageTask(String destUserId, long userId, String authCode, Context context) {
			this.destUserId = destUserId;
			this.userId = userId;
			this.authCode = authCode;
			// The text is read from resources when the task is built, so doInBackground needs no
			// Context.
			this.text = context.getString(R.string.motivo_ban);
		}

		protected String doInBackground(String... param) {
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Connecting may take up to 10 seconds and each read up to 20. A timeout throws,
				// and the task then answers "ANDROID:KO".
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				HttpClient client = new DefaultHttpClient(httpParameters);
				// The sender's id and authCode travel in the query string, and the recipient goes
				// in idusu_dest.
				HttpPost httpPost = new HttpPost(config.serverUrl + "/srv/enviar_mensaje.php?idusu=" + userId + "&c=" + authCode + "&idusu_dest=" + destUserId);

				httpPost.setHeader("User-Agent", "Android Acme Apps");
				MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// The text is URL-encoded before it goes into the multipart part "m", so the
				// server receives the percent-encoded form.
				multipartContent.addPart("m", new StringBody(URLEncoder.encode(text, "UTF-8")));
				httpPost.setEntity(multipartContent);

				HttpResponse resp = client.execute(httpPost);
				BufferedReader respBuf = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
				String respStr = "";
				String line;
				while ((line = respBuf.readLine()) != null) {
					// readLine drops line breaks, so a reply of several lines comes back as one
					// string joined with no separator.
					respStr += line;
				}
				return respStr;
			} catch (Exception e) {
				// Any failure, whether network, HTTP or reading, ends up as the same "ANDROID:KO"
				// answer.
				return "ANDROID:KO";
			}
		}
	}
}
