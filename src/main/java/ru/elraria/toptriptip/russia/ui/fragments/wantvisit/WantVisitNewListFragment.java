/*
 * Screen for naming and creating a new "want to visit" list. Done reads the typed name and rejects
 * it with an error dialog if it is empty or a list with that name already exists. Otherwise it
 * adds the list to guide data, pushes the lists through sync and shows a confirmation dialog whose
 * button opens the screen for filling the new list. The side menu is disabled while this screen is
 * shown, and the keyboard opens on the name field shortly after the view is built.
 */
package ru.elraria.toptriptip.russia.ui.fragments.wantvisit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.utils.AppDialog;
import ru.elraria.toptriptip.russia.utils.Utils;

public class WantVisitNewListFragment extends BaseFragment {
	
	public static WantVisitNewListFragment newInstance() {
		return new WantVisitNewListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_want_visit_new_list, container, false);

		((MainActivity) getActivity()).getMenu().setEnabled(false);
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		((TextView) view.findViewById(R.id.title))
			.setText(App.getApp().getGuideString("playlist_first_controller_top_label"));
		((TextView) view.findViewById(R.id.done))
			.setText(App.getApp().getGuideString("playlist_continue_button_name"));
		view.findViewById(R.id.done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String newListName = 
					((EditText) view.findViewById(R.id.searchText)).getText().toString();
				String error = null;
				// An empty name and a duplicate name get the same error text.
				if (newListName.equals("")) {
					error = App.getApp().getGuideString("object_playlists_alert_named");
				} else {
					if (App.getApp().getGuideData().hasPlanesList(newListName)) {
						error = App.getApp().getGuideString("object_playlists_alert_named");
					}
				}
				if (error != null) {
					AppDialog d = AppDialog.createSimple1BtnDialog(
						getActivity(),
						App.getApp().getGuideString("object_playlists_alert_err"),
						error,
						App.getApp().getGuideString("object_alert_ok"),
						(dlg, btn) -> dlg.dismiss()
					);
					d.show();
				} else {
					App.getApp().getGuideData().addPlanesList(newListName);
					// Pushed straight away, so the new list is synced even if the user leaves the
					// confirmation dialog.
					App.getApp().getSync().pushPlanes(App.getApp().getGuide().getId());
					// show dlg
					AppDialog d = AppDialog.createSimple1BtnDialog(
						getActivity(),
						App.getApp().getGuideString("playlist_alert_title"),
						App.getApp().getGuideString("playlist_alert_message_body")
						.replace("%@", newListName),
						App.getApp().getSettings().getString("gc_continue"),
						(dlg, btn) -> {
							dlg.dismiss();
							((MainActivity) getActivity()).showFragment(
								FillWantListFragment.newInstance(newListName));
						}
					);
					// Not cancelable, so the dialog can only be closed by its button, which leads
					// on to filling the list.
					d.setCancelable(false);
					d.show();
				}
			}
		});
		
		((TextView) view.findViewById(R.id.cancel))
			.setText(App.getApp().getSettings().getString("gc_cancel"));
		view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel goes through the activity's back handling; since onBackPressed here
				// returns false, that back is not consumed by this fragment.
				getActivity().onBackPressed();
			}
		});
		
		((TextView) view.findViewById(R.id.hint))
			.setText(App.getApp().getGuideString("playlist_add_description"));
		((EditText) view.findViewById(R.id.searchText))
			.setHint(App.getApp().getGuideString("playlist_textfield_placeholder"));
		
		// The 100 ms delay means the keyboard request runs after onCreateView has returned the
		// view rather than during its creation.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Utils.showKeyboard(view.findViewById(R.id.searchText));
			}
		}, 100L);
		
		return view;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
