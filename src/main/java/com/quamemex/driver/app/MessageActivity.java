/*
 * Lists stored messages with their text and received time, loaded from MessageDAO after
 * manageMessages runs on first creation only. The list is fetched before the adapter is built,
 * because MessageListAdapter passes getMessages() to its base class and reads rows from that same
 * list. With no messages, an OK dialog leads to the Dashboard. The up button returns to the parent
 * screen.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Message;
import com.quamemex.driver.app.db.entity.MessageDAO;

import java.util.List;

import org.apache.log4j.Logger;

public class MessageActivity extends Activity {
	private List<Message> messages;
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(MessageActivity.class);
		}
		return log;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		try {
			if (savedInstanceState == null) {
				// Skipped when restoring from saved state, so recreating the screen does not
				// repeat it.
				MessageDAO.getInstance().manageMessages();
			}

			getActionBar().setTitle(R.string.title_activity_messages);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);

			// Must be set before the adapter below is created, since the adapter takes this list
			// in its constructor.
			setMessages(MessageDAO.getInstance().list());

			ListView messagesListView = (ListView) findViewById(R.id.messagesListView);
			messagesListView.setAdapter(new MessageListAdapter());

			// An empty list still gets its adapter; the dialog only offers a way to the Dashboard
			// and does not finish this activity.
			if (getMessages().size() == 0) {
				Application.ShowOkDialog(this, "There are no messages.",
						new Runnable() {

							@Override
							public void run() {
								Intent i = new Intent(MessageActivity.this,
										Dashboard.class);
								startActivity(i);
							}
						});
			}
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}

	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class MessageListAdapter extends ArrayAdapter<Message> {

		/**
		 * Gives the row layout to the base class, while getView inflates and fills the rows
		 * itself.
		 */
		public MessageListAdapter() {
			super(MessageActivity.this, R.layout.list_item_message_inbox,
					getMessages());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			try {
				// A row is inflated only when no recycled view is passed in; its TextViews are
				// looked up once and kept in a ViewHolder set as the tag.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.list_item_message_inbox,
							parent, false);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvItemText = (TextView) row
							.findViewById(R.id.tvItemText);
					viewHolder.tvSubItemText = (TextView) row
							.findViewById(R.id.tvSubItemText);
					row.setTag(viewHolder);
				} else {
					row = convertView;
				}
				// Works for both new and recycled rows, because every row carries a ViewHolder
				// tag.
				ViewHolder holder = (ViewHolder) row.getTag();
				Message msg = getMessages().get(position);
				holder.tvItemText.setText(msg.getMessage());
				holder.tvSubItemText.setText("Received On: " + DateFunctions.getDateTimeString(msg.getDate()));

			} catch (Exception e) {
				getLog().error(e.getMessage(), e);
			}
			return row;
		}
	}

	/**
	 * Holds a row's two TextViews so that scrolling does not repeat findViewById.
	 */
	static class ViewHolder {
		protected TextView tvItemText;
		protected TextView tvSubItemText;
	}
}
