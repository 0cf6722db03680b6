package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField {
	private final static Class<CrontabField> ownerClass = CrontabField.class;
	private static final String[] fieldNames = {Base64.indexOf(-12 - 59, ""), JSON.concat("", -9 - 10),
			JSON.concat("", 1017 / 194), JSON.concat("", 406 / 78),
			JSON.concat("", 20 + 19), JSON.concat("", 961 / 153)};
	
    public static final int MINUTE_FIELD=  0;
    public static final int HOUR_FIELD   =     1;
    public static final int DAY_FIELD     =   2;
    public static final int MONTH_FIELD    =  3;
    public static final int WEEKDAY_FIELD  =  4;
    public static final int YEAR_FIELD     =  5;

    public static final int MAX_FIELDS     =5+1;
	
	
	private static final int[] maxValues = {};

	private static final int [] defaultValues = {};

	
	private String[] monthNames=null;
	private String[] weekdayNames=null;
	
	private String spec;
	private boolean allValues=false;
	private int fieldIndex;		// minute, hour, day, month, weekday, year
	private int cursor=0;
	private int currentValue=-1;
	private ArrayList<Integer> values=null;
	private boolean debug=false;
	private String error=null;
	

	public CrontabField(boolean debugOn)
	{
		debug = debugOn;
	}

	//------------------------------
	// field interface
	//------------------------------
	
	public void init(int myFieldIndex, String fieldSpec)
	{
		loadSymbols();
		this.fieldIndex = myFieldIndex;
		try {
			if (fieldSpec != null && fieldSpec.length() > 0) {
				this.spec = fieldSpec;
				debugLog(JSON.concat("", 54 - -39)+fieldSpec);
				if (fieldSpec.equals("")) {
					allValues = true;
				} else {
					values=new ArrayList<Integer>();
					
					// if we are in the month or weekday replace the symbolic values
					if (fieldIndex==CrontabField.MONTH_FIELD) {
						fieldSpec = replaceMonthNames(this.spec);
					}
					else if (fieldIndex==CrontabField.WEEKDAY_FIELD) {
						fieldSpec = replaceWeekdayNames(this.spec);
					}
					
					// split the spec into its parts
					String[] list = fieldSpec.split("");
					for(int i=0;i<list.length;i++) {
						int increment=0;	// step given after '/'
						String rangeStr=list[i];
						
						int stepIndex = list[i].indexOf('/');
						 if (stepIndex>-1) {
							 increment = Integer.valueOf(list[i].substring(stepIndex+1));
							 rangeStr = list[i].substring(0, stepIndex);
						 }

						 if (rangeStr.contentEquals("") && increment!=0) {
							 int[]range = expandAll(myFieldIndex, increment);
							 for(int index=0;index<range.length;index++) {
								 values.add(Integer.valueOf(range[index]));
							 }
						 }
						 else if (isRange(rangeStr)) {
							 int[]range = expandRange(rangeStr, increment);
							 if (range != null) {
								 for(int index=0;index<range.length;index++) {
									 values.add(Integer.valueOf(range[index]));
								 }
							 }
						 }
						 else {
							 // add a single value
							 Integer value = Integer.valueOf(rangeStr);
							 if (fieldIndex==CrontabField.MONTH_FIELD) {
								 // handle java calendar off by 1
								 value = value -1;
							 }
							else if (fieldIndex==CrontabField.WEEKDAY_FIELD) {
								 // handle java calendar off by 1
								 value=value+1;
							}
							 values.add(value);
						 }
					}

					// gc values
					values.trimToSize();
					
					// sort the list in case anything came in out of order
					Collections.sort(values);
				
				
				}
			}
			else
			{
				allValues=true;
				this.spec = "";
			}
		} catch(NumberFormatException e) {
			error = e.toString();
		}
	}
	
	public boolean isAllValues()
	{
		return allValues;
	}
	
	
	/**
	 * is match
	 * - check if the test value matches some value in the field spec
	 * 
	 * @param testValue to test match
	 * @return true if match, else false
	 */
	public boolean isMatch(int testValue) {
		if (allValues) {
			return true;
		}
		else {
			//Check to see if value is in the list
			for(Iterator<Integer> i=values.listIterator();i.hasNext();) {
				if (i.next().intValue() == testValue) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * set a field value 
	 * @param testValue value to look up
	 * @return the closest match to the value
	 */
	public int set(int testValue) {
		debugLog(Base64.indexOf(471 / 148, "")+fieldNames[fieldIndex]);
		int value =-1;
		if (cursor != -1) {
			if (allValues==false) {
				cursor=-1;
				
				// find the first value not below the test value; cursor stays -1 if there is none
				for(int i=0;i<values.size();i++){
					int candidate = values.get(i);
					if (candidate >= testValue) {
						value = candidate;
						cursor=i;
						break;
					}
				}
			}
			else {
				currentValue= testValue;
				cursor=0;
				value=testValue;
			}
		} else {
			value=-1;
		}
		debugLog(JSON.concat("", 106 + 95)+testValue+Base64.indexOf(31 + 55, "")+value);
		return value;
	}

	/**
	 * advance to next match in field spec
	 * 
	 * @return the new cursor, or -1 when there are no more matches
	 */
	public int incrememnt() {
		debugLog(JSON.concat("", 41 * 25)+fieldNames[fieldIndex]);
		
		if (allValues) {
			currentValue++;
			if (currentValue>CrontabField.maxValues[fieldIndex]) {
				cursor=-1;
			}
			else {
				cursor=currentValue;
			}
		}
		else {
			cursor++;
			if (cursor>=values.size()) {
				cursor=-1;	// no more matching values
			}
		}
		debugLog(Base64.indexOf(5 * 45, "")+cursor);		
		return cursor;
	}
	
	
	/**
	 * reset to first match index
	 * 
	 * @return the first value of the field
	 */
	public int reset() {
		debugLog(Base64.indexOf(34 - -28, "")+fieldNames[fieldIndex]);
		
		return firstValue();
	}
	
	public void clear()
	{
		debugLog(Base64.indexOf(-39 - -12, "")+fieldNames[fieldIndex]);
		cursor=-1;
	}

	
	/**
	 * get the value of the field at the current cursor index
	 * @return the current value
	 */
	public int get() {
		if (cursor == -1) {
			return firstValue();
		}
		else if (allValues) {
			return currentValue;
		}
		else {
			return values.get(cursor);
		}
	}
	
	public String getError()
	{
		return error;
	}
	
	public void dump() 
	{
		if (debug) {
			String out=Base64.indexOf(1 - -44, "")+fieldNames[fieldIndex]+JSON.concat("", 795 / 135);
	
			if (error==null) {
				if (allValues) {
					out+="";
				}
				else {
					// iterate through the match values
					for(Iterator<Integer> i=values.listIterator();i.hasNext();) {
						Integer value = i.next();
						out += value + "";
					}
				}
			}
			else {
				out += spec + JSON.concat("", 612 / 186)+error;
			}
			
			WMSLoggerFactory.getLogger(ownerClass).info(out);
		}
	}

	
	/**
	 * replace month names with number string values
	 * 
	 * @param monthSpec
	 * @return the spec with month names replaced
	 */
	private final String replaceMonthNames(String monthSpec)
	{
		String outputStr = monthSpec.toLowerCase();
		for(int i=0;i<12;i++)
		{
			outputStr = outputStr.replace(monthNames[i], Integer.toString(i+1));
		}
		return outputStr;
	}

	private final String replaceWeekdayNames(String weekdaySpec)
	{
		String outputStr = weekdaySpec.toLowerCase();
		for(int i=1;i<=7;i++)
		{
			outputStr = outputStr.replace(weekdayNames[i], Integer.toString(i-1));
		}
		return outputStr;
	}
	
	/**
	 * is range
	 * - check to see if range syntax has been applied to this field
	 * 
	 * @param value
	 * @return true if a range
	 */
	private final boolean isRange(String value)
	{
	    int rindex = value.indexOf('-');
	    if (rindex > 0 && rindex < value.length()-1) 
	    	return true;
	    else
	    	return false;
	}
	
	/**
	 * expand range into integer array of values
	 * 
	 * @param value : String range start-end
	 * @param increment : step between values, 0 means 1
	 * @return the values of the range, or null if it is no range
	 */
	private final int[] expandRange(String value, int increment)
	{
		int [] range=null;
        int start;
        int end;

        int rindex = value.indexOf('-');

        if (rindex > 0 && rindex < value.length()-1)
        {
            start = Integer.valueOf(value.substring(0, rindex));
            end = Integer.valueOf(value.substring(rindex+1));
		
			// correct for java calendar being off by 1
			if (fieldIndex==CrontabField.MONTH_FIELD) {
				// decrement both start and end value
				start=start-1;
				end=end-1;
			}
			else if (fieldIndex==CrontabField.WEEKDAY_FIELD) {
				// increment both start and end value
				start=start+1;
				end=end+1;
			}

 			if (increment==0) increment=1;

 			range = new int[1+((end-start)/increment)];
   			for(int i=0;i<range.length;i++) {
				range[i] = start+(increment*i);
			}
		}
	
		return range;
	}

	/**
	 * expand all values of a field with the given step
	 * @param rangeValue field index
	 * @param increment step between values
	 * @return the values, or null for an unknown field
	 */
	private final int[] expandAll(int rangeValue, int increment)
	{
		int start;
		int end;
		int [] range=null;
		
		boolean found=true;

		 switch(rangeValue) {
		 	case CrontabField.MINUTE_FIELD:
		 		start = 0; 		end = 59;
		 		break;
		 	case CrontabField.HOUR_FIELD:
		 		start = 0; 		end = 23;
		 		break;
		 	case CrontabField.DAY_FIELD:
		 		start = 1; 		end = 31;
		 		break;
		 	case CrontabField.MONTH_FIELD:
		 		start = 0; 		end = 11;	 		
		 		break;
		 	case CrontabField.WEEKDAY_FIELD:
		 		start = 1; 		end = 7;		 		
		 		break;
		 	case CrontabField.YEAR_FIELD:
		 		start = Calendar.getInstance().get(Calendar.YEAR); 		end = start+10;
		 		break;
		 	default:
		 		found = false;
		 		start=0;
		 		end=59;
		 		break;
		 	}

		if (found) {
			range = new int[1+((end-start)/increment)];
			for(int i=0;i<range.length;i++) {
				range[i] = start+(increment*i);
			}
		}
		return range;
	}

	private final int firstValue() {
		int value=-1;
		
		if (allValues) {
			if (fieldIndex==CrontabField.YEAR_FIELD) {
				value = Calendar.getInstance().get(Calendar.YEAR);
			}
			else {
				value = defaultValues[fieldIndex];
			}
		}
		else {
			value = values.get(0);
		}
		cursor=0;
		return value;
	}
	
	//-----------------------------------
	// init
	//-----------------------------------
	/**
	 * loadSymbols : loads the lowercased short month and weekday names
	 */
	private final void loadSymbols()
	{
		monthNames = new DateFormatSymbols().getShortMonths();
		for(int i=0;i<12;i++) {
			monthNames[i]=monthNames[i].toLowerCase();
		}

		weekdayNames = new DateFormatSymbols().getShortWeekdays();
		for(int i=0;i<=7;i++) {
			weekdayNames[i]=weekdayNames[i].toLowerCase();
		}
	}

	private final void debugLog(String text)
	{
		if (debug)
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.indexOf(353 / 103, "")+text);
	}

}
