/*
 * The video pager: one VideoFragment page per video of its Intent's "videos" extra (an ArrayList
 * of VideoItem, with the owners' photo versions in "vfotos"), opened at "indv". It owns the player
 * and the video cache that the pages share. Extras: abrir_buscvideo (opened for a single video),
 * idsec (the section in config.sections), idplaylist.
 */
package radio.tvnuevotiempo;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

public class t_buscvideos_container extends FragmentActivity {
	Bundle extras;
	int sectionIndex;
	String playlistId;
	/**
	 * Playback waits while either of these is showing.
	 */
	AlertDialog noticeDialog, promptDialog;
	/**
	 * The one player of all pages; each page builds a new one when it resumes.
	 */
	ExoPlayer player;
	SimpleCache cache;
	CacheDataSource.Factory dataSourceFactory;
	ArrayList<VideoItem> videos;
	ArrayList<String> photoVersions;
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_buscvideos_container);

		extras = getIntent().getExtras();
		videos = (ArrayList<VideoItem>) getIntent().getSerializableExtra("videos");
		photoVersions = getIntent().getStringArrayListExtra("vfotos");
		sectionIndex = getIntent().getIntExtra("idsec", 0);
		playlistId = getIntent().getStringExtra("idplaylist");
		if (playlistId == null) {
			playlistId = "";
		}

		cache = new SimpleCache(new File(getCacheDir(), "videos"), new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024));
		dataSourceFactory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory());

		pager = findViewById(R.id.vp_videos);
		showVideos(getIntent().getIntExtra("indv", 0));
	}

	/**
	 * Gives the pager a new adapter over videos (so no page keeps the state of a removed one) and
	 * shows the page at position; only the shown page is resumed.
	 */
	void showVideos(int position) {
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public Fragment getItem(int position) {
				return VideoFragment.newInstance(position, videos.get(position), photoVersions == null ? "0" : photoVersions.get(position));
			}

			@Override
			public int getCount() {
				return videos.size();
			}
		});
		pager.setCurrentItem(position);
	}

	/**
	 * Drops the video's page and, when userId is not empty, every page of that user; the pager
	 * then shows the page that took its place, and the activity closes when none is left.
	 */
	void removeVideo(String videoId, String userId) {
		for (int i = videos.size() - 1; i >= 0; i--) {
			if ((videos.get(i).id + "").equals(videoId) || (videos.get(i).userId + "").equals(userId)) {
				videos.remove(i);
				if (photoVersions != null) {
					photoVersions.remove(i);
				}
			}
		}
		if (videos.isEmpty()) {
			finish();
		} else {
			showVideos(Math.min(pager.getCurrentItem(), videos.size() - 1));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.release();
			player = null;
		}
		cache.release();
	}
}
