/*
 * Sends a ModeMessage with mode bytes 17 and 3, the speed bar's progress and a fixed blue colour
 * through the inherited connection. It is sent whenever the speed changes, when the fragment is
 * shown again, and on resume while it is visible; going back shows the "tag.control" fragment.
 */
package com.AltaRel.app.bluetooth;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.message.ModeMessage;

public class RainbowFragment extends BaseControlFragment implements SeekBar.OnSeekBarChangeListener,
                                                              View.OnClickListener
{

  private SeekBar speedBar;

  private void bindViews(View root)
  {
    speedBar = (SeekBar) root.findViewById(R.id.speedBar);
    speedBar.setOnSeekBarChangeListener(this);
  }

  /**
   * If reading the bar throws, speed 50 is used; any exception from sending is swallowed, so a
   * failed send leaves no trace.
   */
  private void sendRainbowCommand()
  {
    int progress = 50;
    try
    {
      progress = speedBar.getProgress();
    }
    catch (Exception e)
    {
      // falls back to the default speed
    }
    finally
    {
      try
      {
        // Color.BLUE gives red 0, green 0 and blue 255, and the byte cast stores 255 as -1; the
        // speed also wraps above 127.
        connection.send(new ModeMessage((byte) 17,
                                        (byte) 3,
                                        (byte) progress,
                                        (byte) Color.red(Color.BLUE),
                                        (byte) Color.green(Color.BLUE),
                                        (byte) Color.blue(Color.BLUE)));
      }
      catch (Exception e)
      {
        // nothing
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.third_fragment_rainbow, container, false);
    bindViews(root);
    return root;
  }

  @Override
  public void onHiddenChanged(boolean hidden)
  {
    if (!hidden)
    {
      sendRainbowCommand();
    }
  }

  @Override
  protected boolean onRollBack()
  {
    fragmentHost.showFragment("tag.control", 1, false);
    return true;
  }

  @Override
  public void onClick(View v)
  {
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Compares by identity, since speedBar is the only bar registered with this listener.
    if (seekBar == speedBar)
    {
      sendRainbowCommand();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
    // nothing
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
    // nothing
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Fragment effectFragment = fragmentHost.findFragment("tag.effect");
    // The mode is sent on resume only if this fragment is visible and the "tag.effect" fragment is
    // missing or shown.
    if (!isHidden())
    {
      if (effectFragment == null || (effectFragment != null && !effectFragment.isHidden()))
      {
        sendRainbowCommand();
      }
    }
  }

}
