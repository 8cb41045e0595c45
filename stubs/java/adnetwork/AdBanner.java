// Stand-in for the ad network's banner view: the ad network is not rebuilt here. It shows one
// solid banner-sized block with the word "Ad", so that the layout's banner strip can be seen.
package adnetwork;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdBanner extends View {

	private final Paint text=new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public AdBanner(Context context) {
		super(context);
		density=context.getResources().getDisplayMetrics().density;
		setBackgroundColor(Color.rgb(255, 193, 7));
		text.setColor(Color.BLACK);
		text.setTextSize(24*density);
		text.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(resolveSize((int)(320*density), widthSpec), resolveSize((int)(50*density), heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawText("Ad", getWidth()/2f, (getHeight()-text.ascent()-text.descent())/2f, text);
	}
}
