/*
 * Stand-in for the kankan wheel widget library (see WheelAdapter): hears a drag start and finish.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
