// Stand-in for MPAndroidChart's Description (chart library not served): a text drawn at a pixel
// position of the chart, or at its bottom right when no position is set.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String text = "Description Label";
    private boolean hasPosition = false;
    private float x, y;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        hasPosition = true;
    }

    public boolean hasPosition() {
        return hasPosition;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
