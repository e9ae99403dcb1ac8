/*
 * Stand-in for the kankan wheel widget library, which no package registry serves: a small working
 * replacement written from this app's calls. The items a WheelView shows.
 */
package kankan.wheel.widget;

public interface WheelAdapter {
    int getItemsCount();

    String getItem(int index);
}
