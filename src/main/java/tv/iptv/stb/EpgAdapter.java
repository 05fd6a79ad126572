/*
 * Fills an EPG list of Program rows. Each row shows a start time, a name and a record icon, with
 * colours marking the program on air and the one at the timeshift position. setPrograms replaces
 * the whole list and stores the recording settings and reference time that later getView calls
 * read. setFocused switches the background of every row. Times are in seconds, and server time is
 * read again on each draw.
 */
package tv.iptv.stb;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ott.iptv_ca2.stb.R;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.model.Program;
import tv.iptv.proxy.DeviceUtils;

public class EpgAdapter extends ArrayAdapter<Program> {

    private boolean recordingEnabled;
    private int recordWindowHours;
    /**
     * In seconds, as passed to setPrograms; start times before it are shown in parentheses.
     */
    private long referenceTime;

    private iptvTVSTB activity;

    /**
     * Selects between the focused and unfocused row backgrounds in getView.
     */
    private boolean focused = false;
    private ApplicationConfiguration.Settings settings = ApplicationConfiguration.getInstance().getSettings();

    public EpgAdapter(iptvTVSTB activity) {
        super(activity, R.layout.iptv_stb_epg_item, R.id.epgName, new ArrayList<Program>());
        this.activity = activity;
    }

    private String formatTime(long timeSec) {
        // Seconds are scaled to milliseconds; the HH:mm text is formatted in the device's default
        // time zone.
        Date itDate = new Date(timeSec * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.UK);
        String dateFormatted = formatter.format(itDate);
        return timeSec < referenceTime ? "(" + dateFormatted + ")" : dateFormatted;
    }

    /**
     * The recording flags and reference time apply to rows drawn after this call.
     */
    public void setPrograms(ArrayList<Program> aPrograms, long currentTime, boolean isRecordingEnabled, int recordHours) {
        recordingEnabled = isRecordingEnabled;
        recordWindowHours = recordHours;
        referenceTime = currentTime;
        clear();
        addAll(aPrograms);
    }

    public void setFocused(boolean focused) {
        // Notifies only on a real change, because the swap forces every row to be redrawn.
        if(this.focused != focused) {
            this.focused = focused;
            this.notifyDataSetChanged();
        }
    }

    public boolean isRecordable(Program program) {
        return isRecordable(program, DeviceUtils.getServerTimeSeconds());
    }

    /**
     * Requires recording to be enabled, an archive time at least 20 s in the past, and an archive
     * time inside the last recordWindowHours. For example, with 24 hours and now = 100000, an
     * archiveTime of 20000 passes, since 100000 > 20020 and 20000 > 13600.
     */
    public boolean isRecordable(Program program, long currentTimeSeconds) {
        return currentTimeSeconds > program.getArchiveTime() + 20
                && recordingEnabled
                && program.getArchiveTime() > currentTimeSeconds - (recordWindowHours * 3600);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.iptv_stb_epg_item, null);
        }
        if(focused) convertView.findViewById(R.id.epgItemLayout).setBackgroundResource(R.drawable.tv_selector);
        else convertView.findViewById(R.id.epgItemLayout).setBackgroundResource(R.drawable.tv_selector_unfocused_clear);

        // Read once so that the record check and the on-air colour in this row use the same
        // instant.
        long currentTimeSeconds = DeviceUtils.getServerTimeSeconds();
        
        // Set record button
        View recButton = convertView.findViewById(R.id.epgRec);
        if(isRecordable(getItem(position), currentTimeSeconds)) recButton.setVisibility(View.VISIBLE);
        else recButton.setVisibility(View.INVISIBLE);

        // Set program time
        TextView epgTimeText = (TextView) convertView.findViewById(R.id.epgTime);

        // Set the background for the currently on air
        // show.
        if(position < getCount()) {
            if(currentTimeSeconds >= getItem(position).getStartTime() && currentTimeSeconds < getItem(position).getEndTime()) {
                epgTimeText.setTextColor(Color.YELLOW);
                epgTimeText.setBackgroundColor(Color.TRANSPARENT);
            }
            else {
                epgTimeText.setTextColor(Color.WHITE);
                epgTimeText.setBackgroundColor(Color.TRANSPARENT);
            }

            // Highlight the program being played in timeshift
            long timeshiftPosition = settings.getTimeshiftPosition();
            // Set after the on-air colours, so it overrides them, but only while the playing and
            // pending channels match and the timeshift position falls inside this program.
            if((timeshiftPosition > 0) && (settings.playingChannel == settings.pendingChannel)
                    && (timeshiftPosition >= getItem(position).getStartTime())
                    && (timeshiftPosition < getItem(position).getEndTime())) {
                epgTimeText.setTextColor(Color.BLACK);
                epgTimeText.setBackgroundColor(Color.YELLOW);
            }

        } else {
            epgTimeText.setTextColor(Color.WHITE);
            epgTimeText.setBackgroundColor(Color.TRANSPARENT);
        }

        // Set program name
        String name =  getItem(position).getName();
        // Only the text before the first carriage return is shown.
        int lineEnd = name.indexOf('\r');
        if(lineEnd >= 0) name = name.substring(0, lineEnd);
        TextView epgNameText = (TextView) convertView.findViewById(R.id.epgName);
        epgNameText.setText(name);
        convertView.setTag(Integer.valueOf(position));

        // Set time of program
        epgTimeText.setText(formatTime(getItem(position).getStartTime()));

        return convertView;
    }
}
