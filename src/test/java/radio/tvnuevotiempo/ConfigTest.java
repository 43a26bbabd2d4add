/*
 * Checks config's date and colour helpers and the settings loaded from assets. Robolectric
 * supplies Color and the assets. The default time zone that one test changes is restored after
 * every test.
 */
package radio.tvnuevotiempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/**
 * The settings and the date and colour rules that every page rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	/**
	 * JUnit builds a new instance for each test, so this holds the zone from before that test's
	 * body runs.
	 */
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void datesMoveBetweenLocalAndServerTime() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/Lima"));
		// Lima is UTC-5 all year, so 10:00 local becomes 15:00 server time. 22:00 on 31 Dec 26
		// becomes 03:00 on 1 Jan 27, and 615 moves it back.
		assertEquals("1812261500", config.toServerDate("1812261000"));
		assertEquals("0101270300", config.toServerDate("3112262200"));
		assertEquals("3112262200", config.toLocalDate("0101270300"));
		assertEquals("not a date", config.toLocalDate("not a date"));
	}

	@Test
	public void colours() {
		assertEquals("FF1565C0", config.resolveColor("FFE0E0E0", "FF1565C0"));
		assertEquals("FFE0E0E0", config.resolveColor("FFE0E0E0", ""));
		assertTrue(config.isLightColor("#FFE0E0E0"));
		assertFalse(config.isLightColor("#FF1565C0"));
		// 300x200 into 75x100 gives scale min(0.25, 0.5) = 0.25 and width 75. 200x400 gives
		// min(0.375, 0.25) = 0.25 and width 50.
		assertEquals(75, config.targetWidth(300, 200, 75, 100));
		assertEquals(50, config.targetWidth(200, 400, 75, 100));
	}

	@Test
	public void settingsFileGivesServerAndSections() {
		config app = StubFixture.app();
		assertEquals("http://localhost:8090", config.serverUrl);
		assertEquals(config.serverUrl, config.imagesUrl);
		assertEquals(-1, app.currentSection);
		assertEquals(1, app.sections[0].commentsMode);
		assertTrue(app.sections[1].autoAdvance);
	}
}
