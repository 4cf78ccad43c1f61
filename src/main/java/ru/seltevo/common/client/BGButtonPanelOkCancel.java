package ru.seltevo.common.client;

/**
 * Button panel with "Ok" and "Cancel" on the right
 */
public class BGButtonPanelOkCancel extends BGButtonPanel
{
  public BGButtonPanelOkCancel()
  {
    super(GLUE, OK, CANCEL);
  }
}
