package com.talnora.android.followme;

import java.util.Calendar;

/**
 * A show of the show list. The shows of one group share the same group title object.
 */
public class FMShow {
    public String name;
    public String abbreviation;
    public String group;
    public String icon;
    public String description;
    public Calendar startDate;
    public Calendar endDate;
}
