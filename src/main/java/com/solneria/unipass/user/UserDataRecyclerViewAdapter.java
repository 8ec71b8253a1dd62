/*
 * Shows one user's registration data as a single card in a RecyclerView. The adapter always
 * reports one item of view type 0. So onCreateViewHolder inflates the cardview_datas layout into a
 * DataObjectHolder, and onBindViewHolder fills its text views from the stored RegistrationData.
 * The country code is turned into a display name through a JSON lookup table held by UserPage, and
 * that name heads the address.
 */
package com.solneria.unipass.user;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final private MainActivity callerActivity;
    private static String LOG_TAG = "UserRecyclerViewAdapter";
    private RegistrationData registrationData;


    /**
     * Caches the card's child views once per inflated layout, so binding only has to set text.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        RelativeLayout topDatas;
        TextView name;
        TextView email;
        RelativeLayout centerGradient;

        TextView phone;
        TextView registered;
        TextView address;


        public DataObjectHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            topDatas = (RelativeLayout) itemView.findViewById(R.id.top_datas);
            name = (TextView) itemView.findViewById(R.id.name);
            email = (TextView) itemView.findViewById(R.id.email);
            centerGradient = (RelativeLayout) itemView.findViewById(R.id.center_gradient);

            phone = (TextView) itemView.findViewById(R.id.phone_number);
            registered = (TextView) itemView.findViewById(R.id.registered);
            address = (TextView) itemView.findViewById(R.id.address);

        }

    }

    /**
     * Swaps the data source without notifying the RecyclerView, so on-screen values change only
     * after the caller triggers a rebind.
     */
    public void setRegistrationData(RegistrationData registrationData) {
        this.registrationData = registrationData;
    }

    public UserDataRecyclerViewAdapter(RegistrationData registrationData, MainActivity callerActivity) {
        this.registrationData = registrationData;
        this.callerActivity = callerActivity;
    }

    public interface MyClickListener {
        public void onItemClick(int position, View v);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses type 0, which is the only type onCreateViewHolder builds a holder
        // for.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_datas, parent, false);
            holder = new DataObjectHolder(view);
            return holder;
        }
        return null;
    }


    private int lastClickedMorePosition = 0;
    private boolean isFlipped = false;
    private long lastClickTime = 0;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder.getItemViewType() == 0 || holder.getItemViewType() == 2) {
            final DataObjectHolder dataObjectHolder = (DataObjectHolder) holder;
            dataObjectHolder.name.setText(registrationData.getName());
            dataObjectHolder.email.setText(registrationData.getEmail());
            dataObjectHolder.phone.setText(registrationData.getPhone());
            dataObjectHolder.registered.setText(registrationData.getRegistered());

            // The country code is a key into the JSON object. A missing key makes getString throw,
            // the catch logs it, and the address is shown without a country line.
            String country = "";
            try {
                country = new JSONObject(UserPage.countryJSON_hu).getString(registrationData.getCountry());
                if (country == null) {
                    country = "";
                }
                // A found name gets its own line, so name "N" with postal 1011, city C, street S
                // and number 5 renders as "N\n1011 C S 5".
                if (!country.equals("")) {
                    country += "\n";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataObjectHolder.address.setText(
                    country +
                            registrationData.getPostal() + " " + registrationData.getCity() +
                            " " + registrationData.getStreet() + " " + registrationData.getNumber());
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at one card, whatever registrationData holds.
        return 1;
    }

    /**
     * Converts using the horizontal physical dpi over the 160 dpi baseline rather than the logical
     * density. For example, 20 dp at xdpi 320 gives round(20 × 2) = 40 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = callerActivity.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    private static MyClickListener myClickListener;


}
