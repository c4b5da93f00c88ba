/*
 * Gate for calendar items, with path segments for events, the calendar view and delta queries.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Calendar;

public interface CalendarGate extends Office365Gate<Calendar> {

    String EVENT_PATH = "events";
    String VIEW_PATH = "calendarView";
    String DELTA_PATH = "delta";

}
