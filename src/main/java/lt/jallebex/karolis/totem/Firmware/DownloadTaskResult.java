/*
 * Callback for DownloadTask progress percentages and its final status code.
 */
package lt.jallebex.karolis.totem.Firmware;

interface DownloadTaskResult {
    void onTaskFinished(int errno);
    void onTaskProgress(int prog);
}
