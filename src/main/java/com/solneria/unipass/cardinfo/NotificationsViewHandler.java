/*
 * Builds a settings screen with one on/off switch per phone device held by the card info page, and
 * sends each switch change back through the main activity. The constructor tells the activity that
 * the view opened, and addForm later rebuilds the rows from cardInfoPage.devices. A shared
 * listener turns user toggles into pushDevices calls. A switch is linked to its device by its list
 * index, stored both in the view tag and in the order of formRowDatas, so those two orders must
 * match the device list. Changes made in code go through setBackSwitchStateTo so they do not fire
 * the listener.
 */
package com.solneria.unipass.cardinfo;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solneria.move2mform.FormHandler;
import com.solneria.move2mform.FormInterface;
import com.solneria.move2mform.FormRowData;
import com.solneria.move2mform.FormSectionData;
import com.solneria.move2mform.FormSectionSimpleData;
import com.solneria.move2mform.FormSectionSimpleFooterData;
import com.solneria.unipass.FromLeftLayoutParent;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationsViewHandler extends FromLeftLayoutParent implements FormInterface {

    public final FormHandler formHandler;
    private final LinearLayout notificationsLayout;
    private final ScrollView scrollView;

    public NotificationsViewHandler(MainActivity callerActivity, CardInfoPage caller) {
        // The slide-in layout is looked up under the same topup_layout container that the top-up
        // screen uses.
        super((LinearLayout) callerActivity.unipassInstatiator.unipassFragment.unipassView.findViewById(R.id.topup_layout), callerActivity, R.string.notifications);
        this.cardInfoPage = caller;
        notificationsLayout = (LinearLayout) newLayout.findViewById(R.id.notifications_layout);
        scrollView = (ScrollView) newLayout.findViewById(R.id.notifications_scrollview);
        scrollView.setVisibility(View.VISIBLE);
        formHandler = new FormHandler(callerActivity);
        callerActivity.pushDevices(MainActivity.NotificationsFrom.OPEN_NOTIFICATIONS_VIEW);
    }

    /**
     * Posts the work to the UI thread so it can be called from any thread. The dialog only shows a
     * message, and its OK button just cancels it.
     */
    public void addAlertNotificationApps() {
        callerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(callerActivity);
                alertDialogBuilder.setMessage(R.string.notificationcenter);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton(R.string.alertok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    }
                );
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });
    }

    /**
     * Clearing the views and both lists first stops repeated calls from stacking duplicate rows,
     * and keeps formRowDatas indexes in line with the device list.
     */
    public void addForm() {
        notificationsLayout.removeAllViews();
        formDataNotifications = new ArrayList<>();
        formRowDatas = new ArrayList<>();
        addFormDatas();
        createForm();
    }

    @Override
    public void afterOnAnimationEndBack() {
        notificationsLayout.removeAllViews();
        scrollView.setVisibility(View.GONE);
    }

    public List<FormSectionData> formDataNotifications = new ArrayList<>();
    /**
     * Holds the switch rows in display order, so index i belongs to cardInfoPage.devices.get(i)
     * and disableSwitchIfNeeds can look them up by position.
     */
    private List<FormRowData> formRowDatas = new ArrayList<>();
    private final CardInfoPage cardInfoPage;
    @Override
    public void addFormDatas() {
        FormSectionSimpleData sectionHeader =  new FormSectionSimpleData(1, callerActivity.getString(R.string.push_settings_section_title), 0);
        List<PhoneDevice> devices = cardInfoPage.devices;

        for (int i = 0; i < devices.size(); i++) {
            PhoneDevice phoneDevice = devices.get(i);
            sectionHeader.addRowData(new FormRowData(20 + i, FormRowData.Type.SWITCH, phoneDevice.getName(), 0));
        }

        formDataNotifications.add(sectionHeader);

        FormSectionSimpleFooterData sectionFooter = new FormSectionSimpleFooterData(1, callerActivity.getString(R.string.push_settings_section_footer), 0);
        formDataNotifications.add(sectionFooter);
    }

    @Override
    public void createForm() {

        final LayoutInflater inflater = (LayoutInflater)callerActivity.getSystemService(callerActivity.LAYOUT_INFLATER_SERVICE);
        for (FormSectionData sectionData : formDataNotifications) {

            LinearLayout sectionLayout = formHandler.getFormSection(sectionData, inflater);
            notificationsLayout.addView(sectionLayout);

            // The counter restarts for each section. Only the first section holds switch rows, so
            // the counter equals the device's list index.
            int switchIndex = 0;
            for (FormRowData rowData : sectionData.rowDatasInSection) {
                LinearLayout ll = formHandler.getFormElement(rowData, inflater, this);
                notificationsLayout.addView(ll);
                rowData.setLl(ll);

                if (rowData.rowType == FormRowData.Type.SWITCH) {
                    formRowDatas.add(rowData);
                    int index = switchIndex;
                    boolean enable = cardInfoPage.devices.get(index).isEnabled();
                    SwitchCompat switchCompat = (SwitchCompat) rowData.ll.findViewById(R.id.switchcompat);
                    switchCompat.setChecked(enable);
                    switchCompat.setTag(index);
                    switchCompat.setOnCheckedChangeListener(listener);

                    switchIndex++;
                }
            }
        }
    }

    @Override
    public void buttonClicked(String method) {

    }

    /**
     * Detaching the listener while the state is set keeps this change from reaching pushDevices. A
     * null switch is ignored.
     */
    public void setBackSwitchStateTo(SwitchCompat switchCompat, boolean toState) {
        if (switchCompat != null) {
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setChecked(toState);
            switchCompat.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * If the toggled switch belongs to this phone (its player id equals the activity's push user
     * id) and the app's notification permission is off, the switch is forced off and the dialog is
     * shown. Any other toggle is sent to the activity together with the switch view and the new
     * state.
     */
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = (int) buttonView.getTag();
            PhoneDevice phoneDevice = cardInfoPage.devices.get(position);
            if (callerActivity.oneSignalUserId != null && callerActivity.oneSignalUserId.equals(phoneDevice.getPlayerId()) && !callerActivity.getPermissionEnabled()) {
                setBackSwitchStateTo((SwitchCompat) buttonView, false);
                addAlertNotificationApps();
            } else {
                callerActivity.pushDevices((SwitchCompat) buttonView, phoneDevice, isChecked);
            }
        }
    };

    /**
     * Acts only for an enabled device. It turns the switch off without firing the listener, then
     * asks the activity to disable the device. The position must match the device's list index,
     * because it indexes formRowDatas.
     */
    public void disableSwitchIfNeeds(PhoneDevice phoneDevice, int position) {
        if (phoneDevice.isEnabled()) {
            FormRowData rowData = formRowDatas.get(position);
            SwitchCompat switchCompat = (SwitchCompat) rowData.ll.findViewById(R.id.switchcompat);
            setBackSwitchStateTo(switchCompat, false);
            callerActivity.pushDevices(switchCompat, phoneDevice, false);
        }
    }
}
