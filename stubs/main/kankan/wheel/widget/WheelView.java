/*
 * Stand-in for the kankan wheel widget library (see WheelAdapter): a View that shows the adapter's
 * items around the current one and changes the current item as it is dragged up or down.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private WheelAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private int textSize = 24;
    private Typeface typeface = Typeface.DEFAULT;
    private int paddingTop = 0;
    private int paddingLeft = 0;
    private boolean alignLeft = false;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastTouchY;
    private float dragDistance;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidate();
    }

    public void setTextSize(int size) {
        textSize = size;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        invalidate();
    }

    public void setPaddingTop(int padding) {
        paddingTop = padding;
        invalidate();
    }

    public void setPaddingLeft(int padding) {
        paddingLeft = padding;
        invalidate();
    }

    public void setAlignLeft(boolean alignLeft) {
        this.alignLeft = alignLeft;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Clamps index to the adapter's items; the changing listeners hear every change.
     */
    public void setCurrentItem(int index) {
        int count = (adapter == null) ? 0 : adapter.getItemsCount();
        // An out-of-range index is clamped to the first or last item here, unlike the library's
        // non-cyclic wheel, which ignores it and keeps the current item.
        index = Math.max(0, Math.min(index, count - 1));
        if (index != currentItem && count > 0) {
            int old = currentItem;
            currentItem = index;
            invalidate();
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private float getItemHeight() {
        return Math.max(1, getHeight() / (float) visibleItems);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastTouchY = event.getY();
            dragDistance = 0;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Dragging up by one item's height brings the next item to the middle.
            dragDistance += lastTouchY - event.getY();
            lastTouchY = event.getY();
            int steps = (int) (dragDistance / getItemHeight());
            if (steps != 0) {
                dragDistance -= steps * getItemHeight();
                setCurrentItem(currentItem + steps);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Scrolling finishes at once on lift here; the library first lets the wheel fling and
            // settle on an item, then tells these listeners.
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
            break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) {
            return;
        }
        float itemHeight = getItemHeight();
        float middle = getHeight() / 2f;

        paint.setColor(Color.argb(60, 0, 0, 0));
        canvas.drawRect(0, middle - itemHeight / 2, getWidth(), middle + itemHeight / 2, paint);

        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setTextAlign(alignLeft ? Paint.Align.LEFT : Paint.Align.CENTER);
        float x = alignLeft ? paddingLeft : getWidth() / 2f;
        int half = visibleItems / 2;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            String text = adapter.getItem(i);
            if (text == null) {
                continue;
            }
            paint.setColor(i == currentItem ? Color.BLACK : Color.GRAY);
            float itemTop = middle + (i - currentItem - 0.5f) * itemHeight;
            float y = itemTop + (paddingTop > 0 ? paddingTop + textSize * 0.75f : (itemHeight + textSize * 0.7f) / 2);
            canvas.drawText(text, x, y, paint);
        }
    }
}
