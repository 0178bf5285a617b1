package ro.daldalio.virtualcard.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view whose width is derived from its measured height and the drawable's proportions.
 */
public class ResizableImageViewH extends androidx.appcompat.widget.AppCompatImageView {
    public ResizableImageViewH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the drawable (could also get the bitmap behind the drawable and getWidth/getHeight)
        Drawable d = getDrawable();

        if(d!=null){
            // width follows the measured height, rounded up
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // For example, height 100 with a drawable 200 wide and 50 high gives 100 × 200 / 50 =
            // 400.
            int width = (int) Math.ceil((float) height * (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight());
            setMeasuredDimension(width, height);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
