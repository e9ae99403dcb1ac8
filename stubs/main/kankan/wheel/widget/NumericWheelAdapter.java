/*
 * Stand-in for the kankan wheel widget library (see WheelAdapter): the numbers min..max, each
 * shown through a String.format pattern.
 */
package kankan.wheel.widget;

public class NumericWheelAdapter implements WheelAdapter {
    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        // A null format throws here; the library shows the plain number.
        return (index >= 0 && index < getItemsCount()) ? String.format(format, minValue + index) : null;
    }
}
