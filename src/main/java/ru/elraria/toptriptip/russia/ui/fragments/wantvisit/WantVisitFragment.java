/*
 * Shows the user's "want to visit" lists in a RecyclerView and switches it between three modes:
 * normal (tap opens a list), rearrange (drag to reorder) and remove (select, then delete). The
 * mode dialog sets a boolean flag and the adapter mode together, hides the mode button and shows a
 * confirm button. Confirm deletes or saves the order, pushes the lists through sync and returns to
 * MODE_NONE; back does the same reset without applying anything. update() keeps the empty message
 * and mode button in step with the item count and flags, and onResume reloads the items from guide
 * data.
 */
package ru.elraria.toptriptip.russia.ui.fragments.wantvisit;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.utils.AppDialog;

public class WantVisitFragment extends BaseFragment implements OnStartDragListener {
	/**
	 * Root view, kept so update() and onBackPressed can find child views after onCreateView
	 * returns.
	 */
	private View view;
    private ItemAdapter adapter;
	/**
	 * Both flags mirror the adapter mode and are cleared together by confirm and by back.
	 */
	private boolean rearrangeMode = false;
	private boolean removeMode = false;
	private ItemTouchHelper mItemTouchHelper;
	public static final int MODE_NONE = 0;
	public static final int MODE_REARRANGE = 1;
    /**
     * Compared as numbers in onBackPressed, where any value above 0 counts as an active mode.
     */
    public static final int MODE_REMOVE = 2;
	
	public static WantVisitFragment newInstance() {
		return new WantVisitFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_want_visit, container, false);

        new HamburgerMenuDelegate(view,getActivity()).init();

