/*
 * Fills one path in a single colour; the path is rebuilt as a progress shape that sweeps clockwise
 * around the bounds, starting from the top centre. computeHex stores the bounds whenever they
 * change and resets the path to a shape with no area, and each drawProgress* method rebuilds the
 * path from those stored bounds and a progress value. The eight stages join up: each create*
 * outline starts at the centre and the top centre and runs clockwise along the edge, and a stage
 * at progress 1 ends where the next one in source order begins at progress 0, up to the full
 * rectangle. All create* methods share one scratch Path, whose contents are copied into the drawn
 * path.
 */
package ph.torvanix.buddee;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PolygonDrawable extends Drawable {
    /**
     * The path draw() fills; every rebuild resets it and appends a copy of the scratch path.
     */
    private Path polygon = new Path();
    /**
     * Scratch path that every create* method resets, refills and returns; the next create* call
     * overwrites it, so callers copy it at once with addPath.
     */
    private Path temporal = new Path();
    private Paint paint;

    /**
     * Last bounds seen by computeHex, which all drawProgress* methods build from; they stay zero
     * until bounds are first set, and then every shape is empty.
     */
    private int boundsLeft;
    private int boundsTop;
    private int boundsWidth;
    private int boundsHeight;



    public PolygonDrawable(int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        // The shapes built here are single outlines that do not cross themselves, so the whole
        // interior is filled under this rule.
        polygon.setFillType(Path.FillType.EVEN_ODD);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(polygon, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Only part of the bounds is filled, so this reports TRANSLUCENT.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Rebuilds the path for the new bounds and asks for a redraw so the change shows.
        super.onBoundsChange(bounds);
        computeHex(bounds);
        invalidateSelf();
    }

    public void computeHex(Rect bounds) {

        boundsLeft      =  bounds.left;
        boundsTop       =  bounds.top;
        boundsWidth     =  bounds.width();
        boundsHeight    =  bounds.height();

        int width   = bounds.width();
        int height  = bounds.height();

        int size = Math.min(width, height);

        int cx = bounds.left + width / 2;
        int cy = bounds.top + height / 2;

        // With radius 0 the outline runs from the centre to the top centre and back, which
        // encloses no area, so nothing shows until a drawProgress* call.
        int radius = 0;

        polygon.reset();
        // The stored bounds drive all drawProgress* calls. Those calls put the centre at half
        // the width and height, offset by the stored left and top, as this method does with
        // bounds.left and bounds.top.
        polygon.addPath(createPolygon(cx, cy, radius, height));

    }

    /**
     * Triangle from the centre to the top centre and then radius/2 to the right along the top
     * edge; a radius equal to the width reaches the top-right corner.
     */
    private Path createPolygon(int cx, int cy, int radius, int height) {
        Path polygon = this.temporal;
        polygon.reset();

        polygon.moveTo(cx,cy);
        polygon.lineTo(cx,cy - (height/2));
        polygon.lineTo(cx + (radius/2),cy - (height/2));

        polygon.close();

        return polygon;

    }

    /**
     * Centre, top centre and top-right corner, then down the right edge by reduction; at height/2
     * it reaches the middle of the right edge and fills the whole top-right quarter.
     */
    private Path createTrapezoid(int cx, int cy, int width, int height, int reduction)
    {
        Path polygon = this.temporal;
        polygon.reset();

        polygon.moveTo(cx,cy);
        polygon.lineTo(cx,cy - (height/2));
        polygon.lineTo(cx + (width/2),cy - (height/2));
        polygon.lineTo(cx + (width/2),cy - (height/2) + reduction);

        polygon.close();

        return polygon;


    }

    /**
     * Top-right quarter plus a wedge down the right edge; the last point sits reduction below the
     * centre line, so height/2 reaches the bottom-right corner.
     */
    private Path createInverseTrapezoid(int cx, int cy, int width, int height, int reduction)
    {
        Path polygon = this.temporal;
        polygon.reset();

        polygon.moveTo(cx,cy);
        polygon.lineTo(cx,cy - (height/2));
        polygon.lineTo(cx + (width/2),cy - (height/2));
        polygon.lineTo(cx + (width/2),cy + reduction);

        polygon.close();

        return polygon;
    }

    /**
     * Runs down the whole right edge and back left along the bottom by reduction; width/2 reaches
     * the bottom centre and covers the right half.
     */
    private Path createPentagon(int cx, int cy, int width, int height, int reduction)
    {
        Path polygon = this.temporal;
        polygon.reset();

        polygon.moveTo(cx,cy);
        polygon.lineTo(cx,cy - (height/2));
        polygon.lineTo(cx + (width/2),cy - (height/2));
        polygon.lineTo(cx + (width/2),cy + (height/2));
        polygon.lineTo(cx + (width/2) - reduction,cy + (height/2));

        polygon.close();

        return polygon;

    }

    /**
     * Right half plus a run left along the bottom past the centre by reduction; width/2 reaches
     * the bottom-left corner.
     */
    private Path createInversePentagon(int cx, int cy, int width, int height, int reduction)
    {
        Path polygon = this.temporal;
        polygon.reset();

        polygon.moveTo(cx,cy);
        polygon.lineTo(cx,cy - (height/2));
        polygon.lineTo(cx + (width/2),cy - (height/2));
        polygon.lineTo(cx + (width/2),cy + (height/2));
        polygon.lineTo(cx - reduction,cy + (height/2));

        polygon.close();

        return polygon;

    }

    /**
     * Right half and the whole bottom edge, then up the left edge by reduction; height/2 reaches
     * the middle of the left edge.
     */
    private Path createHexagon(int cx, int cy, int width, int height, int reduction)
    {
        Path polygon = this.temporal;
        polygon.reset();

        polygon.moveTo(cx,cy);
        polygon.lineTo(cx,cy - (height/2));
        polygon.lineTo(cx + (width/2),cy - (height/2));
        polygon.lineTo(cx + (width/2),cy + (height/2));
        polygon.lineTo(cx - (width/2),cy + (height/2));
        polygon.lineTo(cx - (width/2),cy + (height/2) - reduction);

        polygon.close();

        return polygon;

    }

    /**
     * Like createHexagon, but the last point is reduction above the centre line, so height/2
     * reaches the top-left corner.
     */
    private Path createInverseHexagon(int cx, int cy, int width, int height, int reduction)
    {
        Path polygon = this.temporal;
        polygon.reset();

        polygon.moveTo(cx,cy);
        polygon.lineTo(cx,cy - (height/2));
        polygon.lineTo(cx + (width/2),cy - (height/2));
        polygon.lineTo(cx + (width/2),cy + (height/2));
        polygon.lineTo(cx - (width/2),cy + (height/2));
        polygon.lineTo(cx - (width/2),cy - reduction);

        polygon.close();

        return polygon;

    }

    /**
     * Goes round all four corners and then right along the top by reduction; width/2 returns to
     * the top centre and fills the full rectangle.
     */
    private Path createSquare(int cx, int cy, int width, int height, int reduction)
    {
        Path polygon = this.temporal;
        polygon.reset();

        polygon.moveTo(cx,cy);
        polygon.lineTo(cx,cy - (height/2));
        polygon.lineTo(cx + (width/2),cy - (height/2));
        polygon.lineTo(cx + (width/2),cy + (height/2));
        polygon.lineTo(cx - (width/2),cy + (height/2));
        polygon.lineTo(cx - (width/2),cy - (height/2));
        polygon.lineTo(cx - (width/2) + reduction,cy - (height/2));

        polygon.close();

        return polygon;

    }


    public void drawProgress(float progress)
    {
        // Progress values outside 0 to 1 are used as given, which pushes the last point past the
        // range of this stage.
        invalidateSelf();

        final int size  = Math.min(boundsWidth, boundsHeight);

        final int cx       = boundsWidth / 2;
        final int cy       = boundsHeight/ 2;

        // Bounds of 200 by 100 at left 10, top 20 with progress 0.5 give radius 100, so the points
        // are the centre (110, 70), the top centre (110, 20) and (160, 20).
        final int radius   = (int) (progress * boundsWidth);

        polygon.reset();
        polygon.addPath(createPolygon(boundsLeft + cx, boundsTop + cy,  radius, boundsHeight));
    }

    public void drawProgressTrapezoid(float progress)
    {
        invalidateSelf();

        final int size         = Math.min(boundsWidth,boundsHeight);

        final int offset       = 0;

        final int cx           = boundsWidth/2 + offset;
        final int cy           = boundsHeight/2;

        // Scales with half the height: height 100 and progress 0.5 give 25, so the last point sits
        // 25 pixels below the top on the right edge.
        final int reduction    = (int) (progress *  cy);

        polygon.reset();
        polygon.addPath(createTrapezoid(boundsLeft + cx, boundsTop + cy + offset,  boundsWidth,  boundsHeight,  reduction));

    }

    public void drawProgressInverseTrapezoid(float progress)
    {
        invalidateSelf();

        final int size         = Math.min(boundsWidth,boundsHeight);

        final int offset       = 0;

        final int cx           = boundsWidth/2 + offset;
        final int cy           = boundsHeight/2;

        // Same scaling, but measured from the centre line: height 100 and progress 1 give 50,
        // which reaches the bottom-right corner.
        final int reduction    = (int) (progress *  cy);

        polygon.reset();
        polygon.addPath(createInverseTrapezoid(boundsLeft + cx, boundsTop + cy + offset,  boundsWidth,  boundsHeight,  reduction));

    }

    public void drawProgressPentagon(float progress)
    {
        invalidateSelf();

        final int size         = Math.min(boundsWidth,boundsHeight);

        final int offset       = 0;

        final int cx           = boundsWidth/2;
        final int cy           = boundsHeight/2 + offset;

        // Scales with half the width: width 200 and progress 0.25 give 25, so the bottom point
        // sits 25 pixels left of the right edge.
        final int reduction    = (int) (progress *  cx);

        polygon.reset();
        polygon.addPath(createPentagon(boundsLeft + cx + offset, boundsTop + cy, boundsWidth, boundsHeight, reduction));

    }

    public void drawProgressInversePentagon(float progress)
    {
        invalidateSelf();

        final int size         = Math.min(boundsWidth,boundsHeight);

        final int offset       = 0;

        final int cx           = boundsWidth/2;
        final int cy           = boundsHeight/2 + offset;

        // Progress 1 gives width/2, moving the last point from the bottom centre to the
        // bottom-left corner.
        final int reduction    = (int) (progress *  cx);

        polygon.reset();
        polygon.addPath(createInversePentagon(boundsLeft + cx + offset, boundsTop + cy, boundsWidth, boundsHeight, reduction));

    }

    public void drawProgressHexagon(float progress)
    {
        invalidateSelf();

        final int size         = Math.min(boundsWidth,boundsHeight);

        final int offset       = 0;

        final int cx           = boundsWidth/2 + offset;
        final int cy           = boundsHeight/2;

        // Height 100 and progress 1 give 50, lifting the last point from the bottom-left corner to
        // the middle of the left edge.
        final int reduction    = (int) (progress *  cy);

        polygon.reset();
        polygon.addPath(createHexagon(boundsLeft + cx, boundsTop + cy + offset,  boundsWidth,  boundsHeight,  reduction));

    }

    public void drawProgressInverseHexagon(float progress)
    {
        invalidateSelf();

        final int size         = Math.min(boundsWidth,boundsHeight);

        final int offset       = 0;

        final int cx           = boundsWidth/2 + offset;
        final int cy           = boundsHeight/2;

        // Progress 1 lifts the last point from the middle of the left edge to the top-left corner.
        final int reduction    = (int) (progress *  cy);

        polygon.reset();
        polygon.addPath(createInverseHexagon(boundsLeft + cx, boundsTop + cy + offset,  boundsWidth, boundsHeight, reduction));

    }

    public void drawProgressSquare(float progress)
    {
        invalidateSelf();

        final int size         = Math.min(boundsWidth,boundsHeight);

        final int offset       = 0;

        final int cx           = boundsWidth/2;
        final int cy           = boundsHeight/2 + offset;

        // Progress 1 gives width/2, which brings the last point back to the top centre so the
        // whole rectangle is filled.
        final int reduction    = (int) (progress * cx);

        polygon.reset();
        polygon.addPath(createSquare(boundsLeft + cx + offset, boundsTop + cy,  boundsWidth, boundsHeight, reduction));
    }


}
