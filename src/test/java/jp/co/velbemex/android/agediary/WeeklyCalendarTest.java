/*
 * Tests the week calendar, using the helpers statically imported from MonthlyCalendarTest to seed
 * preferences and rows and to read tiles. The first test launches into the week view and follows
 * its tiles, page turns, drags and the screens its buttons start. The second pins the default zone
 * to one with summer time all year and checks that the week begins on the local day. The third
 * checks a Monday start, holidays, colours and the redraw of days handed back in the "millis"
 * extra.
 */
package jp.co.velbemex.android.agediary;

import static jp.co.velbemex.android.agediary.MonthlyCalendarTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WeeklyCalendarTest {

	@Test
	public void weekFromTheLauncher() {
		prefs().putString("last_calendar", "Weekly").commit();
		diary(TODAY, "eventText", "Met\nAnn", "ageComment", "cake", "sageComment", "rain");
		Activity w = Screens.settle(Screens.launch());
		// The tag of the page's first tile is that day's millis; with no start_week_1 stored the
		// week begins on Sunday.
		long first = (Long) shown(w).findViewById(R.id.wdate_0).getTag();
		assertEquals(DayOfWeek.SUNDAY, date(first).getDayOfWeek());
		assertTrue(first <= TODAY && TODAY < first + 7 * DAY);
		assertEquals("Met Ann cake rain", comments(w, TODAY));
		assertEquals("chara_1_2 ca_1_body_today", pic(tile(w, TODAY), R.id.level) + " " + art(tile(w, TODAY).findViewById(R.id.today).getBackground()));
		// Any day of the week except today, whose comment block has to be hidden.
		long other = TODAY == first ? first + DAY : first;
		assertEquals(View.GONE, ((View) tile(w, other).findViewById(R.id.comment).getParent()).getVisibility());
		tap(tile(w, TODAY).findViewById(R.id.selector));
		assertEquals(TODAY, next(w, DailyCalendarActivity.class).getLongExtra("selectDate", 0));
		click(w, R.id.nextPage);
		assertEquals(first + 7 * DAY, shown(w).findViewById(R.id.wdate_0).getTag());
		// The prevPage that follows lands on first - 7 days, so toMonth brought the page back from
		// first + 7 days to the week of first.
		click(w, R.id.toMonth);
		click(w, R.id.prevPage);
		assertEquals(first - 7 * DAY, shown(w).findViewById(R.id.wdate_0).getTag());
		// After prevPage the tile of first - 4 days is on the shown page, so the drag can start
		// there; it ends with the week of first shown.
		drag(tile(w, first - 4 * DAY).findViewById(R.id.selector), 310, -300);
		assertEquals(first, shown(w).findViewById(R.id.wdate_0).getTag());
		// This short drag turns no page; the day page of the tile is started instead.
		drag(tile(w, first + DAY).findViewById(R.id.selector), 10, 0);
		assertEquals(first + DAY, next(w, DailyCalendarActivity.class).getLongExtra("selectDate", 0));
		menu(w, R.id.option_menu_viewsetting);
		assertEquals(1, next(w, FullPreferenceActivity.class).getIntExtra("view_type", -1));
		click(w, R.id.btn_diarylist);
		next(w, DiaryListActivity.class);
		click(w, R.id.btn_monthly);
		// Switching to the month view passes the shown week's first day as selectDate and finishes
		// the week screen.
		assertEquals(first, next(w, MonthlyCalendarActivity.class).getLongExtra("selectDate", 0));
		assertTrue(w.isFinishing());
	}

	@Test
	public void aWeekStartedJustAfterMidnightInSummerTimeHoldsTheLocalDay() {
		// a zone with an hour of summer time all year, where it is now 00:30; the week starts on that day
		long now = System.currentTimeMillis(), t = now % DAY / 60000, minutes = t <= 750 ? 30 - t : 1470 - t;
		// minutes is the zone's whole offset, so local time is t + minutes: 30 when t <= 750, else
		// 1470, which is 00:30 the next day. E.g. t = 600 (10:00 UTC) gives minutes -570 and the
		// id GMT-09:30.
		String id = String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
		TimeZone utc = TimeZone.getDefault();
		// The raw offset is minutes - 60 and the rule adds 3600000 ms from January 1 to the end of
		// December 31, so the offset in use is minutes.
		TimeZone.setDefault(new SimpleTimeZone((int) (minutes - 60) * 60000, id,
				Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, (int) DAY - 1, 3600000));
		try {
			// Now moved by the offset and cut to a multiple of DAY gives the local day as a UTC
			// midnight.
			long local = (now + minutes * 60000) / DAY * DAY;
			// getValue is 1 for Monday to 7 for Sunday; % 7 + 1 maps Sunday to 1 and Monday to 2,
			// so the week starts on the local day itself.
			prefs().putString("last_calendar", "Weekly").putInt("start_week_1", date(local).getDayOfWeek().getValue() % 7 + 1).commit();
			assertEquals(local, shown(Screens.settle(Screens.launch())).findViewById(R.id.wdate_0).getTag());
		} finally {
			TimeZone.setDefault(utc);
		}
	}

	@Test
	public void weekStartsOnTheChosenDayBeforeTheDateAndRedrawsReturnedDays() {
		prefs().putInt("start_week_1", 2).putInt("week_color_1_0", 0xff0000ff).commit();
		row("HolidayTable", "date", day(2025, 5, 28), "onoff", 1, "datetime", "2025-05-28", "title", "");
		row("HolidayTable", "date", day(2025, 5, 31), "onoff", 0, "datetime", "2025-05-31", "title", "");
		row("CalendarColors", "date", day(2025, 5, 29), "color", 0xffff0000, "datetime", "2025-05-29");
		// 2025-06-01 is a Sunday; with weeks from Monday (start_week_1 2) its page begins on
		// 2025-05-26.
		Activity w = open(WeeklyCalendarActivity.class, day(2025, 6, 1));
		assertEquals(day(2025, 5, 26), shown(w).findViewById(R.id.wdate_0).getTag());
		String off = "";
		for (int i = 0; i < 7; i++) {
			off += dayOff(w, day(2025, 5, 26) + i * DAY) + ",";
		}
		// The marks fall on 05-28 (onoff 1) and on 06-01, the Sunday; 05-31, whose row has onoff
		// 0, shows none.
		assertEquals(",,ca_1_dayoff,,,,ca_1_dayoff,", off);
		assertEquals(0xffff0000, colour(w, day(2025, 5, 29)));
		// 06-01 has no CalendarColors row, so it takes the colour stored in week_color_1_0.
		assertEquals(0xff0000ff, colour(w, day(2025, 6, 1)));
		click(w, R.id.prevPage);
		click(w, R.id.prevPage);
		// Back two weeks and forward one leaves the page of 05-19, which holds 05-20.
		click(w, R.id.nextPage);
		long d = day(2025, 5, 20);
		tap(tile(w, d).findViewById(R.id.selector));
		Intent toDay = Screens.nextIntent(w);
		diary(d, "tension", 1, "eventText", "a\nb");
		// The diary row is written after the tap, so only the redraw of returned days can show it;
		// 07-01 is not on the page.
		shadowOf(w).receiveResult(toDay, Activity.RESULT_OK, new Intent().putExtra("millis", new long[] {d, day(2025, 7, 1)}));
		assertEquals("a b  ", comments(w, d));
		// tension 1 shows the image chara_1_1.
		assertEquals("chara_1_1", pic(tile(w, d), R.id.level));
	}

	/**
	 * Joins the texts of comment, comment_good and comment_bad with a space after each of the
	 * first two, so empty ones leave trailing spaces, as in "a b  ".
	 */
	private static String comments(Activity w, long day) {
		String s = "";
		for (int id : new int[] {R.id.comment, R.id.comment_good, R.id.comment_bad}) {
			s += ((TextView) tile(w, day).findViewById(id)).getText() + (id == R.id.comment_bad ? "" : " ");
		}
		return s;
	}
}
