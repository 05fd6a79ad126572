/*
 * Paints the keys of an android.inputmethodservice.Keyboard itself, shrunk to fit the view, and
 * lets the D-pad or a touch choose and press one. The index selected is the shared state:
 * setKeyboard, onKeyDown and onTouchEvent move it, onDraw highlights it only while the view has
 * focus, and press turns the chosen key into listener calls. Nothing reacts to keys or touches
 * until a keyboard is set, and the listener may stay null.
 */
package tv.iptv.stb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

// On-screen keyboard of the VOD search. Draws the keys of a Keyboard, moves a highlighted key with
// the D-pad and presses it with OK (or a touch), delivering its code or output text to the listener.
public class stbKeyboardView extends View {

    /**
     * press calls these in a fixed order: onPress, then either onText or onKey, then onRelease,
     * all with the key's first code.
     */
    public interface KeyActionListener {
        void onPress(int primaryCode);
        void onKey(int primaryCode, int[] keyCodes);
        void onText(CharSequence text);
        void onRelease(int primaryCode);
    }

    private KeyActionListener listener;
    private Keyboard keyboard;
    /**
     * Index into keyboard.getKeys(); it starts at 0 and is always replaced by a search result,
     * never by arithmetic.
     */
    private int selected = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public stbKeyboardView(Context context) {
        this(context, null);
    }

