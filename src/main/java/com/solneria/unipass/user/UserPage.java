/*
 * Shows the account's registration data as a single RecyclerView tab. createLayout builds the list
 * on its first call and starts the download, and later calls hand back the same view. The download
 * callback turns the server answer into a RegistrationData, stores it on the activity where other
 * screens read it, and then either creates the adapter or gives it the new data. A failed request
 * or a result other than 1 leaves the list as it was.
 */
package com.solneria.unipass.user;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.ViewPagerPageParent;

import org.json.JSONObject;

/**
 * The data tab: the account's registration data as the server keeps it.
 */
public class UserPage extends ViewPagerPageParent {

    /** Country codes of the registration data and their Hungarian names. */
    public static String countryJSON_hu = "{\"HU\":\"Magyarország\",\"AT\":\"Ausztria\",\"DE\":\"Németország\",\"SK\":\"Szlovákia\","
            + "\"RO\":\"Románia\",\"RS\":\"Szerbia\",\"HR\":\"Horvátország\",\"SI\":\"Szlovénia\",\"UA\":\"Ukrajna\","
            + "\"PL\":\"Lengyelország\",\"CZ\":\"Csehország\",\"IT\":\"Olaszország\",\"FR\":\"Franciaország\","
            + "\"GB\":\"Egyesült Királyság\",\"ES\":\"Spanyolország\",\"US\":\"Amerikai Egyesült Államok\"}";

    private final MainActivity callerActivity;
    private RecyclerView recyclerView;
    private UserDataRecyclerViewAdapter adapter;

    public UserPage(MainActivity callerActivity) {
        this.callerActivity = callerActivity;
    }

    @Override
    public ViewGroup createLayout(ViewGroup container) {
        // The view is built once and kept, so only the first layout starts a download. A kept view
        // may still sit in an earlier container, and a view can have only one parent, so it is
        // detached before being returned to be attached again.
        if (recyclerView == null) {
            recyclerView = new RecyclerView(callerActivity);
            recyclerView.setLayoutManager(new LinearLayoutManager(callerActivity));
            downloadRegistrationData();
        } else if (recyclerView.getParent() != null) {
            ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        }
        return recyclerView;
    }

    /**
     * Loads the account's registration data into MainActivity.registrationData and shows it.
     */
    public void downloadRegistrationData() {
        // The timestamp makes each request URL different. The activity's sid is read at call time,
        // so it must already be set.
        AndroidNetworking.get("https://payments.example/services/userdata.php?timestamp=" + System.currentTimeMillis() + "&sid=" + callerActivity.sid)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optInt gives 0 for a missing result, so only an explicit 1 replaces the
                        // stored data.
                        if (response.optInt("result") == 1) {
                            callerActivity.registrationData = new RegistrationData(response.optJSONObject("userdata"));
                            // recyclerView is used here, so createLayout must have run before any
                            // answer arrives. The first success creates the adapter; later calls
                            // swap its data and rebind every row.
                            if (adapter == null) {
                                adapter = new UserDataRecyclerViewAdapter(callerActivity.registrationData, callerActivity);
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.setRegistrationData(callerActivity.registrationData);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // Errors are dropped: the list keeps its last data, or stays without an
                    // adapter if none has come yet.
                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }
}
