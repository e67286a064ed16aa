package com.sonyericsson.j2;

import com.sonyericsson.j2.commands.Command;

/**
 * Outgoing command path, either to the accessory or to the monitor app.
 */
public interface AhaCommandSender {
  /**
   * Send a command to the Accessory
   * @param command The command to send.
   */
  void sendCommand(Command command);

  /**
   * Send a command to the monitor app
   * @param cmd The command to send.
   */
  void sendCommandMonitor(Command cmd);
}
