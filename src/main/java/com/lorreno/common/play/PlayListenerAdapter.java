/*
 * Forwards playback events to an IPlayListener and adds the stored player id to each one, so the
 * listener can tell which player raised it. Each callback reads the listener field once into a
 * local and does nothing while no listener is set, so events that arrive before setPlayListener
 * are dropped.
 */
package com.lorreno.common.play;

public class PlayListenerAdapter {
  private int playerId;
  
  private IPlayListener listener;
  
  /**
   * Leaves playerId at its default of 0, so every forwarded event reports id 0.
   */
  PlayListenerAdapter(IPlayListener listener) {
    this.listener = listener;
  }
  
  /**
   * Starts without a listener, so events are discarded until setPlayListener is called.
   */
  public PlayListenerAdapter(int playId) {
    this.playerId = playId;
    this.listener = null;
  }
  
  /**
   * The listener can be replaced or cleared with null at any time. A callback that is already
   * running keeps the listener it read.
   */
  public void setPlayListener(IPlayListener listener) {
    this.listener = listener;
  }
  
  public void onPlayerResult(String CMS, int error) {
    // Copying the field to a local makes the null check and the call use the same reference, even
    // if setPlayListener swaps it in between.
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onPlayerResult(this.playerId, CMS, error); 
  }
  
  public void onResolutionChanged(int widthValue, int heightValue) {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onResolutionChanged(this.playerId, widthValue, heightValue); 
  }
  
  public void onFrameLost() {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onFrameLost(this.playerId); 
  }
  
  public void onPlayBegan() {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onPlayBegan(this.playerId); 
  }
  
  public void onRecordStop(int CMS) {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onRecordStop(this.playerId, CMS); 
  }
  
  public void onReceiveData(int type) {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onReceiveData(this.playerId, type); 
  }
  
  /**
   * The buffer is passed through as it is, and streamBufLen is not checked against the array
   * length.
   */
  public void onStreamCallback(byte[] streamBuffer, int streamBufLen) {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onStreamCallback(this.playerId, streamBuffer, streamBufLen); 
  }
  
  public void onPlayFinished() {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onPlayFinished(this.playerId); 
  }
  
  public void onFileTime(long curTime, long totalTime) {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onFileTime(this.playerId, curTime, totalTime); 
  }
  
  public void onPlayerTime(long curTime) {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onPlayerTime(this.playerId, curTime); 
  }
  
  public void onNetworkDisconnected() {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onNetworkDisconnected(this.playerId); 
  }
  
  public void onBadFile() {
    IPlayListener listener = this.listener;
    if (listener != null)
      listener.onBadFile(this.playerId); 
  }
}
