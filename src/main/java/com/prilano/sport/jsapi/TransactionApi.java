/*
 * Bridges JavaScript transaction requests to native library operations and reports their progress
 * back as JSON. add turns a JS transaction of a named type into an Operation from
 * OperationFactory, registers it in _allOperations and attaches signal handlers; call finds the
 * operation by the id in its path and starts, pauses, resumes, cancels or suspends it. The
 * handlers built in init turn state changes, download progress and removal into updates under
 * _allTransactions, and removal ends in operationComplete, which drops the operation and sends any
 * error code. init must run before any registration, and getInitJson re-announces operations
 * already running in OperationManager.
 */
package com.prilano.sport.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;
import com.prilano.sport.LibraryActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.entitlement.exceptions.EntitlementException;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.BaseFolioDownload;
import com.prilano.sport.library.operation.FolioArchive;
import com.prilano.sport.library.operation.FolioDownload;
import com.prilano.sport.library.operation.FolioDownloadProgress;
import com.prilano.sport.library.operation.FolioPurchase;
import com.prilano.sport.library.operation.FolioUpdate;
import com.prilano.sport.library.operation.GetFolioInfo;
import com.prilano.sport.library.operation.LibraryUpdate;
import com.prilano.sport.library.operation.LoadPreview;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.OperationFactory;
import com.prilano.sport.library.operation.OperationManager;
import com.prilano.sport.library.operation.OperationOwner;
import com.prilano.sport.library.operation.OperationState;
import com.prilano.sport.library.operation.ViewFolio;
import com.prilano.sport.library.operation.exceptions.DistributionException;
import com.prilano.sport.library.operation.exceptions.FolioDownloadException;
import com.prilano.sport.library.operation.exceptions.ManifestRetrievalFailedException;
import com.prilano.sport.library.operation.exceptions.MetadataRetrievalFailedException;
import com.prilano.sport.library.operation.exceptions.NetworkUnavailableException;
import com.prilano.sport.library.operation.exceptions.OperationException;
import com.prilano.sport.library.operation.exceptions.PartDownloadException;
import com.prilano.sport.library.operation.exceptions.PurchasingException;
import com.prilano.sport.library.operation.exceptions.SectionDownloadException;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to process user activity update the library model transaction
 * it listens to user actions send to App and execute operations.
 * Filtering the responses using the mediator id will keep other mediators in the same webview informed of updates
 */
@Singleton
public class TransactionApi extends JsApiService
{
    /**
     * Supplies the folio map used to resolve an incoming folio id, and the current state-changing
     * operation that gates library-wide transactions.
     */
    @Inject
    LibraryModel _libraryModel;

    @Inject
    AuthenticationProvider _authenticationProvider;

    /**
     * Creates every operation that add hands out; each factory call receives the JS transaction
     * id.
     */
    @Inject
    OperationFactory _libraryOperationFactory;

    /**
     * Read only by getInitJson, to find operations that were already running when the bridge was
     * activated.
     */
    @Inject
    OperationManager _operationManager;

    /**
     * Executor handed to Operation.start when JS calls start.
     */
    @Inject
    BackgroundExecutor _executor;

    /**
     * Operations this bridge tracks, keyed by transaction id; filled by registerSignalHandler,
     * read by call, and cleared entry by entry in operationComplete.
     */
    protected Map<String, Operation<?>> _allOperations;
    /**
     * The handlers stay null until init runs; registerSignalHandler attaches them to operations
     * and onOperationRemove detaches them again.
     */
    private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
    private Signal.Handler<Operation<Void>> _operationRemovedHandler;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;

    @Inject
    public TransactionApi()
    {
        _allOperations = new HashMap<String, Operation<?>>();
    }

    @Override
    public String getName()
    {
        // This name prefixes every path the bridge uses, such as
        // transactionManager._allTransactions, and the prefix that call strips from action.path
        // assumes it.
        return "transactionManager";
    }

    @Override
    public JSONObject onActivate()
    {
        // init runs before the superclass activation because registerSignalHandler attaches the
        // handler fields that init creates; each activation builds fresh handler instances.
        init();
        return super.onActivate();
    }

