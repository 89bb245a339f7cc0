/*
 * Shows the guide's events as a scrollable list beside a slide-out month calendar. onCreateView
 * builds the header and weekday labels at once, then loads the events on a background scheduler
 * and builds the rest when the load succeeds on the UI scheduler. The success handler indexes
 * events by local day for the calendar and wires the list, its scroll title, its item clicks and
 * the calendar taps. Until that load completes, the inner calendar menu is disabled and its button
 * hidden. A single locale from the settings drives weekday names, month names and date formats.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.gudedata.Event;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.CalendarAdapter;
import ru.elraria.toptriptip.russia.ui.adapters.ObjAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.ui.widgets.ExtendListView;
import ru.elraria.toptriptip.russia.ui.widgets.SlideMenuLayout;
import ru.elraria.toptriptip.russia.utils.AppDialog;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.Utils;

public class CalendarFragment extends BaseFragment {

	/**
	 * Holds the event-loading subscription so onDestroy can dispose it.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Stays null until the load succeeds, which onResume relies on.
	 */
	private ObjAdapter adapter;
	/**
	 * Keys are local-midnight millis; each value lists every event whose span covers that day,
	 * earliest start first.
	 */
	private HashMap<Long, ArrayList<Event>> eventsByDay;
	private SlideMenuLayout innerMenu;
	private TextView title;

	public static CalendarFragment newInstance() {
		return new CalendarFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calendar, container, false);
		// Sets up the outer hamburger menu for this screen's view before the rest of the layout is
		// filled in.
		new HamburgerMenuDelegate(view, getActivity()).init();
		((MainActivity) getActivity()).setActiveMenuItem(R.id.menu_events_calendar);

		((TextView) view.findViewById(R.id.title)).setText(App.getApp().getGuideString("calendar_top_name_label"));
		((TextView) view.findViewById(R.id.menu_inner_title)).setText(App.getApp().getGuideString("calendar_top_name_label"));

		// Parsed from the settings string once, and shared by the weekday labels, the month-name
		// provider and both list date formats.
		Locale locale = Utils.localeFromString(App.getApp().getSettings().getLocale());
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
		((TextView) view.findViewById(R.id.d1)).setText(symbols.getShortWeekdays()[Calendar.MONDAY]);
		((TextView) view.findViewById(R.id.d2)).setText(symbols.getShortWeekdays()[Calendar.TUESDAY]);
		((TextView) view.findViewById(R.id.d3)).setText(symbols.getShortWeekdays()[Calendar.WEDNESDAY]);
		((TextView) view.findViewById(R.id.d4)).setText(symbols.getShortWeekdays()[Calendar.THURSDAY]);
		((TextView) view.findViewById(R.id.d5)).setText(symbols.getShortWeekdays()[Calendar.FRIDAY]);
		((TextView) view.findViewById(R.id.d6)).setText(symbols.getShortWeekdays()[Calendar.SATURDAY]);
		((TextView) view.findViewById(R.id.d7)).setText(symbols.getShortWeekdays()[Calendar.SUNDAY]);

		title = view.findViewById(R.id.title);
		innerMenu = view.findViewById(R.id.menu_inner);
		final View innerDim = view.findViewById(R.id.inner_dim);
		View innerContent = view.findViewById(R.id.inner_content);
		innerMenu.setOnSlideChangeListener((menu, offset) -> {
			// Slide distance as a share of the full range, inverted so a closed menu gives 1. With
			// a range of 400 and offset -100: 0.25, inverted to 0.75, scale 0.925, dim alpha 0.75.
			float slidePercent = 1f * Math.abs(offset) / (menu.getMaxSlide() - menu.getMinSlide());
			slidePercent = 1f - slidePercent;
			float scale = 1f - slidePercent * 0.1f;
			// Scales within 0.99 of full size snap to exactly 1.
			if (scale > 0.99f)
				scale = 1f;
			innerContent.setScaleX(scale);
			innerContent.setScaleY(scale);
			if (slidePercent > 0.99f)
				slidePercent = 1f;
			// Near-zero values snap to 0, so the dim turns GONE and the activity's own menu is
			// re-enabled only then.
			if (slidePercent < 0.05)
				slidePercent = 0f;
			innerDim.setAlpha(slidePercent);
			innerDim.setVisibility(slidePercent > 0.05f ? View.VISIBLE : View.GONE);
			((MainActivity) getActivity()).getMenu().setEnabled(slidePercent < 0.05f);
		});

		ArrayList<Event> events = new ArrayList<>();
		// Disabled here and re-enabled in onSuccess, so the calendar cannot be opened before the
		// day index exists.
		innerMenu.setEnabled(false);
		view.findViewById(R.id.btn_menu_inner).setVisibility(View.GONE);

		// The callable fills the fragment-local events list and returns that same list, so
		// onSuccess and the adapters below read it through the captured variable.
		Single.fromCallable(() -> {
			events.addAll(App.getApp().getGuideData().getEvents());
			return events;
		})
				.subscribeOn(AppSchedulers.INSTANCE.bg())
				.observeOn(AppSchedulers.INSTANCE.ui())
				.subscribe(new SingleObserver<ArrayList<Event>>() {
					@Override
					public void onSubscribe(Disposable d) {
						disposables.add(d);
					}

					@Override
					public void onSuccess(ArrayList<Event> result) {
						view.findViewById(R.id.loader).setVisibility(View.GONE);
						view.findViewById(R.id.btn_menu_inner).setVisibility(View.VISIBLE);
						innerMenu.setEnabled(true);

						// With no events, the empty message is shown and the menu stays disabled,
						// so no day index or list adapter is ever built.
						if (events.size() == 0) {
							view.findViewById(R.id.no_events_content).setVisibility(View.VISIBLE);
							((TextView) view.findViewById(R.id.no_events_message)).setText(App.getApp().getGuideString("playlist_empty_events_label"));
							view.findViewById(R.id.btn_menu_inner).setVisibility(View.GONE);
							innerMenu.setEnabled(false);
							return;
						}

						eventsByDay = new HashMap<>();
						Calendar calendar = Calendar.getInstance();
						for (Event event : events) {
							// Truncating to local midnight gives the same key form that getEvents
							// uses for lookups.
							calendar.setTimeInMillis(event.getStartTimestamp());
							calendar.set(Calendar.MILLISECOND, 0);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.HOUR_OF_DAY, 0);
							long cur = calendar.getTimeInMillis();
							// Adds the event under every local midnight from its start day up to
							// its stop time, stepping one calendar day. Start 10:00 on day 1 and
							// stop 15:00 on day 3 gives keys for days 1, 2 and 3.
							while (cur <= event.getStopTimestamp()) {
								if (eventsByDay.containsKey(cur)) {
									eventsByDay.get(cur).add(event);
								} else {
									ArrayList<Event> dayEvents = new ArrayList<>();
									dayEvents.add(event);
									eventsByDay.put(cur, dayEvents);
								}
								calendar.add(Calendar.DAY_OF_MONTH, 1);
								cur = calendar.getTimeInMillis();
							}
						}

						for (Map.Entry<Long, ArrayList<Event>> day : eventsByDay.entrySet()) {
							// Each day's list ends up ordered by start time, the earliest first.
							Collections.sort(day.getValue(), (event, event2) -> Long.compare(event.getStartTimestamp(), event2.getStartTimestamp()));
						}

						// Tapping the dim collapses an expanded calendar.
						innerDim.setOnClickListener(v -> {
							if (innerMenu.isExpanded())
								innerMenu.collapse();
						});
						view.findViewById(R.id.btn_menu_inner).setOnClickListener(v -> innerMenu.expand());

						final ExtendListView list = view.findViewById(R.id.list);
						ListView calendarList = view.findViewById(R.id.calendar_list);

						// The calendar range runs from the start of the first list entry to the
						// start of the last one.
						long calendarStart = events.size() > 0 ? events.get(0).getStartTimestamp() : System.currentTimeMillis();
						long calendarEnd = events.size() > 0 ? events.get(events.size() - 1).getStartTimestamp() : System.currentTimeMillis() + 364L * 24 * 60 * 60 * 1000;
						calendarList.setAdapter(new CalendarAdapter(new CalendarAdapter.DataProvider() {
							// One Calendar kept by the provider and reused on every getEvents
							// call.
							Calendar calendar = Calendar.getInstance();
							@Override
							public String getMonthName(int month, boolean shortName) {
								Calendar cal = Calendar.getInstance();
								// The 1st exists in every month, so a shorter month does not roll over.
								cal.set(Calendar.DAY_OF_MONTH, 1);
								cal.set(Calendar.MONTH, month);
								// LLL and LLLL are the standalone short and full month forms of
								// SimpleDateFormat, in the settings locale.
								return new SimpleDateFormat(shortName ? "LLL" : "LLLL", locale).format(cal.getTime());
							}

							@Override
							public ArrayList<Event> getEvents(long time) {
								calendar.setTimeInMillis(time);
								calendar.set(Calendar.MILLISECOND, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								// Returns null for a day with no events. For example, any time on
								// a day whose midnight key was never added yields null, which the
								// tap handler below treats as empty.
								return eventsByDay.get(calendar.getTimeInMillis());
							}
						}, eventList -> {
							// A tap on an empty day opens a dialog with the no-events message
							// instead of scrolling; tapping its title dismisses it.
							if (eventList == null || eventList.size() == 0) {
								AppDialog dialog = new AppDialog(getActivity(), R.layout.calendar_no_events);
								dialog.show();
								((TextView) dialog.findViewById(R.id.title)).setText(App.getApp().getGuideString("calendar_dark_view_no_events_label"));
								dialog.findViewById(R.id.title).setOnClickListener(v -> dialog.dismiss());
								return;
							}

							innerMenu.collapse();
							// Jumps to the day's earliest-starting event, offset by the list's
							// header rows, after closing the calendar.
							list.smoothScrollToPositionFromTop(events.indexOf(eventList.get(0)) + list.getHeaderViewsCount(), 0);
						}, calendarStart, calendarEnd, getContext()));
						// Posted so the selection is applied after the list has been laid out.
						calendarList.post(() -> calendarList.setSelection(((CalendarAdapter) calendarList.getAdapter()).getTodayPosition()));

						((MainActivity) getActivity()).setHideTopBarOnListScroll(list, innerContent.findViewById(R.id.top_menu));
						list.setAdapter(adapter = new ObjAdapter(CalendarFragment.this, App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings(), events) {

							// Day number plus full month name, in the settings locale.
							private SimpleDateFormat format = new SimpleDateFormat("dd MMMM", locale);

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								if (convertView == null)
									convertView = ContextUtils.getView(CalendarFragment.this.getContext(), R.layout.calendar_list_item, parent, false);
								initView(CalendarFragment.this.getActivity(), convertView, getItem(position), App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings());

								Event event = (Event) getItem(position);
								String firstLine = format.format(new Date(event.getStartTimestamp()));
								String secondLine = format.format(new Date(event.getStopTimestamp()));
								// Start and stop on the same formatted day show one date,
								// otherwise a range such as "05 March - 07 March".
								if (firstLine.equals(secondLine)) {
									((TextView) convertView.findViewById(R.id.time)).setText(firstLine);
								} else {
									((TextView) convertView.findViewById(R.id.time)).setText(firstLine + " - " + secondLine);
								}

								TextView ended = convertView.findViewById(R.id.ended);
								ended.setText(App.getApp().getGuideString("events_completed_label_text"));
								// The completed label shows only when the stop time plus the
								// default zone's raw offset is before now. With a raw offset of +3
								// hours, an event that stopped 2 hours ago still has its label
								// hidden.
								ended.setVisibility(event.getStopTimestamp() + TimeZone.getDefault().getRawOffset() >= System.currentTimeMillis() ? View.GONE : View.VISIBLE);
								return convertView;
							}
						});
						list.setOnScrollListener(new AbsListView.OnScrollListener() {
							private SimpleDateFormat formatTitle = new SimpleDateFormat("yyyy", locale);
							{ onScroll(null, 0, 0, 0);}
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
							}

							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
								if (events.size() == 0)
									return;
								// The first visible position is used directly as an index into
								// events, and the title shows that event's start year between two
								// guide strings.
								Event event = events.get(firstVisibleItem);
								title.setText(App.getApp().getGuideString("events_title_label") + formatTitle.format(new Date(event.getStartTimestamp())) + " " + App.getApp().getGuideString("events_title_label_year"));
							}
						});
						// Logs a card-open event to Firebase Analytics and AppMetrica with the
						// same attributes, then opens the object's detail screen.
						list.setOnItemClickListener((parent, v, position, id) -> {
							GuideObject obj = (GuideObject) parent.getItemAtPosition(position);
							Bundle bundle = new Bundle();
							bundle.putString("ИдентификаторКарточки", obj.getId() + "");
							// The name is the first value of the object's ru_RU content.
							bundle.putString("Название", obj.getContent().get("ru_RU").get(0).getValue());
							bundle.putString("Тип", obj.getTypeTitle());
							bundle.putString("ЭкранПерехода", "Календарь");
							bundle.putString("ИдентификаторБайндла", obj.getGuideId() + "");
							App.getApp().mFirebaseAnalytics.logEvent("ОткрытиеКарточки", bundle);

							Map<String, Object> attributes = new HashMap<>();
							attributes.put("Application", "Android");
							attributes.put("Название", obj.getContent().get("ru_RU").get(0).getValue());
							attributes.put("ИдентификаторКарточки", obj.getId() + "");
							attributes.put("Тип", obj.getTypeTitle());
							attributes.put("ЭкранПерехода", "Календарь");
							attributes.put("ИдентификаторБайндла", obj.getGuideId() + "");
							YandexMetrica.reportEvent("ОткрытиеКарточки", attributes);

							((MainActivity) getActivity()).showFragment(ObjectDetailFragment.newInstance(obj));
						});

						// Finds the first event in list order whose stop time is still ahead. If
						// none is found, position stays 0.
						int position = 0;
						for (Event event : events) {
							if (event.getStopTimestamp() >= System.currentTimeMillis()) {
								position = events.indexOf(event);
								break;
							}
						}
						// Header rows are added so the selection lands on the event row itself.
						list.setSelection(position + list.getHeaderViewsCount());
					}

					@Override
					public void onError(Throwable t) {
						// A failed load only prints the trace, so the loader stays visible and the
						// menu stays disabled.
						t.printStackTrace();
					}
				});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds visible rows on return to the screen, so labels computed against the current
		// time, such as completed, are recomputed.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// Disposing the pending load keeps onSuccess from running against this fragment's view
		// after it is destroyed.
		disposables.clear();
		super.onDestroy();
	}
}
