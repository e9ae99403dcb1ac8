/*
 * Stand-in for the kankan wheel widget library (see WheelAdapter): hears each change of the
 * current item.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
