package com.obnodor.online.obnodor24;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * Hands ACRA a new CustomACRASender on every create call and ignores the configuration.
 */
public class CustomACRASenderFactory implements ReportSenderFactory {

  @Override
  public ReportSender create(Context context, ACRAConfiguration config) {
    return new CustomACRASender();
  }
}
