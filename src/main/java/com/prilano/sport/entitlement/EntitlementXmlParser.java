/*
 * Turns XML replies from the entitlement service into response objects, and turns its error bodies
 * into typed exceptions. Each public method creates a pull parser over the given stream with the
 * inherited createParser, walks the elements it knows, skips all others, and closes the stream
 * before returning or throwing. Success bodies go through parseTicketResponse or
 * parseEntitlementsResponse, which descend into the private list and item parsers. Error bodies go
 * through one of the three throw methods, which share parseError and then
 * throwGenericEntitlementError for status codes common to all requests. The injected logging
 * service is the only shared state, and each throw call sends it at most one rejection event.
 */
package com.prilano.sport.entitlement;

import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.entitlement.exceptions.EntitlementException;
import com.prilano.sport.entitlement.exceptions.EntitlementsRetrievalException;
import com.prilano.sport.entitlement.exceptions.ReceiptRegistrationException;
import com.prilano.sport.logging.LoggingService;
import com.prilano.sport.logging.LoggingServiceParameterBuilder;
import com.prilano.sport.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class EntitlementXmlParser extends BaseXmlParser {
	/**
	 * Error code that, together with status 503, maps an entitlements retrieval failure to
	 * VERIFICATION_FAILED.
	 */
	private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
	/**
	 * Error code that, together with status 400, maps a receipt registration failure to the
	 * PUBLICATION_CONFIGURATION exception code.
	 */
	private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
	/**
	 * Set once by the injecting constructor and used to send rejection events before error
	 * exceptions are thrown.
	 */
	private LoggingService _loggingService = null;
	
	/**
	 * Dagger calls this with the bound LoggingService and then injects the BaseXmlParser members
	 * separately.
	 */
	@Inject
	public EntitlementXmlParser( LoggingService loggingService ){	
		_loggingService = loggingService;
	}
	
	/**
	 * Expects a root response element and reads its ticket and isLoggedIn children in any order,
	 * so fields missing from the body keep their defaults of null and false. Parse and read
	 * failures are wrapped in EntitlementParserException, and the stream is closed on every path.
	 */
	public TicketResponse parseTicketResponse(InputStream inputStream) throws EntitlementParserException {

	    TicketResponse response = new TicketResponse();
	    
		try {
			XmlPullParser parser = createParser( inputStream );
			// Moves to the root start tag, skipping any prolog, so require can check its name.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "response");
			
	    	// Stops at the first end tag seen at this level, which is the root's own end tag only
	    	// if each branch below consumes its whole child element.
	    	while (parser.next() != XmlPullParser.END_TAG) {
	    		if (parser.getEventType() != XmlPullParser.START_TAG) {
	    			continue;
	    		}
	    		
	    		String name = parser.getName();
                
	    		if (name.equals("ticket")) {
	    			response.ticket = readXmlTextNoFail(parser);
	    		} else if (name.equals("isLoggedIn")) {
	    			response.isLoggedIn = readTextAsBoolean(parser, false);
	    		} else {
	    		    // Unknown children are skipped whole so their nested tags cannot end the loop
	    		    // early.
	    		    skipTag(parser);
	    		}                
	    	}      		
		} catch( IOException e ){
			throw new EntitlementParserException(e);
		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);
		} finally {
			// Close failures are ignored so they cannot replace the parsed result or an exception
			// already being thrown.
			if( null != inputStream ){
				try {
					inputStream.close();
				} catch (Exception e2) {
				}
			}
		}
		
		return response;
	}

	/**
	 * Follows the same walk as parseTicketResponse but on an entitlementsDetailsResponse root,
	 * which can also carry entitlements and integrators lists. ticketResponse is never null, while
	 * the two lists stay null when their elements are absent.
	 */
	public EntitlementsResponse parseEntitlementsResponse(InputStream inputStream) throws EntitlementParserException {
		
		EntitlementsResponse response = new EntitlementsResponse();
	    response.ticketResponse = new TicketResponse();
	    
		try{
			XmlPullParser parser = createParser( inputStream );
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");
	    
			while (parser.next() != XmlPullParser.END_TAG) {
	    		
				if (parser.getEventType() != XmlPullParser.START_TAG) {
	    			continue;
	    		}
	    		
	    		String name = parser.getName();
                
	    		if (name.equals("ticket")) {
	    			response.ticketResponse.ticket = readXmlTextNoFail(parser);
	    		} else if (name.equals("isLoggedIn")) {
	    		    response.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
	    		} else if (name.equals("entitlements")) {
	    			// The list parsers start on the list's start tag and return positioned on its
	    			// end tag, so this loop resumes at the next sibling.
	    			response.entitlements = parseEntitlements(parser);
	    		} else if (name.equals("integrators")) {
	    			response.integrators = parseIntegrators(parser);
	    		} else {
	    		    skipTag(parser);
	    		}                
	    	}
			
		} catch( IOException e ){
			throw new EntitlementParserException(e);
		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);
		} finally {
			if( null != inputStream ){
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		
		return response;
	}

	/**
	 * Parses the server error body and throws the matching receipt registration exception.
	 */
	public void throwReceiptRegistrationError( InputStream inputStream ) throws EntitlementException{

    	// Never returns normally: a matched receipt case logs and throws, otherwise the generic
    	// handler may throw, and the final throw covers whatever remains. Example: status 503 with
    	// STORE_DOWN throws STORE_DOWN, while 503 with any other code falls through to the generic
    	// handler, which logs an unavailable service and throws SERVICE_UNAVAILABLE.
    	ResponseError error = parseError(inputStream);

    	LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
    	payload.httpStatusCode = Integer.toString(error.responseCode);
    	// The builder is sent only in the matched cases below; on fall-through the generic handler
    	// builds and sends its own event, so a call sends at most one.
    	LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder()
    	        .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
    	        .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
    	        .setPayload(payload);
    	
    	switch(error.responseCode){
    		case 400:
    			if( "INVALID_PURCHASE".equals(error.errorCode) ){
    			    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_PURCHASE)
    			            .send();

    				throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, error.errorMessage, true);
        		} else if( "INVALID_BROKER".equals(error.errorCode) ){
    			    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_BROKER)
    			            .send();

        			throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, error.errorMessage, true);
        		} else if( PUBLICATION_CONFIGURATION.equals(error.errorCode) ){
                    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION)
                            .send();
                    
        			throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, error.errorMessage, true);
        		}
    			break;
    		case 503:
    			if ("STORE_DOWN".equals(error.errorCode)) {
    			    builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE)
    			            .send();

    				throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, error.errorMessage, true);
				}
    			break;
			default:
				break;
    	}
    	
    	// default case
    	throwGenericEntitlementError( error );    	    	   	
    	 	
		// Reached for statuses with no mapping, such as 402, or for a body without httpStatus,
		// which leaves the code at 0.
		throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	/**
	 * Parses the server error body and throws the matching entitlements retrieval exception.
	 */
	public void throwEntitlementsRetrievalError( InputStream inputStream ) throws EntitlementException{

    	// Only 503 with VERIFICATION_FAILED is specific to retrieval, and it throws without
    	// sending a log event; every other error takes the generic path and then the UNKNOWN_ERROR
    	// fallback.
    	ResponseError error = parseError(inputStream);
    	
    	// handle specific errors
    	switch( error.responseCode){
    		case 503:
    			if(VERIFICATION_FAILED.equals(error.errorCode)){
    				throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, error.errorMessage, true);
    			}
    			break;
			default:
				break;
    	}
    	
    	// default case
    	throwGenericEntitlementError(error);

		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	/**
	 * Parses the server error body of a failed ticket request and throws the matching exception.
	 */
	public void throwTicketParseError( InputStream inputStream ) throws EntitlementException{

    	// Ticket requests have no specific codes, so the error goes straight to the generic
    	// mapping, with UNKNOWN_ERROR as the fallback.
    	ResponseError error = parseError(inputStream);

    	throwGenericEntitlementError(error);

		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}

	/**
	 * Throws an exception for errors common to all entitlement requests; returns if none applies.
	 */
	private void throwGenericEntitlementError( ResponseError error ) throws EntitlementException{

    	// Statuses 401, 404, 500 and 503 always log and then throw. Status 400 throws only for
    	// INVALID_TICKET or INVALID_ARGUMENTS, and anything else returns so the caller can throw
    	// its own fallback.
    	LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
    	payload.httpStatusCode = Integer.toString(error.responseCode);
    	LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder()
    	        .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
    	        .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
    	        .setPayload(payload);

    	// handle generic errors based on http status code
       	switch( error.responseCode ){
	    	case 400:
	    		// These two 400 cases throw without sending a log event.
	    		if("INVALID_TICKET".equals(error.errorCode)){
	    			throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, error.errorMessage, true);
	    		} else if ("INVALID_ARGUMENTS".equals(error.errorCode)){
	    			throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, error.errorMessage, true);
	    		}
	    		break;
	    	case 401:
	         	builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.USER_NOT_SIGNED_IN)
	         	        .send();

	    		// This is the only case here that passes false as the exception's third argument.
	    		throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, error.errorMessage, false);
	    	// Statuses 404, 500 and 503 all log ENTITLEMENT_SERVICE_UNAVAILABLE but throw
	    	// different codes: NOT_FOUND, UNKNOWN_ERROR and SERVICE_UNAVAILABLE.
	    	case 404:
	         	builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
	         	        .send();

	    		throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, error.errorMessage, true);
	    	case 500:
	         	builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
	         	        .send();

                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage, true);
	    	case 503:
	         	builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
	         	        .send();

	    		throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, error.errorMessage, true);
	    	default:
	    		break;
    	}
	}
	
	/**
	 * Reads the http status, error code and error message from a server error body.
	 */
	private ResponseError parseError(InputStream inputStream )
			throws EntitlementException {
		
		// Fields keep their defaults when the body lacks the matching element, so a missing
		// httpStatus gives code 0, which no switch case maps.
		ResponseError error = new ResponseError();
		
		try {
			XmlPullParser parser = createParser( inputStream );
			// The root element's name is not checked, so any wrapper element is accepted.
			parser.nextTag();
	
	    	while (parser.next() != XmlPullParser.END_TAG) {
	    		if (parser.getEventType() != XmlPullParser.START_TAG) {
	    			continue;
	    		}
	    		
	    		String name = parser.getName();
                
	    		if (name.equals("httpStatus")) {
	    			// httpStatus is read as a decimal integer, for example 503.
	    			error.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
	    		} else if (name.equals("errorCode")) {
	    			error.errorCode = readXmlTextNoFail(parser);
	    		} else if (name.equals("errorMessage")) {
	    			error.errorMessage = readXmlTextNoFail(parser);
	    		} else {
	    		    skipTag(parser);
	    		}                
	    	}      		
		} catch (XmlPullParserException e) {
			// Pull-parser and IO failures become UNKNOWN_ERROR exceptions with a fixed message,
			// since the server's own message could not be read.
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");
		} catch (IOException e) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Trouble reading server error message");
		} finally {
			if( null != inputStream ){
				try {
					inputStream.close();
				} catch (Exception e2) {
				}
			}			
		}
		
		return error;
	}

	/**
	 * Parses the list of entitlements.
	 */
	private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException {
    	// Must be called on the entitlements start tag. It returns positioned on that element's
    	// end tag, with one item per entitlement child in document order, or an empty list if
    	// there are none.
    	parser.require(XmlPullParser.START_TAG, null, "entitlements");

    	List<Entitlement> entitlements = new ArrayList<Entitlement>();
    	
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}

    		String name = parser.getName();
    		
    		if (name.equals("entitlement"))
			{
    			entitlements.add( parseEntitlement(parser) );    
			} else {
    		    skipTag(parser);
    		}
    	}  
    	
		return entitlements;
	}
	
	/**
	 * Parses a single entitlement.
	 */
	private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
    	// Only productId, source and subscriberInfo are read, and fields stay unset when their
    	// child elements are absent.
    	parser.require(XmlPullParser.START_TAG, null, "entitlement");
    	Entitlement entitlement = new Entitlement();
    	
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}

    		String name = parser.getName();
    		
    		if( name.equals("productId") ) {
    		    entitlement.productId = readXmlTextNoFail(parser);
    		} else if (name.equals("source")) {
    		    // The source element is stored in the type field.
    		    entitlement.type = readXmlTextNoFail(parser);
    		} else if (name.equals("subscriberInfo")) {
    		    // Fills subscriberId and subscriberType on this same entitlement rather than
    		    // returning a new object.
    		    parseSubscriberInfo(entitlement, parser);
    		} else {
                skipTag(parser);
            }
    	}  
    	
		return entitlement;
	}
	
	/*
	 * Parses the list of integrators.
	 */
	private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		List<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();

		// Must start on the integrators start tag. Items keep document order, and the list is
		// empty rather than null when there are no integratorDetails children.
		parser.require(XmlPullParser.START_TAG, null, "integrators");
		
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}

    		String name = parser.getName();
    		
    		if (name.equals("integratorDetails"))
			{
    			integrators.add( parseIntegratorDetails(parser) );    			
			} else {
    		    skipTag(parser);
    		}
    	}  
    	
		return integrators;
	}
	
	/*
	 * Parses the details of a single integrator.
	 */
	private IntegratorDetails parseIntegratorDetails(XmlPullParser parser) throws XmlPullParserException, IOException {
		
    	// Reads integratorId into id along with authToken; other children are skipped, and missing
    	// ones leave the fields null.
    	parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
    	
    	IntegratorDetails integrator = new IntegratorDetails();
    	
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}

    		String name = parser.getName();
    		
    		if( name.equals("integratorId") )
    		{
    		    integrator.id = readXmlTextNoFail(parser);    			
    		} else if (name.equals("authToken")) {
    		    integrator.authToken= readXmlTextNoFail(parser);
    		} else {
                skipTag(parser);
            }
    	}  
    	
		return integrator;
	}
	
	/**
	 * Reads the subscriber id and type into the given entitlement.
	 */
	private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException {
    	// Must be called on the subscriberInfo start tag; its id and type children map to
    	// subscriberId and subscriberType.
    	parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");
    	
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}

    		String name = parser.getName();
    		
    		if( name.equals("id") ) {
    		    entitlement.subscriberId = readXmlTextNoFail(parser);
    		} else if (name.equals("type")) {
    		    entitlement.subscriberType = readXmlTextNoFail(parser);
    		} else {
                skipTag(parser);
            }
    	}  
    }
	
	/**
	 * Holds the three values read from an error body, and the defaults apply when an element is
	 * missing.
	 */
	private class ResponseError {
		public int responseCode = 0;
		public String errorCode = "";
		public String errorMessage = "";
	}
}
