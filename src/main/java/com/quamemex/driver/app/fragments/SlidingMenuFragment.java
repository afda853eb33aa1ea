/*
 * Builds the slide-out navigation menu: seven fixed entries, each with a normal and an active
 * icon, shown through MenuListAdapter under a welcome line with the stored user name. Tapping an
 * entry records it in selectedIndex, redraws the list so that entry shows as active, closes the
 * menu through MainActivity, and then either displays the matching fragment or starts log off. Log
 * off asks for confirmation. If the service is connected, it broadcasts a logout command and waits
 * for an "LO" reply through TCPResponseListner; if not, it asks again and logs off locally.
 * ProcessLogoff clears the stored preferences except the connection flag and restarts at the login
 * screen.
 */
package com.quamemex.driver.app.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.LoginActivity;
import com.quamemex.driver.app.MainActivity;
import com.quamemex.driver.app.R;
import com.quamemex.driver.app.UTSDriverAppService;
import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SlidingMenuFragment extends Fragment {
	public static View rootView;
	private static final String TAG = SlidingMenuFragment.class.getName();
	private TextView txtUserName;
	private ListView lvwMenu;

	private SharedPreferences prefs = null;
	/**
	 * Created once from the cached preferences and reused by ProcessLogoff.
	 */
	private SharedPreferences.Editor editor = null;
	public static Logger log = null;
	private TCPResponseListner responseListner = null;
	private MenuListAdapter adapter;
	/**
	 * Position of the highlighted entry, read by MenuListAdapter.getView; starts at the first
	 * entry.
	 */
	private int selectedIndex = 0;

	private SharedPreferences getSharedPref() {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		return prefs;
	}

	private SharedPreferences.Editor getSharedPrefEditor() {
		if (editor == null) {
			editor = getSharedPref().edit();
		}
		return editor;
	}

	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(SlidingMenuFragment.class);
		}
		return log;
	}

	/**
	 * Shown while a logout request is pending and dismissed by the "LO" handlers and by a busy
	 * status.
	 */
	Dialog progDailog;

	public SlidingMenuFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sliding_menu, container,
				false);
		try {
			txtUserName = (TextView) rootView.findViewById(R.id.txtUserName);
			lvwMenu = (ListView) rootView.findViewById(R.id.lvwMenu);

			// The order of these additions fixes the positions used by the switch in the click
			// listener, so a new entry must go in the same place in both.
			List<MenuItem> menus = new ArrayList<SlidingMenuFragment.MenuItem>();

			menus.add(new MenuItem(R.drawable.ico_jobs,
					R.drawable.ico_jobs_active, getString(R.string.title_activity_jobs)));
			menus.add(new MenuItem(R.drawable.ico_zones,
					R.drawable.ico_zones_active, getString(R.string.title_activity_zone_list)));
			menus.add(new MenuItem(R.drawable.ico_direction,
					R.drawable.ico_direction_active, getString(R.string.title_activity_get_directions)));
			menus.add(new MenuItem(R.drawable.ico_completedjobs,
					R.drawable.ico_completedjobs_active, getString(R.string.title_activity_completed_jobs)));
			menus.add(new MenuItem(R.drawable.ico_msgs,
					R.drawable.ico_msgs_active, getString(R.string.title_activity_messages)));
			menus.add(new MenuItem(R.drawable.ico_cannedmsgs,
					R.drawable.ico_cannedmsgs_active, getString(R.string.title_activity_canned_messages)));
			menus.add(new MenuItem(R.drawable.ico_logoff,
					R.drawable.ico_logoff_active, getString(R.string.label_logoff)));

			adapter = new MenuListAdapter(getActivity(),
					R.layout.sliding_menu_item, 0, menus);
			lvwMenu.setAdapter(adapter);

			lvwMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Set before notifyDataSetChanged so the redraw highlights the tapped entry.
					selectedIndex = position;
					adapter.notifyDataSetChanged();
					((MainActivity) getActivity()).ToggleMenu();
					switch (selectedIndex) {
					case 0:
						((MainActivity) getActivity())
								.DisplayFragment(new JobsFragment());
						break;
					case 1:
						((MainActivity) getActivity())
								.DisplayFragment(new BookInZoneFragment());
						break;
					case 2:
						((MainActivity) getActivity())
								.DisplayFragment(new GetDirectionsFragment());
						break;
					case 3:
						((MainActivity) getActivity())
								.DisplayFragment(new CompletedJobsFragment());
						break;
					case 4:
						((MainActivity) getActivity())
								.DisplayFragment(new MessageInboxFragment());
						break;
					case 5:
						((MainActivity) getActivity())
								.DisplayFragment(new CannedMessageFragment());
						break;
					// No fragment is shown here and the log off entry stays highlighted; LogOff
					// only opens a confirmation dialog.
					case 6:
						LogOff();
						break;
					}
				}
			});

			// Falls back to an empty name, giving "Welcome ", when userFullName is not stored.
			txtUserName.setText("Welcome "
					+ getSharedPref().getString("userFullName", ""));

			RegisterListner();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return rootView;
	}

	@Override
	public void onPause() {
		// The receiver is registered from onCreateView and onResume, and released here so it only
		// handles broadcasts while the fragment is active.
		UnregisterListner();
		super.onPause();
	}

	@Override
	public void onResume() {
		RegisterListner();
		super.onResume();
	}

	/**
	 * Register to receive Service status changes and Message status update e.g.,
	 * SUCCESS, FAILED.
	 */
	private void RegisterListner() {
		try {
			if (responseListner == null) {
				responseListner = new TCPResponseListner();
				IntentFilter iff = new IntentFilter("android.intent.action.UTS_TCP_RCVD_ACK");
				iff.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				iff.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");
				getActivity().registerReceiver(responseListner, iff);
			}
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}

	private void UnregisterListner() {
		try {
			if (responseListner != null) {
				try {
					getActivity().unregisterReceiver(responseListner);
				} catch (IllegalArgumentException ie) {
					getLog().error(ie.getMessage(), ie);
				}
				responseListner = null;
			}
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}

	/**
	 * Ask for log off confirmation and process log off request
	 */
	private void LogOff() {
		Application.ShowYesNoDialog(getActivity(), "Confirm",
				"Do you really want to log off?", new Runnable() {
					@Override
					public void run() {
						try {
							// When connected, the logout command carries the device id, stored
							// userId and latest location, and the result arrives as an "LO" reply.
							// Otherwise a second confirmation leads straight to ProcessLogoff
							// without contacting the server.
							if (getSharedPref().getBoolean(
									"isServiceConnected", false)) {
								progDailog = Application.ShowProgressDialog(getActivity(),
										"Logging off ...");
								getActivity()
										.sendBroadcast(
												new Intent(
														"android.intent.action.UTS_TCP_SEND_MSG")
														.putExtra(
																"message",
																Commands.getLogoutCommand(
																		UTSDriverAppService
																				.getRegisteredDeviceId(),
																		getSharedPref()
																				.getString(
																						"userId",
																						""),
																		Application.getLatestLocation(getActivity()))));
							} else {
								Application.ShowYesNoDialog(getActivity(),
										"Confirm",
										"Device is not connected. Do you still want to log off?",
										new Runnable() {
											@Override
											public void run() {
												ProcessLogoff();
											}
										}, null);
							}
						} catch (Exception ex) {
							getLog().error(ex.getMessage(), ex);
						}
					}
				}, null);
	}

	/**
	 * Clear preferences and return to the login screen
	 */
	private void ProcessLogoff() {
		try {
			// Read before clear so the connection flag survives the wipe; isAppClosed is written
			// as false and all three edits are committed together.
			boolean isConnected = getSharedPref().getBoolean(
					"isServiceConnected", false);
			getSharedPrefEditor().clear();
			getSharedPrefEditor().putBoolean(
					"isServiceConnected", isConnected);
			getSharedPrefEditor().putBoolean("isAppClosed",
					false);
			getSharedPrefEditor().commit();
			// The activity is finished and the login screen started in a new, cleared task, so
			// back navigation cannot return to the menu.
			getActivity().finish();
			Intent iLogin = new Intent(getActivity(), LoginActivity.class);
			iLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(iLogin);
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}

	/**
	 * Receiver to handle change in Service status and Message status update e.g.,
	 * SUCCESS, FAILED.
	 */
	class TCPResponseListner extends TCPResponseReceiver {
		@Override
		public void onResponseReceived(String command, String status,
				String[] data) {
			try {
				// Status "1" means the server accepted the logout and the local logout follows;
				// any other status keeps the user logged in.
				if (command.equals("LO")) {
					progDailog.dismiss();
					if (status.equals("1")) {
						ProcessLogoff();
					} else {
						Toast.makeText(getActivity(),
								"Unable to update. Please try again later.",
								Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}

		@Override
		public void onSendReceiveFailure(String command) {
			super.onSendReceiveFailure(command);
			try {
				// A send or receive failure for "LO" offers a forced logout that only clears local
				// state.
				if (command.equals("LO")) {
					progDailog.dismiss();
					Application.ShowYesNoDialog(getActivity(), "Confirm",
							"Failed to log off. Do you want to force log off?",
							new Runnable() {
								@Override
								public void run() {
									ProcessLogoff();
								}
							}, null);

				}
			} catch (Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}

		@Override
		public void onStatusChanged(int status, String[] data) {
			super.onStatusChanged(status, data);
			// A busy status ends a pending logout wait; the null check covers the case where no
			// logout was started.
			if (status == ServiceStatus.STATUS_SERVICE_BUSY) {
				if (progDailog != null) {
					progDailog.dismiss();
				}
				Toast.makeText(getActivity(),
						"Service is busy. Please try again later.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Java class to define menu item
	 */
	class MenuItem {
		/**
		 * Drawable resource ids for the normal and the selected state, alongside the label shown
		 * in the row.
		 */
		private int iconId;
		private int activeIconId;
		private String name;

		public MenuItem(int iconResId, int activeIconResId, String menuName) {
			iconId = iconResId;
			activeIconId = activeIconResId;
			name = menuName;
		}

		public int getIconId() {
			return iconId;
		}

		public void setIconId(int iconId) {
			this.iconId = iconId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getActiveIconId() {
			return activeIconId;
		}

		public void setActiveIconId(int activeIconId) {
			this.activeIconId = activeIconId;
		}
	}

	/**
	 * Menu list adapter class to display menu item
	 */
	class MenuListAdapter extends ArrayAdapter<MenuItem> {
		/**
		 * The same list passed to the ArrayAdapter constructor, kept so getView can read items by
		 * position.
		 */
		private List<MenuItem> objects;

		public MenuListAdapter(Context context, int resource,
				int textViewResourceId, List<MenuItem> objects) {
			super(context, resource, textViewResourceId, objects);
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			final View view = getActivity().getLayoutInflater().inflate(
					R.layout.sliding_menu_item, null, false);
			TextView txtMenuName = (TextView) view
					.findViewById(R.id.txtMenuName);
			ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			txtMenuName.setText(objects.get(position).getName());
			// The selected row gets the active icon, the textColor colour and the active
			// background. Other rows get the normal icon and background and keep the layout's text
			// colour.
			if (selectedIndex == position) {
				imgIcon.setImageResource(objects.get(position)
						.getActiveIconId());
				txtMenuName.setTextColor(getResources().getColor(
						R.color.textColor));
				view.setBackgroundResource(R.drawable.menu_item_active_selector);
			} else {
				imgIcon.setImageResource(objects.get(position).getIconId());
				view.setBackgroundResource(R.drawable.menu_item_selector);
			}

			return view;
		}
	}
}
