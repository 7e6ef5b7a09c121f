/*
 * Receives authenticated POSTs from probes and dispatches on the requestType header: "1" relays
 * PPMObject exchanges to a per-probe PPMProvider kept in PPMProvider.probeHandlers, "2" stores an
 * uploaded zip log or a serialized status Properties, and "3" answers upgrade-retry checks. doPost
 * checks the server role and the probeName, probeID and authKey headers, then validates the key
 * for the probe ID before any body is read. Binary replies are framed as a four-byte length
 * followed by that many bytes. Status updates pass through a restart filter whose state lives in a
 * static set shared by all requests when UpgradeManagerUtil.getProbeBuild(false) is below 128344.
 */
package com.calvodex.itom.upgrade.standalone;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.upgrade.handlers.AppManagerUpgradeUtil;
import com.calvodex.itom.upgrade.handlers.PPMObject;
import com.calvodex.itom.upgrade.handlers.PPMProvider;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One servlet instance serves concurrent requests, so the only mutable state here is the
 * concurrent static set; per-probe providers live in PPMProvider.probeHandlers.
 */
public class UpgradeManagerServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    
    //Message from old UI probe for restart the service while upgrading
    private static final String OLD_UI_RESTART_MSG = "Checking restart requirements."; 
    
    //Keys (probe name and server mode) of probes that have reported a restart and whose next transient status is ignored
    private static final Set<String> PROBES_PENDING_RESTART = ConcurrentHashMap.newKeySet();

    /**
     * Every GET is refused with 401 before any header or body is read, so probes must use POST.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Requests are served only when getServerRole() returns 1 or the instance is a reporting
        // server; otherwise 401 is sent and the remote host is logged.
        if (NmsUtil.getServerRole() != 1 && !NFAEEUtil.getInstance().isReportingServer()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised product access.");
            LOGGER.log(Level.SEVERE, "Unauthorised product access for Incoming request from host Name :: {0}", request.getRemoteHost());
            return;
        }

        response.setContentType("text/plain");
        // All three headers must be present before parseLong or key validation runs; requestType
        // is not part of this check.
        if (request.getHeader("probeName") == null || request.getHeader("probeID") == null || request.getHeader("authKey") == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Parameters missing");
            LOGGER.log(Level.SEVERE, "Parameters missing for Incoming request from host Name :: {0}", request.getRemoteHost());
            return;
        }
        
        String probeName = request.getHeader("probeName");
        // A non-numeric probeID throws NumberFormatException here, outside the try block below, so
        // it does not receive the 500 reply.
        long probeID = Long.parseLong(request.getHeader("probeID"));
        String authKey = request.getHeader("authKey");
        String requestType = request.getHeader("requestType");
        boolean isValidRequest = ProbeAuthenticationHandler.getInstance().validateAuthKey(probeID, authKey);
        if (!isValidRequest) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
            LOGGER.log(Level.SEVERE, "An unauthenticated access by region :: {0} host Name :: {1}", new Object[]{probeName, request.getRemoteHost()});
            return;
        }
        if (probeName != null) {
            // The header arrives URL-encoded, for example "Probe%20A" becomes "Probe A", and the
            // decoded name is what PPMProvider receives.
            probeName = URLDecoder.decode(probeName,"UTF-8");
        }
        DataOutputStream dos = null;
        try {
            // A missing requestType header makes equals throw, and the catch below turns that into
            // a 500 if the response is not yet committed.
            if (requestType.equals("1")){

                LOGGER.log(Level.INFO, "Received PPM download request from probe :: [ {0} ] :: probeID :: [ {1} ]", new Object[]{probeName, probeID});
                PPMObject ppmObject = PPMObject.deSerializeObject(request.getInputStream());
                int requestId = ppmObject.getId();
                byte[] responseData = null;
                // Id 100 opens a session: a new PPMProvider replaces any earlier one for the same
                // probe ID, which is closed first, and the probe receives a PPMObject with id 200.
                if (requestId == 100) {
                    PPMProvider reqHandler = new PPMProvider(request.getRemoteHost(), probeName, probeID);
                    if (PPMProvider.probeHandlers.containsKey(probeID)) {
                        PPMProvider probeObj = PPMProvider.probeHandlers.get(probeID);
                        probeObj.close();
                    }
                    PPMProvider.probeHandlers.put(probeID, reqHandler);
    
                    response.setStatus(HttpServletResponse.SC_OK);
                    PPMObject sendPPMObject = new PPMObject();
                    sendPPMObject.setId(200);
                    responseData = PPMObject.serializeObject(sendPPMObject);
                } else {
                    // Any other id goes to the provider registered by an earlier id 100 request
                    // for this probe ID; its process method returns the reply bytes or null.
                    PPMProvider centralPPMHandler = PPMProvider.probeHandlers.get(probeID);
                    responseData = centralPPMHandler.process(ppmObject);
                }
                // A 37-byte reply is written as the int 37 followed by 37 bytes; a null reply
                // becomes length 0 with an empty array, so the probe always reads a length first.
                int length = 0;
                if(responseData != null) {
                    length = responseData.length;
                } else {
                    responseData = new byte[0];
                }
                // Flushing after the length commits the response, after which the catch block can
                // no longer send an error status.
                dos = new DataOutputStream(response.getOutputStream());
                dos.writeInt(length);
                dos.flush();
                dos.write(responseData);
                dos.flush();
            } else if (requestType.equals("2")){

                // handleStatusRequest sends its own error replies and writes no body when it
                // succeeds.
                handleStatusRequest(request, response);
            } else if (requestType.equals("3")) {
                
                PPMObject ppmObject = PPMObject.deSerializeObject(request.getInputStream());
                int requestId = ppmObject.getId();
                byte[] responseData = null;
                // Only id 1100 gets a reply body: if UpgradeManagerUtil grants the retry the probe
                // gets id 1200, otherwise the response carries only a zero length.
                if (requestId == 1100) {
                    LOGGER.log(Level.INFO, "Received upgrade retry request from probe :: [ {0} ] :: probeID :: [ {1} ]", new Object[]{probeName, probeID});
                    boolean isRetryPermission = UpgradeManagerUtil.getInstance().checkForProbeUpgradeRetry(probeID);
                    if (isRetryPermission) {
                        response.setStatus(HttpServletResponse.SC_OK);
                        PPMObject sendPPMObject = new PPMObject();
                        sendPPMObject.setId(1200);
                        responseData = PPMObject.serializeObject(sendPPMObject);
                    }
                } 
                int length = 0;
                if(responseData != null) {
                    length = responseData.length;
                } else {
                    responseData = new byte[0];
                }
                dos = new DataOutputStream(response.getOutputStream());
                dos.writeInt(length);
                dos.flush();
                dos.write(responseData);
                dos.flush();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing the request from probe :: ", e);
            // isCommitted guards the case where the length prefix was already flushed, since
            // sendError on a committed response throws IllegalStateException.
            if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Request failed.");
        } finally {
            try {
                if (dos != null) dos.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while closing the DataOutputStream :: ", e);
            }
        }
    }

    /**
     * A zip body with a filename header is written into the support directory; any other body is
     * read as a serialized Properties holding status, description, remarks, server mode and build
     * fields.
     */
    private void handleStatusRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain");
        String contentType = request.getContentType();
        String probeName = request.getHeader("probeName");
        String fileName = request.getHeader("filename");
        if (probeName != null) {
            probeName = URLDecoder.decode(probeName,"UTF-8");
        }
        // Zip mode needs both the exact content type application/zip and a non-blank filename;
        // anything else is treated as a serialized status object.
        if ("application/zip".equals(contentType) && fileName != null && !fileName.trim().equals("")) {
            String zipFileName = FileConstants.SUPPORT_DIR + File.separator + fileName;
            // Canonical paths resolve ".." segments, so a name such as "../conf/x.zip" resolves
            // outside the support directory and is refused with 401 before any file is opened.
            String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
            String canonicalDestinationDirPath = new File(FileConstants.SUPPORT_DIR).getCanonicalPath();
            // Appending the separator stops a sibling directory whose name merely starts with the
            // support directory's name from passing the prefix test.
            if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
                LOGGER.log(Level.SEVERE, "The file name is vulnerable for Incoming request from probe :: {0} :: fileName :: {1}", new Object[]{probeName, fileName});
                return;
            }

            File zipDir = new File(FileConstants.SUPPORT_DIR);
            if (!zipDir.exists()) {
                // mkdirs runs inside the log argument, so the directory is created and its boolean
                // result logged in one step.
                LOGGER.log(Level.INFO, "The UpgradeManager logs directory does not exist. Creating the directory :: {0}", new Object[]{zipDir.mkdirs()});
            }

            // FileOutputStream truncates an existing file of the same name, so a repeat upload
            // replaces the earlier log; both streams close even when copying fails.
            try (InputStream in = request.getInputStream(); FileOutputStream fos = new FileOutputStream(zipFileName)) {
                byte[] bytes = new byte[10000];
                int i;
                while ((i = in.read(bytes)) != -1) {
                    fos.write(bytes, 0, i);
                }
                fos.flush();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while saving the upgrade failure log of [ {0} ]", probeName);
                LOGGER.log(Level.SEVERE, "Exception :: ", e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Request failed.");
            }
        } else {
            ITOMObjectInputStream ois = null;
            try{
                ois = new ITOMObjectInputStream(request.getInputStream());
                // Only these class names are set on ITOMObjectInputStream before readObject,
                // covering a Properties and the number and timestamp types listed.
                String[] classNames ={Properties.class.getName(),  Integer.class.getName(), Number.class.getName(), Timestamp.class.getName(), Long.class.getName()};
                ois.setClassName(classNames);
                Properties statusProp = (Properties) ois.readObject();
                // A missing STATUS defaults to 500 and a non-numeric one throws, which the catch
                // answers with 500; a missing description or remarks becomes an empty string and a
                // missing SERVERMODE becomes PRIMARY.
                int status = statusProp.getProperty("STATUS") == null ? 500 : Integer.parseInt(statusProp.getProperty("STATUS"));
                String desc = statusProp.getProperty("DESCRIPTION") == null ? "" : statusProp.getProperty("DESCRIPTION");
                String remarks = statusProp.getProperty("REMARKS") == null ? "" : statusProp.getProperty("REMARKS");
                String serverMode = statusProp.getProperty("SERVERMODE", "PRIMARY");
                String buildNumber = statusProp.getProperty("BUILD_NUMBER");
                String buildVersion = statusProp.getProperty("BUILD_VERSION");
                String apmPluginBuildNumber = statusProp.getProperty("PLUGINBUILDNUMBER");
                // A non-empty LAST_SERVING_PROBE_COUNT marks a different message: the whole
                // Properties goes to updateLastServingProbesDetails and the status and build
                // fields are not processed.
                if(!statusProp.getProperty("LAST_SERVING_PROBE_COUNT", "").isEmpty()) {
                    LOGGER.log(Level.INFO, "Received last serving probes details update request from probe :: [ {0} ] :: serverMode :: [ {1} ] :: status details :: [ {2} ]", new Object[]{probeName, serverMode, statusProp});
                    UpgradeManagerUtil.getInstance().updateLastServingProbesDetails(statusProp);
                    return;
                }
                LOGGER.log(Level.INFO, "Received upgrade status update request from probe :: [ {0} ] :: serverMode :: [ {1} ] :: status details :: [ {2} ]", new Object[]{probeName, serverMode, statusProp});

                //Logic to ignore transient status received from old UI probes post restart step.
                boolean isOldUIProbe = UpgradeManagerUtil.getInstance().getProbeBuild(false) < 128344;
                // originalStatus keeps the probe's own code because the check below compares it
                // with 310 rather than the mapped value.
                int originalStatus = status;
                LOGGER.log(Level.INFO, "UpgradeManagerServlet.handleStatusRequest() :: isOldUIProbe :: {0} :: originalStatus :: {1} :: mappedStatus :: {2} :: description :: {3}", new Object[]{isOldUIProbe, originalStatus, status, desc});
                if (isOldUIProbe) {
                    status = UpgradeManagerUtil.getInstance().getBackwardCompatibleStatusCode(status);
                    // Keying on name plus server mode, for example "ProbeA_PRIMARY", keeps the
                    // primary and standby of one probe in separate pending states.
                    String probeKey = probeName + "_" + serverMode;

                    // A description containing the restart message stores its status and arms the
                    // key, so the next status from that probe with original code 310 is dropped
                    // once.
                    if(desc != null && desc.contains(OLD_UI_RESTART_MSG)){
                        PROBES_PENDING_RESTART.add(probeKey);
                        LOGGER.log(Level.INFO, "UpgradeManagerServlet.handleStatusRequest() :: Restart message received for probe [{0}]. Flagging to ignore next status.", probeKey);
                        
                        UpgradeManagerUtil.getInstance().updateUMDetails(probeName, serverMode, status, desc, remarks); 
                    }
                    else if(PROBES_PENDING_RESTART.contains(probeKey) && originalStatus == 310){
                        // Removing the key means only one 310 is ignored per restart message; a
                        // second 310 is stored normally.
                        PROBES_PENDING_RESTART.remove(probeKey);
                        LOGGER.log(Level.INFO, "UpgradeManagerServlet.handleStatusRequest() :: Ignoring transient terminal status [{0}] from probe [{1}] (post-restart).", new Object[]{originalStatus, probeKey});
                    }
                    else{
                        // Any other status clears a pending flag and is stored, so an intermediate
                        // non-310 status cancels the skip.
                        PROBES_PENDING_RESTART.remove(probeKey);
                        UpgradeManagerUtil.getInstance().updateUMDetails(probeName, serverMode, status, desc, remarks);
                    }
                }
                else{
                    UpgradeManagerUtil.getInstance().updateUMDetails(probeName, serverMode, status, desc, remarks);
                }
                // Build details are written only when both number and version are non-blank,
                // trimmed, and this runs even when the status itself was ignored above.
                if (buildNumber != null && !buildNumber.trim().isEmpty() && buildVersion != null && !buildVersion.trim().isEmpty()) {
                    UpgradeManagerUtil.getInstance().updateBuildDetailsInDB(probeName, serverMode, buildNumber.trim(), buildVersion.trim());
                }
                if (apmPluginBuildNumber != null && !apmPluginBuildNumber.trim().isEmpty()) {
                    AppManagerUpgradeUtil.getInstance().updateBuildDetailsInDB(probeName, serverMode,apmPluginBuildNumber.trim());
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while reading the status update request from probe :: ", e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Request failed.");
            } finally {
                try {
                    if (ois != null) ois.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while closing the ITOMObjectInputStream :: ", e);
                }
            }
        }
    }
}
