/*
 * Shows a dialog that lists the device's storage locations and stores the one the user taps as the
 * selected location. The list is loaded on the background executor and handed to the adapter on
 * the UI thread, and it reloads whenever the storage-changed signal fires between onCreate and
 * onDestroy. A tap on a writable row records a volume id and a capacity in StorageUtils, null for
 * internal storage, then closes the dialog. The injected fields are filled in the constructor, so
 * they are usable from onCreate onward.
 */
package com.prilano.sport.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.PreferencesService;
import com.prilano.sport.utils.StorageLocation;
import com.prilano.sport.utils.StorageUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    @Inject BackgroundExecutor _executor;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    @Inject PreferencesService _preferencesService;

    /**
     * Null until the first load finishes, and written only on the UI thread. getCount treats null
     * as an empty list.
     */
    private List<StorageLocation> _locations;

    public StorageSelectorFragment() {
        // Fills the @Inject fields from the application graph during construction, before any
        // lifecycle callback.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for storage changes until onDestroy.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy() {
        // Removes the same handler instance added in onCreate, so storage changes no longer
        // trigger reloads for this fragment.
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here because the result is posted back through getActivity(),
        // which needs an attached activity.
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog takes it as its content view through
        // setView.
        ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_storage_selector, null);
        // The adapter reports zero rows until refreshUi publishes a list.
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        Dialog dialog;
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.storge_storage_selection_title);
            builder.setView(listView);
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
        }

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Disabled rows do not deliver clicks, so isEnabled keeps read-only locations from
        // reaching this handler.
        StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);
        // Internal storage is stored as a null volume id and a null capacity, and an external
        // location as its volume id and total bytes.
        if (location.isInternal()) {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        } else {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }
        dismiss();
    }

    private void refreshUi() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; the loaded list replaces _locations on the UI thread
                // together with notifyDataSetChanged.
                final List<StorageLocation> locations = _storageUtils.getLocations();
                // Skips publishing when the fragment is no longer attached, since getActivity()
                // would have nothing to post to.
                if (isAdded()) {
                    // need to get back to UI thread..
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Held in a field so that the same instance can be removed in onDestroy. Each dispatch starts
     * a new background load.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void payload) {
            refreshUi();
        }
    };

    /**
     * Reads the fragment's _locations directly, so it always shows the list most recently
     * published on the UI thread.
     */
    BaseAdapter _storageAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, which avoids calling
            // findViewById again for each bind.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.list_item_storage_selector, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.text_title);
                holder.sizeView = (TextView) convertView.findViewById(R.id.text_available_space);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            StorageLocation location = (StorageLocation) getItem(position);
            if (location.isInternal()) {
                holder.titleView.setText(R.string.storge_location_on_device);
            } else {
                // External locations are titled with their total size. The first and second values
                // of the getReadableFileSize pair fill the format's two arguments.
                holder.titleView.setText(String.format(getResources().getString(R.string.storge_peripheral_storage_name), _fileUtils.getReadableFileSize(location.getTotalBytes()).first, _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }
            // Writable locations show free space at full opacity. Read-only ones show a read-only
            // label and are dimmed to 0.4 alpha, which matches isEnabled turning them off.
            if (location.canWrite()) {
                holder.sizeView.setText(String.format(getResources().getString(R.string.storage_description_format_available_space), _fileUtils.getReadableFileSize(location.getFreeBytes()).first, _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                convertView.setAlpha(1);
            } else {
                holder.sizeView.setText(getResources().getString(R.string.storge_readonly_device));
                convertView.setAlpha(0.4F);
            }
            // Objects.equal counts two nulls as equal, so a location with a null volume id is
            // checked while the stored selection is null.
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return _locations.get(position);
        }

        @Override
        public int getCount() {
            return _locations == null ? 0 : _locations.size();
        }

        @Override
        public boolean isEnabled(int position) {
            StorageLocation location = (StorageLocation) getItem(position);
            // Only writable locations are selectable. This is the same test getView uses to dim
            // rows.
            return location.canWrite();
        }
    };

    class ViewHolder {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }
}
