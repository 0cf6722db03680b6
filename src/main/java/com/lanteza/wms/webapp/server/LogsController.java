/*
 * Serves the server-log screens: an HTML view of the available logs, a JSON endpoint that pages
 * through one log's contents, and a download endpoint. Each request builds a fresh LogsModel from
 * its parameters, so no paging state is kept between calls. The download reads a log from the
 * engine over REST when the source is "engine". Otherwise it zips a file from the local logs
 * folder. It writes the bytes straight to the servlet response rather than returning a view.
 */
package com.lanteza.wms.webapp.server;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.server.logs.LogZippingOutputRepresentation;
import com.lanteza.wms.rest.server.logs.ServerLogFileDownloadConfig;
import com.lanteza.wms.server.ManagerConfiguration;
import com.lanteza.wms.webapp.ControllerBase;

import java.io.File;
import java.io.FileNotFoundException;

import javax.servlet.http.HttpServletResponse;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LogsController extends ControllerBase
{
	@Autowired
    private Validator validator;
    @Override
	public void setValidator(Validator validator) {
		this.validator = validator;
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/server/logs/view.htm", params = { "logType", "logMode", "logSource" })
	public String getServerLogs(@RequestParam String logType, @RequestParam String logMode, @RequestParam String logSource, ModelMap model){
		return getServerLogs(logType, logMode, logSource, model, null);
	}
	
	/**
	 * Any exception while loading swaps the index view name for whatever GetErrorMsg returns, so
	 * the caller always gets a view name.
	 */
	private String getServerLogs(String logType, String logMode, String logSource, ModelMap model, String genericMessage) {
		String retVal="server/logs/index";
		LogsModel logsModel = new LogsModel(logType, logMode);
		logsModel.setLogSource(logSource);
		try {
			// The public GET route passes null here, so no generic message is added for it.
			if(genericMessage!=null){
				logsModel.addGenericMessage(genericMessage);
			}
			logsModel.loadUIData();
			logsModel.hasWarnings();
			model.put("formData", logsModel);
		}catch(Exception ex){
			retVal = GetErrorMsg(ex, model);
		}
		return retVal;
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/server/logs/getlog.jsdata", params={"action",  "logType", "logMode", "logSource", "logName", "start", "end", "count", "filter", "reverseDisplay", "keyword", "startDate", "endDate"}, produces="application/json; charset=utf-8")
	@ResponseBody
	public LogsModel getServerLog(@RequestParam String action, @RequestParam String logType, @RequestParam String logMode, @RequestParam String logSource, @RequestParam String logName, @RequestParam String start, @RequestParam String end, @RequestParam String count, @RequestParam String filter, @RequestParam String reverseDisplay, @RequestParam String keyword, @RequestParam String startDate, @RequestParam String endDate, ModelMap model, String genericMessage){
		
		LogsModel logsModel = new LogsModel(logType, logMode, logName);
		logsModel.setLogSource(logSource);
	
		try {
			// The numeric fields are parsed in order, and the first NumberFormatException skips
			// every setter after it. For example, if count is "x", the filter, reverse flag,
			// keyword and dates are not set, yet the request still goes on to page and load.
			logsModel.setStartOffset(Long.parseLong(start));
			logsModel.setEndOffset(Long.parseLong(end));
			logsModel.setCount(Long.parseLong(count));
			logsModel.setFilter(filter);
			logsModel.setReverseDisplay(Boolean.parseBoolean(reverseDisplay));
			logsModel.setKeyword(keyword);
			logsModel.setStartDateMS(Long.parseLong(startDate));
			logsModel.setEndDateMS(Long.parseLong(endDate));
			
		} catch (NumberFormatException e) {
			WMSLoggerFactory.getLogger(LogsController.class).warn("LogsController.getServerLog() Invalid value for start or count", e);
		}
		
		// Any action other than these four leaves the position as given by the start and end
		// offsets.
		if(action.equals("first")){
		    logsModel.firstPage();
		}else if(action.equals("prev")){
		    logsModel.prevPage();
		}else if(action.equals("next")){
		    logsModel.nextPage();
		}else if(action.equals("last")){
		    logsModel.lastPage();
		}
				
		// Data is loaded after the page move, so the JSON holds the rows of the new page.
		logsModel.loadUIData();
		
		return logsModel;
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/server/logs/download", params = { "logType", "logName", "logSource" }, produces="application/octet-stream")
	@ResponseBody
	public void getServerLogDownload(@RequestParam String logType, @RequestParam String logName, @RequestParam String logSource, ModelMap model, String genericMessage, HttpServletResponse response) {

		try {
			Representation rep = null;
			WMSClientResource client = null;			
			// The check is case-sensitive, so only the exact value "engine" goes to the REST
			// client.
			if(logSource.equals("engine")){
				client = ServerLogFileDownloadConfig.getRepresentationClientFromREST(logName, getClientSecurity());
				rep = client.get(MediaType.APPLICATION_OCTET_STREAM);
			}else{
				String fileName = ManagerConfiguration.getServerHome() + File.separator + "logs" + File.separator + logName;
				// only files inside the logs folder may be downloaded
				String logsPath = new File(ManagerConfiguration.getServerHome() + File.separator + "logs").getCanonicalPath();
				// Comparing canonical paths resolves ".." and symbolic links, and the added
				// separator stops a sibling folder such as "logs2" from passing the prefix test.
				// For example, logName "../conf/x" resolves outside logs, rep stays null, and the
				// response is 404.
				if (new File(fileName).getCanonicalPath().startsWith(logsPath + File.separator)) {
					rep = new LogZippingOutputRepresentation(fileName);
				}
			}

			if (rep != null) {
				Disposition disp = rep.getDisposition();
				String fileName = null;
				// The representation's own disposition name wins, and only without one is the log
				// name used with ".zip" appended.
				if(disp!=null){
					fileName = disp.getFilename();
				}else{
					fileName = logName+".zip";
				}
				response.setContentType("application/octet-stream");
				response.setHeader("Content-Disposition", "attachement; filename=\"" + fileName + "\"");
				// Headers and status are set before the body, because writing to the output stream
				// commits the response.
				response.setStatus(HttpServletResponse.SC_OK);
				rep.write(response.getOutputStream());
			} else {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}

		}catch(FileNotFoundException fnf){
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(LogsController.class).error("LogsController.getServerLogDownload() Error getting log from REST logType: "+logType+" logName: "+logName, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
}
