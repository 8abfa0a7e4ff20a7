/*
 * Shows one voucher passed in the Intent, with the bowler's name, the center and the redemption
 * code, and lets the user redeem it or call the center. onCreate finds the views; displayInfo then
 * reads the UserVoucher under OFFER_KEY and the optional Center under CENTER_KEY, and loads the
 * Bowler from the session manager. A voucher with a null collected date gets a redeem button,
 * which posts a RedeemRequest and closes the screen on success, plus a second request that fetches
 * its bar code image. A voucher with a collected date hides the button and shows a rotated overlay
 * and the claim date.
 */
package com.privotra.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.UserVoucher;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.util.Callback;

import java.text.SimpleDateFormat;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SingleCouponActivity extends BaseActivity{

    /**
     * Set by displayInfo from the Intent; onCreate reads it right afterwards, so displayInfo must
     * run before the collected-date check.
     */
    private UserVoucher offer;
    /**
     * The signed-in Bowler from the session manager; its user id goes into both the redeem request
     * and the bar code request.
     */
    private Bowler bowler;
    private Button callCenter;
    private Button redeemOffer;

    /**
     * Extra keys read by displayInfo: the voucher is cast and used directly, while the center may
     * be absent.
     */
    public static String OFFER_KEY = "OFFER_KEY";
    public static String CENTER_KEY = "CENTER_KEY";

    private TextView centerName;
    private TextView centerLocation;
    private TextView centerPhone;
    private TextView redemptionCode;
    private TextView expirationDate;
    private TextView bowlerName;
    private TextView goodFor;
    private TextView offerDescription;
    private TextView pointsRedeemed;
    private ImageView upcImage;

    private TextView redeemed;
    private TextView status;

    /**
     * Display width in pixels, used as the target width when the bar code image is scaled.
     */
    private int screenWidth;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_coupon);
        assignUI();
        displayInfo();

        // An unredeemed voucher also gets an alert with the show_redeemed_coupon text as soon as
        // the screen opens.
        if (offer.getCollectedDate() == null) {
            showAlert(this.getResources().getString(R.string.show_redeemed_coupon));
        }
        screenWidth = getResources().getDisplayMetrics().widthPixels;

    }

    /**
     * Because cancelable is false, back and outside taps do not close the alert; only the Okay
     * button does, and its listener adds nothing to the default dismissal.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setNegativeButton( "Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void displayInfo(){
        offer = (UserVoucher) getIntent().getSerializableExtra(OFFER_KEY);
        final Center bowlingAlley = (Center) getIntent().getSerializableExtra(CENTER_KEY);
        // The bowler comes from the stored session, not from the Intent.
        bowler = RolltechApplication.getSessionManager().loadBowler();

        //set bowler name
        if(bowler.getFirstName() == null && bowler.getLastName() == null){
            bowlerName.setText(String.format("%s", bowler.getUserName()));
        }else{
            bowlerName.setText(String.format("%s %s", bowler.getFirstName(), bowler.getLastName()));
        }

        //display center info
        if(bowlingAlley != null) {
            centerName.setText(offer.getBowlingAlleyName());
            centerLocation.setText(bowlingAlley.getAddress1());
            centerPhone.setText(bowlingAlley.getPhone());
        } else {
            findViewById(R.id.activity_single_coupon_center_info).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.activity_single_coupon_location_title)).setText("Redeem at any Strikeline Partner Center");
        }

        //display offer info
        redemptionCode.setText(offer.getRedemptionCode());
        // The good-for line puts the redemption description into the resource's format argument;
        // the same description is shown again on the next line.
        goodFor.setText(getResources().getString(R.string.redemption_offer_good_for, offer.getRedemptionDescription()));
        offerDescription.setText(offer.getRedemptionDescription());
        // The points count is joined to a fixed suffix, so 250 becomes "250 points used".
        pointsRedeemed.setText(offer.getPointsRedeemed()+" points used");


        // Builds a tel: URI from the center's phone number and starts ACTION_CALL, which places
        // the call directly instead of opening the dialer; the platform requires the CALL_PHONE
        // permission for this.
        callCenter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String uri = "tel:" + bowlingAlley.getPhone();
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                startActivity(callIntent);
            }
        });


        // The collected date decides which of two layouts the lower part of the screen gets:
        // redeem controls or a claimed state.
        if(offer.getCollectedDate() == null){
            redeemOffer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Callback<UserVoucher> callback = new Callback<UserVoucher>() {
                        @Override
                        public void failure(RetrofitError error, Response response, String body) {
                            showErrorMessage(body);
                            error.printStackTrace();
                        }

                        @Override
                        public void success(UserVoucher userRedemption, Response response) {
                            finish();
                        }
                    };

                    // The voucher is identified by its redemption code under the current bowler's
                    // id. Success closes the screen; failure shows the body and leaves the screen
                    // open, so the button can be pressed again.
                    UserVoucher.RedeemRequest request = new UserVoucher.RedeemRequest(offer.getRedemptionCode());
                    BowlerServices services = new BowlerServices();
                    services.redeemBowlerVoucher(bowler.getUserId(), request, callback);
                }
            });

            // The bar code is requested only for vouchers not yet collected.
            getCoupon(bowler.getUserId(), offer.getRedemptionCode());
        }else{
            redeemOffer.setVisibility(View.GONE);
            redeemed.setVisibility(View.VISIBLE);
            // The overlay is turned 45 degrees so it lies across the coupon.
            redeemed.setRotation(45f);

            // The claim date is formatted as month/day/year with the US locale and follows the
            // word "Claimed".
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            status.setText(String.format("Claimed %s", sdf.format(offer.getCollectedDate())));
        }

    }

    /**
     * Finds every view by id; it must run after setContentView.
     */
    private void assignUI(){
        redemptionCode = (TextView) findViewById(R.id.activity_single_coupon_redemption_code);
        expirationDate = (TextView) findViewById(R.id.activity_single_coupon_expiration_date);
        bowlerName = (TextView) findViewById(R.id.activity_single_coupon_bowler_name);
        centerName = (TextView) findViewById(R.id.activity_single_coupon_center_name);
        centerLocation = (TextView) findViewById(R.id.activity_single_coupon_center_location);
        centerPhone = (TextView) findViewById(R.id.activity_single_coupon_center_phone);
        offerDescription = (TextView) findViewById(R.id.activity_single_coupon_offer_description);
        goodFor = (TextView) findViewById(R.id.activity_single_coupon_good_for);
        pointsRedeemed = (TextView) findViewById(R.id.activity_single_coupon_points_redeemed);
        redeemOffer = (Button) findViewById(R.id.activity_single_coupon_redemption_code_mark_redeemed_button);
        callCenter = (Button) findViewById(R.id.activity_single_coupon_redemption_call_button);
        upcImage = (ImageView) findViewById(R.id.activity_single_coupon_imageView4);
        redeemed = (TextView) findViewById(R.id.activity_single_coupon_redeemed_overlay);
        status = (TextView) findViewById(R.id.activity_single_coupon_status);

    }


    /**
     * Requests the voucher again by bowler id and code; the image shown comes from this response,
     * not from the voucher in the Intent.
     */
    private void getCoupon(int bowlerId, String code){
        Callback<UserVoucher> callback = new Callback<UserVoucher>() {
            @Override
            public void failure(RetrofitError error, Response response, String body) {
            }

            @Override
            public void success(UserVoucher redemption, Response response) {
                try {
                    // the bar code arrives as a Base64 image, scaled here to the screen width
                    byte[] decodedString = Base64.decode(redemption.getRedemptionBarCode(), Base64.DEFAULT);
                    Bitmap tbmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    // The height is scaled by the same factor as the width, keeping the aspect
                    // ratio: a 1080-pixel screen and a 540x120 image give scale 2.0 and a 1080x240
                    // bitmap. The final false turns off filtering.
                    float scale = (float) screenWidth / tbmp.getWidth();
                    Bitmap bmp = Bitmap.createScaledBitmap(tbmp, screenWidth, (int) (tbmp.getHeight() * scale), false);

                    upcImage.setImageBitmap(bmp);
                }catch (Exception e){
                }
            }
        };


        BowlerServices services = new BowlerServices();
        services.getRedemption(bowlerId, code, callback);
    }


}
