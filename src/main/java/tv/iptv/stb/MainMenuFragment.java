/*
 * Shows the main menu as a carousel of three icons (video, TV and settings) under a title text
 * that follows the selected page. onCreateView builds the items and adapter, attaches pageListener
 * and opens on the TV page. getCurrentPage reads the carousel's position. animateScale shrinks a
 * view's parent to 0.8 or restores it to 1.0 when focus changes.
 */
package tv.iptv.stb;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import in.goodiebag.carouselpicker.CarouselPicker;

import java.util.ArrayList;
import java.util.List;

import ott.iptv_ca2.stb.R;
import tv.iptv.config.ApplicationConfiguration;

/**
 * Silences the lint check that flags fragment constructors taking arguments.
 */
@SuppressLint("ValidFragment")
public class MainMenuFragment extends android.support.v4.app.Fragment {

    iptvTVSTB activity;
    CarouselPicker carousel;
    TextView titleText;

    private ApplicationConfiguration.Settings settings = ApplicationConfiguration.getInstance().getSettings();

    public MainMenuFragment(iptvTVSTB activity) {
        super();
        this.activity = activity;
    }

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Passes false for animate, so focus changes resize immediately.
            animateScale(v, hasFocus, false);
        }
    };

    /**
     * Scales the parent of v rather than v itself. With animate, a 4000 ms ScaleAnimation pivots
     * on the parent's centre and keeps its end state; otherwise the scale is set at once.
     */
    private void animateScale(View v, boolean hasFocus, boolean animate) {
        float from, to;
        View layout = (View) v.getParent();
        if(!hasFocus) {
            to = 0.8f;
            from = 1.0f;
        }
        else {
            to = 1.0f;
            from = 0.8f;
        }
        if(animate) {
            ScaleAnimation anim = new ScaleAnimation(from, to, from, to,
                    layout.getWidth()/2, layout.getHeight()/2);
            anim.setDuration(4000);
            anim.setFillAfter(true);
            layout.startAnimation(anim);
        } else {
            layout.setScaleX(to);
            layout.setScaleY(to);
        }
    }

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            String text = "";
            // Positions follow the item order in onCreateView: 0 is video, 1 TV and 2 settings.
            // Any other position clears the title.
            switch(position) {
                case 0:
                    text = activity.getString(R.string.strVODButton);
                    break;
                case 1:
                    text = activity.getString(R.string.strTVButton);
                    break;
                case 2:
                    text = activity.getString(R.string.strSettingsButton);
                    break;
            }
            titleText.setText(text);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public int getCurrentPage() {
        // Only valid after onCreateView has assigned carousel.
        return carousel.getCurrentItem();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.iptv_stb_main_fragment, container, false);
        titleText = (TextView)view.findViewById(R.id.mainButtonText);
        carousel = (CarouselPicker)view.findViewById(R.id.mainButtonsCarousel);

        // prepare items data
        List<CarouselPicker.c_2> items = new ArrayList<CarouselPicker.c_2>();
        items.add(new CarouselPicker.b_2(R.drawable.video));
        items.add(new CarouselPicker.b_2(R.drawable.tv));
        items.add(new CarouselPicker.b_2(R.drawable.settings));

        // set items to carousel view
        CarouselPicker.a_2 adapter = new CarouselPicker.a_2(activity, items, R.layout.iptv_stb_main_buttons);
        carousel.setAdapter(adapter);
        carousel.setOnPageChangeListener(pageListener);
        // Opens on page 1, the TV icon.
        carousel.setCurrentItem(1);

        return view;
    }

}