		((MainActivity)getActivity()).setActiveMenuItem(R.id.menu_want_visit);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);	

		String title = App.getApp().getGuideString("playlist_first_controller_top_label");
		((TextView) view.findViewById(R.id.title)).setText(title);
		
		((TextView) view.findViewById(R.id.add_new_text)).setText(App.getApp().getGuideString("playlist_add_new_list"));
		
		final View modeBtn = view.findViewById(R.id.btn_mode_menu);
		final TextView confirmBtn = view.findViewById(R.id.confirm);
		view.findViewById(R.id.add_new).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If a mode is still active, applies it first, so pending deletions or a new order
				// are saved before leaving.
				if (confirmBtn.getVisibility() == View.VISIBLE) {
					confirmBtn.performClick();
				}
				((MainActivity) getActivity()).showFragment(WantVisitNewListFragment.newInstance(), false);
			}
		});

		((TextView) view.findViewById(R.id.empty_list_message))
			.setText(App.getApp().getGuideString("playlist_empty_label_main"));
		
		modeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final AppDialog dlg = new AppDialog(getActivity(), R.layout.dialog_want_visit_mode);
				dlg.show();
				
				((TextView) dlg.findViewById(R.id.rearrange_mode_text)).setText(App.getApp().getSettings().getString("change_order_button"));
				((TextView) dlg.findViewById(R.id.remove_mode_text)).setText(App.getApp().getGuideString("playlist_delete_red_button_name"));
				
				dlg.findViewById(R.id.rearrange_mode).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag selects what confirm will apply. The mode button stays hidden
						// until confirm or back returns to MODE_NONE.
						rearrangeMode = true;
						confirmBtn.setText(App.getApp().getGuideString("playlist_edit_button_done_name"));
						confirmBtn.setVisibility(View.VISIBLE);
						modeBtn.setVisibility(View.GONE);
						adapter.setMode(MODE_REARRANGE);
						adapter.notifyDataSetChanged();
						dlg.dismiss();
					}
				});
				
				dlg.findViewById(R.id.remove_mode).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						removeMode = true;
						confirmBtn.setText(App.getApp().getGuideString("playlist_edit_button_done_name"));
						confirmBtn.setVisibility(View.VISIBLE);
						modeBtn.setVisibility(View.GONE);
						adapter.setMode(MODE_REMOVE);
						adapter.notifyDataSetChanged();
						dlg.dismiss();
					}
				});
				
				dlg.findViewById(R.id.holder).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
			}
		});

		// Removal runs before the sync push so the pushed data no longer holds the deleted lists.
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (removeMode) {
					deleteList();
				}
				if (rearrangeMode) {
                    // Saves the order exactly as the adapter holds it after dragging, for the
                    // current guide.
                    App.getApp().getGuideData().updateListOrder(adapter.getItems(), App.getApp().getSettings().getCurrentGuideId());
				}
				App.getApp().getSync().pushPlanes(App.getApp().getGuide().getId());
				
				rearrangeMode = removeMode = false;
				adapter.setMode(MODE_NONE);
				confirmBtn.setVisibility(View.GONE);
				modeBtn.setVisibility(View.VISIBLE);
				update();
			}
		});
		
		// The adapter gets this fragment as its drag listener, which is how onStartDrag is
		// reached.
		adapter = new ItemAdapter(this, App.getApp().getSettings(), MODE_NONE, App.getApp().getGuideData());
		RecyclerView rv = view.findViewById(R.id.rv);
		rv.setHasFixedSize(true);
        rv.setAdapter(adapter);
		rv.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The touch helper is bound to the same adapter, so drag moves change the adapter's item
		// order.
		ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
		mItemTouchHelper = new ItemTouchHelper(callback);
		mItemTouchHelper.attachToRecyclerView(rv);
		adapter.setOnItemClickListener((itemView, position) -> {
			// Taps are ignored while either mode is on, so selecting or dragging never opens a
			// list.
			if (!rearrangeMode && !removeMode) {
				((MainActivity) getActivity()).showFragment(WantVisitDetailFragment.newInstance(adapter.getItem(position).first));
			}
		});

		update();

        return view;
	}
	
	/**
	 * Collects the selected pairs first and removes them by object afterwards, because removing by
	 * index inside the loop would shift the later selected positions. Each list is always dropped
	 * from local guide data, but it is deleted on the server only when user data is present.
	 */
	public void deleteList() {
		ArrayList<Pair<String, ArrayList<GuideObject>>> toDelete = new ArrayList<>();
		for (int pos : adapter.getSelectedPoses()) {
			toDelete.add(adapter.getItems().get(pos));
			if (App.getApp().getSettings().getUserData() != null) {
				App.getApp().getSync().deleteList(adapter.getItems().get(pos).first);
			}
			App.getApp().getGuideData().deleteListObjectPlanes(adapter.getItems().get(pos).first);
		}
		for (Pair<String, ArrayList<GuideObject>> pair : toDelete) {
			adapter.getItems().remove(pair);
		}
		adapter.notifyDataSetChanged();
		// Clears the selection so old positions are not applied to the shortened list.
		adapter.getSelectedPoses().clear();
		adapter.notifyDataSetChanged();
		Log.e("LOG DEL", "delete list");
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			// Rebuilds the items from guide data on each resume, so lists added or changed on
			// other screens appear here; it does nothing if the view and adapter were never built.
			adapter.setItems(new ArrayList<>());
			adapter.getItems().addAll(App.getApp().getGuideData().getPlanes());
			update();
		}

	}
	
	/**
	 * Example: with 0 items the empty message shows and the mode button is hidden; with 3 items
	 * and no mode active the message hides and the button shows.
	 */
	private void update() {
		view.findViewById(R.id.empty_list).setVisibility(
				adapter.getItems().size() == 0 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btn_mode_menu).setVisibility(
				adapter.getItems().size() == 0 || removeMode || rearrangeMode ? View.GONE : View.VISIBLE);

		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		mItemTouchHelper.startDrag(viewHolder);
	}

    @Override
    public boolean onBackPressed() {
        // Returning true consumes back only to leave a mode; in MODE_NONE it returns false so back
        // is handled elsewhere.
        if (adapter.getMode() > 0) {
            adapter.setMode(MODE_NONE);
            removeMode = rearrangeMode = false;
            view.findViewById(R.id.confirm).setVisibility(View.GONE);
            update();
            return true;
        }
        return false;
    }
}
