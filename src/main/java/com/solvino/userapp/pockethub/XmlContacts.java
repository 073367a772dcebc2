/*
 * Contacts service storing each contact as an XML file under contacts/data, via XmlService.
 */
package com.solvino.userapp.pockethub;

import com.solvino.userapp.ContactsService;

public class XmlContacts extends XmlService  implements ContactsService {

    public XmlContacts(PocketHubDataApp ph) {
        dataApp = ph;
        pathForItems = "contacts/data";
    }
    
}
