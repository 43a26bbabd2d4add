package radio.tvnuevotiempo;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * What the rest of the app does before the video pager opens: settings loaded, an account in
 * the "sh" preferences, and the video list built from the server's videos.
 */
class StubFixture {
	static config app() {
		config app = (config) RuntimeEnvironment.getApplication();
		app.loadSettings();
		return app;
	}

	static void login(StubServer stub, long userId) {
		RuntimeEnvironment.getApplication().getSharedPreferences("sh", Context.MODE_PRIVATE).edit()
				.putLong("idusu", userId).putString("cod", stub.users.get(userId).code).commit();
	}

	/**
	 * The pager's Intent for these videos, as the video list of user viewer opens it.
	 */
	static Intent intent(StubServer stub, long viewer, long... videoIds) {
		ArrayList<VideoItem> videos = new ArrayList<>();
		ArrayList<String> photoVersions = new ArrayList<>();
		for (long id : videoIds) {
			StubServer.Video v = stub.videos.get(id);
			StubServer.User owner = stub.users.get(v.owner);
			VideoItem item = new VideoItem();
			item.id = v.id;
			item.userId = owner.id;
			item.format = v.format;
			item.description = v.description;
			item.likes = stub.likers(v).size();
			item.liked = stub.likers(v).contains(stub.users.get(viewer));
			item.userName = owner.name;
			item.surname = "";
			item.comments = owner.coments;
			item.birthDay = owner.fnacd;
			item.birthMonth = owner.fnacm;
			item.birthYear = owner.fnaca;
			item.privateMessages = owner.privados;
			item.gender = owner.sexo;
			item.videoCount = stub.videos.values().stream().filter(x -> x.owner == owner.id).count() + "";
			videos.add(item);
			photoVersions.add(owner.vfoto);
		}
		return new Intent(RuntimeEnvironment.getApplication(), t_buscvideos_container.class)
				.putExtra("videos", videos).putStringArrayListExtra("vfotos", photoVersions);
	}

	/**
	 * Lets the background tasks answer and their results reach the main thread, until done or
	 * 10 seconds.
	 */
	static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
