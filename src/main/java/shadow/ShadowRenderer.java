/*
 * Paints soft shadow pieces onto a Canvas. drawEdge fills a rectangle with a vertical three-stop
 * linear gradient, and drawCorner fills an arc with a four-stop radial gradient. Each draw
 * concatenates the caller's matrix inside a save/restore pair. setBaseColor derives the three
 * shades that both use from one colour. The gradient colour and position arrays are static, so
 * every instance overwrites the same buffers on each draw just before building its gradient.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import util.BitUtils;

/**
 * ShadowRender is used to draw simple shadows. This class abstracts out convenience methods to draw the 4 sides and
 * corner of a shadow.
 */
public class ShadowRenderer
{

    private static final int trasparentPosition = 0 ;

    private static final int[] radialColors = new int[2 + 2];
    /**
     * Entries 1 and 2 are overwritten on every drawCorner call from insetShadow and the radius.
     */
    private static final float[] radialPositions = { 0f, 0f, 0.5f, 1f };

    private static final int trasparent = 0x00000000 ;


    private static final int[] linearColors = new int[ 3];
    private static final float[] linearPositions = { 0f, 0.5f, 1f };


    private final Path path = new Path();
    private int startColor;
    private int midColor;
    private int endColor;    
    
    private Paint pathPaint = new Paint();    
  
    private final Paint radialPaint;
    private final Paint linearPaint;
    
    private final Paint basePaint = new Paint();
    
    public ShadowRenderer() {
        this(0xff000000);
    }

    
    public ShadowRenderer ( int shadowColor ) {
    	
        	// basePaint is assigned by its field initializer before this body runs, so
        	// setBaseColor can colour it here.
        	setBaseColor(shadowColor);
        	
            pathPaint.setColor(trasparent);
            
            // linearPaint copies these flags and the FILL style from radialPaint.
            radialPaint = new Paint(Paint.DITHER_FLAG);
            radialPaint.setStyle(Paint.Style.FILL);
            linearPaint = new Paint(radialPaint);
        }
    

     public void drawCorner(Canvas canvas, Matrix matrix, RectF bounds, int insetShadow, float startAngle, float sweepAngle ) {
        // With a negative sweep, bounds stay as given and the stops run outward through colour 0,
        // start, mid, end. Otherwise a wedge from the centre along the arc is built, bounds grow
        // by insetShadow on every side, and the stops run colour 0, end, mid, start.
        final boolean drawingElipse = sweepAngle < 0;
        final Path path = this.path;

        if (drawingElipse) {
            radialColors[0] = trasparentPosition ;
            radialColors[1] = startColor;
            radialColors[2] = midColor;
            radialColors[3] = endColor;
        } else {
            path.rewind();
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();

            // This changes the caller's RectF.
            bounds.inset(-insetShadow, -insetShadow);
            radialColors[0] = trasparentPosition ;
            radialColors[1] = endColor;
            radialColors[2] = midColor;
            radialColors[3] = startColor;
        }
        final float radius = bounds.width() / 2f;
        if (radius <= 0f) {
            return;
        }
        // Puts the first shaded stop insetShadow inside the rim. For example, bounds 30 wide with
        // inset 5 grow to 40, giving radius 20, fOffset 0.75 and positions {0, 0.75, 0.875, 1}.
        final float fOffset = 1f - insetShadow / radius;
        radialPositions[1] = fOffset;
        radialPositions[2] = fOffset + (1 - fOffset) / 2;
        final RadialGradient gradient = new RadialGradient(bounds.centerX(), bounds.centerY(), radius,
                radialColors, radialPositions, Shader.TileMode.CLAMP);

        final Paint paint = radialPaint;
        paint.setShader(gradient);
        canvas.save();
        canvas.concat(matrix);
        // Scales y by height/width so the circular gradient follows the arc's shape. For example,
        // 40x20 bounds halve it vertically.
        canvas.scale(1, bounds.height() / bounds.width());

        if (!drawingElipse ) {
            // Clips the wedge out so the arc below paints only outside it. The path itself is
            // drawn with the transparent pathPaint.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, pathPaint);
        }

        canvas.drawArc(bounds, startAngle, sweepAngle, true, paint);
        canvas.restore();
    }

    /**
     * Note: Canvas must already be rotated for proper placement of shadow.
     *
     * @param bounds - expects that bounds left=0.top=0 is the bottom left of bounds
     */
    public void drawEdge(Canvas canvas, Matrix matrix, RectF bounds, int insetShadow) {
        // Extends bounds upward by insetShadow while the bottom stays put. For example, top 0,
        // bottom 10 and inset 4 become top -4, bottom 10.
        bounds.bottom += insetShadow;
        bounds.offset( 0, -insetShadow );
        linearColors[0] = this.startColor;
        linearColors[1] = this.midColor;
        linearColors[2] = this.endColor;

        // The gradient runs from startColor at the top, through midColor halfway, to endColor at
        // the bottom.
        final LinearGradient gradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
                linearColors, linearPositions, Shader.TileMode.CLAMP);

        final Paint paint = linearPaint;
        paint.setShader(gradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, paint);
        canvas.restore();
    }
    

    public Paint getPaint() {
        
        return basePaint;
    }
    
    
    /**
     * Builds endColor, midColor and startColor from mColor through BitUtils.setA with 68, 20 and
     * 0. basePaint takes endColor.
     */
    public void setBaseColor(int mColor){

        int alpha = BitUtils.setA(mColor, 68);
        endColor = alpha;

        alpha = BitUtils.setA(mColor, 20);
        midColor = alpha;

        alpha = BitUtils.setA(mColor, 0);
        startColor = alpha;

        basePaint.setColor(endColor);

    }
}
