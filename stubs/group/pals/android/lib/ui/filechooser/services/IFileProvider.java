// Stand-in for the file chooser library's IFileProvider: only the filter modes the app passes.
package group.pals.android.lib.ui.filechooser.services;

public interface IFileProvider {

	enum FilterMode {
		FilesOnly, DirectoriesOnly, FilesAndDirectories
	}
}
