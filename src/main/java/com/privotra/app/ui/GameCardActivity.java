/*
 * Shows the end-of-game summary card. onCreate reads the score, center name, GameStats and ids
 * from the start intent and closes at once if any of the first three is missing; otherwise it
 * binds views, sets the star rating and fills the percentage fields. The buttons return RESULT_OK
 * to the caller, with ROLL_AGAIN_KEY telling whether the bowler chose to roll again. Sharing
 * renders the card to a JPEG on external storage and offers it through a chooser. When validation
 * is requested, tapping the verify panel prompts for a photo, which the camera writes to a fixed
 * file; onActivityResult then shrinks and rotates that photo and uploads it Base64-encoded with
 * the bowler, registration and game ids.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.privotra.app.R;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameStats;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.util.Callback;
import com.privotra.app.util.Snippet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GameCardActivity extends BaseActivity {

	/**
	 * Keys for the extras this activity reads from its start intent; ROLL_AGAIN_KEY instead
	 * travels back on the result intent built by onEndGameClick.
	 */
	public static final String STATS_KEY = "STATS_KEY";
	public static final String CONTEST_SCORES_KEY = "CONTEST_SCORES_KEY";
	public static final String ROLL_AGAIN_KEY = "ROLL_AGAIN_KEY";
	public static final String SCORE_KEY = "SCORE_KEY";
	public static final String CENTER_NAME_KEY = "CENTER_NAME_KEY";
	public static final String WATCHING_KEY = "WATCHING_KEY";
	public static final String BOWLER_ID_KEY = "BOWLER_ID_KEY";
	public static final String GAME_ID_KEY = "GAME_ID_KEY";
	public static final String REGISTRATION_ID_KEY = "REGISTRATION_ID_KEY";
	public static final String VALIDATE_KEY = "VALIDATE_KEY";
	public static final String ENABLE_ROLL_AGAIN_KEY = "ENABLE_ROLL_AGAIN_KEY";

	/**
	 * When this extra equals VALIDATION_TYPE_CHALLENGE, the photo prompt uses the
	 * challenge_verification_prompt string instead of the default text.
	 */
	public static final String VALIDATION_TYPE_KEY = "VALIDATION_TYPE_KEY";
	public static final String VALIDATION_TYPE_CHALLENGE = "VALIDATION_TYPE_CHALLENGE";

	public static final String CONTEST_KEY = "CONTEST_KEY";
	public static final int RESULT_KEY = 12381;

	private static final String LOGTAG = "Game Card Activity";

	/**
	 * Score defaults to -1 when absent, which onCreate treats as missing info; the three ids also
	 * default to -1 and are passed unchanged to the photo upload.
	 */
	private int score;
	private String centerName;
	private int bowlerID;
	private int gameID;
	private int regID;
	private boolean watching;
	private boolean enableRollAgain;

	/**
	 * Decides whether the verify panel is shown and clickable; when false the panel is hidden and
	 * no photo can be requested.
	 */
	private boolean validationRequired = false;

	private LinearLayout verifyGame;
	private LinearLayout card;
	private TextView gameRate;
	private Button rollAgain;
	private Button doneBowling;
	private Button doneWatching;
	private ImageView[] ratingStars;

	private TextView totalScore;
	private TextView strikePercentage;
	private TextView sparePercentage;
	private TextView openPercentage;
	private TextView singlePinConversion;
	private TextView multiPinConversion;
	private TextView splitConversion;
	private TextView share;

	private String validationType;
	private ImageView scoreCard;
	private LinearLayout bowlerOptions;

	/**
	 * Lets onActivityResult tell the camera result apart from results that belong to the Facebook
	 * helper.
	 */
	private static final int CAMERA_REQUEST_CODE = 34564;

	/**
	 * Created only after onCreate gets past the intent check, so every lifecycle method tests it
	 * for null.
	 */
	private UiLifecycleHelper uiHelper;

	private GameStats gameStats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamecard);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent startIntent = getIntent();

		gameStats = (GameStats) startIntent.getSerializableExtra(STATS_KEY);
		score = startIntent.getIntExtra(SCORE_KEY, -1);
		centerName = startIntent.getStringExtra(CENTER_NAME_KEY);
		watching = startIntent.getBooleanExtra(WATCHING_KEY, false);
		bowlerID = startIntent.getIntExtra(BOWLER_ID_KEY, -1);
		gameID = startIntent.getIntExtra(GAME_ID_KEY, -1);
		regID = startIntent.getIntExtra(REGISTRATION_ID_KEY, -1);
		validationRequired = startIntent.getBooleanExtra(VALIDATE_KEY, false);
		enableRollAgain = startIntent.getBooleanExtra(
				ENABLE_ROLL_AGAIN_KEY, false);
		validationType = startIntent.getStringExtra(VALIDATION_TYPE_KEY);

		// A score of -1 is the getIntExtra default, so a missing SCORE_KEY lands here; the early
		// return leaves uiHelper null.
		if (gameStats == null || score == -1 || centerName == null) {
			Log.e(LOGTAG, "Game info not found");
			finish();
			return;
		} else {
			// Views must be bound before updateStats, which writes into them.
			assignUIElements();
			updateStats();
		}

		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
	}

	private void assignUIElements() {

		card = (LinearLayout) findViewById(R.id.activity_gamecard_card);

		gameRate = (TextView) findViewById(R.id.activity_gamecard_textview_rate);

		ratingStars = new ImageView[] {
				(ImageView) findViewById(R.id.activity_gamecard_imageview_star1),
				(ImageView) findViewById(R.id.activity_gamecard_imageview_star2),
				(ImageView) findViewById(R.id.activity_gamecard_imageview_star3) };

		totalScore = (TextView) findViewById(R.id.activity_gamecard_textview_score);
		strikePercentage = (TextView) findViewById(R.id.activity_gamecard_textview_strike);
		sparePercentage = (TextView) findViewById(R.id.activity_gamecard_textview_spare);
		openPercentage = (TextView) findViewById(R.id.activity_gamecard_textview_open);
		singlePinConversion = (TextView) findViewById(R.id.activity_gamecard_textview_singlepin);
		multiPinConversion = (TextView) findViewById(R.id.activity_gamecard_textview_multipin);
		splitConversion = (TextView) findViewById(R.id.activity_gamecard_textview_split);
		share = (TextView) findViewById(R.id.activity_gamecard_textview_share);

		verifyGame = (LinearLayout) findViewById(R.id.activity_gamecard_verify_game);

		rollAgain = (Button) findViewById(R.id.activity_gamecard_button_again);
		doneBowling = (Button) findViewById(R.id.activity_gamecard_button_done);
		doneWatching = (Button) findViewById(R.id.activity_gamecard_button_doneWatching);

		bowlerOptions = (LinearLayout) findViewById(R.id.activity_gamecard_panel_bowler_options);

		// Watchers and games without roll-again get the single doneWatching button instead of the
		// two bowler buttons. A bowler without roll-again sees it labelled Done together with the
		// share panel, while a watcher sees the plain card. In any other case the layout's own
		// visibilities stay as they are.
		if (watching || !enableRollAgain) {

			rollAgain.setVisibility(View.GONE);
			doneBowling.setVisibility(View.GONE);

			doneWatching.setVisibility(View.VISIBLE);
			if (!watching) {

				doneWatching.setText("Done");
				showSharePanel(true);

			} else {
				showSharePanel(false);
			}
		}

		scoreCard = (ImageView) findViewById(R.id.activity_gamecard_imageview_scorebox);

		// The verify panel responds to taps only when validation is required, prompting with the
		// type passed in the intent.
		if (!validationRequired) {
			verifyGame.setVisibility(View.GONE);
		} else {
			verifyGame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					promptForPhoto(validationType);
				}
			});
		}
	}

	/**
	 * Asks before opening the camera, and does nothing while the activity is finishing so no
	 * dialog is shown on a closing window. The dialog cannot be cancelled with back, so the user
	 * must pick one button; declining only dismisses it.
	 */
	private void promptForPhoto(String type) {
		if (!this.isFinishing()) {
			String verificationMessage = "Please take a photo of the center score screen in order to validate this game.";
			if (VALIDATION_TYPE_CHALLENGE.equals(type)) {
				verificationMessage = getResources().getString(
						R.string.challenge_verification_prompt);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Photo Verification Required");
			builder.setMessage(verificationMessage);
			builder.setCancelable(false);

			builder.setNegativeButton("No thanks",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Do nothing

						}
					});

			builder.setPositiveButton("Okay",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							launchCamera();
						}

					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		}
	}

	/**
	 * Maps the score to a label and star count using strict thresholds: 211 and up gives three
	 * stars, 171 to 210 two, 101 to 170 one, and 100 or less none. For example, 170 fails the
	 * first two tests and gets GOOD GAME with one star.
	 */
	private void setGameRate() {
		int numStars;

		if (score > 210) {
			gameRate.setText("AMAZING!");
			numStars = 3;
		} else if (score > 170) {
			gameRate.setText("WELL DONE!");
			numStars = 2;
		} else if (score > 100) {
			gameRate.setText("GOOD GAME");
			numStars = 1;
		} else {
			gameRate.setText("");
			numStars = 0;
		}
		// Each of the three stars is lit when its index is below numStars, so a numStars of 2
		// lights stars 0 and 1 and dims star 2.
		for (int i = 0; i < 3; i++) {
			if (numStars > i) {
				ratingStars[i].setImageResource(R.drawable.rating_on);
			} else {
				ratingStars[i].setImageResource(R.drawable.rating_off);
			}
		}
	}

	/**
	 * Fills the card from the score field and gameStats; each percentage passes through
	 * Math.round, so 66.5 shows as 67.
	 */
	private void updateStats() {
		// Set the star rating
		setGameRate();

		// Get the score box bitmap
		Snippet.paste(scoreCard, "SCORE_CARD_KEY");
		totalScore.setText(String.valueOf(score));
		strikePercentage.setText(String.valueOf(Math.round(gameStats.getStrikePercentage())));
		sparePercentage
				.setText(String.valueOf(Math.round(gameStats.getSparePercentage())));
		openPercentage.setText(String.valueOf(Math.round(gameStats.getOpenFramePercentage())));
		singlePinConversion.setText(String.valueOf(Math.round(gameStats
				.getSparePercentageSinglePin())));
		multiPinConversion.setText(String.valueOf(Math.round(gameStats
				.getSparePercentageMultiPin())));
		splitConversion.setText(String.valueOf(Math.round(gameStats
				.getSplitConversionPercentage())));
	}

	/**
	 * Asks a camera app to save the full photo to getTempUri rather than return a thumbnail;
	 * processCameraResult later reads the same path.
	 */
	private void launchCamera() {
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());

		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.PNG.toString());

		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}


	
	/**
	 * The photo goes to a fixed name in the external storage root, so each capture replaces the
	 * previous one and launchCamera and processCameraResult both resolve the same file.
	 */
	protected File getTempFile() {

		File path = Environment.getExternalStorageDirectory();
		
		return new File(path, "RTValidate.png");
	}

	protected Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Returns RESULT_OK with an empty intent, so the caller finds no ROLL_AGAIN_KEY.
	 */
	public void onDoneWatchingClick(View btn) {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Shared click handler for the roll-again and done buttons; ROLL_AGAIN_KEY is true only when
	 * the tapped view has rollAgain's id.
	 */
	public void onEndGameClick(View btn) {
		Intent intent = new Intent();
		intent.putExtra(ROLL_AGAIN_KEY, btn.getId() == rollAgain.getId());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Renders the card and writes it as a JPEG at quality 90 to share.jpg in a Share folder on
	 * external storage, replacing any earlier file. It returns the absolute path, or null when
	 * writing throws, which onShare checks.
	 */
	private String writeChallengeCardToFilesystem() {

		Bitmap cardBmp = getCardBitmap();
		String filePath = null;
		FileOutputStream fos;

		String root = Environment.getExternalStorageDirectory().toString();

		File myDir = new File(root + "/Rolltech/Share");
		// Creates the folder chain if it is absent; if that fails, opening the stream throws and
		// the catch returns null.
		myDir.mkdirs();

		File f = new File(myDir, "share.jpg");

		try {
			fos = new FileOutputStream(f);
			cardBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();

			filePath = f.getAbsolutePath();

		} catch (Exception e) {
			Log.e(LOGTAG, e.getLocalizedMessage());
			filePath = null;
		}

		return filePath;

	}

	/**
	 * Draws the card onto an ARGB_8888 bitmap of the card's current size, so the view must already
	 * be laid out. The share panel is hidden while drawing so the share label and its background
	 * stay out of the image, and it is shown again afterwards.
	 */
	private Bitmap getCardBitmap() {

		Bitmap cardBmp = Bitmap.createBitmap(card.getWidth(),
				card.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas cardCanvas = new Canvas(cardBmp);

		showSharePanel(false);

		// Draw the wooden background on the canvas.
		Bitmap woodenBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.lightwood);

		Paint woodenPaint = new Paint();

		// The wood texture is tiled in both directions so it fills the whole bitmap behind the
		// card.
		woodenPaint.setShader(new BitmapShader(woodenBmp, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT));

		cardCanvas.drawRect(0, 0, cardBmp.getWidth() - 1,
				cardBmp.getHeight() - 1, woodenPaint);

		// Shifts the card down by 5% of the bitmap height; for example, a 1000 px tall card starts
		// at y 50, so the top 50 px show only wood.
		cardCanvas.translate(0, cardBmp.getHeight() * 0.05f);

		card.draw(cardCanvas);

		showSharePanel(true);

		return cardBmp;
	}

	/**
	 * Switches the card between the share background with the share label visible and the plain
	 * background with the label gone.
	 */
	private void showSharePanel(boolean show) {
		if (show) {
			card.setBackgroundResource(R.drawable.gamecard_share);
			share.setVisibility(View.VISIBLE);
		} else {
			card.setBackgroundResource(R.drawable.gamecard);
			share.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the EXIF orientation tag and returns the clockwise degrees to rotate by. It returns 0
	 * for a normal orientation, for any other tag value such as the mirrored ones, and when the
	 * file cannot be read.
	 */
	protected Integer getImageOrientation(String photoPath) {

		int result = 0;

		ExifInterface exif;
		try {
			exif = new ExifInterface(photoPath);

			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				result = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				result = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				result = 270;
				break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Runs only after a successful capture; it decodes the saved photo, reads its rotation and
	 * hands both to processBitmap.
	 */
	protected void processCameraResult() {

		// now find the location of the photo
		File profileImage = getTempFile();

		String imagePath = profileImage.getAbsolutePath();

		Log.d(LOGTAG, "Processing file path: " + imagePath);

		// The bounds are read first, so the photo is decoded at the largest power-of-two reduction
		// that still leaves its longer side at least 200 px for processBitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// For example, a 4000x3000 photo gives 4000 / 200 = 20, the decoder reduces by 16, and the
		// bitmap comes out about 250 px on its long side; a photo under 400 px on its long side
		// gives 1 and is decoded at full size.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 200);
		options.inJustDecodeBounds = false;

		Bitmap uploadImage = BitmapFactory.decodeFile(imagePath, options);

		Integer rotation = getImageOrientation(imagePath);

		processBitmap(uploadImage, rotation);

	}

	/**
	 * Fits the bitmap, centred and with its aspect ratio kept, inside a 200x200 box, rotates it by
	 * the EXIF angle, then encodes it as PNG and Base64 and uploads it. Any exception, including a
	 * null bitmap from a failed decode, is printed and nothing is uploaded, and the stream is
	 * closed in every case.
	 */
	protected void processBitmap(Bitmap photoBitmap, Integer rotation) {

		Bitmap uploadImage = photoBitmap;
		String selectedImage = "";

		ByteArrayOutputStream os = null;
		try {
			Matrix matrix = new Matrix();
			// For example, a 250x200 bitmap is scaled by 0.8 to 200x160 and offset 20 px down by
			// CENTER; createBitmap keeps only the scale and rotation, so the result is 200x160, or
			// 160x200 after a 90 degree turn.
			matrix.setRectToRect(new RectF(0, 0, uploadImage.getWidth(),
					uploadImage.getHeight()), new RectF(0, 0, 200, 200),
					Matrix.ScaleToFit.CENTER);

			// The rotation is applied after the scale and turns about the origin; createBitmap
			// then moves the rotated bounds back to the origin, so no extra offset is needed.
			matrix.postRotate(rotation);

			uploadImage = Bitmap.createBitmap(uploadImage, 0, 0,
					uploadImage.getWidth(), uploadImage.getHeight(), matrix,
					true);
			os = new ByteArrayOutputStream();
			uploadImage.compress(Bitmap.CompressFormat.PNG, 80, os);

			byte[] b = os.toByteArray();

			selectedImage = Base64.encodeToString(b, Base64.DEFAULT);

			// place the file upload
			uploadPhoto(selectedImage);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the encoded image with media type 3 and frame number 10 for the ids read in onCreate.
	 * The progress dialog shown before the call is closed in both callbacks, and a failure shows
	 * the service's message as a toast.
	 */
	protected void uploadPhoto(String selectedImage) {

		Callback<Integer> responseCallback = new Callback<Integer>() {

			@Override
			public void success(Integer t, Response response) {

				showProgressDialog(false);
				Toast.makeText(GameCardActivity.this,
						"Photo uploaded to Rolltech validation department",
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void failure(RetrofitError errors, Response response,
					String message) {

				showProgressDialog(false);
				Toast.makeText(GameCardActivity.this, message,
						Toast.LENGTH_LONG).show();
			}

		};

		if (selectedImage != null) {

			// now prepare the actual photo to be sent to the system
			showProgressDialog(true);

			Game.PhotoUploadRequest photoRequest = new Game.PhotoUploadRequest();
			photoRequest.setFileContent(selectedImage);
			photoRequest.setMediaType("3");
			photoRequest.setFrameNumber(10);

			GameServices services = new GameServices();

			services.uploadGamePhoto(bowlerID, regID, gameID, photoRequest,
					responseCallback);

		} else {
			Log.e(LOGTAG, "Empty picture provided.");
		}

	}

	/**
	 * Writes the card image, then offers it through a chooser to any app that accepts images,
	 * along with a text line giving the score and center name.
	 */
	public void onShare(View view) {
		String path = writeChallengeCardToFilesystem();
		// Without the written image there is nothing to attach.
		if (path == null) {
			showErrorMessage("The game card could not be saved for sharing");
			return;
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("image/*");
		Uri uri = Uri.parse("file://" + path);
		i.putExtra(Intent.EXTRA_STREAM, uri);
		i.putExtra(
				Intent.EXTRA_TEXT,
				String.format("I just scored %d at %s using Rolltech!", score,
						centerName));
		startActivity(Intent.createChooser(i, "Choose what app to share with"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Camera results are handled here, and all other request codes go to the Facebook helper.
		// A cancelled capture leaves the previous photo in the fixed file, so only RESULT_OK is
		// processed. The helper is null when onCreate finished early.
		if (requestCode == CAMERA_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				processCameraResult();
			}
		} else if (uiHelper != null) {
			uiHelper.onActivityResult(requestCode, resultCode, data,
					new FacebookDialog.Callback() {
						@Override
						public void onError(
								FacebookDialog.PendingCall pendingCall,
								Exception error, Bundle data) {
							Log.e(LOGTAG, String.format(
									"Facebook dialog error: %s",
									error.toString()));
						}

						@Override
						public void onComplete(
								FacebookDialog.PendingCall pendingCall,
								Bundle data) {
							Log.i(LOGTAG, "Facebook dialog succeeded.");
						}
					});
		}
	}

	/**
	 * Each lifecycle callback forwards to uiHelper only when onCreate got far enough to create it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (uiHelper != null)
			uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (uiHelper != null)
			uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (uiHelper != null)
			uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uiHelper != null)
			uiHelper.onDestroy();
		// Clears Snippet when the activity is destroyed; updateStats filled the score box from it.
		Snippet.clear();
	}
}
