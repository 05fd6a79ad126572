/*
 * Drives the TV screen of a set-top-box interface: a lists panel (categories, channels, programme
 * guide), an info panel for the current channel and programme, and overlays for seeking,
 * channel-number entry, a parental PIN and on-screen controls. The activity supplies the adapters,
 * the program cache and the list listeners, and calls into this fragment to move focus, switch
 * overlays, step the guide date and refresh programme info. View fields stay null until
 * onCreateView runs, so most methods first check a view or isCategoryListReady. Current-programme
 * titles for channel rows are fetched in bulk by requestChannelPrograms and written back into the
 * adapter's Channel objects by EpgResponseHandler, both holding the adapter's lock. selectedIndex,
 * epgSelectedPosition, selectedDate and epgNavType carry the selection between calls, and
 * setSelectedIndex mirrors the index into settings.pendingChannel.
 */
package tv.iptv.stb;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ott.iptv_ca2.stb.R;
import tv.iptv.model.Channel;
import tv.iptv.model.ChannelEpg;
import tv.iptv.model.ChannelGroup;
import tv.iptv.model.ChannelList;
import tv.iptv.model.Program;
import tv.iptv.callback.ResultCallback;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.proxy.DeviceUtils;
import tv.iptv.proxy.Logger;
import tv.iptv.task.EpgCurrentTask;

@SuppressLint("ValidFragment")
public class TvFragment extends android.support.v4.app.Fragment {
    /**
     * Which overlay is shown over the picture; applyScreenState makes at most one of the seek,
     * channel-number, password and on-screen-control frames visible, and TVFS_NORMAL hides all
     * four.
     */
    public enum ScreenState
    {
        TVFS_NORMAL,
        TVFS_SEEK,
        TVFS_CHANNEL_NUM,
        TVFS_PASSWORD,
        TVFS_ONSCREEN_CONTROLS
    }

    /**
     * Which of the three lists holds key focus; updateListFocus makes exactly that list focusable
     * and requests focus on it.
     */
    public enum ListFocus
    {
        TVL_CATEGORIES,
        TVL_CHANNELS,
        TVL_EPG
    }

    /**
     * How the guide list should be positioned after its contents change; updateEpgPosition picks
     * the row to centre from this value.
     */
    public enum EpgNavType
    {
        TVEN_NONE,
        TVEN_CHANGE_CHANNEL,
        TVEN_NEXT,
        TVEN_PREV,
        TVEN_PAGE_CHANGE
    }

    /**
     * Receives the result of the bulk current-programme request and copies the first programme of
     * each matching channel into the channel rows of the channel adapter.
     */
    private class EpgResponseHandler implements ResultCallback
    {
        TvFragment        fragment;

        public EpgResponseHandler(iptvTVSTB activity,
                                    TvFragment fragment)
        {
            // Assigns the activity to the enclosing fragment's field, so the handler and fragment
            // share one activity reference.
            TvFragment.this.stbActivity = activity;
            this.fragment = fragment;
        }

