// Stand-in for the file chooser library's FileChooserActivity: a plain list of a folder's entries to pick files or a folder from.
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends Activity {

	public static final String _FilterMode = "filterMode";
	public static final String _Results = "results";

	private IFileProvider.FilterMode filterMode;
	private String regex;
	private boolean multiSelection;
	private File folder;
	private List<File> entries = new ArrayList<File>();
	private TextView folderView;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		filterMode = (IFileProvider.FilterMode) intent.getSerializableExtra(_FilterMode);
		if (filterMode == null) {
			filterMode = IFileProvider.FilterMode.FilesOnly;
		}
		regex = intent.getStringExtra("regex_filename_filter");
		multiSelection = intent.getBooleanExtra("multi_selection", false);
		LocalFile root = intent.getParcelableExtra("rootpath");
		folder = root;
		if (folder == null || !folder.isDirectory()) {
			folder = Environment.getExternalStorageDirectory();
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		folderView = new TextView(this);
		layout.addView(folderView);
		Button upButton = new Button(this);
		upButton.setText("Up");
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (folder.getParentFile() != null) {
					showFolder(folder.getParentFile());
				}
			}
		});
		layout.addView(upButton);
		// In single selection under FilesAndDirectories mode no button is shown, and clicking a
		// folder opens it, so no folder can be returned; checked folders are also dropped in
		// multi-selection, unlike the library, whose FilesAndDirectories mode can return folders.
		if (filterMode == IFileProvider.FilterMode.DirectoriesOnly || multiSelection) {
			Button okButton = new Button(this);
			okButton.setText("OK");
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ArrayList<File> results = new ArrayList<File>();
					if (filterMode == IFileProvider.FilterMode.DirectoriesOnly) {
						results.add(new LocalFile(folder.getAbsolutePath()));
					}
					else {
						SparseBooleanArray checked = listView.getCheckedItemPositions();
						for (int i = 0; i < entries.size(); i++) {
							if (checked.get(i) && entries.get(i).isFile()) {
								results.add(new LocalFile(entries.get(i).getAbsolutePath()));
							}
						}
					}
					returnResults(results);
				}
			});
			layout.addView(okButton);
		}
		listView = new ListView(this);
		if (multiSelection) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = entries.get(position);
				if (f.isDirectory()) {
					showFolder(f);
				}
				else if (!multiSelection) {
					ArrayList<File> results = new ArrayList<File>();
					results.add(new LocalFile(f.getAbsolutePath()));
					returnResults(results);
				}
			}
		});
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		showFolder(folder);
	}

	private void showFolder(File dir) {
		Log.d("ffmpeg4android", "File chooser folder: " + dir);
		folder = dir;
		folderView.setText(dir.getAbsolutePath());
		File[] files = dir.listFiles();
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		entries.clear();
		for (File f : files) {
			if (f.isDirectory()) {
				entries.add(f);
			}
		}
		if (filterMode != IFileProvider.FilterMode.DirectoriesOnly) {
			for (File f : files) {
				if (f.isFile() && (regex == null || f.getName().matches(regex))) {
					entries.add(f);
				}
			}
		}
		List<String> names = new ArrayList<String>();
		for (File f : entries) {
			names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		listView.clearChoices();
		listView.setAdapter(new ArrayAdapter<String>(this, multiSelection
				? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, names));
	}

	private void returnResults(ArrayList<File> results) {
		Intent data = new Intent();
		data.putExtra(_Results, results);
		setResult(RESULT_OK, data);
		finish();
	}
}