    private void init()
    {
        // Generic operations and downloads get separate handlers because their signals carry
        // different progress types, but both sets forward to the same onOperationRemove and
        // onOperationStateChange.
        _operationRemovedHandler = new Signal.Handler<Operation<Void>>()
        {
            @Override
            public void onDispatch(Operation<Void> operation)
            {
                onOperationRemove(operation);
            }
        };
        _operationStateChangeHandler = new Signal.Handler<Operation<Void>>()
        {
            @Override
            public void onDispatch(Operation<Void> operation)
            {
                onOperationStateChange(operation);
            }
        };

        _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                onOperationRemove(operation);
            }
        };
        _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                onOperationStateChange(operation);
            }
        };
        _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            // Starts at -1 so the first event with a non-negative ratio is sent. One handler
            // instance, and therefore one last value, serves every download the handler is
            // attached to.
            private int _lastProgress = -1;

            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {

                FolioDownloadProgress progress;
                try
                {
                    progress = operation.getProgress();
                    // Progress in tenths of a percent, used only to suppress repeats: 250 of 1000
                    // bytes gives 1000.0*250/1000 = 250, and later events that still truncate to
                    // 250 are skipped.
                    int p = (int)(1000.0*progress.getBytesDownloaded()/progress.getTotalBytes());

                    // Only send overall progress if it has changed
                    if(p != _lastProgress)
                    {
                        _lastProgress = p;

                        JSONObject data = new JSONObject();
                        data.put("step", getDownloadStep(operation));
                        // The value sent is the float percentage from normalizeProgress, not the
                        // tenths used for change detection.
                        data.put("progress", normalizeProgress(progress));

                        sendTransactionUpdate(data, operation);
                    }
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
    }


    @Override
    protected JSONObject getInitJson()
    {
        // Returns null if any JSON step fails, discarding a partly built object.
        JSONObject obj = null;
        try
        {
            obj = new JSONObject();
            obj.put("path", getName());

            JSONObject object = new JSONObject();
            JSONArray currentTransactions = new JSONArray();

            // Get current operations running and let the js know about them.
            List<Operation<?>> operations = new ArrayList<Operation<?>>(_operationManager.getCurrentOperations().values());
            // The operations are copied into a list first, so the loop works on a snapshot of the
            // manager's map. Only folio-owned operations are announced, and each one is also
            // registered so that its later signals reach JS.
            for(Operation<?> op : operations)
            {
                OperationOwner opOwner = op.getOwner();
                if(opOwner != null && opOwner instanceof Folio)
                {
                    Folio folio = (Folio)opOwner;
                    JSONObject data = getOperationPropsJSON(op);
                    // Each entry carries the fields a JS add would send (id, folio id and type) on
                    // top of the current state properties.
                    data.put("id", op.getId());
                    data.put("folio", folio.getId());
                    data.put("type", getOperationType(op));
                    currentTransactions.put(data);

                    // Registering under op.getId() lets call find these operations by the same id
                    // later.
                    registerSignalHandler(op.getId(), op);
                }
            }
            object.put("_allTransactions", currentTransactions);
            // Resulting shape: {path: transactionManager, update: {_allTransactions: [entries]}}.
            obj.put("update", object);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            obj = null;
        }

        return obj;
    }

    @Override
    protected void add(JsApiAction action)
    {
        try
        {
            // operation stays null when the type is unknown or its precondition fails, and that
            // case ends in sendRemoveSignal.
            Operation<?> operation = null;
            // getString throws JSONException when type or id is missing; the catch below only logs
            // it, so no remove message is sent.
            String type = action.data.getString("type");
            String id = action.data.getString("id"); // use receive data id
            String folioId = action.data.optString("folio");
            JSONObject data = action.data;

            // An absent or empty folio field gives a null folio, and an id not found in the
            // model's map also leaves folio null, so every folio-based transaction then creates no
            // operation.
            Folio folio = (Strings.isNullOrEmpty(folioId)) ? null : _libraryModel.getFolios().get(folioId);

            if(type.equals("LibraryUpdateTransaction"))
            {
                // Library-wide transactions (library update, sign-in, sign-out, folio info) are
                // created only while the model has no state-changing operation.
                if(_libraryModel.getCurrentStateChangingOperation() == null)
                    operation = _libraryOperationFactory.createUpdate(id, _libraryModel);
            }
            else if(type.equals("PreviewImageTransaction"))
            {
                if(folio != null)
                {
                    boolean isPortrait = action.data.optBoolean("isPortrait");
                    int width = action.data.optInt("width");
                    int height = action.data.optInt("height");
                    // optBoolean and optInt fall back to false and 0, so a request without these
                    // fields asks for a landscape preview of 0 by 0.
                    operation = _libraryOperationFactory.createLoadPreview(id, folio, (isPortrait) ? Orientation.PORTRAIT : Orientation.LANDSCAPE, width, height);
                }
            }
            else if(type.equals("DownloadTransaction"))
            {
                // Download, update, archive and purchase also require the folio to allow a new
                // state-changing operation.
                if(folio != null && folio.isNewStateChangingOperationAllowed())
                    operation = _libraryOperationFactory.createFolioDownload(id, folio);
            }
            else if(type.equals("ViewTransaction"))
            {
                if(folio != null)
                    operation = _libraryOperationFactory.createViewFolio(id, folio);
            }
            else if(type.equals("UpdateTransaction"))
            {
                if(folio != null && folio.isNewStateChangingOperationAllowed())
                    operation = _libraryOperationFactory.createFolioUpdate(id, folio);
            }
            else if(type.equals("ArchiveTransaction"))
            {
                if(folio != null && folio.isNewStateChangingOperationAllowed())
                    operation = _libraryOperationFactory.createFolioArchive(id, folio);
            }
            else if(type.equals("PurchaseTransaction"))
            {
                if(folio != null && folio.isNewStateChangingOperationAllowed() )
                {
                    // Purchase needs a LibraryActivity as the current activity; with any other
                    // activity, no operation is created and the transaction is removed.
                    Activity activity = MainApplication.getCurrentActivity();
                    if(activity instanceof LibraryActivity)
                        operation = _libraryOperationFactory.createFolioPurchase(id, folio, (LibraryActivity)activity);
                }

            }else if(type.equals("UserSigninTransaction"))
            {
                if(_libraryModel.getCurrentStateChangingOperation() == null)
                {
                    String username = action.data.optString("username");
                    String password = action.data.optString("password");
                    String token = action.data.optString("token");
                    // optString gives an empty string for any absent field, so sign-in may receive
                    // an empty username, password or token.
                    operation = _libraryOperationFactory.createSignIn(id, username, password, token);
                }
            }
            else if(type.equals("UserSignoutTransaction"))
            {
                if(_libraryModel.getCurrentStateChangingOperation() == null)
                    operation = _libraryOperationFactory.createSignOut(id);
            }
            else if(type.equals("FolioInfoTransaction"))
            {
                if(_libraryModel.getCurrentStateChangingOperation() == null)
                {
                    String productId = action.data.optString("productId");
                    operation = _libraryOperationFactory.createGetFolioInfo(id, productId, _libraryModel);
                }
            }
            else
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");

            // add never starts the operation; JS starts it later through call with the method
            // start.
            if(operation != null)
            {
                // Registration comes first, so the handlers are attached and other mediators hear
                // of the add before this first property update is sent.
                registerOperation(id, operation, data);
                sendOperationProperties(operation);
            }
            else
            {
                // Tells JS to drop the transaction it added, because no operation backs that id.
                sendRemoveSignal(id);
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
        }
    }

    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            // Paths look like transactionManager._allTransactions['abc']: the prefix is 37
            // characters and the suffix 2, so substring(37, length - 2) yields abc. The code
            // relies on the path having exactly this shape.
            int startIndex = "transactionManager._allTransactions['".length();
            int endIndex = action.path.length() - "']".length();
            String operationId = action.path.substring(startIndex, endIndex);

            Operation<?> operation = _allOperations.get(operationId);
            // getString throws for a missing method, which the catch handles; an unknown id leaves
            // operation null, and only a warning is logged.
            String methodName = action.data.getString("method");

            if(operation != null && methodName != null)
            {
                if (methodName.equals("start"))
                {
                    try
                    {
                        // A second start raises DoubleStartException, which is logged and
                        // otherwise ignored.
                        operation.start(_executor);
                    }
                    catch (Operation.DoubleStartException e)
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
                    }
                }
                else if(methodName.equals("pause"))
                {
                    // pause, resume, cancel and suspend each report success as a boolean; a false
                    // result only produces a warning, and this method sends nothing to JS.
                    boolean result = operation.pause();
                    if(!result)
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", operationId);
                }
                else if(methodName.equals("resume"))
                {
                    boolean result = operation.resume();
                    if(!result)
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", operationId);
                }
                else if(methodName.equals("cancel"))
                {
                    boolean result = operation.cancel();
                    if(!result)
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", operationId);
                }
                else if(methodName.equals("suspend"))
                {
                    boolean result = operation.suspend();
                    if(!result)
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", operationId);
                }
            }
            else
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");

        } catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    //---------------------------------------------------------------------------------
    protected void registerSignalHandler(String id, Operation<?> operation)
    {
        // put replaces any earlier operation registered under the same id.
        _allOperations.put(id, operation);

        // Only downloads get the progress handler, so they are the only operations that send
        // progress updates.
        if(operation instanceof BaseFolioDownload)
        {
            ((BaseFolioDownload)operation).getRemovedSignal().add(_downloadCompleteHandler);
            ((BaseFolioDownload)operation).getStateChangeSignal().add(_downloadStateChangeHandler);
            ((BaseFolioDownload)operation).getProgressSignal().add(_downloadProgressHandler);
        }
        else
        {
            // The raw-type cast lets one handler typed for Operation<Void> be attached to
            // operations of any progress type.
            operation.getRemovedSignal().add((Signal.Handler)_operationRemovedHandler);
            operation.getStateChangeSignal().add((Signal.Handler)_operationStateChangeHandler);
        }
    }

    protected void registerOperation(String id, Operation<?> operation, JSONObject data) throws JSONException
    {
        registerSignalHandler(id, operation);
        // data is the JS action payload, which is re-broadcast to the other mediators as an add.
        if (data != null)
            sendTransactionAdd(data);
    }

    private void sendOperationProperties(Operation<?> operation)
    {
        try
        {
            JSONObject data = getOperationPropsJSON(operation);
            sendTransactionUpdate(data, operation);
        } catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Never returns null; with a null operation or a JSON failure, it returns whatever properties
     * were set so far.
     */
    private JSONObject getOperationPropsJSON(Operation<?> operation)
    {
        JSONObject data = new JSONObject();
        if (operation != null)
        {
            try
            {
                data.put("isCancelable", operation.isCancelable());
                data.put("isPausable", operation.isPausable());
                data.put("isDeterminate", operation.isDeterminate());
                data.put("state", getOperationState(operation));

                if(operation instanceof BaseFolioDownload)
                {
                    data.put("step", getDownloadStep((BaseFolioDownload)operation));
                    // For downloads, the snapshot also carries the step (0, 1 or 2) and the
                    // percentage.
                    data.put("progress", normalizeProgress((FolioDownloadProgress)operation.getProgress()));
                }
            }
            catch (JSONException e)
            {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
        return data;
    }

    /**
     * Runs for every removal signal, so a non-terminal download failure also drops the id here and
     * sends remove to JS.
     */
    private void operationComplete(Operation<?> operation)
    {
        // Stop tracking the operation
        _allOperations.remove(operation.getId());

        try
        {
            // Check for error codes
            Throwable t = operation.getThrowable();
            if (t != null)
            {
                JSONObject obj = new JSONObject();
                // ViewerException subclasses get a specific mapping; any other throwable gets -100
                // for UnknownHostException and -900 otherwise.
                if(t instanceof ViewerException)
                    obj.put("code", getErrorCode((ViewerException)t));
                else
                    obj.put("code", getGenericErrorCode(t));

                JSONObject data = new JSONObject();
                data.put("error", obj);
                // The error update is sent before the remove message, so JS receives the code
                // first.
                sendTransactionUpdate(data, operation);
            }

            sendRemoveSignal(operation.getId());
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
    private void sendRemoveSignal(String id)
    {
        try
        {
            JSONObject removeData = new JSONObject();
            removeData.put("remove", id);
            // Unlike per-transaction updates, the remove message targets the _allTransactions
            // collection itself.
            sendUpdate(removeData, "_allTransactions");
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
    private void onOperationStateChange(Operation<?> operation)
    {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
        try
        {
            JSONObject data = new JSONObject();
            // LoadPreview adds its image path and downloads add their step; a completed
            // GetFolioInfo with a folio adds a one-element folios array holding that folio's id.
            data.put("state", getOperationState(operation));

            // Handle preview image loaded
            if(operation instanceof LoadPreview)
            {
                data.put("previewImageURL", ((LoadPreview) operation).getPreviewImagePath());
            }
            else if(operation instanceof BaseFolioDownload)
            {
                data.put("step", getDownloadStep((BaseFolioDownload) operation));
            }
            else if(operation instanceof GetFolioInfo)
            {
                GetFolioInfo getFolioInfo = (GetFolioInfo)operation;
                if(operation.getState().equals(OperationState.COMPLETED) && ((GetFolioInfo) operation).getFolio() != null)
                {
                    JSONArray folios = new JSONArray();
                    folios.put(getFolioInfo.getFolio().getId());
                    data.put("folios", folios);
                }
            }

            sendTransactionUpdate(data, operation);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void onOperationRemove(Operation<?> operation)
    {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());

        // Handlers are detached unless the operation failed with a non-terminal failure, so a
        // download that can continue after such a failure keeps reporting its states and progress.
        if(operation instanceof BaseFolioDownload)
        {
            // Keep listening after a non-terminal failure
            if(operation.getState() != OperationState.FAILED || operation.isFailureTerminal())
            {
                operation.getRemovedSignal().remove((Signal.Handler)_downloadCompleteHandler);
                operation.getProgressSignal().remove((Signal.Handler)_downloadProgressHandler);
                operation.getStateChangeSignal().remove((Signal.Handler)_downloadStateChangeHandler);
            }
        }
        else
        {
            // Keep listening after a non-terminal failure
            if(operation.getState() != OperationState.FAILED || operation.isFailureTerminal())
            {
                operation.getRemovedSignal().remove((Signal.Handler)_operationRemovedHandler);
                operation.getStateChangeSignal().remove((Signal.Handler)_operationStateChangeHandler);
            }
        }

        // operationComplete runs whether or not the handlers were detached.
        operationComplete(operation);
    }

    private void sendTransactionUpdate(JSONObject data, Operation<?> operation) throws JSONException
    {
        JSONObject transactionData = new JSONObject();
        transactionData.put("update", data);
        // Targets a single entry, for example _allTransactions['abc'], with the data wrapped under
        // update.
        sendUpdate(transactionData, "_allTransactions['" + operation.getId() + "']");
    }


    private void sendTransactionAdd(JSONObject message) throws JSONException
    {
        // Nothing is broadcast while the service is inactive.
        if (_active)
        {
            // getString throws if the payload has no id, although add has already read it.
            String messageId = message.getString("id");
            // Operation id has the format of mediatorId-operartionId, we don't want transactions to be
            // duplicated on operation initiation across mediators.
            String mediatorId = null;
            // Native transactions should be updated across mediators
            if(!messageId.startsWith("Native-"))
            {
                // For id 3-7 the mediator id is 3, so mediator 3, which sent the add, is skipped
                // and every other mediator receives it. An id without a dash uses the whole id as
                // mediator id, while Native- ids leave it null and reach every mediator.
                String[] splitId = messageId.split("-");
                if(splitId != null && splitId.length > 0)
                    mediatorId = splitId[0];
            }

            for(JsApiMediator mediator : _mediators)
            {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s", (mediatorId != null) ? mediatorId : "null", mediator.getId());
                if(mediatorId == null || !mediatorId.equals(mediator.getId()))
                {
                    // pack it up to send
                    JSONArray val = new JSONArray();
                    // Each receiving mediator gets the message as a one-element add array at
                    // transactionManager._allTransactions.
                    val.put(message);
                    JSONObject data = new JSONObject();
                    data.put("add", val);
                    // send it to mediator.
                    mediator.sendJsonUpdate(data, getName() + "._allTransactions");
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    private float normalizeProgress(FolioDownloadProgress progress)
    {
        // The total is held as a double so the ratio is not integer division: 250 of 1000 bytes
        // gives 100 * 0.25 = 25.0.
        double total = progress.getTotalBytes();
        return (float)(100 * (progress.getBytesDownloaded()/total));
    }

    private int getOperationState(Operation<?> operation)
    {
        OperationState state = operation.getState();
        // Numeric states sent to JS: initialized 0, paused 100, active 200, completed 400,
        // cancelled and suspended -1; any state not listed stays 0.
        int operationState = 0;
        if (state == OperationState.INITIALIZED)
            operationState = 0;
        else if (state == OperationState.PAUSED)
            operationState = 100;
        else if (state == OperationState.ACTIVE)
            operationState = 200;
        else if (state == OperationState.COMPLETED)
            operationState = 400;
        else if (state == OperationState.FAILED)
        {
            // A failed download reports 100, the same as paused, while other failed operations
            // report -100.
            if(operation instanceof BaseFolioDownload)
                operationState = 100;
            else
                operationState = -100;
        }
        else if (state == OperationState.CANCELLED)
            operationState = -1;
        else if(state == OperationState.SUSPENDED)
            operationState = -1;

        return  operationState;
    }

    private int getDownloadStep(Operation<FolioDownloadProgress> operation)
    {
        int step;
        FolioDownloadProgress progress = operation.getProgress();
        // The steps are found by comparing enum ordinals, so the result depends on where each
        // FolioDownloadProgress.State is declared relative to DOWNLOADING.
        FolioDownloadProgress.State downloadState = progress.getState();
        // 0 - before downloading, 1 - downloading, 2 - after downloading
        if(downloadState.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal())
            step = 0;
        else if(downloadState.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal())
            step = 2;
        else
            step = 1;

        return step;
    }

    private String getOperationType(Operation<?> operation)
    {
        // Gives back the type names that add accepts; an operation matching none of these classes
        // gets an empty string.
        String type = "";
        if(operation instanceof FolioDownload)
            type = "DownloadTransaction";
        else if(operation instanceof FolioUpdate)
            type = "UpdateTransaction";
        else if(operation instanceof LoadPreview)
            type = "PreviewImageTransaction";
        else if(operation instanceof LibraryUpdate)
            type = "LibraryUpdateTransaction";
        else if(operation instanceof ViewFolio)
            type= "ViewTransaction";
        else if(operation instanceof FolioArchive)
            type = "ArchiveTransaction";
        else if(operation instanceof FolioPurchase)
            type = "PurchaseTransaction";
        else if(operation instanceof GetFolioInfo)
            type = "FolioInfoTransaction";

        return type;
    }

    private int getGenericErrorCode(Throwable e)
    {
        // -100 for an unresolvable host, the same code getErrorCode uses for
        // NetworkUnavailableException; everything else gets -900.
        int errorCode = -900;
        if(e instanceof UnknownHostException)
            errorCode = -100;
        return errorCode;
    }

    private int getErrorCode(ViewerException e)
    {
        // Every branch below overwrites the initial -150, ending with -900 for unlisted exception
        // types.
        int errorCode = -150;
        // Branches are tested in order, so an exception matching several classes gets the first
        // mapping.
        if (e instanceof DistributionException)
        {
            // Distribution errors: invalid ticket gives -150, bad response or unexpected content
            // type gives -510, and anything else gives -110.
            if (e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
                errorCode = -150;
            else if(e.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE || e.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE)
                errorCode = -510;
            else
                errorCode = -110;
        }
        else if(e instanceof FolioDownloadException)
        {

            // Several codes share a value: both version cases give -400 and the three storage
            // cases give -500, while any unlisted code gives -900.
            switch(e.getErrorCode())
            {
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    errorCode = -100;
                    break;
                case DOWNLOAD_VERIFICATION_FAILED:
                    errorCode = -300;
                    break;
                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                case APP_VERSION_NOT_SUPPORTED:
                    errorCode = -400;
                    break;
                case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                case EXTERNAL_STORAGE_ERROR:
                case SD_FILESYSTEM_ERROR:
                    errorCode = -500;
                    break;
                case ENTITLEMENT_VERIFICATION_FAILED:
                    errorCode = -150;
                    break;
                default:
                    errorCode = -900;
                    break;
            }
        }
        else if(e instanceof EntitlementException)
        {
            // Only INVALID_CREDENTIALS maps to -150, the same value as an invalid ticket or failed
            // entitlement verification.
            switch(e.getErrorCode())
            {
                case INVALID_CREDENTIALS:
                    errorCode = -150;
                    break;
                default:
                    errorCode = -900;
                    break;

            }
        }
        else if(e instanceof ManifestRetrievalFailedException)
        {
            // Manifest, metadata, section and part failures all share -510 with bad distribution
            // responses.
            errorCode = -510;
        }
        else if(e instanceof MetadataRetrievalFailedException)
        {
            errorCode = -510;
        }
        else if(e instanceof NetworkUnavailableException)
        {
            errorCode = -100;
        }
        else if(e instanceof OperationException)
        {
            errorCode = -900;
        }
        else if(e instanceof PurchasingException)
        {
            // -210 is used only for purchasing failures.
            errorCode = -210;
        }
        else if(e instanceof SectionDownloadException)
        {
            errorCode = -510;
        }
        else if(e instanceof PartDownloadException)
        {
            errorCode = -510;
        }
        else
            errorCode = -900;

        return  errorCode;
    }
}
