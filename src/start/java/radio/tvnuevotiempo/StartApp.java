/*
 * The start runner (mvn -q -Pstart test): the app's host is Android, here Robolectric. It starts
 * the stub server on the port of the settings' serverUrl, logs in as user 1 of stubs/seed.txt,
 * opens t_buscvideos_container on the stub's videos, lets the first page load its comments and
 * likes, and prints what the page shows.
 */
package radio.tvnuevotiempo;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.file.Paths;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StubFixture.app();
		StubServer stub = new StubServer(new URL(config.serverUrl).getPort(), Paths.get("stubs/seed.txt"));
		try {
			StubFixture.login(stub, 1);
			t_buscvideos_container activity = Robolectric.buildActivity(t_buscvideos_container.class,
					StubFixture.intent(stub, 1, stub.videos.keySet().stream().mapToLong(Long::longValue).toArray())).setup().get();
			View page = activity.findViewById(R.id.ll_todo);
			LinearLayout rows = page.findViewById(R.id.ll_coments);
			StubFixture.idleUntil(() -> rows.getChildCount() > 0 && page.findViewById(R.id.ll_coments_icon).getVisibility() == View.VISIBLE);

			System.out.println("owner:       " + text(page, R.id.tv_nombre));
			System.out.println("description: " + text(page, R.id.tv_descr));
			System.out.println("likes:       " + text(page, R.id.tv_likes) + text(page, R.id.tv_likes_n));
			System.out.println("comments:    " + text(page, R.id.tv_comments_n));
			for (int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				System.out.println("  " + text(row, R.id.tv_nombrecoment) + " (" + text(row, R.id.tv_fcoment) + "): " + text(row, R.id.tv_coment));
			}
			System.out.println("more:        " + (page.findViewById(R.id.fl_mascoments).getVisibility() == View.VISIBLE));
			System.out.println("media URL:   " + activity.player.getCurrentMediaItem().localConfiguration.uri);
		} finally {
			stub.stop();
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
