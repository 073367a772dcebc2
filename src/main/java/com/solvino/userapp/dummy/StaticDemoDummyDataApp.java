/*
 * Builds fixed, in-memory demo data for contacts, notes, email and calendar as trees of XmlObject,
 * and leaves the write operations as no-ops. Each refresh...Folders method empties the caller's
 * data node and fills it with folder elements, each holding an id attribute, a name child and then
 * item children made by small factory helpers. The ...InFolder, save and send methods do nothing,
 * because every item already sits under its folder once the folder listing is built. Email and
 * calendar timestamps are computed on each refresh from the current UTC day, so the demo always
 * looks current. No method reads its Session argument, nothing is kept between calls, and file
 * browsing and getInstance throw PwpException.
 */
package com.solvino.userapp.dummy;

import com.solvino.server.Session;
import com.solvino.util.DateRoutines;
import com.solvino.util.PwpException;
import com.solvino.xml.XmlObject;

import java.util.Calendar;

/**
 * Version of DummyDataApp that uses static calls only.
 */
public class StaticDemoDummyDataApp {

  /**
   * Not supported; always throws.
   */
  public static StaticDemoDummyDataApp getInstance(Session s) {
    // The Session argument is ignored; callers use the static methods directly, and no instance of
    // the class is created anywhere here.
    throw new PwpException("DemoDummyDataApp--not supported");
  }

  //--- Contacts -----------------------------------------------------------------------

  public static XmlObject getDefaultContactsFolderID(Session session) {
    // The returned node has no tag and the text "default", which equals the id attribute that
    // refreshContactsFolders puts on its first folder, so a lookup by this value finds the main
    // contacts folder.
    return new XmlObject(null, "default");
  }

  /**
   * Builds one contact element whose id attribute is the given id and whose children come in a
   * fixed order: full name, first and last name, three phones, email, body, URL, then the address
   * fields. Every field is added even when it is an empty string, so consumers can find each child
   * by tag; only HomeAddress is conditional.
   */
  public static XmlObject makeNewContact(String id, String fullName, String firstName, String lastName,
                                         String homePhone, String workPhone, String mobile, String email, String body, String url,
                                         String street, String city) {
    XmlObject contact = new XmlObject("contact", null);
    contact.addAttribute("id", id);
    contact.add(new XmlObject("FullName", fullName));
    contact.add(new XmlObject("FirstName", firstName));
    contact.add(new XmlObject("LastName", lastName));
    contact.add(new XmlObject("HomePhone", homePhone));
    contact.add(new XmlObject("WorkPhone", workPhone));
    contact.add(new XmlObject("MobilePhone", mobile));
    contact.add(new XmlObject("email", email));
    contact.add(new XmlObject("body", body));
    contact.add(new XmlObject("URL", url));
    // The combined address appears only when a street is given: street "S" and city "C" give "S
    // C" with two spaces, and an empty city leaves the two spaces at the end. A null or empty
    // street leaves HomeAddress out, while the separate street and city children below are still
    // added.
    if (street != null && street.length() > 0) {
      contact.add(new XmlObject("HomeAddress", new StringBuffer().append(street).append("  ").append(city).toString()));
    }
    contact.add(new XmlObject("HomeAddressStreet", street));
    contact.add(new XmlObject("HomeAddressCity", city));
    return contact;
  }

