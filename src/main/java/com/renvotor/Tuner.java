/*
 * Starts the tuner by showing the canvas. Unless the "supports.recording" property is "false", it
 * then opens audio capture at the first workable sample rate and starts a poll thread that drains
 * it. Capture failures either mark the spectrum unsupported or replace the screen with an
 * exit-only form. Pausing exits, and teardown stops capture and the tone and saves settings.
 */
package com.renvotor;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public class Tuner extends MIDlet implements CommandListener {
  private Display display;
  
  /**
   * Only the exit command acts, and it exists only on the unsupported form.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == exitCommand) { 
      exit();
    }
  }
  
  private Command exitCommand;
    
  private Recorder recorder;
  
  private TunerCanvas canvas;
  
  protected void destroyApp(boolean unconditional) {
    if (canvas!=null) {
      // Recorder.stop also stops the poll worker.
      if (canvas.isSpectrumSupported()) {
        recorder.stop();
      }
      canvas.stopTone();
      canvas.saveSettings();
    }
    display.setCurrent(null);
  }
  
  protected void pauseApp() {
    // Pausing ends the MIDlet through exit instead of suspending it.
    exit();
  }
  
  protected void startApp() {
    try {
        display = Display.getDisplay(this);
        canvas = new TunerCanvas(this, true, true);
        display.setCurrent(canvas);
        
        if ("false".equals(System.getProperty("supports.recording"))) {
          canvas.markSpectrumUnsupported(false);
        }
        else {
          recorder = new Recorder(canvas, display, true);
          
          // use the first sample rate that can be captured
          String url = null;
          recorder.player = null;
          boolean captureSuccess = false;
          // Each rate is tried as 8-bit mono PCM. A MediaException moves on to the next rate,
          // while an IOException aborts to the outer handler; e.g. if only the second rate works,
          // index 1 is selected.
          for (int i=0; !captureSuccess && i <TunerCanvas.sampleRates.length; i++) {
            url="capture://audio?encoding=pcm&rate=" + TunerCanvas.sampleRates[i] + "&bits=8&channels=1";
            try {
              recorder.start(url);
              recorder.canvas.selectSampleRate(i);
              captureSuccess = true;
            }
            catch (MediaException e) {
              // try the next rate
            }
          }
          
          if (!captureSuccess) {
            // When no listed rate is accepted, capture is requested as PCM with no rate or bit
            // depth given; a failure here reaches the outer handlers.
            url="capture://audio?encoding=pcm";
            recorder.start(url);
            captureSuccess = true;            
          }

          if (!captureSuccess) {
            url="capture://audio?encoding=audio/x-wav";
            recorder.start(url);
          }
          // The worker is created only after capture has started, and it must exist before
          // destroyApp calls recorder.stop.
          recorder.worker = new PollThread(recorder);
          recorder.worker.start();
        }
    }
    catch (IOException e) {
      showUnsupported("IOException: " + e.getMessage());
    }
    catch (MediaException e) {
      // A MediaException keeps the canvas on screen and only marks the spectrum unsupported,
      // without the exit form.
      canvas.markSpectrumUnsupported(false);
    }
    catch (Exception e) {
      showUnsupported("Exception: " + e.getMessage());
    }
  }

  private void showUnsupported(String explanation) {
    // Capture never started, so destroyApp must not stop the recorder.
    if (canvas != null) {
      canvas.markSpectrumUnsupported(true);
    }
    String msg = "Your mobile is not supported by this software - sorry: " + explanation;
    Form f = new Form(null, new Item[] {new StringItem("Not supported", msg)});
    exitCommand = new Command("Exit", Command.EXIT, 1);
    f.addCommand(exitCommand);
    f.setCommandListener(this);
    display = Display.getDisplay(this);
    display.setCurrent(f);
  }
    
  public final void exit() {
    // notifyDestroyed does not call destroyApp, so cleanup has to run first.
    destroyApp(true);
    notifyDestroyed();
  }
}
