/*
 * Fills the rows of a channel-group list from a list of ChannelGroup. Each row shows the group
 * name, loads the group image from a URL built from the group id, and keeps that id as the view's
 * tag. One adapter-wide focus flag switches the background of every row between two drawables, so
 * setFocused redraws the whole list rather than a single row.
 */
package tv.iptv.stb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ott.iptv_ca2.stb.R;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.model.ChannelGroup;

public class CategoryAdapter extends ArrayAdapter<ChannelGroup> {

	  /**
	   * Kept to get the layout inflater service in getView.
	   */
	  private iptvTVSTB activity;	  
	  
	  //Used to detect which one should be Highlighted (focused)
	  private boolean focused = false;
	  
	  public CategoryAdapter(iptvTVSTB activity, ArrayList<ChannelGroup> groups) {
	    super(activity, R.layout.iptv_stb_tv_cat_item, R.id.tvcName, groups);
	    this.activity = activity;
	  }

	  /**
	   * Linear scan over the adapter's items; an unknown id and an empty list both give 0, so the
	   * caller can't tell a miss from a match on the first row.
	   */
	  public int findPositionById(int categoryId) {
		  for(int i = 0; i < getCount(); i++)
			  if(getItem(i).getId() == categoryId)
				  return i;
		  /*Not found, fall back to the first position*/
		  return 0;
	  }
	  
	  /* Sets that this element is focused  */
	  public void setFocused(boolean focused) {
		  // Notifies only on a real change, so repeated calls with the same value cause no redraw.
		  if (this.focused != focused) {
			  this.focused = focused;
			  notifyDataSetChanged();
		  }
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  
	      // A recycled row is reused as is; its background, text, image and tag are all set again
	      // below, so nothing from the previous row carries over.
	      if (convertView == null) {
	      	convertView = inflater.inflate(R.layout.iptv_stb_tv_cat_item, null);
		}
		  
	      if (focused)
	    	  convertView.findViewById(R.id.tvcLayout).setBackgroundResource(R.drawable.tv_selector);
		  else
			  convertView.findViewById(R.id.tvcLayout).setBackgroundResource(R.drawable.tv_selector_unfocused);
		  
		  
		  ((TextView) convertView.findViewById(R.id.tvcName)).setText(getItem(position).getName());
			
		  /* Loads the category image into the view */
		  ImageView v = (ImageView) convertView.findViewById(R.id.tvcImage);
		  com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
		  ApplicationConfiguration.getInstance().buildGroupImageUrl(getItem(position).getId()), v, ApplicationConfiguration.getInstance().getDisplayOptions(), ApplicationConfiguration.getInstance().getImageLoadListener());
		  
		  /* Stores the category id as the view's tag */
		  convertView.setTag(getItem(position).getId());
		  
	      return convertView;
	  }
}
