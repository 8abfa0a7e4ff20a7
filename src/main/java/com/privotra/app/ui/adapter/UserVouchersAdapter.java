/*
 * Lists the bowler's vouchers, with header rows at the positions keyed in the sections and colors
 * maps; both maps must be set through their setters before the list draws. Voucher rows show the
 * description, the points redeemed and the same dollar-sign value band as offers. A voucher with
 * no collected date gets a Redeem button routed by redemption type, and a collected one gets a
 * View button. Type 1 shows the congratulation dialog and sends a redeem request keyed by the
 * redemption code; every other type, null included, shows the warning and then only opens the
 * voucher. Opening a voucher fetches its center when it has a center id, then starts the coupon
 * screen with the voucher and that center.
 */
package com.privotra.app.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.UserVoucher;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.ui.SingleCouponActivity;
import com.privotra.app.util.Callback;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserVouchersAdapter extends BaseAdapter {
	public static final String TAG = UserVouchersAdapter.class.getSimpleName();

    private Activity activity;
    /**
     * Must be non-null, since getCount calls size on it. Header positions also take up entries in
     * this list.
     */
    private ArrayList<UserVoucher> vouchers;

    public static class ItemViewHolder {
    	TextView description;
    	TextView points;
    	TextView value;
    	Button redeem;

        public static ItemViewHolder instance(View view) {
            ItemViewHolder viewHolder = new ItemViewHolder();
            viewHolder.description = (TextView) view.findViewById(R.id.listview_redemption_offer_info_panel_title);
            viewHolder.points = (TextView)view.findViewById(R.id.listview_redemption_offer_points_panel_points);
            viewHolder.value = (TextView)view.findViewById(R.id.listview_redemption_offer_points_panel_value);
            viewHolder.redeem = (Button)view.findViewById(R.id.listview_redemption_offer_redeem_panel_button);
            return viewHolder;
        }
    }
    
    public static class SectionViewHolder {
    	TextView title;
    	
    	public static SectionViewHolder instance(View view) {
    		SectionViewHolder viewHolder = new SectionViewHolder();
    		viewHolder.title = (TextView)view.findViewById(R.id.text);
    		return viewHolder;
    	}
    }

    /**
     * Keys are the list positions of header rows. The map must be set before the first isEnabled
     * call, which reads it unguarded.
     */
    private HashMap<Integer, String> sections;

    /**
     * Must hold a colour for every section key; a missing one unboxes null when the header is
     * drawn and throws.
     */
    private HashMap<Integer, Integer> colors;

    public UserVouchersAdapter(Activity activity, ArrayList<UserVoucher> vouchers) {
        super();
        this.activity = activity;
        this.vouchers = vouchers;
    }

    @Override
    public boolean isEnabled(int position) {
    	return !sections.containsKey(position);
    }

    @Override
    public int getCount() {
    	return vouchers.size();
    }
    
    @Override
    public UserVoucher getItem(int position) {
    	return vouchers.get(position);
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View rowView = null;
    	if(isEnabled(position)) {
	        ItemViewHolder viewHolder;
	        // A recycled view is reused as an item row only when its id is the offer-row id.
	        // Otherwise a fresh row is inflated and its holder is cached once.
	        if (convertView == null || convertView.getId() != R.id.listview_redemption_offer_row) {
	            // inflate a new view and setup the view holder for future use
	            LayoutInflater inflater = activity.getLayoutInflater();
	            rowView = inflater.inflate(R.layout.listview_redemption_offer_row, null);
	            viewHolder = ItemViewHolder.instance(rowView);
		        // cache the view holder
	            rowView.setTag(viewHolder);
	        } else {
	            // view already defined, retrieve view holder
	            rowView = convertView;
	            // Rows with the offer-row id are tagged with an ItemViewHolder by the branch
	            // above, so this cast matches them.
	            viewHolder = (ItemViewHolder) rowView.getTag();
	        }

	        final UserVoucher voucher = getItem(position);
		    if (voucher == null) {
		    	return null;
		    }

		    // Set the text
		    viewHolder.description.setText(voucher.getRedemptionDescription());
		    viewHolder.points.setText(voucher.getPointsRedeemed() + " points");
		    // Same bands as the offer list; for example, 3600 points redeemed shows "Value $$$$".
		    if (voucher.getPointsRedeemed().intValue() <= 1500) {
		    	viewHolder.value.setText("Value $");
		    } else if (voucher.getPointsRedeemed().intValue() <= 2000) {
		    	viewHolder.value.setText("Value $$");
		    } else if (voucher.getPointsRedeemed().intValue() <= 3500) {
		    	viewHolder.value.setText("Value $$$");
		    } else {
		    	viewHolder.value.setText("Value $$$$");
		    }
		    
		    // A null collected date means the voucher is not yet used. The button's text and
		    // listener are replaced on every bind, so a recycled button never keeps another
		    // voucher's action.
		    if (voucher.getCollectedDate() == null) {
			    viewHolder.redeem.setText(R.string.redemption_offer_redeem);
			    viewHolder.redeem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A null type and any type other than 1 go to the warning dialog. Only
						// type 1 sends a redeem request to the server.
						if (voucher.getRedemptionType() == null) {
							showConfirmation(voucher);
						} else
							switch (voucher.getRedemptionType()) {
							case 0:
								showConfirmation(voucher);
								break;
							case 1:
								showOkMessage(voucher);
								break;
							default:
								showConfirmation(voucher);
								break;
							}
					}
				});

		    } else {
		    	viewHolder.redeem.setText("View");
			    viewHolder.redeem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showVoucher(voucher);
					}
				});
		    	
		    }
    	} else {
	        SectionViewHolder viewHolder;
	        // This test is the reverse of the item branch: any recycled view that is not an item
	        // row is reused as a header, and its tag is read as a SectionViewHolder.
	        if (convertView == null || convertView.getId() == R.id.listview_redemption_offer_row) {
	            // inflate a new view and setup the view holder for future use
	            LayoutInflater inflater = activity.getLayoutInflater();
	            rowView = inflater.inflate(R.layout.listview_series_section, null);
	            viewHolder = SectionViewHolder.instance(rowView);
		        // cache the view holder
	            rowView.setTag(viewHolder);
	        } else {
	            // view already defined, retrieve view holder
	            rowView = convertView;
	            viewHolder = (SectionViewHolder)rowView.getTag();
	        }
    		viewHolder.title.setText(sections.get(position));
    		viewHolder.title.setBackgroundColor(colors.get(position));
    	}
	    return rowView;
    }

	/**
	 * The request, keyed by the voucher's redemption code, is sent only when OK is tapped. A
	 * failure hides the progress dialog, is logged and is shown in a toast. The progress dialog is
	 * the adapter's own, so any activity can host the list.
	 */
	private void showOkMessage(final UserVoucher voucher) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Redeemed")
			.setMessage("Congrats on redeeming " + voucher.getRedemptionDescription() + 
                    "! Check the email associated with your Rolltech account for details on claiming your prize.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					
					// The progress dialog is created from the activity here, and both callbacks
					// dismiss it.
					final ProgressDialog progressDialog = ProgressDialog.show(activity,
							activity.getString(R.string.progress_title_updating), activity.getString(R.string.progress_message_generic_wait));
					
					Callback<UserVoucher> callback = new Callback<UserVoucher>() {
						@Override
						public void success(UserVoucher voucher, Response response) {
							progressDialog.dismiss();

							dialog.dismiss();
						}
					
						@Override
						public void failure(RetrofitError error, Response response, String message) {
							progressDialog.dismiss();
							Log.e(TAG, message);
							Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
						}
					};
					
					BowlerServices bowlerService = new BowlerServices();
					UserVoucher.RedeemRequest redemption = 
				            new UserVoucher.RedeemRequest(voucher.getRedemptionCode());
				    bowlerService.redeemBowlerVoucher(RolltechApplication.getSessionManager().getBowlerId(), redemption, callback);
				}
				
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows the warning with the voucher's center name, or a fixed fallback phrase when the name
	 * is null or empty. Continue only opens the voucher through showVoucher and sends no redeem
	 * request; Cancel just closes the dialog.
	 */
	private void showConfirmation(final UserVoucher voucher) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("WARNING").setMessage(
                activity.getResources().getString(R.string.redemption_voucher_warning, (
                        voucher.getBowlingAlleyName() == null || voucher.getBowlingAlleyName().length() == 0 ? "your Rolltech partner" : voucher.getBowlingAlleyName()
                ))
        ).setCancelable(false)
         .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 if (which == DialogInterface.BUTTON_POSITIVE) {
                     showVoucher(voucher);
                 }
             }
         }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {

             }
         });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens the coupon screen, first loading the voucher's center so the screen can show it.
     */
    private void showVoucher(final UserVoucher voucher) {
        Callback<Center> callback = new Callback<Center>() {
            @Override
            public void success(Center center, Response response) {
                startCouponActivity(voucher, center);
            }

            @Override
            public void failure(RetrofitError error, Response response, String message) {
                // On failure the user sees a fixed message rather than the server's, the stack
                // trace is printed, and no coupon screen opens.
                Toast.makeText(activity, "There was an error retrieving your voucher.", Toast.LENGTH_LONG).show();
                error.printStackTrace();
            }
        };
        // A voucher without a center id makes no network call, and the coupon screen starts with a
        // null center.
        if (voucher.getBowlingAlleyId() != null) {
            CenterServices centerServices = new CenterServices();
            centerServices.getCenter(voucher.getBowlingAlleyId(), callback);
        } else {
            startCouponActivity(voucher, null);
        }
    }

    public HashMap<Integer, Integer> getColors() {
		return colors;
	}



	public void setColors(HashMap<Integer, Integer> colors) {
		this.colors = colors;
	}



	public HashMap<Integer, String> getSections() {
		return sections;
	}

	public void setSections(HashMap<Integer, String> sections) {
		this.sections = sections;
	}
	
	public ArrayList<UserVoucher> getVouchers() {
		return vouchers;
	}



	public void setVouchers(ArrayList<UserVoucher> vouchers) {
		this.vouchers = vouchers;
	}

	/**
	 * Passes the voucher and the center, which may be null, under the coupon screen's two keys.
	 */
	private void startCouponActivity(UserVoucher voucher, Center center) {
		Intent intent = new Intent(activity, SingleCouponActivity.class);
		intent.putExtra(SingleCouponActivity.OFFER_KEY, voucher);
		intent.putExtra(SingleCouponActivity.CENTER_KEY, center);
		// The new-task flag lets startActivity succeed from whatever context the adapter holds.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
