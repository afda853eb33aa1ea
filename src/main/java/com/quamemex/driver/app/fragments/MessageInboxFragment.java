/*
 * Lists the stored messages with their received time and, when there are none, shows a dialog that
 * sends the user back to the jobs screen. onCreateView loads the list from MessageDAO into the
 * messages field before it builds MessageListAdapter, whose constructor and getView both read that
 * field. Errors are logged, not thrown.
 */
package com.quamemex.driver.app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.MainActivity;
import com.quamemex.driver.app.R;
import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Message;
import com.quamemex.driver.app.db.entity.MessageDAO;

import java.util.List;

import org.apache.log4j.Logger;

public class MessageInboxFragment extends Fragment {
    public static View rootView;
    public static Logger log = null;

    private List<Message> messages;

    private static Logger getLog() {
        if (log == null) {
            log = Logger.getLogger(MessageInboxFragment.class);
        } //end if
        return log;
    } //end method

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_inbox,
                container, false);
        try {
            // Runs the DAO's message step only on a fresh creation, not when the fragment is
            // rebuilt from saved state, and always before list() is called.
            if(savedInstanceState == null){
                MessageDAO.getInstance().manageMessages();
            }

            getActivity().getActionBar().setTitle(R.string.title_activity_messages);

            // Must come before the adapter is built, because the adapter's constructor hands this
            // field to ArrayAdapter.
            setMessages(MessageDAO.getInstance().list());

            ListView messagesListView = (ListView) rootView.findViewById(R.id.messagesListView);
            messagesListView.setAdapter(new MessageListAdapter());

            // Only an empty list triggers the dialog; its OK callback replaces this screen with a
            // new jobs screen.
            if (getMessages().size() == 0) {
                Application.ShowOkDialog(this.getActivity(), "There are no messages.", new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).DisplayFragment(new JobsFragment());
                    }
                });
            }
        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
        }

        return rootView;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }


    /**
     * Inner class so it can use the fragment's activity and message list; it takes no arguments,
     * so it must be built after setMessages.
     */
    class MessageListAdapter extends ArrayAdapter<Message> {
        public MessageListAdapter(){
            super(MessageInboxFragment.this.getActivity(), R.layout.list_item_message_inbox, MessageInboxFragment.this.getMessages());
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            try {
                // Inflates the row and caches its two text views only when no recycled row is
                // given; recycled rows reuse the tag.
                if(convertView == null){
                    LayoutInflater inflater = (LayoutInflater) MessageInboxFragment.this.getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_item_message_inbox, parent, false);

                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.tvItemText = (TextView) view.findViewById(R.id.tvItemText);
                    viewHolder.tvSubItemText = (TextView) view.findViewById(R.id.tvSubItemText);

                    view.setTag(viewHolder);
                }else {
                    view = convertView;
                }
                ViewHolder holder = (ViewHolder) view.getTag();

                // This is the same list handed to ArrayAdapter in the constructor, so the
                // positions line up.
                Message msg = MessageInboxFragment.this.getMessages().get(position);

                holder.tvItemText.setText(msg.getMessage());
                holder.tvSubItemText.setText("Received On: " +  DateFunctions.getDateTimeString(msg.getDate()));
            } catch (Exception e) {
                getLog().error(e.getMessage(), e);
            }

            return view;
        }
    }

    /**
     * Holds one row's two text views as its tag; it is separate from the completed-jobs holder of
     * the same name.
     */
    static class ViewHolder {
        protected TextView tvItemText;
        protected TextView tvSubItemText;
    }
}
