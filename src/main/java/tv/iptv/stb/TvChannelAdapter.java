/*
 * Feeds a list view with a flat sequence in which each channel group header is followed by its
 * channels, and groups without channels are skipped. setGroups rebuilds that sequence and notifies
 * the observers the adapter keeps itself. The lookup methods scan the sequence linearly to map
 * channel ids, channel numbers and group ids to positions or objects. Rows use two view types:
 * header rows, which are disabled, and channel rows, whose background, colours and progress bar
 * depend on the focus flag and on the pending and playing channel ids in the shared settings.
 */
package tv.iptv.stb;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ott.iptv_ca2.stb.R;
import tv.iptv.model.Channel;
import tv.iptv.model.ChannelGroup;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.proxy.DeviceUtils;

public class TvChannelAdapter extends BaseAdapter {

    private Context context;
    private iptvTVSTB host;
    /**
     * The adapter keeps its own observer list because registration and notification are overridden
     * below, so only observers added here are ever told of changes.
     */
    private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    // Flat list: each non-empty group followed by its channels
    private ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Chooses which row background getView applies; flipping it redraws every row.
     */
    private boolean focused;
    /**
     * Fetched once in the constructor, while pendingChannel and playingChannel are read on every
     * getView call, so changes to them appear on the next redraw.
     */
    private ApplicationConfiguration.Settings settings;

    public TvChannelAdapter(Context context, iptvTVSTB host) {
        super();
        this.focused = false;
        this.context = context;
        this.host = host;

        settings = ApplicationConfiguration.getInstance().getSettings();
    }

    // Falls back to the first channel position when the id is not found
    public int positionOfChannel(int channelId) {
        // Example: for items [G, A(id 5), B(id 7)], channelId 7 gives 2, channelId 9 gives 1 (the
        // first channel), and a list with no channels gives -1.
        int result = -1;
        int i = 0;
        for (Object item : items) {
            if (isChannel(item)) {
                if (result == -1)
                    result = i;
                if (channelId == ((Channel) item).getId()) {
                    result = i;
                    break;
                }
            }
            i++;
        }
        return result;
    }

    public void setGroups(List<ChannelGroup> groups) {
        // Rebuilds from scratch, so every header added here is followed by at least one channel.
        items.clear();
        for (ChannelGroup group : groups) {
            if (group.getChannels().size() > 0) {
                items.add(group);
                for (Channel ch : group.getChannels()) {
                    items.add(ch);
                }
            }
        }
        // Observers are told only after the list is complete, so any redraw sees the whole new
        // sequence.
        this.notifyDataSetChanged();
    }

    public void setFocused(boolean focus) {
        // Notifies only on an actual change, so repeated calls with the same value cause no
        // redraw.
        if (focused != focus) {
            focused = focus;
            this.notifyDataSetChanged();
        }
    }

    public boolean isGroup(Object item) {
        return item instanceof ChannelGroup;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because header rows are disabled through isEnabled.
        return false;
    }

    public int channelIdByNumber(int number) {
        // Returns the id of the first channel with that display number, or -1 when none matches.
        int result = -1;
        for (Object item : items) {
            if (isChannel(item)) {
                if (number == ((Channel) item).getNumber()) {
                    result = ((Channel) item).getId();
                    break;
                }
            }
        }
        return result;
    }

    public boolean isChannel(Object item) {
        return item instanceof Channel;
    }

    // Id of the group that the item at this position belongs to
    public int groupIdAt(int position) {
        int result = -1;
        // Walks back to the nearest header; because every channel follows its own header, that
        // header is its group. Example: in [G(3), A, B], position 2 checks B, then A, then G, and
        // returns 3. A header position returns its own id, and a position past the end throws from
        // items.get.
        while (position >= 0) {
            if (isGroup(items.get(position))) {
                result = ((ChannelGroup) items.get(position)).getId();
                break;
            }
            position--;
        }
        return result;
    }

    // Falls back to the first group position when the id is not found
    public int positionOfGroup(int groupId) {
        // Example: in [G(2), A, G(4), B], groupId 4 gives 2, and an unknown id gives 0 (the first
        // header).
        int result = -1;
        int i = 0;
        for (Object item : items) {
            if (isGroup(item)) {
                if (result == -1)
                    result = i;
                if (groupId == ((ChannelGroup) item).getId()) {
                    result = i;
                    break;
                }
            }
            i++;
        }
        return result;
    }

