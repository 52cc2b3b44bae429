/*
 * Integer ids for the bindable properties and layout variables that data binding classes pass to
 * notifyPropertyChanged and setVariable. A name used by several classes or layouts maps to one id,
 * so a change notified with that id updates every binding that uses the name.
 */
package com.pelnenix.bearing;

public class BR {
  /**
   * Id 0 tells a binding that every property changed, so it re-reads all of its bound values
   * rather than one.
   */
  public static final int _all = 0;

  /**
   * Ids run from 1 to 56 in the alphabetical order of the names. Code should use the constants,
   * since the numbers only have meaning to the binding classes built with this table.
   */
  public static final int assetUrl = 1;

  public static final int attendee = 2;

  public static final int badgeCount = 3;

  public static final int badgeCountDisplay = 4;

  public static final int badgeCountVisbility = 5;

  public static final int badged = 6;

  public static final int card = 7;

  public static final int charCount = 8;

  public static final int charCountTextColor = 9;

  public static final int clickHandler = 10;

  public static final int compact = 11;

  public static final int days = 12;

  public static final int daysLabel = 13;

  public static final int description = 14;

  public static final int endDate = 15;

  public static final int endTime = 16;

  public static final int handlers = 17;

  public static final int hint = 18;

  public static final int hours = 19;

  public static final int hoursLabel = 20;

  public static final int icon = 21;

  public static final int iconName = 22;

  public static final int imageSource = 23;

  public static final int imageUrl = 24;

  public static final int imageVisibility = 25;

  public static final int invitees = 26;

  public static final int isLastListItem = 27;

  public static final int isRemovable = 28;

  public static final int itemViewModel = 29;

  public static final int label = 30;

  public static final int location = 31;

  public static final int minutes = 32;

  public static final int minutesLabel = 33;

  public static final int newScheduleItem = 34;

  public static final int oid = 35;

  public static final int onClickListener = 36;

  public static final int photoBoxVisibility = 37;

  public static final int seconds = 38;

  public static final int secondsLabel = 39;

  public static final int secureViewModel = 40;

  public static final int startDate = 41;

  public static final int startTime = 42;

  public static final int subText = 43;

  public static final int submitButtonBackgroundColor = 44;

  public static final int submitButtonEnabled = 45;

  public static final int submitButtonTextColor = 46;

  public static final int tag = 47;

  public static final int text = 48;

  public static final int thumbnail = 49;

  public static final int timeZoneHeaderText = 50;

  public static final int title = 51;

  public static final int usableReminders = 52;

  public static final int userAuthenticated = 53;

  public static final int userIconUrl = 54;

  public static final int value = 55;

  public static final int viewModel = 56;

}