    public stbKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without focus the view would get no D-pad events in onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Centred text lets onDraw pass the key's centre x straight to drawText.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnKeyboardActionListener(KeyActionListener listener) {
        this.listener = listener;
    }

    public void setKeyboard(Keyboard newKeyboard) {
        // Keeps the highlight where it was, on the nearest key of the new layout.
        Key old = (keyboard != null && selected < keyboard.getKeys().size()) ? keyboard.getKeys().get(selected) : null;
        keyboard = newKeyboard;
        // The old key's centre, in the old layout's units, is matched against the new keys; with
        // no previous keyboard the highlight goes to the first key.
        selected = (old != null) ? nearest(old.x + old.width / 2, old.y + old.height / 2) : 0;
        invalidate();
    }

    public int getViewWidth() {
        // Before layout the width is 0, so the screen width, or half the screen height below,
        // stands in for the size.
        return getWidth() > 0 ? getWidth() - getPaddingLeft() - getPaddingRight() : getResources().getDisplayMetrics().widthPixels;
    }

    public int getViewHeight() {
        return getHeight() > 0 ? getHeight() - getPaddingTop() - getPaddingBottom() : getResources().getDisplayMetrics().heightPixels / 2;
    }

    public void setShiftOn(boolean on) {
        if (keyboard != null)
            keyboard.setShifted(on);
        invalidate();
    }

    public boolean isShiftOn() {
        return keyboard != null && keyboard.isShifted();
    }

    public void redrawKeys() {
        invalidate();
    }

    // Scale that fits the keyboard into the view (1 when it already fits).
    private float scale() {
        // The max(1, ...) guards against dividing by zero. Example: width 960 over min width 1280
        // gives 0.75; height 400 over 400 gives 1; the scale is 0.75, and it never rises above 1.
        float sx = (float) getViewWidth() / Math.max(1, keyboard.getMinWidth());
        float sy = (float) getViewHeight() / Math.max(1, keyboard.getHeight());
        return Math.min(1f, Math.min(sx, sy));
    }

    private int nearest(int x, int y) {
        List<Key> keys = keyboard.getKeys();
        int best = 0;
        // Linear scan; the strict less-than keeps the earliest key on ties, and a list of zero or
        // one key yields 0.
        for (int i = 1; i < keys.size(); i++)
            if (keys.get(i).squaredDistanceFrom(x, y) < keys.get(best).squaredDistanceFrom(x, y))
                best = i;
        return best;
    }

    private void press(Key key) {
        if (listener == null)
            return;
        // A key with no codes reports code 0.
        int code = key.codes.length > 0 ? key.codes[0] : 0;
        listener.onPress(code);
        // Keys with output text deliver it instead of a key code.
        if (key.text != null)
            listener.onText(key.text);
        else
            listener.onKey(code, key.codes);
        listener.onRelease(code);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyboard == null || keyboard.getKeys().isEmpty())
            return super.onKeyDown(keyCode, event);
        List<Key> keys = keyboard.getKeys();
        Key cur = keys.get(selected);
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Holding OK repeats the event; only the first press counts.
            if (event.getRepeatCount() == 0)
                press(cur);
            return true;
        }
        int dirX = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        int dirY = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        if (dirX == 0 && dirY == 0)
            return super.onKeyDown(keyCode, event);
        // Distances are in keyboard units, before any scaling.
        int cx = cur.x + cur.width / 2, cy = cur.y + cur.height / 2;
        int best = -1;
        long bestScore = Long.MAX_VALUE;
        for (int i = 0; i < keys.size(); i++) {
            Key k = keys.get(i);
            int dx = k.x + k.width / 2 - cx, dy = k.y + k.height / 2 - cy;
            // along: distance in the pressed direction; across: distance sideways.
            int along = dirX != 0 ? dx * dirX : dy * dirY;
            int across = Math.abs(dirX != 0 ? dy : dx);
            // Left and right only accept keys whose centre is less than half the current key's
            // height off vertically, so the same row. Up and down skip keys less than half that
            // height away, so keys in the same row, and allow any sideways offset.
            if (along <= 0 || (dirX != 0 && across >= cur.height / 2) || (dirY != 0 && along < cur.height / 2))
                continue;
            // Forward distance outweighs sideways distance so the nearest row or column wins
            // first. Example moving down: key A, 60 down and 200 aside, scores 6,000,200; key B,
            // 120 down and straight below, scores 12,000,000; A is chosen. The long keeps the
            // product from overflowing.
            long score = (long) along * 100000L + across;
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        if (best < 0)
            return false; // at the edge: let the focus leave the keyboard
        selected = best;
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (keyboard == null || keyboard.getKeys().isEmpty())
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float s = scale();
            // Padding and scale are undone so the point can be compared with key coordinates; with
            // scale 0.75, a touch 300 px right of the padding maps to x 400.
            int x = (int) ((event.getX() - getPaddingLeft()) / s), y = (int) ((event.getY() - getPaddingTop()) / s);
            selected = nearest(x, y);
            invalidate();
            // The highlight jumps to the nearest key even for a touch between keys, but the key is
            // pressed only when the touch lies inside it.
            if (keyboard.getKeys().get(selected).isInside(x, y))
                press(keyboard.getKeys().get(selected));
        }
        // Returning true on ACTION_DOWN is what makes the later ACTION_UP arrive here.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // onDraw shows the highlight only while focused, so gaining or losing focus needs a
        // repaint.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (keyboard == null)
            return;
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        float s = scale();
        canvas.scale(s, s);
        List<Key> keys = keyboard.getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Key key = keys.get(i);
            // The focused selection wins over a key that is on or pressed, which wins over the
            // plain colour.
            if (i == selected && isFocused())
                paint.setColor(Color.rgb(255, 152, 0));
            else if (key.on || key.pressed)
                paint.setColor(Color.rgb(33, 150, 243));
            else
                paint.setColor(Color.rgb(66, 66, 66));
            // The 2-unit inset on each side leaves gaps between neighbouring keys.
            canvas.drawRect(key.x + 2, key.y + 2, key.x + key.width - 2, key.y + key.height - 2, paint);
            int cx = key.x + key.width / 2, cy = key.y + key.height / 2;
            if (key.label != null) {
                String label = key.label.toString();
                // Only labels under three characters are uppercased, so word labels keep their
                // case when shifted.
                if (keyboard.isShifted() && label.length() < 3)
                    label = label.toUpperCase();
                paint.setColor(Color.WHITE);
                // Labels longer than one character get 30% of the key height instead of 45% to
                // fit.
                paint.setTextSize(key.height * (label.length() > 1 ? 0.3f : 0.45f));
                // Shifting by half of ascent plus descent centres the glyphs vertically on cy.
                canvas.drawText(label, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
            } else if (key.icon != null) {
                int w = key.icon.getIntrinsicWidth(), h = key.icon.getIntrinsicHeight();
                // The icon keeps its intrinsic size, centred on the key, and is not scaled to it.
                key.icon.setBounds(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
                key.icon.draw(canvas);
            }
        }
        canvas.restore();
    }
}
