// Stand-in for FabButton of the library mbanje.kurt.fabbutton (no reachable registry serves it);
// only what the app uses. Drawn with Paint: it must not use the app's R.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A round play button; showProgress(true) overlays a spinning progress, false clears it. */
public class FabButton extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    private final ProgressBar progress;
    private final int circleColor;

    public FabButton(Context context) {
        this(context, null);
    }

    /**
     * The attributes reach only FrameLayout: the circle takes the theme's colorAccent and the icon
     * is always a drawn white triangle, while the library's button reads its own attributes for
     * its colours and icon.
     */
    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        setFocusable(true);
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        TypedValue accent = new TypedValue();
        circleColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && accent.type <= TypedValue.TYPE_LAST_COLOR_INT ? accent.data : 0xFFFF4081;
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        // white, so that it shows over the accent-coloured circle
        progress.getIndeterminateDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    public void showProgress(boolean show) {
        progress.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        paint.setColor(circleColor);
        canvas.drawCircle(cx, cy, r, paint);
        float s = r * 0.4f;
        triangle.reset();
        triangle.moveTo(cx - s * 0.6f, cy - s);
        triangle.lineTo(cx + s, cy);
        triangle.lineTo(cx - s * 0.6f, cy + s);
        triangle.close();
        paint.setColor(Color.WHITE);
        canvas.drawPath(triangle, paint);
    }
}
