/*
 * Holds a monthly setting for in-file delta runs. The day is either a fixed day of month in date,
 * where 32 stands for the month's last day, or, when date is 0, the day found from occurrence and
 * criteria. One string is kept for each calendar month. getMonthSetting checks a day of the
 * current month against that choice and returns the current month's string on a match. preWrite,
 * postRead, equals, toString and copyInto all handle the same fifteen values in the same order,
 * and every copy path ends in copyInto.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

import java.util.Calendar;
import java.util.TimeZone;

public class MonthlyInFileDeltaSchedule extends AbstractInFileDeltaSchedule
{
    /**
     * Passed to the superclass constructor as the context name, equal to the fully qualified class
     * name.
     */
    private static final String CONTEXT = "com.ixdaria.obx.cxp.cloud.MonthlyInFileDeltaSchedule";

    /**
     * Settings keys for each field; preWrite and postRead must use the same key for a field to be
     * read back after it is written.
     */
    private static final String DATE = "date";
    private static final String OCCURRENCE = "occurrence";
    private static final String CRITERIA = "criteria";
    private static final String JAN = "jan";
    private static final String FEB = "feb";
    private static final String MAR = "mar";
    private static final String APR = "apr";
    private static final String MAY = "may";
    private static final String JUN = "jun";
    private static final String JUL = "jul";
    private static final String AUG = "aug";
    private static final String SEP = "sep";
    private static final String OCT = "oct";
    private static final String NOV = "nov";
    private static final String DEC = "dec";
    
    /**
     * Defaults for the no-argument constructor, which pairs them with a date of 0 so that these
     * two choose the day.
     */
    private static final String DEFAULT_OCCURRENCE = "First";
    private static final String DEFAULT_CRITERIA = "Friday";
    
    /**
     * A non-zero value is a fixed day of month, with 32 standing for the month's last day; 0 hands
     * day selection to occurrence and criteria.
     */
    private int date;
    private String occurrence;
    private String criteria;
    
    /**
     * Indexed by Calendar.MONTH, so index 0 is January and 11 is December; the constructor,
     * preWrite, postRead, equals, toString and copyInto all keep this order.
     */
    private String[] months = new String[12];
    
    /**
     * Returns months[current month] when aDay equals the chosen day of the current month in
     * aTimeZone, otherwise an empty string. Example: with date 32 in a 30-day month the target is
     * 30, so aDay 30 gives that month's string and aDay 31 gives an empty string. Any exception
     * raised while finding the day also yields an empty string.
     */
    public final String getMonthSetting(int aDay, TimeZone aTimeZone)
    {
        try
        {
            /* Step 1: catch today month and year */
            Calendar sCal = Calendar.getInstance(aTimeZone);
            // Month and year come from the current time in aTimeZone, so aDay is only ever
            // compared with a day of the current month.
            int sMonth = sCal.get(Calendar.MONTH);
            int sYear = sCal.get(Calendar.YEAR);
            
            /* Step 2: find the day match according to the month and year */
            MonthTable sMonthTable = new MonthTable(sMonth, sYear, aTimeZone);
            if (date != 0)
            {
                int sDay = date;
                if (date == 32)
                {
                    sDay = sMonthTable.getLastDay().getDayOfMonth();
                }
                
                if (aDay == sDay) { return months[sMonth]; }
                else { return ""; }
            }
            else
            {
                // findDay picks the day from the month table using criteria and occurrence, such
                // as the defaults Friday and First.
                int sDay = sMonthTable.findDay(criteria, occurrence).getDayOfMonth();
                if (aDay == sDay) { return months[sMonth]; }
                else { return ""; }
            }
        }
        catch (Exception e)
        {
            return "";
        }
    }
    
    /**
     * Date 0 with the default occurrence and criteria, and an empty string for each of the twelve
     * months.
     */
    public MonthlyInFileDeltaSchedule()
    {
        this(0, DEFAULT_OCCURRENCE, DEFAULT_CRITERIA, "", "", "", "", "", "", "", "", "", "", "", "");
    }
    
    public MonthlyInFileDeltaSchedule(int aDate, String aOccurrence, String aCriteria, String aJan, String aFeb, String aMar, String aApr, String aMay, String aJun, String aJul, String aAug, String aSep, String aOct, String aNov, String aDec) 
    {
        // The context reaches the superclass before any field here is set.
        super(CONTEXT);
        
        this.date = aDate;
        this.occurrence = aOccurrence;
        this.criteria = aCriteria;
        this.months[0] = aJan;
        this.months[1] = aFeb;
        this.months[2] = aMar;
        this.months[3] = aApr;
        this.months[4] = aMay;
        this.months[5] = aJun;
        this.months[6] = aJul;
        this.months[7] = aAug;
        this.months[8] = aSep;
        this.months[9] = aOct;
        this.months[10] = aNov;
        this.months[11] = aDec;
    }
    
    protected void preWrite() 
    {
        // clearValues is called before the fifteen updates that follow, and no super.preWrite call
        // is made here.
        clearValues();
        
        updateValue(DATE, date);
        updateValue(OCCURRENCE, occurrence);
        updateValue(CRITERIA, criteria);
        updateValue(JAN, months[0]);
        updateValue(FEB, months[1]);
        updateValue(MAR, months[2]);
        updateValue(APR, months[3]);
        updateValue(MAY, months[4]);
        updateValue(JUN, months[5]);
        updateValue(JUL, months[6]);
        updateValue(AUG, months[7]);
        updateValue(SEP, months[8]);
        updateValue(OCT, months[9]);
        updateValue(NOV, months[10]);
        updateValue(DEC, months[11]);
    }
    
    protected void postRead() throws ConfigException
    {
        // postRead declares ConfigException and lets any thrown by these getters reach its caller;
        // fields read before the failure keep their new values.
        date = getIntegerValue(DATE);
        occurrence = getStringValue(OCCURRENCE);
        criteria = getStringValue(CRITERIA);
        months[0] = getStringValue(JAN);
        months[1] = getStringValue(FEB);
        months[2] = getStringValue(MAR);
        months[3] = getStringValue(APR);
        months[4] = getStringValue(MAY);
        months[5] = getStringValue(JUN);
        months[6] = getStringValue(JUL);
        months[7] = getStringValue(AUG);
        months[8] = getStringValue(SEP);
        months[9] = getStringValue(OCT);
        months[10] = getStringValue(NOV);
        months[11] = getStringValue(DEC);
    }
    
    public boolean equals(Object obj)
    {
        // Base class equality is checked before the type test, so the superclass receives obj
        // whatever its type.
        if (!super.equals(obj)) { return false; }
        
        /* check obj type */
        if (!(obj instanceof MonthlyInFileDeltaSchedule)) { return false; }
        
        MonthlyInFileDeltaSchedule s = (MonthlyInFileDeltaSchedule) obj;
        
        if (date != s.date) { return false; }
        if (!StringSplitter.isEqual(occurrence, s.occurrence)) { return false; }
        if (!StringSplitter.isEqual(criteria, s.criteria)) { return false; }
        if (!StringSplitter.isEqual(months[0], s.months[0])) { return false; }
        if (!StringSplitter.isEqual(months[1], s.months[1])) { return false; }
        if (!StringSplitter.isEqual(months[2], s.months[2])) { return false; }
        if (!StringSplitter.isEqual(months[3], s.months[3])) { return false; }
        if (!StringSplitter.isEqual(months[4], s.months[4])) { return false; }
        if (!StringSplitter.isEqual(months[5], s.months[5])) { return false; }
        if (!StringSplitter.isEqual(months[6], s.months[6])) { return false; }
        if (!StringSplitter.isEqual(months[7], s.months[7])) { return false; }
        if (!StringSplitter.isEqual(months[8], s.months[8])) { return false; }
        if (!StringSplitter.isEqual(months[9], s.months[9])) { return false; }
        if (!StringSplitter.isEqual(months[10], s.months[10])) { return false; }
        if (!StringSplitter.isEqual(months[11], s.months[11])) { return false; }
        
        return true;
    }
    
    public String toString()
    {
        // Lists date, occurrence, criteria and all twelve month strings; base class state is not
        // included.
        StringBuffer sBuffer = new StringBuffer("Delta Monthly Schedule Settings: ");
        sBuffer.append("Date = ").append(date);
        sBuffer.append(", Occurrence = ").append(occurrence);
        sBuffer.append(", Criteria = ").append(criteria);
        
        sBuffer.append(", Jan = ").append(months[0]);
        sBuffer.append(", Feb = ").append(months[1]);
        sBuffer.append(", Mar = ").append(months[2]);
        sBuffer.append(", Apr = ").append(months[3]);
        sBuffer.append(", May = ").append(months[4]);
        sBuffer.append(", Jun = ").append(months[5]);
        sBuffer.append(", Jul = ").append(months[6]);
        sBuffer.append(", Aug = ").append(months[7]);
        sBuffer.append(", Sep = ").append(months[8]);
        sBuffer.append(", Oct = ").append(months[9]);
        sBuffer.append(", Nov = ").append(months[10]);
        sBuffer.append(", Dec = ").append(months[11]);
        
        return sBuffer.toString();
    }
    
    /**
     * Copies into a fresh default instance, so each field of the result is overwritten from this
     * object.
     */
    public final MonthlyInFileDeltaSchedule copy() { return copyInto(new MonthlyInFileDeltaSchedule()); }
    
    public Object clone() { return copy(); }
    
    public final MonthlyInFileDeltaSchedule copyInto(AbstractInFileDeltaSchedule aSchedule)
    {
        // A null target gets a new copy instead; a target of another schedule type throws
        // RuntimeException.
        if (aSchedule == null) { return copy(); }
        if (!(aSchedule instanceof MonthlyInFileDeltaSchedule)) { throw new RuntimeException("Incompatible type for cloning, MonthlyInFileDeltaSchedule object is required."); }
        
        // Base class fields are copied first, then the fields declared here. The target's months
        // array is filled element by element, so the two objects keep separate arrays.
        super.copyTo(aSchedule);
        
        MonthlyInFileDeltaSchedule sCopy = (MonthlyInFileDeltaSchedule) aSchedule;
        sCopy.date = this.date;
        sCopy.occurrence = this.occurrence;
        sCopy.criteria = this.criteria;
        sCopy.months[0] = this.months[0];
        sCopy.months[1] = this.months[1];
        sCopy.months[2] = this.months[2];
        sCopy.months[3] = this.months[3];
        sCopy.months[4] = this.months[4];
        sCopy.months[5] = this.months[5];
        sCopy.months[6] = this.months[6];
        sCopy.months[7] = this.months[7];
        sCopy.months[8] = this.months[8];
        sCopy.months[9] = this.months[9];
        sCopy.months[10] = this.months[10];
        sCopy.months[11] = this.months[11];
                
        return sCopy;
    }

    /**
     * Both base-typed entry points are final and delegate to copyInto or copy, so the monthly
     * fields are carried along when copying through the AbstractInFileDeltaSchedule type.
     */
    public final AbstractInFileDeltaSchedule copyTo(AbstractInFileDeltaSchedule aSchedule) { return copyInto(aSchedule); }
    
    public final AbstractInFileDeltaSchedule copyAsBase() { return copy(); }
}