  /**
   * Rebuilds the whole contacts tree on each call: five folders with ids "default", "f", "b", "r"
   * and "a", each holding a name child followed by contact elements. Contacts repeated in the
   * later folders get their own ids by putting the folder letter in front of the main folder's id,
   * so "04" becomes "b04", and every id in the tree differs from every other.
   */
  public static void refreshContactsFolders(Session session, XmlObject data) {
    // Clearing first means two calls leave five folders, not ten, and it also discards any changes
    // a caller made to the previous tree.
    data.clearContents();
    XmlObject folder = new XmlObject("folder", null);
    folder.addAttribute("id", "default");
    folder.add(new XmlObject("name", "Contacts"));
    // The main folder holds 17 contacts with ids "00" to "16"; the copies in later folders repeat
    // the same field values under a new id, except that "f10" has a different body text.
    folder.add(makeNewContact("00",
                              "Nigel Tester", "Nigel", "Tester",
                              "0208 555 1212", "0131 555 1212",
                              "07777 123456", "nigel@vendor.example",
                              "This is me, Nigel, the person whose demo you are looking at.  Welcome to my PocketHub:  look around, enjoy, and hopefully you'll become a convert!  But please, don't call my friends (their phone numbers aren't real!)\n\nMy wife's name is Susan and I have one child, Kevin, age 9.",
                              "demo.product.example",
                              "16 Main Street", ""));
    folder.add(makeNewContact("01",
                              "John Smith", "John", "Smith",
                              "0131 444 1212", "0131 718 4288",
                              "07890 222 222", "john@family-one.example",
                              "Friend from university.  Married to Sarah (qv).",
                              "", "", ""));
    folder.add(makeNewContact("02",
                              "Sarah Smith", "Sarah", "Smith",
                              "0131 444 1212", "", "07890 111 111",
                              "sarah@family-one.example",
                              "Wife of John.  Kids names:  Lory, Rory, and Nora",
                              "", "", ""));
    folder.add(makeNewContact("03",
                              "PocketWatch Systems", "", "PocketWatch",
                              "", "", "", "info@vendor.example",
                              "The people who make PocketHub!  web site: www.vendor.example",
                              "", "", ""));
    folder.add(makeNewContact("04",
                              "Murray Solicitors", "", "Murray",
                              "0207 400 0000", "", "", "info@lawfirm.example",
                              "(my work)", "www.lawfirm.example",
                              "120 Queensway Dr", ""));
    folder.add(makeNewContact("05",
                              "Hapstance Hotel", "", "Hapstance",
                              "01 6420 1357", "", "", "reserv@hotel.example",
                              "favourite hotel in Dublin", "www.hotel.example",
                              "402 Irish Spring", "Dublin" ));
    folder.add(makeNewContact("06",
                              "Chateau Grand Meaulnes", "", "Grand Meaulnes",
                              "+33 1 44 00 22 22", "", "", "hotel@chateau.example",
                              "", "www.chateau.example",
                              "Avenue Kleber, 6", "Paris"));
    folder.add(makeNewContact("07",
                              "iOne Bar", "", "iOne",
                              "0208 9999 7777", "0208 999 7778", "", "email@bar.example",
                              "Great Bar!", "",
                              "99 High Street", "Camden"));
    folder.add(makeNewContact("08",
                              "Bistro Bien Manger", "", "Bistro",
                              "0207 555 0123", "", "", "",
                              "", "",
                              "6 Essen Place", ""));
    folder.add(makeNewContact("09",
                              "Molly's Blooms", "", "Molly's Blooms",
                              "0800 100 200", "", "", "flowers@florist.example",
                              "web flower shop with good deals", "www.florist.example",
                              "", ""));
    folder.add(makeNewContact("10",
                              "Leonard Bloom", "Leonard", "Bloom",
                              "0208 555 1234", "", "", "l_bloom@mail.example",
                              "friend from Ireland",
                              "", "", ""));
    folder.add(makeNewContact("11",
                              "Sir Frederick Falkiner", "Frederick", "Falkiner",
                              "", "", "", "falkiner@isp.example",
                              "", "",
                              "1800 Celtic Expwy", "Dublin"));
    folder.add(makeNewContact("12",
                              "Wandering Rocks Bookshop", "", "Wandering Rocks Bookshop",
                              "0207 8181 1818", "", "", "requests@bookshop.example",
                              "", "",
                              "103 1/2 Bloomsbury Rd", ""));
    folder.add(makeNewContact("13",
                              "James K Joyce Jr", "James", "Joyce",
                              "", "", "", "jkj@mail.example",
                              "artist friend", "",
                              "", ""));
    folder.add(makeNewContact("14",
                              "Train Enquires", "Enquiries", "Train",
                              "08457 48 49 50", "", "", "",
                              "National Rail Enquiries line", "",
                              "", ""));
    folder.add(makeNewContact("15",
                              "Penelope's Pipe and Tobacco", "", "Penelope",
                              "0207 383 8383", "", "", "", 
                              "good shop for fresh pipe tobacco and cigars",
                              "", "side street in Soho (forget name)", ""));
    folder.add(makeNewContact("16",
                              "Simon Dedalus", "Simon", "Dedalus",
                              "0207 111 2222", "", "", "dedalus@mail.example",
                              "Father of Stephen, friend of Kevin", "",
                              "12 Shepherd's Lane", ""));
    // Each folder is added to data only after all its contacts are in it, and the local variable
    // is then pointed at a fresh node, so earlier folders are not touched again.
    data.add(folder);

    folder = new XmlObject("folder", null);
    folder.addAttribute("id", "f");
    folder.add(new XmlObject("name", "Friends"));
    folder.add(makeNewContact("f01",
                              "John Smith", "John", "Smith",
                              "0131 444 1212", "0131 718 4288",
                              "07890 222 222", "john@family-one.example",
                              "Friend from university.  Married to Sarah (qv).",
                              "", "", ""));
    folder.add(makeNewContact("f02",
                              "Sarah Smith", "Sarah", "Smith",
                              "0131 444 1212", "", "07890 111 111",
                              "sarah@family-one.example",
                              "Wife of John.  Kids names:  Lory, Rory, and Nora",
                              "", "", ""));
    folder.add(makeNewContact("f10",
                              "Leonard Bloom", "Leonard", "Bloom",
                              "0208 555 1234", "", "", "l_bloom@mail.example",
                              "friend and client",
                              "", "", ""));
    folder.add(makeNewContact("f13",
                              "James K Joyce Jr", "James", "Joyce",
                              "", "", "", "jkj@mail.example",
                              "artist friend", "",
                              "", ""));
    folder.add(makeNewContact("f16",
                              "Simon Dedalus", "Simon", "Dedalus",
                              "0207 111 2222", "", "", "dedalus@mail.example",
                              "Father of Stephen, friend of Kevin", "",
                              "12 Shepherd's Lane", ""));
    data.add(folder);

    folder = new XmlObject("folder", null);
    folder.addAttribute("id", "b");
    folder.add(new XmlObject("name", "Business Contacts"));
    folder.add(makeNewContact("b04",
                              "Murray Solicitors", "", "Murray",
                              "0207 400 0000", "", "", "info@lawfirm.example",
                              "(my work)", "www.lawfirm.example",
                              "120 Queensway Dr", ""));
    folder.add(makeNewContact("b05",
                              "Hapstance Hotel", "", "Hapstance",
                              "01 6420 1357", "", "", "reserv@hotel.example",
                              "favourite hotel in Dublin", "www.hotel.example",
                              "402 Irish Spring", "Dublin" ));
    folder.add(makeNewContact("b06",
                              "Chateau Grand Meaulnes", "", "Grand Meaulnes",
                              "+33 1 44 00 22 22", "", "", "hotel@chateau.example",
                              "", "www.chateau.example",
                              "Avenue Kleber, 6", "Paris"));

    folder.add(makeNewContact("b11",
                              "Sir Frederick Falkiner", "Frederick", "Falkiner",
                              "", "", "", "falkiner@isp.example",
                              "", "",
                              "1800 Celtic Expwy", "Dublin"));
    folder.add(makeNewContact("b03",
                              "PocketWatch Systems", "", "PocketWatch",
                              "", "", "", "info@vendor.example",
                              "The people who make PocketHub!  web site: www.vendor.example",
                              "", "", ""));
    data.add(folder);

    folder = new XmlObject("folder", null);
    folder.addAttribute("id", "r");
    folder.add(new XmlObject("name", "Restaurants"));
    // The two entries r30 and r31 have no counterpart in the main folder; their first and last
    // names are empty and their only phone number is in the work phone field.
    folder.add(makeNewContact("r30",
                              "Eatalias", "", "",
                              "", "0131 557 8484", "", "",
                              "Great takeaway on Leith Walk, even has Haagen-Dazs!", "",
                              "", "" ));
    folder.add(makeNewContact("r31",
                              "Peking Palace", "", "",
                              "", "0800 328 0275", "", "",
                              "Edinburgh Chinese food--visit the website www.restaurant.example",
                              "",  "", ""));
    folder.add(makeNewContact("r07",
                              "iOne Bar", "", "iOne",
                              "0208 9999 7777", "0208 999 7778", "", "email@bar.example",
                              "Great Bar!", "",
                              "99 High Street", "Camden"));
    folder.add(makeNewContact("r08",
                              "Bistro Bien Manger", "", "Bistro",
                              "0207 555 0123", "", "", "",
                              "", "",
                              "6 Essen Place", ""));
    data.add(folder);

    folder = new XmlObject("folder", null);
    folder.addAttribute("id", "a");
    folder.add(new XmlObject("name", "Airlines"));
    // Airline entries carry only a full name, a last name and a home phone; the street is empty,
    // so makeNewContact leaves HomeAddress out for each of them.
    folder.add(makeNewContact("a01",
                              "Lufthansa", "", "Lufthansa",
                              "08457 737 747", "", "", "",
                              "", "",
                              "", "" ));
    folder.add(makeNewContact("a02",
                              "United", "", "United",
                              "08458 444 777", "", "", "",
                              "", "",
                              "", "" ));
    folder.add(makeNewContact("a03",
                              "Air France", "", "France",
                              "0845 0845 444", "", "", "",
                              "", "",
                              "", "" ));
    folder.add(makeNewContact("a04",
                              "British Airways", "", "BA",
                              "0345 222 111", "", "", "",
                              "", "",
                              "", "" ));
    folder.add(makeNewContact("a05",
                              "Go", "", "Go",
                              "2", "", "", "",
                              "", "",
                              "", "" ));
    folder.add(makeNewContact("a06",
                              "Aer Lingus", "", "Aer Lingus",
                              "2", "", "", "",
                              "", "",
                              "", "" ));
    folder.add(makeNewContact("a07",
                              "KLM", "", "KLM",
                              "0990 074 074", "", "", "",
                              "", "",
                              "", "" ));
    folder.add(makeNewContact("a08",
                              "EasyJet", "", "EasyJet",
                              "0870 600 000", "", "", "",
                              "", "",
                              "", "" ));
    data.add(folder);
  }

