package tv.iptv.stb;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ott.iptv_ca2.stb.R;

/** The VOD screen driven by remote keys: browsing, playing a film, favourites. */
public class VodJobsTest extends JobTest {

    /** Logs in, turns the main carousel to its VOD page and opens it. */
    private void openVod() throws InterruptedException {
        logIn("demo", "demo123");
        key(KEYCODE_DPAD_LEFT);
        key(KEYCODE_ENTER);
        assertEquals(ScreenType.SP_VOD, activity.screen);
    }

    /** A view of the VOD screen (the TV screen has views with the same ids). */
    private View vod(int id) {
        View v = activity.findViewById(R.id.vodSelectLayout);
        while (((View) v.getParent()).getId() != R.id.fragmentContainer)
            v = (View) v.getParent();
        return v.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) vod(id)).getText().toString();
    }

    private boolean shown(int id) {
        return vod(id).getVisibility() == View.VISIBLE;
    }

    /**
     * D-pad RIGHT where neither the app nor the focused view takes it: on a device the window
     * (ViewRootImpl) then moves the focus right, a step key() skips by dispatching to the activity.
     */
    private void focusRight() throws InterruptedException {
        key(KEYCODE_DPAD_RIGHT);
        View focus = activity.getWindow().getDecorView().findFocus();
        focus.focusSearch(View.FOCUS_RIGHT).requestFocus(View.FOCUS_RIGHT);
        settle();
    }

    private Map<String, String> last(String name) {
        List<Map<String, String>> sent = server.requests(name);
        return sent.get(sent.size() - 1);
    }

    @Test
    public void browseListsGenresSearchDetailsAndBack() throws Exception {
        openVod();
        AdapterView<?> grid = (AdapterView<?>) vod(R.id.vodListView);
        // "Last" is the first category: its first page, then the second for the cells past 20.
        key(KEYCODE_ENTER);
        await(() -> server.requests("vod_list").size() == 2 && grid.getCount() == 25);
        assertEquals("last", last("vod_list").get("type"));
        assertEquals("20", last("vod_list").get("nums"));
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(server.requests("vod_list").get(0).get("page"), last("vod_list").get("page")));
        // Seven posters a row: three rows down is the 22nd newest film, which came on page 2.
        for (int i = 0; i < 3; i++)
            key(KEYCODE_DPAD_DOWN);
        assertEquals(21, grid.getSelectedItemPosition());
        assertEquals("Old Letters", text(R.id.vodListDetailsText));
        // Details from vod_info, then the film's videos.
        key(KEYCODE_ENTER);
        await(() -> text(R.id.vodVideoDetailDescription).contains("M. Nowak"));
        assertEquals("23", last("vod_info").get("id"));
        assertEquals("Old Letters", text(R.id.vodVideoDetailCaption));
        assertTrue(text(R.id.vodVideoDetailDescription).startsWith("Letters found in an attic."));
        key(KEYCODE_ENTER);
        assertTrue(shown(R.id.vodVideosListLayout));
        assertEquals(1, ((AdapterView<?>) vod(R.id.vodVideosList)).getCount());
        // BACK: videos, details, list, categories.
        key(KEYCODE_BACK);
        assertTrue(shown(R.id.vodVideoDetailLayout));
        key(KEYCODE_BACK);
        assertTrue(shown(R.id.vodListLayout));
        key(KEYCODE_BACK);
        assertTrue(shown(R.id.vodFoldersLayout));

        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_ENTER);
        // "Best": the highest rated first.
        await(() -> "best".equals(last("vod_list").get("type")) && text(R.id.vodListDetailsText).equals("The Lighthouse Keeper"));
        key(KEYCODE_BACK);

        // Genres (categories: last, best, favourites, genres, search): the list, then one genre.
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_ENTER);
        AdapterView<?> genres = (AdapterView<?>) vod(R.id.vodGenresListView);
        await(() -> genres.getCount() == 5);
        assertEquals(1, server.requests("vod_genres").size());
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_ENTER);
        await(() -> "1".equals(last("vod_list").get("genre")) && grid.getCount() == 8);
        // Back to the genres and on to the next: until the server answers, the grid holds none of
        // the old rows.
        key(KEYCODE_BACK);
        key(KEYCODE_DPAD_DOWN);
        synchronized (server) {
            key(KEYCODE_ENTER);
            assertEquals(0, grid.getCount());
        }
        await(() -> "2".equals(last("vod_list").get("genre")) && grid.getCount() == 10);
        key(KEYCODE_BACK);
        key(KEYCODE_BACK);

        // Search: "egg" typed on the on-screen keyboard, whose highlight starts on "1".
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_ENTER);
        int[] keys = {KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER, // e
            KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER, KEYCODE_ENTER, // g g
            KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT}; // Search
        for (int k : keys)
            key(k);
        assertEquals("egg", text(R.id.vodSearchEdit));
        key(KEYCODE_ENTER);
        await(() -> "egg".equals(last("vod_list").get("query")) && grid.getCount() == 1);
        key(KEYCODE_BACK);
        assertTrue(shown(R.id.vodSearchLayout));
        // The same search again: until the answer, the grid holds no old row.
        int searches = server.requests("vod_list").size();
        synchronized (server) {
            key(KEYCODE_ENTER);
            assertEquals(0, grid.getCount());
        }
        await(() -> server.requests("vod_list").size() == searches + 1 && grid.getCount() == 1);
        key(KEYCODE_BACK);
        key(KEYCODE_BACK);
        assertTrue(shown(R.id.vodFoldersLayout));
        assertEquals(ScreenType.SP_VOD, activity.screen);
        key(KEYCODE_BACK);
        assertEquals(ScreenType.SP_MAIN, activity.screen);
    }

    @Test
    public void playSeekPauseAndNextEpisode() throws Exception {
        openVod();
        key(KEYCODE_ENTER);
        await(() -> ((AdapterView<?>) vod(R.id.vodListView)).getCount() == 25);
        // The third newest film has three episodes in hd.
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_ENTER);
        await(() -> !server.requests("vod_info").isEmpty());
        key(KEYCODE_ENTER);
        await(() -> ((AdapterView<?>) vod(R.id.vodVideosList)).getCount() == 5);
        key(KEYCODE_ENTER);
        assertEquals("201", last("vod_geturl").get("fileid"));
        await(() -> activity.player != null && activity.player.getPlaybackState() == 4 && !shown(R.id.vodLoading));
        assertEquals(1, server.requests("/vod/201").size());
        assertTrue(activity.playingUrl.endsWith("/vod/201"));

        key(KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(shown(R.id.pauseLayout));
        long paused = activity.getPlaybackPosition();
        step(500);
        assertEquals(paused, activity.getPlaybackPosition());
        // RIGHT moves a minute ahead, OK commits it.
        key(KEYCODE_DPAD_RIGHT);
        assertTrue(shown(R.id.seekFrame));
        assertEquals("+00:01:00", text(R.id.seekTimeText));
        key(KEYCODE_ENTER);
        assertFalse(shown(R.id.seekFrame));
        assertEquals(paused + 60000, activity.getPlaybackPosition());
        ExoPlayerWrapper player = activity.player;
        key(KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(shown(R.id.pauseLayout));
        step(500);
        assertTrue(player.getCurrentPosition() > paused + 60000);

        // At the end of the stream the next hd episode plays.
        await(() -> server.requests("vod_geturl").size() == 2);
        assertEquals("202", last("vod_geturl").get("fileid"));
        await(() -> server.requests("/vod/202").size() == 1);
    }

    @Test
    public void favouritesAddAndRemove() throws Exception {
        openVod();
        // The newest film is not among the account's favourites [3, 7].
        key(KEYCODE_ENTER);
        await(() -> ((AdapterView<?>) vod(R.id.vodListView)).getCount() == 25);
        key(KEYCODE_ENTER);
        await(() -> text(R.id.vodVideoDetailCaption).equals("Cafe Comedy Night"));
        assertEquals("Add to favorites", text(R.id.vodVideoDetailFavButton));
        focusRight();
        key(KEYCODE_ENTER);
        await(() -> !server.requests("vod_favadd").isEmpty());
        assertEquals("24", last("vod_favadd").get("id"));
        await(() -> "Added to favourites".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(3, 7, 24), server.account("demo").favourites);

        // The favourites list now ends with it; its button removes it.
        key(KEYCODE_BACK);
        key(KEYCODE_BACK);
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_ENTER);
        await(() -> ((AdapterView<?>) vod(R.id.vodListView)).getCount() == 3);
        assertEquals(1, server.requests("vod_favlist").size());
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_ENTER);
        await(() -> text(R.id.vodVideoDetailCaption).equals("Cafe Comedy Night"));
        assertEquals("Remove from favorites", text(R.id.vodVideoDetailFavButton));
        focusRight();
        key(KEYCODE_ENTER);
        await(() -> !server.requests("vod_favsub").isEmpty());
        assertEquals("24", last("vod_favsub").get("id"));
        await(() -> server.account("demo").favourites.equals(Arrays.asList(3, 7)));
    }
}
