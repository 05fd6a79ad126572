// Stand-in for the NavigationTabBar library (devlight.io.library.ntb), which no registry serves.
// Written from SettingsFragment's calls: a tab strip with one tab per Model (icon and title, the
// selected tab marked in its colour), kept in step with a ViewPager both ways.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class NavigationTabBar extends View implements ViewPager.OnPageChangeListener {

    public static class Model {
        private final Drawable icon;
        private final int color;
        private final String title;

        Model(Builder builder) {
            icon = builder.icon;
            color = builder.color;
            title = builder.title;
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private String title = "";

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }

    private ArrayList<Model> models = new ArrayList<>();
    private ViewPager pager;
    private int selected = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NavigationTabBar(Context context) {
        this(context, null);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setModels(ArrayList<Model> models) {
        this.models = models;
        invalidate();
    }

    public void setViewPager(ViewPager pager, int index) {
        this.pager = pager;
        pager.setOnPageChangeListener(this);
        select(index);
    }

    private void select(int index) {
        if (index < 0 || index >= models.size())
            return;
        selected = index;
        if (pager != null && pager.getCurrentItem() != index)
            pager.setCurrentItem(index);
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        selected = position;
        invalidate();
    }

    /**
     * The empty body leaves the tab marking still while a page is dragged: it changes only when
     * onPageSelected reports the new page, whereas the library's bar moves its pointer along with
     * the scroll offset.
     */
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && selected > 0) {
            select(selected - 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && selected < models.size() - 1) {
            select(selected + 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            select(selected);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (models.isEmpty())
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP)
            select((int) (event.getX() * models.size() / getWidth()));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = models.size();
        if (count == 0)
            return;
        float tabWidth = (float) getWidth() / count;
        int height = getHeight();
        float textHeight = paint.descent() - paint.ascent();
        int iconSize = (int) Math.min(tabWidth, height - textHeight) * 3 / 5;
        for (int i = 0; i < count; i++) {
            Model model = models.get(i);
            float left = i * tabWidth;
            if (i == selected) {
                paint.setColor(model.color);
                canvas.drawRect(left, 0, left + tabWidth, height, paint);
                if (isFocused()) {
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3);
                    canvas.drawRect(left + 1.5f, 1.5f, left + tabWidth - 1.5f, height - 1.5f, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            int centerX = (int) (left + tabWidth / 2);
            int iconTop = (int) ((height - textHeight - iconSize) / 2);
            if (model.icon != null) {
                model.icon.setBounds(centerX - iconSize / 2, iconTop, centerX + iconSize / 2, iconTop + iconSize);
                model.icon.draw(canvas);
            }
            paint.setColor(i == selected ? Color.WHITE : Color.LTGRAY);
            canvas.drawText(model.title, centerX, height - paint.descent() - textHeight / 4, paint);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }
}
