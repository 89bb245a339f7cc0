/*
 * Shows a scrolling list of month grids for a date range, with a dot under days that have events.
 * The constructor steps from startTime by whole months to fill months and to count todayPosition.
 * getView then binds each month to the calendar_grid layout, sets its name from the DataProvider
 * and gives its inner GridView a fresh MonthAdapter. MonthAdapter lays the days out Monday-first,
 * padding the first and last week with days of the neighbour months. It calls onDate with each
 * cell's midnight time so the outer class can ask the DataProvider for that day's events and wire
 * the click listener.
 */
package ru.elraria.toptriptip.russia.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.gudedata.Event;
import ru.elraria.toptriptip.russia.utils.ContextUtils;

public class CalendarAdapter extends BaseAdapter {

    private DataProvider dataProvider;
    private OnItemClickListener onItemClickListener;
    Context context;

    /**
     * startTime and endTime are epoch milliseconds that bound the range of months shown.
     */
    public CalendarAdapter(DataProvider dataProvider, OnItemClickListener onClickListener, long startTime, long endTime, Context context) {
        this.dataProvider = dataProvider;
        this.onItemClickListener =  onClickListener;
        this.context = context;

        Calendar monthCal = Calendar.getInstance();
        // The day grid starts its weeks on Monday, so the week count must too.
        monthCal.setFirstDayOfWeek(Calendar.MONDAY);
        monthCal.setMinimalDaysInFirstWeek(1);
        monthCal.set(Calendar.DAY_OF_MONTH, 1);
        monthCal.set(Calendar.HOUR_OF_DAY, 0);
        monthCal.set(Calendar.MINUTE, 0);
        monthCal.set(Calendar.SECOND, 0);
        monthCal.set(Calendar.MILLISECOND, 0);

        // setTime replaces the day and time set just above, so months are stepped from startTime's
        // own day and time. Only the Monday start and the one-day minimal first week stay in
        // effect.
        monthCal.setTime(new Date(startTime));
        // Ends as the index of the last month whose step time lies before now, or -1 when none
        // does. For example, months stepped from Jan 15 with now on Feb 20 pass Jan 15 and Feb 15,
        // so todayPosition becomes 1.
        todayPosition = -1;
        // Steps one month at a time from startTime. The extra 31 days keep endTime's month even
        // when startTime's day of month is later. For example, startTime Jan 15 and endTime Mar 10
        // give Jan, Feb and Mar, because Apr 15 passes Mar 10 plus 31 days.
        while (monthCal.getTimeInMillis() < endTime + (31 * 24 * 60 * 60 * 1000L)) {

            // weeks is the number of Monday-first rows the month needs. A 31-day month starting on
            // a Sunday touches six weeks: the 1st alone, then 2 to 8, 9 to 15, 16 to 22, 23 to 29
            // and 30 to 31.
            GridDate calendarItem = new GridDate(monthCal.get(Calendar.DAY_OF_MONTH), monthCal.get(Calendar.MONTH), monthCal.get(Calendar.YEAR), monthCal.getActualMaximum(Calendar.WEEK_OF_MONTH));
            months.add(calendarItem);
            if (monthCal.getTimeInMillis() < System.currentTimeMillis())
                todayPosition++;
            monthCal.add(Calendar.MONTH, 1);
        }
    }

    @Override
    public int getCount() {
        return months.size();
    }

    @Override
    public GridDate getItem(int position) {
        return months.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView monthName;
        // A recycled view keeps its layout, but the month name and a new MonthAdapter are still
        // set on every bind.
        if (convertView == null) {
            convertView = ContextUtils.getView(context, R.layout.calendar_grid);
        }
        monthName = convertView.findViewById(R.id.month);
        monthName.setText(dataProvider.getMonthName(getItem(position).getMonth(), false));
        GridView gridView = convertView.findViewById(R.id.gridview);

        gridView.setAdapter(new MonthAdapter(months.get(position).getMonth(), months.get(position).getYear()) {

            @Override
            protected void onDate(final long time, int pos, View v) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Events are fetched again at click time for the cell's midnight time, not
                        // reused from the check made at bind time.
                        onItemClickListener.onClick(dataProvider.getEvents(time));
                    }
                });

