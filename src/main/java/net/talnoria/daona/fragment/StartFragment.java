/*
 * Shows one full-size image on a page, with the image resource id passed in through the fragment's
 * arguments.
 */
package net.talnoria.daona.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.talnoria.daonao.R;

public class StartFragment extends Fragment {

	/**
	 * Stores the drawable id in the arguments bundle rather than a field, so the system can
	 * rebuild the fragment with the same image.
	 */
	public static StartFragment newInstance(int image) {
		StartFragment fragment = new StartFragment();
		Bundle args = new Bundle();
		args.putInt("image", image);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_start, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.start_image);
		// Reads the id saved by newInstance; a fragment made without it would fail here.
		imageView.setImageResource(getArguments().getInt("image"));
		return view;
	}
}
