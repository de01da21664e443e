/*
 * Shows one stored group in a full-screen, frameless dialog with a close button. The factory puts
 * only the group's id into the arguments, and onCreate uses that id to load the group from the
 * default Realm. The group must therefore already be stored before the dialog is created.
 * onCreateView styles the window, inflates the layout, makes the close button dismiss the dialog,
 * and adds the current user's profile to the group's user profiles.
 */
package com.valbeto.valbeto.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.models.groupsWS.Group;

import io.realm.Realm;

public class GroupDialogFragment extends DialogFragment {

	/**
	 * Arguments key made from the package's string form plus ".group", so newInstance and onCreate
	 * read the same entry.
	 */
	private static final String BUNDLE_GROUP = GroupDialogFragment.class.getPackage() + ".group";

	private Group mGroup;

	public static GroupDialogFragment newInstance(Group group) {
		GroupDialogFragment groupDialogFragment = new GroupDialogFragment();

		final Bundle bundle = new Bundle();
		// Only the id is passed, so onCreate can load the group again from Realm after the
		// fragment is recreated.
		bundle.putString(BUNDLE_GROUP, group.getIdGroup());
		groupDialogFragment.setArguments(bundle);

		return groupDialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String groupId = getArguments().getString(BUNDLE_GROUP);
		// If no stored group has this id, findFirst returns null and mGroup stays null.
		mGroup = Realm.getDefaultInstance().where(Group.class).
						equalTo("idGroup",groupId).findFirst();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The window is styled here, before the layout is inflated, so the dialog has no title and
		// a transparent background.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final View layoutView = inflater.inflate(R.layout.dialog_fragment_group, container, false);

		layoutView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		final ListView listView = (ListView) layoutView.findViewById(R.id.listView);
		mGroup.getUsersProfiles().add(ProfileHelper.getInstance().getMine());
		return layoutView;
	}
}
