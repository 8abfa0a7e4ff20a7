/*
 * Lists a center's redemption offers, each row showing the description, the point cost, a value
 * band of one to four dollar signs and a redeem button. The host must call setBowlingAlley and
 * setCurrentPoints before buttons are tapped: the click handler compares each offer's cost with
 * currentPoints, and both dialogs read bowlingAlley. If the bowler has too few points, the tap
 * shows the shortfall. Otherwise an offer of type 1 gets the congratulation dialog, and every
 * other type, null included, gets the warning dialog. Both dialogs send the same redeem request
 * for the session's bowler through BowlerServices and drive the progress and error dialogs of the
 * host activity, so the adapter's context must be a BaseActivity or the casts throw.
 */
package com.privotra.app.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.CenterRedemptionOffer;
import com.privotra.app.core.models.UserVoucher;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.BaseActivity;
import com.privotra.app.ui.SingleCouponActivity;
import com.privotra.app.util.Callback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RedemptionAdapter extends MultiselectArrayAdapter<CenterRedemptionOffer> {
	public static final String TAG = RedemptionAdapter.class.getSimpleName();

    /**
     * Center that owns the listed offers. Both dialogs read its name and id, so it must be
     * non-null before any redeem button is tapped.
     */
    private Center bowlingAlley;
    /**
     * Bowler's point balance. It stays 0 until set, so until then every offer with a positive cost
     * reports a shortfall.
     */
    private int currentPoints;

	public RedemptionAdapter(Context context, CenterRedemptionOffer[] modelArray) {
		super(context, R.layout.listview_redemption_offer_row, modelArray);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) { 
		// A recycled row is reused, but no holder is cached, so the four widgets are looked up
		// again on every call.
		if(convertView == null)
			convertView = inflater.inflate(R.layout.listview_redemption_offer_row, null);
		
		// Find text view controls that will display the content
		TextView text = (TextView)convertView.findViewById(R.id.listview_redemption_offer_info_panel_title);
		TextView points = (TextView)convertView.findViewById(R.id.listview_redemption_offer_points_panel_points);
		TextView value = (TextView)convertView.findViewById(R.id.listview_redemption_offer_points_panel_value);
		Button redeem = (Button)convertView.findViewById(R.id.listview_redemption_offer_redeem_panel_button);
		
	    // Find the item in our list 
	    final CenterRedemptionOffer centerRedemptionOffer = getItem(position);
	    if (centerRedemptionOffer == null) {
	    	return null;
	    }
	    
	    // Set the text
	    text.setText(centerRedemptionOffer.getDescription());
	    points.setText(centerRedemptionOffer.getPoints() + " points");
	    // Cost bands: up to 1500 is $, 1501 to 2000 is $$, 2001 to 3500 is $$$, and anything above
	    // is $$$$. For example, 1800 points shows "Value $$".
	    if (centerRedemptionOffer.getPoints().intValue() <= 1500) {
	    	value.setText("Value $");
	    } else if (centerRedemptionOffer.getPoints().intValue() <= 2000) {
	    	value.setText("Value $$");
	    } else if (centerRedemptionOffer.getPoints().intValue() <= 3500) {
	    	value.setText("Value $$$");	    	
	    } else {
	    	value.setText("Value $$$$");
	    }
	    
	    // When the redeem button is clicked, show a message
	    redeem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An equal balance is enough: a 2000-point offer redeems when the bowler has
				// exactly 2000 points.
				if (centerRedemptionOffer.getPoints().intValue() <= getCurrentPoints()) {
					// Only type 1 goes to the congratulation dialog; a null type, type 0 and any
					// unknown type all get the warning first.
					if (centerRedemptionOffer.getType() == null) {
						showConfirmation(centerRedemptionOffer);
					} else
						switch (centerRedemptionOffer.getType()) {
						case 0:
							showConfirmation(centerRedemptionOffer);
							break;
						case 1:
							showOkMessage(centerRedemptionOffer);
							break;
						default:
							showConfirmation(centerRedemptionOffer);
							break;
						}
				} else {
					// The shortfall is cost minus balance; for example, a 2000-point offer with
					// 1200 points asks for 800 more.
					showAlertMessage("Sorry, you need to earn " + (centerRedemptionOffer.getPoints() - currentPoints) + " more points before you can redeem this offer.");
				}
			}
		});
	    
		return convertView;
	}

	private void showAlertMessage(String alertMessage) {
        // The dialog cannot be cancelled, so a back press does not close it; only the Okay button
        // does.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(alertMessage);
        builder.setCancelable(false);
        builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Close the dialog when Okay is tapped
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}

	/**
	 * For type 1 offers the text says the offer is redeemed, but the request is sent only when OK
	 * is tapped. On failure the progress dialog is hidden and the error is logged and shown.
	 */
	private void showOkMessage(final CenterRedemptionOffer centerRedemptionOffer) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Redeemed")
			.setMessage("Congrats on redeeming " + centerRedemptionOffer.getDescription() + 
                    "! Check the email associated with your Rolltech account for details on claiming your prize.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					
					((BaseActivity)getContext()).showProgressDialog(true);
					
					Callback<UserVoucher> callback = new Callback<UserVoucher>() {
						@Override
						public void success(UserVoucher userRedemption, Response response) {
							((BaseActivity)getContext()).showProgressDialog(false);

							dialog.dismiss();
						}
					
						@Override
						public void failure(RetrofitError error, Response response, String message) {
							((BaseActivity)getContext()).showProgressDialog(false);
							Log.e(TAG, message);
							((BaseActivity)getContext()).showErrorMessage(message);
						}
					};
					
					BowlerServices bowlerService = new BowlerServices();
					CenterRedemptionOffer.RedeemCenterOfferRequest redemption = 
				            new CenterRedemptionOffer.RedeemCenterOfferRequest();
					// bowlingAlley is read when OK is tapped, so the request uses whichever center
					// was set most recently.
					redemption.setBowlingAlleyId(bowlingAlley.getCenterId());
					redemption.setRedemptionId(centerRedemptionOffer.getiD());
				    bowlerService.redeemCenterOffer(RolltechApplication.getSessionManager().getBowlerId(), redemption, callback);
				}
				
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Warns before redeeming, naming the center or "your Rolltech partner" when the name is null
	 * or empty. Continue sends the request, and on success opens the returned voucher together
	 * with this center; a failure is shown.
	 */
	private void showConfirmation(final CenterRedemptionOffer centerRedemptionOffer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The warning string resource is formatted with the center name, or with a fixed fallback
        // phrase when the name is null or empty.
        builder.setTitle("WARNING").setMessage(
                getContext().getResources().getString(R.string.redemption_voucher_warning, (
                        bowlingAlley.getName() == null || bowlingAlley.getName().length() == 0 ? "your Rolltech partner" : bowlingAlley.getName()
                ))
        )
            .setCancelable(false)
            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if( which == DialogInterface.BUTTON_POSITIVE )
                    {
                        ((BaseActivity)getContext()).showProgressDialog(true);

                        Callback<UserVoucher> callback = new Callback<UserVoucher>() {
                            @Override
                            public void success(UserVoucher redemption, Response response) {
                                ((BaseActivity)getContext()).showProgressDialog(false);
                                // On success the coupon screen opens with the voucher returned by
                                // the server, not the offer, plus this adapter's center.
                                Intent intent = new Intent(getContext(), SingleCouponActivity.class);
                                intent.putExtra(SingleCouponActivity.OFFER_KEY, redemption);
                                intent.putExtra(SingleCouponActivity.CENTER_KEY, bowlingAlley);
                                // The new-task flag lets startActivity succeed from whatever
                                // context the adapter holds.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(intent);
                            }

                            @Override
                            public void failure(RetrofitError error, Response response, String message) {
                                ((BaseActivity)getContext()).showProgressDialog(false);
                                Log.e(TAG, message);
                                ((BaseActivity)getContext()).showErrorMessage(message);
                            }
                        };

                        // The request body is the same as in the type 1 path: the center id plus
                        // the offer id, sent for the bowler held by the session manager.
                        BowlerServices bowlerService = new BowlerServices();
                        CenterRedemptionOffer.RedeemCenterOfferRequest redemption =
                                new CenterRedemptionOffer.RedeemCenterOfferRequest();
                        redemption.setBowlingAlleyId(bowlingAlley.getCenterId());
                        redemption.setRedemptionId(centerRedemptionOffer.getiD());
                        bowlerService.redeemCenterOffer(RolltechApplication.getSessionManager().getBowlerId(), redemption, callback);
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

	public Center getBowlingAlley() {
		return bowlingAlley;
	}

	public void setBowlingAlley(Center bowlingAlley) {
		this.bowlingAlley = bowlingAlley;
	}

	public int getCurrentPoints() {
		return currentPoints;
	}

	public void setCurrentPoints(int currentPoints) {
		this.currentPoints = currentPoints;
	}
}
