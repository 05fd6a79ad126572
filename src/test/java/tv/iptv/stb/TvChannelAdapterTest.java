/*
 * Checks TvChannelAdapter's flat row layout, in which each non-empty group gives a header row
 * followed by its channel rows. The test checks the lookups between positions, groups, channels
 * and channel numbers, along with row types, enabled state and item ids. A DataSetObserver counts
 * notifications from setGroups and setFocused, and the adapter is finally cleared with an empty
 * list.
 */
package tv.iptv.stb;

import static org.junit.Assert.*;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.iptv.model.Channel;
import tv.iptv.model.ChannelGroup;

@RunWith(RobolectricTestRunner.class)
public class TvChannelAdapterTest {

    /**
     * Takes channel data as (id, number) pairs: group(2, 10, 5, 11, 7) holds channel 10 numbered 5
     * and channel 11 numbered 7.
     */
    private static ChannelGroup group(int id, int... idAndNumber) {
        ArrayList<Channel> channels = new ArrayList<Channel>();
        for (int i = 0; i < idAndNumber.length; i += 2) {
            Channel c = new Channel();
            c.setId(idAndNumber[i]);
            c.setChannelNumber(idAndNumber[i + 1]);
            channels.add(c);
        }
        ChannelGroup g = new ChannelGroup();
        g.setId(id);
        g.setChannels(channels);
        return g;
    }

    @Test
    public void positionsAndLookupsFollowTheFlatList() {
        TvChannelAdapter adapter = new TvChannelAdapter(RuntimeEnvironment.getApplication(), null);
        // An array, so the anonymous observer can increment it.
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Rows: 0 group 2, 1 ch 10, 2 ch 11, 3 group 3, 4 ch 20, 5 ch 21; the empty group 1 has no row.
        adapter.setGroups(Arrays.asList(group(1), group(2, 10, 5, 11, 7), group(3, 20, 7, 21, 9)));
        assertEquals(1, changes[0]);
        assertEquals(6, adapter.getCount());

        assertEquals(2, adapter.positionOfChannel(11));
        assertEquals(5, adapter.positionOfChannel(21));
        // An unknown channel id is expected to map to position 1, the first channel row.
        assertEquals(1, adapter.positionOfChannel(99));
        assertEquals(3, adapter.positionOfGroup(3));
        // Group 1 has no row, and 0 is expected for it.
        assertEquals(0, adapter.positionOfGroup(1));
        assertEquals(2, adapter.groupIdAt(0));
        assertEquals(2, adapter.groupIdAt(2));
        assertEquals(3, adapter.groupIdAt(4));
        assertEquals(11, adapter.channelIdByNumber(7));
        assertEquals(21, adapter.channelIdByNumber(9));
        assertEquals(-1, adapter.channelIdByNumber(6));
        assertEquals(20, adapter.findChannel(20).getId());
        assertNull(adapter.findChannel(2));

        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));
        assertEquals(0, adapter.getItemViewType(3));
        assertEquals(1, adapter.getItemViewType(4));
        // A header's item id is the group id plus 0x1000, so group 3 gives 4099, while a channel
        // row's id is the channel id.
        assertEquals(3 + 0x1000, adapter.getItemId(3));
        assertEquals(20, adapter.getItemId(4));

        // Setting the same focus value twice is expected to notify only once, bringing the count
        // to 2.
        adapter.setFocused(true);
        adapter.setFocused(true);
        assertEquals(2, changes[0]);
        // After clearing, the adapter is empty and channel lookups return -1.
        adapter.setGroups(new ArrayList<ChannelGroup>());
        assertTrue(adapter.isEmpty());
        assertEquals(-1, adapter.positionOfChannel(10));
    }
}
