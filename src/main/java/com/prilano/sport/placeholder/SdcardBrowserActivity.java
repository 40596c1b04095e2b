package com.prilano.sport.placeholder;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.FolioOpenController;
import com.prilano.sport.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * SdcardBrowserActivity
 * 
 * A file browser activity that lists the directories inside a base directory
 * on the external storage. Selecting a directory that contains a Folio.xml file
 * opens it as a folio; selecting any other directory navigates into it.
 */
public class SdcardBrowserActivity extends DpsActivity
{
    /**
     * Static, so the last browsed directory carries over to the next instance of this activity.
     * The path is relative to the external storage root.
     */
    private static String _baseDirectory = "/";

    @Inject
    TrackerService _trackerService;
    @Inject
    FolioOpenController _folioOpenController;

    private List<File> _folioDirectories = null;
    private Object _dataHandle = new Object();

    private FolioListView _listView = null;
    private FolioListAdapter _adapter = null;
    private FolioListLayout _view = null;
    private EditText _edit = null;
    private Button _backButton = null;

    public SdcardBrowserActivity()
    {
        // Android creates activities through the no-argument constructor, so the dependencies are
        // injected here.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * The adapter must exist before setBaseDirectory, which notifies it. The layout must exist
     * before the final setSelection, because FolioListLayout creates _edit.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        // Spin up the DPS Activity
        super.onCreate(bundle);

        // Keep the soft keyboard hidden when the activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Instantiate the adapter
        _adapter = new FolioListAdapter();

        // Set the root directory
        setBaseDirectory(_baseDirectory);

        // Instantiate the custom list view
        _listView = new FolioListView(this);

        // Set layout widths
        ViewGroup.LayoutParams fillerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        _listView.setLayoutParams(fillerParams);

        // Instantiate the custom layout view
        _view = new FolioListLayout(this);

        // Set the adapter
        _listView.setAdapter(_adapter);

        // Add the list view to the layout
        _view.addView(_listView);

        // Display the layout
        setContentView(_view);

        // Move the selection to the end of the edittext textView
        _edit.setSelection(_edit.getText().length());
    }

    // Set the new base directory
    public void setBaseDirectory(String baseDir)
    {
        // Set the current base directory
        _baseDirectory = baseDir;

        // Rebuild the folder list based on the new basedirectory
        buildDirectoryList();

        // Have the list view redraw itself
        _adapter.notifyDataSetChanged();
    }

