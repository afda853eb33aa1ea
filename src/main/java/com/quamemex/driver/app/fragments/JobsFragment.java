package com.quamemex.driver.app.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.quamemex.driver.app.JobActivity;

import org.apache.log4j.Logger;

/**
 * The jobs list lives in JobActivity; this fragment only opens it with the "jobId" argument (0
 * when none, so JobActivity picks the pending job).
 */
public class JobsFragment extends Fragment {
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(JobsFragment.class);
		}
		return log;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Only on first creation, so a restored fragment does not open the list again.
			if (savedInstanceState == null) {
				Intent intent = new Intent(getActivity(), JobActivity.class);
				// Callers other than MainActivity set no arguments.
				intent.putExtra("jobId", getArguments() != null ? getArguments().getInt("jobId", 0) : 0);
				startActivity(intent);
			}
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Never read: a fragment without a view that saves nothing is restored with a null state.
		outState.putBoolean("jobsOpened", true);
	}
}
