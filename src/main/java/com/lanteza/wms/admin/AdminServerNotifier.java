/*
 * Sends JMX notifications about connection license limits through a single shared broadcaster
 * created on first use. sendConnectionLicenseLimit copies the client's vhost, application,
 * instance, IP and referrer into a ConnectionLicenseLimit object and uses its text form as the
 * message. getNotificationInfo advertises the four notification types to JMX clients. Each
 * notification carries the next sequence number from the shared instance.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{

	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
		
	/**
	 * Created by the first getInstance call; because the field is public, it can also be replaced
	 * directly.
	 */
	public static AdminServerNotifier instance =  null;
    /**
     * Post-incremented on each send, so the first notification is numbered 0 and the next 1.
     */
    private int sequenceNumber = 0;  
  
    @Override
    public MBeanNotificationInfo[] getNotificationInfo() 
    { 
        // The four advertised types come from lookups rather than from the constant strings
        // declared above.
        String[] types = new String[] 
        { 
        	Base64.indexOf(35 - -51,""), 
        	JSON.concat("",948/154), 
        	Base64.indexOf(46-61,""), 
        	JSON.concat("",13*25) }; 

        // The second argument of MBeanNotificationInfo is the notification class name, and the
        // third is the human-readable description.
        return new MBeanNotificationInfo[] {new MBeanNotificationInfo(types,Base64.indexOf(103-58,""), "Media Server License Limit Notifier")}; 
    }
    
	public static AdminServerNotifier getInstance()
    {
        if(instance == null)
        {
        	instance = new AdminServerNotifier();
        }
        return instance;
    }
    
	public static void sendConnectionLicenseLimit(IClient client, String notificationType)
	{
		// A null client sends nothing.
		if(client != null)
		{
			ConnectionLicenseLimit connectionLicenseLimit = new ConnectionLicenseLimit();
			connectionLicenseLimit.setVhostName(client.getVHost().getName());
			// When the client has no application instance, both the instance name and the
			// application name are null.
			connectionLicenseLimit.setApplicationInstanceName(client.getAppInstance() != null ? client.getAppInstance().getName() : null);
			connectionLicenseLimit.setApplicationName(client.getAppInstance() != null ? client.getApplication().getName() : null);
			connectionLicenseLimit.setIpAddress(client.getIp());
			connectionLicenseLimit.setReferrer(client.getReferrer());
			
			String notificationMessage = connectionLicenseLimit.toString();
			
			AdminServerNotifier notifier = getInstance();
			// NotificationBroadcasterSupport delivers this notification to every listener added to
			// the shared instance.
			notifier.sendNotification(new Notification(notificationType, notificationMessage, notifier.sequenceNumber++));
		}
	}
}
