// Stand-in for the ads SDK's AdView, which is not served here: a plain band that shows where the
// advert goes. It fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean m_loaded = false;
	private boolean m_paused = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.parseColor("#DDDDDD"));
		m_textPaint.setColor(Color.DKGRAY);
		m_textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void loadAd(AdRequest request) {
		m_loaded = true;
		invalidate();
	}

	public void resume() {
		m_paused = false;
	}

	public void pause() {
		m_paused = true;
	}

	public void destroy() {
		m_loaded = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_loaded && !m_paused)
			canvas.drawText("Advert", getWidth() / 2f, getHeight() / 2f, m_textPaint);
	}
}
