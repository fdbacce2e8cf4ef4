/*
 * Receives each status and info string pair that MFT dispatches.
 */
package at.solmelin.mft.libmft;

public interface IEventDispatchHandler {

    void onEvent(String status, String info);

}