    // Build a list of directories from the root directory specified
    private void buildDirectoryList()
    {
        // Serializes rebuilds of _folioDirectories.
        synchronized (_dataHandle)
        {
            // A base of "/" gives a doubled separator, which java.io.File collapses.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + '/' + _baseDirectory);
            // When the path is missing, is not a directory, or cannot be listed, the previous list
            // is left unchanged.
            if (file.exists())
            {
                if (file.isDirectory())
                {
                    File[] files = file.listFiles();
                    if (files != null)
                    {
                        _folioDirectories = new ArrayList<File>();
                        for (File subFile : files)
                        {
                            if (subFile != null && subFile.isDirectory())
                            {
                                _folioDirectories.add(subFile);
                            }
                        }

                        // Files sort by path name, so siblings end up ordered by name,
                        // case-sensitively.
                        Collections.sort(_folioDirectories);
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", file);
                }
            }
            else
            {
                DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", file);
            }
        }
    }

    // Handle when the user selects a file from the list
    public void onFileSelected(File selectedFile)
    {
        boolean isFolio = false;
        // A directory that cannot be listed is treated as not being a folio. The Folio.xml match
        // below ignores case.
        File[] files = selectedFile.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file != null && "Folio.xml".compareToIgnoreCase(file.getName()) == 0)
                    isFolio = true;
            }
        }

        if (isFolio == true)
        {
            _folioOpenController.openFolio(selectedFile);
        }
        else
        {
            // Shows the path relative to the storage root, and the text watcher then navigates
            // into it. For example, with root /sdcard, /sdcard/mags/x becomes /mags/x.
            _edit.setText(selectedFile.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
        }
    }

    // //////////////////////////////
    // Custom Adapter
    // Each item in the list is displayed as a TextView
    // //////////////////////////////
    public class FolioListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _folioDirectories == null ? 0 : _folioDirectories.size();
        }

        @Override
        public File getItem(int position)
        {
            return _folioDirectories != null && position >= 0 && position < _folioDirectories.size() ? _folioDirectories.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are not used, because clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            TextView view = null;

            // A new TextView is built on every call and convertView is not reused. Positions
            // outside the list get null.
            if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
            {
                // Create a view (as a TextView)
                view = new TextView(parent.getContext());

                // Set the layout parameters
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                // Set the text for the list item based on the files
                // object and displays the valid one's in green.
                File item = getItem(position);
                if (item != null)
                {
                    view.setText(item.getName());
                    // Highlighting requires a regular file named exactly Folio.xml. The colour
                    // 0xff00ff00 is opaque green.
                    File fileCheck = new File(item.getAbsoluteFile() + "/Folio.xml");
                    if (fileCheck != null && fileCheck.isFile() == true)
                    {
                        view.setBackgroundColor(0xff00ff00);
                    }
                }

                // Set the font size & padding
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // Padding is in pixels, while the text size above is in sp.
                view.setPadding(0, 20, 0, 20);
            }

            return view;
        }
    }

    // //////////////////////////////
    // Custom ListView
    // Enables a callback for selecting a file
    // //////////////////////////////
    public class FolioListView extends ListView
    {
        public FolioListView(Context context)
        {
            super(context);
            init();
        }

        private void init()
        {
            setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Ignores positions outside the current list.
                    if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
                    {
                        onFileSelected(_folioDirectories.get(position));
                    }
                }
            });
        }
    }

    // //////////////////////////////
    // Custom Layout
    // Creates a LinearLayout with a header holding
    // the BackButton and the DirectoryView EditText
    // //////////////////////////////
    public class FolioListLayout extends LinearLayout
    {
        public FolioListLayout(Context context)
        {
            super(context);
            init();
        }

        private void init()
        {
            // Set basic layout values
            setOrientation(LinearLayout.VERTICAL);
            setLayoutParams(new ListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            // Create the header container
            LinearLayout header = new LinearLayout(getContext());

            // Set the orientation and layout params
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setLayoutParams(new ListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            // Set the padding for the header
            header.setPadding(0, 20, 0, 20);

            // Create the edit text
            _edit = new EditText(getContext());

            // Set the display values
            _edit.setBackgroundColor(0xffcccccc);
            // The watcher is attached after this call, so the initial text does not trigger
            // another rebuild.
            _edit.setText(_baseDirectory);
            _edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            // Create a textwatcher, this enables proper display of text 
            // when the keyboard is displayed - ie the cursor is always at the end of the text
            _edit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    if (s != null)
                    {
                        // Every change rebuilds the listing, including setText from the back
                        // button or from a list selection. A path that does not exist keeps the
                        // previous list.
                        setBaseDirectory(s.toString());
                        // Keeps the cursor at the end after each change.
                        _edit.setSelection(_edit.getText().length());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // Nothing for now
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Nothing for now
                }
            });

            // Create the back button
            _backButton = new Button(getContext());

            // Setting style settings for convenience
            _backButton.setText("BACK");
            _backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            _backButton.setPadding(0, 20, 0, 20);

            // Click callback for setting back to the parent directory
            _backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (_baseDirectory != null)
                    {
                        // For example, "/a/b" gives "/a". "/a/b/" drops the trailing slash first
                        // and also gives "/a". "/a", "/" or a path without any slash gives "/".
                        int index = _baseDirectory.lastIndexOf('/');
                        if (index > 0)
                        {
                            String newDir = null;
                            if (index >= _baseDirectory.length() - 1)
                            {
                                String str = _baseDirectory.substring(0, index);
                                int parentIndex = str.lastIndexOf('/');
                                newDir = parentIndex >= 0 ? str.substring(0, parentIndex) : "/";
                            }
                            else
                            {
                                newDir = _baseDirectory.substring(0, index);
                            }
                            // Setting the text navigates through the text watcher.
                            _edit.setText(newDir);
                        }
                        else
                        {
                            _edit.setText("/");
                        }
                    }
                }

            });

            // Add the buttons to the header
            header.addView(_backButton);
            header.addView(_edit);

            // Add the header to the layout
            addView(header);
        }
    }
}
