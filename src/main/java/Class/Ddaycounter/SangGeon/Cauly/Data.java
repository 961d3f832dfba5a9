package Class.Ddaycounter.SangGeon.Cauly;

import java.util.Locale;

/**
 * One saved event: its row id in myevents, its name and its date (month 1 to 12).
 */
public class Data {

	/**
	 * All fields are final and set only in the constructor, so a Data never changes after it is
	 * built.
	 */
	private final int id;
	private final String name;
	private final int year;
	private final int month;
	private final int day;

	/**
	 * Nothing is checked here. Callers must already pass month 1 to 12.
	 */
	public Data(int id, String name, int year, int month, int day) {
		this.id = id;
		this.name = name;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	// yyyy.mm.dd, the form Main prints in its Until/Since line.
	public String getDate() {
		// Locale.ROOT keeps ASCII digits on every device, and %02d pads: 2030, 2, 9 gives
		// 2030.02.09.
		return String.format(Locale.ROOT, "%d.%02d.%02d", year, month, day);
	}
}
