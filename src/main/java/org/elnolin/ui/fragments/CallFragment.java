/*
 * A view-only fragment that inflates fragment_call into its container and keeps no state.
 */
package org.elnolin.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.elnolin.R;

/**
 * Shown over the call screen once the interpreter's video is on.
 */
public class CallFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.fragment_call, container, false);
	}
}
