/*
 * Shows a fixed list of short driver messages and sends the one tapped, after a yes/no
 * confirmation. On confirmation it checks the "isServiceConnected" shared preference. If that is
 * true, it shows a progress dialog and broadcasts a UTS_TCP_SEND_MSG intent with the
 * custom-message command. The inner receiver handles replies, send failures and service-status
 * broadcasts. It acts on the "CT" command, closing the progress dialog and showing the outcome.
 * The receiver is registered in onCreateView and onResume and unregistered in onPause.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.R;
import com.quamemex.driver.app.UTSDriverAppService;
import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.util.Date;

import org.apache.log4j.Logger;

public class CannedMessageFragment extends Fragment
{
    /**
     * Static, so it refers to the view inflated most recently.
     */
    public static View rootView;
    /**
     * Static logger shared by all instances and created on first use by getLog.
     */
    public static Logger log = null;
    /**
     * Array order is list order, so the tapped position indexes straight into this array; each
     * entry is sent as its literal text.
     */
    final String[] messages = new String[] { " Hello Signing for work.", " I am 10-5 in the City",
            " I am 10-5 in the Airport", " Please call me running late.",
            "Please call me.", "Have a good night !.", " Please call me, I am involved in accident.",
            "10-4 Copy", "Custom Message" };
    /**
     * Stored in a field so the confirmation Runnable reads the text chosen; a new tap before
     * answering replaces it.
     */
    private String selectedMessage = "";
    /**
     * Created when a message is sent and dismissed by the receiver; null until the first send.
     */
    private Dialog progDailog;
    /**
     * Null whenever no receiver is registered; used as the registration flag.
     */
    private TCPResponseListner responseListner = null;
    private SharedPreferences prefs = null;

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
        rootView = inflater.inflate(R.layout.fragment_canned_message, container, false);

        try
        {
            // Sets the action bar title to the canned-messages title resource.
            getActivity().getActionBar().setTitle(R.string.title_activity_canned_messages);
            ListView cannedMessagesListView = (ListView) rootView.findViewById(R.id.cannedMessagesListView);
            // Each message is shown in the tvItemText view of the canned-message row layout.
            ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), R.layout.list_item_canned_message, R.id.tvItemText,
                    messages);

            cannedMessagesListView.setAdapter(arrayAdapter);

            cannedMessagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    selectedMessage = messages[position];
                    Application.ShowYesNoDialog(getActivity(), "Are you sure that you want to send out the message below?\n\n" +
                            selectedMessage, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // The false default treats a missing preference as a disconnected
                                // service.
                                if (getSharedPref().getBoolean("isServiceConnected", false) == true)
                                {
                                    // Shown before the broadcast so the reply handler has a dialog
                                    // to close.
                                    progDailog = Application.ShowProgressDialog(getActivity(), "Sending message ...");
                                    // Restricted to this app by setPackage; the command carries
                                    // the device ID, the saved "userId" preference (empty if
                                    // absent), the message, the current time and the latest
                                    // location.
                                    getActivity().sendBroadcast(
                                            new Intent("android.intent.action.UTS_TCP_SEND_MSG").setPackage(getActivity().getPackageName()).putExtra("message",
                                                    Commands.getSendCustomMessageCommand(
                                                            UTSDriverAppService.getRegisteredDeviceId(), getSharedPref().getString("userId",
                                                                    ""), selectedMessage, new Date(),
                                                            Application.getLatestLocation(getActivity())
                                                    )));
                                }
                                else
                                {
                                    Application.ShowOkDialog(getActivity(), "Service is disconnected!");
                                }
                            } catch (Exception e)
                            {
                                getLog().error(e.getMessage(), e);
                            }
                        }
                    }, null);

                }

            });

            // Also called from onResume; the null check inside prevents a second registration.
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
        // Replies that arrive while paused are not handled, so a pending progress dialog stays
        // open.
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
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is logged; the field is still cleared.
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
            // Looked up once and cached in prefs.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        return this.prefs;
    }

    class TCPResponseListner extends TCPResponseReceiver
    {
        @Override
        public void onResponseReceived(String command, String result, String[] data)
        {
            try
            {
                // Only "CT" replies belong to this screen; acknowledgements for other commands are
                // ignored.
                if (command.equals("CT"))
                {
                    progDailog.dismiss();
                    // Result "1" means the message was accepted; any other result asks the user to
                    // retry.
                    if (result.equals("1"))
                    {
                        Toast.makeText(getActivity(), "Message sent.", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Unable to send message. Please try again later.", Toast.LENGTH_LONG).show();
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
            // The base receiver's handling runs before the message-specific handling.
            super.onSendReceiveFailure(command);

            try
            {
                if (command.equals("CT"))
                {
                    progDailog.dismiss();
                    Toast.makeText(getActivity(), "Failed to send message. Please try again later.", Toast.LENGTH_LONG).show();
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

            // Only the busy status is handled; the toast appears whether or not a send is pending,
            // and the dialog is dismissed only if it exists.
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
