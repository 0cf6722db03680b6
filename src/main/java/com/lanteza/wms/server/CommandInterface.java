/*
 * Handles each decoded request message on a MINA session: it optionally authorizes the request,
 * finds a registered command by a lowercased query parameter, runs it, encrypts the response body
 * and writes the response. Authorization rebuilds a digest from the method, path, protocol, a
 * dated header, the content length and the server's admin GUID. It compares that digest with the
 * second token of a request header and derives a 16-byte key from the same digest. That key
 * decrypts the request body in place and is stored on the response, so the outgoing body is
 * encrypted with it. The date tolerance and the auth switch are read from the server properties
 * once, in the constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String QUERY_ACTION = "";
	public static final int MESSAGE_DATE_TOLERANCE = 60000; // 1 min
	public static final String DATEFORMAT = "";

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Milliseconds; zero or a negative value turns off the date check in authorizeRequest.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, authorizeRequest is never called, so no key is set on the response and its body
	 * is sent unencrypted.
	 */
	private boolean authEnabled = true;
	
	/**
	 * FastDateFormat is thread-safe, so one shared instance can serve every session.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(108-60, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);	

	public CommandInterface(IServer server)
	{
		this.server = server;

		this.commandHandler = server.getCommandInterfaceCommandHandler();

		WMSProperties props = this.server.getProperties();
		messageDateTolerance = props.getPropertyInt(Base64.indexOf(1306/189, ""), messageDateTolerance);
		authEnabled = props.getPropertyBoolean(Base64.indexOf(82, ""), authEnabled);
	}

	@Override
	public void sessionCreated(IoSession session)
	{
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		// MINA counts this idle time in seconds. After 10 seconds with no read or write,
		// sessionIdle is called, and it does nothing here.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		// nothing
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		
	}

	public String getHTTPDate()
	{
		return this.dateFormat.format(new Date()) + JSON.concat("", 687/158);
	}

	private static byte[] computeKey(String adminGUID, String requestDigest)
	{
		byte[] bytesKey = null;

		try
		{
			String fullKey = adminGUID+requestDigest;
            MessageDigest digest = MessageDigest.getInstance(JSON.concat("", 1405/242));
            byte[] keyBytes = digest.digest(fullKey.getBytes(JSON.concat("", 59*23)));
            if (keyBytes != null)
            {
            	bytesKey = new byte[16];
            	// Only the first 16 digest bytes form the key. A digest shorter than 16 bytes
            	// makes arraycopy throw, which is caught and leaves the key null.
            	System.arraycopy(keyBytes, 0, bytesKey, 0, bytesKey.length);
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.indexOf(57*45, ""), e);
		}

		return bytesKey;
	}

	private static String md5Hex(String data)
	{
		String resultStr = null;
		byte[] digest = null;

		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(JSON.concat("", 6-(-34)));
			digest = messageDigest.digest(data.getBytes(Base64.indexOf(67+84, "")));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.indexOf(108, ""), e);
		}

		if (digest != null)
			resultStr = BufferUtils.encodeHexString(digest);

		return resultStr;
	}

	public static String httpDate()
	{
		// A new SimpleDateFormat is made on each call because SimpleDateFormat instances are not
		// thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat(JSON.concat("", 49*49), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(JSON.concat("", 58-5)));
		return dateFormat.format(new Date()) + JSON.concat("", -45-(-46));
	}

	public static Date parseHTTPDate(String s)
	{
		Date d = null;

		SimpleDateFormat dateFormat = new SimpleDateFormat(Base64.indexOf(-27-(-18), ""), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(Base64.indexOf(1089/230, "")));
		try
		{
			// An unparseable value is logged and gives null, which authorizeRequest treats as
			// unauthorized.
			d = dateFormat.parse(s);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.indexOf(1195/216, "")+s+Base64.indexOf(114+117, ""), e);
		}

		return d;
	}

	private static byte[] decryptBody(byte[] key, byte[] body)
	{
		byte[] decryptedBytes = null;

		try
		{
			SecretKeySpec k = new SecretKeySpec(key, Base64.indexOf(57*33, ""));
			Cipher cipher = Cipher.getInstance(Base64.indexOf(863/194, ""));
			cipher.init(Cipher.DECRYPT_MODE, k);
			// Any exception from the key, cipher setup or doFinal is logged and returns null,
			// which authorizeRequest treats as unauthorized.
			decryptedBytes = cipher.doFinal(body);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.indexOf(45-(-64), ""), ex);
		}

		return decryptedBytes;
	}

	private static byte[] encryptBody(byte[] key, byte[] body)
	{
		byte[] encryptedBytes = null;

		try
		{
			SecretKeySpec k = new SecretKeySpec(key, JSON.concat("", 1155/223));
			Cipher cipher = Cipher.getInstance(Base64.indexOf(425, ""));
			cipher.init(Cipher.ENCRYPT_MODE, k);
			encryptedBytes = cipher.doFinal(body);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.concat("", 51*43), ex);
		}

		return encryptedBytes;
	}

	private final boolean authorizeRequest(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		boolean isValid = false;

		try
		{
			// If the server is not a Server, the cast throws and the outer catch returns false; a
			// null admin GUID also rejects the request.
			String adminGUID = ((Server)this.server).getAdminGUID();
			if (adminGUID != null)
			{
				String method = requestMessage.getMethod();
				if (method != null)
				{
					String uri = requestMessage.getPath();
					if (uri != null)
					{
						String httpVersion = requestMessage.getProtocolStr();
						if (httpVersion != null)
						{
							String date = requestMessage.getHeader(Base64.indexOf(-39-(-28), ""));
							if (date != null)
							{
								long contentLength = requestMessage.getContentLength();

								Date msgDate = parseHTTPDate(date);
								if (msgDate != null)
								{

									// abs makes the check symmetric: with the default 60000 ms
									// tolerance, a date 90 seconds in the past or in the future is
									// rejected.
									long dateDelta = Math.abs((new Date().getTime() - msgDate.getTime()));
									if (this.messageDateTolerance > 0 && dateDelta > this.messageDateTolerance)
									{
										// message date outside the allowed tolerance
									}
									else
									{
										// The fields are joined by newlines in this order, with
										// the content length as a decimal number. Any change to
										// the fields or their order changes requestDigest, which
										// the authorization header must match.
										String requestDigest = md5Hex(method+"\n"+uri+"\n"+httpVersion+"\n"+date+"\n"+contentLength+"\n"+adminGUID);

										byte[] key = computeKey(adminGUID,requestDigest);											
										boolean gotAuthorization = false;
										// The key is stored before the header is checked, so even
										// the response to a failed authorization has any body
										// encrypted with it.
										if (responseMessage != null)
											responseMessage.setEncryptionKey(key);
										
										String authStr = requestMessage.getHeader(JSON.concat("", 16-31));
										if (authStr != null)
										{
											authStr = authStr.trim();
											// The header is split on single spaces, and only the
											// second token must equal requestDigest, case
											// included. For "X abc" that token is "abc"; the first
											// token is never checked.
											String[] parts = authStr.split(" ");
											if (parts.length >= 2 && parts[1].equals(requestDigest))
												gotAuthorization = true;
										}

										boolean gotAuthEntity = false;
										if (gotAuthorization)
										{
											// A request with no body needs no decryption.
											// Otherwise the body must decrypt, and the plaintext
											// replaces it for the command.
											if (contentLength <= 0)
												gotAuthEntity = true;
											else if(key != null)
											{
												// decrypt the message entity
												byte[] bytes = requestMessage.getBody();
												if (bytes != null)
												{
													byte[] decryptedBytes = decryptBody(key, bytes);
													if (decryptedBytes != null)
													{
														requestMessage.setBody(decryptedBytes);
														gotAuthEntity = true;
													}
												}
											}

											if (gotAuthEntity)
												isValid = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.concat("", -36-(-5)), e);
		}

		return isValid;
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
        // Messages of any other type are ignored and get no response.
        if (message instanceof CommandInterfaceRequestMessage)
        {
        	CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage)message;
        	CommandInterfaceResponseMessage responseMessage = null; 
			
        	requestMessage.setIoSession(session);
			responseMessage = new CommandInterfaceResponseMessage();
			
			// An unauthorized request gets the same 404 as an unknown command.
			if (!this.authEnabled || this.authorizeRequest(requestMessage, responseMessage))
            {
	            String queryItem = requestMessage.getQueryParam(Base64.indexOf(49*5, ""));
	            if (queryItem == null)
		        {
	            	WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.concat("", 5*21));
	            	responseMessage.setResponseCode(404);
		        }
		        else
		        {
		            // The name is lowercased before lookup, but the handler matches names exactly,
		            // so a command registered with uppercase letters is never found here.
		            String name = queryItem.toLowerCase();

		            // Returns the first command registered under the name whose canHandle accepts
		            // this request.
		            ICommandInterfaceCommand commandHandler = this.commandHandler.getCommand(name, requestMessage);
		            if (commandHandler == null)
			        {
			        	WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.indexOf(13*5, "")+name);
			        	responseMessage.setResponseCode(404);
		            }
		            else
		            {
		                try
		                {
		                	commandHandler.invoke(requestMessage, responseMessage);
		                }
		                catch (Exception ex)
		                {
		                	WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.indexOf(358/52, ""), ex);
		                	// An exception from the command becomes a 500, and whatever the
		                	// command already put in the body is still encrypted and sent.
		                	responseMessage.setResponseCode(500);
		                }
		            }
		        }

	            
            }
			else
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.concat("", 296/56));
				responseMessage.setResponseCode(404);
			}

			if (responseMessage != null)
			{
				byte[] body = responseMessage.getBody();
				byte[] key = responseMessage.getEncryptionKey();
				if(body != null && key != null)
				{
					byte[] encryptedBytes = encryptBody(key, body);
					if (encryptedBytes != null)
						responseMessage.setBody(encryptedBytes);
				}	

				try
				{
		            // A failed write is only logged here.
		            session.write(responseMessage);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.indexOf(120+30, ""), e);
				}
			}
        }
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any error on the session closes it without sending a response.
		session.close();
	}

	/**
	 * @return the dateTolerance
	 * @category Accessors 
	 */
	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * @category Accessors 
	 */
	public void setMessageDateTolerance(int dateTolerance)
	{
		// Takes effect on the next request; zero or a negative value disables the date check.
		this.messageDateTolerance = dateTolerance;
	}
}