                ArrayList<Event> eventList = dataProvider.getEvents(time);
                if (eventList != null && eventList.size() > 0) {

                    View dot = v.findViewById(R.id.dot);
                    if (dot != null)
                        dot.setVisibility(View.VISIBLE);

                }
            }

        });
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Row height uses the same formula as MonthAdapter's dayHeight, so the grid is tall enough
        // for all rows. With density 2, 270 * 2 / 7 gives 77 pixels per row, and a six-week month
        // gets 462.
        params.height = months.get(position).getWeeks() * ((int) (menuWidth * context.getResources().getDisplayMetrics().density / 7));
        // The cast holds only while the GridView sits inside a LinearLayout in calendar_grid; any
        // other parent makes it throw ClassCastException.
        gridView.setLayoutParams((LinearLayout.LayoutParams) params);
        return (convertView);
    }

    public interface OnItemClickListener {
        public void onClick(ArrayList<Event> eventList);
    }

    ArrayList<GridDate> months = new ArrayList<GridDate>();
    int todayPosition;
    /**
     * Width in dp that, split into seven columns, sets the size of each day cell.
     */
    int menuWidth = 270;

    public int getTodayPosition() {
        return todayPosition;
    }

    /**
     * month is zero-based as in Calendar.MONTH. In the outer list, date is the day of month the
     * step landed on, while in MonthAdapter it is the cell's day.
     */
    private static class GridDate {
        int date;
        int month;
        int year;
        int weeks;

        public GridDate(int date, int month, int year, int weeks) {
            super();
            this.date = date;
            this.month = month;
            this.year = year;
            this.weeks = weeks;
        }

        public GridDate() {
            super();
        }

        public int getDate() {
            return date;
        }

        public void setDate(int date) {
            this.date = date;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public int getWeeks() {
            return weeks;
        }

        public void setWeeks(int weeks) {
            this.weeks = weeks;
        }
    }

    public interface DataProvider {

        ArrayList<Event> getEvents(long time);

        String getMonthName(int month, boolean shortName);

    }

    /**
     * Builds the cells of one month as day-number strings whose count is always a multiple of
     * seven. It tracks how many cells belong to the previous and next month so positions can be
     * turned back into dates.
     */
    private abstract class MonthAdapter extends BaseAdapter {
        private List<String> items;
        private final int daysPerWeek = 7;
        private final int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30,
                31, 31, 30, 31, 30, 31};
        private Calendar calendarToday;
        private GregorianCalendar calendar;
        private Calendar dayStart = Calendar.getInstance();

        private int month, year;
        private int daysLastMonth, daysNextMonth, daysShown, dayHeight;

        public MonthAdapter(int month, int year) {
            super();
            this.month = month;
            this.year = year;
            calendar = new GregorianCalendar(this.year, this.month, 1);

            calendarToday = Calendar.getInstance();
            populateMonth();
        }

        private void populateMonth() {
            items = new ArrayList<String>();
            // The column of the 1st is also the count of leading cells from the previous month.
            int currentDay = getDay(calendar.get(Calendar.DAY_OF_WEEK));
            // First previous-month day to show. March 2024 starts on a Friday, so currentDay is 4,
            // and February has 29 days, giving 29 - 4 + 1 = 26 and cells 26 to 29.
            int lastMonthDay = (month == 0) ? daysInMonth(11) - currentDay + 1
                    : daysInMonth(month - 1) - currentDay + 1;
            for (int i = 0; i < currentDay; i++) {
                items.add(String.valueOf(lastMonthDay + i));
                daysLastMonth++;
                daysShown++;
            }
            int maxDay = daysInMonth(month);
            for (int i = 1; i <= maxDay; i++) {
                items.add(String.valueOf(i));
                daysShown++;
            }
            // daysNextMonth ends one higher than the number of trailing cells. With 37 cells, five
            // more are added, leaving 6; with 35 cells, none are added, leaving 1.
            daysNextMonth = 1;
            while (daysShown % daysPerWeek != 0) {
                items.add(String.valueOf(daysNextMonth));
                daysShown++;
                daysNextMonth++;
            }
            dayHeight = ((int) (menuWidth * context.getResources().getDisplayMetrics().density / daysPerWeek));
        }

        /**
         * Leap years are checked against this adapter's year, which also covers February when it
         * is the month before March.
         */
        private int daysInMonth(int m) {
            return ((m == 1) && calendar.isLeapYear(year)) ? daysInMonth[m] + 1
                    : daysInMonth[m];
        }

        private boolean isToday(GridDate gridDate) {
            return calendarToday.get(Calendar.MONTH) == gridDate.getMonth()
                    && calendarToday.get(Calendar.YEAR) == gridDate.getYear()
                    && calendarToday.get(Calendar.DAY_OF_MONTH) == gridDate
                    .getDate();
        }

        /**
         * Positions below daysLastMonth belong to the previous month, which is December of the
         * year before when the month is January. Positions up to daysShown - daysNextMonth, the
         * last current-month cell, map to pos - daysLastMonth + 1, and the rest belong to the next
         * month. For March 2024, position 4 gives March 1.
         */
        private GridDate getDate(int pos) {
            GridDate gd = new GridDate();
            if (pos <= daysLastMonth - 1) {
                gd.setDate(Integer.parseInt(items.get(pos)));
                if (month == 0) {
                    gd.setMonth(11);
                    gd.setYear(year - 1);
                } else {
                    gd.setMonth(month - 1);
                    gd.setYear(year);
                }
            } else if (pos <= daysShown - daysNextMonth) {
                gd.setDate(pos - (daysLastMonth - 1));
                gd.setMonth(month);
                gd.setYear(year);
            } else {
                gd.setDate(Integer.parseInt(items.get(pos)));
                if (month == 11) {
                    gd.setMonth(0);
                    gd.setYear(year + 1);
                } else {
                    gd.setMonth(month + 1);
                    gd.setYear(year);
                }
            }
            return gd;
        }

        protected abstract void onDate(long time, int pos, View v);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                // Cells outside the displayed month use a different layout; the choice is made
                // only when a view is inflated.
                int resID = R.layout.calendar_grid_item_e;
                if (getDate(position).getMonth() != month) {
                    resID = R.layout.calendar_grid_item_n;
                }
                v = ContextUtils.getView(context, resID);
            }
            TextView dayView = v.findViewById(R.id.item_date);
            dayView.setText(items.get(position));

            GridDate gd = getDate(position);

            ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dayHeight);
            v.setLayoutParams(params);

            // items.size() - daysNextMonth + 1 is the first trailing cell, so a short month name
            // labels the first cell of each neighbour month shown.
            if (gd.getMonth() != month
                    && (position == items.size() - daysNextMonth + 1 || position == 0)) {
                TextView monthView = v.findViewById(R.id.item_month);
                monthView.setText(dataProvider.getMonthName(gd.getMonth(), true));
            }
            if (gd.getMonth() == month && isToday(gd)) {
                v.setBackgroundResource(R.drawable.calendar_today_circle);
            }
			// Hour, minute and second of the reused dayStart are zeroed, so onDate gets the cell's
			// date at midnight to the second. That is the time DataProvider.getEvents is asked
			// with.
			long time = 0;
			try {
				dayStart.set(gd.getYear(), gd.getMonth(), gd.getDate(), 0, 0,0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			time = dayStart.getTimeInMillis();
			onDate(time, position, v);
            return (v);
        }

        // Column index of a Calendar day of week in a Monday-first grid
        private int getDay(int day) {
            switch (day) {
                case Calendar.MONDAY:
                    return 0;
                case Calendar.TUESDAY:
                    return 1;
                case Calendar.WEDNESDAY:
                    return 2;
                case Calendar.THURSDAY:
                    return 3;
                case Calendar.FRIDAY:
                    return 4;
                case Calendar.SATURDAY:
                    return 5;
                case Calendar.SUNDAY:
                    return 6;
            }
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

}