  public static void refreshContactsInFolder(Session session, XmlObject folder) {
    // content is already in folder from folder listing fetched earlier, so no methods needed here
  }

  /**
   * Does nothing, so edits are not kept: the next refreshContactsFolders call clears the tree and
   * rebuilds it from the constants here.
   */
  public static void saveContact(Session session, XmlObject contact) {
  }

  //--- Notes -----------------------------------------------------------------------

  public static XmlObject getDefaultNotesFolderID(Session session) {
    return new XmlObject(null, "default");
  }

  /**
   * Builds a note element with an id attribute and subject and body children; the body is free
   * text that may contain newlines, and in the main folder it begins by repeating the subject.
   */
  public static XmlObject makeNewNote(String id, String subject, String body) {
    XmlObject note = new XmlObject("note", null);
    note.addAttribute("id", id);
    note.add(new XmlObject("subject", subject));
    note.add(new XmlObject("body", body));
    return note;
  }

  /**
   * Replaces data's contents with two note folders, "default" and "shopping"; their ids use the
   * "n" and "ns" prefixes so they do not clash. In the shopping folder each note's subject and
   * body are the same single item.
   */
  public static void refreshNotesFolders(Session session, XmlObject data) {
    data.clearContents();
    XmlObject folder = new XmlObject("folder", null);
    folder.addAttribute("id", "default");
    folder.add(new XmlObject("name", "Nigel's Notes"));
    folder.add(makeNewNote("n00", "buy flowers for Susan",
                           "buy flowers for Susan\non-line specials at florist.example"));
    folder.add(makeNewNote("n01", "Travel itinerary (Thu-Fri)",
                           "Travel itinerary (Thu-Fri) \n BA 92 LHR to DUB\n Depart Thu 16:35 (arrive 17:55) \n Return Fri 18.00 (arrive 19.10) \n Reservations at Hapstance Hotel"));
    folder.add(makeNewNote("n02", "Recommended Books",
                           "Recommended Books \n Ulysses by James Joyce, Gravity's Rainbow by Thomas Pynchon, Infinite Jest by D F Wallace \n Mysteries: No 1 Ladies Detective Agency (forget author), all of Ian Rankin"));
    folder.add(makeNewNote("n03", "New House Search",
                           "New House Search \n Susan and I've agreed to look for a new house, here are the criteria we've agreed. \n Cost between \u00a3250k and \u00a3350k \n Ideally situated in Richmond or Camden Town \n 2BR, 2 bath, and one room for my office \n Yard (if poss)"));
    data.add(folder);

    folder = new XmlObject("folder", null);
    folder.addAttribute("id", "shopping");
    folder.add(new XmlObject("name", "Susan's Shopping list"));
    folder.add(makeNewNote("ns00", "green beans", "green beans"));
    folder.add(makeNewNote("ns01", "tomatoes", "tomatoes"));
    folder.add(makeNewNote("ns02", "vinegar", "vinegar"));
    folder.add(makeNewNote("ns03", "lamb", "lamb"));
    folder.add(makeNewNote("ns04", "mint", "mint"));
    folder.add(makeNewNote("ns05", "orange juice", "orange juice"));
    folder.add(makeNewNote("ns06", "yoghurt", "yoghurt"));
    data.add(folder);
  }

