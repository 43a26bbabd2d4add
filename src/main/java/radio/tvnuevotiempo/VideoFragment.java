/*
 * Shows one video inside a container activity, plays it with a player object that the container
 * owns, and handles the video's likes, comments, reporting and deletion against the app server.
 * onAttach takes the section index, onCreateView reads the theme colours, onViewCreated fills the
 * static UI and starts loading comments, and onResume rebuilds the player each time the page
 * resumes. AsyncTasks do all network work and return results on the main thread, where they update
 * the shared fields (counts kept as strings, the liked flag, the likes list, the comment cursor)
 * and the view. The four newest comments per video are cached in the "sh" SharedPreferences under
 * slot-numbered keys; every post, delete or ban shifts those slots so loadComments can rebuild the
 * list without the network.
 */
package radio.tvnuevotiempo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Also the click listener for every view it wires up; onClick dispatches on the view id or, for
 * rows written by other users, on the "ESCOMENT" tag stored under idaux1.
 */
public class VideoFragment extends Fragment implements View.OnClickListener {
	/**
	 * Passed in through newInstance's arguments and restored in onCreate; onViewCreated copies its
	 * fields into the string fields below, and startPlayback reads format, id and userId from it.
	 */
	private VideoItem video;
	private PlayerView playerView;
	/**
	 * videoId and ownerId are the item's numeric ids turned into strings, so they can be compared
	 * with userId+"" and pasted into request URLs and preference keys.
	 */
	String videoId;
	String ownerId;
	String ownerName;
	String ownerSurname;
	String description;
	/**
	 * Counts are kept as decimal strings, shown as they are and changed through Integer.parseInt;
	 * the initial CommentsLoadTask replaces this value with the server's count.
	 */
	String commentCount = "0";
	/**
	 * Cursor for the "more comments" request: addCommentView sets it to the id of every row it
	 * appends, so it holds the id of the last row at the bottom.
	 */
	String lastCommentId;
	String likesCount;
	File filesDir;
	String privateFlag;
	/**
	 * Sending spinner beside the comment box, chosen by theme in onViewCreated; postComment shows
	 * it and SendCommentTask.onCommentResult hides it.
	 */
	ProgressBar progressBar;
	/**
	 * Set to true in onCreateView and not changed anywhere else in this class.
	 */
	Boolean darkTheme;
	/**
	 * Avatar for rows written by the current user; it starts as the placeholder and is replaced in
	 * onViewCreated when the local profile photo decodes.
	 */
	Bitmap selfAvatar;
	LinearLayout commentsLayout;
	/**
	 * profileTask, sendTask and likesTask guard against duplicates: a new task starts only when
	 * the stored one is null or no longer running.
	 */
	ProfileImageTask profileTask;
	SendCommentTask sendTask;
	/**
	 * Rows of the likes dialog, as LikeUser objects; the list outlives the dialog, so reopening it
	 * shows what was already loaded. Its last row may be a loadMore placeholder.
	 */
	private ArrayList likesList;
	private LikesAdapter likesAdapter;
	AlertDialog.Builder likesDialog;
	View likesView;
	/**
	 * Offset sent as n to the likes endpoint. It grows by one for each new server row added, so it
	 * counts loaded likers rather than pages; the self row added locally is not counted.
	 */
	int likesPage = 0;
	/**
	 * accentColor tints dialog buttons and may be empty, in which case the buttons keep their
	 * default colour; the birth, gender, photo and commentsFlag fields describe the video's owner
	 * and are forwarded to the profile screen.
	 */
	String accentColor, tintColor, liked, gender, photo, birthDay, birthMonth, birthYear, commentsFlag, bannedUserId;
	/**
	 * Current account id read from the preferences key "idusu" (0 when absent); it is sent with
	 * authCode on every request.
	 */
	long userId;
	SharedPreferences prefs;
	/**
	 * index is this page's position in the container, returned as "indv" when the video is
	 * removed; photoCount is the section's profilePhotos value, and 0 hides every avatar;
	 * configIndex selects the section in app.sections and is set in onAttach.
	 */
	int index, photoCount, configIndex;
	String authCode;
	config app;
	String gradientStart, gradientEnd;
	LikesLoadTask likesTask;

