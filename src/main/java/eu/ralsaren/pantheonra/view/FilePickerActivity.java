/*
 * Lets the user browse the file system and return a chosen file, or in directory mode the current
 * directory, as the file_path extra of an OK result. Browsing starts in the app's external files
 * directory unless the intent supplies file_path, and a saved path wins after recreation.
 * reloadFiles refills the single fileList shared with the adapter, filtered by extension and
 * hidden state and sorted folders first; folder taps and the back key change currentDirectory and
 * reload. onCreate must set up the label, list and adapter before onResume calls reloadFiles.
 */
package eu.ralsaren.pantheonra.view;

import app.util.ViewHelper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import app.ui2.BaseActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Accepts every directory so navigation stays possible. Files are rejected in directory mode,
	 * accepted when no extensions are given, and otherwise matched by case-sensitive suffix, e.g.
	 * .csv matches a.csv but not a.CSV.
	 */
	private class ExtensionFilter implements FilenameFilter {

		private String[] extensions;
		private boolean directoriesOnly;

		public ExtensionFilter(final String[] extensions, final boolean directoriesOnly) {
			this.extensions = extensions;
			this.directoriesOnly = directoriesOnly;
		}

		@Override
		public boolean accept(final File dir, final String name) {
			if (new File(dir, name).isDirectory()) {
				return true;
			}
			if (directoriesOnly) {
				return false;
			}

			if ((extensions == null) || (extensions.length <= 0)) {
				return true;
			}

			for (String ext : extensions) {
				if (name.endsWith(ext)) {
					return true;
				}
			}

			return false;
		}

	}

	/**
	 * Binds each row from fileList, the same list reloadFiles refills, showing the name on one
	 * line with a file or folder icon.
	 */
	private class FileAdapter extends ArrayAdapter<File> {

		private List<File> fileList;

		public FileAdapter(final Context context, final List<File> objects) {
			super(context, R.layout.file_browser_list_item, android.R.id.text1, objects);
			this.fileList = objects;
		}

		@Override
		public View getView(final int position, final View convertView0, final ViewGroup parent) {
			View convertView = convertView0;
			// Inflates only when there is no recycled row to reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.file_browser_list_item, parent, false);
			}

			File file = fileList.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.file_browser_item_icon);
			TextView text = (TextView) convertView.findViewById(R.id.file_browser_item_text);
			text.setSingleLine(true);
			text.setText(file.getName());

			if (file.isFile()) {
				icon.setImageResource(R.drawable.file);
			} else {
				icon.setImageResource(R.drawable.folder);
			}

			return convertView;
		}
	}

	/**
	 * Orders folders before files, then by name ignoring case, e.g. Docs, b.txt, C.txt.
	 */
	private class FileComparator implements Comparator<File> {

		@Override
		public int compare(final File lhs, final File rhs) {
			if (lhs == rhs) {
				return 0;
			}
			if (lhs.isDirectory() && rhs.isFile()) {
				return -1;
			}
			if (lhs.isFile() && rhs.isDirectory()) {
				return 1;
			}

			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}


	/**
	 * Default start directory, resolved once when the class is initialized.
	 */
	private static final String externalFilesPath = PantheonRAApplication.getContext()
			.getExternalFilesDir(null).getAbsolutePath();

	protected FileAdapter fileAdapter;
	

	private ListView listView;
	private TextView pathLabel;
	protected File currentDirectory;
	protected ArrayList<File> fileList;

	protected String[] acceptedExtensions;
	protected boolean showHiddenFiles = false;
	protected boolean directoryMode = false;

	/**
	 * Hands the absolute path back under file_path with RESULT_OK and closes the picker.
	 */
	private void returnSelectedFile(final File file) {
		Intent intent = new Intent();
		intent.putExtra("file_path", file.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setupAdapter(final FileAdapter adapter) {
		if (listView == null) {
			listView = (ListView) findViewById(android.R.id.list);
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Refills the shared list in place and notifies the adapter, so the list view updates without
	 * a new adapter.
	 */
	protected void reloadFiles() {
		fileList.clear();
		ExtensionFilter filter = new ExtensionFilter(acceptedExtensions, directoryMode);
		File[] files = currentDirectory.listFiles(filter);

		// listFiles yields null when the path is not a readable directory; the list then stays
		// empty, but the path label still updates.
		if ((files != null) && (files.length > 0)) {
			for (File file : files) {
				// Hidden entries are kept only when showHiddenFiles is set.
				if ((!file.isHidden()) || showHiddenFiles) {
					fileList.add(file);
				}
			}

			FileComparator fileComparator = new FileComparator();
			Collections.sort(fileList, fileComparator);
		}

		pathLabel.setText(currentDirectory.getPath());
		fileAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Back climbs one directory at a time until the root, whose parent is null, and then
		// leaves the activity normally.
		if (currentDirectory.getParentFile() != null) {
			currentDirectory = currentDirectory.getParentFile();
			reloadFiles();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_picker);

		// The permission request is asynchronous; setup continues without waiting for the answer.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 1000);
		}

		pathLabel = (TextView) findViewById(R.id.file_browser_path);
		currentDirectory = new File(externalFilesPath);
		fileList = new ArrayList<File>();

		fileAdapter = new FileAdapter(this, fileList);
		setupAdapter(fileAdapter);
		// An empty extension array makes the filter accept all files.
		acceptedExtensions = new String[0];

		if (getIntent().hasExtra("file_path")) {
			currentDirectory = new File(getIntent().getStringExtra("file_path"));
		}
		
		if (getIntent().hasExtra("show_hidden_files")) {
			showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
		}

		if (getIntent().hasExtra("accepted_file_extensions")) {
			ArrayList<String> extensionList = getIntent().getStringArrayListExtra("accepted_file_extensions");
			acceptedExtensions = new String[extensionList.size()];
			acceptedExtensions = extensionList.toArray(acceptedExtensions);
		}

		if (getIntent().hasExtra("choose_directory")) {
			directoryMode = getIntent().getBooleanExtra("choose_directory", false);
		}

		if (getIntent().hasExtra("title")) {
			ViewHelper.setTextInActivity(this, R.id.title, getIntent().getStringExtra("title"));
		}
		
		
		// Saved state is applied last so it overrides the intent path after recreation.
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("state_current_path"))){
			currentDirectory = new File(savedInstanceState.getString("state_current_path"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Only directory mode offers the select action, item id 1, which returns currentDirectory.
		if (directoryMode) {
			MenuItem itemSelect = menu.add(0, 1, 0, R.string.button_select);
			itemSelect.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		File file = (File) listView.getItemAtPosition(position);

		// A file ends the picker; anything else becomes the new current directory.
		if (file.isFile()) {
			returnSelectedFile(file);
		} else {
			currentDirectory = file;
			reloadFiles();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case 1: {
				returnSelectedFile(currentDirectory);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		// Reloading on every resume picks up files changed while the activity was hidden and, on
		// first start, applies the settings read in onCreate.
		reloadFiles();
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString("state_current_path", currentDirectory.getAbsolutePath());
		super.onSaveInstanceState(outState);
	}
}