  public static void refreshNotesInFolder(Session session, XmlObject folder) {
    // content is already in folder from folder listing fetched earlier, so no methods needed here
  }

  /**
   * Does nothing; a changed note is lost when refreshNotesFolders rebuilds the folders.
   */
  public static void saveNote(Session session, XmlObject note) {
  }

  //--- Email -----------------------------------------------------------------------

  public static XmlObject getDefaultEmailFolderID(Session session) {
    // The text "default" matches the id of the Inbox folder built by refreshEmailFolders.
    return new XmlObject(null, "default");
  }

  /**
   * Builds three email folders, "default" named Inbox, "emf-1" and "emf-2". Unlike contacts and
   * notes, the first folder is built before data is cleared, but it is added only after the clear,
   * so data still ends with exactly the three new folders. Every call recomputes the dates, so
   * timestamps follow the current day and change with the random part added in newEmail.
   */
  public static void refreshEmailFolders(Session session, XmlObject data) {
    XmlObject folder = new XmlObject("folder", null);
    folder.addAttribute("id", "default");
    folder.add(new XmlObject("name", "Inbox"));
    // The number after the recipient is an offset in hours from the current UTC midnight: 8 puts
    // the message between 08:00 and 09:00 UTC today, and -5 puts it between 19:00 and 20:00 UTC
    // yesterday.
    XmlObject e1 = newEmail("ema00", "New house for you",
                            "Nigel\nThis house just came on the market.  It meets all the criteria you and Susan shared with me:  in Richmond, large wooded(!) backyard.  Look at the picture and let me know if you'd like to go see it.\nLarry @ Elysian",
                            "Elysian Real Estate", "Nigel Tester", 8, false);
    // The attachment list is parsed from literal XML and appended after the date and read
    // children; only this message carries an attachments element, holding one item with a file
    // path and a display name.
    e1.add(XmlObject.fromString("<attachments><item><filename>root/Desktop/My Computer/Local Disk C/My Pictures/house-650.jpg</filename><DisplayName>house-650.jpg</DisplayName></item></attachments>"));
    folder.add(e1);
    folder.add(newEmail("ema02", "Meet next Monday?",
                        "Nigel,\n  I know this is short notice, but I need some legal advice.  Would you be able to meet next Monday afternoon?\nRegards,\nLeo",
                        "l_bloom@mail.example", "Nigel Tester", 7, false ));
    folder.add(newEmail("ema03", "Re: taking Kevin to Stephen's party",
                        "Nigel honey,\nSure, I can pick Kevin up if you drop him off.\nLove ya,\nSusan\n\nOriginal message:\nMa chere femme- Kevin asked me this morning if I could take him to his friend's Stephen's birthday party on Saturday.  I said I could drop him off, but since I'm going to the game that afternoon, could you pick him up at 4pm?\nThanks dear,\nNigel",
                        "susan@family-two.example", "Nigel Tester, Kevin Tester", -4, false));
    folder.add(newEmail("ema04", "Ireland meeting",
                        "Nigel-\nGood luck with the meeting with Sir Falkiner.  As you know, he is crucial to our Irish expansion plans.  I put the updated plan document on the company server--you'll be able to access it with PocketHub if you're already travelling.\nWe'll drink a toast to you at the company lunch you'll be missing.\nRegards,\nLance",
                        "lance@lawfirm.example", "Nigel Tester", -5, false));
    folder.add(newEmail("ema05", "Re: lunch date",
                        "Oh Nigel!  You're such a sweetheart.  Of course I'd like to have lunch with you on Tuesday.  \n\nXOXO\nSusan", 
                        "susan@family-two.example", "Nigel Tester", -8, true));
    folder.add(newEmail("ema06", "Game on!",
                        "Nigel-\nCheck this out.  Just got two tix to the Sirens game this Saturday.  You in?\nLeo",
                        "l_bloom@mail.example", "Nigel Tester", -27, true));
    folder.add(newEmail("ema07", "Record label contract advice",
                        "Mr Tester:\nWe must meet ASAP to discuss the latest contract.  What's your availability?\n\nBlazes",
                        "Blazes Boylan", "Nigel Tester", -42, true));
    folder.add(newEmail("ema12", "Use PocketHub!",
                        "All staff:\nPocketHub has been installed for all users.  This tool we purchased (at a great price!) from PocketWatch Systems lets us access our computers *and* the network drives from your mobile phone or PDA.  Just go to the website demo.product.example.",
                        "lance@lawfirm.example", "All Murray Staff",
                        -56, true));
    // Clearing at this point removes any folders left from an earlier call while keeping the Inbox
    // just built, which is added next.
    data.clearContents();
    data.add(folder);

    folder = new XmlObject("folder", null);
    folder.addAttribute("id", "emf-1");
    folder.add(new XmlObject("name", "Work Email"));
    // Messages in the other folders repeat Inbox entries under the same ids, so an id is not
    // unique across folders; this copy of "ema02" uses offset 8 where the Inbox copy uses 7.
    folder.add(newEmail("ema02", "Meet next Monday?",
                        "Nigel,\n  I know this is short notice, but I need some legal advice.  Would you be able to meet next Monday afternoon?\nRegards,\nLeo",
                        "l_bloom@mail.example", "Nigel Tester", 8, false ));
    folder.add(newEmail("ema04", "Ireland meeting",
                        "Nigel-\nGood luck with the meeting with Sir Falkiner.  As you know, he is crucial to our Irish expansion plans.  I put the updated plan document on the company server--you'll be able to access it with PocketHub if you're already travelling.\nWe'll drink a toast to you at the company lunch you'll be missing.\nRegards,\nLance",
                        "lance@lawfirm.example", "Nigel Tester", -5, false));
    folder.add(newEmail("ema07", "Record label contract advice",
                        "Mr Tester:\nWe must meet ASAP to discuss the latest contract.  What's your availability?\n\nBlazes",
                        "Blazes Boylan", "Nigel Tester", -42, true));
    folder.add(newEmail("ema12", "Use PocketHub!",
                        "All staff:\nPocketHub has been installed for all users.  This tool we purchased (at a great price!) from PocketWatch Systems lets us access our computers *and* the network drives from your mobile phone or PDA.  Just go to the website demo.product.example.",
                        "lance@lawfirm.example", "All Murray Staff",
                        -56, true));
    data.add(folder);


    folder = new XmlObject("folder", null);
    folder.addAttribute("id", "emf-2");
    folder.add(new XmlObject("name", "Susan"));
    folder.add(newEmail("ema05", "Re: lunch date",
                        "Oh Nigel!  You're such a sweetheart.  Of course I'd like to have lunch with you on Tuesday.  \n\nXOXO\nSusan", 
                        "susan@family-two.example", "Nigel Tester", -8, true));
    folder.add(newEmail("ema05", "Kevin's dentist appointment",
                        "Don't forget!  XOXO\nSusan",
                        "susan@family-two.example", "Nigel Tester", -79, true));
    folder.add(newEmail("ema05", "Housing agent",
                        "Nigel,\nFound a great real estate agency--called Elysian.  He should be getting in touch with you.\nLove,\nSusan",
                        "susan@family-two.example", "Nigel Tester", -85, true));
    data.add(folder);
  }

