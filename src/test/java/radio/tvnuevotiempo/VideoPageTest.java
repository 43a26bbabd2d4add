/*
 * Runs each video page job from start to end under Robolectric, against a StubServer seeded from
 * stubs/seed.txt. setUp loads the settings, starts the stub, points serverUrl and imagesUrl at it
 * and logs in as user 1; tearDown stops the stub. Every test opens the pager through open, which
 * destroys any earlier pager and waits until the first page's comments have loaded. page() finds
 * the page on screen, and the static helpers read comment rows, press the positive button of the
 * latest dialog, or read the comment cache slots kept in the "sh" preferences.
 */
package radio.tvnuevotiempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

/**
 * Each job of the video page run from the start: the pager opened on the stub server's videos,
 * the page's own views clicked, the results read from the views, the preferences, the activity
 * result and the stub's state.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {
	StubServer stub;
	config app;
	SharedPreferences prefs;
	t_buscvideos_container activity;
	/**
	 * Kept so that open can destroy the earlier activity before it builds the next one.
	 */
	ActivityController<t_buscvideos_container> controller;

	@Before
	public void setUp() throws Exception {
		app = StubFixture.app();
		// stub.port() gives the port that the stub listens on, and the next line puts it into both
		// URLs.
		stub = new StubServer(0, Paths.get("stubs/seed.txt"));
		// This must come after StubFixture.app(), because loadSettings sets both URLs again from
		// the settings file.
		config.serverUrl = config.imagesUrl = "http://localhost:" + stub.port();
		prefs = app.getSharedPreferences("sh", Context.MODE_PRIVATE);
		// Writes idusu 1 and that user's cod into "sh"; the page reads the viewer from these.
		StubFixture.login(stub, 1);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** Closes the open pager, opens it on these videos and lets the first page's comments load. */
	View open(Intent intent) throws Exception {
		// onDestroy releases the player and the SimpleCache on the "videos" cache folder, and
		// media3 lets only one SimpleCache hold a folder at a time. So a second pager can be built
		// only after the first is destroyed.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		controller = Robolectric.buildActivity(t_buscvideos_container.class, intent).setup();
		activity = controller.get();
		View page = page();
		// The comments spinner going GONE marks the end of the first load; idleUntil gives up
		// after 10 seconds, and then this assertion fails.
		assertTrue(StubFixture.idleUntil(() -> page.findViewById(R.id.pb_mascoments_inv).getVisibility() == View.GONE));
		return page;
	}

	/** The shown page: the one resumed page of the pager. */
	View page() {
		// The adapter uses BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so the neighbour pages built in
		// advance are never resumed, and the first resumed fragment is the page on screen.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f.isResumed()) {
				return f.getView();
			}
		}
		throw new AssertionError("no page is resumed");
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static LinearLayout rows(View page) {
		return page.findViewById(R.id.ll_coments);
	}

	static String rowTexts(View page) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows(page).getChildCount(); i++) {
			// Hidden rows, such as those of a banned commenter, are skipped, so the result lists
			// only what the user sees, each text followed by '|'.
			if (rows(page).getChildAt(i).getVisibility() == View.VISIBLE) {
				sb.append(text(rows(page).getChildAt(i), R.id.tv_coment)).append('|');
			}
		}
		return sb.toString();
	}

	static View rowOf(View page, String text) {
		for (int i = 0; i < rows(page).getChildCount(); i++) {
			// Matches the comment text exactly and includes hidden rows; the first match wins.
			if (text(rows(page).getChildAt(i), R.id.tv_coment).equals(text)) {
				return rows(page).getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The click only posts its work, so the main looper is idled to run it. The reset then
		// lets the next getLatestAlertDialog see only dialogs opened after this one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.reset();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	String slot(int a, String videoId) {
		// Example: slot(3, "10") reads idcombv3_10, the id cached in slot 3 for video 10, or ""
		// when that slot is empty.
		return prefs.getString("idcombv" + a + "_" + videoId, "");
	}

	@Test
	public void pagerShowsVideoAndRebuildsPlayerOnSwipe() throws Exception {
		// Gives video 10 a local thumbnail file, so iv_th has a drawable to show.
		Files.copy(Paths.get("src/main/res/drawable/sinfoto.png"), new File(app.getFilesDir(), "fbuscvideo_10.jpg").toPath());
		View page = open(StubFixture.intent(stub, 1, 10, 11));

		assertEquals("Bruno", text(page, R.id.tv_nombre));
		assertEquals("Culto del sábado", text(page, R.id.tv_descr));
		assertEquals("5", text(page, R.id.tv_likes_n));
		assertEquals(View.VISIBLE, page.findViewById(R.id.videoUser).getVisibility());
		assertNotNull(((ImageView) page.findViewById(R.id.iv_th)).getDrawable());
		Player first = activity.player;
		assertEquals("https://video.localhost/files_busc/v10_2.mp4?ida=YOUR_APP_ID", first.getCurrentMediaItem().localConfiguration.uri.toString());
		// The default section loops the video; the section-1 test below expects REPEAT_MODE_OFF
		// instead.
		assertEquals(Player.REPEAT_MODE_ONE, first.getRepeatMode());

		// The page that resumes builds its own player, so activity.player is a different object
		// after the swipe.
		activity.pager.setCurrentItem(1);
		StubFixture.idleUntil(() -> text(page(), R.id.tv_descr).equals("Coro juvenil"));
		assertEquals("Coro juvenil", text(page(), R.id.tv_descr));
		assertNotEquals(first, activity.player);
		assertEquals("https://video.localhost/files_busc/v11_2.webm?ida=YOUR_APP_ID", activity.player.getCurrentMediaItem().localConfiguration.uri.toString());

		// The first page is swiped out of the pager before its comments answer.
		controller.pause().stop().destroy();
		// The pager is built and moved to page 2 inside a block synchronized on the stub, with no
		// idling in between. Page 2 must still finish its own load and show its own description,
		// whatever happens to the request from page 0.
		synchronized (stub) {
			controller = Robolectric.buildActivity(t_buscvideos_container.class, StubFixture.intent(stub, 1, 10, 11, 12)).setup();
			activity = controller.get();
			// false jumps to the page with no scroll animation.
			activity.pager.setCurrentItem(2, false);
		}
		assertTrue(StubFixture.idleUntil(() -> page().findViewById(R.id.pb_mascoments_inv).getVisibility() == View.GONE));
		assertEquals("Mensaje de esperanza", text(page(), R.id.tv_descr));
	}

	@Test
	public void cachedCommentsShowAtOnceThenServerBatchesReplaceThem() throws Exception {
		// Fills cache slot 0 of video 10 with id 99, the text "cached" and creator 7. The stub is
		// then stopped, so the page can show only the cache. The row gets a report icon because
		// its creator is not user 1.
		prefs.edit().putString("idcombv0_10", "99").putString("combv0_10", "cached").putString("combv0_idusucrea_10", "7").commit();
		int port = stub.port();
		stub.stop();
		View page = open(StubFixture.intent(stub, 1, 10));
		assertEquals("cached|", rowTexts(page));
		assertEquals(View.VISIBLE, rows(page).getChildAt(0).findViewById(R.id.iv_spamcoment).getVisibility());

		// The stub is started again on the same port, because config.serverUrl still names it.
		stub = new StubServer(port, Paths.get("stubs/seed.txt"));
		page = open(StubFixture.intent(stub, 1, 10));
		// The server's batch replaces the cached row. Four of six comments are shown, so "more"
		// stays visible. Slot 3 holds the id of the fourth row.
		assertEquals("¡Qué lindo!|Saludos desde Lima|Gracias por compartir|Hermoso|", rowTexts(page));
		assertEquals("6", text(page, R.id.tv_comments_n));
		assertEquals("5", text(page, R.id.tv_likes_n));
		assertEquals("", text(page, R.id.tv_likes));
		assertEquals("103", slot(3, "10"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.fl_mascoments).getVisibility());

		// the next batch: escaped '-' and ',' restored, then N hides "more"
		page.findViewById(R.id.iv_mascoments).performClick();
		LinearLayout rows = rows(page);
		// The result of idleUntil is not checked; if it times out, the assertEquals below fails.
		StubFixture.idleUntil(() -> rows.getChildCount() == 6);
		assertEquals("¡Qué lindo!|Saludos desde Lima|Gracias por compartir|Hermoso|Muy bueno - bendiciones|Amén, gracias|", rowTexts(page));
		assertEquals(View.GONE, page.findViewById(R.id.fl_mascoments).getVisibility());
	}

	@Test
	public void postedCommentGoesOnTopAndIntoCacheSlotZero() throws Exception {
		View page = open(StubFixture.intent(stub, 1, 10));
		((EditText) page.findViewById(R.id.et_coment_self)).setText("Hola, @mundo - bien");
		page.findViewById(R.id.iv_enviarcoment).performClick();
		StubFixture.idleUntil(() -> rows(page).getChildCount() == 5);

		// The stub appends each new comment to the end of its list.
		StubServer.Comment posted = stub.comments.get(stub.comments.size() - 1);
		assertEquals("Hola, mundo - bien", posted.text);
		assertEquals(1, posted.author);
		View top = rows(page).getChildAt(0);
		assertEquals("Hola, mundo - bien", text(top, R.id.tv_coment));
		assertEquals("Tú", text(top, R.id.tv_nombrecoment));
		assertEquals("own comment: delete, not report", View.VISIBLE, top.findViewById(R.id.iv_elimcoment).getVisibility());
		assertTrue(text(top, R.id.tv_fcoment).startsWith("Hoy "));
		assertEquals("7", text(page, R.id.tv_comments_n));
		// The new id goes into slot 0 and the cached ids move down one slot each: 106 goes from
		// slot 0 to slot 1, and slot 3 now holds 104. The id that was in slot 3 (103) drops out.
		assertEquals(posted.id + "", slot(0, "10"));
		assertEquals("106", slot(1, "10"));
		assertEquals("104", slot(3, "10"));
		assertEquals("", text(page, R.id.et_coment_self));

		// "more" continues after the last row of the server's batch, with no row twice
		page.findViewById(R.id.iv_mascoments).performClick();
		StubFixture.idleUntil(() -> rows(page).getChildCount() == 7);
		assertEquals("Hola, mundo - bien|¡Qué lindo!|Saludos desde Lima|Gracias por compartir|Hermoso|Muy bueno - bendiciones|Amén, gracias|", rowTexts(page));
	}

	@Test
	public void emptyRefusedAndFailedCommentsAreNotAdded() throws Exception {
		View page = open(StubFixture.intent(stub, 1, 10));
		int before = stub.comments.size();
		((EditText) page.findViewById(R.id.et_coment_self)).setText(" @ @ ");
		page.findViewById(R.id.iv_enviarcoment).performClick();
		assertEquals(before, stub.comments.size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, page.findViewById(R.id.pb_chat_env_inv).getVisibility());

		// The stub refuses comments on video 12, and the page must show noadmitecoments and add no
		// row.
		page = open(StubFixture.intent(stub, 1, 12));
		((EditText) page.findViewById(R.id.et_coment_self)).setText("Hola");
		page.findViewById(R.id.iv_enviarcoment).performClick();
		assertTrue(StubFixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(app.getString(R.string.noadmitecoments), dialogMessage());
		assertEquals(0, rows(page).getChildCount());
		// Clears the refused dialog, so that the next wait sees only the new error dialog.
		ShadowAlertDialog.reset();

		page = open(StubFixture.intent(stub, 1, 10));
		// The stub is stopped after the page has loaded, so only the send fails. The text stays in
		// the field for another try.
		stub.stop();
		((EditText) page.findViewById(R.id.et_coment_self)).setText("Hola");
		page.findViewById(R.id.iv_enviarcoment).performClick();
		assertTrue(StubFixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(app.getString(R.string.error_http), dialogMessage());
		assertEquals("Hola", text(page, R.id.et_coment_self));
		assertEquals(before, stub.comments.size());
	}

	@Test
	public void ownerDeletesOthersCommentsOneAfterAnother() throws Exception {
		// User 1 owns video 13, so every row has a delete icon.
		View page = open(StubFixture.intent(stub, 1, 13));
		assertEquals("Gracias a todos|Bien hecho|Felicidades|", rowTexts(page));

		rowOf(page, "Bien hecho").findViewById(R.id.iv_elimcoment).performClick();
		confirm();
		// The second delete is started without waiting for the first to finish, so the two must
		// not undo each other.
		rowOf(page, "Felicidades").findViewById(R.id.iv_elimcoment).performClick();
		confirm();
		StubFixture.idleUntil(() -> stub.comments.stream().noneMatch(c -> c.video == 13 && c.author != 1));

		assertEquals("Gracias a todos|", rowTexts(page));
		assertEquals("1", text(page, R.id.tv_comments_n));
		assertTrue(stub.comments.stream().noneMatch(c -> c.id == 201 || c.id == 202));
		// Slot 0 keeps 203, the one row left, and the slots of the deleted ids are cleared.
		assertEquals("203", slot(0, "13"));
		assertEquals("", slot(1, "13"));
	}

	@Test
	public void reportedCommenterIsBannedAndHidden() throws Exception {
		View page = open(StubFixture.intent(stub, 1, 10));
		// Another user's comment on someone else's video offers only reporting.
		assertEquals(View.GONE, rowOf(page, "Hermoso").findViewById(R.id.iv_elimcoment).getVisibility());
		rowOf(page, "Hermoso").findViewById(R.id.iv_spamcoment).performClick();
		assertEquals(app.getString(R.string.confirmar_elimusu), dialogMessage());
		confirm();
		StubFixture.idleUntil(() -> !stub.messages.isEmpty());

		// The stub records each message as sender, recipient and text; the ban message goes from
		// user 1 to user 4, the author of "Hermoso".
		assertEquals("1|4|" + app.getString(R.string.motivo_ban), String.join("|", stub.messages.get(0)));
		assertTrue(prefs.getBoolean("ban_4", false));
		// usus_ban is the set that config.addBannedUser writes.
		assertTrue(prefs.getStringSet("usus_ban", null).contains("4"));
		// Both of user 4's comments are hidden, and the count drops from 6 to 4. Slots 0 and 1
		// keep 106 and 105, and slot 2 is cleared.
		assertEquals("¡Qué lindo!|Saludos desde Lima|", rowTexts(page));
		assertEquals("4", text(page, R.id.tv_comments_n));
		assertEquals("106", slot(0, "10"));
		assertEquals("105", slot(1, "10"));
		assertEquals("", slot(2, "10"));
		// The caller receives the banned id through the result Intent, while the pager stays open.
		assertEquals("4", shadowOf(activity).getResultIntent().getStringExtra("idusu_ban"));
		assertFalse(activity.isFinishing());

		// the video's owner: the page closes
		page = open(StubFixture.intent(stub, 1, 11));
		rowOf(page, "Gracias por verlo").findViewById(R.id.iv_spamcoment).performClick();
		confirm();
		// The banned user owns the video, so the pager closes.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void profilesOpenFromOwnerCommenterAndLiker() throws Exception {
		View page = open(StubFixture.intent(stub, 1, 10));
		page.findViewById(R.id.videoUser).performClick();
		// Clicking the owner area starts profile with the owner's id (2). Building profile from
		// that Intent shows the name it carries.
		Intent owner = shadowOf(activity).getNextStartedActivity();
		assertEquals(profile.class.getName(), owner.getComponent().getClassName());
		assertEquals("2", owner.getStringExtra("id"));
		profile screen = Robolectric.buildActivity(profile.class, owner).setup().get();
		assertEquals("Bruno", text(screen.getWindow().getDecorView(), R.id.tv_perfil_nombre));

		// Clicking a comment row opens its author's profile, with the id and name taken from that
		// row.
		rowOf(page, "Saludos desde Lima").performClick();
		Intent commenter = shadowOf(activity).getNextStartedActivity();
		assertEquals("7", commenter.getStringExtra("id"));
		assertEquals("Hugo", commenter.getStringExtra("nombre"));

		page.findViewById(R.id.tv_likes_n).performClick();
		// The likes dialog's ListView fills from a background request, hence the wait.
		ListView likers = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv);
		StubFixture.idleUntil(() -> likers.getAdapter().getCount() > 0);
		// Clicking the first liker opens that liker's profile.
		likers.performItemClick(null, 0, 0);
		Intent liker = shadowOf(activity).getNextStartedActivity();
		assertEquals("7", liker.getStringExtra("id"));
		assertEquals("Hugo", liker.getStringExtra("nombre"));
	}

	@Test
	public void likeAndUnlikeTheVideo() throws Exception {
		View page = open(StubFixture.intent(stub, 1, 10));
		page.findViewById(R.id.iv_like).performClick();
		StubFixture.idleUntil(() -> stub.likers(stub.videos.get(10L)).contains(stub.users.get(1L)));

		assertEquals("6", text(page, R.id.tv_likes_n));
		assertEquals("Te gusta ", text(page, R.id.tv_likes));
		assertTrue(prefs.getBoolean("usufav_2", false));
		assertTrue(stub.likers(stub.videos.get(10L)).contains(stub.users.get(1L)));
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("6", result.getStringExtra("nlikesv"));
		assertEquals("1", result.getStringExtra("liked"));
		assertFalse(activity.isFinishing());

		page.findViewById(R.id.iv_like).performClick();
		StubFixture.idleUntil(() -> !stub.likers(stub.videos.get(10L)).contains(stub.users.get(1L)));
		assertEquals("5", text(page, R.id.tv_likes_n));
		assertEquals("", text(page, R.id.tv_likes));
		assertFalse(stub.likers(stub.videos.get(10L)).contains(stub.users.get(1L)));
		assertEquals("0", shadowOf(activity).getResultIntent().getStringExtra("liked"));
	}

	@Test
	public void likersDialogLoadsBatchesWithOwnRowFirst() throws Exception {
		View page = open(StubFixture.intent(stub, 1, 11));
		page.findViewById(R.id.tv_likes_n).performClick();
		assertNull("zero likes opens nothing", ShadowAlertDialog.getLatestAlertDialog());

		page = open(StubFixture.intent(stub, 1, 10));
		// The like is not awaited before the dialog opens, yet the own row must already come
		// first.
		page.findViewById(R.id.iv_like).performClick();
		page.findViewById(R.id.tv_likes_n).performClick();
		ListView likers = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv);
		StubFixture.idleUntil(() -> likers.getAdapter().getCount() > 0);
		// own row, the server's first batch (newest first, the own like again, skipped), loadMore
		assertEquals(5, likers.getAdapter().getCount());
		assertEquals("Tú", text(likers.getAdapter().getView(0, null, likers), R.id.tv_likeusu));
		// ',', '.' and '-' in a liker's name must come through unchanged; this row is featured and
		// the next is not.
		assertEquals("Gil, Jr.-Ruiz", text(likers.getAdapter().getView(2, null, likers), R.id.tv_likeusu));
		assertEquals(View.VISIBLE, likers.getAdapter().getView(2, null, likers).findViewById(R.id.tv_destacado).getVisibility());
		assertEquals(View.GONE, likers.getAdapter().getView(3, null, likers).findViewById(R.id.tv_destacado).getVisibility());
		assertEquals(View.VISIBLE, likers.getAdapter().getView(4, null, likers).findViewById(R.id.pb_likes_mas).getVisibility());

		// Clicking the loadMore row fetches the next batch. Afterwards the last row is a liker,
		// not loadMore, so no further batch is offered.
		likers.performItemClick(null, 4, 0);
		StubFixture.idleUntil(() -> likers.getAdapter().getCount() == 6);
		assertEquals(6, likers.getAdapter().getCount());
		assertEquals("Carla", ((LikeUser) likers.getAdapter().getItem(5)).name);
		assertFalse(((LikeUser) likers.getAdapter().getItem(5)).loadMore);
	}

	@Test
	public void reportedOrDeletedVideoLeavesThePager() throws Exception {
		View page = open(StubFixture.intent(stub, 1, 10, 11));
		page.findViewById(R.id.iv_reportar).performClick();
		assertEquals(app.getString(R.string.confirmar_reportarvideo), dialogMessage());
		confirm();
		StubFixture.idleUntil(() -> !stub.reports.isEmpty());
		// The stub records each report as video id and reporter id.
		assertEquals("10 1", stub.reports.get(0)[0] + " " + stub.reports.get(0)[1]);
		assertEquals(app.getString(R.string.enviando), ShadowToast.getTextOfLatestToast());
		// The reported video's page is removed, and the pager shows the next video, 11.
		assertEquals(1, activity.pager.getAdapter().getCount());
		assertEquals("Coro juvenil", text(page(), R.id.tv_descr));

		// opened for one video: the activity returns it and closes
		page = open(StubFixture.intent(stub, 1, 13).putExtra("abrir_buscvideo", true).putExtra("indv", 0));
		assertEquals(View.GONE, page.findViewById(R.id.iv_reportar).getVisibility());
		page.findViewById(R.id.iv_elim).performClick();
		confirm();
		StubFixture.idleUntil(() -> !stub.videos.containsKey(13L));
		assertFalse(stub.videos.containsKey(13L));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("13", shadowOf(activity).getResultIntent().getStringExtra("elim_video"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void viewIsRecordedWhenCommentsAreOff() throws Exception {
		// Section 1 shows no comments; the page records a view instead, which the stub stores as
		// video id and viewer id.
		View page = open(StubFixture.intent(stub, 1, 10).putExtra("idsec", 1));
		assertTrue(StubFixture.idleUntil(() -> !stub.views.isEmpty()));
		assertEquals("10 1", stub.views.get(0)[0] + " " + stub.views.get(0)[1]);
		assertEquals(View.GONE, page.findViewById(R.id.ll_coments).getVisibility());
		assertEquals(Player.REPEAT_MODE_OFF, activity.player.getRepeatMode());
	}

	@Test
	public void playlistBadgeReturnsTheOwner() throws Exception {
		View page = open(StubFixture.intent(stub, 1, 10).putExtra("idsec", 1).putExtra("idplaylist", "p1"));
		// The badge shows the owner's video count, which StubFixture counts from the stub's
		// videos. Clicking it returns the owner's id and name to the caller and closes the pager.
		assertEquals("2", text(page, R.id.playlist_badge));
		page.findViewById(R.id.rl_playlist).performClick();
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("2", result.getStringExtra("idusu_abrir"));
		assertEquals("Bruno", result.getStringExtra("nombreusu_abrir"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void outdatedCommenterAvatarsAreDownloadedOnce() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		// A local server that answers 404 to every request and counts them stands in as the image
		// host.
		HttpServer down = HttpServer.create(new InetSocketAddress(0), 0);
		down.createContext("/", ex -> { tries.incrementAndGet(); ex.sendResponseHeaders(404, -1); ex.close(); });
		down.start();
		config.imagesUrl = "http://localhost:" + down.getAddress().getPort();
		open(StubFixture.intent(stub, 1, 10));
		// About a second of idling, so that any retry would have time to show in the count.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		down.stop(0);
		assertEquals("a failed download is not tried again on that page", 1, tries.get());
		// After a failed download, no photo version is stored for user 4.
		assertFalse(prefs.contains("fperfil_4"));

		config.imagesUrl = config.serverUrl;
		View page = open(StubFixture.intent(stub, 1, 10));
		// With the stub as image host, user 4's photo is saved as fperfil_4.jpg and its version
		// "3" is stored under fperfil_4. The avatar view is tagged with that version too.
		assertTrue(StubFixture.idleUntil(() -> "3".equals(prefs.getString("fperfil_4", null))));
		assertTrue(new File(app.getFilesDir(), "fperfil_4.jpg").exists());
		assertEquals("3", rowOf(page, "Hermoso").findViewById(R.id.iv_usucoment).getTag(R.id.idaux2));
		// User 3 has no photo, so nothing is requested and no version is stored.
		assertFalse("no photo, no download", prefs.contains("fperfil_3"));
	}

	@Test
	public void commentsPanelToggleHidesCreateButtonAndPauseClosesIt() throws Exception {
		View page = open(StubFixture.intent(stub, 1, 10, 11));
		View panel = page.findViewById(R.id.ll_coments_content);
		// The create button belongs to the activity, not to the page, so the page must show and
		// hide it.
		View create = activity.findViewById(R.id.fl_crearvid);

		page.findViewById(R.id.ll_coments_icon).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, create.getVisibility());
		page.findViewById(R.id.ll_coments_icon).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, create.getVisibility());

		page.findViewById(R.id.ll_coments_icon).performClick();
		activity.pager.setCurrentItem(1);
		// page() returns another page's view once the swipe has resumed it. The first page's
		// panel, captured above, must then be closed again.
		StubFixture.idleUntil(() -> page() != page);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, create.getVisibility());
	}
}
