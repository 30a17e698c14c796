/*
 * Holds the state of one PEAP exchange for a user: the access request, client address and server.
 * It builds an EAPSession wired to two handlers. The TLV handler only records that a TLV arrived.
 * The GTC handler decodes the user's response and forwards it to the server's processPeapGTC, then
 * remembers whether the result was success or failure for the session to query.
 */
package com.branonor.radius.server;

import com.branonor.eap.misc.GTCHandler;
import com.branonor.eap.misc.RadiusCallbackStatus;
import com.branonor.eap.misc.TLVHandler;
import com.branonor.eap.session.EAPSession;
import com.branonor.radius.util.DetectOSUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.AccessRequest;

public class SessionContainer {

	/**
	 * The logger is created for SARadiusServer, so these messages share the server's logger name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SARadiusServer.class);

	private String userId;
	private AccessRequest accessRequest;
	private InetSocketAddress clientSocketAddress;
	private SARadiusServer radiusServer;
	public EAPSession session;
	
	public SessionContainer(String userName, String msg, AccessRequest ar, InetSocketAddress client, SARadiusServer server) {
		userId = userName;
		
		// Prompt used when the caller supplies none.
		if(msg == null) msg = "Please input the password";
		
		// Field initializers run before this constructor body, so gtc and tlv are already non-null
		// when passed here.
		session = new EAPSession(
		        SARadiusServer.CERT_PATH, SARadiusServer.KEY_PATH, false, msg, gtc, tlv, userId, DetectOSUtils.isWindows());
		
		accessRequest = ar;
    	clientSocketAddress = client;    	
    	radiusServer = server;
	}
	
	public TLVHandler tlv = new TLVHandler() {
		
		// Becomes true on the first TLV and is never reset.
		boolean hasReceivedTLV = false;
		@Override
		public boolean hasReceivedTLV() {
			return hasReceivedTLV;
		}
		
		@Override
		public RadiusCallbackStatus process(byte[] data, byte id) {
			hasReceivedTLV = true;
			return RadiusCallbackStatus.STATUS_SUCCESS;
		}
		
	};
	
	
    public GTCHandler gtc = new GTCHandler() {

		private boolean checkPassed = false;
		private boolean checkFailed = false;
		
        @Override
        public RadiusCallbackStatus process(byte[] data, byte id) 
        {     
        	// Drops the first byte of the payload and decodes the rest as UTF-8. An empty array
        	// makes copyOfRange throw.
        	data = Arrays.copyOfRange(data, 1, data.length);
        	
        	LOGGER.info("GTCHandler has been called.");
        	
            String decoded = new String(data, StandardCharsets.UTF_8);
            RadiusCallbackStatus result = radiusServer.processPeapGTC(userId, accessRequest, clientSocketAddress, decoded, session);
            
            // Each call overwrites both flags; a result that is neither success nor failure leaves
            // both false.
            checkPassed = (result == RadiusCallbackStatus.STATUS_SUCCESS);
            checkFailed = (result == RadiusCallbackStatus.STATUS_FAILURE);
            
            return result;
        }

		@Override
		public boolean isGTCCheckPassed() {
			return checkPassed;
		}

		@Override
		public boolean isGTCCheckFailure() {
			return checkFailed;
		}
    };
}