  /**
   * Builds one email element with an id attribute and subject, body, from, to, date and read
   * children in that order. The date holds a utc child with epoch milliseconds as text, and read
   * is the string "true" or "false".
   */
  private static XmlObject newEmail(String id, String subj, String body, String from, String to, double dayOffset, boolean read) {
    XmlObject email = new XmlObject("email", null);
    email.addAttribute("id", id);
    email.add(new XmlObject("subject", subj));
    email.add(new XmlObject("body", body));
    email.add(new XmlObject("from", from));
    email.add(new XmlObject("to", to));
    // This relies on the current UTC value printing as a plain decimal millisecond count; new Long
    // throws NumberFormatException for any other text.
    XmlObject utc = DateRoutines.getCurrentUTC(null, null);
    String s = utc.toString();
    Long base = new Long(s);
    // Integer division by 86,400,000 and multiplying back drops the time of day, rounding down to
    // midnight UTC: 90,000,000 becomes 86,400,000. The constant 24*60*60*1000 fits in an int, and
    // the result stays within long range.
    long today = base.longValue() / (24*60*60*1000) * (24*60*60*1000);
    // Adds dayOffset hours plus a random amount below one hour, then truncates to long. With
    // dayOffset -56, midnight minus 56 hours is 16:00 three days before today, so the message
    // lands between 16:00 and 17:00 UTC that day.
    email.add(new XmlObject("date", new XmlObject("utc", String.valueOf((long)(today + dayOffset*60*60*1000 + 60*60*1000*Math.random())))));
    email.add(new XmlObject("read", read ? "true" : "false"));
    return email;
  }

