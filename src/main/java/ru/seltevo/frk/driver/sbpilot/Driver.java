/*
 * Connects a card-terminal driver interface to a dialog helper that is built from the driver's
 * settings. init must run first. It stores the parameters as preferences and requires
 * "sbpilot.path.bin" to name an existing regular file. Each command then creates a fresh dialog
 * from those preferences. A null or false result becomes a PrinterErrorException, and a successful
 * payment is returned as JSON.
 */
package ru.seltevo.frk.driver.sbpilot;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.plugins.sbpilot.client.local.SbPilotDialog;
import ru.seltevo.bgbilling.plugins.sbpilot.common.bean.SbPilotPayment;
import ru.seltevo.common.Preferences;
import ru.seltevo.frk.driver.ICashCheckCardTerminalDriver;
import ru.seltevo.frk.server.FrkException;
import ru.seltevo.frk.server.PrinterErrorException;

public class Driver implements ICashCheckCardTerminalDriver {
  private static final Logger logger = Logger.getLogger( Driver.class );

  /**
   * Set only by init. getStatus reads it and each command passes it to a new dialog, so init must
   * succeed before either is used.
   */
  private Preferences preferences;

  @Override
  public void init( final Map<String, String> params ) throws Exception {
    preferences = new Preferences( params );

    final String binPath = preferences.get( "sbpilot.path.bin", null );

    // A missing key gives a null file, so one check rejects an absent setting, a missing file and
    // a directory.
    final File binFile = (binPath != null) ? new File( binPath ) : null;
    if( binFile == null || !binFile.isFile() ) {
      throw new Exception( "sbpilot.path.bin - error or not found \"" + binPath + "\"" );
    }
  }

  @Override
  public void touchDriver() throws Exception {
    logger.debug( "not implemented" );
  }

  @Override
  public void shutdown() {
  }

  @Override
  public String getStatus() {
    // Newlines become semicolons so the status fits on one line; for example "a=1\nb=2" becomes
    // "a=1;b=2".
    return preferences.toString().replace( '\n', ';' );
  }

  @Override
  public String payment( final String data ) throws FrkException {
    final SbPilotPayment result = new SbPilotDialog( preferences ).doPayment( data );
    // A null payment result is the only failure signal here.
    if( result == null ) {
      throw new PrinterErrorException( "Работа команды платежа завершилась ошибкой" );
    }
    return result.toJson();
  }

  @Override
  public void X0() throws FrkException {
    // A false result from the dialog means the command failed. X1, Z, cancel and repeat handle it
    // the same way.
    if( !new SbPilotDialog( preferences ).doX0() ) {
      throw new PrinterErrorException( "Работа команды X-отчёта(0) завершилась ошибкой" );
    }
  }

  @Override
  public void X1() throws FrkException {
    if( !new SbPilotDialog( preferences ).doX1() ) {
      throw new PrinterErrorException( "Работа команды X-отчёта(1) завершилась ошибкой" );
    }
  }

  @Override
  public void Z() throws FrkException {
    if( !new SbPilotDialog( preferences ).doZ() ) {
      throw new PrinterErrorException( "Работа команды Z-отчёта завершилась ошибкой" );
    }
  }

  @Override
  public void cancel( final String command, final String data ) throws FrkException {
    if( !new SbPilotDialog( preferences ).doCancel( command, data ) ) {
      throw new PrinterErrorException( "Работа команды отмены платежа завершилась ошибкой" );
    }
  }

  @Override
  public void repeat() throws FrkException {
    if( !new SbPilotDialog( preferences ).doRepeat() ) {
      throw new PrinterErrorException( "Работа команды повтора платежа завершилась ошибкой" );
    }
  }

}
