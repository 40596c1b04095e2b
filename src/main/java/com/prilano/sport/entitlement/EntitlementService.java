/*
 * Keeps the entitlement ticket, signed-in flag, user name and direct entitlement token in shared
 * preferences, and refreshes them from every entitlement server answer. Each request starts from
 * createParams and goes through call, which returns a buffered 2xx body or throws the error the
 * parser maps for that kind of call. The answer then ends in keep or store. store is the only
 * writer of the preferences: it compares the signed-in state and token before and after, and fires
 * each signal once per change, outside its lock. Renewals queued by the two queue methods run on
 * the background executor, serialised by _renewalLock.
 */
package com.prilano.sport.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.entitlement.exceptions.EntitlementException;
import com.prilano.sport.purchasing.Receipt;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.HttpUtils;
import com.prilano.sport.utils.SharedPreferencesFactory;
import com.prilano.sport.utils.UriUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Client of the entitlement server (Endpoints/EntitlementOrigin), and the sign-in provider when an
 * AccountId is set. Every call sends the ticket held (or none: the server then gives this device an
 * anonymous one) with deviceId and accountId, and keeps the ticket the answer carries:
 * signIn (POST emailAddress+password, or authToken from the direct entitlement server) and ticket
 * (renew for this device) answer a ticket response; entitlements [productIds=a,b] answers
 * entitlementsDetailsResponse; registerReceipt (POST folioId) and registerSubscriptionReceipt
 * (POST) with productId, purchaseToken, marketplace and receipt answer a ticket response. Errors
 * come as EntitlementXmlParser's error bodies.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
    /**
     * Preference keys; the value stored under TICKET is what every request sends as ticket.
     */
    private static final String TICKET = "entitlementTicket";
    private static final String IS_LOGGED_IN = "isLoggedIn";
    private static final String USER_NAME = "userName";
    private static final String TOKEN = "authToken";

    /**
     * Chooses which parser method turns an error body into an exception in call.
     */
    private enum Call { TICKET, ENTITLEMENTS, RECEIPT }

    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    @Inject EntitlementXmlParser _xmlParser;
    @Inject DirectEntitlementService _directEntitlementService;
    @Inject DeviceUtils _deviceUtils;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject BackgroundExecutor _backgroundExecutor;

    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
    private final SignalFactory.SignalImpl<String> _tokenChangedSignal;

    // Renewals run one at a time: the server drops a ticket once renewed, so a second renewal of the
    // same ticket would fail and sign the user out.
    private final Object _renewalLock = new Object();
    /**
     * A failed renewal is only logged; if the server rejected the ticket as invalid, call has
     * already signed the user out.
     */
    private final Runnable _ticketRenewal = new Runnable() {
        @Override
        public void run() {
            synchronized (_renewalLock) {
                try {
                    keep(parseTicket(call("ticket", createParams(), "GET", Call.TICKET)));
                } catch (EntitlementException e) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Could not renew the entitlement ticket");
                }
            }
        }
    };

    @Inject
    public EntitlementService(SignalFactory signalFactory) {
        _authenticationChangedSignal = signalFactory.createSignal();
        _tokenChangedSignal = signalFactory.createSignal();
    }

    @Override
    public synchronized boolean isAuthenticated() {
        // Both the flag and a ticket are needed, so an anonymous ticket alone does not count as
        // signed in.
        return getPreferences().getBoolean(IS_LOGGED_IN, false) && getTicket() != null;
    }

    /**
     * Signs in with email and password; when Endpoints/DirectEntitlement is set these go to the
     * direct entitlement server first, and its token signs in. deviceId null means this device.
     */
    @Override
    public boolean authenticate(String id, String credentials, String deviceId) throws Exception {
        List<NameValuePair> params = createParams();
        String token = null;
        // An empty or missing DirectEntitlement endpoint sends email and password straight to
        // signIn.
        if (!Strings.isNullOrEmpty(_settingsService.getString("Endpoints/DirectEntitlement"))) {
            DirectEntitlementResponse direct;
            try {
                direct = _directEntitlementService.getToken(id, credentials);
            } catch (IOException e) {
                throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Could not reach the direct entitlement server", e, true);
            }
            if (Strings.isNullOrEmpty(direct.token)) {
                // A 5xx status counts as temporary: 503 gives SERVICE_UNAVAILABLE, while 401 gives
                // INVALID_CREDENTIALS.
                boolean temporary = direct.httpResponseCode >= 500;
                throw new EntitlementException(temporary ? ViewerExceptionCode.SERVICE_UNAVAILABLE
                        : ViewerExceptionCode.INVALID_CREDENTIALS,
                        "Direct entitlement sign-in failed: " + direct.httpResponseCode + " " + direct.errorCode, temporary);
            }
            token = direct.token;
            // Only the token goes to the entitlement server on this path, never the password.
            params.add(new BasicNameValuePair("authToken", token));
        } else {
            params.add(new BasicNameValuePair("emailAddress", id));
            params.add(new BasicNameValuePair("password", credentials));
        }
        if (deviceId != null) {
            params.add(new BasicNameValuePair("deviceId", deviceId));
        }
        // Errors from signIn are mapped as ticket errors.
        TicketResponse response = parseTicket(call("signIn", params, "POST", Call.TICKET));
        // User name and token are stored only for a signed-in answer; otherwise the new ticket is
        // kept with both cleared.
        store(response.ticket, response.isLoggedIn, response.isLoggedIn ? id : null, response.isLoggedIn ? token : null);
        return response.isLoggedIn;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedChangedSignal() {
        return _tokenChangedSignal;
    }

    /** Forgets the user; the next call gets this device an anonymous ticket. */
    @Override
    public void logout() {
        // Fires false if the user was signed in, and fires the token signal with null if a token
        // was held.
        store(null, false, null, null);
    }

    public List<Entitlement> getEntitlements() throws EntitlementException {
        return getEntitlements(null);
    }

    /** The entitlements of the ticket held, limited to productIds unless null. */
    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
        List<NameValuePair> params = createParams();
        if (productIds != null) {
            // Ids are joined with commas, so [a, b] gives productIds=a,b; an empty list sends an
            // empty productIds.
            params.add(new BasicNameValuePair("productIds", Joiner.on(',').join(productIds)));
        }
        EntitlementsResponse response;
        try {
            response = _xmlParser.parseEntitlementsResponse(call("entitlements", params, "GET", Call.ENTITLEMENTS));
        } catch (EntitlementParserException e) {
            throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Could not read the entitlements", e);
        }
        keep(response.ticketResponse);
        // An answer without entitlements gives an empty list, never null.
        return response.entitlements != null ? response.entitlements : new ArrayList<Entitlement>();
    }

    public void registerReceipt(String folioId, Receipt receipt) throws EntitlementException {
        List<NameValuePair> params = createReceiptParams(receipt);
        params.add(new BasicNameValuePair("folioId", folioId));
        // The ticket in the answer replaces the one held, as after every call.
        keep(parseTicket(call("registerReceipt", params, "POST", Call.RECEIPT)));
    }

    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException {
        // Unlike registerReceipt, no folioId is sent.
        keep(parseTicket(call("registerSubscriptionReceipt", createReceiptParams(receipt), "POST", Call.RECEIPT)));
    }

    public String getTicket() {
        return getPreferences().getString(TICKET, null);
    }

    /** The direct entitlement server's token of the signed-in user, or null. */
    public String getToken() {
        return getPreferences().getString(TOKEN, null);
    }

    public String getUserName() {
        return getPreferences().getString(USER_NAME, null);
    }

    /** Registers this device's id with the ticket held (the id may differ after an upgrade). */
    public void queueReregisterDevice() {
        // The renewal sends this device's current id through createParams.
        _backgroundExecutor.execute(_ticketRenewal);
    }

    /** Has the server confirm the signed-in user with a fresh ticket. */
    public void queueAuthenticate() {
        // Runs the same renewal as queueReregisterDevice; keep signs the user out if the fresh
        // ticket is not a signed-in one.
        _backgroundExecutor.execute(_ticketRenewal);
    }

    private List<NameValuePair> createParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String ticket = getTicket();
        // Without a ticket the parameter is left out, which the server answers with an anonymous
        // ticket.
        if (ticket != null) {
            params.add(new BasicNameValuePair("ticket", ticket));
        }
        params.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));
        params.add(new BasicNameValuePair("accountId", Strings.nullToEmpty(_settingsService.getString("AccountId"))));
        return params;
    }

    private List<NameValuePair> createReceiptParams(Receipt receipt) {
        List<NameValuePair> params = createParams();
        params.add(new BasicNameValuePair("productId", receipt.productId));
        params.add(new BasicNameValuePair("purchaseToken", receipt.purchaseToken));
        params.add(new BasicNameValuePair("marketplace", String.valueOf(receipt.marketplace)));
        // The whole receipt is sent in its toString form, alongside the separate productId and
        // purchaseToken fields.
        params.add(new BasicNameValuePair("receipt", receipt.toString()));
        return params;
    }

    /**
     * The body of a 2xx answer; any other answer is thrown as the parser maps it for that call. A
     * ticket the server no longer knows is dropped.
     */
    private InputStream call(String request, List<NameValuePair> params, String method, Call call)
            throws EntitlementException {
        String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), request);
        HttpURLConnection connection = _httpUtils.createConnection(url, null, params, method);
        if (connection == null) {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No connection for " + url, true);
        }
        try {
            if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                // Buffered because the connection is disconnected in the finally block before the
                // caller parses the body.
                return new ByteArrayInputStream(ByteStreams.toByteArray(connection.getInputStream()));
            }
            InputStream error = connection.getErrorStream();
            // A missing error stream is replaced by an empty one, so the parser always gets input
            // to map.
            error = error != null ? error : new ByteArrayInputStream(new byte[0]);
            if (call == Call.TICKET) {
                // The throw methods are expected to throw; if one returns instead, the
                // UNKNOWN_ERROR below is thrown.
                _xmlParser.throwTicketParseError(error);
            } else if (call == Call.ENTITLEMENTS) {
                _xmlParser.throwEntitlementsRetrievalError(error);
            } else {
                _xmlParser.throwReceiptRegistrationError(error);
            }
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unmapped answer from " + url);
        } catch (IOException e) {
            // EntitlementException is caught separately below, so only transport failures become
            // NETWORK_UNAVAILABLE here.
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Could not reach " + url, e, true);
        } catch (EntitlementException e) {
            // A rejected ticket is dropped before rethrowing, so the next call goes without a
            // ticket and gets a fresh anonymous one.
            if (e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
                logout();
            }
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private TicketResponse parseTicket(InputStream in) throws EntitlementException {
        try {
            return _xmlParser.parseTicketResponse(in);
        } catch (EntitlementParserException e) {
            throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Could not read the ticket", e);
        }
    }

    /** Takes the ticket of an answer; the user stays signed in only while the server says so. */
    private void keep(TicketResponse response) {
        boolean loggedIn = response.isLoggedIn;
        // Name and token survive only while the server still reports a signed-in user; an answer
        // with isLoggedIn false clears both and fires the authentication signal with false.
        store(response.ticket, loggedIn, loggedIn ? getUserName() : null, loggedIn ? getToken() : null);
    }

    private void store(String ticket, boolean isLoggedIn, String userName, String token) {
        boolean wasAuthenticated;
        boolean isAuthenticated;
        boolean tokenChanged;
        // Reading the old state, writing, and reading the new state share one lock, so concurrent
        // stores cannot interleave; the signals fire after the lock is released.
        synchronized (this) {
            wasAuthenticated = isAuthenticated();
            tokenChanged = !Objects.equal(token, getToken());
            // emptyToNull makes an empty ticket count as no ticket, so isAuthenticated turns false
            // for it.
            getPreferences().edit().putString(TICKET, Strings.emptyToNull(ticket)).putBoolean(IS_LOGGED_IN, isLoggedIn)
                    .putString(USER_NAME, userName).putString(TOKEN, token).commit();
            // commit writes synchronously, so this check already sees the values just written.
            isAuthenticated = isAuthenticated();
        }
        if (wasAuthenticated != isAuthenticated) {
            _authenticationChangedSignal.dispatch(isAuthenticated);
        }
        if (tokenChanged) {
            // Dispatched with the new token, which is null after a sign-out.
            _tokenChangedSignal.dispatch(token);
        }
    }

    private SharedPreferences getPreferences() {
        // Kept separate from DistributionPrefs, so the two services' tickets never mix.
        return _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
    }
}
