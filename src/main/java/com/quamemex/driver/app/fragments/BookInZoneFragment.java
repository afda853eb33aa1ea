/*
 * Lists the zones stored through ZoneDAO and books the driver into the zone tapped, after a yes/no
 * confirmation. On confirmation it checks the "isServiceConnected" shared preference. If that is
 * true, it shows a progress dialog and broadcasts a UTS_TCP_SEND_MSG intent carrying the
 * book-in-zone command. Otherwise it shows a "Service is disconnected!" dialog. The inner receiver
 * listens for acknowledgement, send failure and service-status broadcasts. For the "HB" command it
 * closes the progress dialog and reports the outcome, moving to JobsFragment on success. The
 * receiver is registered in onCreateView and onResume and unregistered in onPause.
 */
package com.quamemex.driver.app.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.MainActivity;
import com.quamemex.driver.app.R;
import com.quamemex.driver.app.UTSDriverAppService;
import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.db.entity.Zone;
import com.quamemex.driver.app.db.entity.ZoneDAO;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.util.List;

import org.apache.log4j.Logger;

public class BookInZoneFragment extends Fragment
{
    /**
     * Static, so it holds the view inflated most recently; the confirmation callback looks up the
     * ready-for-job checkbox through it.
     */
    public static View rootView;
    /**
     * Static logger shared by every instance and created on first use by getLog.
     */
    public static Logger log = null;
    /**
     * Set when a book-in command is sent and dismissed by the response receiver; null until the
     * first send.
     */
    private Dialog progDailog;
    /**
     * Null whenever no receiver is registered; RegisterListner and UnregisterListner use it as the
     * registration flag.
     */
    private TCPResponseListner responseListner = null;
    private SharedPreferences prefs = null;
    /**
     * Kept so a list position maps back to its Zone; names are copied in list order, so adapter
     * index i is zones.get(i).
     */
    private List<Zone> zones;

    private static Logger getLog()
    {
        if (log == null)
        {
            log = Logger.getLogger(CannedMessageFragment.class);
        }

        return log;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_book_in_zone, container, false);

        try
        {
            // Enabling the up arrow routes taps on it to onOptionsItemSelected, which treats
            // android.R.id.home as back.
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);

            // fills zone into zone array and then binds with list
            zones = ZoneDAO.getInstance().list();
            // For example, three zones give a three-name array, and tapping row 1 books
            // zones.get(1).
            String[] zoneArray = new String[zones.size()];

            for (int i = 0; i < zoneArray.length; i++)
            {
                zoneArray[i] = zones.get(i).getZoneName();
            }

            ListView zoneListView = (ListView) rootView.findViewById(R.id.zoneListView);
            // Reuses the canned-message row layout, whose tvItemText view shows each zone name.
            ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), R.layout.list_item_canned_message, R.id.tvItemText, zoneArray);

            zoneListView.setAdapter(arrayAdapter);

            // performs on zone item click
            zoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    // position is final so the confirmation Runnable can still read it when the
                    // user answers later.
                    Application.ShowYesNoDialog(getActivity(), "Are you sure to book in '" + zones.get(position).getZoneName()
                            + "' zone?", new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // A missing preference counts as disconnected because of the false
                                // default.
                                if (getSharedPref().getBoolean("isServiceConnected", false) == true)
                                {
                                    CheckBox chkReadyForJob = (CheckBox) rootView.findViewById(R.id.chkReadyForJob);
                                    // The progress dialog is shown before the broadcast so the
                                    // receiver has a dialog to dismiss when the reply arrives.
                                    progDailog = Application.ShowProgressDialog(getActivity(), "Booking in zone ...");
                                    // setPackage limits the broadcast to this app; the command
                                    // carries the registered device ID, the ready-for-job flag,
                                    // the zone ID as text and the latest location.
                                    getActivity().sendBroadcast(
                                            new Intent("android.intent.action.UTS_TCP_SEND_MSG").setPackage(getActivity().getPackageName()).putExtra("message", Commands.getBookInZoneCommand(
                                                    UTSDriverAppService.getRegisteredDeviceId(), chkReadyForJob.isChecked(), String.valueOf(zones.get(position).getZoneId()), Application.getLatestLocation(getActivity()))));
                                }
                                else
                                {
                                    Application.ShowOkDialog(getActivity(), "Service is disconnected!");
                                }
                            }
                            catch (Exception e)
                            {
                                getLog().error(e.getMessage(), e);
                            }
                        }
                    }, null);

                }

            });

            // Also called from onResume; the null check inside makes the second call a no-op while
            // a receiver is registered.
            RegisterListner();
        }
        catch (Exception ex)
        {
            getLog().error(ex.getMessage(), ex);
        }

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // While paused no replies are handled, so a reply arriving then does not dismiss the
        // progress dialog.
        UnregisterListner();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        RegisterListner();
    }

    private void RegisterListner()
    {
        try
        {
            if (responseListner == null)
            {
                responseListner = new TCPResponseListner();
                IntentFilter filter = new IntentFilter("android.intent.action.UTS_TCP_RCVD_ACK");

                filter.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
                filter.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");

                getActivity().registerReceiver(responseListner, filter);
            }
        }
        catch (Exception ex)
        {
            getLog().error(ex.getMessage(), ex);
        }
    }

    private void UnregisterListner()
    {
        if (responseListner != null)
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that is only logged, and the field is cleared anyway so the next
                // registration starts fresh.
                getActivity().unregisterReceiver(responseListner);
            }
            catch (IllegalArgumentException ex)
            {
                getLog().error(ex.getMessage(), ex);
            }

            responseListner = null;
        }
    }

    private SharedPreferences getSharedPref()
    {
        if (prefs == null)
        {
            // Created on first use and cached for later lookups.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        return this.prefs;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // The up arrow behaves like the back button.
        case android.R.id.home:
            getActivity().onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    class TCPResponseListner extends TCPResponseReceiver
    {
        @Override
        public void onResponseReceived(String command, String result, String[] data)
        {
            try
            {
                // The receiver gets every acknowledgement, so only "HB" replies are acted on and
                // all others are ignored.
                if (command.equals("HB"))
                {
                    progDailog.dismiss();
                    // Result "1" counts as success; any other value shows the retry message and
                    // stays on this screen.
                    if (result.equals("1"))
                    {
                        Toast.makeText(getActivity(), "Book in zone completed.", Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).DisplayFragment(new JobsFragment());
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Unable to book in zone. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception ex)
            {
                getLog().error(ex.getMessage(), ex);
            }
        }

        @Override
        public void onSendReceiveFailure(String command)
        {
            // The base receiver's handling runs first, then the book-in specific handling.
            super.onSendReceiveFailure(command);

            try
            {
                if (command.equals("HB"))
                {
                    progDailog.dismiss();
                    Toast.makeText(getActivity(), "Failed to book in zone. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex)
            {
                getLog().error(ex.getMessage(), ex);
            }
        }

        @Override
        public void onStatusChanged(int status, String[] data)
        {
            super.onStatusChanged(status, data);

            // Only the busy status is handled here; the toast appears even when no booking is
            // pending, and the dialog is dismissed only if one exists.
            if (status == ServiceStatus.STATUS_SERVICE_BUSY)
            {
                if (progDailog != null)
                {
                    progDailog.dismiss();
                }
                Toast.makeText(getActivity(), "Service is busy. Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    }

}