  public static void refreshEmailInFolder(Session session, XmlObject folder) {
    // content is already in folder from folder listing fetched earlier, so no methods needed here
  }

  /**
   * Does nothing; the message is not added to any folder, so it will not show after the next
   * refresh.
   */
  public static void sendEmail(Session session, XmlObject email) {

  }

  //--- Calendar -----------------------------------------------------------------------

  public static XmlObject getDefaultCalendarFolderID(Session session) {
    // The text "default" matches the id of the only folder built by refreshCalendarFolders.
    return new XmlObject(null, "default");
  }

  /**
   * Builds one calendar folder whose events are placed around the coming week: each weekday
   * variable is the next such day on or after today's UTC midnight, and week_length moves events
   * by whole weeks. The folder is built first and data is cleared only just before it is added, so
   * data ends with exactly this folder.
   */
  public static void refreshCalendarFolders(Session session, XmlObject data) {
    XmlObject folder = new XmlObject("folder", null);
    folder.addAttribute("id", "default");
    folder.add(new XmlObject("name", "Calendar"));
    XmlObject utc = DateRoutines.getCurrentUTC(null, null);
    String s = utc.toString();
    Long base = new Long(s);
    long today = base.longValue() / (24*60*60*1000) * (24*60*60*1000);
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, read in the default time zone of
    // Calendar.getInstance().
    int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    // Each constant from 9 to 15 is chosen so that the constant minus today's day number, taken
    // mod 7, is never negative and is the number of days until the target weekday. Monday is day
    // 2, so on a Monday (9-2)%7 is 0 and mon is today, on a Sunday (9-1)%7 is 1, and on a Saturday
    // (9-7)%7 is 2. At most 6 days times 86,400,000 is 518,400,000, which fits in an int.
    long mon = today + 24*60*60*1000 * ((9 - day) % 7); // it is one-based!
    long tue = today + 24*60*60*1000 * ((10 - day) % 7);
    long wed = today + 24*60*60*1000 * ((11 - day) % 7);
    long thu = today + 24*60*60*1000 * ((12 - day) % 7);
    long fri = today + 24*60*60*1000 * ((13 - day) % 7);
    long sat = today + 24*60*60*1000 * ((14 - day) % 7);
    long sun = today + 24*60*60*1000 * ((15 - day) % 7);
    // 604,800,000 ms, which still fits in an int before it is widened to long.
    long week_length = 7*24*60*60*1000;
    // The weekly meeting is repeated at 10:00 for one hour on ten Mondays, from four weeks before
    // mon to five weeks after it, each as a separate event with its own id.
    folder.add(newEvent("cw00", "", "Murray offices, main mtg room", "Weekly company meeting", mon, 10, 1));
    folder.add(newEvent("cw001", "", "Murray offices, main mtg room", "Weekly company meeting", mon - week_length, 10, 1));
    folder.add(newEvent("cw002", "", "Murray offices, main mtg room", "Weekly company meeting", mon - 2*week_length, 10, 1));
    folder.add(newEvent("cw003", "", "Murray offices, main mtg room", "Weekly company meeting", mon - 3*week_length, 10, 1));
    folder.add(newEvent("cw004", "", "Murray offices, main mtg room", "Weekly company meeting", mon - 4*week_length, 10, 1));
    folder.add(newEvent("cw005", "", "Murray offices, main mtg room", "Weekly company meeting", mon + week_length, 10, 1));
    folder.add(newEvent("cw006", "", "Murray offices, main mtg room", "Weekly company meeting", mon + 2*week_length, 10, 1));
    folder.add(newEvent("cw007", "", "Murray offices, main mtg room", "Weekly company meeting", mon + 3*week_length, 10, 1));
    folder.add(newEvent("cw008", "", "Murray offices, main mtg room", "Weekly company meeting", mon + 4*week_length, 10, 1));
    folder.add(newEvent("cw009", "", "Murray offices, main mtg room", "Weekly company meeting", mon + 5*week_length, 10, 1));
    // The start argument is hours after the given day's midnight, so 12.5 means 12:30; the length
    // is a whole number of hours.
    folder.add(newEvent("cw01", "Bistro address in address book", "Bistro Bien Manger", "Lunch w/ Susan", tue, 12.5, 2));
    folder.add(newEvent("cw02", "Address of Dedalus family, 12 Shepherd's Lane", "Dedalus's house", "Kevin's friend's Stephen's B'day", sat, 13, 4));
    folder.add(newEvent("cw03", "Sirens v Sailors; Leo has tickets", "Ulysses Field", "Football game", sat, 15, 2));
    folder.add(newEvent("cw05", "record label wants 40% -- see case notes file", "my office", "Boylan--review contract (tentative)", mon, 15.5, 1));
    folder.add(newEvent("cw06", "Martha Clifford, interviewing for legal ass't job, CV in files", "my office", "Interview w/ Clifford", wed, 9, 1));
    // A negative start moves the event before the given day's midnight: -8 on fri gives 16:00 on
    // the Thursday before, ending at 18:00.
    folder.add(newEvent("cw07", "flight info in Notes", "Heathrow", "Flight to Dublin", fri, -8, 2));
    folder.add(newEvent("cw04", "discuss expansion of Murray Solicitors to Ireland", "Falkiner's Office, Dublin", "Ireland plans, Sir Frederick Falkiner", fri, 9, 3));
    folder.add(newEvent("cw08", "flight info in Notes", "", "Flight from Dublin", fri, 18, 2));
    folder.add(newEvent("cw09", "filing for B Boylan", "Camden court", "Boylan--file papers with Judge", wed, 13, 1));
    folder.add(newEvent("cw10", "filing for Mina Douce", "Camden court", "Douce--preliminary hearing", wed, 15, 1));
    // Subtracting week_length puts an event in the week before the computed weekday, so the demo
    // has past entries as well as upcoming ones.
    folder.add(newEvent("cw11", "filing for Lydia Gold", "Camden court", "Gold--preliminary hearing", wed - week_length, 15, 1));
    folder.add(newEvent("cw12", "Morgan Cale, interviewing for legal ass't job", "my office", "Interview w/ Cale", fri - week_length, 10, 1));
    folder.add(newEvent("cw13", "", "Camden court", "Preliminary hearing", wed + week_length, 15, 1));
    folder.add(newEvent("cw14", "", "Camden court", "Preliminary hearing", wed + 2*week_length, 15, 1));
    folder.add(newEvent("cw15", "Christopher Michaels, interviewing for legal ass't job", "my office", "Interview w/ Michaels", tue - week_length, 15, 1));
    folder.add(newEvent("cw16", "", "Lyceum Theatre", "Lion King w/ Family", mon - week_length, 19, 2));
    folder.add(newEvent("cw17", "", "Murray's office", "Discuss expansion w/ Murray", thu - week_length, 13, 4));
    folder.add(newEvent("cw18", "Golf with Leo", "Royal Oak Golf Club", "Leave work early: golf", fri - week_length, 16, 2));
    data.clearContents();
    data.add(folder);
  }

