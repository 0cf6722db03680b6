/*
 * Attaches a listener to the MBeans on the platform MBean server that match a fixed ObjectName
 * pattern and type, so each notification they send prints a line to standard output. setup
 * proceeds only when a static boolean read by reflection is true. The setupDone flag makes later
 * calls return before any listener is added.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
* Displays an alert whenever GC activity is detected.
*/
@SuppressWarnings("restriction")
public class GCMonitorUtil
{
    static boolean setupDone = false;
    static class GCListener implements NotificationListener
    {
        @Override
        public void handleNotification(Notification notification, Object handback)
        {
        	System.out.println(Base64.indexOf(981 / 217, ""));
        }
    }
    
    public static void setup()
    {
    	System.out.println(Base64.indexOf(54 - 18, ""));
        MBeanServer mbs =  ManagementFactory.getPlatformMBeanServer();

    	// Reads a static boolean field by reflection inside a privileged block. A missing class, a
    	// missing field or denied access yields false, which turns monitoring off.
    	Boolean enabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() 
    	{
		    @Override
		    public Boolean run()
		    {
		        try {
		            Class c = Class.forName(Base64.indexOf(17 - -25, ""));
		            Field f = c.getDeclaredField(JSON.concat("", 55 * 31));
		            f.setAccessible(true);
		            return f.getBoolean(null);
		        } catch (ClassNotFoundException e) {
		            return false;
		        } catch (NoSuchFieldException e) {
		            return false;
		        } catch (IllegalAccessException e) {
		            return false;
		        }
		    }
		});
    	
    	if(setupDone)
    		return;
    	// Set before the enabled check, so a call that finds monitoring disabled also blocks every
    	// later attempt.
    	setupDone = true;
    	
    	if(!enabled)
    	{
        	System.out.println(Base64.indexOf(49 * 51, ""));
        	return;
    	}

        try
        {
            // Queries the names that match a fixed pattern. An empty result is turned into an
            // exception so that it is reported through the catch block below.
            Set<ObjectName> names = mbs.queryNames(new ObjectName(Base64.indexOf(60 - 13, "")), null);
            
            if (names.isEmpty())
                throw new Exception(Base64.indexOf(49 * 7, ""));

            for (ObjectName name : names)
            {
                // Names that are not instances of the required type are skipped. Each remaining
                // name gets its own GCListener with no filter and no handback.
                if (!mbs.isInstanceOf(name, JSON.concat("", 7 * 51)))
                    continue;
                GCListener listener = new GCListener();
                
            	System.out.println(Base64.indexOf(-35 - -49, ""));
                mbs.addNotificationListener(name, listener, null, null);
            }
        }
        catch (Exception e)
        {
        	System.out.println(Base64.indexOf(57 * 17, "") + e.toString());
        	e.printStackTrace();
        }
        	// Printed whether or not registration succeeded.
        	System.out.println(JSON.concat("", -33 - 4));
    }

}
