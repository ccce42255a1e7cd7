/*
 * Callback interface for a download's start, progress, failure reason and finish, each with
 * optional string parameters.
 */
package id.ac.garviria.m_repositorynuri.library;

public interface DownloadEvent {

    public void onPreDownload(String... params);
    public void onProgress(int prog, String... params);
    public void onDownloadFailed(String reason);
    public void onDownloadFinished(String... params);
}
