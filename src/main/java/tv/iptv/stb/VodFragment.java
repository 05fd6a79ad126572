/*
 * Runs a video-on-demand browser for a remote-driven screen. It covers a category menu, a poster
 * grid that loads page by page, a genre list, a search box with an on-screen keyboard, a film
 * detail view, the list of a film's files, and the overlays shown during playback. Navigation is
 * held in `screen` and `screenStack`: setScreen records the move and refreshScreen shows the
 * matching layouts and starts whatever load that screen needs. Server tasks report back through
 * the ResultCallback fields, which fill the shared state (videos, genres, selectedVod) and notify
 * the adapters. The host activity does the actual playback and drives the public methods (goBack,
 * setSeekState, updateProgress, hideLoading); none of the view work happens until onCreateView has
 * bound the views.
 */
package tv.iptv.stb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import ott.iptv_ca2.stb.R;
import tv.iptv.model.ApiMessageResponse;
import tv.iptv.model.FilmResponse;
import tv.iptv.model.Film;
import tv.iptv.model.Genre;
import tv.iptv.model.GenresResponse;
import tv.iptv.model.Video;
import tv.iptv.model.VodItem;
import tv.iptv.model.VodListResponse;
import tv.iptv.callback.ResultCallback;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.proxy.DeviceUtils;
import tv.iptv.proxy.Logger;
import tv.iptv.task.BaseTask;
import tv.iptv.task.DataLoadTask;
import tv.iptv.task.GenresTask;
import tv.iptv.task.VodFavTask;
import tv.iptv.task.VodTask;
import tv.iptv.task.vodFavAddTask;
import tv.iptv.task.vodFavSubTask;

/**
 * Lint's fragment-constructor check is suppressed because this fragment receives its host activity
 * through its constructor rather than through the no-argument form.
 */
@SuppressLint("ValidFragment")
public class VodFragment extends Fragment {
	private String logTag = "iptvSTBVODFragment";
	
	/**
	 * Scales by densityDpi relative to the 160 dpi baseline; 180 dp at 240 dpi gives 180 * 1.5 =
	 * 270 px, which refreshScreen uses as the category grid column width.
	 */
	public static float dpToPx(float dp, Context context){
	    return dp * (context.getResources().getDisplayMetrics().densityDpi/160f);
	}
	
	/**
	 * Playback overlay mode applied by updateSeekUi: NONE hides the control buttons and seek bar,
	 * ONSCREEN shows the buttons, SEEK shows the info frame with the seek offset.
	 */
	public enum SeekState {
		VFSS_NONE,
		VFSS_ONSCREEN,
		VFSS_SEEK
	}
	
	/**
	 * Every navigation state of the fragment; refreshScreen has a branch for each value and
	 * setScreen/goBack move between them.
	 */
	public enum Screen {
		VFS_MAIN,
		VFS_LAST,
		VFS_BEST,
		VFS_FAV,
		VFS_CAT,
		VFS_CAT_LIST,
		VFS_SEARCH,
		VFS_SEARCH_LIST,
		VFS_VIDEO_DETAIL,
		VFS_VIDEOS_LIST,
		VFS_VIDEO
	}
	
	/**
	 * Entry of the top-level menu; id selects the target screen in openCategory (0 last, 1 best, 2
	 * favourites, 3 genres, 4 search) and becomes the cell's view tag.
	 */
	public class CategoryItem {
    	public int iconRes;
    	public String title;
    	public int id;
    	public CategoryItem(int aIconRes, String aTitle, int aId) {
    		iconRes = aIconRes;
    		title = aTitle;
    		id = aId;
    	}
    }
	
	/**
	 * Poster grid over the shared videos list, which holds null for rows whose page has not
	 * arrived; drawing such a row requests its page, so pages load as the user scrolls to them.
	 */
	public class VideoGridAdapter extends ArrayAdapter<VodItem> {
		private List<VodItem> videos;
		private VodFragment host;
		
	    public VideoGridAdapter(VodFragment aHost, List<VodItem> aVideos) {
	        // host.host is the fragment's activity, used as adapter context and to get the
	        // inflater.
	        super(aHost.host, R.layout.iptv_stb_vod_video_item, 0, aVideos);
	        videos = aVideos;
	        host = aHost;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater = (LayoutInflater) host.host.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	        if (convertView == null) {
	        	convertView = inflater.inflate(R.layout.iptv_stb_vod_video_item, null);

	        }
	        // The position tag lets other code map a cell view back to its row in videos.
	        convertView.setTag(Integer.valueOf(position));
	        VodItem item = videos.get(position);
	        ImageView itemImage = (ImageView) convertView.findViewById(R.id.vodItemImage);
	        // Cleared before the asynchronous load so a recycled cell never shows the previous
	        // poster while the new one loads, or while its page is not loaded yet.
	        itemImage.setImageBitmap(null);
	        if (item != null) {
    			ImageLoader.getInstance().displayImage("http://" + ApplicationConfiguration.getInstance().getServerHost() + item.getPosterUrl(), itemImage, ApplicationConfiguration.getInstance().getDisplayOptions(), ApplicationConfiguration.getInstance().getImageLoadListener());	        	
	        } else {
	        	// the page holding this position has not been loaded yet; a load still running for
	        	// the cell's previous row must not show its poster here
	        	ImageLoader.getInstance().cancelDisplayTask(itemImage);
	        	// loadVod derives the page from the position and ignores the call while another
	        	// page request runs; the row is filled and redrawn later by vodListCallback.
	        	host.loadVod(position);
	        }
	        return convertView;
	    }
	}
	
	/**
	 * Rows for the playable files of one film, each showing a quality icon and the file name.
	 */
	public class VideoListAdapter extends ArrayAdapter<Video> {
		private List<Video> videos;
		private VodFragment host;
		
	    public VideoListAdapter(VodFragment aHost, List<Video> aVideos) {
	        super(aHost.host, R.layout.iptv_stb_vod_video_list_item, 0, aVideos);
	        videos = aVideos;
	        host = aHost;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater = (LayoutInflater) host.host.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	        if (convertView == null) {
	        	convertView = inflater.inflate(R.layout.iptv_stb_vod_video_list_item, null);

	        }
	        convertView.setTag(Integer.valueOf(position));
	        
	        Video video = videos.get(position);
	        ImageView img = (ImageView) convertView.findViewById(R.id.vodTypeImage);
	        // Named qualities map straight to an icon; any other value is parsed as a number and
	        // bucketed (up to 500 tv, up to 700 dvd, up to 1000 hd, above that full hd), so "800"
	        // shows the hd icon and text that is not a number falls back to the tv icon.
	        if (video.getQuality().equals("dvd")) {
	        	img.setImageResource(R.drawable.voddvd);
	        } else
	        if (video.getQuality().equals("tv")) {
	        	img.setImageResource(R.drawable.vodtv);
	        } else
	        if (video.getQuality().equals("full hd")) {
	        	img.setImageResource(R.drawable.vodfull_hd);
	        } else
	        if (video.getQuality().equals("hd")) {
	        	img.setImageResource(R.drawable.vodhd);
	        } else {
	        	try {
	        		int res = Integer.parseInt(video.getQuality());
	        		if (res <= 500) {
	        			img.setImageResource(R.drawable.vodtv);
	        		} else
	        		if (res <= 700) {
	        			img.setImageResource(R.drawable.voddvd);
	        		} else
	        		if (res <= 1000) {
	        			img.setImageResource(R.drawable.vodhd);
	        		} else {
	        			img.setImageResource(R.drawable.vodfull_hd);
	        		}
	        	} catch (Exception error) {
	        		img.setImageResource(R.drawable.vodtv);
	        	}
	        }

	        TextView caption = (TextView) convertView.findViewById(R.id.vodName);
	        caption.setText(video.getName());
	        return convertView;
	    }
	}
	
	/**
	 * Genre names for the genre screen; the view tag is the genre id, which is -1 for the
	 * all-genres row that listCallback puts first.
	 */
	public class GenresAdapter extends ArrayAdapter<Genre> {
		private Context context;
		private List<Genre> genres;
		public GenresAdapter(Context aContext, List<Genre> aGenres) {
	        super(aContext, R.layout.iptv_stb_vod_genres_item, 0, aGenres);
	        genres = aGenres;
	        context = aContext;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.iptv_stb_vod_genres_item, null);
			}
	
			TextView name = (TextView) convertView.findViewById(R.id.vodGenresName);	
			name.setText(genres.get(position).getName());
			convertView.setTag(genres.get(position).getId());
			
