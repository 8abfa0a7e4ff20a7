/*
 * Binds one challenge card's views and fills them with a bowler's result, loading the profile
 * picture asynchronously by user ID. The constructor looks up every view from the given parent
 * once, so loadChallengeInfo relies on that layout containing all seven IDs. The picture arrives
 * later through the image loader callback and passes through roundImageCorner before it is shown.
 */
package com.privotra.app.ui.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.privotra.app.R;
import com.privotra.app.constants.Api;

public class ChallengeCardControl {
	private ImageView picture;
	private TextView bowlerName;
	private TextView centerName;
	private TextView strikes;
	private TextView spares;
	private TextView score;
	private ImageView star;
	

	public ChallengeCardControl(View parentView) {
		super();
		picture = (ImageView) parentView.findViewById(R.id.control_challengecard_imageview_picture);
		bowlerName = (TextView) parentView.findViewById(R.id.control_challengecard_textview_name);
		centerName = (TextView) parentView.findViewById(R.id.control_challengecard_textview_center);
		strikes = (TextView) parentView.findViewById(R.id.control_challengecard_textview_strikes);
		spares = (TextView) parentView.findViewById(R.id.control_challengecard_textview_spares);
		score = (TextView) parentView.findViewById(R.id.control_challengecard_textview_score);
		star = (ImageView) parentView.findViewById(R.id.control_challengecard_imageview_won);
	}
	
	// Masks the bitmap with a rounded rectangle whose corner radius is half the larger side.
	public Bitmap roundImageCorner (Bitmap bitmap) {
		int widthB = bitmap.getWidth();
		int heightB = bitmap.getHeight();
		float roundPx;
		// For a 200x100 bitmap the radius becomes 100; for a square 100x100 bitmap it is 50, half
		// of each side, so the mask is a circle.
		if (heightB > widthB) {
			roundPx = heightB*0.5f;
		} else {
			roundPx = widthB*0.5f;
		}
		Bitmap output = Bitmap.createBitmap(widthB, heightB, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);

		final int color = 0xff000000;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, widthB, heightB);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clearing to fully transparent leaves every pixel outside the rounded shape transparent
		// in the returned bitmap.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the source bitmap's pixels only where the black rounded shape already drawn
		// is opaque, cutting the picture to that shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
    }

	public void loadChallengeInfo(String bowlerName, String centerName, int strikes, int spares, int score, boolean challengeWon, int userID) {
		String imageURL = Api.getImageUrl(userID);
		// The request runs asynchronously, so the text fields below are filled at once and the
		// picture appears only when onLoadingComplete fires, possibly after this method has
		// returned.
		ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				if (picture != null) {
					picture.setImageBitmap(roundImageCorner(loadedImage));
				}
			}
		});
		this.bowlerName.setText(bowlerName);
		this.centerName.setText(centerName);
		
		this.strikes.setText(String.valueOf(strikes));
		this.spares.setText(String.valueOf(spares));
		this.score.setText(String.valueOf(score));
		// INVISIBLE rather than GONE keeps the star's space in the layout, so the card does not
		// shift between won and lost challenges.
		star.setVisibility(challengeWon ? View.VISIBLE : View.INVISIBLE);


	}
	

}
