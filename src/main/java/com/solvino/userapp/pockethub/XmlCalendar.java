/*
 * Calendar service storing each event as an XML file under calendar/data, via XmlService.
 */
package com.solvino.userapp.pockethub;

import com.solvino.userapp.CalendarService;

public class XmlCalendar extends XmlService implements CalendarService {

    public XmlCalendar(PocketHubDataApp ph) {
        dataApp = ph;
        pathForItems = "calendar/data";
    }    

}