    public Channel findChannel(int channelId) {
        // Returns null when no channel has that id.
        Channel result = null;
        for (Object item : items) {
            if (isChannel(item)) {
                if (channelId == ((Channel) item).getId()) {
                    result = (Channel) item;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Channel ids are returned unchanged, while a group with id 2 gets 2 + 0x1000 = 4098.
        // hasStableIds relies on these values.
        Object o = getItem(position);
        if (o != null) {
            if (isChannel(o))
                return ((Channel) o).getId();
            // Offset keeps group ids apart from channel ids
            if (isGroup(o))
                return ((ChannelGroup) o).getId() + 0x1000;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 0 and channels type 1, matching getViewTypeCount, so a recycled
        // convertView always has the layout of the row being drawn.
        Object o = getItem(position);
        if (o != null) {
            if (isChannel(o))
                return 1;
            if (isGroup(o))
                return 0;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        Object o = getItem(position);
        if (o != null) {

            if (isChannel(o)) {

                final Channel channel = (Channel) o;
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.iptv_stb_tv_list_item, null);
                }
                // In the focused list every row uses the normal selector; when unfocused, the
                // pending channel keeps a distinct background so it stays visible.
                if (focused) {
                    convertView.findViewById(R.id.tvItemLayout).setBackgroundResource(R.drawable.tv_selector);
                } else {
                    if (settings.pendingChannel == channel.getId())
                        convertView.findViewById(R.id.tvItemLayout).setBackgroundResource(R.drawable.tv_selector_selected_unfocused);
                    else
                        convertView.findViewById(R.id.tvItemLayout).setBackgroundResource(R.drawable.tv_selector_unfocused);
                }
                // On the playing channel the name is yellow and the number is black on yellow; on
                // other channels the name is white and the number is yellow on a transparent
                // background.
                int txtColor = (settings.playingChannel == channel.getId()) ? Color.YELLOW : Color.WHITE;

                ((TextView) convertView.findViewById(R.id.tvChannelNumber)).setText(Integer.toString(channel.getNumber()));
                ((TextView) convertView.findViewById(R.id.tvChannelNumber)).setBackgroundColor((settings.playingChannel != channel.getId()) ? Color.TRANSPARENT : Color.YELLOW);
                ((TextView) convertView.findViewById(R.id.tvChannelNumber)).setTextColor((settings.playingChannel != channel.getId()) ? Color.YELLOW : Color.BLACK);
                ((TextView) convertView.findViewById(R.id.tvChannelName)).setText(channel.getName());
                ((TextView) convertView.findViewById(R.id.tvChannelName)).setTextColor(txtColor);

                ImageView img = (ImageView) convertView.findViewById(R.id.tvImage);
                // Clears the recycled image first, so the previous row's logo does not show while
                // the new one loads.
                img.setImageResource(0);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(channel.getLogoUrl(), img, ApplicationConfiguration.getInstance().getDisplayOptions(), ApplicationConfiguration.getInstance().getImageLoadListener());

                convertView.findViewById(R.id.tvRec).setVisibility((channel.getRecordFlag() == 1) ? View.VISIBLE : View.INVISIBLE);

                ((TextView) convertView.findViewById(R.id.tvChannelProgramm)).setText(channel.getProgramTitle());

                TextView timeText = (TextView) convertView.findViewById(R.id.tvChannelSS);
                NumberProgressBar progressBar = (NumberProgressBar) convertView.findViewById(R.id.tvChannelPos);
                LinearLayout progressLayout = (LinearLayout) convertView.findViewById(R.id.tvChannelProgressLayout);
                // Times are epoch seconds and are multiplied by 1000 for Date. A start time of
                // zero or less hides both the time text and the progress bar.
                if (channel.getStartTime() > 0) {
                    Date startDate = new Date(1000L * channel.getStartTime());
                    // HH:mm gives 24-hour times in the device's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
                    String time = sdf.format(startDate);
                    if (channel.getEndTime() > 0) {
                        Date endDate = new Date(1000L * channel.getEndTime());
                        time += " - " + (new SimpleDateFormat("HH:mm", Locale.UK)).format(endDate);
                        long nowTime = DeviceUtils.getServerTimeSeconds();
                        // Clamped to 0..100. Example: start 1000, end 4600, server time 1900 gives
                        // ceil(100 * 900 / 3600) = 25.
                        progressBar.setProgress((nowTime <= channel.getStartTime()) ? 0 :
                                (nowTime >= channel.getEndTime()) ? 100 : (int) Math.ceil(100.0 * (nowTime - channel.getStartTime()) / (channel.getEndTime() - channel.getStartTime())));
                        progressLayout.setVisibility(View.VISIBLE);
                    } else {
                        progressLayout.setVisibility(View.GONE);
                    }
                    timeText.setText(time);
                } else {
                    timeText.setText("");
                    progressLayout.setVisibility(View.GONE);
                }
                timeText.setTextColor(Color.WHITE);

                ((TextView) convertView.findViewById(R.id.tvChannelProgramm)).setTextColor(Color.WHITE);

                // The EPG marker shows only when the channel has EPG data.
                convertView.findViewById(R.id.tvChannelEPG).setVisibility((channel.getEpg() == null) ? View.GONE : View.VISIBLE);

                result = convertView;

            } else if (isGroup(o)) {
                ChannelGroup group = (ChannelGroup) o;
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.iptv_stb_tv_group_item, null);
                }
                ((TextView) convertView.findViewById(R.id.tvGroupName)).setText(group.getName());
                result = convertView;
            }
        }
        // Stays null if the item at this position is null.
        return result;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        // Only channel rows can be selected or clicked; headers cannot.
        Object o = getItem(position);
        return ((o != null) && isChannel(o));
    }

    @Override
    public void notifyDataSetChanged() {
        // Observers are called synchronously, in registration order.
        for (DataSetObserver o : observers) {
            o.onChanged();
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Registering the same observer twice adds it twice, so it is notified twice per change.
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Removes only one occurrence, and does nothing for an observer that was never registered.
        observers.remove(observer);
    }
}
