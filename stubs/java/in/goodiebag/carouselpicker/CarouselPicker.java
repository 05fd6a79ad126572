// Stand-in for the CarouselPicker library (in.goodiebag.carouselpicker), which no registry serves.
// Written from MainMenuFragment's calls: a ViewPager showing one item per page, each page inflated
// from the item layout given to the adapter; a drawable item shows its drawable.
package in.goodiebag.carouselpicker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class CarouselPicker extends ViewPager {

    public CarouselPicker(Context context) {
        super(context);
    }

    public CarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // An item of the carousel.
    public interface c_2 {
        void show(ImageView view);
    }

    // An item showing a drawable resource.
    public static class b_2 implements c_2 {
        private final int drawableRes;

        public b_2(int drawableRes) {
            this.drawableRes = drawableRes;
        }

        public void show(ImageView view) {
            view.setImageResource(drawableRes);
        }
    }

    // Inflates the item layout for each page and shows the item in its first ImageView.
    public static class a_2 extends PagerAdapter {
        private final Context context;
        private final List<c_2> items;
        private final int layoutRes;

        public a_2(Context context, List<c_2> items, int layoutRes) {
            this.context = context;
            this.items = items;
            this.layoutRes = layoutRes;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(context).inflate(layoutRes, container, false);
            ImageView image = findImage(page);
            if (image != null)
                items.get(position).show(image);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        private static ImageView findImage(View view) {
            if (view instanceof ImageView)
                return (ImageView) view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    ImageView found = findImage(group.getChildAt(i));
                    if (found != null)
                        return found;
                }
            }
            return null;
        }
    }
}
