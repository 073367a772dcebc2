/*
 * Presents one Outlook contact item as an XML element tagged "contact", whose children are the
 * contact's fields. Each field is read from the item with getFieldAsXmlObject and added as a child
 * when it is needed. getContentsIterator wraps the inherited content iterator in
 * ContactStaticCheckerIterator. Unless STAY_LAZY is set, that iterator also yields every field not
 * yet among the children, one per call, reading each inside a Windows session and COM apartment
 * that it opens and closes around the read. Within one iterator, checkStatic, hasNextStatic and
 * nextStatic share a set of seen flags, so each field is produced at most once.
 */
package com.solvino.userapp.outlook;

import com.solvino.activex.msoutl9.Item;
import com.solvino.util.Windows;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.StaticCheckerIterator;
import com.solvino.xml.XmlObject;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A lazy XML node for a single contact. The item reference inherited from OutlookLazyXmlObject is
 * the source of the id attribute and of every field child.
 */
public class ContactXmlObject extends OutlookLazyXmlObject
{

    
    /**
     * Builds the element with tag "contact" and an "id" attribute. No field children are added
     * here; fields are added later by getBasics or by the content iterator.
     */
    protected ContactXmlObject( Item contactItem )
    {
       this.setTag("contact");
        // This assignment must come before setAttribute, because getID reads super.item; reversing
        // the two would read the item before it is set.
        super.item=contactItem;
        // The attribute value is the string form of whatever the item's getID returns.
        setAttribute("id", getID());
    }
   
    /**
     * Makes sure the seven fields most often needed are present: last-modified date, full name,
     * last name, mobile, work and home phone, and the first e-mail address. Repeated calls in the
     * first branch only look children up by tag. Each call in the second branch adds a new child.
     */
    public void getBasics()
    {
        // Passes STAY_LAZY to the children iterator, so this test only checks whether any child is
        // already there and does not ask for the full contents.
        if (this.getChildrenIterator(LazyXmlObject.STAY_LAZY).hasNext())
        {
            // The object already has children, so each basic field is requested by its tag through
            // getChild. The tags here are the first argument the matching private getters pass,
            // for example "email" and not "Email".
            this.getChild("LastModifiedDate");
            this.getChild("FullName");
            this.getChild("LastName");
            this.getChild("MobilePhone");
            this.getChild("WorkPhone");
            this.getChild("HomePhone");
            this.getChild("email");
        }
        else
        {
            // The object has no children yet, so the seven fields are read from the item and added
            // directly, in the same order as the first branch.
            getLastModifiedDate();
            getFullName();
            getLastName();
            getMobilePhone();
            getWorkPhone();
            getHomePhone();
            getEmail();
        }
    }
    
    /**
     * Returns contents that can include the contact's fields even when they were never added as
     * children. The options value is handed both to the inherited iterator and to the wrapper, so
     * one STAY_LAZY bit controls both.
     */
    public Iterator getContentsIterator(int options)
    {
        // The wrapper is built over a new inherited iterator on each call, so every call starts
        // with all seen flags cleared.
        return new ContactStaticCheckerIterator(this,super.getContentsIterator(options),options);
    }
    
