/*
 * Lets the user pick one of eight preset colours and a speed, and sends each choice through the
 * inherited connection as a ModeMessage. A colour button finds its colour resource by index,
 * stores its red, green and blue bytes and sends them with the current speed; moving the speed bar
 * resends the stored colour with the new speed. The command is also resent when the fragment is
 * shown again or resumed while visible, and going back shows the "tag.control" fragment.
 */
package com.AltaRel.app.bluetooth;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.AltaRel.application.R;
import com.AltaRel.bt.protocol.message.ModeMessage;

public class PulsationFragment extends BaseControlFragment implements SeekBar.OnSeekBarChangeListener,
                                                              View.OnClickListener
{

  /**
   * Matched to colorValues by index, so both arrays must keep the same order and length.
   */
  private int[] buttonIds = { R.id.btn_white,
                             R.id.btn_yellow,
                             R.id.btn_red,
                             R.id.btn_sky_blue,
                             R.id.btn_blue,
                             R.id.btn_green,
                             R.id.btn_purple,
                             R.id.btn_light_blue };

  private int[] colorValues = { R.color.pulsation_color_white,
                               R.color.pulsation_color_yellow,
                               R.color.pulsation_color_red,
                               R.color.pulsation_color_blue,
                               R.color.pulsation_color_alblue,
                               R.color.pulsation_color_green,
                               R.color.pulsation_color_purple,
                               R.color.pulsation_color_light_blue };

  /**
   * All zero until a colour button is pressed, so a send before any choice carries 0 for each
   * component.
   */
  private byte red;
  private byte green;
  private byte blue;

  private SeekBar speedBar;

  /**
   * Linear search; returns -1 for an id not in buttonIds.
   */
  private int indexOfButton(int buttonId)
  {
    for (int i = 0; i < buttonIds.length; i++)
    {
      if (buttonId == buttonIds[i])
      {
        return i;
      }
    }
    return -1;
  }

  private void bindViews(View root)
  {
    int btnId;
    Button colorBtn;
    for (int i = 0; i < buttonIds.length; i++)
    {
      btnId = buttonIds[i];
      colorBtn = (Button) root.findViewById(btnId);
      colorBtn.setOnClickListener(this);
    }

    speedBar = (SeekBar) root.findViewById(R.id.speedBar);
    speedBar.setOnSeekBarChangeListener(this);
  }

  /**
   * Shared by the show, resume and speed-bar paths; if reading the bar throws, speed 50 is used,
   * and any exception from sending is swallowed.
   */
  private void sendPulsationCommand()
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
        // The speed is cast to byte, so progress above 127 wraps, e.g. 200 becomes -56.
        connection.send(new ModeMessage((byte) 17,
                                        (byte) 2,
                                        (byte) progress,
                                        red,
                                        green,
                                        blue));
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
    View root = inflater.inflate(R.layout.third_fragment_pulsation, container, false);
    bindViews(root);
    return root;
  }

  @Override
  public void onHiddenChanged(boolean hidden)
  {
    if (!hidden)
    {
      // Resends the current mode each time the fragment is shown again.
      sendPulsationCommand();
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
    int index = indexOfButton(v.getId());
    if (index != -1 && index < colorValues.length)
    {
      int colorRes = colorValues[index];
      int color = getActivity().getResources().getColor(colorRes);
      // Color.red and the others give 0 to 255; the byte cast keeps the bits, so 200 is stored as
      // -56.
      red = (byte) Color.red(color);
      green = (byte) Color.green(color);
      blue = (byte) Color.blue(color);

      // Unlike sendPulsationCommand, this send is not wrapped in a try, so a failure here is
      // thrown.
      connection.send(new ModeMessage((byte) 17,
                                      (byte) 2,
                                      (byte) speedBar.getProgress(),
                                      red,
                                      green,
                                      blue));
      
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Called for every step, whether dragged by the user or set in code, so each step sends one
    // message.
    if (seekBar.equals(speedBar))
    {
      sendPulsationCommand();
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
    // The mode is resent on resume only while this fragment is visible and the "tag.effect"
    // fragment is missing or shown.
    if (!isHidden())
    {
      if (effectFragment == null || (effectFragment != null && !effectFragment.isHidden()))
      {
        sendPulsationCommand();
      }
    }
  }
}