			return convertView;
		}

	}
	
	/**
	 * Menu cells built from CategoryItem entries: caption, icon and the category id as view tag.
	 */
	public class CategoryAdapter extends ArrayAdapter<CategoryItem>  {
		private iptvTVSTB host;
		
		public CategoryAdapter(iptvTVSTB aHost, int resource, ArrayList<CategoryItem> items) {
		    super(aHost, resource, R.id.vodItemName, items);
			host = aHost;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater = (LayoutInflater) host.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	        if (convertView == null) {
	        	// The base adapter inflates the layout passed to the constructor only when no
	        	// recycled view exists; its default text is overwritten right after.
	        	convertView = super.getView(position, convertView, parent);
	        }
	        TextView label = (TextView) convertView.findViewById(R.id.vodItemName);
	        label.setText(getItem(position).title);
	        ImageView itemImage = (ImageView) convertView.findViewById(R.id.vodItemImage);
	        itemImage.setImageResource(getItem(position).iconRes);	        
	        convertView.setTag(Integer.valueOf(getItem(position).id));
	        return convertView;
	    }
	}
	
	
	/**
	 * Activity that owns playback, toasts and seek timers; this fragment calls into it and it
	 * calls back into the public methods here.
	 */
	private iptvTVSTB host;
	/**
	 * Shared playback settings; the paused flag drives the pause overlay and play button, and the
	 * timeshift values feed updateProgress.
	 */
	private ApplicationConfiguration.Settings settings = ApplicationConfiguration.getInstance().getSettings();
	
	/**
	 * Items per server page, used both as the request's nums value and to convert a grid position
	 * to a page and back.
	 */
	private int pageSize = 20;
	
	/**
	 * Screen currently shown; only setScreen changes it, and refreshScreen reads it to decide what
	 * to display.
	 */
	private Screen screen = Screen.VFS_MAIN;
	private SeekState seekState = SeekState.VFSS_NONE;
	
	/**
	 * Sparse copy of the current list: padded to the server total with null until the page holding
	 * a row arrives. Created once in onCreateView and shared with videoGridAdapter, so it is
	 * cleared and filled in place, never replaced.
	 */
	private List<VodItem> videos;
	
	/**
	 * Stays null until onCreateView binds it; isSelectReady tests it so callbacks and UI updates
	 * do nothing before the views exist.
	 */
	private FrameLayout selectLayout = null;
	private LinearLayout videoLayout;
	private TextView selectCaption;
	private TextView loadingText;
	
	private FrameLayout foldersLayout;
	private GridView foldersView;
	/**
	 * Category last opened from the menu, used for breadcrumb titles and to restore the menu
	 * selection, then cleared on return to VFS_MAIN.
	 */
	private CategoryItem selectedCategory = null;
	private CategoryAdapter categoryAdapter;
	private ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
	
	/**
	 * Path of visited screens, bottom first, used by goBack and the breadcrumb; showing VFS_MAIN
	 * resets it to that single entry.
	 */
	private Stack<Screen> screenStack  = new Stack<Screen>();
	/**
	 * Non-null while a page request is running; loadVod starts nothing while it is set and
	 * vodListCallback clears it first thing.
	 */
	private BaseTask currentRequest = null;
	
	private FrameLayout infoFrame;
	private TextView infoName;
	private ImageView infoImage;
	private TextView infoLocalTime;
	private TextView infoDescription;
	private TextView infoTime;
	private TextView infoPercent;
	private NumberProgressBar infoProgress;
	private RelativeLayout pauseLayout;
	
	private LinearLayout seekFrame;
	private TextView seekTimeText;
	/**
	 * Full film data (including its files) for selectedItem; refreshScreen drops it when its film
	 * id no longer matches the selected item.
	 */
	private FilmResponse selectedVod = null;
	private int page = 1;
	
	private TextView listDetailsText;
	private ImageView listDetailsImage;
	private FrameLayout listLayout;
	private GridView listView;
	private VideoGridAdapter videoGridAdapter;
	/**
	 * Grid item the user last opened; source of the detail and playback info texts.
	 */
	private VodItem selectedItem = null;
	
	/**
	 * Id of the grid item last selected or opened, used to restore the grid selection when a list
	 * screen is shown again; 0 when none.
	 */
	private int selectedVideoId = 0;
	/**
	 * File chosen from the film's list; VFS_VIDEO plays it and playNextEpisode advances it.
	 */
	private Video selectedVideo = null;
	
	TextView detailCaption;
	TextView detailCaptionOriginal;
	ImageView detailImage;
	TextView detailImdbCaption;
	TextView detailImdb;
	TextView detailKinopoiskCaption;
	TextView detailKinopoisk;
	Button detailSelectButton;
	TextView detailCategories;
	TextView detailYear;
	TextView detailDescription;
	Button detailFavButton;
	TextView detailLength;
	RelativeLayout detailLayout;
	FrameLayout videosListLayout;
	ListView videosList;
	
	private RelativeLayout onscreenControlsFrame;
	private ImageButton pauseButton;
	private ImageButton infoButton;
	
	private FrameLayout genresLayout;
	private ListView genresList;
	private GenresAdapter genresAdapter;
	
	private FrameLayout searchLayout;
	private EditText searchEdit;
	private ImageButton searchButton;
	private stbKeyboardView keyboardView;
	private Keyboard keyboard;
	
	private Genre selectedGenre = null;
	/**
	 * Backing store for genresAdapter; its inner list is cleared and refilled in place so the
	 * adapter keeps the same list.
	 */
	private GenresResponse genres = new GenresResponse();
	/**
	 * Text taken from the search box when the search runs; loadVod sends it as the query filter.
	 */
	private String searchQuery;
	
	/**
	 * Set after a favourite add or remove so the favourites list is reloaded the next time VFS_FAV
	 * is shown.
	 */
	private boolean refreshPending = false;
	/**
	 * True while the list shown came from the favourites screen; the detail screen then offers
	 * removal instead of adding.
	 */
	private boolean favoriteMode = false;
	
	/**
	 * Keyboard XML layouts cycled by nextKeyboardLayout; keyboardIndex always stays within this
	 * array.
	 */
	private final int[] keyboardLayouts = new int[] { R.xml.english, R.xml.russian };
	private int keyboardIndex = 0;
	
	/**
	 * Result of a favourite add or remove: shows the server's message, the mapped API error, or
	 * the corrupt-response text, and does nothing once the fragment is detached.
	 */
	public ResultCallback infoCallback = new ResultCallback() {
    	@Override
    	public void onResult(Object result, String error) {
    		if (isAdded()) {
	    		if (!error.isEmpty()) {
	    			host.showToast(error, true);
	    		} else {
	    			ApiMessageResponse response = (ApiMessageResponse) result;
	    			if (response != null) {
		    			if (response.getError() == null) {
		    				host.showToast(response.getResult().getMessage(), true);
		    			} else {
		    				host.showToast(DeviceUtils.getErrorMessage(response.getError(), getActivity()), true);
		    			}
		    		} else {
		    			host.showToast(getString(R.string.server_response_corr), true);
		    		}
	    		}
    		}
    	}
    };

	/**
	 * Fills the genre list after GenresTask; an error string, an API error or a null response each
	 * end in a toast instead.
	 */
	public ResultCallback listCallback = new ResultCallback() {
    	@Override
    	public void onResult(Object result, String error) {
    		if (isAdded()) {
	    		if (!error.isEmpty()) {
	    			host.showToast(error, true);
	    		} else {
	    			GenresResponse response = (GenresResponse) result;
	    			if (response != null) {
			    		if (response.getError() == null) {
			    			// The list is rebuilt with a leading all-genres row whose id -1 makes
			    			// loadVod send no genre filter.
			    			genres.getGenres().clear();
			    			Genre genre = new Genre();
	    	    			genre.setId(-1);
	    	    			genre.setName(getString(R.string.strVODAllCat));
	    	    			genres.getGenres().add(genre);
			    			genres.getGenres().addAll(response.getGenres());
			    			genresAdapter.notifyDataSetChanged();
			    		} else {
			    			host.showToast(DeviceUtils.getErrorMessage(response.getError(), getActivity()), true);
			    		}
			    	} else {
			    		host.showToast(getString(R.string.server_response_corr), true);
			    	}
	    		}
    		}
    	}
    };

	/**
	 * Merges one page of list results into videos and redraws the grid.
	 */
	public ResultCallback vodListCallback = new ResultCallback() {
    	@Override
    	public void onResult(Object result, String error) {
    		// Cleared before the readiness check so a later page can still be requested even when
    		// this response is dropped.
    		currentRequest = null;
    		if (isSelectReady()) {
	    		if (!error.isEmpty()) {
	    			host.showToast(error, true);
	    		} else {
	    			VodListResponse response = (VodListResponse) result;
	    			if (response != null) {
			    		if (response.getError() == null) {
			    			if (response.getTotal() < 100000) {
			    				// Rows are placed by page: page 3 with 20 per page starts at index
			    				// 40. The list is first padded with nulls up to the total, so any
			    				// index below it can be set directly.
			    				int index = (response.getPage() - 1) * pageSize;
			    				int count = response.getTotal();
			    				while (videos.size() < count) {
			    					videos.add(null);
			    				}
			    				for (VodItem item : response.getItems()) {
			    					// Items beyond the total are skipped; if the grid's selected
			    					// cell is the one just filled, its preview is shown at once.
			    					if (index < count) {
			    						videos.set(index, item);
			    						if (listView.getSelectedItemPosition() == index) {
			    							showPreview(item);
			    						}
			    					}
			    					++index;
			    				}
			    				
			    			}
			    			// Runs for every accepted response, also when the total was at or
			    			// above 100000 and nothing was merged.
			    			videoGridAdapter.notifyDataSetChanged();
			    		} else {
			    			host.showToast(DeviceUtils.getErrorMessage(response.getError(), getActivity()), true);
			    		}
			    	} else {
			    		host.showToast(getString(R.string.server_response_corr), true);
			    	}
	    		}
    		}
    	}
    };

	/**
	 * Moving the grid selection updates the preview and remembers the item id; a row still waiting
	 * for its page clears both.
	 */
	public OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {
    	@Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    		VodItem item = videos.get(position);
    		if (item != null) {
    			selectedVideoId = item.getId();
    		} else {
    			selectedVideoId = 0;
    		}
    		showPreview(item);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
        
    };
	
    /**
     * Opens a category only from the main menu; clicks on the folder grid on other screens are
     * ignored.
     */
    public OnItemClickListener folderClickListener = new OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View v,
    			int position, long id) {
    		switch (getScreen()) {
    			case VFS_MAIN: {
    				CategoryItem selectedItem = categoryAdapter.getItem(position);
    				openCategory(selectedItem);
    				break;
    			}
    			default: {
    				break;
    			}
    		}
    	}
    };
    
    /**
     * Plays the file at the clicked row's index in the film's file list by switching to VFS_VIDEO;
     * ignored while the film data is not loaded.
     */
    public OnItemClickListener videoClickListener = new OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View v,
    			int position, long id) {
    		switch (getScreen()) {
    			case VFS_VIDEOS_LIST: {
    				if (selectedVod != null) {
    					selectedVideo = selectedVod.getFilm().getVideos().get(position);
    					if (selectedVideo != null) {
    						setScreen(Screen.VFS_VIDEO);
    					}
    				}
    				break;
    			}
    			default: {
    				break;
    			}
    		}
    	}
    };
    
    /**
     * Opens the detail screen for a loaded grid item; clicks on rows still waiting for their page
     * do nothing.
     */
    public OnItemClickListener videoItemClickListener = new OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View v,
    			int position, long id) {
    		selectedItem = videos.get(position);
    		if (selectedItem != null) {
    			selectedVideoId = selectedItem.getId();				
				setScreen(Screen.VFS_VIDEO_DETAIL);
    		}
    	}
    };
    
	
    
    /**
     * Emptying the grid first makes the chosen genre's list start loading from index 0 when
     * VFS_CAT_LIST is shown.
     */
    public OnItemClickListener genreClickListener = new OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View v,
    			int position, long id) {
    		selectedGenre = genres.getGenres().get(position);
    		videos.clear();
    		videoGridAdapter.notifyDataSetChanged();
    		if (selectedGenre != null) {
    			setScreen(Screen.VFS_CAT_LIST);
    		}
    	}
    };

	/**
	 * Requests the page containing grid position index. The synchronized block plus the
	 * currentRequest check allow only one list request at a time; later calls are dropped, and the
	 * grid asks again when it redraws a null row.
	 */
	private void loadVod(int index) {
		synchronized (this) {
			if (currentRequest == null) {
				Logger.debug(logTag, "requestVOD " + Integer.toString(index));
				page = 1;
				Map <String, String> params = new HashMap<String, String>();
		    	switch (screen) {
		    		case VFS_LAST: {
		    			params.put("type", "last");
		    			break;
		    		}
		    		case VFS_BEST: {
		    			params.put("type", "best");
		    			break;
		    		}
		    		case VFS_FAV: {
		    			break;
		    		}
		    		case VFS_CAT_LIST: {
		    			params.put("type", "last");
		    			// The all-genres row has id -1, so it adds no genre filter.
		    			if (selectedGenre != null && selectedGenre.getId() >= 0) {
		    				params.put("genre", String.valueOf(selectedGenre.getId()));
		    			}
		    		}
		    		case VFS_SEARCH_LIST: {
		    			params.put("type", "last");
		    			if (searchQuery != null && !searchQuery.equals("")) {
		    				params.put("query", DeviceUtils.toLatin1String(searchQuery));
		    			}        			
		    		}
		    		default: {
		    			params.put("type", "last");
		    			break;
		    		}
		    	}
		    	// Favourites are fetched with VodFavTask and no paging values; the other lists
		    	// send nums and page, e.g. index 45 with 20 per page gives page 45 / 20 + 1 = 3.
		    	if (screen == Screen.VFS_FAV) {
		    		currentRequest = new VodFavTask(getActivity(), params, vodListCallback, false);
		    	} else {
		    		currentRequest = new VodTask(getActivity(), params, vodListCallback, false);
			    	params.put("nums", String.valueOf(pageSize));
			    	page = (index / pageSize) + 1;
			    	params.put("page", String.valueOf(page));	
		    	}
		    	
				currentRequest.startTask();
			}
		}
    }
    
    /**
     * Fetches full film data for item; vodInfoCallback keeps it only if it still belongs to
     * selectedItem.
     */
    private void loadVideoInfo(VodItem item) {
    	Map <String, String> params = new HashMap<String, String>();
    	params.put("id", String.valueOf(item.getId()));
    	new DataLoadTask(getActivity(), params, vodInfoCallback).startTask();
    }
    
    /**
     * selectedCategory is set before the screen changes so the new screen's breadcrumb can show
     * its title; an id outside 0..4 changes only the breadcrumb.
     */
    private void openCategory(CategoryItem category) {
		selectedCategory  = category;
		updateBreadcrumb();
		switch (category.id) {
			case 0: {
				setScreen(Screen.VFS_LAST);
				break;
			} 
			case 1: {
				setScreen(Screen.VFS_BEST);
				break;
			}
			case 2: {
				setScreen(Screen.VFS_FAV);
				break;
			}
			case 3: {
				setScreen(Screen.VFS_CAT);
				break;
			}
			case 4: {
				setScreen(Screen.VFS_SEARCH);
				break;
			}
		}

	}
    
    /**
     * Breadcrumb title for one screen. Category screens use the opened category's title and
     * VFS_CAT_LIST the genre name; when that is null the case runs on into the next one, so
     * VFS_CAT_LIST without a genre shows the video title text. Screens not listed give an empty
     * string.
     */
    private String screenTitle(Screen aScreen) {
		String result = "";
		switch (aScreen) {
			case VFS_MAIN: {
				result = getResources().getString(R.string.strVOD);
				break;
			}
			case VFS_VIDEOS_LIST : {
				result = getResources().getString(R.string.strVODVideosList);
				break;
			}
			case VFS_LAST :
			case VFS_BEST :
			case VFS_FAV :
			case VFS_CAT :
			case VFS_SEARCH : {
				if (selectedCategory != null) {
					result = selectedCategory.title;
					break;
				}
			}
			case VFS_CAT_LIST: {
				if (selectedGenre != null) {
					result = selectedGenre.getName();
					break;
				}
			}
				
			case VFS_VIDEO_DETAIL : {
				result = getResources().getString(R.string.strVODVideo);
				break;
			}
		}
		return result;
    }
    
    
    /**
     * Fills the side preview of the grid, or clears it for null; the image is cleared first so the
     * previous poster does not stay while the new one loads.
     */
    private void showPreview(VodItem item) {
    	if (item != null) {
			listDetailsText.setText(item.getName());
			listDetailsImage.setImageBitmap(null);
			ImageLoader.getInstance().displayImage("http://" + ApplicationConfiguration.getInstance().getServerHost() + item.getPosterUrl(), listDetailsImage, ApplicationConfiguration.getInstance().getDisplayOptions(), ApplicationConfiguration.getInstance().getImageLoadListener());	        	
		} else {
			listDetailsText.setText("");
			listDetailsImage.setImageBitmap(null);
		}
    }
    
    /**
     * Converts milliseconds to H:M:S with two-digit fields; 3725000 ms gives 01:02:05, and hours
     * are not wrapped at 24.
     */
    public static String formatTime(long aValue) {
        int sec = (int) ((aValue / 1000) % 60);
        int min = (int) (((aValue / 1000) / 60) % 60);
        int hrs = (int) ((((aValue / 1000) / 60) / 60));
        String hrsStr = String.format("%02d", hrs);
        String minStr = String.format("%02d", min);
        String secStr = String.format("%02d", sec);
        return  hrsStr + ":" + minStr + ":" + secStr;
    }
    
    /**
     * Drops every loaded list and selection; runs on creation and whenever the main menu is shown,
     * so each category opens fresh.
     */
    private void resetState() {
    	videos.clear();
    	refreshPending = false;
    	videoGridAdapter.notifyDataSetChanged();    	
    	selectedVideoId = 0;
    	selectedVod = null;
    	selectedItem = null;
    	selectedVideo = null;
    	genres.getGenres().clear();
    	selectedGenre = null;
    	searchQuery = "";
    }
    
    /**
     * True once onCreateView has bound the views.
     */
    private boolean isSelectReady() {
    	return selectLayout != null;
    }
    
    private boolean isFavorite() {
    	return favoriteMode;
    }
    
    /**
     * HTML for the detail text. With full film data loaded it is the description plus director,
     * actors, scenario and budget paragraphs for each non-empty value; otherwise the grid item's
     * short description; an empty string if neither is set.
     */
    private Spanned buildDescription() {
    	Resources res;
    	String descr = "";
    	if (selectedVod != null) {
    		res = getResources();
    		Film film = selectedVod.getFilm();
    		descr = DeviceUtils.normalizeDashes(film.getDescription());
    		if (!film.getDirector().isEmpty()) {
    				descr = descr + "<p><font color='#00FF00'>" + res.getString(R.string.strVodDirector)
	    					+ ": </font>  " + DeviceUtils.normalizeDashes(film.getDirector()) + "</p>";
    		}
    		if (!film.getActors().isEmpty()) {
    			descr = descr + "<p><font color='#00FF00'>" + res.getString(R.string.strVodActors) 
	    				+ ":</font>  " + DeviceUtils.normalizeDashes(film.getActors()) + "</p>";
    		}
    		if (!film.getScenario().isEmpty()) {
    			descr = descr + "<p><font color='#00FF00'>" + res.getString(R.string.strVodScenario)
	    				+ ":</font>  " + DeviceUtils.normalizeDashes(film.getScenario()) + "</p>";
    		}
    		// A budget that does not parse stays 0 and adds no paragraph. Otherwise it is
    		// shortened by whole units: 2500000 gives "2" with the millions suffix, 1500 gives "1"
    		// with the thousands suffix, 750 stays "750".
    		if (!film.getBudget().isEmpty() && !film.getBudget().equals("0")) {
    			long budget = 0;
    			try {
    				budget = Long.parseLong(film.getBudget(), 10);
    			} catch (Exception error) {
    				
    			}
    			if (budget > 0) {
    				String budgetText;
    				if (budget >= 1000000) {
    					budgetText = Long.toString(budget / 1000000)+ " " + res.getString(R.string.strM);
    				} else if (budget >= 1000) {
    					budgetText = Long.toString(budget / 1000)+ " " + res.getString(R.string.strK);
    				} else {
    					budgetText = Long.toString(budget);
    				}
    				descr = descr + "<p><font color='#00FF00'>" + res.getString(R.string.strVodBudget)
		    				+ ":</font>  $ " + budgetText + "</p>";
    			}
    		}
    	} else
		if (selectedItem != null) {
			descr = DeviceUtils.normalizeDashes(selectedItem.getDescription());
    	}
    	return Html.fromHtml(descr);
    }
    
    /**
     * Fills the detail screen from selectedItem, or blanks it when null; vodInfoCallback calls it
     * again when the full film arrives so buildDescription can use that data.
     */
    private void updateDetails() {
    	if (selectedItem != null) {
    		detailCaption.setText(selectedItem.getName());
    		if (!selectedItem.getOriginalName().equals(selectedItem.getName())) {
    			detailCaptionOriginal.setText(selectedItem.getOriginalName());
    		} else {
    			detailCaptionOriginal.setText("");
    		}
    		detailImage.setImageBitmap(null);
    		ImageLoader.getInstance().displayImage("http://" + ApplicationConfiguration.getInstance().getServerHost() + selectedItem.getPosterUrl(), detailImage, ApplicationConfiguration.getInstance().getDisplayOptions(), ApplicationConfiguration.getInstance().getImageLoadListener());	        	
    		// An empty rating hides both the value and its caption; a longer one is cut to four
    		// characters, e.g. "7.654" shows as "7.65".
    		if (selectedItem.getKinopoiskRating().equals("")) {
    			detailKinopoiskCaption.setVisibility(View.INVISIBLE);
        		detailKinopoisk.setVisibility(View.INVISIBLE);
    		} else {
        		detailKinopoiskCaption.setVisibility(View.VISIBLE);
        		detailKinopoisk.setVisibility(View.VISIBLE);
	    		detailKinopoisk.setText((selectedItem.getKinopoiskRating().length() > 4)?
	    				selectedItem.getKinopoiskRating().substring(0, 4) : selectedItem.getKinopoiskRating());
    		}
    		if (selectedItem.getImdbRating().equals("")) {
    			detailImdb.setVisibility(View.INVISIBLE);
        		detailImdbCaption.setVisibility(View.INVISIBLE);
    		} else {
    			detailImdb.setVisibility(View.VISIBLE);
        		detailImdbCaption.setVisibility(View.VISIBLE);
    			detailImdb.setText((selectedItem.getImdbRating().length() > 4)?
	    				selectedItem.getImdbRating().substring(0, 4) : selectedItem.getImdbRating());
    		}
    		detailCategories.setText(selectedItem.getGenres());
    		detailYear.setText(selectedItem.getYear() + " " + selectedItem.getCountry());
    		detailDescription.setText(buildDescription());    		
    		detailSelectButton.setVisibility(View.VISIBLE);
    		// The button toggles between adding and removing, depending on whether the list came
    		// from favourites.
    		if (isFavorite()) {
    			detailFavButton.setText(R.string.strVODFavSubButton);
    		} else {
    			detailFavButton.setText(R.string.strVODFavAddButton);
    		}
    		detailFavButton.setVisibility(View.VISIBLE);
    		Resources res = getResources();
    		detailLength.setText(selectedItem.getLength() + " " + res.getString(R.string.strVODmin));
    	} else {
    		detailCaption.setText("");
    		detailCaptionOriginal.setText("");
    		detailImage.setImageBitmap(null);
    		
    		detailKinopoiskCaption.setVisibility(View.GONE);
    		detailKinopoisk.setVisibility(View.GONE);
    		detailImdb.setVisibility(View.GONE);
    		detailImdbCaption.setVisibility(View.GONE);
    		detailCategories.setText("");
    		detailYear.setText("");
    		detailDescription.setText("");
    		
    		
    		detailSelectButton.setVisibility(View.INVISIBLE);
    		
    		detailFavButton.setVisibility(View.INVISIBLE);
    		
    		detailLength.setText("");
    	}
    }
    
    /**
     * Joins the titles of the stacked screens in stack order, bottom first, separated by " \ ",
     * and puts the result in the caption; does nothing before the views exist.
     */
    private void updateBreadcrumb() {
    	if (isSelectReady()) {
			String breadCrumb = "";
			for (Screen screen : screenStack) {
				String cat = screenTitle(screen);
				if (cat != "") {
					if (breadCrumb != "") {
						breadCrumb = breadCrumb + " \\ ";
					}
					breadCrumb = breadCrumb + cat;
					
				}
			}
			selectCaption.setText(breadCrumb);
		}
    }
    
    /**
     * Receives full film data. Error code 19 is checked before the error string and shows the
     * password prompt text. A film other than selectedItem is dropped, so a late reply after the
     * user moved on cannot overwrite the screen; otherwise the data fills whichever of the file
     * list or detail screen is showing.
     */
    private ResultCallback vodInfoCallback = new ResultCallback() {
    	 @Override
    	 public void onResult(Object result, String error) {
     		if (isSelectReady()) {
 	    		FilmResponse response = (FilmResponse) result;
 	    		if (response != null && response.getError() != null && response.getError().getCode() == 19) {
 	    			host.showToast(getString(R.string.password_required),  true);
 	    		} else if (!error.isEmpty()) {
 	    			host.showToast(error, true);
 	    		} else {
 	    			if (response != null) {
 	    				if (response.getError() == null) {
 	    					if (selectedItem != null && response.getFilm().getId() == selectedItem.getId()) {
 	    						selectedVod = response;
 	    						if (screen == Screen.VFS_VIDEOS_LIST) {
 	    							videosList.setAdapter(new VideoListAdapter(VodFragment.this, selectedVod.getFilm().getVideos()));
 	    						} else 
 	    						if (screen == Screen.VFS_VIDEO_DETAIL) {
 	    							updateDetails();
 	    						}
 	    					} 
 	    				} else {
 	    					host.showToast(DeviceUtils.getErrorMessage(response.getError(), getActivity()), true);
 	    				}
 	 	    		} else {
 	 	    			host.showToast(getString(R.string.server_response_corr), true);
 	 	    		}
 	    		}
     		}
 	    }
    };
    
    
    
    /**
     * Formats seconds as H:M:S; 3725 gives 01:02:05 and -90 would give negative fields, so
     * showSeekTime passes the absolute value.
     */
    public String formatDuration(long aDuration) {
        return String.format("%02d:%02d:%02d", (aDuration / 3600), (aDuration / 60) % 60, aDuration % 60);
    }
  
    /**
     * Moves playback to the next file after the current one that has the same quality; with files
     * A(hd), B(tv), C(hd) and A playing, C starts. If there is no such file, or the current one is
     * not found, goBack repeats until the screen is no longer VFS_VIDEO.
     */
    public void playNextEpisode() {
    	if (isVideoScreen()) {
    		host.stopPlaybackState();
    		boolean setNext = false;
    		// The labelled if block lets both the not-found and the found paths leave the search
    		// at once, with setNext telling them apart afterwards.
    		video_next_loop:
	  		if (selectedVod != null) {
				if (selectedVideo != null) {
					List<Video> videos = selectedVod.getFilm().getVideos();
					if (videos != null) {
						Iterator<Video> iterator = videos.iterator();
						Video current = null;
						while (iterator.hasNext()) {
							Video video = iterator.next();
							if (video != null && video.getId() == selectedVideo.getId()) {
								current = video;
								break;
							}
						}
						if (current == null) {
							break video_next_loop;
						}
						// continue after the current video with the next one of the same quality
						while (iterator.hasNext()) {
							Video nextVideo = iterator.next();
							if (nextVideo.getQuality().equals(current.getQuality())) {
								selectedVideo = nextVideo;
								setScreen(Screen.VFS_VIDEO);
								setNext = true;
								break video_next_loop;
							}
						}
					}
				}
	  		}
    		if (!setNext) {
    			while (screen == Screen.VFS_VIDEO) {
        			goBack();
        		}
    		}
    		
    	}
    }
    
    
    /**
     * Pushes the screen unless it is already on top of the stack, then always refreshes. Calling
     * it with the current screen therefore redraws it; playNextEpisode relies on this to start the
     * next file while staying on VFS_VIDEO.
     */
    public void setScreen(Screen aScreen) {
    	if (screen != aScreen) {
    		screen = aScreen;
    		if (screenStack.peek() != aScreen) {
    			screenStack.push(aScreen);
    		}
    	}
    	refreshScreen();
    }
    
    /**
     * Always reapplies the overlay visibility, even when the state is unchanged.
     */
    public void setSeekState(SeekState aSeekState) {
    	if (seekState != aSeekState) {
    		seekState = aSeekState;
    	}
    	updateSeekUi();
    }
    
    /**
     * Backs out one level, in order of priority: a running seek is cancelled, then visible
     * on-screen controls are hidden, and only after that does the screen stack pop. Popping the
     * last entry leaves the screen as it is; an already empty stack returns to the main menu.
     */
    public void goBack() {
    	if (isVideoScreen() && seekState == SeekState.VFSS_SEEK) {
    		host.cancelSeek();
    		hideInfoFrame();
    		setSeekState(SeekState.VFSS_NONE);
    	} else
    	if (isVideoScreen() && seekState != SeekState.VFSS_NONE) {
    		setSeekState(SeekState.VFSS_NONE);
    	}else {
    		host.stopPlaybackState();
    		if (screenStack.size() > 0) {
    			screenStack.pop();
    			if (screenStack.size() > 0) {
    				setScreen(screenStack.peek());
    			}
    		} else {
    			setScreen(Screen.VFS_MAIN);
    		}
    	}
    }
    
    /**
     * Shows a signed seek offset in seconds; -90 shows "-00:01:30" and 0 shows "+00:00:00".
     */
    public void showSeekTime(long aSeekValue) {
    	if (isSelectReady()) {
	    	String value = (aSeekValue >= 0)?"+":"-";
	        value = value + formatDuration(Math.abs(aSeekValue));
	    	seekTimeText.setText(value); 
    	}
    }
    
    /**
     * The keyboard is rebuilt at the view's current size each time the search screen is shown or
     * the layout changes.
     */
    protected void applyKeyboard() {
		keyboard = new Keyboard(host, keyboardLayouts[keyboardIndex], 0, keyboardView.getViewWidth(), keyboardView.getViewHeight());
		keyboardView.setKeyboard(keyboard);
    }
    
    /**
     * Wraps to the first layout after the last.
     */
    protected void nextKeyboardLayout() {
    	++keyboardIndex;
    	if (keyboardIndex >= keyboardLayouts.length) {
    		keyboardIndex = 0;
    	}
    	applyKeyboard();
    }
    
    
    public Screen getScreen() {
    	return screen;
    }
    
    public SeekState getSeekState() {
    	return seekState;
    }
    
	
    public void showInfoFrame() {
    	infoFrame.setVisibility(View.VISIBLE);
		updateProgressAndClock();

    }
    
    /**
     * Also stops the host's seek timer so it cannot act after the frame is gone.
     */
    public void hideInfoFrame() {
    	infoFrame.setVisibility(View.INVISIBLE);
    	host.cancelSeekTimer();
    }
    
    
    public boolean isInfoFrameVisible() {
    	return (infoFrame.getVisibility() == View.VISIBLE);
    }
    
    /**
     * Shows the overlays for seekState: NONE hides the controls and seek bar, ONSCREEN shows the
     * controls with an updated play icon, SEEK shows the info frame with the seek bar.
     */
    public void updateSeekUi() {
    	if (isSelectReady()) {
	    	switch (seekState) {
				case VFSS_NONE: {
					onscreenControlsFrame.setVisibility(View.GONE);
					seekFrame.setVisibility(View.GONE);
					break;
				}
				case VFSS_ONSCREEN: {
					seekFrame.setVisibility(View.GONE);
					onscreenControlsFrame.setVisibility(View.VISIBLE);
					updatePlayButton();
					break;	
				}
				case VFSS_SEEK: {
					onscreenControlsFrame.setVisibility(View.GONE);
					infoFrame.setVisibility(View.VISIBLE);
					seekFrame.setVisibility(View.VISIBLE);
					break;
				}
	    	}
    	}
    }
    
    
    
    
    /**
     * Shows the layouts for the current screen, hides the others and starts any load that screen
     * needs; does nothing before the views exist.
     */
    public void refreshScreen() {
    	if (isSelectReady()) {
	    	switch (screen) {
		    	case VFS_MAIN: {
		    		int position = 0;
		    		// The main menu resets data and sets the stack to just VFS_MAIN, so later
		    		// navigation starts a new path.
		    		resetState();
		    		screenStack.clear();
		    		screenStack.add(Screen.VFS_MAIN);
		    		selectLayout.setVisibility(View.VISIBLE);
		    		foldersLayout.setVisibility(View.VISIBLE);
		    		videoLayout.setVisibility(View.INVISIBLE);
		    		seekFrame.setVisibility(View.INVISIBLE);
		    		pauseLayout.setVisibility(View.INVISIBLE);
		    		listLayout.setVisibility(View.INVISIBLE);
		    		detailLayout.setVisibility(View.INVISIBLE);
		    		videosListLayout.setVisibility(View.INVISIBLE);
		    		onscreenControlsFrame.setVisibility(View.INVISIBLE);
		    		genresLayout.setVisibility(View.INVISIBLE);
		    		searchLayout.setVisibility(View.INVISIBLE);
		    		loadingText.setVisibility(View.INVISIBLE);
		    		setSeekState(SeekState.VFSS_NONE);
		    		hideInfoFrame();
		    		updateBreadcrumb();
		    		
		    		foldersView.setAdapter(categoryAdapter);
		    		foldersView.setColumnWidth((int) dpToPx(180, host));
		    		listView.setFocusable(false);
		    		foldersView.setFocusable(true);	
		    		foldersView.requestFocusFromTouch();	    		
		    		foldersView.requestFocus();
		    		// Returns focus to the category the user came back from, by matching its id
		    		// against the menu entries.
		    		if (selectedCategory != null) {
		    			for (CategoryItem c : categories) {
		    				if (c != null) {
		    					if (c.id == selectedCategory.id) {
		    						foldersView.setSelection(position);
		    						break;
		    					}
		    				}
		    				++position;
		    			}
		    		}
		    		selectedCategory = null;
		    		break;
		    	}
		    	case VFS_VIDEOS_LIST: {
		    		hideInfoFrame();
		    		selectLayout.setVisibility(View.VISIBLE);
		    		foldersLayout.setVisibility(View.INVISIBLE);
		    		videoLayout.setVisibility(View.INVISIBLE);
		    		seekFrame.setVisibility(View.INVISIBLE);
		    		pauseLayout.setVisibility(View.INVISIBLE);
		    		listLayout.setVisibility(View.INVISIBLE);
		    		detailLayout.setVisibility(View.INVISIBLE);
		    		onscreenControlsFrame.setVisibility(View.INVISIBLE);
		    		genresLayout.setVisibility(View.INVISIBLE);
		    		loadingText.setVisibility(View.INVISIBLE);
		    		searchLayout.setVisibility(View.INVISIBLE);
		    		setSeekState(SeekState.VFSS_NONE);
		    		videosListLayout.setVisibility(View.VISIBLE);		    		
		    		updateBreadcrumb();
		    		// The adapter is detached first so the previous film's files are not shown
		    		// while new data loads.
		    		videosList.setAdapter(null);
		    		// Film data cached for another item is discarded so the file list is loaded
		    		// for the current one.
		    		if (selectedVod != null && selectedItem != null) {
		    			if (selectedVod.getFilm().getId() != selectedItem.getId()) {
		    				selectedVod = null;
		    			}
		    		}
		    		if (selectedVod == null) {
		    			loadVideoInfo(selectedItem);
		    		} else {
		    			videosList.setAdapter(new VideoListAdapter(VodFragment.this, selectedVod.getFilm().getVideos()));
		    			// Centres the list on the file played last, so returning from playback
		    			// lands on it.
		    			if (selectedVideo != null) {
		    				List<Video> srcVideos = selectedVod.getFilm().getVideos();
		    				for (int i = 0; i < srcVideos.size(); ++i) {
		    					if (srcVideos.get(i).getId() == selectedVideo.getId()) {
		    						videosList.setSelectionFromTop(i, videosList.getHeight() / 2);
		    						break;
		    					}
		    				}
		    			}
		    		}
		    		break;
		    	}
		    	case VFS_LAST : 
		    	case VFS_BEST :
		    	case VFS_FAV : 
		    	case VFS_CAT_LIST:
		    	case VFS_SEARCH_LIST : {
		    		hideInfoFrame();
		    		selectLayout.setVisibility(View.VISIBLE);
		    		foldersLayout.setVisibility(View.INVISIBLE);
		    		videoLayout.setVisibility(View.INVISIBLE);
		    		seekFrame.setVisibility(View.INVISIBLE);
		    		pauseLayout.setVisibility(View.INVISIBLE);
		    		detailLayout.setVisibility(View.INVISIBLE);
		    		videosListLayout.setVisibility(View.INVISIBLE);
		    		onscreenControlsFrame.setVisibility(View.INVISIBLE);
		    		genresLayout.setVisibility(View.INVISIBLE);
		    		loadingText.setVisibility(View.INVISIBLE);
		    		searchLayout.setVisibility(View.INVISIBLE);
		    		setSeekState(SeekState.VFSS_NONE);
		    		// Remembered for the detail screen's favourite button.
		    		favoriteMode = (screen == Screen.VFS_FAV);
		    		updateBreadcrumb();
		    		// A favourite was added or removed since the last visit, so the cached
		    		// favourites are dropped and loaded again.
		    		if (refreshPending && screen == Screen.VFS_FAV) {
		    			videos.clear();
		    			videoGridAdapter.notifyDataSetChanged();
		    		}
		    		// An empty list is new or just cleared; loading index 0 fetches the first page
		    		// and pads the list to the server total.
		    		if (videos.size() <= 0) {
		    			loadVod(0);
		    		}
		    		refreshPending = false;

		    		foldersView.setFocusable(false);
		    		listView.setFocusable(true);
		    		listView.requestFocus();
		    		// The preview is cleared and then restored from the remembered item id if that
		    		// item is already loaded.
		    		showPreview(null);
		    		int position = 0;
		    		for (VodItem item : videos) {
		    			if (item != null) {
		    				if (item.getId() == selectedVideoId) {
		    					listView.setSelection(position);
		    					showPreview(item);
		    					break;
		    				}
		    			}
		    			++position;
		    		}
		    		listLayout.setVisibility(View.VISIBLE);  
		    		break;
		    	}
		    	case VFS_CAT: {
		    		hideInfoFrame();
		    		selectLayout.setVisibility(View.VISIBLE);
		    		foldersLayout.setVisibility(View.INVISIBLE);
		    		seekFrame.setVisibility(View.INVISIBLE);
		    		pauseLayout.setVisibility(View.INVISIBLE);
		    		listLayout.setVisibility(View.INVISIBLE);
		    		videosListLayout.setVisibility(View.INVISIBLE);
		    		onscreenControlsFrame.setVisibility(View.INVISIBLE);
		    		loadingText.setVisibility(View.INVISIBLE);
		    		setSeekState(SeekState.VFSS_NONE);
		    		detailLayout.setVisibility(View.INVISIBLE);		    		
		    		searchLayout.setVisibility(View.INVISIBLE);		    		
		    		genresLayout.setVisibility(View.VISIBLE);	
		    		updateBreadcrumb();	    		
	    			genresList.requestFocus();
	    			// A size of 0 or 1 means nothing was loaded yet or only the all-genres row
	    			// exists, so the genres are fetched; otherwise the last chosen genre is
	    			// centred.
	    			if (genres.getGenres().size() <= 1) {
	    				new GenresTask(host, listCallback, null).startTask();
	    			} else {
	    				if (selectedGenre != null) {
	    					int index = 0;
	    					for (Genre genre : genres.getGenres()) {
	    						if (genre.getId() == selectedGenre.getId()) {
	    							genresList.setSelectionFromTop(index, genresList.getHeight() / 2);
	    							break;
	    						}
	    						++index;
	    					}
	    				}
	    			}
		    		break;
		    	}
		    	case VFS_SEARCH: {
		    		hideInfoFrame();
		    		selectLayout.setVisibility(View.VISIBLE);
		    		foldersLayout.setVisibility(View.INVISIBLE);
		    		seekFrame.setVisibility(View.INVISIBLE);
		    		pauseLayout.setVisibility(View.INVISIBLE);
		    		listLayout.setVisibility(View.INVISIBLE);
		    		videosListLayout.setVisibility(View.INVISIBLE);
		    		onscreenControlsFrame.setVisibility(View.INVISIBLE);
		    		genresLayout.setVisibility(View.INVISIBLE);
		    		loadingText.setVisibility(View.INVISIBLE);
		    		setSeekState(SeekState.VFSS_NONE);
		    		detailLayout.setVisibility(View.INVISIBLE);		    		
		    		searchLayout.setVisibility(View.VISIBLE);
		    		updateBreadcrumb();
		    		// The keyboard is built here, where the view has its size, before it takes
		    		// focus.
		    		applyKeyboard();
	    			keyboardView.requestFocus();
	    			// Puts the caret after any text already in the box.
	    			searchEdit.setSelection(searchEdit.getText().length());
		    		break;
		    	}
		    	case VFS_VIDEO_DETAIL: {
		    		hideInfoFrame();
		    		selectLayout.setVisibility(View.VISIBLE);
		    		foldersLayout.setVisibility(View.INVISIBLE);
		    		seekFrame.setVisibility(View.INVISIBLE);
		    		pauseLayout.setVisibility(View.INVISIBLE);
		    		listLayout.setVisibility(View.INVISIBLE);
		    		videosListLayout.setVisibility(View.INVISIBLE);
		    		onscreenControlsFrame.setVisibility(View.INVISIBLE);
		    		genresLayout.setVisibility(View.INVISIBLE);
		    		loadingText.setVisibility(View.INVISIBLE);
		    		searchLayout.setVisibility(View.INVISIBLE);
		    		setSeekState(SeekState.VFSS_NONE);
		    		detailLayout.setVisibility(View.VISIBLE);
		    		updateBreadcrumb();
		    		detailSelectButton.requestFocus();
		    		
		    		// Film data cached for another item is dropped and fetched again for the
		    		// current one.
		    		if (selectedVod != null && selectedItem != null) {
		    			if (selectedVod.getFilm().getId() != selectedItem.getId()) {
		    				selectedVod = null;
		    			}
		    		}
		    		if (selectedVod == null) {
		    			loadVideoInfo(selectedItem);
		    		}
		    		// First drawn from the grid item alone; vodInfoCallback redraws it when the
		    		// full film arrives.
		    		updateDetails();
		    		break;
		    	}
		    	// Starts playback of selectedVideo: the previous playback, pause flag and seek are
		    	// cleared first, then every browsing layout is hidden and only the video layout
		    	// with its loading text is shown.
		    	case VFS_VIDEO: {
		    		host.stopPlaybackState();
		    		// Cleared so a new video starts without the pause overlay or the play icon.
		    		settings.paused = false;
		    		host.cancelSeek();
		    		host.cancelSeekTimer();
		    		selectLayout.setVisibility(View.INVISIBLE);
		    		foldersLayout.setVisibility(View.INVISIBLE);
		    		seekFrame.setVisibility(View.INVISIBLE);
		    		pauseLayout.setVisibility(View.INVISIBLE);
		    		listLayout.setVisibility(View.INVISIBLE);
		    		detailLayout.setVisibility(View.INVISIBLE);
		    		videosListLayout.setVisibility(View.INVISIBLE);
		    		genresLayout.setVisibility(View.INVISIBLE);
		    		onscreenControlsFrame.setVisibility(View.INVISIBLE);
		    		searchLayout.setVisibility(View.INVISIBLE);
		    		hideInfoFrame();
		    		updateVideoInfo();	    		
					if (selectedVideo != null) {
						host.playVod(selectedVideo.getId());
					}
		    		setSeekState(SeekState.VFSS_NONE);
		    		videoLayout.setVisibility(View.VISIBLE);
		    		// The loading text stays until the host calls hideLoading.
		    		loadingText.setVisibility(View.VISIBLE);
		    		break;
		    	}    	
	    	}
    	}
	}
    
    public void hideLoading() {
    	loadingText.setVisibility(View.INVISIBLE);
    }
	
	public boolean isVideoScreen() {
		return (screen == Screen.VFS_VIDEO);
	}
	
	
	/**
	 * Fills the playback info frame from the grid item; only acts on VFS_VIDEO.
	 */
	public void updateVideoInfo() {
		if (screen == Screen.VFS_VIDEO) {
			if (selectedItem != null) {
				infoDescription.setText(DeviceUtils.normalizeDashes(selectedItem.getDescription()));
				infoImage.setImageBitmap(null);
				ImageLoader.getInstance().displayImage("http://" + ApplicationConfiguration.getInstance().getServerHost() + selectedItem.getPosterUrl(), infoImage, ApplicationConfiguration.getInstance().getDisplayOptions(), ApplicationConfiguration.getInstance().getImageLoadListener());	        	
				infoName.setText(selectedItem.getName());
				updateProgress();
			}
			updateClock();
		}
	}
	
	public void updateProgressAndClock() {
		updateProgress();
		updateClock();
	}
	
	/**
	 * Updates the time, percent and progress bar. With a timeshift offset the elapsed time is
	 * timeshiftNow when positive, else the player position, plus the offset in seconds; it is then
	 * clamped to 0..duration.
	 */
	public void updateProgress() {
		if (isVideoScreen()) {
			long elapsed = 0L;
	        if (settings.timeshiftOffset != 0) {
	        	if (settings.timeshiftNow > 0) {
	        		elapsed = settings.timeshiftNow;
	        	} else {
	        		elapsed = host.getPlaybackPosition();
	        	}
	            // The offset is in seconds, so 5 moves elapsed by 5000 ms.
	            elapsed = elapsed + (settings.timeshiftOffset * 1000L);
	        } else {
	            elapsed = host.getPlaybackPosition();
	        }
	        if (elapsed < 0) {
	            elapsed =0;
	        }
	        long duration = host.getPlaybackDuration();
	        if (elapsed > duration) {
	        	elapsed = duration;
	        }
	        // The percent uses whole-number division: 30000 of 120000 ms gives 25%. A duration of
	        // 0 or less shows an empty time and 0%.
	        if (duration > 0) {
	        	infoTime.setText(formatTime(elapsed) + "/" + formatTime(duration));
	        	infoPercent.setText(Integer.toString(
	        			Math.round(((elapsed * 100) / duration))) + "%");
	        	infoProgress.setProgress(Math.round(elapsed * 100 / duration));
	        } else {
	        	infoTime.setText("");
	        	infoPercent.setText("0%");
	        	infoProgress.setProgress(0);
	        }
		}
	}
	
	
	/**
	 * Shows the server clock, not the device clock, as HH:mm in 24-hour form.
	 */
	public void updateClock() {
		if (infoLocalTime != null) {
			Date date =  new Date(1000L * DeviceUtils.getServerTimeSeconds()); 
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.UK);
			String newTimeText = formatter.format(date);
			infoLocalTime.setText(newTimeText);
		}
	}
	
	/**
	 * Syncs the pause overlay with the shared paused flag.
	 */
	public void updatePauseOverlay() {
		if (isSelectReady()) {
			if (settings.paused) {
				pauseLayout.setVisibility(View.VISIBLE);
			} else {
				pauseLayout.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Picks the play or pause icon from the paused flag, and the info button icon from whether the
	 * info frame is visible.
	 */
	public void updatePlayButton() {
		if (pauseButton != null) {
			if (settings.paused) {
				pauseButton.setImageResource(R.drawable.cplay);
			} else {
				pauseButton.setImageResource(R.drawable.cpause);
			}
			if (isInfoFrameVisible()) {
				infoButton.setImageResource(R.drawable.cinfo_on);
			} else {
				infoButton.setImageResource(R.drawable.cinfo_off);
			}
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Keeps the activity for adapter contexts, inflaters and playback calls.
	 */
	public VodFragment(iptvTVSTB aHost) {
		super();
		host = aHost;
		
		
	}
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.iptv_stb_vod_fragment, container, false);   
		// The list and its adapter are created once per view creation; the rest of the code
		// mutates the list in place.
		videos = new ArrayList<VodItem>();        
		videoGridAdapter = new VideoGridAdapter(this, videos);
		Resources res = getResources();
		
		// The ids 0 to 4 here must match the cases in openCategory.
		categories.add(new CategoryItem(R.drawable.mov_last, 		
				res.getString(R.string.strVODLast), 0));
		categories.add(new CategoryItem(R.drawable.mov_best, 		
				res.getString(R.string.strVODBest), 1));
		categories.add(new CategoryItem(R.drawable.mov_favorites, 		
				res.getString(R.string.strVODFav), 2));
		categories.add(new CategoryItem(R.drawable.mov_genres, res.getString(R.string.strVODCat), 3));
		categories.add(new CategoryItem(R.drawable.mov_search, res.getString(R.string.strVODSearch), 4));
		categoryAdapter = new CategoryAdapter(host, R.layout.iptv_stb_vod_grid_item, categories);
		
		selectLayout = (FrameLayout) view.findViewById(R.id.vodSelectLayout);
		videoLayout = (LinearLayout) view.findViewById(R.id.vodVideoLayout);
		selectCaption = (TextView) view.findViewById(R.id.vodSelectCaption);
		loadingText = (TextView) view.findViewById(R.id.vodLoading );
		foldersLayout = (FrameLayout) view.findViewById(R.id.vodFoldersLayout);
		foldersView = (GridView) view.findViewById(R.id.vodFoldersView);
		foldersView.setOnItemClickListener(folderClickListener);
		infoFrame = (FrameLayout) view.findViewById(R.id.vodInfoFrame);
		infoName = (TextView) view.findViewById(R.id.vodiName);
		infoImage = (ImageView) view.findViewById(R.id.vodiImage);
		infoLocalTime = (TextView) view.findViewById(R.id.vodiLocalTime);
		infoDescription = (TextView) view.findViewById(R.id.vodiDescription);
		infoTime = (TextView) view.findViewById(R.id.vodiTime);
		infoPercent = (TextView) view.findViewById(R.id.vodiPosPerc);
		infoProgress = (NumberProgressBar) view.findViewById(R.id.vodiPos);
		pauseLayout = (RelativeLayout) view.findViewById(R.id.pauseLayout);
		seekFrame = (LinearLayout) view.findViewById(R.id.seekFrame);
		seekTimeText = (TextView) view.findViewById(R.id.seekTimeText);
		
		//video list
		listDetailsText = (TextView) view.findViewById(R.id.vodListDetailsText);
		listDetailsImage = (ImageView) view.findViewById(R.id.vodListDetailsImage);
		listView = (GridView) view.findViewById(R.id.vodListView);
		listView.setOnItemSelectedListener(itemSelectedListener);
		listView.setOnItemClickListener(videoItemClickListener);
		
		listView.setAdapter(videoGridAdapter);
		listLayout = (FrameLayout) view.findViewById(R.id.vodListLayout);
		
		//video detail    
		detailCaption = (TextView) view.findViewById(R.id.vodVideoDetailCaption);
		detailCaptionOriginal = (TextView) view.findViewById(R.id.vodVideoDetailCaptionOriginal);
		detailImage = (ImageView) view.findViewById(R.id.vodVideoDetailImage);
		detailImdbCaption = (TextView) view.findViewById(R.id.vodVideoDetailIMDBCaption);
		detailImdb = (TextView) view.findViewById(R.id.vodVideoDetailIMDB);
		detailKinopoiskCaption = (TextView) view.findViewById(R.id.vodVideoDetailKinopoiskCaption);
		detailKinopoisk = (TextView) view.findViewById(R.id.vodVideoDetailKinopoisk);
		detailSelectButton = (Button) view.findViewById(R.id.vodVideoDetailSelectButton);
		detailCategories = (TextView) view.findViewById(R.id.vodVideoDetailCategories);
		detailYear = (TextView) view.findViewById(R.id.vodVideoDetailYear);
		detailDescription = (TextView) view.findViewById(R.id.vodVideoDetailDescription);
		detailFavButton = (Button) view.findViewById(R.id.vodVideoDetailFavButton);
		// Toggles the item's favourite state on the server and marks the favourites list for
		// reload; the server's answer is shown by infoCallback.
		detailFavButton.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {  
				if (selectedItem != null) {
					refreshPending = true;
					if (isFavorite()) {
				        new vodFavSubTask(infoCallback, host, Integer.toString(selectedItem.getId())).startTask();
					}
					else {
				        new vodFavAddTask(infoCallback, host, Integer.toString(selectedItem.getId())).startTask();
				    }
				}
			}
		});
		detailLength = (TextView) view.findViewById(R.id.vodVideoDetailLength);
		detailLayout = (RelativeLayout) view.findViewById(R.id.vodVideoDetailLayout);
		videosListLayout = (FrameLayout) view.findViewById(R.id.vodVideosListLayout);
		videosList = (ListView) view.findViewById(R.id.vodVideosList);
		videosList.setOnItemClickListener(videoClickListener);
		
		detailSelectButton.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {  
				setScreen(Screen.VFS_VIDEOS_LIST);
			}
		});
		
		onscreenControlsFrame = (RelativeLayout) view.findViewById(R.id.onscreenControlsFrame);
		pauseButton = (ImageButton) view.findViewById(R.id.pauseButton);
		infoButton = (ImageButton) view.findViewById(R.id.infoButton);
		
		//genres
		genresLayout = (FrameLayout) view.findViewById(R.id.vodGenresLayout);
		genresList = (ListView) view.findViewById(R.id.vodGenresListView);
		genresAdapter = new GenresAdapter(host, genres.getGenres());
		genresList.setOnItemClickListener(genreClickListener);
		genresList.setAdapter(genresAdapter);
		//search
		searchLayout = (FrameLayout) view.findViewById(R.id.vodSearchLayout);
		searchEdit = (EditText) view.findViewById(R.id.vodSearchEdit);
		
		searchButton = (ImageButton) view.findViewById(R.id.vodSearchButton);
		searchButton.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
		    }
		});
		searchButton.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {  
				// The query is captured and the grid emptied before switching, so the search list
				// loads from its first page.
				searchQuery = searchEdit.getText().toString();
				videos.clear();
				videoGridAdapter.notifyDataSetChanged();
				setScreen(Screen.VFS_SEARCH_LIST);
			}
		});
		
		keyboard = null;
		keyboardView = (stbKeyboardView) view.findViewById(R.id.vodKeyboard);
		
	    // Feeds the on-screen keyboard into the search box.
	    keyboardView.setOnKeyboardActionListener(new stbKeyboardView.KeyActionListener() {      
	    	@Override
	        public void onPress(int primaryCode) {
	    		// do nothing
	        }
			@Override
	        public void onKey(int key, int[] keyCodes) {
	        	switch(key){
	        		// Shift toggles shift; the custom codes -101 cycles the layout and -102 runs the
	        		// search.
	        		case Keyboard.KEYCODE_SHIFT: {
	        			// The keyboard's shift state is flipped and mirrored on the shift key's
	        			// flags so it redraws as on or off; only a shift key index above zero is
	        			// updated.
	        			keyboardView.setShiftOn(!keyboard.isShifted());
	        			int index = keyboard.getShiftKeyIndex();
	        			if (index > 0) {
		        			Key shiftKey = keyboard.getKeys().get(index);
		        			if (shiftKey != null) {
		        				shiftKey.pressed = keyboardView.isShiftOn();
		        				shiftKey.on = keyboardView.isShiftOn();
		        			}
	        			}
	        			keyboardView.redrawKeys();
	        			break;
	        		}
	        		case -101: {//keyboard layout
	        			nextKeyboardLayout();
	        			break;
	        		}
	        		case -102: {
	        			searchButton.performClick();
	        			break;
	        		}
	        		default: {
	        			// Other key codes are sent to the search box as key-down events, with the
	        			// shift meta state while shift is active.
	        			long eventTime = System.currentTimeMillis();
		        		// Delete is sent without the shift meta state.
		        		KeyEvent event = new KeyEvent(eventTime, eventTime,
		        		        KeyEvent.ACTION_DOWN, key, 0,
		        		        (keyboard.isShifted() && key != KeyEvent.KEYCODE_DEL)?KeyEvent.META_SHIFT_ON:0, 0,
		        		        0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		        		searchEdit.dispatchKeyEvent(event);
	        		}
	        	}
	        }
	        @Override
	        public void onText(CharSequence text) {
	        	// Multi-character keys are upper-cased while shift is on.
	        	if (keyboard.isShifted()) {
	        		searchEdit.append(text.toString().toUpperCase());
	        	} else {
	        		searchEdit.append(text);
	        	}
	        }
	    	
	    	@Override
	    	public void onRelease(int primaryCode) {
	    		// do nothing
	    	}
	    });
	    // Marks the search box as active while the keyboard has focus, since focus never reaches
	    // the box itself.
	    keyboardView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View aView, boolean hasFocus) {
				if (keyboardView.hasFocus()) {
					searchEdit.setActivated(true);
					searchEdit.setPressed(true);
				}
		    }
		});
		// Run only after every view and adapter is bound, since both calls touch them.
		resetState();
		refreshScreen();
		
		return view;
	}
	
	@Override
	 public void onDestroyView() {		
		super.onDestroyView();
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Reshowing the fragment syncs the pause overlay with the shared paused flag, which may
		// have changed while it was hidden.
		if (!hidden) {
			updatePauseOverlay();
		}
	}
}
