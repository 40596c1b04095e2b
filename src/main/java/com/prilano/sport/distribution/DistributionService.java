/*
 * Talks to the fulfillment server for folio lists, download checks, manifests, part archives and
 * preview images, and in content viewer mode also signs users in. Every request builds its form
 * parameters through createParams, which takes either the ticket this class keeps in its own
 * preferences or the entitlement service's ticket, depending on the mode. Most calls go through
 * fetch, which buffers a 2xx body and returns null for any other status. requestFolios and
 * getConnectionForPartDownload open their own connections because they need headers or ranged
 * reads. The own ticket lives in shared preferences, and every change of signed-in state is
 * broadcast once through the authentication signal.
 */
package com.prilano.sport.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.FolioPart;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.HttpUtils;
import com.prilano.sport.utils.SharedPreferencesFactory;
import com.prilano.sport.utils.UriUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Client of the fulfillment server (the requests are listed in DistributionXmlParser). In the
 * content viewer mode (no AccountId) it is also the sign-in provider and its own ticket names the
 * user; otherwise requests carry the entitlement service's ticket. Failures are logged and answered
 * with null or false, as the download operations expect.
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

    /**
     * Result of a folio list request. Whenever requestFolios returns one, responseCode holds the
     * server's status, because it is set before any reading that can fail; -1 is only the initial
     * value.
     */
    public static class GetFoliosResponse {
        public List<FolioDescriptor> descriptors = null;
        public int responseCode = -1;
        /**
         * Set on a 401. When this class held its own ticket, the sign-out has already happened by
         * the time the caller sees this flag.
         */
        public boolean ticketIsExpired = false;
        /**
         * The Last-Modified header of a successful answer, which getFolios can take back as
         * lastModified to send If-Modified-Since.
         */
        public String lastModified = null;

        @Override
        public String toString() {
            // Logs the number of descriptors rather than the descriptors themselves.
            return Objects.toStringHelper(this).add("responseCode", responseCode)
                    .add("ticketIsExpired", ticketIsExpired).add("lastModified", lastModified)
                    .add("descriptors", descriptors == null ? null : descriptors.size()).toString();
        }
    }

    /**
     * These fields are filled by field injection after construction, so none of them may be used
     * in the constructor.
     */
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    @Inject DistributionXmlParser _parser;
    @Inject DeviceUtils _deviceUtils;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject EntitlementService _entitlementService;
    @Inject BitmapFactory _bitmapFactory;

    /**
     * Created in the constructor because it is final; it fires true on sign-in and false on
     * sign-out of the own ticket only.
     */
    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;

    @Inject
    public DistributionService(SignalFactory signalFactory) {
        _authenticationChangedSignal = signalFactory.createSignal();
    }

    /*---- sign-in (content viewer mode) ----*/

    @Override
    public boolean isAuthenticated() {
        // Signed in exactly when the own ticket preference holds a value; the entitlement
        // service's ticket plays no part here.
        return getOwnTicket() != null;
    }

    @Override
    public boolean authenticate(String id, String credentials, String deviceId) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("emailAddress", id));
        params.add(new BasicNameValuePair("password", credentials));
        // An explicit deviceId wins; null falls back to this device's id.
        params.add(new BasicNameValuePair("deviceId", deviceId != null ? deviceId : _deviceUtils.getDeviceId()));
        // fetch throws IOException when no connection can be made, which leaves the stored ticket
        // as it was; a non-2xx answer such as a 401 for wrong credentials returns null instead.
        InputStream answer = fetch(origin("signIn"), params, "POST");
        // A null answer, or an answer whose user is not signed in, clears the own ticket, so a
        // failed sign-in also signs out a previous user. A parse error propagates before anything
        // is stored.
        setOwnTicket(answer != null ? _parser.parseTicket(answer) : null);
        return isAuthenticated();
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    @Override
    public void logout() {
        // Clearing the ticket fires the signal with false only if a ticket was held.
        setOwnTicket(null);
    }

    /*---- folios ----*/

    public GetFoliosResponse getFolios(String lastModified, String renditions) {
        List<NameValuePair> params = createParams();
        if (renditions != null) {
            params.add(new BasicNameValuePair("renditions", renditions));
        }
        return requestFolios(params, lastModified);
    }

    public GetFoliosResponse getFolio(String productId) {
        List<NameValuePair> params = createParams();
        params.add(new BasicNameValuePair("productId", productId));
        // Passes no lastModified, so a single folio is always fetched in full rather than as a
        // conditional request.
        return requestFolios(params, null);
    }

    /** Null when the server could not be reached; descriptors stay null when the answer could not be read. */
    private GetFoliosResponse requestFolios(List<NameValuePair> params, String lastModified) {
        GetFoliosResponse response = new GetFoliosResponse();
        // Opened here rather than through fetch because the If-Modified-Since request header and
        // the Last-Modified response header are needed.
        HttpURLConnection connection = _httpUtils.createConnection(origin("folios"), params);
        // Having no connection is reported as null, the same as an I/O failure, whereas fetch
        // throws in this case.
        if (connection == null) {
            return null;
        }
        try {
            // A null or empty lastModified sends an unconditional request.
            if (!Strings.isNullOrEmpty(lastModified)) {
                connection.setRequestProperty("If-Modified-Since", lastModified);
            }
            // Reading the status sends the request, so the header above must be set before this
            // line; HttpURLConnection refuses request properties once connected.
            response.responseCode = connection.getResponseCode();
            // Any status that is neither successful nor 401 leaves descriptors null, and only
            // responseCode tells what happened.
            if (HttpUtils.isHttpSuccessful(response.responseCode)) {
                response.lastModified = connection.getHeaderField("Last-Modified");
                response.descriptors = _parser.parseFolios(connection.getInputStream());
            } else if (response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                response.ticketIsExpired = true;
                // Only the ticket this class holds is dropped; in account mode the ticket came
                // from the entitlement service and is left untouched.
                if (getOwnTicket() != null) {
                    logout();
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Could not get the folio list");
            return null;
        } catch (DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Could not read the folio list");
        } finally {
            // Runs on every path; parseFolios has already consumed the body by this point.
            connection.disconnect();
        }
        return response;
    }

    /*---- download ----*/

    public boolean verifyDownloadAllowed() {
        try {
            // A non-2xx answer gives a null stream and so false, the same result as an error.
            InputStream answer = fetch(origin("downloadAllowed"), createParams(), "GET");
            return answer != null && _parser.parseBoolean(answer, "downloadAllowed");
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Could not verify the download quota");
            return false;
        }
    }

    /** Null when the server refuses the folio to this ticket or cannot be asked. */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
        List<NameValuePair> params = createParams();
        params.add(new BasicNameValuePair("folioId", folio.getId()));
        // A folio without a product id sends an empty productId rather than leaving the parameter
        // out.
        params.add(new BasicNameValuePair("productId", Strings.nullToEmpty(folio.getProductId())));
        try {
            InputStream answer = fetch(origin("verifyEntitlement"), params, "GET");
            // The parser throws when the answer has no folio or no nonce, and that also ends up as
            // null here.
            return answer != null ? _parser.parseEntitlementVerification(answer) : null;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Could not verify the entitlement to %s", folio);
            return null;
        }
    }

    /** The folio with its sections and parts, or null. */
    public FolioDescriptor retrieveManifest(Folio folio) {
        return retrieveFolio("manifest", folio);
    }

    /** The folio's own fields (no parts), or null. */
    public FolioDescriptor retrieveMetadata(Folio folio) {
        FolioDescriptor descriptor = retrieveFolio("metadata", folio);
        if (descriptor != null) {
            // Marks the descriptor as carrying no parts, a flag retrieveManifest never sets.
            descriptor.updateOnly = true;
        }
        return descriptor;
    }

    private FolioDescriptor retrieveFolio(String request, Folio folio) {
        List<NameValuePair> params = createParams();
        params.add(new BasicNameValuePair("folioId", folio.getId()));
        // Both manifest and metadata requests ask for the folio's current server version.
        params.add(new BasicNameValuePair("version", String.valueOf(folio.getCurrentServerVersion())));
        try {
            InputStream answer = fetch(origin(request), params, "GET");
            return answer != null ? _parser.parseFolio(answer) : null;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Could not get the %s of %s", request, folio);
            return null;
        }
    }

    /**
     * The nonce comes from the EntitlementVerificationResponse of the same folio; the result is
     * true only when the server answers true.
     */
    public boolean sendDownloadComplete(Folio folio, String nonce) {
        List<NameValuePair> params = createParams();
        params.add(new BasicNameValuePair("folioId", folio.getId()));
        params.add(new BasicNameValuePair("nonce", nonce));
        try {
            InputStream answer = fetch(origin("downloadComplete"), params, "POST");
            return answer != null && _parser.parseBoolean(answer, "downloadComplete");
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Could not send download complete for %s", folio);
            return false;
        }
    }

    /** An unopened connection to the part's archive, asking for the bytes from offset on. */
    public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long offset) {
        // Part archives come from FulfillmentEdge, not FulfillmentOrigin. Ids are URI-encoded, so
        // folio "f 1" and part "a" give parts/f%201/a.zip.
        String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentEdge"),
                "parts/" + Uri.encode(part.getFolio().getId()) + "/" + Uri.encode(part.getId()) + ".zip");
        List<NameValuePair> params = createParams();
        params.add(new BasicNameValuePair("version", String.valueOf(part.getCurrentServerVersion())));
        // The caller owns the returned connection and opens and disconnects it itself.
        return _httpUtils.createConnection(url, params, offset);
    }

    /*---- previews ----*/

    public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
        // Portrait picks the portrait preview version; every other orientation value, landscape
        // included, picks the landscape one.
        int version = orientation == Orientation.PORTRAIT ? folio.getPortraitPreviewVersion()
                : folio.getLandscapePreviewVersion();
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/ExplodedContentService"),
                "previews/" + Uri.encode(folio.getId()) + "/" + version + "/"
                        + orientation.name().toLowerCase(Locale.US) + ".png");
    }

    /** The preview decoded at full size, or null. */
    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) {
        try {
            // Preview URLs carry no parameters, so neither a ticket nor a device id is sent.
            InputStream answer = fetch(getLibraryPreviewURL(folio, orientation), null, "GET");
            if (answer != null) {
                // The body is already buffered by fetch; it is copied into an array so it can be
                // decoded in one call.
                byte[] png = ByteStreams.toByteArray(answer);
                return _bitmapFactory.decodeByteArray(png, 0, png.length);
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Could not get the preview of %s", folio);
        }
        return null;
    }

    /*---- helpers ----*/

    private String origin(String request) {
        // Every request name is a path under FulfillmentOrigin, for example folios or signIn.
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentOrigin"), request);
    }

    private List<NameValuePair> createParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // accountId is always sent, as an empty string when no AccountId is set.
        params.add(new BasicNameValuePair("accountId", Strings.nullToEmpty(_settingsService.getString("AccountId"))));
        // The mode decides whose ticket identifies the user; with no ticket, the parameter is left
        // out.
        String ticket = _settingsService.isAdobeContentViewer() ? getOwnTicket() : _entitlementService.getTicket();
        if (ticket != null) {
            params.add(new BasicNameValuePair("ticket", ticket));
        }
        params.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));
        return params;
    }

    /** The body of a 2xx answer, or null (logged) for any other status. */
    private InputStream fetch(String url, List<NameValuePair> params, String method) throws IOException {
        HttpURLConnection connection = _httpUtils.createConnection(url, null, params, method);
        // Having no connection is an exception rather than a null answer, so the callers' catch
        // blocks log it.
        if (connection == null) {
            throw new IOException("No connection for " + url);
        }
        try {
            int responseCode = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(responseCode)) {
                DpsLog.w(DpsLogCategory.DISTRIBUTION, "Response code %d from %s", responseCode, url);
                return null;
            }
            // The body is copied into memory because the connection is disconnected in the finally
            // block before the caller reads it.
            return new ByteArrayInputStream(ByteStreams.toByteArray(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private SharedPreferences getPreferences() {
        return _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE);
    }

    private String getOwnTicket() {
        return getPreferences().getString("ticket", null);
    }

    /**
     * The check and the write share one lock, so concurrent changes are serialised. The signal
     * fires outside the lock and only when the signed-in state flips; for example, logging out
     * with no ticket fires nothing.
     */
    private void setOwnTicket(String ticket) {
        boolean wasAuthenticated;
        synchronized (this) {
            wasAuthenticated = isAuthenticated();
            // commit writes synchronously, so isAuthenticated sees the new value at once; putting
            // a null string removes the key.
            getPreferences().edit().putString("ticket", ticket).commit();
        }
        if (wasAuthenticated != (ticket != null)) {
            _authenticationChangedSignal.dispatch(ticket != null);
        }
    }
}
