package Class.Ddaycounter.SangGeon.Cauly;

/**
 * Column lists for the queries. The screens read the cursors by position, so the order matters.
 */
public class Constants {

	// id, name, then year, month and day.
	public static final String[] MYEAEVENTCOL = { "id", "eventname", "eventyear", "eventmonth", "eventday" };

	// realid first: Main reads column 0 as the id of the first-page event.
	public static final String[] FIRSTPAGECOL = { "realid", "eventname", "eventyear", "eventmonth", "eventday" };
}