  /**
   * Builds one event element with an id attribute and then body, location, subject, duration,
   * start and end children. For tue with start 12.5 and length 2, the duration is 7,200,000, the
   * start is 45,000,000 ms after Tuesday's midnight, and the end is 52,200,000 ms after it.
   */
  private static XmlObject newEvent(String id, String body, String location, String subject, long timeRef, double start, int length) {
    XmlObject event = new XmlObject("event", null);
    event.addAttribute("id", id);
    event.add(new XmlObject("body", body));
    event.add(new XmlObject("location", location));
    event.add(new XmlObject("subject", subject));
    // length times 3,600,000 is computed in int arithmetic, which holds for lengths up to 596
    // hours.
    event.add(new XmlObject("duration", new XmlObject("utc", String.valueOf(length * 60*60*1000))));
    // timeRef is reused as a running total, so the end is computed from the value that already
    // includes the start hours; reading it before this addition would give an end time measured
    // from midnight instead.
    timeRef += (long)(start * 60*60*1000.0);
    event.add(new XmlObject("start", new XmlObject("utc", String.valueOf(timeRef))));
    timeRef += (long)(length * 60*60*1000);
    event.add(new XmlObject("end", new XmlObject("utc", String.valueOf(timeRef))));
    return event;
  }

  /**
   * Does nothing; the events are already under the folder built by refreshCalendarFolders.
   */
  public static void refreshCalendarInFolder(Session session, XmlObject folder) {

  }

  /**
   * Does nothing; a changed event is lost when refreshCalendarFolders rebuilds the folder.
   */
  public static void saveEvent(Session session, XmlObject event) {
  }

  //--- Files -----------------------------------------------------------------------

  public static void refreshTopLevelFileFolders(Session session, XmlObject parent) {
    // No demo data backs file browsing, so every call throws PwpException and callers see the
    // feature as unavailable.
    throw new PwpException("DemoDummyDataApp--not supported");

  }

  public static void refreshFilesInFolder(Session session, XmlObject folder) {
    // Like the top-level listing, this throws for any folder argument.
    throw new PwpException("DemoDummyDataApp--not supported");

  }

  /**
   * Reports whether the named operation is supported; none are.
   */
  public static boolean supports(String methodName) {
    // methodName must not be null, because equalsIgnoreCase is called on it.
    if (methodName.equalsIgnoreCase("save")) {
      return false;
    }
    return false;
  }
}