        @Override
        public void onResult(Object response,
                             String errText)
        {
            // When the activity reports the response as an API error, the rows are left untouched.
            if (stbActivity.handleApiError(response))
                return;

            Boolean updated = false;
            ChannelList channelList = (ChannelList)response;
            if (channelList != null)
            {
                ArrayList<ChannelEpg> channels = channelList.getChannels();

                // Locks the same adapter object that requestChannelPrograms locks while reading
                // rows, so row updates and the scan for stale rows do not interleave.
                synchronized (fragment.channelAdapter)
                {
                    for (int i = 0; i < channelAdapter.getCount(); i++)
                    {
                        // Only rows of view type 1 are cast to Channel; other row types in the
                        // same adapter are skipped.
                        if (channelAdapter.getItemViewType(i) == 1)
                        {
                            Channel channel = (Channel)channelAdapter.getItem(i);
                            if (channel != null)
                            {
                                // Keeps the low 24 bits of the raw id, the same masking used when
                                // the request ids were built, so ids compare equal. For example
                                // 0x05000123 becomes 0x000123, that is 291.
                                int channelId = (int)(channel.getRawId() & 0x00ffffff);
                                // The inner loop does not stop at the first match, so if the
                                // response holds the same channel id twice, the later entry with
                                // programmes wins.
                                for (int j = 0; j < channels.size(); j++)
                                {
                                    ChannelEpg channelEpg = channels.get(j);
                                    if (channelEpg.getChannelId() == channelId)
                                    {
                                        ArrayList<Program> programs = channelEpg.getPrograms();
                                        if (programs.size() > 0)
                                        {
                                            updated = true;
                                            Program epg = programs.get(0);
                                            channel.setProgramTitle(epg.getTitle());
                                            channel.setProgramStart(epg.getStart());
                                            channel.setProgramEnd(epg.getEnd());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The adapter is notified only when at least one row really changed, avoiding a
                // list redraw for an empty or unmatched response.
                if (updated)
                    fragment.channelAdapter.notifyDataSetChanged();
            }
            else
                stbActivity.showToast(stbActivity.getString(R.string.server_response_corr), true);
        }
    }

    /**
     * Shared with EpgResponseHandler, whose constructor assigns it as well.
     */
    private iptvTVSTB          stbActivity;
    private TvChannelAdapter   channelAdapter;
    private EpgAdapter         epgAdapter;
    private CategoryAdapter    categoryAdapter;
    private ProgramCache  epgProvider;
    private FrameLayout        mainFrame;

    private FrameLayout        categoriesSpace;
    private FrameLayout        categoriesLayout;
    /**
     * Public so the activity can read list state; null until onCreateView, which is what
     * isCategoryListReady tests.
     */
    public ListView            categoriesList;

    private FrameLayout        epgSpace;
    private FrameLayout        epgLayout;
    public ListView            epgList;
    private TextView           epgDate;

    public ListView            channelsList;

    private LinearLayout       infoFrame;
    private FrameLayout        listsFrame;

    private TextView           channelNumberText;
    private ImageView          channelImage;
    private TextView           channelNameText;
    private TextView           localTimeText;
    private TextView           progDescriptionText;
    private TextView           progTimeText;
    private TextView           progPosPercText;
    private TextView           progPosTimeText;
    private NumberProgressBar  progPosBar;

    private LinearLayout       seekFrame;
    private LinearLayout       channelNumFrame;
    private RelativeLayout     pauseLayout;
    private RelativeLayout     passwordLayout;
    private RelativeLayout     onscreenControlsFrame;
    private TextView           seekTimeText;
    private TextView           channelNumText;
    private EditText           passwordEdit;
    @SuppressWarnings("FieldCanBeLocal")
    private Button             pwdCancelButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageView          epgSearchImage;

    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton        pauseButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton        oscRightButton;

    /**
     * Tag passed to Logger for every log line from this fragment.
     */
    private String             logTag = "iptvTVTVFragment";

    /**
     * True only after onCreateView has bound the views, because categoriesList is assigned there
     * and never cleared.
     */
    private boolean isCategoryListReady()
    {
        return categoriesList != null;
    }

    /**
     * Stores the collaborators only; no views exist yet, and everything that touches widgets must
     * wait for onCreateView.
     */
    public TvFragment(iptvTVSTB                activity,
                            TvChannelAdapter   channelAdapter,
                            EpgAdapter         epgAdapter,
                            CategoryAdapter    categoryAdapter,
                            ProgramCache      epgProvider)
    {
        this.stbActivity = activity;
        this.channelAdapter = channelAdapter;
        this.epgAdapter = epgAdapter;
        this.categoryAdapter = categoryAdapter;
        this.epgProvider = epgProvider;
    }

    private ScreenState       screenState = ScreenState.TVFS_NORMAL;
    private ListFocus         listFocus = ListFocus.TVL_CHANNELS;
    private EpgNavType        epgNavType = EpgNavType.TVEN_NONE;
    /**
     * Channel index chosen in the channel list, or -1 before any selection; also copied to
     * settings.pendingChannel by setSelectedIndex.
     */
    private int               selectedIndex = -1;
    /**
     * Row of the guide list used for programme info, or -1 when no guide row is selected; values
     * outside the adapter range are treated as no selection.
     */
    private int               epgSelectedPosition = -1;
    /**
     * Values up to one year of seconds, such as this -1 or the 0 set by setDateToday, are replaced
     * with today's start by updateDateHeader.
     */
    private long              selectedDate = -1; // Current date, 0:00
    /**
     * Set by selectChannel and consumed by restoreListsLayout, which then loads the guide for the
     * new channel.
     */
    private boolean           channelChangePending = false;
    private boolean infoExpanded = false;

    private ApplicationConfiguration.Settings settings =
            ApplicationConfiguration.getInstance().getSettings();

    /**
     * Count shown on the password cancel button; set to 21 when the password overlay opens and
     * lowered by removePasswordDigit.
     */
    private int  pinCountdown = 0;

    /**
     * Takes epoch seconds, multiplies by 1000 for Date, and formats both ends as hours and minutes
     * in the device time zone, giving text like "20:00 - 21:30".
     */
    private String formatTimeRange(long start,
                                   long end)
    {
        Date tmDate = new Date(start * 1000);
        @SuppressLint("SimpleDateFormat")
        String timeFrom = new SimpleDateFormat("HH:mm", Locale.UK).format(tmDate);

        tmDate = new Date(end * 1000);
        @SuppressLint("SimpleDateFormat")
        String timeTo = new SimpleDateFormat("HH:mm", Locale.UK).format(tmDate);

        return timeFrom + " - " + timeTo;
    }

    /**
     * Both bounds are inclusive, so isBetween(5, 5, 10) and isBetween(10, 5, 10) are true.
     */
    public static boolean isBetween(long value,
                                    long start,
                                    long end)
    {
        return value >= start && value <= end;
    }

    /**
     * Formats epoch seconds as a wall-clock time with seconds, used after the elapsed time in the
     * progress line.
     */
    private String formatTimeWithSeconds(long seconds)
    {
        Date tmDate = new Date(seconds * 1000);
        @SuppressLint("SimpleDateFormat")
        String result = new SimpleDateFormat("HH:mm:ss", Locale.UK).format(tmDate);
        return result;
    }

    public boolean isNormalState()
    {
        return screenState == ScreenState.TVFS_NORMAL;
    }

    /**
     * With an empty password field, each call lowers the countdown by one (never below zero),
     * shows it on the cancel button, and returns false once it reaches zero. With text in the
     * field it only resets the button to its plain label and returns true.
     */
    public boolean removePasswordDigit()
    {
        boolean result = true;

        if (passwordEdit.getText().toString().isEmpty())
        {
            if (pinCountdown > 0)
                pinCountdown--;
            setCancelText(Integer.toString(pinCountdown));
            if (pinCountdown <= 0)
                result = false;
        }
        else setCancelText("");

        return result;
    }

    /**
     * Does nothing before the views exist, so a state set earlier is applied again by the call at
     * the end of onCreateView.
     */
    @SuppressLint("DefaultLocale")
    public void applyScreenState()
    {
        if (isCategoryListReady())
        {
            switch (screenState)
            {
            case TVFS_NORMAL:
                channelNumFrame.setVisibility(View.GONE);
                seekFrame.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                onscreenControlsFrame.setVisibility(View.GONE);
                break;
            case TVFS_ONSCREEN_CONTROLS:
                updateOnscreenIcons();
                passwordLayout.setVisibility(View.GONE);
                seekFrame.setVisibility(View.GONE);
                channelNumFrame.setVisibility(View.GONE);
                onscreenControlsFrame.setVisibility(View.VISIBLE);
                break;
            case TVFS_SEEK:
                channelNumFrame.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                onscreenControlsFrame.setVisibility(View.GONE);
                seekFrame.setVisibility(View.VISIBLE);
                break;
            case TVFS_CHANNEL_NUM:
                passwordLayout.setVisibility(View.GONE);
                seekFrame.setVisibility(View.GONE);
                onscreenControlsFrame.setVisibility(View.GONE);
                channelNumFrame.setVisibility(View.VISIBLE);
                break;
            case TVFS_PASSWORD:
                channelNumFrame.setVisibility(View.GONE);
                seekFrame.setVisibility(View.GONE);
                onscreenControlsFrame.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                passwordLayout.requestFocus();
                // Starts at 21 because the following call lowers it by one when the field is
                // empty, so the button first shows a count of 20; the field is cleared only after
                // that call.
                pinCountdown = 21;
                removePasswordDigit();
                passwordEdit.setText("");
                passwordEdit.requestFocus();
                // Focus is requested again after 200 ms because the layout that was just made
                // visible may not yet accept focus on the first request.
                stbActivity.handler.postDelayed(
                        new Runnable()
                        {
                            public void run()
                            {
                                passwordEdit.requestFocus();

                            }
                        }, 200);
                break;
            }
        }
    }

    /**
     * Shows the play icon while paused and the pause icon otherwise, and an info-on icon only when
     * the info frame is visible without the lists; pauseButton doubles as the check that the views
     * exist.
     */
    public void updateOnscreenIcons()
    {
        if (pauseButton != null)
        {
            if (settings.paused)
                pauseButton.setImageResource(R.drawable.cplay);
            else
                pauseButton.setImageResource(R.drawable.cpause);
            if (isInfoVisible())
                oscRightButton.setImageResource(R.drawable.cinfo_on);
            else
                oscRightButton.setImageResource(R.drawable.cinfo_off);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the pause layout keeps its space in the layout.
     */
    public void updatePauseLayout()
    {
        if (isCategoryListReady())
        {
            if (settings.paused)
                pauseLayout.setVisibility(View.VISIBLE);
            else
                pauseLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A non-empty entry is stored as the parental code and true is returned; an empty entry puts
     * focus back on the field and returns false without storing anything.
     */
    public boolean submitPassword()
    {
        boolean result = true;

        if (!passwordEdit.getText().toString().isEmpty())
        {
            ApplicationConfiguration.getInstance().setParentalCode(passwordEdit.getText().toString());
        }
        else
        {
            passwordEdit.requestFocus();
            result = false;
        }

        return result;
    }

    public void resetInfoExpanded()
    {
        infoExpanded = false;
    }

    public boolean isInfoExpanded()
    {
        return infoExpanded;
    }

    public void hideEpgSearchImage()
    {
        epgSearchImage.setVisibility(View.INVISIBLE);
    }

    public void showEpgSearchImage()
    {
        epgSearchImage.setVisibility(View.VISIBLE);
    }

    /**
     * Collects each distinct channel id whose stored programme end is at or before the current
     * server time, sends them in one request, and lets EpgResponseHandler write the answers back.
     * With no stale channel, it only redraws the channel list when the lists are visible.
     */
    public void requestChannelPrograms()
    {
        ArrayList <Integer> cids = new ArrayList<>();
        synchronized (channelAdapter)
        {
            long now = DeviceUtils.getServerTimeSeconds();
            for (int i = 0; i < channelAdapter.getCount(); i++)
            {
                if (channelAdapter.getItemViewType(i) == 1)
                {
                    Channel chan = (Channel)channelAdapter.getItem(i);
                    // A channel with no programme yet has an end value at or before now, assuming
                    // the unset end is zero, so it is requested too.
                    if (chan != null && chan.getProgramEnd() <= now)
                    {
                        int channelId = (int)(chan.getRawId() & 0x00ffffff);
                        // Skips ids already collected, since the same channel can appear in
                        // several rows, for example under more than one group.
                        if (cids.indexOf(channelId) < 0)
                            cids.add(channelId);
                    }
                }
            }
        }
        if (cids.size() > 0)
        {
            HashMap <String, String> params = new HashMap <>();

            StringBuilder cidsParam = new StringBuilder();

            // Joins the ids with comma and space, so ids 12 and 40 become "12, 40".
            for (int i = 0; i < cids.size(); i++)
            {
                cidsParam.append(cids.get(i));
                if (i != cids.size() - 1)
                    cidsParam.append(", ");
            }

            params.put("cids", cidsParam.toString());
            EpgCurrentTask task = new EpgCurrentTask(stbActivity,
                                                     new EpgResponseHandler(stbActivity, this),
                                                     params);
            task.startTask();
        }
        else
        {
            // isListsVisible reads listsFrame, so this branch needs the view to have been created.
            if (isListsVisible())
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scales by both the system display density and the app's own density setting. For 38 dp with
     * system density 2.0 and setting 1.0 the result is 76 px; the cast truncates any fraction.
     */
    public int dpToPx(int valueDp)
    {
        int result = (int) (valueDp * Resources.getSystem().getDisplayMetrics().density * settings.density);
        return result;
    }

    /**
     * Returns the first programme whose half-open interval start to end contains the time, so at a
     * boundary the programme starting then is chosen; returns null when none matches.
     */
    public Program findProgramAt(ArrayList<Program> epg,
                                            long                  time)
    {
        Program result = null;
        for (int i = 0; i < epg.size(); i++)
        {
            Program item = epg.get(i);
            if (time >= item.getStart() && time < item.getEnd())
            {
                result = item;
                break;
            }
        }
        return result;
    }

    public ListFocus getListFocus()
    {
        return listFocus;
    }

    /**
     * The channel index is passed as the channel id of the cache lookup in loadEpgForChannel.
     */
    public void showChannelAt(int    index,
                              long time)
    {
        updateClock();
        loadEpgForChannel(index, time);
    }

    /**
     * A negative position takes the id of the row currently selected in the channel list instead,
     * so clearSelection syncs the index to the list rather than emptying it.
     */
    public void setSelectedIndex(long position)
    {
        selectedIndex = (int)(position >= 0 ? position : channelsList.getSelectedItemId());
        settings.pendingChannel = selectedIndex;
    }

    public void centerListItem(ListView list,
                               int      pos)
    {
        int listHeight, halfRowHeight;
        // A list with zero height has not been laid out yet, so the channel list height is used as
        // an estimate.
        if (list.getHeight() == 0)
            listHeight = channelsList.getHeight();
        else
            listHeight = list.getHeight();
        // Half the row height comes from the selected row, else the first visible row, else
        // assumes 20 rows fit the list height.
        if (list.getSelectedView() != null)
            halfRowHeight = list.getSelectedView().getHeight() / 2;
        else if (list.getChildAt(0) != null)
            halfRowHeight = list.getChildAt(0).getHeight() / 2;
        else
            halfRowHeight = listHeight / 20;

        // Puts the row middle slightly above the list centre. For a 600 px list with 60 px rows,
        // halfRowHeight = 30 and offset = 300 - 30 - 6 = 264.
        int offset = listHeight / 2 - halfRowHeight - halfRowHeight / 5;
        list.setSelectionFromTop(pos, offset);
    }

    public void setCancelText(String timeout)
    {
        if (timeout.isEmpty())
            pwdCancelButton.setText(getString(R.string.strCancelButton));
        else
            pwdCancelButton.setText(getString(R.string.strCancelButton) + " (" + timeout + ")");
    }

    /**
     * Does nothing before the views exist; a null channel blanks number, name and icon, otherwise
     * the icon is loaded asynchronously by the shared image loader with the app's display options.
     */
    public void showChannelInfo(Channel channel)
    {
        if (channelNumberText != null)
        {
            if (channel != null)
            {
                channelNumberText.setText(Integer.toString(channel.getNumber()));
                channelNameText.setText(channel.getName());
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(channel.getIconUrl(), channelImage,
                        ApplicationConfiguration.getInstance().getDisplayOptions(),
                        ApplicationConfiguration.getInstance().getImageLoadListener());
            }
            else
            {
                channelNumberText.setText("");
                channelNameText.setText("");
                channelImage.setImageResource(0);
            }
        }
    }

    public void showProgramInfo(Program epg, long time)
    {
        if (progDescriptionText != null)
        {
            if (epg != null)
            {
                progDescriptionText.setText(epg.getTitle());
                progTimeText.setText(formatTimeRange(epg.getStart(), epg.getEnd()));
                int percent, showProgPos = View.INVISIBLE;
                // A programme with zero or negative length, or a time at or before its start,
                // shows 0 percent with the progress bar hidden.
                if (epg.getEnd() <= epg.getStart() || time <= epg.getStart())
                    percent = 0;
                else
                {
                    // A time at or after the end shows 100 percent, but the bar and position texts
                    // stay hidden; they appear only while the time falls inside the programme.
                    if (time >= epg.getEnd())
                        percent = 100;
                    else
                    {
                        // Rounded up: for a program from 1000 to 4600 with time 1899,
                        // 899*100/3600 = 24.97 gives 25.
                        percent = (int) Math.ceil((time - epg.getStart()) * 100.0 / (epg.getEnd() - epg.getStart()));
                        showProgPos = View.VISIBLE;
                    }
                }
                if (showProgPos == View.VISIBLE)
                {
                    progPosPercText.setText(Integer.toString(percent) + "%");
                    // Shows elapsed time since the start followed by the wall-clock time, for
                    // example "00:14:59 (20:14:59)" for a programme that started at 20:00.
                    progPosTimeText.setText(formatDuration(time - epg.getStart()) + " (" + formatTimeWithSeconds(time) + ")");
                } else
                {
                    progPosPercText.setText("");
                    progPosTimeText.setText("");
                }
                progPosBar.setVisibility(showProgPos);
                progPosBar.setProgress(percent);
            }
            else
            {
                progDescriptionText.setText("");
                progTimeText.setText("");
                progPosPercText.setText("");
                progPosTimeText.setText("");
                progPosBar.setVisibility(View.INVISIBLE);
                progPosBar.setProgress(0);
            }
        }
    }

    /**
     * Centres a guide row chosen by the navigation type and records the row the list ends up
     * selecting, so getSelectedProgram and showProgramAtTime use it.
     */
    public void updateEpgPosition(EpgNavType epgNavType)
    {
        Logger.log(logTag, "updateEPGPosition");
        if (epgList != null)
        {
            int pos = 0;
            switch (epgNavType)
            {
            case TVEN_NONE:
            // Moving to the next day starts at its first programme, and with no specific move the
            // first row is used as well.
            case TVEN_NEXT:
                centerListItem(epgList, 0);
                break;
            case TVEN_PREV:
                // Moving to the previous day shows its last programme, so the guide continues from
                // where the earlier view ended.
                centerListItem(epgList, epgAdapter.getCount() - 1);
                break;
            case TVEN_PAGE_CHANGE:
            case TVEN_CHANGE_CHANNEL:
                long tm = DeviceUtils.getServerTimeSeconds();
                pos = -1;
                for (int i = 0; i < epgAdapter.getCount(); i++)
                {
                    Program epg = epgAdapter.getItem(i);
                    if (tm >= epg.getStart() && tm < epg.getEnd())
                    {
                        pos = i;
                        break;
                    }
                }
                // With no programme airing now, a channel change falls back to the first row and a
                // page change to the middle row; with 30 rows that is row 15.
                if (pos == -1)
                {
                    if (epgNavType == EpgNavType.TVEN_CHANGE_CHANNEL)
                        pos = 0;
                    else
                        pos = epgAdapter.getCount() / 2;
                }
                centerListItem(epgList, pos);
                Logger.log(logTag, "updateEPGPosition " + Integer.toString(pos) + " " + Integer.toString(epgList.getSelectedItemPosition()));
                break;
            }

            // Read back from the list rather than taken from pos, because the list may settle on a
            // different row than the one requested.
            epgSelectedPosition = epgList.getSelectedItemPosition();
        }
    }

    /**
     * Only a real change is applied, so asking for the same state again does not reset the
     * password countdown or field.
     */
    public void setScreenState(ScreenState state)
    {
        if (screenState != state)
        {
            screenState = state;
            applyScreenState();
        }
    }

    /**
     * Panel visibility is swapped only when focus moves to a different list; repeating the current
     * focus only refreshes focusability and key focus.
     */
    public void setListFocus(ListFocus listFocus)
    {
        if (this.listFocus != listFocus)
        {
            this.listFocus = listFocus;
            updateListFocus(true);
        }
        else
            updateListFocus(false);
    }

    @SuppressLint("DefaultLocale")
    public void updateListFocus(boolean forceFocus)
    {
        Logger.log(logTag, "updateListFocus " + listFocus.name());

        if (channelsList != null && epgList != null)
        {
            switch (listFocus)
            {
            // Category and guide panels share the space beside the channel list: focusing
            // categories shows the category panel and hides the guide panel.
            case TVL_CATEGORIES:
                if (forceFocus)
                {
                    categoriesLayout.setVisibility(View.VISIBLE);
                    categoriesSpace.setVisibility(View.VISIBLE);
                    epgLayout.setVisibility(View.GONE);
                    epgSpace.setVisibility(View.GONE);
                }
                categoriesList.setFocusable(true);
                channelsList.setFocusable(false);
                epgList.setFocusable(false);
                channelAdapter.setFocused(false);
                categoryAdapter.setFocused(true);
                categoriesList.requestFocus();
                break;
            // Focusing channels reverses that swap, bringing the guide panel back and hiding the
            // categories.
            case TVL_CHANNELS:
                if (forceFocus)
                {
                    epgLayout.setVisibility(View.VISIBLE);
                    epgSpace.setVisibility(View.VISIBLE);
                    categoriesLayout.setVisibility(View.GONE);
                    categoriesSpace.setVisibility(View.GONE);
                }
                categoriesList.setFocusable(false);
                channelsList.setFocusable(true);
                epgList.setFocusable(false);
                epgAdapter.setFocused(false);
                channelAdapter.setFocused(true);
                channelsList.requestFocus();
                break;
            // Focusing the guide leaves panel visibility as it is, since the guide is already
            // shown whenever channels had focus.
            case TVL_EPG:
                categoriesList.setFocusable(false);
                channelsList.setFocusable(false);
                epgList.setFocusable(true);
                channelAdapter.setFocused(false);
                epgAdapter.setFocused(true);
                epgList.requestFocus();
                break;
            }
        }
    }

    /**
     * Same half-open interval search as findProgramAt, but over the rows currently held by the
     * guide adapter.
     */
    public Program findProgramAtTime(long time)
    {
        Program result = null;
        for (int i = 0; i < epgAdapter.getCount(); i++)
        {
            Program epg = epgAdapter.getItem(i);
            if (time >= epg.getStart() && time < epg.getEnd())
            {
                 result = epg;
                 break;
            }
        }
        return result;
    }

    public void refreshListFocus()
    {
        updateListFocus(false);
    }

    /**
     * Marks a channel change as pending so the next restoreListsLayout loads the new channel's
     * guide; the scroll happens only if the channel list is laid out.
     */
    public void selectChannel(int index)
    {
        selectedIndex = index;
        channelChangePending = true;
        scrollToSelectedChannel();
    }

    public void loadEpgForChannel(int     cid,
                                  long    forTime)
    {
        // A time of zero or less means the current server time.
        long       time = forTime > 0 ? forTime : DeviceUtils.getServerTimeSeconds();
        ArrayList <Program> epg = epgProvider.getPrograms(cid, time);
        if (epg != null)
            showProgramInfo(findProgramAt(epg, time), time);
        else
        {
            // On a cache miss the programme info is blanked and the cache is asked to load the
            // programmes; the time argument is not used when the programme is null.
            showProgramInfo(null, forTime);
            epgProvider.loadPrograms(cid, time);
        }
    }

    /**
     * Stores the flag, gives the info frame 40 percent of the weighted height, and hides and
     * disables all three lists so the info panel takes over the screen.
     */
    public void setInfoExpanded(boolean value)
    {
        infoExpanded = value;
        if (infoFrame != null)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.weight = 0.4f;
            infoFrame.setLayoutParams(params);
            infoFrame.setVisibility(View.VISIBLE);
        }
        if (listsFrame != null)
        {
            categoriesList.setEnabled(false);
            channelsList.setEnabled(false);
            epgList.setEnabled(false);
            listsFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Before layout the guide list has no height, so 8 rows are assumed; otherwise rows are taken
     * as 38 dp high, so a 760 px list at 76 px per row holds 10.
     */
    public int  getVisibleRowCount()
    {
        if (epgList == null || epgList.getHeight() <= 0)
            return 8;
        else
        {
            return epgList.getHeight() / dpToPx(38);
        }
    }

    public void showChannelInfoAt(int index)
    {
        if (channelNumberText != null)
            showChannelInfo(channelAdapter.findChannel(index));
    }

    /**
     * Refreshes the clock, the channel info for selectedIndex and the programme info, in that
     * order.
     */
    public void refreshEpgAtTime(long time)
    {
        updateClock();
        refreshSelectedChannelEpg();
        showProgramAtTime(time);
    }

    /**
     * Syncs selectedIndex from the channel list, then keeps the guide row only while the guide has
     * focus; any other focus sets it to -1.
     */
    public void saveEpgPosition()
    {
        clearSelection();
        if (listFocus == ListFocus.TVL_EPG)
            epgSelectedPosition = epgList.getSelectedItemPosition();
        else
            epgSelectedPosition = -1;
    }

    public void setChannelNumber(int index)
    {
        channelNumText.setText(Integer.toString(index));
    }

    /**
     * A valid selected guide row is shown at the given time; otherwise the given time is replaced
     * by the current server time and the programme airing then is shown.
     */
    public void showProgramAtTime(long time)
    {
        Program epg;
        if (epgSelectedPosition >= 0 && epgSelectedPosition < epgAdapter.getCount())
            epg = epgAdapter.getItem(epgSelectedPosition);
        else
        {
            time = DeviceUtils.getServerTimeSeconds();
            epg = findProgramAtTime(time);
        }

        showProgramInfo(epg, time);
    }

    @SuppressLint({"DefaultLocale", "WrongConstant"})
    public String formatDuration(long duration)
    {
        return String.format("%02d:%02d:%02d", duration / 3600, (duration / 60) % 60, duration % 60);
    }

    /**
     * Returns null when no guide row is selected or the stored row is outside the adapter.
     */
    public Program getSelectedProgram()
    {
        Program result = null;

        if (epgSelectedPosition >= 0 && epgSelectedPosition < epgAdapter.getCount())
            result = epgAdapter.getItem(epgSelectedPosition);

        return result;
    }

    /**
     * Codes 0 to 4 map to down, left, top, right and pause buttons; any other code does nothing.
     * getView must already exist when this is called.
     */
    public void animateOscButton(int kcode)
    {
        ImageButton v = null;
        switch (kcode)
        {
        case 0:
            v = (ImageButton)getView().findViewById(R.id.oscDown);
            break;
        case 1:
            v = (ImageButton)getView().findViewById(R.id.oscLeft);
            break;
        case 2:
            v = (ImageButton)getView().findViewById(R.id.oscTop);
            break;
        case 3:
            v = (ImageButton)getView().findViewById(R.id.oscRight);
            break;
        case 4:
            v = (ImageButton)getView().findViewById(R.id.pauseButton);
            break;
        }

        if (v != null)
            v.startAnimation(AnimationUtils.loadAnimation(stbActivity, R.anim.iptv_button_click));
    }

    /**
     * Returns 0 when no valid guide row is selected, so 0 cannot be told apart from a programme
     * starting at the epoch.
     */
    public long getSelectedProgramStart()
    {
        long result = 0;
        if (epgSelectedPosition >= 0 && epgSelectedPosition < epgAdapter.getCount())
            result = epgAdapter.getItem(epgSelectedPosition).getStart();

        return result;
    }

    /**
     * The sign is written separately from the absolute duration, so -90 seconds shows as
     * "-00:01:30".
     */
    public void setSeekText(long seekPos)
    {
        if (isCategoryListReady())
        {
            String seekText = (seekPos >= 0 ? "+" : "-") + formatDuration(Math.abs(seekPos));
            seekTimeText.setText(seekText);
        }
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void clearSelection()
    {
        setSelectedIndex(-1);
    }

    /**
     * Only scrolls once the channel list has rows and a height; afterwards clearSelection resyncs
     * selectedIndex from the list, so without layout selectedIndex keeps the requested index.
     */
    public void scrollToSelectedChannel()
    {
        if (channelsList != null && channelAdapter.getCount() > 0 && channelsList.getHeight() > 0)
        {
            int pos = channelAdapter.positionOfChannel(selectedIndex);
            centerListItem(channelsList, pos);
            clearSelection();
        }
    }

    public void updateDateHeader()
    {
        {
            // Any value up to one year in seconds (31,536,000) counts as unset, which covers both
            // -1 and 0, and becomes today's start.
            if (selectedDate <= 365 * 24 * 60 * 60)
                selectedDate = DeviceUtils.getTodayStartSeconds();
            String text = "";
            // "Yesterday" is used when the date lies 0 to 28 hours before today's start, which
            // allows for days longer than 24 hours; zero is already caught as today.
            if (selectedDate == DeviceUtils.getTodayStartSeconds())
                text = getResources().getString(R.string.today) + ", ";
            else if (isBetween(DeviceUtils.getTodayStartSeconds() - selectedDate, 0, 28 * 60 * 60))
                text = getResources().getString(R.string.yesterday)  + ", ";
            text += DeviceUtils.getDayOfWeekName(stbActivity, selectedDate) + ", " + DeviceUtils.formatDate(selectedDate);
            if (epgDate != null)
                epgDate.setText(text);
        }

    }

    /**
     * Applies the stored navigation type to the guide position, then restores key focus on the
     * focused list.
     */
    public void refreshEpgNavigation()
    {
        updateEpgPosition(epgNavType);
        refreshListFocus();
    }

    public Long getSelectedDate()
    {
        return selectedDate;
    }

    /**
     * Hides both the info frame and the lists, and removes focusability and enable state from the
     * lists so remote keys no longer reach them.
     */
    public void hideLists()
    {
        if (infoFrame != null)
            infoFrame.setVisibility(View.INVISIBLE);
        if (listsFrame != null)
        {
            categoriesList.setFocusable(false);
            channelsList.setFocusable(false);
            epgList.setFocusable(false);
            categoriesList.setEnabled(false);
            channelsList.setEnabled(false);
            epgList.setEnabled(false);
            listsFrame.setVisibility(View.INVISIBLE);
        }
        updateOnscreenIcons();
        if (mainFrame != null)
            mainFrame.invalidate();
    }

    public void showEpgNow()
    {
        refreshEpgAtTime(0);
    }

    /**
     * Requests stale channel programmes, shows the guide at the timeshift position when the
     * selected channel is the one playing (else now), restores the 30 percent info frame and the
     * enabled lists, then loads the guide for a pending channel change.
     */
    public void restoreListsLayout()
    {
        requestChannelPrograms();
        if (selectedIndex == settings.playingChannel)
            refreshEpgAtTime(settings.getTimeshiftPosition());
        else
            refreshEpgAtTime(0);
        channelAdapter.notifyDataSetChanged();
        epgAdapter.notifyDataSetChanged();
        if (infoFrame != null)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.weight = 0.3f;
            infoFrame.setLayoutParams(params);
            infoFrame.setVisibility(View.VISIBLE);
        }
        if (listsFrame != null)
        {
            listsFrame.setVisibility(View.VISIBLE);
            categoriesList.setEnabled(true);
            channelsList.setEnabled(true);
            epgList.setEnabled(true);
        }
        refreshListFocus();

        if (channelChangePending)
        {
            channelChangePending = false;
            epgNavType = EpgNavType.TVEN_CHANGE_CHANNEL;
            // The selected date is passed as the time of the cache load, so the guide opens on the
            // day being browsed.
            epgProvider.loadPrograms(getSelectedIndex(), getSelectedDate());
        }
        if (mainFrame != null)
            mainFrame.invalidate();
    }

    public void collapseInfo()
    {
        setInfoExpanded(false);
    }

    /**
     * Reads listsFrame directly, so it needs the view to exist.
     */
    public boolean isListsVisible()
    {
        return (listsFrame.getVisibility() == View.VISIBLE);
    }

    /**
     * True only while the info frame shows on its own, which is the state after hideLists leaves
     * it visible or setInfoExpanded hides the lists.
     */
    public boolean isInfoVisible()
    {
        return (infoFrame.getVisibility() == View.VISIBLE &&
                listsFrame.getVisibility() != View.VISIBLE);
    }

    public void setDateToday()
    {
        // Zero is below the one-year threshold, so updateDateHeader immediately replaces it with
        // today's start.
        selectedDate = 0;
        epgNavType = EpgNavType.TVEN_CHANGE_CHANNEL;
        updateDateHeader();
    }

    public void nextDay()
    {
        // Adds 26 hours to the day start before snapping, which lands inside the next day even
        // when a day is 23 or 25 hours long.
        selectedDate = DeviceUtils.getDayStartSeconds(selectedDate + 26 * 60 * 60);
        epgNavType = EpgNavType.TVEN_NEXT;
        updateDateHeader();
    }

    public void previousDay()
    {
        // Goes back 22 hours from the day start, which lands inside the previous day whatever its
        // length between 23 and 25 hours.
        selectedDate = DeviceUtils.getDayStartSeconds(selectedDate - 22 * 60 * 60);
        epgNavType = EpgNavType.TVEN_PREV;
        updateDateHeader();
    }

    /**
     * Shows the server time, not the device clock, as hours and minutes.
     */
    public void updateClock()
    {
        if (localTimeText != null)
        {
            Date tmDate = new Date(DeviceUtils.getServerTimeSeconds() * 1000);
            @SuppressLint("SimpleDateFormat")
            String timeFrom = new SimpleDateFormat("HH:mm", Locale.UK).format(tmDate);
            localTimeText.setText(timeFrom);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup      container,
                             Bundle         savedState)
    {
        // Inflated without attaching to the container, as a fragment must; the framework attaches
        // the returned view.
        View view = inflater.inflate(R.layout.iptv_stb_tv_fragment,
                                    container, false);

        mainFrame = (FrameLayout)view.findViewById(R.id.tvMainFrame);

        categoriesList = (ListView)view.findViewById(R.id.tvCategoriesListView);
        categoriesList.setAdapter(categoryAdapter);
        categoriesList.setItemsCanFocus(true);
        categoriesList.setOnItemClickListener(stbActivity.categoryClickListener);
        categoriesList.setOnItemSelectedListener(stbActivity.categorySelectListener);
        categoriesList.setScrollbarFadingEnabled(false);
        categoriesList.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_INSET);

        channelsList = (ListView)view.findViewById(R.id.tvChannelsListView);
        // The channel list takes its adapter from the activity, not the channelAdapter field, so
        // the activity must return the same object for the locking and row updates to apply.
        channelsList.setAdapter(stbActivity.getChannelListAdapter());
        channelsList.setItemsCanFocus(true);
        channelsList.setScrollbarFadingEnabled(false);
        channelsList.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_INSET);
        channelsList.setOnItemClickListener(stbActivity.channelClickListener);
        channelsList.setOnItemSelectedListener(stbActivity.channelSelectListener);

        epgList = (ListView)view.findViewById(R.id.tvEPGListView);
        epgList.setAdapter(epgAdapter);
        epgList.setItemsCanFocus(true);
        epgList.setOnItemClickListener(stbActivity.epgClickListener);
        epgList.setOnItemSelectedListener(stbActivity.epgSelectListener);
        epgList.setScrollbarFadingEnabled(false);
        epgList.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_INSET);

        epgDate = (TextView)view.findViewById(R.id.tvEPGDate);

        listsFrame = (FrameLayout)view.findViewById(R.id.tvListsFrame);
        infoFrame = (LinearLayout)view.findViewById(R.id.tvInfoFrame);
        categoriesSpace = (FrameLayout)view.findViewById(R.id.tvCategoriesSpace);
        categoriesLayout = (FrameLayout)view.findViewById(R.id.tvCategoriesLayout);
        epgSpace = (FrameLayout)view.findViewById(R.id.tvEPGSpace);
        epgLayout = (FrameLayout)view.findViewById(R.id.tvEPGLayout);

        channelNumberText = (TextView)view.findViewById(R.id.tviChannelNumber);
        channelImage = (ImageView)view.findViewById(R.id.tviChannelImage);
        channelNameText = (TextView)view.findViewById(R.id.tviChannelName);
        localTimeText = (TextView)view.findViewById(R.id.tviLocalTime);
        progDescriptionText = (TextView)view.findViewById(R.id.tviProgDescription);
        progTimeText = (TextView)view.findViewById(R.id.tviProgTime);
        progPosPercText = (TextView)view.findViewById(R.id.tviProgPosPerc);
        progPosTimeText = (TextView)view.findViewById(R.id.tviProgPosTime);
        progPosBar = (NumberProgressBar)view.findViewById(R.id.tviProgPos);

        // Runs once the three lists and their panels are bound, which is all updateListFocus
        // needs.
        updateListFocus(true);

        seekFrame = (LinearLayout)view.findViewById(R.id.seekFrame);
        channelNumFrame = (LinearLayout)view.findViewById(R.id.channelNumFrame);
        pauseLayout = (RelativeLayout)view.findViewById(R.id.pauseLayout);
        passwordLayout = (RelativeLayout)view.findViewById(R.id.passwordLayout);
        onscreenControlsFrame = (RelativeLayout)view.findViewById(R.id.onscreenControlsFrame);

        seekTimeText = (TextView)view.findViewById(R.id.seekTimeText);
        channelNumText = (TextView)view.findViewById(R.id.channelNumText);
        passwordEdit = (EditText)view.findViewById(R.id.passwordEdit);
        pwdCancelButton = (Button)view.findViewById(R.id.pwdCancelButton);
        pauseButton = (ImageButton)view.findViewById(R.id.pauseButton);
        oscRightButton = (ImageButton)view.findViewById(R.id.oscRight);

        epgSearchImage = (ImageView)view.findViewById(R.id.tvEPGSearchImage);
        // Applied last because the state switch touches the overlay frames and password widgets
        // found just above.
        applyScreenState();

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // When the fragment is shown again its views are refreshed from the current state, as the
        // activity may have changed playback, focus or selection meanwhile.
        if (!hidden)
        {
            updatePauseLayout();
            refreshListFocus();
            scrollToSelectedChannel();
            updateDateHeader();
        }
    }

    public void refreshSelectedChannelEpg()
    {
        showChannelInfoAt(selectedIndex);
    }

    /**
     * Centres the category of the selected channel in the category list.
     */
    public void selectGroupForCurrentChannel()
    {
        Logger.log(logTag, "selectGroupByCurrentChannel");
        if (channelsList != null)
        {
            int gid = channelAdapter.groupIdAt(channelsList.getSelectedItemPosition());
            // The select listener is removed while the category row moves, so the activity is not
            // told of a group selection the user did not make, and is restored afterwards.
            categoriesList.setOnItemSelectedListener(null);
            int pos = categoryAdapter.findPositionById(gid);
            centerListItem(categoriesList, pos);
            categoriesList.setOnItemSelectedListener(stbActivity.categorySelectListener);
        }
    }

    /**
     * Jumps the channel list to the first channel of the chosen category, unless the selected
     * channel already belongs to it.
     */
    public void onGroupSelected()
    {
        Logger.log(logTag, "processGroupSelect");
        if (categoriesList != null)
        {
            ChannelGroup category = (ChannelGroup)categoriesList.getSelectedItem();
            if (category != null)
            {
                int gid = channelAdapter.groupIdAt(channelsList.getSelectedItemPosition());
                if (gid != category.getId())
                {
                    int pos = channelAdapter.positionOfGroup(category.getId());
                    // Places the group's first row about a half plus a tenth of a row from the
                    // top; with 60 px rows that is 30 + 6 = 36 px, and without rows a 600 px list
                    // gives 30 + 6 = 36 px as well.
                    if (channelsList.getSelectedView() != null)
                        channelsList.setSelectionFromTop(pos, channelsList.getSelectedView().getHeight() / 2 
                                + channelsList.getSelectedView().getHeight() / 10);
                    else if (channelsList.getChildAt(0) != null)
                        channelsList.setSelectionFromTop(pos, channelsList.getChildAt(0).getHeight() / 2 
                                + channelsList.getChildAt(0).getHeight() / 10);
                    else
                        channelsList.setSelectionFromTop(pos, channelsList.getHeight() / 20
                                + channelsList.getHeight() / 100);
                    // Resyncs selectedIndex from the row the channel list now selects.
                    clearSelection();
                }
            }
        }
    }

    public ScreenState getScreenState()
    {
        return screenState;
    }
}
