/*
 * Signs a user in against the direct entitlement server and returns the parsed token, HTTP code
 * and error code. getToken reads the endpoint and API version from SettingsService, builds request
 * parameters from the credentials and DeviceUtils, and for version 2 has DirectEntitlementParser
 * build an XML body instead. HttpUtils opens the connection, and a successful reply is handed to
 * the parser. Empty credentials, a missing endpoint or no connection are logged and give back the
 * default response, whose httpResponseCode is -1.
 */
package com.prilano.sport.entitlement;

import com.google.common.base.Strings;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.HttpUtils;
import com.prilano.sport.utils.UriUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service responsible for communicate with the direct entitlement server and
 * obtain a token.
 */
@Singleton
public class DirectEntitlementService {

    private HttpUtils _httpUtils;
    private SettingsService _settingsService;
    private DeviceUtils _deviceUtils;
    /**
     * The same parser both builds the version 2 body and reads the server's reply.
     */
    private DirectEntitlementParser _xmlParser;

    /**
     * Constructor, with all dependencies injected.
     * @param httpUtils HttpUtils store.
     * @param settingsService Settings store.
     * @param deviceUtils Device utilities.
     */
    @Inject
    public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils,
            SettingsService settingsService, DeviceUtils deviceUtils, DirectEntitlementParser xmlParser) {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }

    /**
     * Obtain a token from the direct entitlement server.
     * @param username Username.
     * @param password Password.
     * @return Response obtained from the direct entitlement server.
     */
    public DirectEntitlementResponse getToken(String username, String password) throws Exception {
        List<NameValuePair> params;
        String payload = null;
        DirectEntitlementResponse result = new DirectEntitlementResponse();
        HttpURLConnection c = null;

        // check preconditions
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
            // Returns without any network call, so the caller sees httpResponseCode -1 and a null
            // token.
            return result;
        }

        params = new ArrayList<NameValuePair>();

        String httpVerb = "GET";

        // select endpoint based on configured API version
        int apiVersion = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
        // Version 1 sends the credentials as emailAddress and password parameters over GET;
        // version 2 sends them in an XML body over POST; any other value adds neither, leaving
        // only the common parameters and GET.
        if (apiVersion == 1) {
            params.add(new BasicNameValuePair("emailAddress", username));
            params.add(new BasicNameValuePair("password", password));
        } else if (apiVersion == 2) {
            httpVerb = "POST";
            payload = _xmlParser.createCredentialsPayload(username, password);
        }

        // add common params
        params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
        params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
        params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

        // Make actual call
        try {
            String endPoint =
                    _settingsService.getString("Endpoints/DirectEntitlement");
            if (!Strings.isNullOrEmpty(endPoint)) {
                // Make request to direct entitlement server
                List<Header> headers = new ArrayList<Header>();
                headers.add(new BasicHeader("Accept", "application/xml"));
                // The endpoint gets /SignInWithCredentials appended, and payload stays null except
                // for version 2.
                c =
                        _httpUtils.createConnection(
                                UriUtils.combinePathParts(endPoint, "/SignInWithCredentials"),
                                params, payload, headers, "application/xml", httpVerb, 0);
                if (c != null) {
                    c.connect();

                    // parse direct entitlement server response
                    int responseCode = c.getResponseCode();

                    // Only a successful code leads to parsing; its result replaces the default
                    // object, and parser exceptions leave the method through its throws clause.
                    if (HttpUtils.isHttpSuccessful(responseCode)) {
                        InputStream in = c.getInputStream();
                        result = _xmlParser.parseSignInResponse(in);
                    } else {
                        // The code is recorded while token and errorCode stay null, so a 401 gives
                        // httpResponseCode 401 and no token.
                        result.httpResponseCode = responseCode;
                        // unsuccessful response
                        DpsLog.e(
                                DpsLogCategory.ENTITLEMENT,
                                "Unsuccessful response code [%d] received from direct entitlement server.",
                                responseCode);
                    }
                } else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", endPoint);
                }
            } else {
                DpsLog.e(DpsLogCategory.ENTITLEMENT,
                        "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
            }
        } finally {
            if (c != null) {
                // Runs on every path once a connection exists, including when parsing throws.
                c.disconnect();
            }
        }

        // Guards against a null from the parse step so the caller always receives an object.
        if (result == null) {
            result = new DirectEntitlementResponse();
        }

        return result;
    }
}
