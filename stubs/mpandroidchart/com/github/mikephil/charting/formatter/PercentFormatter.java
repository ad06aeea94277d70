// Stand-in for MPAndroidChart's percent value formatter (this stand-in draws no value texts).
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
}