    int i = 0;
    /**
     * Gives the item's id as text. It is called from the constructor once the item is set, and
     * fails if the item is null.
     */
    private String getID() { return super.item.getID().toString(); }
    /**
     * Every field getter follows one pattern: it asks the item for one field as an XmlObject, adds
     * it to this node with STAY_LAZY combined with the value 4, and returns what add returns, cast
     * to XmlObject. The first argument to getFieldAsXmlObject is the tag that checkStatic and
     * getBasics match against. Each call adds again; nothing in these getters checks for an
     * existing child.
     */
    private XmlObject getFullName() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("FullName","FullName"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getFirstName() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("FirstName","FirstName"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getLastName() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("LastName","LastName"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getFileAs() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("FileAs","FileAs"), LazyXmlObject.STAY_LAZY | 4 ); }
    
    private XmlObject getHomeAddress() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("HomeAddress","HomeAddress"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getHomeAddressCity() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("HomeAddressCity","HomeAddressCity"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getHomeAddressCountry() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("HomeAddressCountry","HomeAddressCountry"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getHomeAddressPostalCode() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("HomeAddressPostalCode","HomeAddressPostalCode"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getHomeAddressPostOfficeBox() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("HomeAddressPostOfficeBox","HomeAddressPostOfficeBox"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getHomeAddressState() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("HomeAddressState","HomeAddressState"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getHomeAddressStreet() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("HomeAddressStreet","HomeAddressStreet"), LazyXmlObject.STAY_LAZY | 4 ); }
    /**
     * In this getter the two arguments differ: the child tag is "HomePhone", while
     * "HomeTelephoneNumber" is passed as the second argument. The fax, mobile, e-mail, work, URL,
     * company and body getters differ in the same way.
     */
    private XmlObject getHomePhone() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("HomePhone","HomeTelephoneNumber"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getHomeFax() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("HomeFax","HomeFaxNumber"), LazyXmlObject.STAY_LAZY | 4 ); }
    
    private XmlObject getMobilePhone() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("MobilePhone","MobileTelephoneNumber"), LazyXmlObject.STAY_LAZY | 4 ); }
    
    /**
     * The tag here is lowercase "email". checkStatic still recognises it because it compares with
     * equalsIgnoreCase against "Email".
     */
    private XmlObject getEmail() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("email","Email1Address"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getEmail2() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("Email2","Email2Address"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getEmail3() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("Email3","Email3Address"), LazyXmlObject.STAY_LAZY | 4 ); }
    
    /**
     * The work getters use "Work" in the tag but pass names beginning with "Business" as the
     * second argument, for example WorkAddress with BusinessAddress.
     */
    private XmlObject getWorkAddress() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("WorkAddress","BusinessAddress"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getWorkAddressCity() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("WorkAddressCity","BusinessAddressCity"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getWorkAddressCountry() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("WorkAddressCountry","BusinessAddressCountry"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getWorkAddressPostalCode() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("WorkAddressPostalCode","BusinessAddressPostalCode"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getWorkAddressPostOfficeBox() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("WorkAddressPostOfficeBox","BusinessAddressPostOfficeBox"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getWorkAddressState() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("WorkAddressState","BusinessAddressState"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getWorkAddressStreet() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("WorkAddressStreet","BusinessAddressStreet"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getWorkPhone() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("WorkPhone","BusinessTelephoneNumber"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getWorkFax() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("WorkFax","BusinessFaxNumber"), LazyXmlObject.STAY_LAZY | 4 ); }
    
    private XmlObject getURL() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("URL","WebPage"), LazyXmlObject.STAY_LAZY | 4 ); }
    private XmlObject getJobTitle() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("JobTitle","JobTitle"), LazyXmlObject.STAY_LAZY | 4 ); }
    /**
     * The tag is lowercase "company"; checkStatic matches it against "Company" without regard to
     * case.
     */
    private XmlObject getCompany() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("company","CompanyName"), LazyXmlObject.STAY_LAZY | 4 ); }
    
    /**
     * The body is the last field nextStatic produces, so on a full pass it is read last.
     */
    private XmlObject getBody() { return (XmlObject) this.add( super.item.getFieldAsXmlObject("body","Body"), LazyXmlObject.STAY_LAZY | 4 ); }

    /**
     * Adds the contact's fields to a lazy contents iterator. Each boolean records whether one
     * field has already been produced, or was reported by checkStatic as already present.
     * hasNextStatic and nextStatic both read these flags, and nextStatic and checkStatic set them,
     * so every field is produced at most once per iterator.
     */
    private static class ContactStaticCheckerIterator extends StaticCheckerIterator
    {
        /**
         * The contact whose private getters nextStatic calls. Each field produced is therefore
         * also added to that contact as a child.
         */
        private final ContactXmlObject contact ;
        /**
         * When true, this iterator adds no fields: hasNextStatic is false, nextStatic throws and
         * checkStatic ignores its tag.
         */
        boolean stayLazy;
        /**
         * One flag per field. The set stays fixed after construction and is reset only by building
         * a new iterator.
         */
        boolean seenLastModifiedDateStaticTag;
        boolean seenFullNameStaticTag;
        boolean seenFirstNameStaticTag;
        boolean seenLastNameStaticTag;
        boolean seenFileAsStaticTag;
        boolean seenHomeAddressStaticTag;
        boolean seenHomeAddressCityStaticTag;
        boolean seenHomeAddressCountryStaticTag;
        boolean seenHomeAddressPostalCodeStaticTag;
        boolean seenHomeAddressPostOfficeBoxStaticTag;
        boolean seenHomeAddressStateStaticTag;
        boolean seenHomeAddressStreetStaticTag;
        boolean seenHomePhoneStaticTag;
        boolean seenHomeFaxStaticTag;
        boolean seenMobilePhoneStaticTag;
        boolean seenEmailStaticTag;
        boolean seenEmail2StaticTag;
        boolean seenEmail3StaticTag;
        boolean seenWorkAddressStaticTag;
        boolean seenWorkAddressCityStaticTag;
        boolean seenWorkAddressCountryStaticTag;
        boolean seenWorkAddressPostalCodeStaticTag;
        boolean seenWorkAddressPostOfficeBoxStaticTag;
        boolean seenWorkAddressStateStaticTag;
        boolean seenWorkAddressStreetStaticTag;
        boolean seenWorkPhoneStaticTag;
        boolean seenWorkFaxStaticTag;
        boolean seenURLStaticTag;
        boolean seenJobTitleStaticTag;
        boolean seenCompanyStaticTag;
        boolean seenBodyStaticTag;
        /**
         * Takes the contact, the inherited contents iterator and the same options passed to
         * getContentsIterator.
         */
        public ContactStaticCheckerIterator(ContactXmlObject c, Iterator lazyContents, int options)
        {
            // The lazy contents go to StaticCheckerIterator, which keeps the iterator over
            // existing children; this class supplies only the added fields.
            super(lazyContents);
            this.contact=c;
            // Java already defaults boolean fields to false. These assignments state the starting
            // point: no field has been seen yet.
            this.seenLastModifiedDateStaticTag=false;
            this.seenFullNameStaticTag=false;
            this.seenFirstNameStaticTag=false;
            this.seenLastNameStaticTag=false;
            this.seenFileAsStaticTag=false;
            this.seenHomeAddressStaticTag=false;
            this.seenHomeAddressCityStaticTag=false;
            this.seenHomeAddressCountryStaticTag=false;
            this.seenHomeAddressPostalCodeStaticTag=false;
            this.seenHomeAddressPostOfficeBoxStaticTag=false;
            this.seenHomeAddressStateStaticTag=false;
            this.seenHomeAddressStreetStaticTag=false;
            this.seenHomePhoneStaticTag=false;
            this.seenHomeFaxStaticTag=false;
            this.seenMobilePhoneStaticTag=false;
            this.seenEmailStaticTag=false;
            this.seenEmail2StaticTag=false;
            this.seenEmail3StaticTag=false;
            this.seenWorkAddressStaticTag=false;
            this.seenWorkAddressCityStaticTag=false;
            this.seenWorkAddressCountryStaticTag=false;
            this.seenWorkAddressPostalCodeStaticTag=false;
            this.seenWorkAddressPostOfficeBoxStaticTag=false;
            this.seenWorkAddressStateStaticTag=false;
            this.seenWorkAddressStreetStaticTag=false;
            this.seenWorkPhoneStaticTag=false;
            this.seenWorkFaxStaticTag=false;
            this.seenURLStaticTag=false;
            this.seenJobTitleStaticTag=false;
            this.seenCompanyStaticTag=false;
            this.seenBodyStaticTag=false;
            // This is a bit test, true only when every bit of STAY_LAZY is set in options. For
            // example, options equal to STAY_LAZY | 4 gives true, and options of 0 gives false.
            this.stayLazy=((options  & LazyXmlObject.STAY_LAZY)==LazyXmlObject.STAY_LAZY);
           
        }
        /**
         * Produces the next field not yet seen and marks it seen, so the next call moves on to the
         * following field. Once all flags are set it throws NoSuchElementException, like a
         * finished Iterator. Each call reads at most one field from the item.
         */
        protected  Object nextStatic()
        {
            // Lazy mode produces no fields, which matches hasNextStatic returning false.
            if (stayLazy)
            {
                throw new NoSuchElementException();
            }
            else
            {
                // fields are read from Outlook over COM, so every read runs inside an active COM session
                try
                {
                    // The session flag and the COM apartment are set up on every call and torn
                    // down in the finally block, so a single read is always bracketed by the pair.
                    Windows.sessionActive(true);
                    WindowsCOM.InitMTA();
                    // The order here puts FullName before LastModifiedDate, while hasNextStatic
                    // tests LastModifiedDate first. Both walk the same set of flags, so
                    // hasNextStatic is true exactly when this chain still finds an unseen field.
                    if (!this.seenFullNameStaticTag)
                    {
                        this.seenFullNameStaticTag=true;
                        // The flag is set before the read, so if the read throws, the field counts
                        // as seen and is not tried again by this iterator.
                        return this.contact.getFullName();
                    }
                    // Example: after checkStatic("FullName"), the first call skips the block above
                    // and returns the last-modified date.
                    if (!this.seenLastModifiedDateStaticTag)
                    {
                        this.seenLastModifiedDateStaticTag=true;
                        return this.contact.getLastModifiedDate();
                    }
                    if (!this.seenFirstNameStaticTag)
                    {
                        this.seenFirstNameStaticTag=true;
                        return this.contact.getFirstName();
                    }
                    if (!this.seenLastNameStaticTag)
                    {
                        this.seenLastNameStaticTag=true;
                        return this.contact.getLastName();
                    }
                    if (!this.seenFileAsStaticTag)
                    {
                        this.seenFileAsStaticTag=true;
                        return this.contact.getFileAs();
                    }
                    if (!this.seenHomeAddressStaticTag)
                    {
                        this.seenHomeAddressStaticTag=true;
                        return this.contact.getHomeAddress();
                    }
                    if (!this.seenHomeAddressCityStaticTag)
                    {
                        this.seenHomeAddressCityStaticTag=true;
                        return this.contact.getHomeAddressCity();
                    }
                    if (!this.seenHomeAddressCountryStaticTag)
                    {
                        this.seenHomeAddressCountryStaticTag=true;
                        return this.contact.getHomeAddressCountry();
                    }
                    if (!this.seenHomeAddressPostalCodeStaticTag)
                    {
                        this.seenHomeAddressPostalCodeStaticTag=true;
                        return this.contact.getHomeAddressPostalCode();
                    }
                    if (!this.seenHomeAddressPostOfficeBoxStaticTag)
                    {
                        this.seenHomeAddressPostOfficeBoxStaticTag=true;
                        return this.contact.getHomeAddressPostOfficeBox();
                    }
                    if (!this.seenHomeAddressStateStaticTag)
                    {
                        this.seenHomeAddressStateStaticTag=true;
                        return this.contact.getHomeAddressState();
                    }
                    if (!this.seenHomeAddressStreetStaticTag)
                    {
                        this.seenHomeAddressStreetStaticTag=true;
                        return this.contact.getHomeAddressStreet();
                    }
                    if (!this.seenHomePhoneStaticTag)
                    {
                        this.seenHomePhoneStaticTag=true;
                        return this.contact.getHomePhone();
                    }
                    if (!this.seenHomeFaxStaticTag)
                    {
                        this.seenHomeFaxStaticTag=true;
                        return this.contact.getHomeFax();
                    }
                    if (!this.seenMobilePhoneStaticTag)
                    {
                        this.seenMobilePhoneStaticTag=true;
                        return this.contact.getMobilePhone();
                    }
                    if (!this.seenEmailStaticTag)
                    {
                        this.seenEmailStaticTag=true;
                        return this.contact.getEmail();
                    }
                    if (!this.seenEmail2StaticTag)
                    {
                        this.seenEmail2StaticTag=true;
                        return this.contact.getEmail2();
                    }
                    if (!this.seenEmail3StaticTag)
                    {
                        this.seenEmail3StaticTag=true;
                        return this.contact.getEmail3();
                    }
                    if (!this.seenWorkAddressStaticTag)
                    {
                        this.seenWorkAddressStaticTag=true;
                        return this.contact.getWorkAddress();
                    }
                    if (!this.seenWorkAddressCityStaticTag)
                    {
                        this.seenWorkAddressCityStaticTag=true;
                        return this.contact.getWorkAddressCity();
                    }
                    if (!this.seenWorkAddressCountryStaticTag)
                    {
                        this.seenWorkAddressCountryStaticTag=true;
                        return this.contact.getWorkAddressCountry();
                    }
                    if (!this.seenWorkAddressPostalCodeStaticTag)
                    {
                        this.seenWorkAddressPostalCodeStaticTag=true;
                        return this.contact.getWorkAddressPostalCode();
                    }
                    if (!this.seenWorkAddressPostOfficeBoxStaticTag)
                    {
                        this.seenWorkAddressPostOfficeBoxStaticTag=true;
                        return this.contact.getWorkAddressPostOfficeBox();
                    }
                    if (!this.seenWorkAddressStateStaticTag)
                    {
                        this.seenWorkAddressStateStaticTag=true;
                        return this.contact.getWorkAddressState();
                    }
                    if (!this.seenWorkAddressStreetStaticTag)
                    {
                        this.seenWorkAddressStreetStaticTag=true;
                        return this.contact.getWorkAddressStreet();
                    }
                    if (!this.seenWorkPhoneStaticTag)
                    {
                        this.seenWorkPhoneStaticTag=true;
                        return this.contact.getWorkPhone();
                    }
                    if (!this.seenWorkFaxStaticTag)
                    {
                        this.seenWorkFaxStaticTag=true;
                        return this.contact.getWorkFax();
                    }
                    if (!this.seenURLStaticTag)
                    {
                        this.seenURLStaticTag=true;
                        return this.contact.getURL();
                    }
                    if (!this.seenJobTitleStaticTag)
                    {
                        this.seenJobTitleStaticTag=true;
                        return this.contact.getJobTitle();
                    }
                    if (!this.seenCompanyStaticTag)
                    {
                        this.seenCompanyStaticTag=true;
                        return this.contact.getCompany();
                    }
                    // The body is the last flag in the chain. With every flag set, control leaves
                    // the try block without returning and ends at the throw below.
                    if (!this.seenBodyStaticTag)
                    {
                        this.seenBodyStaticTag=true;
                        return this.contact.getBody();
                    }
                }
                finally
                {
                    // Runs on every path through the try block, whether it returns, throws or
                    // falls through, so the COM apartment and session flag are always released
                    // before the method exits.
                    WindowsCOM.Release();
                    Windows.sessionActive(false);
                }
            }
            // Only reached when every flag is already set. In lazy mode the earlier throw is used
            // instead.
            throw new NoSuchElementException();
        }
        /**
         * Records that a child with this tag already exists, so the same field is not produced
         * again. Matching ignores case, so "email", "Email" and "EMAIL" all set the flag for the
         * first e-mail address. Tags that match no field are ignored. The tag must not be null
         * unless stayLazy is true, because equalsIgnoreCase is called on it.
         */
        protected void checkStatic(String tag)
        {
            // In lazy mode no flags are recorded. This makes no difference, since hasNextStatic
            // and nextStatic never look at the flags in that mode.
            if (stayLazy) return;
            // The tests are independent ifs, not an else-if chain, so every comparison runs. A tag
            // sets at most one flag because the names are all different.
            if(tag.equalsIgnoreCase("LastModifiedDate")) this.seenLastModifiedDateStaticTag =true;
            if(tag.equalsIgnoreCase("FullName")) this.seenFullNameStaticTag =true;
            if(tag.equalsIgnoreCase("FirstName")) this.seenFirstNameStaticTag =true;
            if(tag.equalsIgnoreCase("LastName")) this.seenLastNameStaticTag =true;
            if(tag.equalsIgnoreCase("FileAs")) this.seenFileAsStaticTag =true;
            if(tag.equalsIgnoreCase("HomeAddress")) this.seenHomeAddressStaticTag =true;
            if(tag.equalsIgnoreCase("HomeAddressCity")) this.seenHomeAddressCityStaticTag =true;
            if(tag.equalsIgnoreCase("HomeAddressCountry")) this.seenHomeAddressCountryStaticTag =true;
            if(tag.equalsIgnoreCase("HomeAddressPostalCode")) this.seenHomeAddressPostalCodeStaticTag =true;
            if(tag.equalsIgnoreCase("HomeAddressPostOfficeBox")) this.seenHomeAddressPostOfficeBoxStaticTag =true;
            if(tag.equalsIgnoreCase("HomeAddressState")) this.seenHomeAddressStateStaticTag =true;
            if(tag.equalsIgnoreCase("HomeAddressStreet")) this.seenHomeAddressStreetStaticTag =true;
            if(tag.equalsIgnoreCase("HomePhone")) this.seenHomePhoneStaticTag =true;
            if(tag.equalsIgnoreCase("HomeFax")) this.seenHomeFaxStaticTag =true;
            if(tag.equalsIgnoreCase("MobilePhone")) this.seenMobilePhoneStaticTag =true;
            // This matches the "email" tag used by getEmail and getBasics.
            if(tag.equalsIgnoreCase("Email")) this.seenEmailStaticTag =true;
            if(tag.equalsIgnoreCase("Email2")) this.seenEmail2StaticTag =true;
            if(tag.equalsIgnoreCase("Email3")) this.seenEmail3StaticTag =true;
            if(tag.equalsIgnoreCase("WorkAddress")) this.seenWorkAddressStaticTag =true;
            if(tag.equalsIgnoreCase("WorkAddressCity")) this.seenWorkAddressCityStaticTag =true;
            if(tag.equalsIgnoreCase("WorkAddressCountry")) this.seenWorkAddressCountryStaticTag =true;
            if(tag.equalsIgnoreCase("WorkAddressPostalCode")) this.seenWorkAddressPostalCodeStaticTag =true;
            if(tag.equalsIgnoreCase("WorkAddressPostOfficeBox")) this.seenWorkAddressPostOfficeBoxStaticTag =true;
            if(tag.equalsIgnoreCase("WorkAddressState")) this.seenWorkAddressStateStaticTag =true;
            if(tag.equalsIgnoreCase("WorkAddressStreet")) this.seenWorkAddressStreetStaticTag =true;
            if(tag.equalsIgnoreCase("WorkPhone")) this.seenWorkPhoneStaticTag =true;
            if(tag.equalsIgnoreCase("WorkFax")) this.seenWorkFaxStaticTag =true;
            if(tag.equalsIgnoreCase("URL")) this.seenURLStaticTag =true;
            if(tag.equalsIgnoreCase("JobTitle")) this.seenJobTitleStaticTag =true;
            // This matches the "company" tag that getCompany adds.
            if(tag.equalsIgnoreCase("Company")) this.seenCompanyStaticTag =true;
            if(tag.equalsIgnoreCase("Body")) this.seenBodyStaticTag =true;
        }
        /**
         * True while any field is still unseen. It only reads flags and never touches COM or the
         * item, so it is cheap to call repeatedly.
         */
        protected boolean hasNextStatic()
        {
            // Lazy mode always reports that no fields are left, without checking the flags.
            if (stayLazy) return false;
            // The flags are tested in a different order from nextStatic's chain. The result is the
            // same because the test only asks whether any flag is still false.
            if (!this.seenLastModifiedDateStaticTag) return true;
            if (!this.seenFullNameStaticTag) return true;
            if (!this.seenFirstNameStaticTag) return true;
            if (!this.seenLastNameStaticTag) return true;
            if (!this.seenFileAsStaticTag) return true;
            if (!this.seenHomeAddressStaticTag) return true;
            if (!this.seenHomeAddressCityStaticTag) return true;
            if (!this.seenHomeAddressCountryStaticTag) return true;
            if (!this.seenHomeAddressPostalCodeStaticTag) return true;
            if (!this.seenHomeAddressPostOfficeBoxStaticTag) return true;
            if (!this.seenHomeAddressStateStaticTag) return true;
            if (!this.seenHomeAddressStreetStaticTag) return true;
            if (!this.seenHomePhoneStaticTag) return true;
            if (!this.seenHomeFaxStaticTag) return true;
            if (!this.seenMobilePhoneStaticTag) return true;
            if (!this.seenEmailStaticTag) return true;
            if (!this.seenEmail2StaticTag) return true;
            if (!this.seenEmail3StaticTag) return true;
            if (!this.seenWorkAddressStaticTag) return true;
            if (!this.seenWorkAddressCityStaticTag) return true;
            if (!this.seenWorkAddressCountryStaticTag) return true;
            if (!this.seenWorkAddressPostalCodeStaticTag) return true;
            if (!this.seenWorkAddressPostOfficeBoxStaticTag) return true;
            if (!this.seenWorkAddressStateStaticTag) return true;
            if (!this.seenWorkAddressStreetStaticTag) return true;
            if (!this.seenWorkPhoneStaticTag) return true;
            if (!this.seenWorkFaxStaticTag) return true;
            if (!this.seenURLStaticTag) return true;
            if (!this.seenJobTitleStaticTag) return true;
            if (!this.seenCompanyStaticTag) return true;
            if (!this.seenBodyStaticTag) return true;
            // All the flags are set, so every field has been produced or reported through
            // checkStatic, and nextStatic would throw.
            return false;
        }
    }
    
}