	/**
	 * Records a view of this video and ignores the outcome; it runs only when the section's
	 * comment mode is off. Any completed request gives "1" whatever its status code, any exception
	 * gives "ANDROID:KO", and both reach an empty hook.
	 */
	private class ViewRecordTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... param) {
			try {
				// Connect timeout 10 s and socket read timeout 20 s; every HttpClient task in this
				// class uses the same values.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				HttpClient client = new DefaultHttpClient(httpParameters);
				
				HttpPost httpPost = new HttpPost(config.serverUrl + "/srv/buscvideo_visto.php?idusu=" + userId+"&c=" + authCode+"&idv=" + videoId);
				// The body is an empty multipart entity; every parameter travels in the query
				// string.
				httpPost.setEntity(new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE));
				httpPost.setHeader("User-Agent", "Android Acme Apps");
				client.execute(httpPost);
				return "1";
			} catch (Exception e) {
				return "ANDROID:KO";
			}
		}

		protected void onViewResult(String result) {
		}

		protected void onPostExecute(String result) {
			onViewResult(result);
		}

	}

	/**
	 * Deletes a video on the server with a GET carrying its id; the constructor argument shadows
	 * the fragment's videoId. It returns 1 once the response has been read to the end and 2 on any
	 * exception, and nothing reads the value, so the caller updates the UI before the request
	 * completes.
	 */
	private class DeleteVideoTask extends AsyncTask<String, Void, Byte> {
		String videoId;

		DeleteVideoTask(String videoId) {
			this.videoId = videoId;
		}

		protected Byte doInBackground(String... param) {
			HttpURLConnection urlConnection = null;
			InputStream in;
			Byte result;

			try {
				URL url = new URL(config.serverUrl + "/srv/eliminar_buscvideo.php?idusu=" + userId + "&c=" + authCode + "&idv=" + videoId);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("User-Agent", "Android Acme Apps");

				in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				String line = null;
				// The body is read and discarded; only reaching its end without an exception makes
				// the result 1.
				while ((line = reader.readLine()) != null) {
					line += "\n";
				}

				result = 1;
			} catch (Exception e) {
				result = 2;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return result;
		}
	}

	/**
	 * Reports the current video, using the same request pattern and timeouts as ViewRecordTask;
	 * the result goes to an empty hook.
	 */
	private class ReportTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... param) {
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				HttpClient client = new DefaultHttpClient(httpParameters);
				
				HttpPost httpPost = new HttpPost(config.serverUrl + "/srv/reportar_buscvideo.php?idusu=" + userId+"&c=" + authCode+"&idv=" + videoId);
				httpPost.setEntity(new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE));
				httpPost.setHeader("User-Agent", "Android Acme Apps");
				client.execute(httpPost);
				return "1";
			} catch (Exception e) {
				return "ANDROID:KO";
			}
		}

		protected void onReportResult(String result) {
		}

		protected void onPostExecute(String result) {
			onReportResult(result);
		}

	}

	/**
	 * Sends this video's like state; modo is the liked field as read on the background thread,
	 * which onClick has already switched to the new state.
	 */
	private class LikeTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... param) {
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				HttpClient client = new DefaultHttpClient(httpParameters);
				
				HttpPost httpPost = new HttpPost(config.serverUrl + "/srv/like_buscvideo.php?idusu=" + userId+"&c=" + authCode+"&idv=" + videoId+"&modo=" + liked);
				httpPost.setEntity(new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE));
				httpPost.setHeader("User-Agent", "Android Acme Apps");
				client.execute(httpPost);
				return "1";
			} catch (Exception e) {
				return "ANDROID:KO";
			}
		}

		protected void onLikeResult(String result) {
		}

		protected void onPostExecute(String result) {
			onLikeResult(result);
		}

	}

	/**
	 * Deletes one comment by id on the server; the result is 1 for a fully read response and 2 for
	 * any exception, and nothing uses it.
	 */
	private class DeleteCommentTask extends AsyncTask<String, Void, Byte> {
		String commentId;

		DeleteCommentTask(String commentId) {
			this.commentId = commentId;
		}

		protected Byte doInBackground(String... param) {
			HttpURLConnection urlConnection = null;
			InputStream in;
			Byte result;

			try {
				URL url = new URL(config.serverUrl + "/srv/eliminar_coment_buscvideo.php?idusu=" + userId + "&c=" + authCode + "&idc=" + commentId);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("User-Agent", "Android Acme Apps");

				in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				String line = null;
				while ((line = reader.readLine()) != null) {
					line += "\n";
				}

				result = 1;
			} catch (Exception e) {
				result = 2;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return result;
		}
	}

	/**
	 * Loads one batch of likers for the likes dialog, starting at offset likesPage, and merges it
	 * into likesList without duplicates.
	 */
	private class LikesLoadTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... param) {
			HttpURLConnection urlConnection = null;
			InputStream in;
			// An empty string marks failure; onPostExecute then changes nothing because the OK
			// marker is missing.
			String result = "";

			try {
				URL url = new URL(config.serverUrl+"/srv/likes.php?idusu=" + userId+"&c=" + authCode+"&id_buscvideo="+videoId+"&n=" + likesPage);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("User-Agent", "Android Acme Apps");

				in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				String line = null;
				while ((line = reader.readLine()) != null) {
					result += line + "\n";
				}

				return result;

			} catch (Exception e) {
				result = "";
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return result;
		}

		/**
		 * Runs on the main thread before the request, so likesView must already be inflated;
		 * onClick inflates it before starting this task.
		 */
		protected void onPreExecute() {
			likesView.findViewById(R.id.likes_pb).setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(String result) {
			int a, inicio1, fin1;
			int encontrado = 0;
			String[] datos;

			try {
				// The spinner is hidden first so it stops whatever the response holds; an
				// exception here is swallowed.
				likesView.findViewById(R.id.likes_pb).setVisibility(View.GONE);
			} catch (Exception e) {
			}

			// Expected shape: "ANDROID:OK DATOS:", then comma-separated rows up to the next ';',
			// ending with the token S (more) or N (end). Example: "ANDROID:OK
			// DATOS:7-name-3-1-0-0-0-0-1-0,N;" gives one row and the end marker.
			if (result.contains("ANDROID:OK DATOS:")) {
				inicio1 = result.indexOf("DATOS:") + "DATOS:".length();
				fin1 = result.indexOf(";", inicio1);

				String rowsText = result.substring(inicio1, fin1);
				String[] rows = rowsText.split(",");					

				// On the first batch, a liked video puts the user's own row first, labelled with
				// the tu string; its photo flag comes from whether the local profile photo file
				// exists.
				if (likesList.size() == 0) {
					if (liked.equals("1")) {
						LikeUser usuario = new LikeUser();
						usuario.id = userId+"";
						usuario.name = getResources().getString(R.string.tu);

						usuario.hasPhoto = app.profilePhotoFile(getActivity(), 1).exists();

						likesList.add(usuario);
					}
				}
				else {
					// On later batches the trailing loadMore placeholder is dropped so the new
					// rows follow the real users.
					if (((LikeUser) likesList.get(likesList.size() - 1)).loadMore) {
						likesList.remove(likesList.size() - 1);
					}
				}

				a = 0;

				// Rows are consumed until the S or N token; the loop expects that token to be
				// present in the split list.
				while (!(rows[a].equals("S")) && !(rows[a].equals("N")))
				{
					datos = rows[a].split("-");

					// A row whose id is already listed is skipped, so the locally added self row
					// and rows sent again in later batches are not shown twice.
					encontrado = 0;
					for (int b = 0; b < likesList.size() && encontrado == 0; b++) {
						if (((LikeUser) likesList.get(b)).id.equals(datos[0])) {
							encontrado = 1;
						}
					}

					if (encontrado == 0) {
						LikeUser usuario = new LikeUser();

						usuario.id = datos[0];//id usu
						// Here @X@ becomes ',' and @Y@ becomes '-', restoring characters that
						// would otherwise clash with the row and field separators.
						usuario.name = datos[1].replace("@X@", ",").replace("@Y@", "-");//nombre usu

						usuario.photoVersion = datos[2];//vfoto

						// A photo version of "0" means no photo; any other value sets hasPhoto for
						// the adapter.
						if (!usuario.photoVersion.equals("0")) {
							usuario.hasPhoto = true;
						}

						usuario.privateMessages = datos[3];//privados
						usuario.birthDay = datos[4];//birthday
						usuario.birthMonth = datos[5];//birthmonth
						usuario.birthYear = datos[6];//birthyear
						usuario.gender = datos[7];//gender
						usuario.comments = datos[8];//coments
						// Only the exact string "1" marks the liker as featured.
						usuario.featured = datos[9].equals("1");

						likesList.add(usuario);

						likesPage++;
					}

					a++;
				}

				// "S" means the server has more likes to load
				if (rows[a].equals("S")) {
					LikeUser usuario = new LikeUser();
					usuario.loadMore=true;

					likesList.add(usuario);
				}

				// The adapter shares likesList, so this notification is what makes the rows added
				// above appear.
				likesAdapter.notifyDataSetChanged();

			}
		}

	}

	/**
	 * Downloads outdated commenter avatars one user at a time. onPreExecute picks the user,
	 * doInBackground fetches and caches the JPEG, and onPostExecute updates the rows and starts a
	 * fresh instance, so the chain ends only when no outdated row is left. authorId is the picked
	 * commenter.
	 */
	private class ProfileImageTask extends AsyncTask<String, Void, String> {
		String authorId;
		String version;
		Bitmap bitmap;

		protected String doInBackground(String... param) {
			// onPreExecute found no outdated row; "-1" tells onPostExecute to end the chain.
			if (authorId == null) {
				return "-1";
			}

			String resultado = "0";
			URL url;
			try {
				// The version goes into the query parameter v, so each new version requests a
				// different URL.
				url = new URL(config.imagesUrl+"/srv/imgs/usus/" + authorId + "_1_p.jpg?v=" + version);

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(20000);
				urlConnection.connect();
				
				InputStream input = urlConnection.getInputStream();
				
				try {
					// An out-of-memory decode returns "0" without writing a file.
					bitmap = BitmapFactory.decodeStream(input);
				}
				catch (OutOfMemoryError e) {
					return resultado;
				}

				input.close();
				urlConnection.disconnect();

				// Saved as fperfil_<id>.jpg in the app files directory, where addCommentView and
				// onViewCreated look for avatars; the image is recompressed as JPEG at quality 70.
				File file = new File(filesDir + "/fperfil_" + authorId + ".jpg");

				try {
					FileOutputStream out = new FileOutputStream(file);

					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
					out.close();
					// Only a written file yields "1"; a failed download or write leaves "0".
					resultado = "1";
				} catch (Exception e) {
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}

			return resultado;
		}

		protected void onPreExecute() {

			String authorId, version;

			// Pick the first commenter whose cached photo is older than the shown version
			for (int a = 0; a < commentsLayout.getChildCount(); a++) {
				authorId = (String) commentsLayout.getChildAt(a).findViewById(R.id.iv_usucoment).getTag(R.id.idaux1);
				version = (String) commentsLayout.getChildAt(a).findViewById(R.id.iv_usucoment).getTag(R.id.idaux2);

				// A version counts as outdated when it is set, is not "0" (no photo) and differs
				// from the one stored under fperfil_<id>. Own rows carry "0", so they are never
				// fetched.
				if ((version != null) && (!version.equals("0")) && (!version.equals(prefs.getString("fperfil_" + authorId, "0")))) {
					this.authorId = authorId;
					this.version = version;
					return;
				}
			}			
		}

		protected void onPostExecute(String result) {
			// When onPreExecute found no user nothing is updated and no new task is started, which
			// ends the chain.
			if (commentsLayout != null && authorId != null && !result.equals("-1")) {
				String rowAuthorId;

				if (result == "1") {
					// Storing the version in prefs is what stops this user from being picked
					// again.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("fperfil_" + authorId, version);
					editor.commit();
				}

				// Every row by the same author gets the stored version as its tag (the new one on
				// success) and, on success, the downloaded bitmap, so one download serves all of
				// that author's comments and a failed one is not picked again on this page.
				for (int a = 0, NumHijos = commentsLayout.getChildCount(); a < NumHijos; a++) {
					rowAuthorId = (String) commentsLayout.getChildAt(a).findViewById(R.id.iv_usucoment).getTag(R.id.idaux1);
					if (rowAuthorId != null && rowAuthorId.equals(authorId)) {
						commentsLayout.getChildAt(a).findViewById(R.id.iv_usucoment).setTag(R.id.idaux2, prefs.getString("fperfil_" + authorId, "0"));
						if (result == "1") {
							((ImageView) commentsLayout.getChildAt(a).findViewById(R.id.iv_usucoment)).setImageBitmap(bitmap);
						}
					}
				}

				// Next link of the chain; it is not stored in profileTask, so the running guard in
				// CommentsLoadTask only sees the first instance.
				new ProfileImageTask().execute();
			}
		}

	}

	/**
	 * Fetches comments for this video. With initialLoad it asks for the newest batch (idc 0,
	 * es_ini 1), rewrites the four cached slots and rebuilds the list from them; otherwise it asks
	 * for the batch after lastCommentId and appends rows.
	 */
	private class CommentsLoadTask extends AsyncTask<String, Void, String> {
		boolean initialLoad;

		CommentsLoadTask(boolean initialLoad) {
			this.initialLoad=initialLoad;
		}

		protected String doInBackground(String... param) {
			HttpURLConnection urlConnection = null;
			InputStream in;
			String result = "";
			String initialFlag;
			// Read on the worker thread; it holds the id of the last row added to the list.
			String commentId = lastCommentId;

			if (initialLoad) {
				initialFlag = "1";
				commentId="0";
			}
			else {
				initialFlag = "0";
			}

			try {
				URL url = new URL(config.serverUrl + "/srv/coments_buscvideo.php?idusu=" + userId+"&c=" + authCode+"&idv=" + videoId+"&idc=" + commentId+"&es_ini=" + initialFlag);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestProperty("User-Agent", "Android Acme Apps");

				in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				String line = null;
				while ((line = reader.readLine()) != null) {
					result += line + "\n";
				}

				return result;

			} catch (Exception e) {
				result = "";
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return result;
		}

		protected void onPreExecute() {
			// Hides the "more" button and shows the spinner that matches the theme while the
			// request runs.
			getView().findViewById(R.id.fl_mascoments).setVisibility(View.GONE);

			if (darkTheme) {
				getView().findViewById(R.id.pb_mascoments_inv).setVisibility(View.VISIBLE);
			}
			else {
				getView().findViewById(R.id.pb_mascoments).setVisibility(View.VISIBLE);
			}
		}

		protected void onPostExecute(String result) {
			// A page swiped out of the pager while the request ran has no view left to fill.
			if (getView() == null) {
				return;
			}

			try {
				// Both spinners are hidden because either one may have been shown.
				getView().findViewById(R.id.pb_mascoments).setVisibility(View.GONE);
				getView().findViewById(R.id.pb_mascoments_inv).setVisibility(View.GONE);
			} catch (Exception e) {
			}

			int a, inicio1, fin1;
			String[] rows, datosp;

			// Each row holds dash-separated fields: 0 comment id, 1 text, 2 creation date, 3
			// author id, 4 author name, 5 photo version, 6 private flag, 7 to 9 birth day, month
			// and year, 10 gender, 11 comments flag.
			if (result.contains("ANDROID:OK DATOS:")) {
				inicio1 = result.indexOf("DATOS:") + "DATOS:".length();
				fin1 = result.indexOf(";", inicio1);

				String rowsText = result.substring(inicio1, fin1);
				rows = rowsText.split(",");

				if (initialLoad) {
					SharedPreferences.Editor editor = prefs.edit();

					// Slots 0 to 3 are cleared first so that a shorter server list leaves no older
					// comments in the cache.
					for (a = 0; a < 4; a++) {
						editor.remove("idcombv" + a + "_" + videoId);
						editor.remove("combv" + a + "_" + videoId);
						editor.remove("combv" + a + "_fcrea_" + videoId);
						editor.remove("combv" + a + "_idusucrea_" + videoId);
						editor.remove("combv" + a + "_nombre_" + videoId);
						editor.remove("combv" + a + "_vfoto_" + videoId);
						editor.remove("combv" + a + "_privados_" + videoId);
						editor.remove("combv" + a + "_fnacd_" + videoId);
						editor.remove("combv" + a + "_fnacm_" + videoId);
						editor.remove("combv" + a + "_fnaca_" + videoId);
						editor.remove("combv" + a + "_sexo_" + videoId);
						editor.remove("combv" + a + "_coments_" + videoId);
					}

					a = 0;

					while (!(rows[a].equals("S")) && !(rows[a].equals("N")))
					{
						datosp = rows[a].split("-");

						editor.putString("idcombv" + a + "_" + videoId, datosp[0]);// id comentario
						// The comment text reverses two escapes: @X@ becomes '-' and @Y@ becomes
						// ','.
						editor.putString("combv" + a + "_" + videoId, datosp[1].replace("@X@", "-").replace("@Y@", ","));// texto comentario
						editor.putString("combv" + a + "_fcrea_" + videoId, datosp[2]);
						editor.putString("combv" + a + "_idusucrea_" + videoId, datosp[3]);
						editor.putString("combv" + a + "_nombre_" + videoId, datosp[4]);
						editor.putString("combv" + a + "_vfoto_" + videoId, datosp[5]);// vfoto
						editor.putString("combv" + a + "_privados_" + videoId, datosp[6]);// privados
						editor.putString("combv" + a + "_fnacd_" + videoId, datosp[7]);// birthday
						editor.putString("combv" + a + "_fnacm_" + videoId, datosp[8]);// birthmonth
						editor.putString("combv" + a + "_fnaca_" + videoId, datosp[9]);// birthyear
						editor.putString("combv" + a + "_sexo_" + videoId, datosp[10]);// gender
						editor.putString("combv" + a + "_coments_" + videoId, datosp[11]);// comentarios

						a++;
					}

					// commit writes synchronously, so loadComments below reads the new values.
					editor.commit();

					// Rebuilds the visible list from the fresh cache in normal mode, replacing the
					// read-only rows that onViewCreated showed.
					loadComments(false);
				}
				else {
					// Later batches become views straight away, appended below the existing rows,
					// and are not cached.
					a = 0;

					while (!(rows[a].equals("S")) && !(rows[a].equals("N")))
					{
						datosp = rows[a].split("-");

						String texto = datosp[1].replace("@X@", "-").replace("@Y@", ",");

						addCommentView(false, false, datosp[0], datosp[3], datosp[4], datosp[2], texto, datosp[5], datosp[6], datosp[7], datosp[8], datosp[9], datosp[10], datosp[11]);

						a++;
					}
				}

				// Starts the avatar chain unless one is already running; it scans every row,
				// including the ones just added.
				if (profileTask == null || profileTask.getStatus() != AsyncTask.Status.RUNNING) {
					profileTask = new ProfileImageTask();
					profileTask.execute();
				}

				// a now points at the S or N token.
				if (rows[a].equals("S")) {
					getView().findViewById(R.id.fl_mascoments).setVisibility(View.VISIBLE);
				}

				// The initial response also carries likes count, liked flag and comments count
				if (initialLoad) {
					// Example: for "...,S,12,1,4;" the token sits at a, so likesCount becomes
					// "12", liked "1" and commentCount "4".
					likesCount=rows[a+1];
					liked=rows[a+2];
					updateLikeCount();

					commentCount=rows[a+3];
					updateCommentCount();
				}
			}
		}

	}

	/**
	 * Posts a new comment and, on success, puts it at the top of both the list and the cache.
	 */
	private class SendCommentTask extends AsyncTask<String, Void, String> {
		String text;

		public SendCommentTask(String text) {
			this.text = text;
		}

		protected String doInBackground(String... param) {
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(config.serverUrl+"/srv/enviar_coment_buscvideo.php?idusu="+ userId +"&c="+ authCode+"&idv=" + videoId);						
				
				// The text is URL-encoded as UTF-8 before it goes into the multipart part m.
				String textoEnc = URLEncoder.encode(text, "UTF-8");

				httpPost.setHeader("User-Agent", "Android Acme Apps");
				MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartContent.addPart("m", new StringBody(textoEnc));
				httpPost.setEntity(multipartContent);

				HttpResponse resp = client.execute(httpPost);
				// Lines are joined without separators; only the markers inside the text are
				// checked later.
				BufferedReader respBuf = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
				String respStr = "";
				String line;
				while ((line = respBuf.readLine()) != null) {
					respStr += line;
				}

				return respStr;
			} catch (Exception e) {
				return "ANDROID:KO";
			}
		}

		protected void onCommentResult(String result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			try {
				// Restores the spinner and the text colour that postComment changed, whatever the
				// outcome.
				progressBar.setVisibility(View.GONE);

				if (!darkTheme) {
					((TextView) getView().findViewById(R.id.et_coment_self)).setTextColor(Color.WHITE);
				}
				else {
					((TextView) getView().findViewById(R.id.et_coment_self)).setTextColor(Color.BLACK);
				}
			} catch (Exception e) {
			}

			// Success looks like "ANDROID:OK ID:<id>-..."; the id runs up to the next '-'.
			// Example: "ANDROID:OK ID:345-x" gives "345".
			if (result.indexOf("ANDROID:OK ID:") != -1) {
				int inicio = result.indexOf("ANDROID:OK ID:") + "ANDROID:OK ID:".length();

				int fin = result.indexOf("-", inicio);

				String idComentario = result.substring(inicio, fin);
				
				((EditText) getView().findViewById(R.id.et_coment_self)).setText("");
				Date date = new Date();
				// Current local time formatted as ddMMyyHHmm (ten digits) and passed through
				// config.toServerDate, so it has the same form as dates from the comments endpoint
				// and addCommentView can convert it back with toLocalDate.
				String fecha = new SimpleDateFormat("ddMMyyHHmm").format(date);
				fecha = config.toServerDate(fecha);

				// directMode true puts the row at the top and raises commentCount by one; the
				// photo version "0" keeps the own avatar out of ProfileImageTask.
				addCommentView(false, true, idComentario, userId+"", getResources().getString(R.string.tu), fecha, text, "0", "", "", "", "", "", "");

				SharedPreferences.Editor editor = prefs.edit();

				// Shift the cached comments one slot down to make room for the new one
				for (int a = 3; a > 0; a--) {
					// Runs from slot 3 down, so each slot is read before it is overwritten; the
					// old slot 3 drops out of the cache.
					editor.putString("idcombv" + a + "_" + videoId, prefs.getString("idcombv" + (a-1) + "_" + videoId, ""));// id comentario
					editor.putString("combv" + a + "_" + videoId, prefs.getString("combv" + (a-1) + "_" + videoId, ""));// texto comentario
					editor.putString("combv" + a + "_fcrea_" + videoId, prefs.getString("combv" + (a-1) + "_fcrea_" + videoId, ""));
					editor.putString("combv" + a + "_idusucrea_" + videoId, prefs.getString("combv" + (a-1) + "_idusucrea_" + videoId, ""));
					editor.putString("combv" + a + "_nombre_" + videoId, prefs.getString("combv" + (a-1) + "_nombre_" + videoId, ""));
					editor.putString("combv" + a + "_vfoto_" + videoId, prefs.getString("combv" + (a-1) + "_vfoto_" + videoId, "0"));// vfoto
					editor.putString("combv" + a + "_privados_" + videoId, prefs.getString("combv" + (a-1) + "_privados_" + videoId, "0"));// privados
					editor.putString("combv" + a + "_fnacd_" + videoId, prefs.getString("combv" + (a-1) + "_fnacd_" + videoId, "0"));// birthday
					editor.putString("combv" + a + "_fnacm_" + videoId, prefs.getString("combv" + (a-1) + "_fnacm_" + videoId, "0"));// birthmonth
					editor.putString("combv" + a + "_fnaca_" + videoId, prefs.getString("combv" + (a-1) + "_fnaca_" + videoId, "0"));// birthyear
					editor.putString("combv" + a + "_sexo_" + videoId, prefs.getString("combv" + (a-1) + "_sexo_" + videoId, "0"));// gender
					editor.putString("combv" + a + "_coments_" + videoId, prefs.getString("combv" + (a-1) + "_coments_" + videoId, "0"));// comentarios
				}

				// Slot 0 receives the new comment's id, text, date, author, name and photo
				// version.
				editor.putString("idcombv0_" + videoId, idComentario);
				editor.putString("combv0_" + videoId, text);// texto comentario
				editor.putString("combv0_fcrea_" + videoId, fecha);
				editor.putString("combv0_idusucrea_" + videoId, userId+"");
				editor.putString("combv0_nombre_" + videoId, getResources().getString(R.string.tu));
				editor.putString("combv0_vfoto_" + videoId, "0");// vfoto
				editor.commit();

				try {
					// Posted so the scroll runs after the new row has been laid out, which brings
					// the comments header into view.
					getView().findViewById(R.id.sc_pro).post(new Runnable() {
						@Override
						public void run() {
							try {
								((ScrollView) getView().findViewById(R.id.sc_pro)).smoothScrollTo(0, getView().findViewById(R.id.tv_coments).getTop());
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
				}
			} else if (result.indexOf("ANDROID:KO MOTIVO:NOADMITE") != -1) {
				// NOADMITE means the server refuses comments here; this dialog explains that
				// instead of showing the generic error.
				final AlertDialog dialog = builder.setCancelable(false).setPositiveButton(getString(R.string.aceptar), null).setMessage(R.string.noadmitecoments).create();
				if (!accentColor.equals("")) {
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							// The buttons exist only once the dialog is shown, hence the show
							// listener; accentColor holds hex digits without the '#'.
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#" + accentColor));
						}
					});
				}
				try {
					dialog.show();
				} catch (Exception e) {
				}

				// The message view can only be found after show; any failure to restyle it is
				// ignored.
				try {
					((TextView) dialog.findViewById(android.R.id.message)).setTypeface(android.graphics.Typeface.MONOSPACE);
				} catch (Exception ex) {
				}
			}
			else {
				// Any other response, including the "ANDROID:KO" returned by a failed request,
				// shows the generic HTTP error.
				final AlertDialog dialog = builder.setCancelable(false).setPositiveButton(getString(R.string.aceptar), null).setMessage(R.string.error_http).create();
				if (!accentColor.equals("")) {
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#" + accentColor));
						}
					});
				}
				try {
					dialog.show();
				} catch (Exception e) {
				}

				try {
					((TextView) dialog.findViewById(android.R.id.message)).setTypeface(android.graphics.Typeface.MONOSPACE);
				} catch (Exception ex) {
				}
			}
		}

		protected void onPostExecute(String result) {
			onCommentResult(result);
		}

	}

	/**
	 * Reads the comment box, removes every '@' and trims; when nothing is left, nothing is sent.
	 */
	private void postComment(boolean conFocus) {
		
		String texto = ((TextView) getView().findViewById(R.id.et_coment_self)).getText().toString().replace("@", "").trim();

		if (texto.equals("")) {
			return;
		}

		((TextView) getView().findViewById(R.id.et_coment_self)).setTextColor(Color.GRAY);
		// The box is greyed and the spinner shown before the task starts; onCommentResult undoes
		// both.
		progressBar.setVisibility(View.VISIBLE);
		
		// A tap while a send is running starts no second task.
		if (sendTask == null || sendTask.getStatus() != AsyncTask.Status.RUNNING) {			
			sendTask = new SendCommentTask(texto);
			sendTask.execute();
		}
	}

	/**
	 * Rebuilds the container's shared player for this page's video. It runs on every resume, so
	 * the previous player, whichever page built it, is released first.
	 */
	private void startPlayback() {
		String extension="";

		// format "1", "2" and "3" map to mp4, 3gp and webm; any other value leaves the extension
		// empty and nothing is set up.
		if (video.format.equals("1")) {
			extension="mp4";
		}
		else if (video.format.equals("2")) {
			extension="3gp";
		}
		else if (video.format.equals("3")) {
			extension="webm";
		}

		if (!extension.equals("")) {
			boolean autoPlay;
	
			// Playback starts on its own only when neither the container's noticeDialog nor its
			// promptDialog is showing; otherwise the player is prepared paused.
			if ((((t_buscvideos_container) getActivity()).noticeDialog==null || !((t_buscvideos_container) getActivity()).noticeDialog.isShowing()) && (((t_buscvideos_container) getActivity()).promptDialog==null || !((t_buscvideos_container) getActivity()).promptDialog.isShowing())) {
				autoPlay=true;
			}
			else {
				autoPlay=false;
			}
			
			if (autoPlay) {
				getView().findViewById(R.id.pb_global).setVisibility(View.VISIBLE);
			}
	
			// The old instance is stopped and released before the new one replaces the container's
			// only reference to it.
			if (((t_buscvideos_container) getActivity()).player != null) {
				((t_buscvideos_container) getActivity()).player.setPlayWhenReady (false);
				((t_buscvideos_container) getActivity()).player.release();
				((t_buscvideos_container) getActivity()).player=null;
			}
	
			((t_buscvideos_container) getActivity()).player = new ExoPlayer.Builder(requireContext()).build();
	
			// The view and its controller listener are set up once per fragment instance; later
			// calls only attach the new player.
			if (playerView==null) {
				playerView = getView().findViewById(R.id.playerView);

				if (app.sections[configIndex].showControls) {
					playerView.setUseController(true);				
		
					playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
						@Override
						public void onVisibilityChanged(int visibility) {
							// When the controls appear, the comments panel closes and the
							// container's fl_crearvid view comes back, the same state that onClick
							// sets when closing comments.
							if (visibility == View.VISIBLE) {
								getView().findViewById(R.id.ll_coments_content).setVisibility(View.GONE);									
								getActivity().findViewById(R.id.fl_crearvid).setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}					
					
			// The file name joins the video id and the owner id: video 42 by user 7 in mp4 becomes
			// v42_7.mp4 under files_busc.
			String url="https://video."+config.domain+"/files_busc/v"+video.id+"_"+video.userId+"."+extension+"?ida=YOUR_APP_ID";
			
			// Asks the container's cache about this URL; when it is not reported cached, or when
			// playback waits, the stored thumbnail covers the view.
			Boolean existe=((t_buscvideos_container)getActivity()).cache.isCached(url, 0, 10);

			if (!existe || !autoPlay) {
				loadThumbnail();
			}
	
			playerView.setPlayer(((t_buscvideos_container) getActivity()).player);
	
			((t_buscvideos_container) getActivity()).player.addListener(new Player.Listener() {
				@Override
				public void onPlaybackStateChanged(int playbackState) {
					// Called on every state change; once the player is playing, or ready with
					// playWhenReady set, the spinner goes and the thumbnail fades to alpha 0. The
					// null checks keep the callback quiet once the fragment is detached or the
					// player cleared.
					if (getActivity() != null && ((t_buscvideos_container) getActivity()).player != null && (((t_buscvideos_container) getActivity()).player.isPlaying() || (((t_buscvideos_container) getActivity()).player.getPlayWhenReady() == true && playbackState == Player.STATE_READY))) {				
						getView().findViewById(R.id.pb_global).setVisibility(View.GONE);					
						
						getView().findViewById(R.id.iv_th).animate().alpha(0.0f);
					}				
				}
			});
	
			((t_buscvideos_container) getActivity()).player.addListener(new Player.Listener() {
				@Override
				public void onVideoSizeChanged(VideoSize videoSize) {
					// Landscape videos are fitted when the section asks for it, the rest fill the view
					if ((videoSize.width>videoSize.height) && (app.sections[configIndex].fitLandscape)) {
						playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
					}
					else {
						playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
					}
				}
			});
	
			// The source reads through the container's dataSourceFactory, so every page streams
			// through the same factory.
			MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
			ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(((t_buscvideos_container) getActivity()).dataSourceFactory).createMediaSource(mediaItem);
			((t_buscvideos_container) getActivity()).player.setMediaSource(videoSource);
			((t_buscvideos_container) getActivity()).player.prepare();

			// Mirrors the autoPlay decision made above, so the player either starts when ready or
			// waits paused.
			if (!autoPlay) {
				((t_buscvideos_container) getActivity()).player.setPlayWhenReady(false);
			} else {
				((t_buscvideos_container) getActivity()).player.setPlayWhenReady(true);
			}

			// Without autoAdvance the video loops; otherwise the player's default repeat mode
			// stays.
			if (!app.sections[configIndex].autoAdvance) {
				((t_buscvideos_container) getActivity()).player.setRepeatMode(Player.REPEAT_MODE_ONE);
			}
		}
	}

	/**
	 * Shows the count and makes the comments icon visible and tappable; it returns early when the
	 * view is gone, because the count may arrive after the view has been destroyed.
	 */
	private void updateCommentCount() {
		if (getView() == null) {
			return;
		}
		
		((TextView) getView().findViewById(R.id.tv_comments_n)).setText(commentCount);
		getView().findViewById(R.id.ll_coments_icon).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.ll_coments_icon).setOnClickListener(this);
	}
	
	/**
	 * Shows likesCount, prefixes the label with the tegusta string when liked is "1", and wires
	 * the like icon and the count, which opens the likers dialog; called from onViewCreated and
	 * after the initial comments load.
	 */
	private void updateLikeCount() {
		if (getView() == null) {
			return;
		}
		
		((TextView) getView().findViewById(R.id.tv_likes_n)).setText(likesCount);

		String prefixText;
		
		if (liked.equals("1")) {
			prefixText=getResources().getString(R.string.tegusta)+" ";
		}
		else {
			prefixText="";
		}

		((TextView) getView().findViewById(R.id.tv_likes)).setText(prefixText);

		getView().findViewById(R.id.iv_like).setOnClickListener(this);
		getView().findViewById(R.id.tv_likes_n).setOnClickListener(this);
		getView().findViewById(R.id.ll_likes).setVisibility(View.VISIBLE);		
	}

	/**
	 * The arguments survive fragment re-creation and are read back in onCreate; vfoto is the
	 * owner's photo version.
	 */
	public static VideoFragment newInstance(int index, VideoItem video, String vfoto) {
		VideoFragment f = new VideoFragment();
		Bundle args = new Bundle();
		args.putInt("indv", index);
		args.putSerializable("video", video);
		args.putString("vfoto", vfoto);
		f.setArguments(args);
		return f;
	}

	/**
	 * Asks for confirmation before banning a commenter; a null id shows nothing.
	 */
	void showDeleteUserDialog(final String userId) {
		if (userId==null) {
			return;
		}
		
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialog = builder.setNegativeButton(R.string.cancelar, null).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				banUser(userId, false);
			}
		}
		).setMessage(R.string.confirmar_elimusu).create();

		if (!accentColor.equals("")) {
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#" + accentColor));
					Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (cancelButton != null) {
						cancelButton.setTextColor(Color.parseColor("#" + accentColor));
					}
				}
			});
		}
		try {
			dialog.show();
		} catch (Exception e) {
		}

		try {
			((TextView) dialog.findViewById(android.R.id.message)).setTypeface(android.graphics.Typeface.MONOSPACE);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Bans a user and hides their content on this page. With noEnviarMotivo false it also records
	 * the ban through config.addBannedUser, sends a message through t_chat.SendMessageTask and
	 * sets ban_<id>, which loadComments honours. Banning the video's owner closes the activity;
	 * otherwise only that user's rows are hidden.
	 */
	void banUser(String userId, Boolean noEnviarMotivo) {
		if (!noEnviarMotivo) {
			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.enviando), Toast.LENGTH_SHORT);
			config.showToast(toast);
	
			config.addBannedUser(getActivity(), userId);
	
			t_chat.SendMessageTask messageTask = new t_chat.SendMessageTask(userId, this.userId, this.authCode, getActivity());
			messageTask.execute();
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("ban_" + userId, true);
			editor.commit();
		}
		
		// The result is set at once so the caller learns of the ban even if the activity ends
		// here; finishWithResult later repeats it through bannedUserId.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("idusu_ban", userId);
		getActivity().setResult(Activity.RESULT_OK, returnIntent);
				
		bannedUserId=userId;
		
		if (userId.equals(ownerId)) {
			getActivity().finish();
		}
		else {
			LinearLayout comentario;
			String authorId;
	
			for (int a = 0; a < commentsLayout.getChildCount(); a++) {
				comentario = (LinearLayout) commentsLayout.getChildAt(a);
	
				authorId = (String) comentario.findViewById(R.id.iv_usucoment).getTag(R.id.idaux1);
	
				if (authorId != null && authorId.equals(userId)) {
					comentario.setVisibility(View.GONE);
	
					// Lowered once for each hidden row and never below 0.
					commentCount=Math.max((Integer.parseInt(commentCount)-1), 0)+"";
					((TextView) getView().findViewById(R.id.tv_comments_n)).setText(commentCount);
	
					SharedPreferences.Editor editor2 = prefs.edit();
	
					// The row's index among the visible rows is its cached slot. Each slot from
					// there on takes the next slot's values, and since slot 4 never exists, slot 3
					// reads the defaults and empties. Example: with slot 1, slots 2 and 3 move up
					// to 1 and 2, and slot 3 is left without an id.
					for (int b = cacheSlot(a); b < 4; b++) {						
						editor2.putString("idcombv" + b + "_" + videoId, prefs.getString("idcombv" + (b+1) + "_" + videoId, ""));// id comentario
						editor2.putString("combv" + b + "_" + videoId, prefs.getString("combv" + (b+1) + "_" + videoId, ""));// texto comentario
						editor2.putString("combv" + b + "_fcrea_" + videoId, prefs.getString("combv" + (b+1) + "_fcrea_" + videoId, ""));
						editor2.putString("combv" + b + "_idusucrea_" + videoId, prefs.getString("combv" + (b+1) + "_idusucrea_" + videoId, ""));
						editor2.putString("combv" + b + "_nombre_" + videoId, prefs.getString("combv" + (b+1) + "_nombre_" + videoId, ""));
						editor2.putString("combv" + b + "_vfoto_" + videoId, prefs.getString("combv" + (b+1) + "_vfoto_" + videoId, "0"));// vfoto
						editor2.putString("combv" + b + "_privados_" + videoId, prefs.getString("combv" + (b+1) + "_privados_" + videoId, "0"));// privados
						editor2.putString("combv" + b + "_fnacd_" + videoId, prefs.getString("combv" + (b+1) + "_fnacd_" + videoId, "0"));// birthday
						editor2.putString("combv" + b + "_fnacm_" + videoId, prefs.getString("combv" + (b+1) + "_fnacm_" + videoId, "0"));// birthmonth
						editor2.putString("combv" + b + "_fnaca_" + videoId, prefs.getString("combv" + (b+1) + "_fnaca_" + videoId, "0"));// birthyear
						editor2.putString("combv" + b + "_sexo_" + videoId, prefs.getString("combv" + (b+1) + "_sexo_" + videoId, "0"));// gender
						editor2.putString("combv" + b + "_coments_" + videoId, prefs.getString("combv" + (b+1) + "_coments_" + videoId, "0"));// comentarios						
					}
	
					editor2.commit();
				}
			}
		}
	}

	/**
	 * The cache slot of the comment row at rowIndex: how many visible rows stand before it.
	 */
	private int cacheSlot(int rowIndex) {
		int slot = 0;
		for (int r = 0; r < rowIndex; r++) {
			if (commentsLayout.getChildAt(r).getVisibility() == View.VISIBLE) {
				slot++;
			}
		}
		return slot;
	}
	
	/**
	 * Sets the activity result from the like state: nlikesv, liked and idv always, and idusu_ban
	 * when someone was banned. With cerrarActivity it also names the owner in idusu_abrir and
	 * nombreusu_abrir and finishes the activity; without it idusu_abrir is empty and the activity
	 * stays open.
	 */
	public void finishWithResult(Boolean cerrarActivity) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("nlikesv", likesCount);
		returnIntent.putExtra("liked", liked);
		returnIntent.putExtra("idv", videoId);
		if (cerrarActivity) {
			returnIntent.putExtra("idusu_abrir", ownerId);
			returnIntent.putExtra("nombreusu_abrir", ownerName);
		}
		else {
			returnIntent.putExtra("idusu_abrir", "");
		}

		if (bannedUserId != null) {
			returnIntent.putExtra("idusu_ban", bannedUserId);
		}

		getActivity().setResult(Activity.RESULT_OK, returnIntent);

		if (cerrarActivity) {
			getActivity().finish();
		}
	}
	
	/**
	 * Inflates one comment row and inserts it: directMode puts it at the top and counts it,
	 * otherwise it is appended, and readOnly forces the report icon. The avatar tags idaux1
	 * (author id) and idaux2 (photo version) drive ProfileImageTask, banUser and the report
	 * handler.
	 */
	void addCommentView(Boolean readOnly, Boolean directMode, String commentId, String authorId, String userName,
							String date, String text, String vfoto, String privatesFlag, String birthDay, String birthMonth, String birthYear, String gender, String comentarios) {

		// Without a context the fragment is detached and the row is dropped.
		if (getContext() == null) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout comentario = (LinearLayout) inflater.inflate(R.layout.comentario, null);
		// The delete handler in onClick reads the row's idaux2 tag as the comment id.
		comentario.setTag(R.id.idaux2, commentId);

		ImageView usuFoto = comentario.findViewById(R.id.iv_usucoment);
		TextView usuNombre = comentario.findViewById(R.id.tv_nombrecoment);
		TextView usuFecha = comentario.findViewById(R.id.tv_fcoment);
		TextView usuTexto = comentario.findViewById(R.id.tv_coment);
		ImageView usuElim = comentario.findViewById(R.id.iv_elimcoment);
		ImageView usuSpam = comentario.findViewById(R.id.iv_spamcoment);

		if (darkTheme) {
			int color=config.darkTextColor;
			usuNombre.setTextColor(color);
			usuFecha.setTextColor(config.darkDateColor);
			usuTexto.setTextColor(color);
		}
		else {
			usuNombre.setTextColor(Color.WHITE);
			usuFecha.setTextColor(config.lightDateColor);
			usuTexto.setTextColor(Color.WHITE);
		}

		// Own comments and comments on own videos can be deleted, the rest can be reported
		if (readOnly || (!authorId.equals(userId+"") && !ownerId.equals(userId+""))) {
			if (darkTheme) {
				usuSpam.setImageDrawable(getResources().getDrawable(R.drawable.spam_p_n));
			}
			usuSpam.setOnClickListener(this);
			usuSpam.setVisibility(View.VISIBLE);
		}
		else {
			if (darkTheme) {
				usuElim.setImageDrawable(getResources().getDrawable(R.drawable.eliminar_n));
			}
			usuElim.setOnClickListener(this);
			usuElim.setVisibility(View.VISIBLE);
		}

		if (authorId.equals(userId+"")) {
			usuNombre.setText(getResources().getString(R.string.tu));
		} else {
			usuNombre.setText(userName);
		}

		// The stored date goes through config.toLocalDate and is then parsed as ddMMyyHHmm; if
		// parsing fails the date text stays empty.
		date = config.toLocalDate(date);
		DateFormat sdf1 = new SimpleDateFormat("ddMMyyHHmm");
		try {
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
			Date fecha = sdf1.parse(date);
			Calendar fechaActual = Calendar.getInstance();
			Calendar fra = Calendar.getInstance();
			fra.setTime(fecha);

			// The same year and day of year shows the hoy string with the time; any other day
			// shows the locale's date and time.
			if (fra.get(Calendar.YEAR) == fechaActual.get(Calendar.YEAR) && fra.get(Calendar.DAY_OF_YEAR) == fechaActual.get(Calendar.DAY_OF_YEAR)) {
				usuFecha.setText(getResources().getString(R.string.hoy) + " " + timeFormat.format(fecha));
			} else {
				usuFecha.setText(dateFormat.format(fecha) + " " + timeFormat.format(fecha));
			}
		} catch (Exception e) {
		}

		usuTexto.setText(text);

		usuFoto.setTag(R.id.idaux1, authorId);

		// photoCount 0 hides every avatar.
		if (photoCount > 0) {
			if (authorId.equals(this.userId+"")) {
				usuFoto.setTag(R.id.idaux2, "0");

				// Own rows use the prepared selfAvatar and the version "0", so ProfileImageTask
				// never fetches them.
				usuFoto.setImageBitmap(selfAvatar);
			}
			else {
				usuFoto.setTag(R.id.idaux2, vfoto);

				if (vfoto.equals("0")) {
					if (darkTheme) {
						usuFoto.setImageDrawable(getResources().getDrawable(R.drawable.sinfoto));
					} else {
						usuFoto.setImageDrawable(getResources().getDrawable(R.drawable.sinfoto_light));
					}
				} else {
					// An exception falls back to the placeholder drawable; an out-of-memory error
					// keeps the layout's default image.
					try {
						Bitmap bMap;
						File file = new File(filesDir + "/fperfil_" + authorId + ".jpg");

						BitmapFactory.Options bfOptions = new BitmapFactory.Options();
						bfOptions.inJustDecodeBounds = true;
						// This decode reads bounds only. A missing or unreadable file sets the
						// sizes to -1, which passes the size test below; getBitmap then throws and
						// the placeholder branch runs.
						BitmapFactory.decodeFile(file.getPath(), bfOptions);

						// 48 dp converted to pixels and rounded: at density 2.0 this is (int)(96 +
						// 0.5) = 96.
						final int IMAGE_MAX_SIZE_WIDTH = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
						final int IMAGE_MAX_SIZE_HEIGHT = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);

						boolean smaller = bfOptions.outWidth <= IMAGE_MAX_SIZE_WIDTH && bfOptions.outHeight <= IMAGE_MAX_SIZE_HEIGHT;
						if (!smaller) {
							// inSampleSize is the width divided by the result of
							// config.targetWidth, rounded; the decoder uses it as a power-of-two
							// reduction.
							int intScale = Math.round((float) bfOptions.outWidth / config.targetWidth(bfOptions.outWidth, bfOptions.outHeight, IMAGE_MAX_SIZE_WIDTH, IMAGE_MAX_SIZE_HEIGHT));
							BitmapFactory.Options bfOptions2 = new BitmapFactory.Options();
							bfOptions2.inSampleSize = intScale;
							bMap = BitmapFactory.decodeFile(file.getPath(), bfOptions2);
						} else {
							bMap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), Uri.fromFile(file));
						}

						usuFoto.setImageBitmap(bMap);
					} catch (Exception e) {

						if (darkTheme) {
							usuFoto.setImageDrawable(getResources().getDrawable(R.drawable.sinfoto));
						} else {
							usuFoto.setImageDrawable(getResources().getDrawable(R.drawable.sinfoto_light));
						}
					} catch (OutOfMemoryError e) {
					}
				}
			}
		}
		else {
			usuFoto.setVisibility(View.GONE);
		}

		if (!authorId.equals(userId+"")) {//Con esto indicamos que ha sido en un comentario de otro usuario, no de nosotros mismos
			// onClick checks these tags to open the commenter's profile; rows written by the
			// current user get no row listener.
			comentario.setTag(R.id.idaux1, "ESCOMENT");
			comentario.setTag(R.id.idaux3, userName);// Y estas líneas son para iniciar profile.java
			comentario.setTag(R.id.idaux4, vfoto);
			comentario.setTag(R.id.idaux5, privatesFlag);
			comentario.setTag(R.id.idaux6, birthDay);
			comentario.setTag(R.id.idaux7, birthMonth);
			comentario.setTag(R.id.idaux8, birthYear);
			comentario.setTag(R.id.idaux9, gender);
			comentario.setTag(R.id.idaux10, comentarios);
			comentario.setOnClickListener(this);
		}

		if (directMode) {
			commentsLayout.addView(comentario, 0);
			// Only directMode raises the count, because rows from the server are already included
			// in commentCount.
			commentCount=(Integer.parseInt(commentCount)+1)+"";
			((TextView) getView().findViewById(R.id.tv_comments_n)).setText(commentCount);
		}
		else {
			commentsLayout.addView(comentario);
			lastCommentId=commentId;
		}
	}

	/**
	 * Rebuilds the list from cached slots 0 to 3 and stops at the first slot without an id. Rows
	 * whose author has ban_<id> set are skipped, but an empty author id is always shown.
	 */
	void loadComments(boolean readOnly) {
		String authorId;

		// Clearing first means the initial refresh replaces the read-only rows instead of doubling
		// them.
		commentsLayout.removeAllViews();

		int a = 0;
		while (a < 4 && !prefs.getString("idcombv" + a + "_" + videoId, "").equals("")) {
			authorId=prefs.getString("combv" + a + "_idusucrea_" + videoId, "");

			if (authorId.equals("") || !prefs.getBoolean("ban_" + authorId, false)) {//para no mostrar comentarios contra los que se tiene ban				
				addCommentView(readOnly, false, prefs.getString("idcombv" + a + "_" + videoId, ""), prefs.getString("combv" + a + "_idusucrea_" + videoId, ""), prefs.getString("combv" + a + "_nombre_" + videoId, ""), prefs.getString("combv" + a + "_fcrea_" + videoId, ""),
						prefs.getString("combv" + a + "_" + videoId, ""), prefs.getString("combv" + a + "_vfoto_" + videoId, ""), prefs.getString("combv" + a + "_privados_" + videoId, ""),
						prefs.getString("combv" + a + "_fnacd_" + videoId, ""), prefs.getString("combv" + a + "_fnacm_" + videoId, ""), prefs.getString("combv" + a + "_fnaca_" + videoId, ""), prefs.getString("combv" + a + "_sexo_" + videoId, ""), prefs.getString("combv" + a + "_coments_" + videoId, ""));
			}

			a++;
		}
	}

	/**
	 * Shows the stored frame fbuscvideo_<id>.jpg in iv_th when it exists, and otherwise leaves the
	 * image as it is; getFileStreamPath resolves inside the same files directory as filesDir.
	 */
	public void loadThumbnail() {
		if (new File(filesDir + "/fbuscvideo_" + video.id + ".jpg").exists()) {
			((ImageView) getView().findViewById(R.id.iv_th)).setImageDrawable(Drawable.createFromPath(getContext().getFileStreamPath("fbuscvideo_" + video.id + ".jpg").getAbsolutePath()));
		}
	}

	/**
	 * onCreateView and onViewCreated both need configIndex, so it is read here, the first callback
	 * with the container attached; the cast requires the host to be t_buscvideos_container.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		configIndex=((t_buscvideos_container) getActivity()).sectionIndex;
	}

	/**
	 * Handles every click this fragment registers, by view id and, for comment rows, by the
	 * ESCOMENT tag under idaux1.
	 */
	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.ll_coments_icon) {

			// Opening the panel hides the container's fl_crearvid and closing it shows that view
			// again, the same pairing used by the controller listener and onPause.
			if (getView().findViewById(R.id.ll_coments_content).getVisibility() == LinearLayout.GONE) {
				playerView.hideController();				
				getView().findViewById(R.id.ll_coments_content).setVisibility(View.VISIBLE);				
				getActivity().findViewById(R.id.fl_crearvid).setVisibility(View.GONE);
			}
			else {
				getView().findViewById(R.id.ll_coments_content).setVisibility(View.GONE);				
				getActivity().findViewById(R.id.fl_crearvid).setVisibility(View.VISIBLE);
			}
		}
		else if (view.getId() == R.id.iv_enviarcoment) {
			postComment(false);
		}
		else if (view.getId() == R.id.iv_elimcoment) {
			AlertDialog dialog;
			AlertDialog.Builder builder;

			// The icon sits two levels below the row, so its grandparent is the row that holds the
			// tags set in addCommentView.
			final View comentario = (View) view.getParent().getParent();
			final String commentId = (String) comentario.getTag(R.id.idaux2);

			if (commentId != null) {
				builder = new AlertDialog.Builder(getContext());
				dialog = builder.setNegativeButton(R.string.no, null).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {						
						comentario.setVisibility(View.GONE);

						// Example: a count of "3" becomes "2", and "0" stays "0".
						commentCount=Math.max((Integer.parseInt(commentCount)-1), 0)+"";
						((TextView) getView().findViewById(R.id.tv_comments_n)).setText(commentCount);

						// The row's index among the visible rows is its cache slot; the shift
						// below works as in banUser.
						int a = cacheSlot(commentsLayout.indexOfChild(comentario));

						SharedPreferences.Editor editor = prefs.edit();

						for (int b = a; b < 4; b++) {
							editor.putString("idcombv" + b + "_" + videoId, prefs.getString("idcombv" + (b+1) + "_" + videoId, ""));// id comentario
							editor.putString("combv" + b + "_" + videoId, prefs.getString("combv" + (b+1) + "_" + videoId, ""));// texto comentario
							editor.putString("combv" + b + "_fcrea_" + videoId, prefs.getString("combv" + (b+1) + "_fcrea_" + videoId, ""));
							editor.putString("combv" + b + "_idusucrea_" + videoId, prefs.getString("combv" + (b+1) + "_idusucrea_" + videoId, ""));
							editor.putString("combv" + b + "_nombre_" + videoId, prefs.getString("combv" + (b+1) + "_nombre_" + videoId, ""));
							editor.putString("combv" + b + "_vfoto_" + videoId, prefs.getString("combv" + (b+1) + "_vfoto_" + videoId, "0"));// vfoto
							editor.putString("combv" + b + "_privados_" + videoId, prefs.getString("combv" + (b+1) + "_privados_" + videoId, "0"));// privados
							editor.putString("combv" + b + "_fnacd_" + videoId, prefs.getString("combv" + (b+1) + "_fnacd_" + videoId, "0"));// birthday
							editor.putString("combv" + b + "_fnacm_" + videoId, prefs.getString("combv" + (b+1) + "_fnacm_" + videoId, "0"));// birthmonth
							editor.putString("combv" + b + "_fnaca_" + videoId, prefs.getString("combv" + (b+1) + "_fnaca_" + videoId, "0"));// birthyear
							editor.putString("combv" + b + "_sexo_" + videoId, prefs.getString("combv" + (b+1) + "_sexo_" + videoId, "0"));// gender
							editor.putString("combv" + b + "_coments_" + videoId, prefs.getString("combv" + (b+1) + "_coments_" + videoId, "0"));// comentarios
						}

						editor.commit();

						// The server call comes after the local changes, and its result is not
						// checked.
						new DeleteCommentTask(commentId).execute();
					}
				}).setMessage(R.string.confirmar_elimcoment).create();

				if (!accentColor.equals("")) {
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#" + accentColor));
							dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#" + accentColor));
						}
					});
				}
				try {
					dialog.show();
				} catch (Exception e) {
				}

				try {
					((TextView) dialog.findViewById(android.R.id.message)).setTypeface(android.graphics.Typeface.MONOSPACE);
				} catch (Exception ex) {
				}
			}
		}
		else if (view.getId() == R.id.iv_spamcoment) {
			// Report icon: the author id comes from the avatar's idaux1 tag and leads to the ban
			// dialog.
			View comment = (View) view.getParent().getParent();
			if (comment != null) {
				View usuario = comment.findViewById(R.id.iv_usucoment);
				if (usuario != null) {
					showDeleteUserDialog((String) usuario.getTag(R.id.idaux1));
				}
			}
		}
		else if (view.getId() == R.id.iv_mascoments) {
			// Loads the batch after lastCommentId; the button stays hidden while it runs and comes
			// back only if the server answers S.
			new CommentsLoadTask(false).execute();
		}
		else if (view.getId() == R.id.rl_playlist) {
			// The playlist badge sets the owner in idusu_abrir and nombreusu_abrir and closes the
			// activity.
			finishWithResult(true);
		}
		else if (view.getId() == R.id.videoUser || view.getId() == R.id.tv_nombre) {
			// Owner profile: the owner's fields plus the section's profile and chat options, with
			// fotos_chat fixed at 1.
			Intent perfil = new Intent(getActivity(), profile.class);
			perfil.putExtra("id", ownerId+"");
			perfil.putExtra("privados", privateFlag);
			perfil.putExtra("nombre", ownerName);
			perfil.putExtra("coments", commentsFlag);
			perfil.putExtra("fnac_d", birthDay);
			perfil.putExtra("fnac_m", birthMonth);
			perfil.putExtra("fnac_a", birthYear);
			perfil.putExtra("sexo", gender);
			perfil.putExtra("vfoto", photo);

			perfil.putExtra("p_fnac", app.sections[configIndex].profileBirthDate);
			perfil.putExtra("p_sexo", app.sections[configIndex].profileGender);
			perfil.putExtra("p_descr", app.sections[configIndex].profileDescription);
			perfil.putExtra("p_dist", app.sections[configIndex].profileDistance);
			perfil.putExtra("coments_chat", app.sections[configIndex].chatComments);
			perfil.putExtra("galeria", app.sections[configIndex].gallery);
			perfil.putExtra("privados_chat", app.sections[configIndex].chatPrivate);
			perfil.putExtra("fotos_perfil", photoCount);
			perfil.putExtra("fotos_chat", 1);
			startActivityForResult(perfil, 0);
		}
		else if (view.getTag(R.id.idaux1) != null && view.getTag(R.id.idaux1).equals("ESCOMENT")) {
			Intent perfil = new Intent(getActivity(), profile.class);

			perfil.putExtra("id", ((String) view.findViewById(R.id.iv_usucoment).getTag(R.id.idaux1)));
			perfil.putExtra("privados", ((String) view.getTag(R.id.idaux5)));
			perfil.putExtra("nombre", ((String) view.getTag(R.id.idaux3)));
			perfil.putExtra("coments", ((String) view.getTag(R.id.idaux10)));
			perfil.putExtra("fnac_d", ((String) view.getTag(R.id.idaux6)));
			perfil.putExtra("fnac_m", ((String) view.getTag(R.id.idaux7)));
			perfil.putExtra("fnac_a", ((String) view.getTag(R.id.idaux8)));
			perfil.putExtra("sexo", ((String) view.getTag(R.id.idaux9)));
			perfil.putExtra("vfoto", ((String) view.getTag(R.id.idaux4)));

			perfil.putExtra("p_fnac", app.sections[configIndex].profileBirthDate);
			perfil.putExtra("p_sexo", app.sections[configIndex].profileGender);
			perfil.putExtra("p_descr", app.sections[configIndex].profileDescription);
			perfil.putExtra("p_dist", app.sections[configIndex].profileDistance);
			perfil.putExtra("coments_chat", app.sections[configIndex].chatComments);
			perfil.putExtra("galeria", app.sections[configIndex].gallery);
			perfil.putExtra("privados_chat", app.sections[configIndex].chatPrivate);
			perfil.putExtra("fotos_perfil", photoCount);
			perfil.putExtra("fotos_chat", 1);
			startActivityForResult(perfil, 0);
		}
		else if (view.getId() == R.id.tv_likes_n) {
			// Zero likes opens no dialog.
			if (likesCount.equals("0")) {
				return;
			}
			
			likesDialog = new AlertDialog.Builder(getContext());
			
			// A new view and adapter are built on every opening but over the same likesList, so
			// rows already loaded are kept.
			likesView = getLayoutInflater().inflate(R.layout.likes_list, null);
			
			config.tintProgressBar((ProgressBar) likesView.findViewById(R.id.likes_pb), accentColor);

			likesDialog.setView(likesView);
			likesDialog.setCancelable(true);

			ListView listView = likesView.findViewById(R.id.lv);
            listView.setCacheColorHint(0);

            likesAdapter = new LikesAdapter(getContext(), R.layout.likes_item, likesList, userId);
            listView.setAdapter(likesAdapter);
						
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
					LikeUser usuario = (LikeUser) likesList.get(pos);
					
					if (usuario.loadMore) {//Fila spinner de carga de más referencias
						// A load that is already running is not started again.
						if (likesTask == null || likesTask.getStatus() != AsyncTask.Status.RUNNING) {
							likesTask = new LikesLoadTask();							
							likesTask.execute();
						}
					}
					else {
						// Tapping one's own row does nothing.
						if (!usuario.id.equals(userId+"")) {
							Intent perfil = new Intent(getActivity(), profile.class);
	
							perfil.putExtra("id", usuario.id);
							perfil.putExtra("privados", usuario.privateMessages);
							perfil.putExtra("nombre", usuario.name);
							perfil.putExtra("coments", usuario.comments);
							perfil.putExtra("fnac_d", usuario.birthDay);
							perfil.putExtra("fnac_m", usuario.birthMonth);
							perfil.putExtra("fnac_a", usuario.birthYear);
							perfil.putExtra("sexo", usuario.gender);
							perfil.putExtra("vfoto", usuario.photoVersion);
	
							perfil.putExtra("p_fnac", app.sections[configIndex].profileBirthDate);
							perfil.putExtra("p_sexo", app.sections[configIndex].profileGender);
							perfil.putExtra("p_descr", app.sections[configIndex].profileDescription);
							perfil.putExtra("p_dist", app.sections[configIndex].profileDistance);
							perfil.putExtra("coments_chat", app.sections[configIndex].chatComments);
							perfil.putExtra("galeria", app.sections[configIndex].gallery);
							perfil.putExtra("privados_chat", app.sections[configIndex].chatPrivate);
							perfil.putExtra("fotos_perfil", photoCount);
							perfil.putExtra("fotos_chat", 1);
							startActivityForResult(perfil, 0);
						}
					}
				}
			});
			        
			likesDialog.show();
			
			// The first batch is requested only when nothing is loaded yet; after that, more rows
			// come through the loadMore row.
			if (likesList.size() == 0) {
				if (likesTask == null || likesTask.getStatus() != AsyncTask.Status.RUNNING) {
					likesTask = new LikesLoadTask();
					likesTask.execute();
				}				
			}
		}
		else if (view.getId() == R.id.iv_like) {
			// The change is applied locally at once and then sent by LikeTask.
			if (liked.equals("0")) {
				likesCount=(Integer.parseInt(likesCount)+1)+"";

				liked="1";

				// Liking someone else's video marks the owner as a favourite under usufav_<owner>,
				// unless usufav_ or usufav_noactivar_ is already set for them, so an earlier
				// choice is kept.
				if (!ownerId.equals(userId+"") && (!prefs.contains("usufav_" + ownerId) && !prefs.contains("usufav_noactivar_" + ownerId))) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("usufav_" + ownerId, true);
					editor.commit();
				}

				// When likers are loaded, the user's own row is kept at index 0, where
				// LikesLoadTask also puts it.
				if ((likesList.size()>0) && !(((LikeUser) likesList.get(0)).id.equals(userId+""))) {
					LikeUser usuario = new LikeUser();				
	
					usuario.id = userId+"";
					usuario.name = getResources().getString(R.string.tu);
	
					usuario.hasPhoto = app.profilePhotoFile(getContext(), 1).exists();
					
					likesList.add(0, usuario);
					likesAdapter.notifyDataSetChanged();
				}
			}
			else {
				likesCount=(Integer.parseInt(likesCount)-1)+"";

				liked="0";
				
				// Unliking removes that row only when it sits at index 0.
				if ((likesList.size()>0) && (((LikeUser) likesList.get(0)).id.equals(userId+""))) {
					likesList.remove(0);
					likesAdapter.notifyDataSetChanged();
				}
			}
			
			((TextView) getView().findViewById(R.id.tv_likes_n)).setText(likesCount);

			String prefixText;
			
			if (liked.equals("1")) {
				prefixText=getResources().getString(R.string.tegusta)+" ";
			}
			else {
				prefixText="";
			}

			((TextView) getView().findViewById(R.id.tv_likes)).setText(prefixText);
			
			new LikeTask().execute();
			
			// Passes the new like state back as the activity result without finishing.
			finishWithResult(false);
		}
		else if (view.getId() == R.id.iv_reportar) {
			AlertDialog dialog;
			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(getContext());
			dialog = builder.setNegativeButton(R.string.cancelar, null).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// After confirmation the report icon is hidden, so the report cannot be sent
					// twice from this page.
					getView().findViewById(R.id.iv_reportar).setVisibility(View.GONE);					
					
					Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.enviando), Toast.LENGTH_SHORT);
					config.showToast(toast);
				
					new ReportTask().execute();

					// When the container was opened for a single video (abrir_buscvideo in its
					// extras), the activity returns elim_video and indv and closes; otherwise the
					// container drops the video from its pages.
					if ((((t_buscvideos_container) getActivity()).extras!=null) && ((t_buscvideos_container) getActivity()).extras.containsKey("abrir_buscvideo")) {
						Intent returnIntent = new Intent();
						
						returnIntent.putExtra("elim_video", videoId);
						returnIntent.putExtra("indv", index);
						
						getActivity().setResult(Activity.RESULT_OK, returnIntent);
	
						getActivity().finish();
					}
					else {
						((t_buscvideos_container) getActivity()).removeVideo(videoId, "");
					}
				}
			}).setMessage(R.string.confirmar_reportarvideo).create();

			if (!accentColor.equals("")) {
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#" + accentColor));
						dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#" + accentColor));
					}
				});
			}
			try {
				dialog.show();
			} catch (Exception e) {
			}

			try {
				((TextView) dialog.findViewById(android.R.id.message)).setTypeface(android.graphics.Typeface.MONOSPACE);
			} catch (Exception ex) {
			}
		}
		else if (view.getId() == R.id.iv_elim) {
			AlertDialog dialog;
			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(getContext());
			dialog = builder.setNegativeButton(R.string.no, null).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// The deletion runs in the background while the UI removes the video at once,
					// just as for a report.
					new DeleteVideoTask(videoId).execute();
					
					if ((((t_buscvideos_container) getActivity()).extras!=null) && ((t_buscvideos_container) getActivity()).extras.containsKey("abrir_buscvideo")) {
						Intent returnIntent = new Intent();
						
						returnIntent.putExtra("elim_video", videoId);
						returnIntent.putExtra("indv", index);
						
						getActivity().setResult(Activity.RESULT_OK, returnIntent);
	
						getActivity().finish();
					}
					else {
						((t_buscvideos_container) getActivity()).removeVideo(videoId, "");
					}
				}
			}).setMessage(R.string.confirmar_elimvideo).create();

			if (!accentColor.equals("")) {
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#" + accentColor));
						dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#" + accentColor));
					}
				});
			}
			try {
				dialog.show();
			} catch (Exception e) {
			}

			try {
				((TextView) dialog.findViewById(android.R.id.message)).setTypeface(android.graphics.Typeface.MONOSPACE);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Restores the newInstance arguments; without arguments video stays null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			video = (VideoItem) getArguments().getSerializable("video");
			index = getArguments().getInt("indv");
			photo = getArguments().getString("vfoto");
		}
	}

	/**
	 * Reads colours and section settings before inflating; configIndex must already be set by
	 * onAttach.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application object is the config class; its settings are loaded on demand when they
		// are not there yet.
		app = ((config) getActivity().getApplicationContext());

		if (app.settings == null) {
			app.loadSettings();
		}

		gradientStart=app.bgColorTop;
		gradientEnd=app.bgColorBottom;
		
		// A current section with its own colours overrides the app-wide background gradient; -1
		// means there is no current section.
		if (app.currentSection!=-1) {
			gradientStart=app.sections[app.currentSection].bgColorTop;
			gradientEnd=app.sections[app.currentSection].bgColorBottom;
		}

		darkTheme=true;
		photoCount=app.sections[configIndex].profilePhotos;
		
		// Colours are hex strings without the '#'; tintColor starts from FFE0E0E0 and, like
		// accentColor, goes through config.resolveColor with the theme colour.
		accentColor=config.resolveColor(gradientStart, app.themeColor);
		tintColor=config.resolveColor("FFE0E0E0", app.themeColor);
		
		return inflater.inflate(R.layout.videofragment, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Brings the thumbnail back to full opacity so it covers the view until the player built on
	 * the next resume is ready, and closes an open comments panel.
	 */
	@Override
	public void onPause() {
		super.onPause();					
		
		getView().findViewById(R.id.iv_th).animate().alpha(1.0f);
		
		if (getView().findViewById(R.id.ll_coments_content).getVisibility() == LinearLayout.VISIBLE) {
			getView().findViewById(R.id.ll_coments_content).setVisibility(View.GONE);
			getActivity().findViewById(R.id.fl_crearvid).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The player is rebuilt on every resume, not only when the view is first created.
	 */
	@Override
	public void onResume() {
		super.onResume();

		startPlayback();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Fills the page once the layout exists: reads the account, copies the item's fields, sets up
	 * the owner area, colours and own avatar, then starts comments or a view record, and finally
	 * shows the thumbnail.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		prefs = getActivity().getSharedPreferences("sh", Context.MODE_PRIVATE);
		// The account comes from the "sh" preferences, the same file that holds the comment cache
		// and the ban flags.
		userId = prefs.getLong("idusu", 0);
		authCode = prefs.getString("cod", "");
		
		likesCount = video.likes+"";
		liked = video.liked ? "1" : "0";
		updateLikeCount();
		
		videoId = video.id + "";
		ownerId = video.userId + "";
		description = video.description;
		ownerName = video.userName;
		ownerSurname = video.surname;				
		commentsFlag = video.comments;
		birthDay = video.birthDay;
		birthMonth = video.birthMonth;
		birthYear = video.birthYear;
		privateFlag = video.privateMessages;
		gender = video.gender;

		filesDir = getActivity().getFilesDir();

		likesList = new ArrayList();

		// The _inv spinner is the dark-theme one; the other is used only when darkTheme is false.
		progressBar = getView().findViewById(R.id.pb_chat_env_inv);
		if (!darkTheme) {
			progressBar = getView().findViewById(R.id.pb_chat_env);
		}

		getView().findViewById(R.id.ll_varios).setOnClickListener(this);

		// Owners get the delete icon instead of the report icon.
		if (ownerId.equals(userId+"")) {
			getView().findViewById(R.id.iv_reportar).setVisibility(View.GONE);
			getView().findViewById(R.id.iv_elim).setOnClickListener(this);
			getView().findViewById(R.id.iv_elim).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.iv_reportar).setOnClickListener(this);
		}

		// The owner's avatar appears only with a name and photos enabled; the cached
		// fperfil_<owner> file is used unless the version is "0" or the file is missing, and the
		// result is drawn rounded.
		if (!ownerName.equals("") && photoCount!=0) {
			Bitmap bMap;

			File file = new File(filesDir + "/fperfil_" + ownerId + ".jpg");

			if (photo.equals("0") || !file.exists()) {
				bMap = BitmapFactory.decodeResource(getResources(), R.drawable.sinfoto);
			}
			else {

				try {
					bMap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.fromFile(file));
				} catch (IOException e) {
					bMap = BitmapFactory.decodeResource(getResources(), R.drawable.sinfoto);
				}
			}

			((ImageView) getView().findViewById(R.id.videoUser)).setImageBitmap(config.roundBitmap(bMap, 1));
		}
		else {
			getView().findViewById(R.id.videoUser).setVisibility(View.GONE);
		}
				
		if (!description.equals("") || !ownerName.equals("") || !ownerSurname.equals("")) {
			getView().findViewById(R.id.ll_descr).setVisibility(View.VISIBLE);

			if (!description.equals("")) {
				((TextView) getView().findViewById(R.id.tv_descr)).setText(description);
				getView().findViewById(R.id.tv_descr).setVisibility(View.VISIBLE);
			}

			if (ownerName.equals("") && ownerSurname.equals("")) {
				getView().findViewById(R.id.tv_nombre).setVisibility(View.GONE);
			} else {
				// Example: name "A" and surname "B" give "A, B", and a surname alone gives "B".
				String nombreCompleto = ownerName;

				if (!ownerSurname.equals("")) {
					if (!ownerName.equals("")) {
						nombreCompleto += ", ";
					}

					nombreCompleto += ownerSurname;
				}

				((TextView) getView().findViewById(R.id.tv_nombre)).setText(nombreCompleto);

				if (!ownerName.equals("")) {
					// Must be a decimal string; it is the owner's video count shown on the
					// playlist badge.
					int videos=Integer.parseInt(video.videoCount);

					if (app.sections[configIndex].playlistEnabled && !((t_buscvideos_container)getActivity()).playlistId.equals("") && videos>0) {
						int verticalPadding = config.dpToPx(getActivity(), 3);
						int sidePadding;

						// A one-digit count gets 8 dp of side padding and larger counts 4 dp; top
						// and bottom padding are always 3 dp.
						if (videos < 10) {
							sidePadding = config.dpToPx(getActivity(), 8);
						} else {
							sidePadding = config.dpToPx(getActivity(), 4);
						}

						TextView tv=(TextView) getView().findViewById(R.id.playlist_badge);
						tv.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
						tv.setText("" + videos);

						getView().findViewById(R.id.rl_playlist).setOnClickListener(this);
						getView().findViewById(R.id.rl_playlist).setVisibility(View.VISIBLE);
					}

					// The current user's own name and avatar are not tappable.
					if (!ownerId.equals(userId+"")) {
						getView().findViewById(R.id.videoUser).setOnClickListener(this);
						getView().findViewById(R.id.tv_nombre).setOnClickListener(this);
					}
				}
			}
		}

		// An empty start colour keeps the layout's own background.
		if (!gradientStart.equals("")) {

			GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#" + gradientStart), Color.parseColor("#" + gradientEnd) });
			getView().findViewById(R.id.ll_todo).setBackgroundDrawable(gradient);
		}

		config.tintProgressBar(getView().findViewById(R.id.pb_mascoments), tintColor);
		config.tintProgressBar(getView().findViewById(R.id.pb_mascoments_inv), tintColor);

		config.tintProgressBar(getView().findViewById(R.id.pb_chat_env), tintColor);
		config.tintProgressBar(getView().findViewById(R.id.pb_chat_env_inv), tintColor);
		
		config.tintProgressBar(getView().findViewById(R.id.pb_global), tintColor);
		
		if (darkTheme) {
			selfAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.sinfoto);
		}
		else {
			selfAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.sinfoto_light);
		}

		if (photoCount > 0) {
			File file = app.profilePhotoFile(getActivity(), 1);
			try {
				BitmapFactory.Options bfOptions = new BitmapFactory.Options();
				bfOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), bfOptions);

				// The own avatar is decoded to fit 75 by 100 px, with larger files subsampled as
				// in addCommentView; any failure keeps the placeholder.
				final int IMAGE_MAX_SIZE_WIDTH = 75;
				final int IMAGE_MAX_SIZE_HEIGHT = 100;
				boolean smaller = bfOptions.outWidth <= IMAGE_MAX_SIZE_WIDTH && bfOptions.outHeight <= IMAGE_MAX_SIZE_HEIGHT;
				if (!smaller) {
					int intScale = Math.round((float) bfOptions.outWidth / config.targetWidth(bfOptions.outWidth, bfOptions.outHeight, IMAGE_MAX_SIZE_WIDTH, IMAGE_MAX_SIZE_HEIGHT));
					BitmapFactory.Options bfOptions2 = new BitmapFactory.Options();
					bfOptions2.inSampleSize = intScale;
					selfAvatar = BitmapFactory.decodeFile(file.getPath(), bfOptions2);
				} else {
					selfAvatar = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.fromFile(file));
				}
			}
			catch (Exception | OutOfMemoryError er) {
			}
		}
		else {
			getView().findViewById(R.id.iv_usucoment_self).setVisibility(View.GONE);
		}

		commentsLayout = getView().findViewById(R.id.ll_coments);

		// commentsMode 1 turns on the comment UI: tinted send and more buttons, the cached
		// comments at once, then the refresh from the server.
		if (app.sections[configIndex].commentsMode==1) {
			int color;

			if (darkTheme) {
				color = Color.BLACK;
			} else {
				color = Color.WHITE;
			}

			((TextView) getView().findViewById(R.id.tv_coments)).setTextColor(color);

			// On a light tint colour the _n backdrop is shown behind the button, otherwise the _b
			// one.
			if (config.isLightColor("#" + tintColor)) {
				getView().findViewById(R.id.iv_enviarcom_fondo_n).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.iv_enviarcom_fondo_b).setVisibility(View.VISIBLE);
			}

			Drawable d = getResources().getDrawable(R.drawable.btn_enviar);

			if (tintColor.equals("") == false) {
				// MULTIPLY tints the button drawable with tintColor; an empty tint leaves it as
				// drawn.
				d.setColorFilter(Color.parseColor("#" + tintColor), PorterDuff.Mode.MULTIPLY);
			}

			((ImageView) getView().findViewById(R.id.iv_enviarcoment)).setImageDrawable(d);

			if (config.isLightColor("#" + tintColor)) {
				getView().findViewById(R.id.iv_mascoments_fondo_n).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.iv_mascoments_fondo_b).setVisibility(View.VISIBLE);
			}

			d = getResources().getDrawable(R.drawable.mas_btn);

			if (tintColor.equals("") == false) {
				d.setColorFilter(Color.parseColor("#" + tintColor), PorterDuff.Mode.MULTIPLY);
			}

			((ImageView) getView().findViewById(R.id.iv_mascoments)).setImageDrawable(d);

			config.tintEditText(getView().findViewById(R.id.et_coment_self), !darkTheme, tintColor);

			getView().findViewById(R.id.iv_enviarcoment).setOnClickListener(this);
			getView().findViewById(R.id.iv_mascoments).setOnClickListener(this);

			((ImageView) getView().findViewById(R.id.iv_usucoment_self)).setImageBitmap(selfAvatar);

			// Cached comments appear at once in read-only mode, so every row shows the report icon
			// until CommentsLoadTask(true) rewrites the cache and rebuilds the list from it.
			loadComments(true);
			new CommentsLoadTask(true).execute();
		} else {
			getView().findViewById(R.id.tv_coments).setVisibility(View.GONE);
			getView().findViewById(R.id.rl_enviarcoment).setVisibility(View.GONE);
			getView().findViewById(R.id.ll_coments).setVisibility(View.GONE);					

			// With comments off, the view is recorded through ViewRecordTask instead.
			new ViewRecordTask().execute();
		}

		if (darkTheme) {
			((TextView) getView().findViewById(R.id.tv_tu)).setTextColor(config.darkTextColor);
		}
		else {
			((TextView) getView().findViewById(R.id.tv_tu)).setTextColor(Color.WHITE);
		}
		
		// Shows the stored frame before any player exists; startPlayback may set it again.
		loadThumbnail();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);		
	}

}
